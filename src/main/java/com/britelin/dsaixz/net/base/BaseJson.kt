/*
 * Wraps a typed Content payload with its Header; Serializable.
 */
package com.britelin.dsaixz.net.base

import java.io.Serializable

data class BaseJson<T>(val Header: Header, val Content: T) : Serializable
