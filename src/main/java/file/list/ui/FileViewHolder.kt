/*
 * Inflates a file row's data-binding layout and fills it with the view model and item. Holders
 * come from the shared factory, and bind runs each time a row is reused.
 */
package file.list.ui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.cyvolio.plugin.facetofacetransfer.filemanager.file.FileViewModel

import app.filemanager.databinding.FileListItemBinding

import file.list.item.FileItem

class FileViewHolder(val binding: FileListItemBinding): RecyclerView.ViewHolder(binding.root) {

    fun bind(
        viewModel: FileViewModel,
        item: FileItem
    ) {
        binding.viewModel = viewModel
        binding.fileItem = item
        // Applies the new values now rather than on the next frame, so the row shows this item's
        // values before it is drawn.
        binding.executePendingBindings()
    }

    class Factory {
        fun create(parent: ViewGroup): FileViewHolder {
            // Uses attachToRoot false because RecyclerView adds the row to the parent itself.
            val binding = FileListItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return FileViewHolder(binding)
        }
    }

    companion object {
        val factory = Factory()

    }
}
