/*
 * Turns a JSON object whose items sit under the keys "0", "1", ... into a list of the given
 * element type, first unwrapping one outer object when needed.
 */
package com.torderel.android.sc.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

/** Right now only works with JsonObject types */
class ListDeserializer<T, L : ArrayList<T>>(private val clazz: Type, private var opList: L) : JsonDeserializer<List<T>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, ctx: JsonDeserializationContext): List<T> {
        // Start with fresh list
        val list = (opList.clone() as L).apply { clear() }

        if(json.isJsonObject)  {
            var obj : JsonObject = json.asJsonObject

            if (obj.size() > 0) {
                if(obj.has("0")) {
                    // Do nothing. This is good!
                } else if(obj.has("member_list")) {
                    obj = obj.get("member_list").asJsonObject
                } else {
                    // Any other wrapper is unwrapped by its first key, so {"data":{"0":{},"1":{}}}
                    // reads the inner object.
                    val key = obj.keySet().iterator().next()
                    obj = obj.get(key).asJsonObject
                }
            }

            // Keys are read densely from 0; an empty object gives -1 here, and the loop adds
            // nothing.
            val size = obj.size() - 1

            for (objKey in 0..size) {
                var itemObj = obj.get("$objKey")

                // Unwrap single object
                if(itemObj.asJsonObject.has("user")) {
                    // Items wrapped as {"user":{...}} are deserialized from the inner object.
                    itemObj = itemObj.asJsonObject.get("user")
                }

                list.add(ctx.deserialize<T>(itemObj, clazz))
            }
        } else {
            throw RuntimeException("Unexpected JSON type: ${json.javaClass}")
        }

        return list
    }
}
