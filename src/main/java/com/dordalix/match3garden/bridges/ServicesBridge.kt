/*
 * Lets script sign the player in and out and read the resulting identity. Sign-in first obtains an
 * account from PlayServices, then hands it to FirebaseAuthentication, and completes the async call
 * with an AuthenticationStatus converted to JSON.
 */
package com.dordalix.match3garden.bridges

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface

import com.dordalix.match3garden.bridges.types.AuthenticationStatus
import com.dordalix.match3garden.log.AppStateLogger
import com.dordalix.match3garden.nativebridge.Async
import com.dordalix.match3garden.nativebridge.CompletionHandler
import com.dordalix.match3garden.nativebridge.JsKotlinInterface
import com.dordalix.match3garden.services.firebase.FirebaseAuthentication
import com.dordalix.match3garden.services.google.PlayServices
import com.dordalix.match3garden.utils.toJSONObject

import org.json.JSONObject

class ServicesBridge(
    private val activity: Activity,
    private val playServices: PlayServices,
    private val appStateLogger: AppStateLogger
) : JsKotlinInterface {

    /**
     * This is a getter, not a stored value, so every read queries both services again. For
     * example, if PlayServices is signed in but Firebase is not, it yields false.
     */
    private val signedIn get() = playServices.signedIn && FirebaseAuthentication.getSignedIn()

    @JavascriptInterface
    @Async
    fun signInSilently(msg: Any, completionHandler: CompletionHandler<JSONObject>) {
        playServices.signInSilently { account ->

            Log.d("firebase", "!!Firebase attempt sign-in")

            FirebaseAuthentication.signInWithGoogleAccount(account, playServices, appStateLogger) { success ->
                val status= AuthenticationStatus(success)
                // Here the status carries the success flag from the Firebase callback, whereas
                // signIn reports the combined signedIn state instead.
                completionHandler.complete(toJSONObject(status))
            }
        }
    }

    @JavascriptInterface
    @Async
    fun signIn(msg: Any, completionHandler: CompletionHandler<JSONObject>) {
        playServices.startSignInIntent { account ->

            FirebaseAuthentication.signInWithGoogleAccount(account, playServices, appStateLogger) { success ->
                val status= AuthenticationStatus(signedIn)
                completionHandler.complete(toJSONObject(status))
            }
        }
    }

    @JavascriptInterface
    @Async
    fun signOut(msg: Any, completionHandler: CompletionHandler<Boolean>) {
        playServices.signOut {
            // Firebase signs out only after PlayServices finishes its sign-out. The handler then
            // reports true once the combined state is no longer signed in.
            FirebaseAuthentication.signOut()
            completionHandler.complete(!signedIn)
        }
    }

    @JavascriptInterface
    fun isSignedIn(msg: Any) : Boolean  {
        return signedIn
    }

    @JavascriptInterface
    fun getUserId(msg: Any) : String {
        // These three getters return immediately with whatever each service currently holds,
        // without waiting for any pending sign-in.
        return FirebaseAuthentication.getFirebaseId()
    }

    @JavascriptInterface
    fun getUserName(msg: Any) : String {
        return playServices.getUserName()
    }
}
