/*
 * Binds the app-list screen's select-all icon to an AppViewModel. The icon shows a selected or
 * unselected drawable taken from the view model's select-all LiveData, and a click on it calls
 * toggleSelectAll. Setting the view model, or a change in the observed LiveData, ORs a bit into
 * mDirtyFlags and requests a rebind. executeBindings later takes and clears those bits under the
 * object's lock and refreshes only what they cover. Only passes that follow invalidateAll attach
 * the click listener, so the constructor runs invalidateAll to make the first pass do it.
 */
package app.filemanager.databinding;

import android.arch.lifecycle.LiveData;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.ImageViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.ui.click.PositionClickListener;
import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.filemanager.app.AppViewModel;

public class AppFragmentBindingImpl extends AppFragmentBinding implements PositionClickListener.PositionClickCallback {

    /**
     * There are no included layouts, so mapBindings receives null for them.
     */
    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray viewsWithIds;
    // dirty bits: 0x1 selectAll value, 0x2 viewModel, 0x4 invalidate all
    public long mDirtyFlags = -1L;
    @NonNull
    public final FrameLayout rootLayout;
    /**
     * Built once in the constructor with source id 1; it forwards clicks on the icon to
     * onPositionClick.
     */
    @Nullable
    public final View.OnClickListener onClickListener;

    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array. Slots 0 and 1 hold the root and the
        // select-all icon, which are found through their binding tags instead.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.layout_app_title, 2);
        viewsWithIds.put(R.id.rv_app, 3);
        viewsWithIds.put(R.id.layout_loading, 4);
        viewsWithIds.put(R.id.pb_loading, 5);
    }

    public AppFragmentBindingImpl(@Nullable DataBindingComponent component, @NonNull View root) {
        // Six slots: the root, the tagged icon and the four mapped ids.
        this(component, root, ViewDataBinding.mapBindings(component, root, 6, sIncludes, viewsWithIds));
    }

    @Override
    public void setViewModel(@Nullable AppViewModel viewModel) {
        // Stores the view model, then marks bit 0x2 and requests a rebind. The next pass re-reads
        // the select-all LiveData from whichever view model is current.
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Only variable id 1 is known here; any other id returns false and changes nothing.
        if (variableId == 1) {
            setViewModel((AppViewModel) variable);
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
        // Local field 0 is the select-all LiveData registered in executeBindings. A true result
        // tells the base class that a rebind is needed.
        switch (localFieldId) {
            case 0:
                return onChangeObservable(((LiveData<Boolean>) object), fieldId);
        }
        return false;
    }

    /**
     * @return is any bindings been dirty
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // This is true from construction until the first executeBindings, because the flags
            // start at -1 and invalidateAll leaves 0x4.
            return mDirtyFlags != 0;
        }
    }

    /**
     * Marks all bindings dirty and requests a rebind
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs. Bit 0x4 alone still passes the 0x7 test, so the icon is
            // redrawn and the click listener is re-attached.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    public AppFragmentBindingImpl(DataBindingComponent component, View root, Object[] bindings) {
        // localFieldCount 1 reserves the single observed field for the select-all LiveData.
        // bindings[1] is the icon, and slots 2 to 5 are the mapped views.
        super(component, root, 1, (ImageView) bindings[1], (FrameLayout) bindings[2], (FrameLayout) bindings[4],
                (ProgressBar) bindings[5], (RecyclerView) bindings[3]);
        // Clearing the tag removes the binding marker that was used to find the view.
        selectAllIcon.setTag(null);
        rootLayout = (FrameLayout) bindings[0];
        rootLayout.setTag(null);
        setRootTag(root);
        onClickListener = new PositionClickListener(this, 1);
        // Sets bit 0x4 so the first pass both attaches the click listener and draws the icon.
        invalidateAll();
    }

    public final boolean onChangeObservable(LiveData<Boolean> selectAll, int fieldId) {
        // Field id 0 is a change in the LiveData's own value; any other field id is ignored and
        // returns false.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long flag;
        synchronized (this) {
            // The bits are taken and zeroed inside one lock. A setter that runs during the pass
            // therefore marks a new bit and gets its own later pass instead of being lost.
            flag = mDirtyFlags;
            mDirtyFlags = 0;
        }

        boolean selectAllChecked = false;
        AppViewModel viewModel = this.viewModel;
        LiveData<Boolean> selectAll = null;
        Boolean checkAll = null;
        Drawable selectAllIconDrawable = null;
        // Any of the select-all, viewModel or invalidate-all bits means the icon must be
        // recomputed. For example, setViewModel leaves 0x2, and 0x2 & 0x7 is nonzero.
        long flagSet = flag & 0x7L;

        if (flagSet != 0) {
            if (viewModel != null) {
                selectAll = viewModel.getSelectAll();
            }
            // This runs even when selectAll is null, so clearing the view model also drops the
            // observer previously registered in slot 0.
            updateLiveDataRegistration(0, selectAll);

            if (selectAll != null) {
                checkAll = selectAll.getValue();
            }
            // A null view model, a null LiveData or a null value all unbox to false and show the
            // unselected drawable.
            selectAllChecked = ViewDataBinding.safeUnbox(checkAll);
            if (flagSet != 0) {
                if (selectAllChecked) {
                    flag |= 0x10L;
                } else {
                    flag |= 0x8L;
                }
            }
            if (selectAllChecked) {
                selectAllIconDrawable = ViewDataBinding.getDrawableFromResource(selectAllIcon, com.cyvolio.thunder.commonui.R.drawable.ic_common_selected);
            } else {
                selectAllIconDrawable = ViewDataBinding.getDrawableFromResource(selectAllIcon, com.cyvolio.thunder.commonui.R.drawable.ic_common_unselected);
            }
        }
        // Only a pass after invalidateAll attaches the listener; flag 0x2 from setViewModel alone
        // skips this step.
        if ((flag & 0x4L) != 0) {
            selectAllIcon.setOnClickListener(onClickListener);
        }
        if ((flag & 0x7L) != 0) {
            ImageViewBindingAdapter.setImageDrawable(selectAllIcon, selectAllIconDrawable);
        }
    }

    /**
     * @param sourceId The id the click listener was created with
     * @param source   The clicked view
     */
    @Override
    public final void onPositionClick(int sourceId, View source) {
        // The source id is ignored because this binding creates only one listener. With no view
        // model set, the click does nothing.
        AppViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            viewModel.toggleSelectAll();
        }
    }
}
