/*
 * Subclasses IOException with only a message, so IOException handlers catch it too.
 */
package com.garlavio.door

import java.io.IOException

class LocalIdentityUnavailable(message: String) : IOException(message)
