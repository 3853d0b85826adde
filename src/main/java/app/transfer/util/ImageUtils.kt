package app.transfer.util

import android.widget.ImageView

/**
 * Binding adapter for an image resource id; 0 clears the image.
 */
fun bindImageResource(view: ImageView, resId: Int) {
    view.setImageResource(resId)
}
