/*
 * Reads and merges a single Firestore document per user in the "player_data" collection, keyed by
 * the Firebase UID that FirebaseAuthentication reports. Offline persistence is switched on in the
 * constructor, before this class issues any read or write. Saving and loading both check sign-in
 * first. Each reports its outcome once through its callback and logs a matching action.
 */
package com.dordalix.match3garden.services.firebase

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.dordalix.match3garden.log.AppStateLogger
import com.dordalix.match3garden.log.LogActions
import org.json.JSONObject

/**
 * Firebase data and its functionality.
 */
class FirebaseData {
    private val database: FirebaseFirestore = FirebaseFirestore.getInstance()

    private val playerDataCollection: String = "player_data"
    /**
     * Built again on each access rather than cached, so it always names the document of whichever
     * user is signed in at call time.
     */
    private val document: DocumentReference
        get() {
            return database.collection(playerDataCollection)
                .document(FirebaseAuthentication.getFirebaseId())
        }

    init {
        //Turn on offline persistence.
        val settings =
            FirebaseFirestoreSettings.Builder().setPersistenceEnabled(true).build()

        database.firestoreSettings = settings
    }

    /**
     * Merges the local serialized data into Firebase.
     */
    fun saveToFirebase(
        playerData: Map<String, Any>,
        isOnline: Boolean,
        appStateLogger: AppStateLogger,
        callback: ((Boolean, String) -> Unit)
    ) {
        // Checked before `document` is read, so no write is aimed at a path without a signed-in
        // user behind it.
        if (!FirebaseAuthentication.getSignedIn()) {
            callback(false, "not-signed-in")
            appStateLogger.logAction(LogActions.FlushDataToFirestoreFailUserNotSignedIn.action)
            return
        }

        // SetOptions.merge() keeps fields of the stored document that are missing from playerData.
        // The write is issued before the online check, so with persistence on it is still queued
        // locally when the callback later reports "not-online".
        val saveTransaction = document.set(playerData, SetOptions.merge())

        // Online, the callback waits for the task to finish. Offline, it reports failure at once
        // instead of waiting on a task that only completes once the server is reached.
        if (isOnline) {
            saveTransaction.addOnCompleteListener {
                if (it.isSuccessful) {
                    callback(true, "")
                    appStateLogger.logAction(LogActions.FlushDataToFirestoreSuccess.action)
                } else {
                    callback(false, "flush-failed")
                    appStateLogger.logAction(LogActions.FlushDataToFirestoreFail.action)
                }
            }
        } else {
            callback(false, "not-online")
            appStateLogger.logAction(LogActions.FlushDataToFirestoreFailUserOffline.action)
        }
    }

    /**
     * Loads the player's data from the Firebase collection as a JSON object.
     */
    fun loadFirebaseData(
        appStateLogger: AppStateLogger,
        callback: (JSONObject?) -> Unit
    ) {
        if (!FirebaseAuthentication.getSignedIn()) {
            appStateLogger.logAction(LogActions.FetchDataFromFirestoreFailedNotSignedIn.action)
            // Not being signed in yields an empty JSONObject rather than null. A failed or empty
            // fetch below yields null, so callers can tell the two apart.
            callback(JSONObject())
            return
        }

        // Source.SERVER skips the local cache, so an offline read fails and reports null instead
        // of returning cached data.
        document.get(Source.SERVER).addOnCompleteListener {
            if (it.isSuccessful) {
                if (it.result?.data != null) {
                    try {

                        val jsonObject = JSONObject(it.result!!.data!!)

                        callback(jsonObject)
                        appStateLogger.logAction(LogActions.FetchDataFromFirestoreSuccess.action)
                    } catch (e: Error) {
                        callback(null)
                        appStateLogger.logAction(LogActions.FetchDataFromFirestoreErrorConvertingDataToJson.action)
                    }
                } else {
                    callback(null)
                    appStateLogger.logAction(LogActions.FetchDataFromFirestoreReturnedNullObject.action)
                }
            } else {
                callback(null)
                appStateLogger.logAction(LogActions.FetchDataFromFirestoreReturnedNullObject.action)
            }
        }
    }
}
