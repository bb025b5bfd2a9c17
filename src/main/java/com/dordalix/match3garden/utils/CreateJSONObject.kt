/*
 * Parses a JSON string, returning the fallback or a new empty object when the string is empty.
 */
package com.dordalix.match3garden.utils

import org.json.JSONObject

fun createJSONObject(jsonString: String, fallback: JSONObject? = null): JSONObject {

    return if (jsonString.isEmpty()) {
        fallback ?: JSONObject("{}")
    } else {
        return JSONObject(jsonString)
    }
}
