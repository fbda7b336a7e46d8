/*
 * A caller subclasses this with onSelect, may call setCurrentIndex, and then calls show, which
 * builds a fresh dialog from the items and marks the row at currentIndex. The dialog field holds
 * the last dialog shown, and dismiss closes it if it is still showing. Choosing a row first closes
 * the dialog, then calls onSelect with that item and its position. The left and right buttons only
 * close the dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.MoreServiceDetailBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A one-choice list dialog for a device setting level (motion sensitivity, volume, speak mode).
 * The row at the current index carries the check mark; picking a row closes the dialog and
 * hands the row's bean and index to onSelect.
 */
public abstract class VolumeSelectListener {
    /** Kinds passed to show, choosing the title. */
    public static final int TYPE_MOTION = 2;
    public static final int TYPE_BELL_VOLUME = 3;
    public static final int TYPE_HOST_VOLUME = 4;
    public static final int TYPE_SPEAK_MODE = 8;

    /**
     * -1 marks no row, since no list position equals it.
     */
    private int currentIndex = -1;
    private Dialog dialog;

    public abstract void onSelect(MoreServiceDetailBean bean, int index);

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void show(Activity activity, final List<MoreServiceDetailBean> items, int type) {
        // Each show creates a new dialog and overwrites the field, so dismiss reaches only the
        // latest one.
        dialog = new Dialog(activity, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_comm_list_mesg);
        TextView titleView = (TextView) dialog.findViewById(R.id.tv_title);
        ListView listView = (ListView) dialog.findViewById(R.id.lv_list);
        // Any other type keeps the layout's own title.
        if (type == TYPE_MOTION) {
            titleView.setText(R.string.select_motion_sensitivity);
        } else if (type == TYPE_BELL_VOLUME || type == TYPE_HOST_VOLUME) {
            titleView.setText(R.string.select_volume);
        } else if (type == TYPE_SPEAK_MODE) {
            titleView.setText(R.string.select_speak_mode);
        }
        // Each row is a map with showName and isChecked ("1" or "0"), the form handed to
        // SoundSelectAdapter.
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Map<String, String> row = new HashMap<>();
            row.put("showName", items.get(i).getDes());
            // For example, currentIndex 2 over four items gives isChecked values 0, 0, 1, 0.
            row.put("isChecked", i == currentIndex ? "1" : "0");
            rows.add(row);
        }
        listView.setAdapter(new SoundSelectAdapter(activity, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // position indexes items directly, because the rows were built one per item in the
                // same order.
                onSelect(items.get(position), position);
            }
        });
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        View left = dialog.findViewById(R.id.tv_left);
        View right = dialog.findViewById(R.id.tv_right);
        // Either button may be absent from the layout; a missing one is skipped.
        if (left != null) {
            left.setOnClickListener(close);
        }
        if (right != null) {
            right.setOnClickListener(close);
        }
        dialog.show();
    }
}
