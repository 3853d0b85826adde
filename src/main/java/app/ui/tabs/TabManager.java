/*
 * Keeps an ordered tab list with lookup by key, a fragment cache per key and a stable id per key.
 * Tabs whose key is empty or already present are ignored on add. Ids come from a static counter
 * shared by every manager, so the first id is 10001. They are remembered per key, so another tab
 * object with the same key gets the same id.
 */
package app.ui.tabs;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 多 tab 页面管理类
 *
 */
public class TabManager<T extends TabInfoBase> {
  public List<T> tabs = new ArrayList<>();
  public HashMap<String, Fragment> fragments = new HashMap<>();
  public HashMap<String, T> tabsByKey = new HashMap<>();
  public HashMap<String, Long> idsByKey = new HashMap<>();
  public static long idCounter = 10000;

  public void addTab(@NonNull T tab) {
    String key = tab.getKey();
    if (TextUtils.isEmpty(key)) {
      return;
    }
    if (tabsByKey.containsKey(key)) {
      return;
    }
    tabs.add(tab);
    tabsByKey.put(key, tab);
  }

  public T getTab(int position) {
    if (position < 0 || position >= tabs.size()) {
      return null;
    }
    return tabs.get(position);
  }

  public final void assignId(@NonNull T info) {
    String key = info.getKey();
    Long id = idsByKey.get(key);
    if (id == null || id == -1) {
      id = (idCounter += 1);
      info.setId(id);
      idsByKey.put(key, id);
    } else {
      info.setId(id);
    }
  }

  /**
   * Returns -1 for a position outside the list; otherwise the tab's id is assigned on its first
   * request.
   */
  public long getTabId(int position) {
    T tab = getTab(position);
    if (tab == null) {
      return -1;
    }
    long id = tab.getId();
    if (id == -1) {
      assignId(tab);
      id = tab.getId();
    }
    return id;
  }

  public Fragment getFragment(String key) {
    return fragments.get(key);
  }

  public void setFragment(String key, Fragment fragment) {
    fragments.put(key, fragment);
  }
}
