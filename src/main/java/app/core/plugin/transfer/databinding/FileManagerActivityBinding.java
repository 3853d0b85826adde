package app.core.plugin.transfer.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import selection.summary.SelectedFilesInfo;

/**
 * Base for the file manager screen (R.layout.activity_file_manager), set up by
 * DataBindingUtil.setContentView.
 */
public abstract class FileManagerActivityBinding extends ViewDataBinding {

    @NonNull
    public final View backButton;
    @NonNull
    public final TabLayout tabLayout;
    @NonNull
    public final ViewPager viewPager;
    @NonNull
    public final TextView summaryText;
    @NonNull
    public final View sendButton;

    /**
     * Not public, so that Kotlin's binding.summary = ... goes through setSummary and rebinds.
     */
    protected SelectedFilesInfo summary;

    public FileManagerActivityBinding(Object component, View root, int localFieldCount, View backButton, TabLayout tabLayout,
                                      ViewPager viewPager, TextView summaryText, View sendButton) {
        super(component, root, localFieldCount);
        this.backButton = backButton;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        this.summaryText = summaryText;
        this.sendButton = sendButton;
    }

    @Nullable
    public SelectedFilesInfo getSummary() {
        return summary;
    }

    /**
     * Binds the variable summary
     * @param summary the selection summary, null before the first list update
     */
    public abstract void setSummary(@Nullable SelectedFilesInfo summary);
}
