// Stand-in for XPopup's XPopupImageLoader (com.lxj.xpopup.interfaces): loads an image for the image viewer.
package com.lxj.xpopup.interfaces

import android.widget.ImageView

interface XPopupImageLoader {
    fun loadImage(position: Int, uri: Any, imageView: ImageView)
}
