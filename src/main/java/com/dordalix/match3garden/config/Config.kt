/*
 * Compile-time constants for the bundled game page, a local debug host, the app package and
 * activity names, and an attribution token.
 */
package com.dordalix.match3garden.config

object Config {
    const val GAME_PATH = "https://appassets.androidplatform.net/assets/game/index.html"
    const val DEBUG_URL = "http://localhost:8080"
    const val PACKAGE_NAME = "com.dordalix.match3garden"
    const val CLASS_NAME = "com.dordalix.match3garden.MainActivity"

    const val ADJUST_APP_TOKEN="YOUR_ADJUST_APP_TOKEN"
}
