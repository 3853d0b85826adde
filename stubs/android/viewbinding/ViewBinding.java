/* Stand-in for the data-binding library's viewbinding artifact, which no registry serves. */
package android.viewbinding;

import android.view.View;

/** com.android.databinding:viewbinding is not on Maven Central; ViewDataBinding implements this. */
public interface ViewBinding {
    View getRoot();
}
