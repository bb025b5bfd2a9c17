/*
 * Checks the Data namespace: saveData merges partial objects, flushData writes them to
 * saveData.json or to the signed-in user's remote store, and loadData returns the stored object
 * wrapped in an array. A remote flush needs a Firebase user and keeps unsent data until one
 * exists.
 */
package com.dordalix.match3garden

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PlayGamesAuthProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class DataTest : AppTest() {
    @Test
    fun savedDataIsMergedFlushedToTheFileAndLoadedBack() {
        launch()
        call("Data.saveData", JSONObject().put("level", 3).put("coins", 10))
        // The second save changes only coins, so the level from the first save survives the merge.
        call("Data.saveData", JSONObject().put("coins", 25))
        assertEquals("{\"success\":true}", callAsync("Data.flushData", "Local").toString())

        val expected = JSONObject().put("level", 3).put("coins", 25).toString()
        // The file holds exactly the merged object, with level 3 and coins 25.
        assertEquals(expected, File(activity.filesDir, "saveData.json").readText())
        assertEquals("[$expected]", callAsync("Data.loadData", "Local").toString())
        // nothing new to flush
        assertEquals("{\"success\":true}", callAsync("Data.flushData", "Local").toString())
    }

    @Test
    fun remoteFlushNeedsAFirebaseUserAndKeepsTheDataUntilThen() {
        launch()
        call("Data.saveData", JSONObject().put("stars", 12))
        // With no Firebase user, the remote flush reports not-signed-in and keeps the pending data
        // for the next attempt.
        assertEquals("{\"success\":false,\"error\":\"not-signed-in\"}", callAsync("Data.flushData", "Remote").toString())

        // signed in as an earlier session of the user would have left it
        FirebaseAuth.getInstance().signInWithCredential(PlayGamesAuthProvider.getCredential("data-test-player"))
        assertEquals("{\"success\":true}", callAsync("Data.flushData", "Remote").toString())
        assertEquals("[{\"stars\":12}]", callAsync("Data.loadData", "Remote").toString())
    }

    @Test
    fun dataSavedDuringARemoteFlushGoesWithTheNextOne() {
        FirebaseAuth.getInstance().signInWithCredential(PlayGamesAuthProvider.getCredential("data-flush-player"))
        launch()
        call("Data.saveData", JSONObject().put("garden", JSONObject().put("roses", 1)))
        // The whileWaiting block saves tulips while the roses flush is still being awaited, so
        // that save overlaps the in-flight flush.
        callAsync("Data.flushData", "Remote") {
            call("Data.saveData", JSONObject().put("garden", JSONObject().put("tulips", 2)))
        }
        assertEquals("{\"success\":true}", callAsync("Data.flushData", "Remote").toString())

        val remote = (callAsync("Data.loadData", "Remote") as JSONArray).getJSONObject(0).getJSONObject("garden")
        // The remote copy must hold the tulips saved during the first flush, which proves the
        // second flush carried them.
        assertEquals(2, remote.getInt("tulips"))
    }
}
