/*
 * Gathers user, label, paging and content fields into one Serializable data class, nesting
 * Product, Banner and Column lists.
 */
package com.teltario.plants.data

import java.io.Serializable

/**
 * Only uToken is nullable, so every other field, the lists included, needs a value. The img,
 * gender and phone fields are read-only, while the rest can be reassigned.
 */
data class Common(
        var uToken: String?,
        var time: String,
        var labelStatus: Int,
        var name: String,
        var details: String,
        var aboutValue:String,
        val img:String,
        val gender:Int,
        val phone:String,
        var labelToken: String,
        var pageCount: Int,
        var isSearch: Int,
        var product: List<Product>,
        var banner: List<Banner>,
        var column: List<Column>,
        var columnToken: String,
        var cateToken: String,
        var serviceTel:String
        ) : Serializable
