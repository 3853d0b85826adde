/*
 * Recycles its bitmap once it has been in use at least once and both use and lock counts are zero.
 * setInUse adjusts the use count under the object lock, then checks that condition. lockCount is
 * read but never changed in this class.
 */
package ui.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclableBitmapDrawable extends BitmapDrawable implements RecycleMarker{
    public int lockCount;
    public int useCount;
    public boolean hasBeenUsed;

    @Override
    public void setInUse(boolean inUse) {
        synchronized (this) {
            if (inUse) {
                ++useCount;
                hasBeenUsed = true;
            } else if (useCount > 0) {
                // Extra false calls leave useCount at zero, so a later true still counts as a use.
                --useCount;
            }
            recycleIfUnused();
        }

    }

    public final synchronized boolean isBitmapAlive() {
        Bitmap b = getBitmap();
        return (b != null && !b.isRecycled());
    }

    public final synchronized void recycleIfUnused() {
        // hasBeenUsed keeps a drawable that was never marked in use from being recycled by a false
        // call.
        if (lockCount <= 0 && useCount <= 0
                && hasBeenUsed && isBitmapAlive()) {
            getBitmap().recycle();
        }
    }
}
