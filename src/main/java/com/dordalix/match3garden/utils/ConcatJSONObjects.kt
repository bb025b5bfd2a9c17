/*
 * Copies every key of source into destination, overwriting same-named keys, and returns the
 * mutated destination.
 */
package com.dordalix.match3garden.utils

import org.json.JSONObject

fun concatJSONObjects(destination: JSONObject, source: JSONObject): JSONObject {
    val keys = source.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        destination.put(key, source.get(key))
    }
    return destination
}
