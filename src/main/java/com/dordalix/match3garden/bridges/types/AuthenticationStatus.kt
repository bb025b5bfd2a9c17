/*
 * Holds an authentication result for serialization. Unset fields default to empty strings and to
 * ErrorCodes.NONE's code.
 */
package com.dordalix.match3garden.bridges.types

import com.dordalix.match3garden.utils.reflection.annotations.SerializeField

data class AuthenticationStatus(
    @SerializeField val success: Boolean,
    @SerializeField val playerId: String = "",
    @SerializeField val token: String = "",
    @SerializeField val errorCode: String = ErrorCodes.NONE.code
)
