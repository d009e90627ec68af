package com.teltario.plants.data

/**
 * A server answer with one value: code 0 means success, otherwise err says why.
 */
data class Rp<T>(
        var code: Int,
        var err: String?,
        var data: T?)
