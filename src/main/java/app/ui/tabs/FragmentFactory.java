/*
 * Builds the fragment for a tab from its position and its tab info.
 */
package app.ui.tabs;

import android.support.v4.app.Fragment;

/**
 * 创建 fragment 的工厂
 *
 */

public interface FragmentFactory {
  Fragment createFragment(int position, TabInfo tabInfo);
}
