/*
 * Pairs an image string with a product token, and is Serializable so Java serialization can write
 * it.
 */
package com.teltario.plants.data

import java.io.Serializable

data class Banner(
        var img: String,
        var productToken: String) : Serializable
