/*
 * Distinguishes the two endpoint kinds, Local and Remote, with no attached values.
 */
package com.dordalix.match3garden.bridges.types

enum class DataEndpoint {
    Local,
    Remote
}
