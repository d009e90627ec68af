/*
 * Mutable record of five string fields, Java-serializable so instances can travel between
 * components.
 */
package com.teltario.plants.data

import java.io.Serializable

data class Sell(
    var email: String,
    var name: String,
    var phone: String,
    var position: String,
    var region: String
) : Serializable
