/*
 * Row callbacks with item typed as Object, so one listener serves product and service rows alike;
 * numView lets it update the shown quantity directly.
 */
package app.listener;

import android.widget.TextView;

/**
 * What CartAdapter's row controls tell the cart screen. item is a CartDataInfo.ProData or
 * CartDataInfo.ServiceData; numView the row's quantity text.
 */
public interface CartActionListener {
    void onItemAdd(Object item, TextView numView);

    void onItemMinus(Object item, TextView numView);

    void onItemCheckChanged(Object item, boolean checked);

    void onItemDelete(Object item);
}
