package com.torderel.android.sc.util

/** List type that has its own deserializer registered for users */
class UserList<T> : java.util.ArrayList<T>() {
    /**
     * Only delegates; the distinct class type is what selects the deserializer.
     */
    override fun removeAt(index: Int): T {
        return super.removeAt(index)
    }
}
