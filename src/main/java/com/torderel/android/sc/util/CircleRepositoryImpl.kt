/*
 * Fetches the circle list by starting an API request on the UI thread and blocking the calling
 * thread until a callback answers. The callbacks share the lock, the done flag and the json and
 * loaded fields with getCircles, and loaded set to true marks the error path. The stored JSON is
 * then parsed with the shared Gson as a SizedList, which sends it through the list deserializer
 * for Circle items.
 */
package com.torderel.android.sc.util

import android.app.Activity
import com.google.gson.reflect.TypeToken
import com.torderel.android.api.ApiRequests
import com.torderel.android.api.ResponseCallback
import com.torderel.android.model.ApiError
import com.torderel.android.sc.domain.model.Circle
import org.json.JSONObject

open class CircleRepositoryImpl(val activity: Activity) : com.torderel.android.sc.domain.repository.CircleRepository {
    private val lock = Object()
    private var loaded = false
    private var json : JSONObject? = null
    private var done = false

    override fun getCircles() : List<Circle> {
        // Reset before the request so the wait below cannot see a result left over from an earlier
        // call.
        synchronized(lock) {
            done = false
        }
        activity.runOnUiThread {
            ApiRequests.getCircleList(activity, object : ResponseCallback<JSONObject, ApiError> {
                override fun onSuccess(response: JSONObject) {
                    json = response
                    loaded = false
                    synchronized(lock) {
                        done = true
                        lock.notify()
                    }
                }

                override fun onError(error: ApiError) {
                    loaded = true
                    synchronized(lock) {
                        done = true
                        lock.notify()
                    }
                }
            })
        }

        // The loop guards against spurious wakeups, and notify from either callback ends it.
        synchronized(lock) {
            while (!done) {
                lock.wait()
            }
        }

        if(loaded) {
            return listOf()
        } else {
            try {
                val result = GsonProvider.getGson().fromJson<List<Circle>>(json.toString(), CircleListType().type)
                return result;
            } catch (e: Exception) {
                e.printStackTrace();
            }
        }

        return listOf()
    }

    class CircleListType : TypeToken<SizedList<Circle>>()
}
