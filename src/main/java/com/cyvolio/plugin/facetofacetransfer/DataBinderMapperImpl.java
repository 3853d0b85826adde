/*
 * Maps this module's data-binding layouts to their binding classes in both directions.
 * getDataBinder turns a layout id plus its inflated root view into a binding, getLayoutId turns a
 * root tag back into a layout id, and convertBrIdToString names BR ids through the static brNames
 * table. collectDependencies adds the base adapters' mapper alongside this one.
 */
package com.cyvolio.plugin.facetofacetransfer;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.core.plugin.transfer.databinding.FileManagerActivityBindingImpl;
import app.filemanager.databinding.ActivityReceivedFileListBindingImpl;
import app.filemanager.databinding.AppFragmentBindingImpl;
import app.filemanager.databinding.AppListItemBindingImpl;
import app.filemanager.databinding.FileFragmentBindingImpl;
import app.filemanager.databinding.FileListItemBindingImpl;
import app.filemanager.databinding.TitleBarBinding;

/**
 * The module's layout-to-binding table (what the annotation processor would generate): each
 * data-binding layout's root carries the tag "layout/&lt;name&gt;_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    /** BR ids as the bindings report them; FileListItemBindingImpl reports its view model as 4. */
    public static final SparseArray<String> brNames = new SparseArray<>();

    static {
        // Id 0 is the data-binding "_all" id. An id outside 0 to 5 gets null from
        // convertBrIdToString.
        brNames.put(0, "_all");
        brNames.put(1, "viewModel");
        brNames.put(2, "appItem");
        brNames.put(3, "summary");
        brNames.put(4, "viewModel");
        brNames.put(5, "fileItem");
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // A known layout id whose root tag differs skips its branch and reaches the throw, which
        // reports the tag it got. For example, title_bar with a null tag throws "Received: null".
        Object tag = view.getTag();
        if (layoutId == R.layout.activity_file_manager) {
            if ("layout/activity_file_manager_0".equals(tag)) {
                return new FileManagerActivityBindingImpl(component, view);
            }
        } else if (layoutId == R.layout.activity_received_file_list) {
            if ("layout/activity_received_file_list_0".equals(tag)) {
                return new ActivityReceivedFileListBindingImpl(component, view);
            }
        } else if (layoutId == R.layout.app_fragment) {
            if ("layout/app_fragment_0".equals(tag)) {
                return new AppFragmentBindingImpl(component, view);
            }
        } else if (layoutId == R.layout.file_fragment) {
            if ("layout/file_fragment_0".equals(tag)) {
                return new FileFragmentBindingImpl(component, view);
            }
        } else if (layoutId == R.layout.list_item_app) {
            if ("layout/list_item_app_0".equals(tag)) {
                return new AppListItemBindingImpl(component, view);
            }
        } else if (layoutId == R.layout.list_item_file) {
            if ("layout/list_item_file_0".equals(tag)) {
                return new FileListItemBindingImpl(component, view);
            }
        } else if (layoutId == R.layout.title_bar) {
            if ("layout/title_bar_0".equals(tag)) {
                return new TitleBarBinding(component, view);
            }
        } else {
            // A layout id not in this table returns null, unlike a known id with a bad tag, which
            // throws.
            return null;
        }
        throw new IllegalArgumentException("The tag for layout " + layoutId + " is invalid. Received: " + tag);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Multi-root layouts are not handled here, and every call returns null.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag, like any unknown tag, maps to 0.
        if (tag == null) {
            return 0;
        }
        // Each case is the exact tag that getDataBinder checks, so the two methods must be edited
        // together.
        switch (tag) {
            case "layout/activity_file_manager_0":
                return R.layout.activity_file_manager;
            case "layout/activity_received_file_list_0":
                return R.layout.activity_received_file_list;
            case "layout/app_fragment_0":
                return R.layout.app_fragment;
            case "layout/file_fragment_0":
                return R.layout.file_fragment;
            case "layout/list_item_app_0":
                return R.layout.list_item_app;
            case "layout/list_item_file_0":
                return R.layout.list_item_file;
            case "layout/title_bar_0":
                return R.layout.title_bar;
            default:
                return 0;
        }
    }

    @Override
    public String convertBrIdToString(int id) {
        // SparseArray.get returns null for an id that is not in the table.
        return brNames.get(id);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        List<DataBinderMapper> result = new ArrayList<>(1);
        // The only dependency is the library's base adapters mapper.
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
