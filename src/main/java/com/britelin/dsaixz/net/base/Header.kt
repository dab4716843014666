/*
 * Holds a reply's status code and message, and implements Serializable.
 */
package com.britelin.dsaixz.net.base

import java.io.Serializable

data class Header(val msg: String, val status: Int):Serializable {
    override fun toString(): String {
        return "Header(msg=$msg, status=$status)"
    }
}
