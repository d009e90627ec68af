/*
 * Single mutable integer pay field, defaulting to zero when omitted at construction.
 */
package com.teltario.plants.data

data class WxPay(
    var pay: Int = 0
)
