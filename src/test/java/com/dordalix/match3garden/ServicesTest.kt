package com.dordalix.match3garden

import android.app.Activity
import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PlayGamesAuthProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServicesTest : AppTest() {
    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    private fun success(answer: Any?) = (answer as JSONObject).getBoolean("success")

    @Test
    fun signInFailsOnADeviceWithoutPlayServices() {
        launch()
        assertEquals(false, success(callAsync("Services.signInSilently")))
        assertEquals(false, success(callAsync("Services.signIn") {
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        }))
        assertEquals(false, value("Services.isSignedIn"))
        assertEquals("", value("Services.getUserId"))
        assertEquals("", value("Services.getUserName"))
        assertEquals(true, callAsync("Services.signOut"))
    }

    @Test
    fun aReturningFirebaseUserIsSignedInSilently() {
        FirebaseAuth.getInstance().signInWithCredential(PlayGamesAuthProvider.getCredential("returning-player"))
        launch()
        assertEquals(true, success(callAsync("Services.signInSilently")))
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, value("Services.getUserId"))
        // Play Games itself is not signed in
        assertEquals(false, value("Services.isSignedIn"))
    }
}
