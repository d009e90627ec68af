package com.teltario.plants.data

/**
 * A server answer with a list: code 0 means success, otherwise err says why.
 */
data class Rps<T>(
        var code: Int,
        var err: String?,
        var data: MutableList<T>?)
