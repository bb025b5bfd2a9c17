/*
 * Maps error codes to strings. NONE, the only entry, has an empty code and is
 * AuthenticationStatus's default.
 */
package com.dordalix.match3garden.bridges.types

enum class ErrorCodes(val code: String) {
    NONE("")
}
