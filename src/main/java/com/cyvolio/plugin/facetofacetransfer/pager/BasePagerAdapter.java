/*
 * Concrete pager adapter over TabInfo tabs: each tab's own factory builds its fragment, and every
 * PageFragment the pager attaches is linked to parentPage so that its visibility follows that
 * parent.
 */
package com.cyvolio.plugin.facetofacetransfer.pager;

import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cyvolio.plugin.facetofacetransfer.TransferApplication;

import app.ui.tabs.TabInfo;

public class BasePagerAdapter extends BaseFragmentPagerAdapter<TabInfo> {

    /**
     * Set this before pages are instantiated; fragments configured while it is null get no parent
     * and skip the parent visibility check.
     */
    public ParentPageFragment parentPage;
    public final String name;

    public BasePagerAdapter(FragmentManager fm,String name) {
        super(fm);
        this.name = name;
    }

    public String getResString(@StringRes int resId){
        return TransferApplication.getInstance().getString(resId);
    }

    @Override
    public Fragment createFragment(int position, TabInfo tabInfo) {
        return tabInfo.getFactory().createFragment(position,tabInfo);
    }

    @Override
    public void configureFragment(Fragment fragment) {
        if(fragment instanceof PageFragment){
            PageFragment pageFragment = (PageFragment) fragment;
            pageFragment.setParentPage(parentPage);
        }
    }
}
