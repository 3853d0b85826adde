/*
 * Binds a title bar layout whose views carry no data. It locates the back button and the title by
 * id and stores them in the ImageTitleBinding fields. setVariable refuses every variable and
 * executeBindings only clears the flags, so hasPendingBindings is true only between an
 * invalidation and the next pass.
 */
package app.filemanager.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.plugin.facetofacetransfer.R;

public class TitleBarBinding extends ImageTitleBinding {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray viewsWithIds;
    public long mDirtyFlags = -1L;
    @NonNull
    public final ConstraintLayout rootLayout;

    static {
        sIncludes = null;
        viewsWithIds = new SparseIntArray();
        // back_btn goes to slot 1, which is passed as the icon, and the title id goes to slot 2,
        // which is passed as the title.
        viewsWithIds.put(R.id.back_btn, 1);
        viewsWithIds.put(android.support.v4.R.id.title, 2);
    }

    public TitleBarBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        // Three slots: the root and the two mapped views.
        this(component, root, ViewDataBinding.mapBindings(component, root, 3, sIncludes, viewsWithIds));
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // This binding has no variables, so every id returns false.
        return false;
    }

    /**
     * @param localFieldId The localFieldId of field.
     * @param object       The object
     * @param fieldId      The Id of The variable
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false for every change, since the field count passed to the base class is 0.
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
            // Bit 0x1 only marks the binding as pending; there is nothing to redraw.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    public TitleBarBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0, (ImageView) bindings[1], (TextView) bindings[2]);
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        setRootTag(root);
        // Leaves a pending flag until the first executeBindings clears it.
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            // Clearing the flags under the lock is the whole pass.
            mDirtyFlags = 0;
        }
    }
}
