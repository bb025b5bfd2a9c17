/*
 * Serialises an object by reflection, putting each field marked with SerializeField into a
 * JSONObject keyed by the field name.
 */
package com.dordalix.match3garden.utils

import android.util.Log
import com.dordalix.match3garden.utils.reflection.annotations.SerializeField
import java.lang.reflect.Field
import org.json.JSONObject

fun toJSONObject(data: Any): JSONObject {
    val json = JSONObject()
    // declaredFields covers only fields declared on the runtime class itself, not inherited ones.
    val fields: Array<Field> = data.javaClass.declaredFields

    val serializeFields = ArrayList<Field>()

    for (field in fields) {
        if(field.isAnnotationPresent(SerializeField::class.java)) {
            serializeFields.add(field)
        }
    }

    for (field in serializeFields) {
        try {

            if(!field.isAccessible) {
                field.isAccessible = true
            }

            json.put(field.name, field.get(data))
        }
        catch (e: Exception) {
            Log.e("ToJSONObject", e.message ?: "Error converting to JSON Object")
        }
    }

    return json
}
