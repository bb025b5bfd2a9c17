package com.dordalix.match3garden.nativebridge

/**
 * Marker interface for the bridge between JavaScript and Kotlin.
 */
interface JsKotlinInterface
