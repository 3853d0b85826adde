/*
 * Shows file items in a RecyclerView and hands each row the shared view model through a data-bound
 * holder. The adapter keeps its own list, and replaceItems swaps the whole list and then triggers
 * a full refresh.
 */
package file.list.ui

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.cyvolio.plugin.facetofacetransfer.filemanager.file.FileViewModel

import file.list.item.FileItem

class FileListAdapter(private val fileViewModel: FileViewModel): RecyclerView.Adapter<FileViewHolder>() {

    private var items: ArrayList<FileItem> = ArrayList()

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val item = items[position]
        holder.bind(fileViewModel, item)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        return FileViewHolder.factory.create(parent)
    }

    /**
     * A null list is ignored and the current rows stay; an empty list clears them.
     */
    fun replaceItems(list: List<FileItem>?) {
        if (list == null) {
            return
        }
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Ids are only positions, so an id moves to another item when the list is replaced.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
