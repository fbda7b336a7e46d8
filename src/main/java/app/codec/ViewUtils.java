/*
 * Casts findViewById to whatever type the caller assigns. A mismatched type fails with
 * ClassCastException at the call site.
 */
package app.codec;

import android.view.View;

/** View lookup inside a list row. */
public class ViewUtils {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View view, int id) {
        return (T) view.findViewById(id);
    }
}
