/*
 * A marker annotation for fields, kept at runtime so reflection can find it.
 */
package com.dordalix.match3garden.utils.reflection.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class SerializeField
