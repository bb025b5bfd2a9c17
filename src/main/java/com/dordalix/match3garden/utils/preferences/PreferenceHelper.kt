/*
 * Stores settings as strings. getString uses the activity's private preferences keyed by a
 * resource string. load and save share the default preferences keyed by package name plus
 * Preference name. Callers supply the text conversion, and load passes null to the deserializer
 * when the key is missing or reading fails.
 */
package com.dordalix.match3garden.utils.preferences

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager

object PreferenceHelper {
    fun getString(act: Activity, resourceKey: Int, defaultValue: String): String {
        val prefs = act.getPreferences(Context.MODE_PRIVATE)
        val stringVal = prefs.getString(act.resources.getString(resourceKey), defaultValue)
        val editor = prefs.edit()
        // Writes the value it read back, so a missing key is stored with the default.
        editor.putString(act.getString(resourceKey), stringVal)
        editor.apply()
        return stringVal.toString()
    }

    private fun getKeyName(context: Context, key: Preference): String {
        // Key is package name plus enum name, for example "com.dordalix.match3garden.Alarms".
        return "${context.packageName}.${key}"
    }

    fun <T> load(context: Context, key: Preference, deserialize: (String?) -> T): T {
        return try {
            deserialize(
                PreferenceManager.getDefaultSharedPreferences(context).getString(
                    getKeyName(context, key),
                    null
                )
            )
        } catch (ex:Exception) {
            ex.printStackTrace()
            deserialize(null)
        }
    }

    fun <T> save(context: Context, key: Preference, value: T, serialize: ((value:T)->String)? = null) {
        // Save a string to shared preferences
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // With no serializer, value.toString() is stored, so load's deserializer must parse that
        // form.
        editor.putString(getKeyName(context, key), if(serialize === null) value.toString() else serialize(value))
        editor.apply()
    }
}
