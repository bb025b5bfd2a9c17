/*
 * Buffers player-data changes in memory and flushes them either to a JSON file on the device or to
 * Firebase, with each endpoint tracked separately. saveData merges incoming JSON into every
 * endpoint's pending partial, or into a side buffer while that endpoint's flush is running.
 * flushData writes the pending partial, then setSavingStateComplete either clears it or folds the
 * side buffer back in. Remote pushes first convert the JSON into nested maps and lists, and
 * loading reads the file or fetches from Firebase when online.
 */
package com.dordalix.match3garden.data

import android.app.Activity
import com.dordalix.match3garden.bridges.types.DataEndpoint
import com.dordalix.match3garden.bridges.types.DataEndpoint.Local
import com.dordalix.match3garden.bridges.types.DataEndpoint.Remote
import com.dordalix.match3garden.io.IOHelper
import com.dordalix.match3garden.log.AppStateLogger
import com.dordalix.match3garden.log.LogActions
import com.dordalix.match3garden.services.firebase.FirebaseAuthentication
import com.dordalix.match3garden.services.firebase.FirebaseData
import com.dordalix.match3garden.utils.concatJSONObjects
import com.dordalix.match3garden.utils.connectedToNetwork
import com.dordalix.match3garden.utils.createJSONObject
import org.json.JSONArray
import org.json.JSONObject

