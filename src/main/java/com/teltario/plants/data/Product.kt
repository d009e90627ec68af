package com.teltario.plants.data

import java.io.Serializable

/**
 * A plant; details is the URL of its description page.
 */
data class Product(
        var productToken: String,
        var img: String,
        var title: String,
        var name: String,
        var time: String,
        var details: String,
        var page_view: Int,
        var sellList: List<Sell>) : Serializable
