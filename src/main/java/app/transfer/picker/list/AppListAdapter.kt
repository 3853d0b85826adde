/*
 * RecyclerView adapter that copies a list of AppItem into its own list. It binds each row's
 * AppListItemBinding to the shared AppViewModel and that row's item. updateList replaces the whole
 * copy and redraws every row.
 */
package app.transfer.picker.list

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import app.apk.info.AppItem
import app.filemanager.databinding.AppListItemBinding
import com.cyvolio.plugin.facetofacetransfer.filemanager.app.AppViewModel

class AppListAdapter(private val appViewModel: AppViewModel) : RecyclerView.Adapter<AppListAdapter.AppViewHolder>() {

    private val items: ArrayList<AppItem> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val binding = AppListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AppViewHolder(binding)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.bind(appViewModel, items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The items are changed in place when ticked, so every update rebinds all rows.
     */
    fun updateList(list: List<AppItem>) {
        items.clear()
        // The list is copied, so later changes to the caller's list reach the adapter only through
        // another updateList.
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        // The position serves as the id, so ids follow rows rather than apps.
        return position.toLong()
    }

    class AppViewHolder(val binding: AppListItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(viewModel: AppViewModel, item: AppItem) {
            binding.viewModel = viewModel
            binding.appItem = item
            // Runs the binding at once, so a recycled row shows its new item in this layout pass
            // rather than a frame later.
            binding.executePendingBindings()
        }
    }
}
