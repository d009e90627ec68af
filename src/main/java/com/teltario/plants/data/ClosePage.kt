/*
 * Holds a single mutable string flag in a data class.
 */
package com.teltario.plants.data

data class ClosePage(var flag: String)
