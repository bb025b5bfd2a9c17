/*
 * Lets WebView JavaScript save, load and flush player data through one shared PlayerDataHelper.
 * Endpoint names arrive as strings and are turned into DataEndpoint values with valueOf, so a name
 * that matches no constant throws IllegalArgumentException before any work is done.
 */
package com.dordalix.match3garden.bridges

import android.webkit.JavascriptInterface
import com.dordalix.match3garden.bridges.types.DataEndpoint
import com.dordalix.match3garden.data.PlayerDataHelper
import com.dordalix.match3garden.nativebridge.Async
import com.dordalix.match3garden.nativebridge.CompletionHandler
import com.dordalix.match3garden.nativebridge.JsKotlinInterface
import org.json.JSONArray
import org.json.JSONObject

public class DataBridge : JsKotlinInterface {
    private val playerDataHelper: PlayerDataHelper

    constructor(playerDataHelper: PlayerDataHelper) {
        this.playerDataHelper = playerDataHelper
    }

//           --------------------------------     Save Data        --------------------------------

    @JavascriptInterface
    public fun saveData(msg: Any) {

        // The JSONObject is handed over and nothing is returned to JavaScript, so the caller gets
        // no sign of whether the save succeeded.
        this.playerDataHelper.saveData(msg as JSONObject)
    }

//           --------------------------------     Load Save Data        --------------------------------

    @JavascriptInterface
    @Async
    public fun loadData(msg: Any, handler: CompletionHandler<JSONArray>) {
        val endpoint = DataEndpoint.valueOf(msg as String)

        when (endpoint) {
            DataEndpoint.Local -> {
                // Local data is read synchronously and wrapped in a one-element array, so the
                // Local and Remote branches give the caller the same shape.
                handler.complete(JSONArray().put(this.playerDataHelper.getDataLocal()))
            }
            DataEndpoint.Remote -> {
                this.playerDataHelper.loadFirebaseData() {
                    // A null remote result is reported as an empty array, so JavaScript tests for
                    // length 0 rather than for null.
                    if (it !== null)
                        handler.complete(JSONArray().put(it))
                    else {
                        handler.complete(JSONArray())
                    }
                }
            }
            else -> {
                // other endpoints leave the handler uncompleted
            }
        }
    }

//           --------------------------------     Flush Data        --------------------------------

    @JavascriptInterface
    @Async
    public fun flushData(msg: Any, handler: CompletionHandler<JSONObject>) {

        val endpoint = DataEndpoint.valueOf(msg as String)


        // The parsed endpoint is passed on unchanged, and whatever JSONObject the helper's
        // callback yields is forwarded as the result.
        this.playerDataHelper.flushData(endpoint, callback = {
            handler.complete(it)
        })
    }
}
