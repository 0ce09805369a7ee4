com.zalberio.midev.repository.NoteResource
