package com.dordalix.match3garden.nativebridge

/**
 * Signals that an asynchronous function has completed its execution.
 */
interface CompletionHandler<T> {

    /**
     * Called when an asynchronous function is finished but did not return a value.
     */
    fun complete()

    /**
     * Called when an asynchronous function is finished and returned a value.
     */
    fun complete(returnValue: T)
}
