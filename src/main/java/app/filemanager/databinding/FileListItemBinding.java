/*
 * Declares the binding for one file row. It holds the check icon, file-type icon, name and size
 * views, plus the FileItem and FileViewModel variables that a concrete subclass renders and uses
 * for clicks. Callers inflate it from the list_item_file layout and then set both variables. Until
 * they do, the getters return null.
 */
package app.filemanager.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.filemanager.file.FileViewModel;
import file.list.item.FileItem;

public abstract class FileListItemBinding extends ViewDataBinding {

    @NonNull
    public final ImageView checkIcon;
    @NonNull
    public final ImageView fileTypeIcon;
    @NonNull
    public final TextView fileName;
    @NonNull
    public final TextView fileSize;

    /**
     * Read by the subclass when it draws the row, and passed to the view model on a click.
     */
    protected FileItem fileItem;

    /**
     * Used by the subclass only when the row is clicked.
     */
    protected FileViewModel viewModel;

    /**
     * The views arrive already cast by the subclass, in this parameter order, and are stored once.
     */
    public FileListItemBinding(Object component, View root, int localFieldCount, ImageView checkIcon,
                               ImageView fileTypeIcon, TextView fileName, TextView fileSize) {
        super(component, root, localFieldCount);
        this.checkIcon = checkIcon;
        this.fileTypeIcon = fileTypeIcon;
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    @NonNull
    public static FileListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Delegates using DataBindingUtil's default component.
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FileListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
        // The cast relies on list_item_file being bound to a subclass of this type. attachToParent
        // decides whether the view is added to parent.
        return (FileListItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.list_item_file, parent, attachToParent, component);
    }

    @Nullable
    public FileItem getFileItem() {
        return fileItem;
    }

    @Nullable
    public FileViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Bind a viewModel with the variable FileViewModel
     * @param viewModel the viewModel
     */
    public abstract void setViewModel(@Nullable FileViewModel viewModel);

    /**
     * Binds the variable FileItem
     * @param fileItem the fileItem
     */
    public abstract void setFileItem(@Nullable FileItem fileItem);
}
