package com.dordalix.match3garden.services.google

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.games.Games
import com.dordalix.match3garden.R
import com.dordalix.match3garden.log.AppStateLogger
import com.dordalix.match3garden.log.LogActions
import com.dordalix.match3garden.services.firebase.FirebaseAuthentication
import com.dordalix.match3garden.utils.connectedToNetwork
import com.dordalix.match3garden.utils.toastNoInternetConnection

/**
 * A wrapper service for basic Google Play methods.
 * ------------------------------------------------
 * @constructor PlayServices primary constructor a play service instance.
 * @property activity The main activity used as context for basic methods.
 * @property appStateLogger Used for logging all there important updates.
 * @property RC_SIGN_IN A code which send to the `onActivityResult` method to determine
 * if the result belongs here.
 */
class PlayServices(private var activity: Activity, private val appStateLogger: AppStateLogger) {
    companion object {
        private const val RC_SIGN_IN: Int = 9001
    }

    private var signInCallback: ((GoogleSignInAccount?) -> Unit)? = null
    private val tag = "GOOGLE_PLAY_SERVICES"

    init {
        //Update play services if a version is available.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(activity)
    }

    //Play account options used for both silent and default sign in methods.
    private var googleSignOptions =
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
            .requestServerAuthCode(activity.getString(R.string.default_web_client_id))
            .build()

    /**
     * A simple attribute to know if the user
     * is signed in.
     * True if the user is sign in otherwise false.
     */
    val signedIn: Boolean
        get() = GoogleSignIn.getLastSignedInAccount(activity) != null

    /**
     * This method start the google sign intent.
     * @param callback A callback function that will get the signed account (nullable)
     * result and send it back to the caller.
     */
    fun startSignInIntent(callback: (GoogleSignInAccount?) -> Unit) {
        //Check connectivity.
        if (!connectedToNetwork(activity)) {
            // There is no return after the toast, so the sign-in intent is still launched while
            // offline.
            toastNoInternetConnection(activity)
        }
        //Init sign in client.
        val client = GoogleSignIn.getClient(
            activity, googleSignOptions
        )

        //Assign a callback and launch an intent.
        this.signInCallback = callback
        // The result comes back through the host activity's onActivityResult, which must forward
        // it to onActivityResult here. The stored callback only fires from there.
        activity.startActivityForResult(client.signInIntent, RC_SIGN_IN)

        //Log this action.
        appStateLogger.logAction(LogActions.GooglePlayStartSignIn.action)
    }

    fun signOut(callback: (Boolean) -> Unit) {
        // Firebase is signed out only when the Google sign-out succeeds. The callback receives the
        // outcome in both cases.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
            .signOut().addOnCompleteListener {
                if (it.isSuccessful) {
                    Log.d(tag, "Signed out successfully.")
                    appStateLogger.logAction(LogActions.GooglePlaySignOutSuccess.action)
                    FirebaseAuthentication.signOut()
                } else {
                    Log.d(tag, "Failed to Signed out.")
                    appStateLogger.logAction(LogActions.GooglePlaySignOutFailed.action)
                }
                callback(it.isSuccessful)
            }
    }

    /**
     * Start a silent sign in operation and using
     * the `GoogleSignInOptions` which is initialized
     * while starting and most suitable for games play.
     * ------------------------------------------------
     * @param callback A simple callback with the signed account; the silent sign in
     * may run asynchronously, so the result is delivered through this callback.
     */
    fun signInSilently(callback: (GoogleSignInAccount?) -> Unit) {
        val signedAccount = GoogleSignIn.getLastSignedInAccount(activity)
        val isSigned = GoogleSignIn.hasPermissions(signedAccount)

        // The cast throws if the activity has no mainView, before any sign-in work starts.
        val view = activity.findViewById(R.id.mainView) as View

        appStateLogger.logAction(LogActions.GoogleSignInSilentlyStart.action)

        //If not the private core permissions request a silent login.
        if (!isSigned || signedAccount == null) {
            val task = GoogleSignIn.getClient(activity, googleSignOptions).silentSignIn()
            task.addOnCompleteListener {
                if (it.isSuccessful) {
                    setUserName()
                    val result = it.result
                    // A successful task is assumed to carry an account; a null result throws here.
                    Games.getGamesClient(activity, result!!).setViewForPopups(view)

                    callback(it.result)
                    appStateLogger.logAction(LogActions.GoogleSignInSilentlySuccess.action)
                } else {
                    callback(null)
                    appStateLogger.logAction(LogActions.GoogleSignInSilentlyFailed.action)
                }
            }
        } else { //If the user is a returning player.
            setUserName()
            Games.getGamesClient(activity, signedAccount).setViewForPopups(view)

            callback(signedAccount)
            appStateLogger.logAction(LogActions.GoogleSignInSilentlyReturningPlayer.action)
        }
    }

    /**
     * A Call back method for the activity's own
     * `onActivityResult` method.
     * On a successful result a silent sign in is executed and
     * the signed account (can be null) is passed to the stored callback.
     * --------------------------------------------------------------
     * @param requestCode The code which belongs to this intent.
     * @param data The data the intent returned.
     */
    fun onActivityResult(requestCode: Int, data: Intent?) {
        //If the callback contains the code for the rc sign in and data result.
        if (requestCode == RC_SIGN_IN && data != null) {
            //Get the result from the intent as object.
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            //If the operation returns successfully create a new silent sign in.
            if (result == null) {
                this.callSignInCallback(null)
            } else if (result.isSuccess) {
                // A successful intent result does not hand over its account directly. A silent
                // sign-in runs to fetch the account and attach the popup view, and only its
                // outcome reaches the stored callback.
                signInSilently { googleAccount ->
                    appStateLogger.logAction(LogActions.GoogleSignInWithIntentSuccess.action)
                    setUserName()
                    this.callSignInCallback(googleAccount)
                }
                //If not check if there is a resolution to solve the sign in issues.
            } else if (result.status.hasResolution()) {
                appStateLogger.logAction(LogActions.GoogleSignInWithIntentError.action)
                // The resolution reuses RC_SIGN_IN, so its result re-enters this method. The
                // stored callback is kept until then.
                result.status.startResolutionForResult(activity, requestCode)
                //Otherwise the return type is null.
            } else {
                appStateLogger.logAction(LogActions.GoogleSignInWithIntentFailed.action)
                this.callSignInCallback(null)
            }
        }
    }

    /**
     * This returns an empty string until the asynchronous player lookup in setUserName has
     * completed.
     */
    fun getUserName(): String = run {
        appStateLogger.logAction(LogActions.GetGooglePlayName.action)
        return@run displayName
    }

    //The basic user name of the player.
    private var displayName = ""

    /**
     * Retrieve the signin account display name
     * asynchronously.
     */
    private fun setUserName() {
        // Nothing is fetched when no account is signed in, so the name stays as it was.
        val lastAccount = GoogleSignIn.getLastSignedInAccount(activity) ?: return
        val client = Games.getPlayersClient(activity, lastAccount)
        val playerTask = client.currentPlayer
        playerTask.addOnCompleteListener {
            if (it.isSuccessful) {
                // A null display name throws inside the listener. A failed task leaves the
                // previous name in place.
                displayName = it.result.displayName!!
                appStateLogger.logAction(LogActions.SetGooglePlayName.action)
            }
        }
    }

    /**
     * Clearing after invoking makes the callback one-shot, so a later result cannot reach a stale
     * caller.
     */
    private fun callSignInCallback(result: GoogleSignInAccount?) { // one-shot callback calling
        signInCallback?.invoke(result)
        signInCallback = null
    }
}
