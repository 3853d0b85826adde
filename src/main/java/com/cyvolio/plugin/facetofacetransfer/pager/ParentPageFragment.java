/*
 * Forwards its user-visible hint to one added child page after applying it to itself, so a child
 * gated on this parent sees its updated visibility.
 */
package com.cyvolio.plugin.facetofacetransfer.pager;

public abstract class ParentPageFragment extends PageFragment {

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        PageFragment pageFragment = getPageFragment();
        if(pageFragment != null && pageFragment.isAdded()){
            pageFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    public abstract PageFragment getPageFragment();
}
