/*
 * Declares the binding for the file screen. It exposes the file list, the video, image and music
 * tabs, the selected-list title and the empty-state text as final fields, and it takes a
 * FileViewModel through setViewModel. A concrete subclass locates the views and passes them in.
 * Callers inflate it from the file_fragment layout.
 */
package app.filemanager.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.filemanager.file.FileViewModel;

public abstract class FileFragmentBinding extends ViewDataBinding {

    @NonNull
    public final RecyclerView fileList;
    @NonNull
    public final TextView imageTab;
    @NonNull
    public final TextView musicTab;
    @NonNull
    public final TextView selectedFileListTitle;
    @NonNull
    public final TextView videoTab;
    @NonNull
    public final TextView emptyText;

    /**
     * The subclass passes the views already cast from its bindings array. Each field is set once
     * here and never reassigned.
     */
    public FileFragmentBinding(Object component, View root, int localFieldCount, View bgTypeOptions, RecyclerView fileList, TextView imageTab, TextView musicTab, TextView selectedFileListTitle, TextView videoTab, TextView emptyText) {
        super(component, root, localFieldCount);
        this.fileList = fileList;
        this.imageTab = imageTab;
        this.musicTab = musicTab;
        this.selectedFileListTitle = selectedFileListTitle;
        this.videoTab = videoTab;
        this.emptyText = emptyText;
    }

    @NonNull
    public static FileFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Delegates using the default component from DataBindingUtil.
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FileFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
        // The cast relies on file_fragment being bound to a subclass of this type. With
        // attachToParent true, the view is also added to parent.
        return (FileFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.file_fragment, parent, attachToParent, component);
    }

    /**
     * Bind a viewModel with the variable FileViewModel
     * @param viewModel the viewModel
     */
    public abstract void setViewModel(@Nullable FileViewModel viewModel);
}
