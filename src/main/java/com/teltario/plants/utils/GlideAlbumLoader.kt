/*
 * Lets the Album picker draw its images with Glide; a picked file is loaded through its path, with
 * a cross-fade.
 */
package com.teltario.plants.utils

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.AlbumLoader

class GlideAlbumLoader : AlbumLoader {
    override fun load(imageView: ImageView?, albumFile: AlbumFile?) {
        load(imageView, albumFile!!.path)
    }

    override fun load(imageView: ImageView?, url: String?) {
        // Throws on a null view; the view's own context scopes the Glide request.
        Glide.with(imageView!!.context).load(url).crossFade().into(imageView)
    }

}
