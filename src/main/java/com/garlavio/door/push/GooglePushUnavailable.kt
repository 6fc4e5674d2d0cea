/*
 * Exception type that carries no message or cause.
 */
package com.garlavio.door.push

class GooglePushUnavailable : Exception()
