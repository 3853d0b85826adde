/*
 * Backs a file-picking list in which each row shows a file's name, size, type icon and a selection
 * mark, and tapping a row toggles that mark. Selection lives in the mutable selected flag of each
 * ChooseItem in the shared chooseItems list. A row click flips the flag, asks for a payload rebind
 * that only swaps the mark icon, then recounts and pushes the selected count and byte total to the
 * owning activity. selectAll rewrites every flag and rebinds all rows but leaves the summary to
 * its caller, and getSelectedFiles collects the chosen transfers in list order.
 */
package app.transfer.send.ui;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.plugin.facetofacetransfer.sender.SenderChooseFileActivity;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;
import com.cyvolio.thunder.commonui.R;

import app.text.FileSizeFormatter;
import app.text.ListUtils;
import app.transfer.nearby.FileIconHelper;

import java.util.ArrayList;
import java.util.List;

public class FileChooseAdapter extends RecyclerView.Adapter<FileChooseAdapter.ChooseViewHolder> {

    /**
     * The constructor stores this list by reference, so rows show and change the caller's own
     * list; the row click handler writes to it directly.
     */
    public ArrayList<ChooseItem> chooseItems;
    public SenderChooseFileActivity activity;

    public FileChooseAdapter(SenderChooseFileActivity activity, ArrayList<ChooseItem> items) {
        this.chooseItems = items;
        this.activity = activity;
    }

    /**
     * Returns true when every item is selected, and also when the list has no items, because the
     * loop is then skipped.
     */
    public boolean isAllSelected() {
        if (ListUtils.size(chooseItems) > 0) {
            for (ChooseItem item : chooseItems) {
                if (!item.selected) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counts selected items and sums their file lengths, e.g. two selected files of 1000 and 2500
     * bytes give updateSummary(2, 3500). With no items the activity is not called at all, so its
     * summary keeps its previous value.
     */
    public void notifySelectionChanged() {
        if (ListUtils.size(chooseItems) > 0) {
            int selectedCount = 0;
            long totalSize = 0;
            for (ChooseItem item : chooseItems) {
                if (item.selected) {
                    selectedCount++;
                    totalSize += item.transfer.getFileLength();
                }
            }
            activity.updateSummary(selectedCount, totalSize);
        }
    }

    @Override
    public int getItemCount() {
        return ListUtils.size(chooseItems);
    }

    @Override
    public void onBindViewHolder(@NonNull FileChooseAdapter.ChooseViewHolder holder, int position) {
        ChooseItem item = chooseItems.get(position);
        holder.nameView.setText(item.transfer.getFileName());
        holder.sizeView.setText(FileSizeFormatter.formatSizeWithUnits(item.transfer.getFileLength(), 2, FileSizeFormatter.SHORT_UNITS));
        if (item.selected) {
            holder.selectButton.setImageResource(R.drawable.ic_common_selected);
        } else {
            holder.selectButton.setImageResource(R.drawable.ic_common_unselected);
        }
        // The row's tag holds its adapter position, and the click handler reads it back to find
        // the item to toggle, so every full bind must refresh it.
        holder.itemView.setTag(position);

        holder.icon.setImageResource(FileIconHelper.INSTANCE.getIconResId(item.transfer.getFilePath()));
    }

    @NonNull
    @Override
    public ChooseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(com.cyvolio.plugin.facetofacetransfer.R.layout.item_sender_choose_file, parent, false);
        return new ChooseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FileChooseAdapter.ChooseViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full rebind. Any payload, such as the Boolean posted by a
        // row click, only redraws the selection icon and leaves the name, size and file icon
        // untouched.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            if (chooseItems.get(position).selected) {
                holder.selectButton.setImageResource(R.drawable.ic_common_selected);
            } else {
                holder.selectButton.setImageResource(R.drawable.ic_common_unselected);
            }
        }
    }

    /**
     * Does nothing on an empty list. It does not call notifySelectionChanged, so the caller must
     * refresh the activity's summary afterwards.
     */
    public void selectAll(boolean selected) {
        if (ListUtils.size(chooseItems) > 0) {
            for (ChooseItem item : chooseItems) {
                item.selected = selected;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns a new list, empty rather than null when nothing is selected.
     */
    public ArrayList<FileTransfer> getSelectedFiles() {
        ArrayList<FileTransfer> result = new ArrayList<>();
        if (ListUtils.size(chooseItems) > 0) {
            for (ChooseItem item : chooseItems) {
                if (item.selected) {
                    result.add(item.transfer);
                }
            }
        }
        return result;
    }

    /**
     * An inner, non-static class, so its click listener can reach chooseItems and the adapter's
     * notify methods.
     */
    public class ChooseViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView nameView;
        public TextView sizeView;
        public ImageView selectButton;

        public ChooseViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(android.support.v4.R.id.icon);
            nameView = itemView.findViewById(com.cyvolio.plugin.facetofacetransfer.R.id.file_name);
            sizeView = itemView.findViewById(com.cyvolio.plugin.facetofacetransfer.R.id.file_size);
            selectButton = itemView.findViewById(com.cyvolio.plugin.facetofacetransfer.R.id.selected_btn);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped before notifyItemChanged so the payload rebind draws the
                    // new state; notifySelectionChanged then recounts from the updated flags.
                    int pos = (int) v.getTag();
                    boolean selected = chooseItems.get(pos).selected;
                    chooseItems.get(pos).selected = !selected;
                    notifyItemChanged(pos, !selected);
                    notifySelectionChanged();
                }
            });
        }
    }

    public static class ChooseItem {
        public FileTransfer transfer;
        public boolean selected;

        public ChooseItem(FileTransfer transfer, boolean selected) {
            this.transfer = transfer;
            this.selected = selected;
        }
    }
}
