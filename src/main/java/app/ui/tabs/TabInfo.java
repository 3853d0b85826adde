/*
 * Adds an optional fragment factory to the key, title and id from TabInfoBase; setFactory returns
 * this so calls can be chained, and toString shows only the key and title.
 */
package app.ui.tabs;

import android.support.annotation.NonNull;

/**
 * 单个 tab 的所有相关信息
 *
 */
public class TabInfo extends TabInfoBase {
  public FragmentFactory factory;

  public TabInfo(@NonNull String key, CharSequence title) {
    super(key, title);
  }

  public TabInfo setFactory(FragmentFactory factory) {
    this.factory = factory;
    return this;
  }

  public FragmentFactory getFactory() {
    return factory;
  }

  @Override
  public String toString() {
    return "TabInfo{"
        + "mKey='"
        + getKey()
        + '\''
        + ", mTitle="
        + getTitle()
        + '}';
  }
}
