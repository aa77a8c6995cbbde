/*
 * Fetches the secure contact list the same way as the circle repository. The API call starts on
 * the UI thread while the calling thread waits on the lock until a callback sets done. On success
 * the stored JSON is parsed as a UserList, which the shared Gson hands to the list deserializer
 * for User items. The error callback sets loaded, and getUsers then returns an empty list.
 */
package com.torderel.android.sc.util

import android.app.Activity
import com.google.gson.reflect.TypeToken
import com.torderel.android.api.ApiRequests
import com.torderel.android.api.ResponseCallback
import com.torderel.android.model.ApiError
import com.torderel.android.sc.domain.model.User
import org.json.JSONObject

open class UserRepositoryImpl(val activity: Activity) : com.torderel.android.sc.domain.repository.UserRepository {
    private val lock = Object()
    private var loaded = false
    private var done = false
    private var json : JSONObject? = null

    override fun getUsers() : List<User> {
        // Any exception, including InterruptedException from the wait or a parse failure, ends in
        // the empty list returned at the bottom.
        try {

            synchronized(lock) {
                done = false
            }
            activity.runOnUiThread {
                ApiRequests.getSecureContactList(activity, object : ResponseCallback<JSONObject, ApiError> {
                    override fun onSuccess(response: JSONObject) {
                        json = response
                        loaded = false
                        synchronized(lock) {
                            done = true
                            lock.notify()
                        }
                    }

                    override fun onError(error: ApiError) {
                        // Setting loaded to true marks the failure path checked after the wait.
                        loaded = true
                        synchronized(lock) {
                            done = true
                            lock.notify()
                        }
                    }
                })
            }


            synchronized(lock) {
                while (!done) {
                    lock.wait()
                }
            }


            if(loaded) {
                return listOf()
            } else {
                val result = GsonProvider.getGson().fromJson<List<User>>(json.toString(), UserListType().type)
                return result
            }

        } catch(e: java.lang.Exception) {
            e.printStackTrace();
        }
        return listOf()
    }

    /**
     * Its UserList type selects the User list deserializer registered in GsonProvider.
     */
    class UserListType : TypeToken<UserList<User>>()
}
