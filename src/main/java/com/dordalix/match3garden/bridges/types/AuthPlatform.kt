/*
 * Lists authentication platforms with string keys; Native is the only entry.
 */
package com.dordalix.match3garden.bridges.types

enum class AuthPlatform(val key: String) {
    Native("Native")
}
