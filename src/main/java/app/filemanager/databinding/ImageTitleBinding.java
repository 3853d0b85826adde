/*
 * Holds the icon and title views of an image-plus-title layout. Subclasses locate these views and
 * pass them to the constructor, and the fields never change afterwards.
 */
package app.filemanager.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class ImageTitleBinding extends ViewDataBinding {

    @NonNull
    public final ImageView icon;
    @NonNull
    public final TextView title;

    public ImageTitleBinding(Object component, View root, int localFieldCount, ImageView icon, TextView title) {
        super(component, root, localFieldCount);
        this.icon = icon;
        this.title = title;
    }
}
