/*
 * Mutable holder pairing a current and next page number with a string flag.
 */
package com.teltario.plants.data

data class ShowPage(
    var page: Int,
    var nextPage: Int,
    var flag: String
)
