/*
 * Lists received files in a RecyclerView. Each row's progress value decides its look: a negative
 * value means failed, 100 or more means completed, and anything else shows a bar with an estimated
 * received size. Progress updates find rows by file path. A tap resolves the file through
 * TransferStorage at click time and opens it, and getStatusCounts summarizes the finished and
 * unfinished rows.
 */
package app.transfer.receive;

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

import app.context.AppContext;
import app.text.FileSizeFormatter;
import app.text.ListUtils;
import app.transfer.nearby.FileIconHelper;
import app.transfer.util.FileOpenHelper;
import app.transfer.util.TransferStorage;
import app.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 接收文件的 adapter
 *
 */

public class ReceiveFileAdapter extends RecyclerView.Adapter<ReceiveFileAdapter.ReceiveViewHolder> {
  /**
   * setItems stores the given list as it is, without copying, so later changes the caller makes
   * show up at the next notify.
   */
  public List<ReceiveItem> items = new ArrayList<>();

  /**
   * progress is a percentage; a negative value marks a failed file.
   */
  public static class ReceiveItem {
    public FileTransfer transfer;
    public int progress;

    public ReceiveItem(FileTransfer fileTransfer, int progress) {
      this.transfer = fileTransfer;
      this.progress = progress;
    }
  }

  public void setItems(List<ReceiveItem> items) {
    this.items = items;
    notifyDataSetChanged();
  }

  /**
   * Matches by file path with TextUtils.equals, so two null paths also match; every matching row
   * is updated, but the view is not refreshed.
   */
  public final void setProgressFor(FileTransfer fileTransfer, int progress) {
    for (ReceiveItem file : items) {
      if (TextUtils.equals(file.transfer.getFilePath(), fileTransfer.getFilePath())) {
        file.progress = progress;
      }
    }
  }

  @Override
  public int getItemCount() {
    return ListUtils.size(items);
  }

  @Override
  @NonNull
  public ReceiveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View v =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_receive_file, parent, false);
    return new ReceiveViewHolder(v);
  }

  public void updateProgress(FileTransfer fileTransfer, int progress) {
    setProgressFor(fileTransfer, progress);
    notifyDataSetChanged();
  }

  /**
   * Every row below 100, including rows still at 0, is marked as failed.
   */
  public void resetUnfinished() {
    for (ReceiveItem item : items) {
      if (item.progress < 100) {
        item.progress = -1;
      }
    }
    notifyDataSetChanged();
  }

  /**
   * Returns {total, finished, unfinished}, where failed rows count as unfinished; for example,
   * five rows with two at 100 give {5, 2, 3}. An empty list gives all zeros.
   */
  public int[] getStatusCounts() {
    int[] cnts = new int[3];
    int total = ListUtils.size(items);
    cnts[0] = total;
    if (total > 0) {
      int unfinished = 0;
      int finished = 0;
      for (ReceiveItem item : items) {
        if (item.progress >= 100) {
          finished += 1;
        } else {
          unfinished += 1;
        }
      }
      cnts[1] = finished;
      cnts[2] = unfinished;
    }
    return cnts;
  }

  @Override
  public void onBindViewHolder(@NonNull ReceiveViewHolder holder, int position) {
    ReceiveItem item = items.get(position);
    FileTransfer file = item.transfer;
    holder.title.setText(file.getFileName());
    String totalSize =
        FileSizeFormatter.formatSizeWithUnits(
            file.getFileLength(), 2, FileSizeFormatter.SHORT_UNITS);
    int progress = item.progress;
    if (progress < 0) {
      holder.progressBar.setVisibility(View.GONE);
      holder.status.setVisibility(View.VISIBLE);
      holder.status.setTextColor(Color.RED);
      holder.status.setText(R.string.transfer_failed);
      // Failed rows show nothing received, whatever progress was reached before.
      holder.size.setText("0B/" + totalSize);
    } else if (progress >= 100) {
      holder.progressBar.setVisibility(View.GONE);
      holder.status.setVisibility(View.VISIBLE);
      holder.status.setTextColor(
          holder.status.getResources().getColor(com.cyvolio.thunder.commonui.R.color.common_blue));
      holder.status.setText(R.string.completed);
      holder.size.setText(totalSize + "/" + totalSize);
    } else {
      holder.status.setVisibility(View.GONE);
      holder.progressBar.setVisibility(View.VISIBLE);
      holder.progressBar.setProgress(item.progress);
      // The received size is estimated from the percentage; for example, a 2048-byte file at 50
      // shows 1024 bytes. The multiplication is done in long before the division.
      String gotSize =
          FileSizeFormatter.formatSizeWithUnits(
              file.getFileLength() * (item.progress) / 100, 2, FileSizeFormatter.SHORT_UNITS);
      holder.size.setText(gotSize + "/" + totalSize);
    }
    holder.icon.setImageResource(FileIconHelper.INSTANCE.getIconResId(item.transfer.getFilePath()));
    bindOpenListener(holder.itemView, file);
  }

  /**
   * TransferStorage resolves the file when the row is clicked; if it returns null, the click does
   * nothing.
   */
  public final void bindOpenListener(@NonNull View itemView, final FileTransfer fileTransfer) {
    itemView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            FileTransfer t = TransferStorage.INSTANCE.relocateTransfer(fileTransfer);
            if (t != null) {
              FileOpenHelper.open(AppContext.getContext(), t.getFilePath());
            }
          }
        });
  }

  public class ReceiveViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView title;
    public TextView size;
    public TextView status;
    public ColorProgressBar progressBar;

    /**
     * Views are looked up once per holder, and the bar's colors and a 5 dp corner radius,
     * converted to pixels, are set here.
     */
    public ReceiveViewHolder(@NonNull View itemView) {
      super(itemView);
      icon = itemView.findViewById(android.support.v4.R.id.icon);
      title = itemView.findViewById(android.support.v4.R.id.title);
      size = itemView.findViewById(R.id.size);
      status = itemView.findViewById(R.id.status);
      progressBar = itemView.findViewById(R.id.progress_bar);
      progressBar.setProgressColor(
          itemView
              .getContext()
              .getResources()
              .getColor(com.cyvolio.thunder.commonui.R.color.common_blue));
      progressBar.setBackgroundColor(Color.parseColor("#e3e7eb"));
      int radius = DensityUtils.dp2px(itemView.getContext(), 5.0F);
      progressBar.setRadius(radius);
    }
  }
}
