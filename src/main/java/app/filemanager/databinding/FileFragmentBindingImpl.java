/*
 * Maps the file screen's views into the FileFragmentBinding fields without binding any data, so
 * executeBindings only clears the dirty flags. The constructor finds the seven id-mapped views,
 * clears the root's tag and runs invalidateAll. That leaves a flag pending until the first pass,
 * so hasPendingBindings reports true only between an invalidation and the next executeBindings.
 */
package app.filemanager.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.filemanager.file.FileViewModel;

public class FileFragmentBindingImpl extends FileFragmentBinding {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray viewsWithIds;
    public long mDirtyFlags = -1L;
    @NonNull
    public final ConstraintLayout rootLayout;

    static {
        sIncludes = null;
        // Maps each id to its slot in the bindings array. Slot 0 is the root, found by its tag,
        // and the constructor reads slots 1 to 7 back by these numbers.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.bg_type_options, 1);
        viewsWithIds.put(R.id.tv_video, 2);
        viewsWithIds.put(R.id.tv_image, 3);
        viewsWithIds.put(R.id.tv_music, 4);
        viewsWithIds.put(R.id.view_empty, 5);
        viewsWithIds.put(R.id.tv_selected_file_list_title, 6);
        viewsWithIds.put(R.id.rv_file_list, 7);
    }

    public FileFragmentBindingImpl(@Nullable DataBindingComponent component, @NonNull View root) {
        // Eight slots: the root plus the seven mapped views.
        this(component, root, ViewDataBinding.mapBindings(component, root, 8, sIncludes, viewsWithIds));
    }

    /**
     * Nothing to set
     * @param viewModel the viewModel
     */
    @Override
    public void setViewModel(@Nullable FileViewModel viewModel) {
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Variable id 1 is accepted and handed to setViewModel; any other id returns false.
        if (variableId == 1) {
            setViewModel((FileViewModel) variable);
            return true;
        }
        return false;
    }

    /**
     * @param localFieldId The localFieldId of field.
     * @param object       The object
     * @param fieldId      The Id of The variable
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false for every change, since no observable fields are registered.
        return false;
    }

    /**
     * @return is any bindings been dirty
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    /**
     * Marks all bindings dirty and requests a rebind
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any nonzero value just marks the binding as pending; 0x2 is the only bit this class
            // uses.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    public FileFragmentBindingImpl(DataBindingComponent component, View root, Object[] bindings) {
        // Argument order differs from slot order. For example, bindings[3] (tv_image) becomes
        // imageTab and bindings[2] (tv_video) becomes videoTab.
        super(component, root, 0, (View) bindings[1], (RecyclerView) bindings[7], (TextView) bindings[3], (TextView) bindings[4], (TextView) bindings[6],
                (TextView) bindings[2], (TextView) bindings[5]);
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        setRootTag(root);
        // Leaves flag 0x2 pending so the first executeBindings runs and clears it.
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            // There is nothing to bind. Zeroing the flags under the lock is what makes
            // hasPendingBindings turn false.
            mDirtyFlags = 0;
        }
    }
}
