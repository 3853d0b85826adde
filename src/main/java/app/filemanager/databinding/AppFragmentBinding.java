/*
 * Abstract binding for the app-list fragment. It exposes the select-all icon, the title and
 * loading views and the recycler, and holds the AppViewModel variable. Callers normally use the
 * three-argument inflate, which passes the global default component on to the four-argument form.
 * That form asks the data-binding runtime to inflate app_fragment and returns the concrete
 * subclass created for it, which implements setViewModel.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.filemanager.app.AppViewModel;

/**
 * Base for the app fragment layout. inflate returns the concrete binding created for
 * R.layout.app_fragment.
 */
public abstract class AppFragmentBinding extends ViewDataBinding {

    @NonNull
    public final ImageView selectAllIcon;
    @NonNull
    public final FrameLayout layoutAppTitle;
    @NonNull
    public final FrameLayout layoutLoading;
    @NonNull
    public final ProgressBar pbLoading;
    @NonNull
    public final RecyclerView rvApp;

    /**
     * Not public, so that Kotlin's binding.viewModel = ... goes through setViewModel and rebinds.
     */
    protected AppViewModel viewModel;

    /**
     * localFieldCount is passed straight to ViewDataBinding as the number of observable fields the
     * subclass tracks.
     */
    public AppFragmentBinding(Object component, View root, int localFieldCount, ImageView selectAllIcon, FrameLayout layoutAppTitle,
                              FrameLayout layoutLoading, ProgressBar pbLoading, RecyclerView rvApp) {
        super(component, root, localFieldCount);
        this.selectAllIcon = selectAllIcon;
        this.layoutAppTitle = layoutAppTitle;
        this.layoutLoading = layoutLoading;
        this.pbLoading = pbLoading;
        this.rvApp = rvApp;
    }

    @NonNull
    public static AppFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The default component is whatever DataBindingUtil currently holds, and it may be null.
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static AppFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
        // The cast holds only because the binding generated for R.layout.app_fragment is a
        // subclass of this type.
        return (AppFragmentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.app_fragment, parent, attachToParent, component);
    }

    @Nullable
    public AppViewModel getViewModel() {
        // This is null until setViewModel has been called.
        return viewModel;
    }

    /**
     * Bind a viewModel with the variable AppViewModel
     * @param viewModel the viewModel
     */
    public abstract void setViewModel(@Nullable AppViewModel viewModel);
}
