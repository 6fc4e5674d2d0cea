/*
 * Takes no input and always yields null as the result.
 */
package com.garlavio.door

internal suspend fun result(): Any? = null
