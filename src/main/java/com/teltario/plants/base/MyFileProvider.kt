/*
 * Subclasses the support FileProvider without adding any behavior.
 */
package com.teltario.plants.base

import android.support.v4.content.FileProvider

class MyFileProvider : FileProvider()
