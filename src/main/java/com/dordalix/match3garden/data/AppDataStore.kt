/*
 * Stores and reads single settings in a Preferences DataStore file named "settings", using the
 * name of a UserAcquisitionKeys entry as the key. save chooses a typed preference key from the
 * runtime type of the value. Each getter builds a key of its own type from the same name and
 * returns its default when nothing is stored there. Every call suspends, so callers need a
 * coroutine.
 */
package com.dordalix.match3garden.data

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dordalix.match3garden.tracking.UserAcquisitionKeys
import kotlinx.coroutines.flow.first

object AppDataStore {
    internal const val tag = "AppDataStore"
    /**
     * The delegate gives one store per file name for the process, so every Context passed in
     * reaches the same data.
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

    suspend fun save(cxt: Context, key: UserAcquisitionKeys, value: Any) {
        // edit applies the block as one atomic transaction and suspends until the change is
        // written.
        cxt.dataStore.edit { preferences ->
            when (value) {
                is String -> preferences[stringPreferencesKey(key.name)] = value
                is Int -> preferences[intPreferencesKey(key.name)] = value
                is Double -> preferences[doublePreferencesKey(key.name)] = value
                is Long -> preferences[longPreferencesKey(key.name)] = value
                is Boolean -> preferences[booleanPreferencesKey(key.name)] = value
                else -> {
                    // A Float, for instance, reaches this branch: it is logged and the key is left
                    // unchanged.
                    Log.w(tag, "AppDataStore is not set up for saving this type of value $value")
                }
            }
        }
    }

    suspend fun getString(cxt: Context, key: UserAcquisitionKeys, defaultValue: String): String {
        // first() takes the current snapshot instead of following later updates; an absent key
        // returns defaultValue as given.
        return cxt.dataStore.data.first()[stringPreferencesKey(key.name)] ?: defaultValue
    }

    suspend fun getInt(cxt: Context, key: UserAcquisitionKeys, defaultValue: Int): Int {
        return cxt.dataStore.data.first()[intPreferencesKey(key.name)] ?: defaultValue
    }

    suspend fun getLong(cxt: Context, key: UserAcquisitionKeys, defaultValue: Long): Long {
        return cxt.dataStore.data.first()[longPreferencesKey(key.name)] ?: defaultValue
    }

    suspend fun getDouble(cxt: Context, key: UserAcquisitionKeys, defaultValue: Double): Double {
        return cxt.dataStore.data.first()[doublePreferencesKey(key.name)] ?: defaultValue
    }

    suspend fun getBool(cxt: Context, key: UserAcquisitionKeys, defaultValue: Boolean): Boolean {
        return cxt.dataStore.data.first()[booleanPreferencesKey(key.name)] ?: defaultValue
    }
}
