/*
 * Stand-in for Cloud Functions for Firebase (com.google.firebase.functions is not served). The
 * purchase-validation server cannot be had, so "verifyPurchase" answers unpaid: status 402, the
 * purchase is not valid. Any other function does not exist and fails the task.
 */
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance() = instance
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    /**
     * data is ignored; only name picks the answer.
     */
    fun call(data: Any?): Task<HttpsCallableResult> = when (name) {
        "verifyPurchase" -> Tasks.forResult(HttpsCallableResult(hashMapOf("status" to 402)))
        else -> Tasks.forException(IllegalArgumentException("NOT_FOUND: no function named $name"))
    }
}

class HttpsCallableResult internal constructor(val data: Any?)
