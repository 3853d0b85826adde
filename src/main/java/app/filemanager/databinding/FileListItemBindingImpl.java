/*
 * Renders one FileItem as a list row and sends row clicks to the FileViewModel. setFileItem and
 * setViewModel store the variable, OR a dirty bit and request a rebind. When the item bit or a
 * full invalidation is dirty, executeBindings swaps the bits out under the lock and derives the
 * check icon's drawable and visibility, the type icon from the file path, and the formatted size.
 * The click listener is attached only on passes after invalidateAll, which the constructor runs
 * once.
 */
package app.filemanager.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.ImageViewBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.text.FileSizeFormatter;
import app.ui.click.PositionClickListener;
import app.transfer.nearby.FileIconHelper;
import file.list.item.FileItem;
import app.transfer.util.ImageUtilsKt;
import com.cyvolio.plugin.facetofacetransfer.filemanager.file.FileViewModel;

public class FileListItemBindingImpl extends FileListItemBinding implements PositionClickListener.PositionClickCallback {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray viewsWithIds;
    // dirty bits: 0x1 fileItem, 0x2 viewModel, 0x4 invalidate all
    public long mDirtyFlags = -1L;
    @NonNull
    public final ConstraintLayout rootLayout;
    /**
     * One listener, built in the constructor with source id 1, drives onPositionClick.
     */
    @Nullable
    public final View.OnClickListener clickCallback;

    static {
        sIncludes = null;
        viewsWithIds = null;
    }

    public FileListItemBindingImpl(@Nullable DataBindingComponent component, @NonNull View root) {
        // Five slots: root, type icon, check icon, name and size.
        this(component, root, ViewDataBinding.mapBindings(component, root, 5, sIncludes, viewsWithIds));
    }

    /**
     * @param fileItem the fileItem
     */
    @Override
    public void setFileItem(@Nullable FileItem fileItem) {
        // Bit 0x1 is the item bit, which executeBindings tests through mask 0x5.
        this.fileItem = fileItem;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // Property id 5 is the same id that setVariable uses for the item.
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    /**
     * @param viewModel the viewModel
     */
    @Override
    public void setViewModel(@Nullable FileViewModel viewModel) {
        // Bit 0x2 is not in any mask that executeBindings tests. A new view model therefore
        // redraws nothing and is read only on a click.
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Ids 4 and 5 select the view model and the item; any other id returns false without any
        // change.
        if (variableId == 4) {
            setViewModel((FileViewModel) variable);
        } else if (variableId == 5) {
            setFileItem((FileItem) variable);
        } else {
            return false;
        }
        return true;
    }

    /**
     * @param localFieldId The localFieldId of field.
     * @param object       The object
     * @param fieldId      The Id of The variable
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false for every field, because the constructor passes a field count of 0, so
        // nothing is observed.
        return false;
    }

    /**
     * @return is any bindings been dirty
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Nonzero from construction until the first pass, because invalidateAll leaves 0x4.
            return mDirtyFlags != 0;
        }
    }

    /**
     * Marks all bindings dirty and requests a rebind
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces all bits with 0x4, which both the 0x5 mask and the listener test catch.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    public FileListItemBindingImpl(DataBindingComponent component, View root, Object[] bindings) {
        // bindings[2] goes to checkIcon and bindings[1] to fileTypeIcon, matching the base
        // constructor's parameter order.
        super(component, root, 0, (ImageView) bindings[2], (ImageView) bindings[1], (TextView) bindings[3], (TextView) bindings[4]);
        checkIcon.setTag(null);
        fileTypeIcon.setTag(null);
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        fileName.setTag(null);
        fileSize.setTag(null);
        setRootTag(root);
        // onPositionClick does not use the source id.
        clickCallback = new PositionClickListener(this, 1);
        // Queues the first full pass so the views are filled and the listener is attached.
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        long flag;
        // The bits are copied and zeroed in one lock, so a setter running during the pass marks a
        // fresh bit and causes another pass.
        synchronized (this) {
            flag = mDirtyFlags;
            mDirtyFlags = 0;
        }

        FileItem fileItem = this.fileItem;
        int checkIconVisibility = 0;
        long fileItemSize = 0;
        int fileTypeIconResId = 0;
        Drawable checkIconDrawable = null;
        String fileItemName = null;
        String fileSizeText = null;
        boolean fileItemIsEditable = false;
        String fileItemPath = null;
        boolean fileItemIsChecked = false;
        // For example, setFileItem leaves 0x1, and 0x1 & 0x5 = 1, so the row is recomputed.
        // setViewModel alone leaves 0x2, and 0x2 & 0x5 = 0.
        long flagSet = flag & 0x5L;

        if (flagSet != 0) {
            // With a null item the defaults stay: not editable, unchecked, null path and name, and
            // size 0.
            if (fileItem != null) {
                fileItemIsEditable = fileItem.getEditable();
                fileItemPath = fileItem.getPath();
                fileItemIsChecked = fileItem.isChecked();
                fileItemSize = fileItem.getSize();
                fileItemName = fileItem.getName();
            }
            if (flagSet != 0) {
                if (fileItemIsEditable) {
                    flag |= 0x10L;
                } else {
                    flag |= 0x8L;
                }
            }
            if ((flag & 0x5L) != 0) {
                if (fileItemIsChecked) {
                    flag |= 0x40L;
                } else {
                    flag |= 0x20L;
                }
            }

            // Editable decides whether the check icon shows at all, while checked only picks its
            // drawable. A checked row that is not editable therefore shows no check icon.
            if (fileItemIsEditable) {
                checkIconVisibility = View.VISIBLE;
            } else {
                checkIconVisibility = View.GONE;
            }
            // The icon depends only on the path, which is null when the item is null.
            fileTypeIconResId = FileIconHelper.getIconResId(fileItemPath);
            if (fileItemIsChecked) {
                checkIconDrawable = ViewDataBinding.getDrawableFromResource(checkIcon, com.cyvolio.thunder.commonui.R.drawable.ic_common_selected);
            } else {
                checkIconDrawable = ViewDataBinding.getDrawableFromResource(checkIcon, com.cyvolio.thunder.commonui.R.drawable.ic_common_unselected);
            }
            // A size of 0 from a null item is still formatted.
            fileSizeText = FileSizeFormatter.formatSize(fileItemSize, 2);
        }
        // The views are written outside the lock, after the flags were cleared.
        if ((flag & 0x5L) != 0) {
            ImageViewBindingAdapter.setImageDrawable(this.checkIcon, checkIconDrawable);
            this.checkIcon.setVisibility(checkIconVisibility);
            ImageUtilsKt.bindImageResource(this.fileTypeIcon, fileTypeIconResId);
            TextViewBindingAdapter.setText(this.fileName, fileItemName);
            TextViewBindingAdapter.setText(this.fileSize, fileSizeText);
        }
        if ((flag & 0x4L) != 0) {
            rootLayout.setOnClickListener(clickCallback);
        }
    }

    /**
     * @param sourceId The id the click listener was created with
     * @param source   The clicked view
     */
    @Override
    public final void onPositionClick(int sourceId, View source) {
        // The item is handed to toggleFile even when it is null. With no view model, the click is
        // ignored.
        FileItem fileItem = this.fileItem;
        FileViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            viewModel.toggleFile(fileItem);
        }
    }
}
