/*
 * Turns one AppItem into a row's views and routes row clicks to the view model. Each setter stores
 * its variable, ORs a dirty bit and requests a rebind. executeBindings copies and clears the bits
 * under the lock, then fills the icon, name, formatted size and checked-mark visibility from the
 * item. Only the item bit and the invalidate-all bit redraw the views, because none of them
 * depends on the view model, which is read only when the row is clicked.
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
import app.apk.info.AppInfo;
import app.apk.info.AppItem;
import com.cyvolio.plugin.facetofacetransfer.filemanager.app.AppViewModel;

public class AppListItemBindingImpl extends AppListItemBinding implements PositionClickListener.PositionClickCallback {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray viewsWithIds;
    // dirty bits: 0x1 appItem, 0x2 viewModel, 0x4 invalidate all
    public long mDirtyFlags = -1L;
    @NonNull
    public final ConstraintLayout rootLayout;
    /**
     * Created once in the constructor; clicks on the root layout go to onPositionClick.
     */
    @Nullable
    public final View.OnClickListener clickCallback;

    static {
        sIncludes = null;
        viewsWithIds = null;
    }

    public AppListItemBindingImpl(@Nullable DataBindingComponent component, @NonNull View root) {
        // Five slots: root, app icon, name, size and checked icon.
        this(component, root, ViewDataBinding.mapBindings(component, root, 5, sIncludes, viewsWithIds));
    }

    /**
     * @param appItem the appItem
     */
    @Override
    public void setAppItem(@Nullable AppItem appItem) {
        // Bit 0x1 marks the item dirty. Property id 2 matches the id that setVariable routes here.
        this.appItem = appItem;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    /**
     * @param viewModel the viewModel
     */
    @Override
    public void setViewModel(@Nullable AppViewModel viewModel) {
        // executeBindings never tests bit 0x2. A new view model alone therefore changes no view
        // and matters only at the next click.
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Variable ids 1 and 2 are handled; any other id is refused with false.
        if (variableId == 1) {
            setViewModel((AppViewModel) variable);
        } else if (variableId == 2) {
            setAppItem((AppItem) variable);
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
        // Always returns false, because the constructor registers no observable fields (count 0),
        // so no field change can call for a rebind.
        return false;
    }

    /**
     * @return is any bindings been dirty
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Stays true until a pass clears the flags, including right after construction.
            return mDirtyFlags != 0;
        }
    }

    /**
     * Marks all bindings dirty and requests a rebind
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x4 is inside the 0x5 mask and is also tested on its own. One invalidation
            // therefore both refreshes the views and attaches the click listener.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    public AppListItemBindingImpl(DataBindingComponent component, View root, Object[] bindings) {
        // Slots are passed in constructor parameter order, so bindings[4], the checked icon, goes
        // second even though it is the last slot.
        super(component, root, 0, (ImageView) bindings[1], (ImageView) bindings[4], (TextView) bindings[2], (TextView) bindings[3]);
        appIcon.setTag(null);
        checkedIcon.setTag(null);
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        appName.setTag(null);
        appSize.setTag(null);
        setRootTag(root);
        // The source id 1 is ignored by onPositionClick, since this is the only listener.
        clickCallback = new PositionClickListener(this, 1);
        // Queues the first full pass so the row is filled and becomes clickable.
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        long flag;
        synchronized (this) {
            flag = mDirtyFlags;
            mDirtyFlags = 0;
        }

        AppItem appItem = this.appItem;
        int checkedIconVisibility = 0;
        Drawable appInfoAppIcon = null;
        String appItemAppInfoAppName = null;
        boolean appItemNotChecked = false;
        String appSizeText = null;
        boolean appItemIsChecked = false;
        AppInfo appInfo = null;
        long appItemSize = 0;
        // Mask 0x5 covers the item bit plus invalidate-all. A view-model-only change (0x2) gives 0
        // and skips this block.
        long flagSet = flag & 0x5L;

        if (flagSet != 0) {
            // A null item leaves the defaults: unchecked, no app info and size 0.
            if (appItem != null) {
                appItemIsChecked = appItem.isChecked();
                appInfo = appItem.getAppInfo();
                appItemSize = appItem.getSize();
            }

            appItemNotChecked = !appItemIsChecked;
            // The size is formatted even for a null item, in which case the text comes from
            // formatSize(0, 2).
            appSizeText = FileSizeFormatter.formatSize(appItemSize, 2);
            if (flagSet != 0) {
                if (appItemNotChecked) {
                    flag |= 0x10L;
                } else {
                    flag |= 0x8L;
                }
            }
            if (appInfo != null) {
                appInfoAppIcon = appInfo.getAppIcon();
                appItemAppInfoAppName = appInfo.getAppName();
            }

            // Worked case: isChecked true gives appItemNotChecked false, so the checked mark is
            // VISIBLE. isChecked false hides it with GONE, which also frees its layout space.
            if (appItemNotChecked) {
                checkedIconVisibility = View.GONE;
            } else {
                checkedIconVisibility = View.VISIBLE;
            }
        }
        // The views are written outside the lock, after the flags were cleared. Setter calls made
        // during these writes therefore queue another pass.
        if ((flag & 0x5L) != 0) {
            ImageViewBindingAdapter.setImageDrawable(this.appIcon, appInfoAppIcon);
            this.checkedIcon.setVisibility(checkedIconVisibility);
            TextViewBindingAdapter.setText(this.appName, appItemAppInfoAppName);
            TextViewBindingAdapter.setText(this.appSize, appSizeText);
        }
        if ((flag & 0x4L) != 0) {
            // Only passes after invalidateAll set the listener, and the constructor guarantees
            // that for the first pass.
            rootLayout.setOnClickListener(clickCallback);
        }
    }

    /**
     * @param sourceId The id the click listener was created with
     * @param source   The clicked view
     */
    @Override
    public final void onPositionClick(int sourceId, View source) {
        // The item is passed on even when it is null; only a missing view model makes the click do
        // nothing.
        AppItem appItem = this.appItem;
        AppViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            viewModel.toggleApp(appItem);
        }
    }
}
