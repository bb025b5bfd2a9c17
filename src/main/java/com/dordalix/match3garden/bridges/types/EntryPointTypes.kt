/*
 * Maps entry-point kinds to string types. LOCAL_NOTIFICATION's value is upper case, unlike the
 * others.
 */
package com.dordalix.match3garden.bridges.types

enum class EntryPointTypes(val type: String) {
    ENTRY_POINT("entry_point"),
    NOTIFICATION_MSG("notification_msg"),
    LOCAL_NOTIFICATION("LOCAL_NOTIFICATION")
}
