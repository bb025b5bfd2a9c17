package com.dordalix.match3garden.nativebridge

/**
 * Receives a returned value.
 */
interface OnReturnValue<T> {
    /**
     * retValue is typed Any? rather than T, so receivers cast it themselves and must accept null.
     */
    fun onValue(retValue: Any?)
}
