/*
 * Serializable bundle of goods lines tagged by integer flag and source values.
 */
package com.teltario.plants.data

import java.io.Serializable

data class SubmitOrderGoods(
    var flag: Int,
    var source: Int,
    var goods: List<SubmitOrderGood>
) : Serializable
