/*
 * Concrete binding for the received files screen, which declares no variables of its own. It maps
 * five slots, with the included title bar bound in slot 1. It forwards invalidation, pending
 * checks and rebinds to the title bar binding. Its own dirty mask only records that a full
 * invalidation is pending.
 */
package app.filemanager.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cyvolio.plugin.facetofacetransfer.R;

public class ActivityReceivedFileListBindingImpl extends ActivityReceivedFileListBinding {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray viewsWithIds;
    public long mDirtyFlags = -1L;
    @NonNull
    public final FrameLayout rootLayout;

    static {
        // The title bar included under the root (slot 0) gets its own binding in slot 1.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        // The include sits under root slot 0: layout name title_bar, put in binding slot 1 and
        // inflated from R.layout.title_bar.
        sIncludes.setIncludes(0, new String[]{"title_bar"}, new int[]{1}, new int[]{R.layout.title_bar});
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.rv_received_file_list, 2);
        viewsWithIds.put(R.id.view_empty, 3);
        viewsWithIds.put(R.id.pb_loading, 4);
    }

    public ActivityReceivedFileListBindingImpl(@Nullable DataBindingComponent component, @NonNull View root) {
        // Five slots in all: root 0, title bar 1, list 2, empty view 3 and loading bar 4.
        this(component, root, ViewDataBinding.mapBindings(component, root, 5, sIncludes, viewsWithIds));
    }

    public ActivityReceivedFileListBindingImpl(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0, (TitleBarBinding) bindings[1], (RecyclerView) bindings[2], (View) bindings[3],
                (ProgressBar) bindings[4]);
        rootLayout = (FrameLayout) bindings[0];
        rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // No variables are declared here, so every id is refused.
        return false;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included title bar counts as pending work for the whole screen.
        return titleBar.hasPendingBindings();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        // The title bar is invalidated too, so a full rebind refreshes both layouts.
        titleBar.invalidateAll();
        requestRebind();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
        // Nothing is bound here directly; the only work is rebinding the included title bar.
        executeBindingsOn(titleBar);
    }
}
