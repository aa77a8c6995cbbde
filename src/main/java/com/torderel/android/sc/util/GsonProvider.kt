/*
 * Builds one shared Gson instance that reads API JSON into the domain models. Both list types go
 * through ListDeserializer, and numeric flags become IntBoolean. Camel-case fields map to
 * underscore names, so memberList reads member_list, and transient fields are skipped.
 */
package com.torderel.android.sc.util

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.torderel.android.sc.domain.model.Circle
import com.torderel.android.sc.domain.model.User
import java.lang.reflect.Modifier
import java.lang.reflect.Type

object GsonProvider {
    private val GSON = GsonBuilder()
            .registerTypeHierarchyAdapter(UserList::class.java, ListDeserializer(User::class.java, UserList<User>()))
            .registerTypeHierarchyAdapter(SizedList::class.java, ListDeserializer(Circle::class.java, SizedList<Circle>()))
            .registerTypeAdapter(IntBoolean::class.java, IntBooleanDeserializer)
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES) // Use underscore naming convention
            .excludeFieldsWithModifiers(Modifier.TRANSIENT)
            .create()

    object IntBooleanDeserializer : JsonDeserializer<IntBoolean> {
        fun parseIntBoolean(json: JsonElement, typeOfT: Type?, ctx: JsonDeserializationContext?): IntBoolean {
            if (json.isJsonPrimitive) {
                // Any number above zero is true: 1 gives true, while 0 and -1 give false.
                return IntBoolean(json.asInt > 0)
            } else {
                throw RuntimeException("Unexpected json type")
            }
        }

        override fun deserialize(json: JsonElement, typeOfT: Type?, ctx: JsonDeserializationContext?): IntBoolean {
            return parseIntBoolean(json, typeOfT, ctx)
        }
    }

    fun getGson() : Gson = GSON
}
