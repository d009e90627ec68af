package com.teltario.plants.data

import com.bigkoo.pickerview.IPickerViewData

/**
 * A province of assets/province.json with its cities.
 */
data class AreaBean(
        var name: String,
        var cityList: List<City>?) : IPickerViewData {

    override fun getPickerViewText(): String = name

    data class City(var name: String)
}
