/*
 * Keeps one attribution record as JSON in a single app file. set converts the data to a JSONObject
 * and writes it through IOHelper. get parses that same file's contents back into a JSONObject.
 * clear asks IOHelper to empty the file.
 */
package com.dordalix.match3garden.tracking

import android.content.Context

import com.dordalix.match3garden.io.IOHelper
import com.dordalix.match3garden.utils.createJSONObject
import com.dordalix.match3garden.utils.toJSONObject

import org.json.JSONObject

object AdjustAttributionHelper {
    private val adjustAttributionFile = "AdjustAttributionData.json"

    fun set(
        cxt: Context,
        attribution: AdjustAttributionData
    ) {
        val attributionJSON = toJSONObject(attribution)
        IOHelper.writeJsonToFile(cxt, adjustAttributionFile, attributionJSON)
    }

    fun get(cxt: Context): JSONObject {
        return createJSONObject(IOHelper.readDataFromFile(cxt, adjustAttributionFile))
    }

    fun clear(cxt: Context): Boolean {
        // Passes back IOHelper's result flag unchanged.
        return IOHelper.clearFileData(cxt, adjustAttributionFile)
    }
}
