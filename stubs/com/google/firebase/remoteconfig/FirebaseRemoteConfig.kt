/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig is not served). There is
 * no Remote Config server: the active values are the defaults parsed from the app's defaults XML
 * (defaultsMap/entry/key,value), and a fetch activates nothing new. As on a device, the defaults are
 * kept in the app's own storage, so a later process of the app reads them without setting them again.
 */
package com.google.firebase.remoteconfig

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val activeValues: SharedPreferences
        get() = FirebaseApp.getInstance().applicationContext.getSharedPreferences("firebase_remote_config_defaults", Context.MODE_PRIVATE)

    // Nothing is ever fetched, so the fetch interval does not matter.
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /**
     * The defaults are stored before this returns, so the task is already complete; the library
     * does it in the background.
     */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = FirebaseApp.getInstance().applicationContext.resources.getXml(resourceId)
        val defaults = activeValues.edit()
        var tag: String? = null
        var key: String? = null
        var value = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") value = parser.text.trim()
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry" && key != null) {
                        defaults.putString(key, value)
                        key = null
                        value = ""
                    }
                    tag = null
                }
            }
        }
        defaults.commit()
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    fun getBoolean(key: String): Boolean {
        return activeValues.getString(key, null)?.lowercase() in trueValues
    }

    companion object {
        private val trueValues = setOf("1", "true", "t", "yes", "y", "on")
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
