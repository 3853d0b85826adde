/*
 * Adds a gap under each row of a list, with sizes read from app resources once, when the
 * decoration is built.
 */
package file.list.ui

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

import com.cyvolio.plugin.facetofacetransfer.R
import com.cyvolio.plugin.facetofacetransfer.TransferApplication

class FileListDivider : RecyclerView.ItemDecoration() {

    private val normalHeight = TransferApplication.getInstance().resources.getDimensionPixelSize(
        R.dimen.file_list_divider_height)
    private val lastHeight = TransferApplication.getInstance().resources.getDimensionPixelSize(
        R.dimen.file_list_last_divider_height)

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildLayoutPosition(view)
        // With no adapter the count is taken as zero, so lastPos becomes -1.
        val lastPos = (parent.adapter?.itemCount ?: 0) - 1

        // The last row gets the normal gap plus the extra last-row height; for example, 8px plus
        // 24px gives 32px of bottom space.
        if (position == lastPos) {
            outRect.bottom = normalHeight + lastHeight
        } else {
            outRect.bottom = normalHeight
        }
    }


}
