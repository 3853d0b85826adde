/*
 * Base binding for the received files screen. It holds the list, the empty-state view, the loading
 * bar and the title bar's own binding, which the generated subclass passes in from its slot array.
 */
package app.filemanager.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Base for the received files screen (R.layout.activity_received_file_list), set up by
 * DataBindingUtil.setContentView. The title bar is the included title_bar layout.
 */
public abstract class ActivityReceivedFileListBinding extends ViewDataBinding {

    @NonNull
    public final TitleBarBinding titleBar;
    @NonNull
    public final RecyclerView rvReceivedFileList;
    @NonNull
    public final View viewEmpty;
    @NonNull
    public final ProgressBar pbLoading;

    public ActivityReceivedFileListBinding(Object component, View root, int localFieldCount, TitleBarBinding titleBar,
                                           RecyclerView rvReceivedFileList, View viewEmpty, ProgressBar pbLoading) {
        super(component, root, localFieldCount);
        this.titleBar = titleBar;
        // Registers titleBar as a child binding, so its rebinds run through this binding rather
        // than being scheduled on their own.
        setContainedBinding(this.titleBar);
        this.rvReceivedFileList = rvReceivedFileList;
        this.viewEmpty = viewEmpty;
        this.pbLoading = pbLoading;
    }
}
