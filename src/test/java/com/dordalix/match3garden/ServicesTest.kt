/*
 * Tests the Services sign-in calls. On a device without Play services, both sign-ins fail and the
 * user fields are empty strings. A Firebase user who exists before launch is signed in silently
 * under its uid, while Play Games stays signed out. An interactive games sign-in whose account has
 * no display name reports the account's email as the player's name.
 */
package com.dordalix.match3garden

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PlayGamesAuthProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServicesTest : AppTest() {
    /**
     * Async sign-in answers are JSON objects with a success flag; any other answer fails the cast.
     */
    private fun success(answer: Any?) = (answer as JSONObject).getBoolean("success")

    @Test
    fun signInFailsOnADeviceWithoutPlayServices() {
        launch()
        assertEquals(false, success(callAsync("Services.signInSilently")))
        // The block answers the sign-in activity the app started, here with RESULT_CANCELED.
        assertEquals(false, success(callAsync("Services.signIn") {
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        }))
        assertEquals(false, value("Services.isSignedIn"))
        // User fields read as empty strings, not null, when no one is signed in.
        assertEquals("", value("Services.getUserId"))
        assertEquals("", value("Services.getUserName"))
        // Signing out answers true even with no one signed in.
        assertEquals(true, callAsync("Services.signOut"))
    }

    @Test
    fun aReturningFirebaseUserIsSignedInSilently() {
        // The Firebase user is signed in before launch, so the app finds a current user when it
        // starts.
        FirebaseAuth.getInstance().signInWithCredential(PlayGamesAuthProvider.getCredential("returning-player"))
        launch()
        assertEquals(true, success(callAsync("Services.signInSilently")))
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, value("Services.getUserId"))
        // Play Games itself is not signed in
        assertEquals(false, value("Services.isSignedIn"))
    }

    @Test
    fun aGamesAccountWithoutADisplayNameSignsInUnderItsEmail() {
        FirebaseAuth.getInstance().signInWithCredential(PlayGamesAuthProvider.getCredential("returning-player"))
        launch()
        // a games sign-in asks for no profile, so the account Play services hands back has no name
        val account = GoogleSignInAccount.fromAccountAndScopes(Account("gardener@example.com", "com.google"), Scope(Scopes.GAMES_LITE))
        assertEquals(true, success(callAsync("Services.signIn") {
            val request = shadowOf(activity).nextStartedActivityForResult
            // Play services' sign-in hub keeps the account as the last signed-in one, then answers
            zbn.zba(activity).zbc(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, account)
            // The result carries the account and a success status under the keys the sign-in
            // result is read from.
            val result = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        }))
        // The name arrives after the sign-in answer, so this polls until it equals the email, the
        // fallback for an account with no display name.
        waitUntil("the player's name") { value("Services.getUserName") == "gardener@example.com" }
    }
}
