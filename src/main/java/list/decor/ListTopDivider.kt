/*
 * Spaces list rows the same way as the file list divider, and also adds a gap above the first row.
 */
package list.decor

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

import com.cyvolio.plugin.facetofacetransfer.R
import com.cyvolio.plugin.facetofacetransfer.TransferApplication

class ListTopDivider : RecyclerView.ItemDecoration() {

    private val normalHeight = TransferApplication.getInstance().resources.getDimensionPixelSize(
        R.dimen.file_list_divider_height
    )
    private val lastHeight = TransferApplication.getInstance().resources.getDimensionPixelSize(
        R.dimen.file_list_last_divider_height
    )

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildLayoutPosition(view)
        val lastPos = (parent.adapter?.itemCount ?: 0) - 1

        // Only position 0 gets a top offset, so this gap sits at the start of the list and not
        // between rows.
        if (position == 0) {
            outRect.top = normalHeight
        }

        // A one-item list takes both branches, because position 0 is also lastPos: the top becomes
        // normalHeight and the bottom becomes normalHeight plus lastHeight.
        if (position == lastPos) {
            outRect.bottom = normalHeight + lastHeight
        } else {
            outRect.bottom = normalHeight
        }
    }


}
