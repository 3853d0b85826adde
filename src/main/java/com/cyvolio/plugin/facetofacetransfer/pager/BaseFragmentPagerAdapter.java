/*
 * Generic fragment pager adapter whose pages come from a TabManager of tab descriptors. getItem
 * creates a page's fragment through the subclass's createFragment only once per tab key and caches
 * it. instantiateItem records whichever fragment the pager actually attaches and passes it to
 * configureFragment. This way the cache and the configuration also cover fragments the
 * FragmentManager restores itself.
 */
package com.cyvolio.plugin.facetofacetransfer.pager;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import app.ui.tabs.TabInfoBase;
import app.ui.tabs.TabManager;

public abstract class BaseFragmentPagerAdapter<T extends TabInfoBase> extends FragmentPagerAdapter {
    public TabManager<T> items = new TabManager<>();

    public BaseFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public T getPageItem(int position) {
        return items.getTab(position);
    }

    @Override
    public int getCount() {
        return items.tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        T item = getPageItem(position);
        if (item == null) {
            return null;
        }
        Fragment fragment = items.getFragment(item.getKey());
        if (fragment != null) {
            return fragment;
        }
        fragment = createFragment(position,item);
        items.setFragment(item.getKey(), fragment);
        return fragment;
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags attached fragments with this id, so a per-tab id keeps a tab
        // matched to its fragment when positions change; -1 means none was assigned.
        long id =  items.getTabId(position);
        if (id != -1) {
            return id;
        }
        // no id assigned to the tab, fall back to the position
        return super.getItemId(position);
    }

    public abstract Fragment createFragment(final int position,T tabInfo);

    @Override
    public CharSequence getPageTitle(int position) {
        return items.tabs.get(position).getTitle();
    }

    @Override
    @NonNull
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if(item instanceof Fragment){
            Fragment fragment = (Fragment)item;
            configureFragment(fragment);
            T info = items.tabs.get(position);
            if(info != null){
                // Overwrites the cache entry, so a fragment restored by the FragmentManager
                // replaces one built earlier by getItem for the same key.
                items.setFragment(info.getKey(),fragment);
            }
        }
        return item;
    }

    public abstract void configureFragment(Fragment fragment);

    public void addPageItem(@NonNull T item) {
        items.addTab(item);
    }



}
