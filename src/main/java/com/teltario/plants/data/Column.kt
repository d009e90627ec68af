/*
 * Groups a named, styled list of products under a column token, and is Serializable.
 */
package com.teltario.plants.data

import java.io.Serializable

data class Column(
        var columnToken: String,
        var name: String,
        var product: List<Product>,
        var style: Int) : Serializable