class PlayerDataHelper(
	private val activity: Activity,
	private val firebaseData: FirebaseData,
	private val appStateLogger: AppStateLogger
) {

	enum class SavingState {
		SAVING_IN_PROGRESS,
		SAVING_COMPLETE
	}

	/**
	 * Per-endpoint state: playerDataPartial holds changes not yet flushed, while
	 * accumulatedDataWhileSaving holds changes that arrive during a flush, so the flush's success
	 * cannot clear them.
	 */
	class EndPointStatus {
		var savingState = SavingState.SAVING_COMPLETE
		var playerDataPartial = JSONObject()
		var accumulatedDataWhileSaving = JSONObject()
	}

	class EndPointStatuses {
		private val local = EndPointStatus()
		private val remote = EndPointStatus()

		/**
		 * Any endpoint other than Remote gets the local status.
		 */
		fun getEndPointStatus(endpoint: DataEndpoint): EndPointStatus = if (endpoint == Remote) remote else local
	}

	private val playerDataFile = "saveData.json"
	/**
	 * Read from the file on first access, normally the first local flush, and not re-read on later
	 * accesses.
	 */
	private val playerDataOnFile: JSONObject by lazy { createJSONObject(IOHelper.readDataFromFile(activity, playerDataFile)) }
	private var endPointStatuses = EndPointStatuses()


	fun saveData(data: JSONObject) {
		// Every call queues the same data for each DataEndpoint value, so the file and the remote
		// copy are flushed independently of each other.
		DataEndpoint.values().forEach { endpoint ->
			val endPointStatus = endPointStatuses.getEndPointStatus(endpoint)

			appStateLogger.logAction(LogActions.SaveDataInMemoryJsonObject.action)

			if (endPointStatus.savingState != SavingState.SAVING_IN_PROGRESS) {
				endPointStatus.playerDataPartial = concatJSONObjects(endPointStatus.playerDataPartial, data)
			} else {
				// A flush is running; keep the data aside until it completes
				endPointStatus.accumulatedDataWhileSaving = concatJSONObjects(endPointStatus.accumulatedDataWhileSaving, data)
			}
		}
	}

	private fun savePlayerDataToFile(): Boolean {
		val endPointStatus = endPointStatuses.getEndPointStatus(Local)

		// Main file with all the data
		appStateLogger.logAction(LogActions.FlushDataToFile.action)

		// The file contents, the pending partial and the side buffer are combined in that order
		// before writing.
		val result = concatJSONObjects(playerDataOnFile, endPointStatus.playerDataPartial)
		val newData = concatJSONObjects(result, endPointStatus.accumulatedDataWhileSaving)

		return IOHelper.writeJsonToFile(activity, playerDataFile, newData)
	}

	private fun createFlushDataResponse(success: Boolean, error: String = ""): JSONObject {
		val response = JSONObject()
		response.put("success", success)
		if (error.isNotEmpty()) {
			response.put("error", error)
		}

		return response
	}

	fun flushData(endpoint: DataEndpoint, callback: (JSONObject) -> Unit) {
		val endPointStatus = endPointStatuses.getEndPointStatus(endpoint)

		try {
			// An empty partial reports success without writing or changing the saving state.
			if (endPointStatus.playerDataPartial.length() == 0) {
				appStateLogger.logAction(LogActions.FlushCalledWhenNoMutatedDataToFlush.action)
				return callback(createFlushDataResponse(true))
			}

			// Set before writing so saveData calls made during the flush, such as while the
			// Firebase callback is pending, go to the side buffer.
			endPointStatus.savingState = SavingState.SAVING_IN_PROGRESS

			when (endpoint) {
				Local -> {
					val saved = savePlayerDataToFile()
					setSavingStateComplete(saved, endPointStatus)
					return callback(createFlushDataResponse(saved))
				}
				Remote -> {
					// Not being signed in counts as a failure, so the partial is kept for a later
					// retry.
					if (!FirebaseAuthentication.getSignedIn()) {
						setSavingStateComplete(false, endPointStatus)
						return callback(createFlushDataResponse(success = false, error = "not-signed-in"))
					}
					// Only the partial is sent, not the file contents; the callback may run later,
					// and the state is completed there.
					firebaseData.saveToFirebase(jsonToMap(endPointStatus.playerDataPartial), connectedToNetwork(activity), appStateLogger) { success, error ->
						setSavingStateComplete(success, endPointStatus)
						callback(createFlushDataResponse(success, error.toString()))
					}
				}
			}
		} catch (e: Exception) {
			endPointStatus.savingState = SavingState.SAVING_COMPLETE
			// Failure keeps the partial, merged with any side buffer.
			setSavingStateComplete(false, endPointStatus)
			callback(createFlushDataResponse(false, e.message.toString()))
		}
	}

	/**
	 * Example: if the flush succeeded with an empty side buffer, the partial becomes {}. If the
	 * flush succeeded with partial {"a":1} and side buffer {"b":2}, both are merged into the
	 * partial, so "a" is sent again on the next flush. On failure, the unsent data stays.
	 */
	private fun setSavingStateComplete(status: Boolean, endPointStatus: EndPointStatus) {
		if (status && !endPointStatus.accumulatedDataWhileSaving.keys().hasNext()) {
			endPointStatus.playerDataPartial = JSONObject()
		} else {
			endPointStatus.playerDataPartial = concatJSONObjects(endPointStatus.playerDataPartial, endPointStatus.accumulatedDataWhileSaving)
			endPointStatus.accumulatedDataWhileSaving = JSONObject()
		}
		endPointStatus.savingState = SavingState.SAVING_COMPLETE
	}

	fun loadFirebaseData(callback: (JSONObject?) -> Unit) {
		// When offline, the callback immediately gets an empty object and no fetch is made.
		if (!connectedToNetwork(activity)) {
			callback(JSONObject())
			appStateLogger.logAction(LogActions.FetchDataFromFirestoreFailedOffline.action)
			return
		}

		firebaseData.loadFirebaseData(appStateLogger) { jsonData ->
			appStateLogger.logAction(LogActions.FetchDataFromFirestoreStart.action)
			callback(jsonData)
		}
	}

	fun getDataLocal(): JSONObject {
		// Reads the file fresh on every call rather than using the lazy cache.
		val fileContent = IOHelper.readDataFromFile(activity, playerDataFile)

		appStateLogger.logAction(LogActions.FetchDataFromFile.action)
		return createJSONObject(fileContent)
	}

	/**
	 * Recursively turns the JSON into a HashMap, converting arrays through toList, for
	 * firebaseData.
	 */
	private fun jsonToMap(jsonObj: JSONObject): Map<String, Any> {
		val retMap = HashMap<String, Any>()

		val keys = jsonObj.keys()
		while (keys.hasNext()) {
			val key = keys.next()
			var value = jsonObj.get(key)
			when {
				value is JSONArray -> {
					value = toList(value)
				}
				value is JSONObject -> {
					value = jsonToMap(value)
				}
				// Values whose Kotlin class has no simple name are stored as the string "null".
				value::class.simpleName == null -> {
					value = "null"
				}
			}
			retMap[key] = value
		}
		return retMap
	}

	/**
	 * Keeps index order and recurses into nested arrays and objects through jsonToMap.
	 */
	private fun toList(array: JSONArray): List<Any> {
		val list = ArrayList<Any>()

		val len = array.length()
		for (i in 0 until len) {
			var value = array.get(i)
			if (value is JSONArray) {
				value = toList(value)
			} else if (value is JSONObject) {
				value = jsonToMap(value)
			}
			list.add(value)
		}
		return list
	}

}
