/*
 * A Dialog subclass that adds no behaviour, so subclasses get plain Dialog behaviour on the given
 * context.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;

/** The app's dialogs start from here: a plain dialog on the given context. */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }
}
