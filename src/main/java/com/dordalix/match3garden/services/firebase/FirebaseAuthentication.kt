package com.dordalix.match3garden.services.firebase

import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PlayGamesAuthProvider
import com.dordalix.match3garden.log.AppStateLogger
import com.dordalix.match3garden.log.LogActions
import com.dordalix.match3garden.services.google.PlayServices

/**
 * Manages the Firebase authentication.
 */
object FirebaseAuthentication {
    /**
     * Returns whether the user has a Firebase currentUser or not.
     */
    fun getSignedIn(): Boolean {
        return FirebaseAuth.getInstance().currentUser != null
    }

    /**
     * Returns the Firebase user UID.
     */
    fun getFirebaseId(): String {
        // An empty string stands for "no Firebase user"; callers needing a real UID must check
        // getSignedIn first.
        return FirebaseAuth.getInstance().currentUser?.uid ?: ""
    }

    /**
     * Called after signing into Google Play Games services. If the account has a server auth code,
     * sign into Firebase using it.
     * If there is already a Firebase user, this function will successfully return the user to their Firebase account.
     * Otherwise, this function will sign off the user.
     */
    fun signInWithGoogleAccount(
        account: GoogleSignInAccount?,
        playServices: PlayServices,
        appStateLogger: AppStateLogger,
        callback: ((Boolean) -> Unit)
    ) {
        val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()

        // A server auth code is only present on a fresh Google sign-in; without it the code falls
        // back to any cached Firebase session.
        if (account?.serverAuthCode != null) {

            Log.d("firebase", "!!Firebase first-time user sign-in success")

            // Sign in with Firebase using the Google Play authCode.
            val credential: AuthCredential =
                PlayGamesAuthProvider.getCredential(account.serverAuthCode!!)

            // The callback receives the task outcome, so a failed credential exchange reports
            // false rather than throwing.
            firebaseAuth.signInWithCredential(credential).addOnCompleteListener {
                callback(it.isSuccessful)
                appStateLogger.logAction(LogActions.SignIntoFirebaseFirstLogin.action)
            }
        } else {
            // The final else branch can never run, because currentUser is either null or not null
            // here.
            if (firebaseAuth.currentUser != null) {
                Log.d("firebase", "!!Firebase returning user sign-in success")
                // The user is still signed into Firebase from an earlier session.
                callback(true)
                appStateLogger.logAction(LogActions.SignIntoFirebaseReturningUser.action)
            } else if (firebaseAuth.currentUser == null) {
                // A Google account with no auth code and no Firebase user is signed out of Play
                // services, and the callback fires only once that sign-out completes.
                Log.d("firebase", "!!Firebase returning user sign-in failed")

                // The user is currently signed in, but is not a Firebase user
                // sign user out.
                playServices.signOut {
                    appStateLogger.logAction(LogActions.SignOutOfFirebase.action)
                    callback(false)
                }
            } else {
                // Something went wrong.
                Log.d("firebase", "!!Firebase sign-in failed")
                appStateLogger.logAction(LogActions.SignIntoFirebaseFail.action)
                callback(false)
            }
        }
    }

    /**
     * Signs the user out of Firebase.
     */
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
    }
}
