/*
 * Holds a tab's key, title and numeric id; the id starts at -1, meaning unassigned, and TabManager
 * fills it in when it is first requested.
 */
package app.ui.tabs;

import android.support.annotation.NonNull;

public class TabInfoBase {
  @NonNull
  public String key;
  public CharSequence title;
  public long id = -1;

  public TabInfoBase(@NonNull String key, CharSequence title) {
    this.key = key;
    this.title = title;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  @NonNull
  public String getKey() {
    return key;
  }

  public CharSequence getTitle() {
    return title;
  }
}
