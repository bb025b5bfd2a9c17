/*
 * Stand-in for Firebase Auth (com.google.firebase.auth is not served): a sign-in service kept in
 * memory for the process. Signing in with a credential always succeeds, as a user whose uid is
 * derived from the credential, so the same credential gives the same user.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val uid = UUID.nameUUIDFromBytes("${credential.provider}:${credential.token}".toByteArray())
        val user = FirebaseUser(uid.toString().replace("-", ""))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser)

open class AuthCredential internal constructor(internal val provider: String, internal val token: String)

object PlayGamesAuthProvider {
    @JvmStatic
    fun getCredential(serverAuthCode: String) = AuthCredential("playgames.google.com", serverAuthCode)
}
