/*
 * Concrete binding for the file manager screen. It maps six view slots from the inflated tree,
 * keeps a dirty mask for the summary variable, and rewrites the summary text whenever a rebind
 * runs. setSummary and invalidateAll only mark bits and request a rebind. executeBindings later
 * takes and clears the mask under the instance lock, then formats the count and size into the
 * summary string. setVariable refuses every variable id except the summary's.
 */
package app.core.plugin.transfer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.text.FileSizeFormatter;
import com.cyvolio.plugin.facetofacetransfer.R;
import selection.summary.SelectedFilesInfo;

public class FileManagerActivityBindingImpl extends FileManagerActivityBinding {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray viewsWithIds;
    // dirty bits: 0x1 summary, 0x2 invalidate all
    public long mDirtyFlags = -1L;
    @NonNull
    public final LinearLayout rootLayout;

    static {
        sIncludes = null;
        // Slot 1 (summary text) is found by its binding tag.
        viewsWithIds = new SparseIntArray();
        // Slots 2 to 5 match the constructor's casts in order: back button, tabs, pager and send
        // button. Slot 0 is the root layout.
        viewsWithIds.put(R.id.back_button, 2);
        viewsWithIds.put(R.id.tab_layout, 3);
        viewsWithIds.put(R.id.view_pager, 4);
        viewsWithIds.put(R.id.send_button, 5);
    }

    public FileManagerActivityBindingImpl(@Nullable DataBindingComponent component, @NonNull View root) {
        // Six slots in all: the root at 0, the tagged summary text at 1, and the four id-mapped
        // views at 2 to 5.
        this(component, root, ViewDataBinding.mapBindings(component, root, 6, sIncludes, viewsWithIds));
    }

    public FileManagerActivityBindingImpl(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0, (View) bindings[2], (TabLayout) bindings[3], (ViewPager) bindings[4],
                (TextView) bindings[1], (View) bindings[5]);
        rootLayout = (LinearLayout) bindings[0];
        // The binding tags on these views are only needed while mapBindings fills the slots, so
        // they are cleared afterwards.
        rootLayout.setTag(null);
        summaryText.setTag(null);
        setRootTag(root);
        // This sets bit 0x2, so the first executeBindings writes the summary text even if
        // setSummary is never called.
        invalidateAll();
    }

    @Override
    public void setSummary(@Nullable SelectedFilesInfo summary) {
        this.summary = summary;
        synchronized (this) {
            // executeBindings reads and zeroes the mask under the same lock, so a bit set here is
            // either seen by the current pass or left for the next one.
            mDirtyFlags |= 0x1L;
        }
        // 3 is the same variable id that setVariable maps to summary.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Any other id returns false, telling the caller this layout has no such variable.
        if (variableId == 3) {
            setSummary((SelectedFilesInfo) variable);
            return true;
        }
        return false;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This replaces the mask rather than or-ing into it, so the 0x1 bit is dropped. 0x2
            // alone still passes the 0x3 test in executeBindings.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public void executeBindings() {
        long flag;
        synchronized (this) {
            flag = mDirtyFlags;
            mDirtyFlags = 0;
        }
        SelectedFilesInfo summary = this.summary;
        int summaryFileCount = 0;
        long summaryTotalSize = 0;
        // Either bit triggers the write. With flag 0, meaning nothing changed since the last pass,
        // the text is left as it is.
        if ((flag & 0x3L) != 0) {
            // A null summary (nothing chosen yet) shows 0 items of 0B.
            if (summary != null) {
                summaryFileCount = summary.getFileCount();
                summaryTotalSize = summary.getTotalSize();
            }
            // For example, a summary of 3 files totalling 2048 bytes passes 3 and
            // FileSizeFormatter.formatSize(2048, 2) into the file_manager_summary format string.
            TextViewBindingAdapter.setText(summaryText, summaryText.getResources().getString(
                    R.string.file_manager_summary, summaryFileCount, FileSizeFormatter.formatSize(summaryTotalSize, 2)));
        }
    }
}
