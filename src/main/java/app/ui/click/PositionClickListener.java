/*
 * Forwards every click to a callback together with a fixed integer id given at construction, so
 * one callback can tell many views apart.
 */
package app.ui.click;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {
  public final PositionClickCallback callback;
  public final int sourceId;

  public interface PositionClickCallback {
    void onPositionClick(int sourceId, View view);
  }

  public PositionClickListener(PositionClickCallback callback, int sourceId) {
    this.callback = callback;
    this.sourceId = sourceId;
  }

  @Override
  public void onClick(View view) {
    callback.onPositionClick(sourceId, view);
  }
}
