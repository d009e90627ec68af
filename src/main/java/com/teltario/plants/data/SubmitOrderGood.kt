/*
 * One goods line: id, name, picture, quantity, with price kept as text.
 */
package com.teltario.plants.data

import java.io.Serializable

data class SubmitOrderGood(
    var goods_id: Int,
    var goods_name: String,
    var pic: String,
    var num: Int,
    var price: String
) : Serializable
