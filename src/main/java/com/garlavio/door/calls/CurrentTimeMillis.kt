/*
 * Clock source giving wall-clock time in epoch milliseconds via System.currentTimeMillis.
 */
package com.garlavio.door.calls

val currentTimeMillis: () -> Long = System::currentTimeMillis
