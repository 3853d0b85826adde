/*
 * Shows the progress of files being sent, one row per SendItem, whose progress integer picks one
 * of three looks. Below zero shows a failed row, 0 to 99 shows a progress bar with a derived sent
 * size, and 100 or more shows a completed row. Updates are keyed by a transfer's file path and
 * change matching items in place, after which every row is redrawn. markUnfinishedFailed and
 * getStatusCounts work over the same values to close out a run and sum it up.
 */
package app.transfer.send.ui;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;
import com.cyvolio.plugin.facetofacetransfer.widget.ColorProgressBar;

import app.text.FileSizeFormatter;
import app.text.ListUtils;
import app.transfer.nearby.FileIconHelper;
import app.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class SendFileAdapter extends RecyclerView.Adapter<SendFileAdapter.ItemViewHolder> {

    /**
     * setItems replaces this list with the given one instead of copying it.
     */
    public List<SendItem> items = new ArrayList<>();

    public void setItems(List<SendItem> newItems) {
        this.items = newItems;
        notifyDataSetChanged();
    }

    /**
     * 更新单个文件的进度
     */
    public void updateProgress(FileTransfer transfer, int progress) {
        // Each update redraws every row, not only the matched one.
        setItemProgress(transfer, progress);
        notifyDataSetChanged();
    }

    /**
     * 将未完成的文件全部标记为失败
     */
    public void markUnfinishedFailed() {
        // Rows that had already failed are rewritten too. In-progress rows become failed, while
        // completed rows keep their value.
        for (SendItem item : items) {
            if (item.progress < 100) {
                item.progress = -1;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 统计各状态的文件数量。
     * 返回数组为 [总数, 已完成数, 未完成数]。
     */
    public int[] getStatusCounts() {
        // Failed rows count as unfinished. Example: progress values 100, 40 and -1 give [3, 1, 2],
        // and with no items the result is [0, 0, 0].
        int[] counts = new int[3];
        int total = ListUtils.size(items);
        counts[0] = total;
        if (total <= 0) {
            return counts;
        }

        int finished = 0;
        int unfinished = 0;
        for (SendItem item : items) {
            if (item.progress >= 100) {
                finished++;
            } else {
                unfinished++;
            }
        }
        counts[1] = finished;
        counts[2] = unfinished;
        return counts;
    }

    /** 更新指定文件的进度值 */
    public final void setItemProgress(FileTransfer transfer, int progress) {
        for (SendItem item : items) {
            // Matches by file path with TextUtils.equals, so two null paths match each other.
            // Every item sharing the path is updated, not just the first.
            if (TextUtils.equals(item.transfer.getFilePath(), transfer.getFilePath())) {
                item.progress = progress;
            }
        }
    }

    @Override
    public int getItemCount() {
        return ListUtils.size(items);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_send_file, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        SendItem item = items.get(position);
        FileTransfer transfer = item.transfer;

        holder.titleView.setText(transfer.getFileName());
        String totalSize = FileSizeFormatter.formatSizeWithUnits(transfer.getFileLength(), 2, FileSizeFormatter.SHORT_UNITS);

        if (item.progress < 0) {
            // 传输失败 — 显示红色文字和传输字节/总字节
            holder.progressBar.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setTextColor(Color.RED);
            holder.statusView.setText(R.string.transfer_failed);
            // A failed row shows 0B as sent, whatever progress had been reached.
            holder.sizeView.setText("0B/" + totalSize);
        } else if (item.progress >= 100) {
            // 传输完成 — 显示蓝色文字和文件总大小
            holder.progressBar.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setTextColor(holder.statusView.getResources()
                    .getColor(com.cyvolio.thunder.commonui.R.color.common_blue));
            holder.statusView.setText(R.string.completed);
            holder.sizeView.setText(totalSize + "/" + totalSize);
        } else {
            // 传输中 — 显示进度条和已传输/总大小
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.statusView.setVisibility(View.GONE);
            holder.progressBar.setProgress(item.progress);
            // Derived from the percentage, not from bytes actually sent, e.g. a 2048-byte file at
            // 50 shows the formatted size of 1024 bytes.
            String transferredSize = FileSizeFormatter.formatSizeWithUnits(
                    transfer.getFileLength() * item.progress / 100, 2, FileSizeFormatter.SHORT_UNITS);
            holder.sizeView.setText(transferredSize + "/" + totalSize);
        }

        holder.icon.setImageResource(FileIconHelper.INSTANCE.getIconResId(item.transfer.getFilePath()));
    }

    /**
     * 已发送文件的数据项，包含文件信息和传输进度。
     * progress 含义：
     *   < 0 — 传输失败
     *    0~99 — 传输中
     *   >= 100 — 传输完成
     */
    public static class SendItem {
        public FileTransfer transfer;
        public int progress;

        public SendItem(FileTransfer transfer, int progress) {
            this.transfer = transfer;
            this.progress = progress;
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView titleView;
        public TextView sizeView;
        public TextView statusView;
        public ColorProgressBar progressBar;

        /**
         * Bar color, track color and the 5 dp corner radius are set once when the holder is
         * created, so binding only toggles visibility and progress.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(android.support.v4.R.id.icon);
            titleView = itemView.findViewById(android.support.v4.R.id.title);
            sizeView = itemView.findViewById(R.id.size);
            statusView = itemView.findViewById(R.id.status);
            progressBar = itemView.findViewById(R.id.progress_bar);
            progressBar.setProgressColor(itemView.getContext()
                    .getResources().getColor(com.cyvolio.thunder.commonui.R.color.common_blue));
            progressBar.setBackgroundColor(Color.parseColor("#e3e7eb"));
            progressBar.setRadius(DensityUtils.dp2px(itemView.getContext(), 5));
        }
    }
}
