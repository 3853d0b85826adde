/*
 * Declares the binding for one app row. It holds the row's icon, checked-mark, name and size
 * views, plus two variables, an AppItem and an AppViewModel, which a concrete subclass turns into
 * view state and click handling. Callers inflate it from the list_item_app layout and then set
 * both variables. The getters return whatever was last set, or null before that.
 */
package app.filemanager.databinding;

import android.databinding.ViewDataBinding;
import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.filemanager.app.AppViewModel;
import app.apk.info.AppItem;

public abstract class AppListItemBinding extends ViewDataBinding {

    @NonNull
    public final ImageView appIcon;
    @NonNull
    public final ImageView checkedIcon;
    @NonNull
    public final TextView appName;
    @NonNull
    public final TextView appSize;

    /**
     * Protected so that the concrete binding can read it when it draws the row and when it handles
     * a click.
     */
    protected AppItem appItem;

    /**
     * Read by the concrete binding only when the row is clicked.
     */
    protected AppViewModel viewModel;

    public AppListItemBinding(Object component, View root, int localFieldCount, ImageView appIcon, ImageView checkedIcon, TextView appName, TextView appSize) {
        super(component, root, localFieldCount);
        this.appIcon = appIcon;
        this.checkedIcon = checkedIcon;
        this.appName = appName;
        this.appSize = appSize;
    }

    @NonNull
    public static AppListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Delegates using the default binding component from DataBindingUtil.
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static AppListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
        // The cast holds only if list_item_app is a data-binding layout whose binding extends this
        // class. With attachToParent true, the inflated view is added to parent.
        return (AppListItemBinding) ViewDataBinding.inflateInternal(inflater, R.layout.list_item_app, parent, attachToParent, component);
    }

    @Nullable
    public AppItem getAppItem() {
        return appItem;
    }

    @Nullable
    public AppViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Bind a viewModel with the variable ViewModel
     * @param viewModel the viewModel
     */
    public abstract void setViewModel(@Nullable AppViewModel viewModel);

    /**
     * Binds the variable AppItem
     * @param appItem the appItem
     */
    public abstract void setAppItem(@Nullable AppItem appItem);
}
