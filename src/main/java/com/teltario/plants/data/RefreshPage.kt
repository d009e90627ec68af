package com.teltario.plants.data

/**
 * RxBus event asking the screen named by flag to reload its page.
 */
data class RefreshPage(
        var flag: String,
        var page: Int,
        var index: Int)
