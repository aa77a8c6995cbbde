package com.torderel.android.sc.util

/** Boolean read from a JSON number, true when the number is greater than zero */
data class IntBoolean(var value: Boolean)
