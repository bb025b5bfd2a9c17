/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore is not served): a small working
 * database kept in memory for the process. Documents are maps; a merge keeps the fields a write
 * does not name and merges nested maps; reads hand out copies.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    internal val documents = HashMap<String, MutableMap<String, Any?>>()

    /**
     * Setting this has no effect here: the persistence flag is never read, and data lives only in
     * memory.
     */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseFirestoreSettings private constructor(private val persistenceEnabled: Boolean) {
    class Builder {
        private var persistenceEnabled = true

        fun setPersistenceEnabled(enabled: Boolean) = apply { persistenceEnabled = enabled }

        fun build() = FirebaseFirestoreSettings(persistenceEnabled)
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge() = SetOptions()
    }
}

enum class Source {
    SERVER
}

class DocumentSnapshot internal constructor(val data: Map<String, Any>?)

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    /**
     * Unlike Firestore, the options are not read, so every set merges, and the task returned is
     * already complete.
     */
    fun set(data: Map<String, Any>, options: SetOptions): Task<Void> {
        synchronized(firestore.documents) {
            merge(firestore.documents.getOrPut(path) { HashMap() }, data)
        }
        return Tasks.forResult(null)
    }

    /**
     * The source is ignored: unlike Firestore, where SERVER fails without a connection, this
     * always reads memory.
     */
    fun get(source: Source): Task<DocumentSnapshot> {
        @Suppress("UNCHECKED_CAST")
        val data = synchronized(firestore.documents) { firestore.documents[path]?.let { copy(it) } } as Map<String, Any>?
        return Tasks.forResult(DocumentSnapshot(data))
    }

    @Suppress("UNCHECKED_CAST")
    private fun merge(into: MutableMap<String, Any?>, data: Map<String, Any?>) {
        for ((key, value) in data) {
            val existing = into[key]
            if (value is Map<*, *> && existing is MutableMap<*, *>) {
                merge(existing as MutableMap<String, Any?>, value as Map<String, Any?>)
            } else {
                into[key] = copy(value)
            }
        }
    }

    private fun copy(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(HashMap<String, Any?>()) { (key, item) -> key as String to copy(item) }
        is List<*> -> value.map { copy(it) }
        else -> value
    }
}
