/*
 * Fragment that reports when its page actually becomes visible or hidden to the user. It combines
 * the started state, the pager's user-visible hint, show/hide changes, and the visibility of an
 * assigned parent page and of an enclosing PageFragment. Lifecycle and visibility callbacks all
 * funnel into dispatchVisible and dispatchInvisible. These flip the visible field and call the
 * onPageVisible and onPageInvisible hooks, passing true only the first time each hook fires.
 */
package com.cyvolio.plugin.facetofacetransfer.pager;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PageFragment extends Fragment{

    public boolean started = false;
    public ParentPageFragment parentPage;
    public int pageIndex;
    public boolean visible = false;
    public boolean firstVisible = true;
    public boolean firstInvisible = true;
    /**
     * Bits 1, 2 and 4 are set while a show is dispatched from onStart, setUserVisibleHint and
     * onHiddenChanged respectively, and each is cleared right after.
     */
    public int visibilityFlags = 0;

    public void setParentPage(ParentPageFragment parentPage){
        this.parentPage = parentPage;
    }

    /**
     * 返回页面是否可见
     */
    public boolean isPageVisible(){
        return  this.visible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if(arguments != null){
            // Bundle.getInt yields 0 when the key is absent.
            pageIndex = arguments.getInt("page_index");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        // A hint that arrived before onStart was ignored because started was false, so it is
        // applied here.
        if(getUserVisibleHint()){
            visibilityFlags |= 1;
            dispatchVisible();
            // Clears only bit 1: with flags 3, 3 & 1 is 1, and 3 & ~1 leaves 2.
            visibilityFlags &= ~(visibilityFlags & 1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        if(getUserVisibleHint()){
            dispatchInvisible();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            visibilityFlags |= 2;
            dispatchVisible();
            visibilityFlags &= ~(visibilityFlags & 2);
        }else{
            dispatchInvisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden){
            dispatchInvisible();
        }else{
            visibilityFlags |= 4;
            dispatchVisible();
            visibilityFlags &= ~(visibilityFlags & 4);
        }
    }

    public void dispatchVisible() {
        // Nothing happens if the page is already visible or not started, so repeated triggers do
        // not call onPageVisible twice in a row.
        if(visible || !started)return;
        if(parentPage != null){
            if(!parentPage.isPageVisible())return;
        }
        Fragment parent = getParentFragment();
        if(parent instanceof PageFragment){// stay hidden while the enclosing page is hidden
            if(!((PageFragment) parent).isPageVisible()){
                return;
            }
        }
        visible = true;
        if (firstVisible) {
            onPageVisible(true);
            firstVisible = false;
        } else {
            onPageVisible(false);
        }


    }

    public void dispatchInvisible() {
        // Acts only on a visible page, so several hide triggers produce one onPageInvisible call.
        if(visible){
            visible = false;
            if (firstInvisible) {
                onPageInvisible(true);
                firstInvisible = false;
            } else {
                onPageInvisible(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        parentPage = null;
        super.onDestroy();
    }

    // Hook for subclasses, called when the page becomes visible
    public void onPageVisible(boolean isFirst) {
    }

    // Hook for subclasses, called when the page becomes invisible
    public void onPageInvisible(boolean isFirst) {
    }


}
