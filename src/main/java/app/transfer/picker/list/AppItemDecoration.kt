/*
 * Adds a fixed bottom gap under every row of an app list, sized by app_list_divider_height.
 */
package app.transfer.picker.list

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import com.cyvolio.plugin.facetofacetransfer.R
import com.cyvolio.plugin.facetofacetransfer.TransferApplication

/**
 * Space between app rows.
 */
class AppItemDecoration : RecyclerView.ItemDecoration() {

    /**
     * The gap is read once, in pixels, from the application's resources when the decoration is
     * built.
     */
    private val height = TransferApplication.getInstance().resources.getDimensionPixelSize(
        R.dimen.app_list_divider_height)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Only the bottom is set; the other sides keep what super left.
        outRect.bottom = height
    }
}
