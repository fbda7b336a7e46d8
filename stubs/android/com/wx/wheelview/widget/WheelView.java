// Stand-in for WheelView of the WheelView library (com.wx.wheelview), which Maven Central does not serve.
// Only the members the app calls, written from its callers (the address picker): a list of items with one
// selected (tapping a row selects it); the selection is reported to the OnWheelItemSelectedListener, and a
// joined wheel is given the list that joinDatas holds under the selected item, from its top.
package com.wx.wheelview.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wx.wheelview.adapter.BaseWheelAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WheelView<T> extends ListView {

    public enum Skin { Holo }

    /** Colours and text sizes (sp) of the rows. */
    public static class WheelViewStyle {
        /**
         * Never read in this stub, unlike the library, where it colours the border lines of the
         * Holo skin.
         */
        public int holoBorderColor = -1;
        public int textColor = Color.GRAY;
        public int selectedTextColor = Color.BLACK;
        public int textSize = 14;
        public int selectedTextSize = 16;
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }

    private BaseWheelAdapter<T> wheelAdapter;
    private List<T> data = new ArrayList<>();
    private int selection = 0;
    private WheelViewStyle style = new WheelViewStyle();
    private OnWheelItemSelectedListener<T> listener;
    private WheelView<T> joined;
    private HashMap<String, List<T>> joinDatas;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelection(position);
            }
        });
    }

    public void setWheelAdapter(BaseWheelAdapter<T> adapter) {
        wheelAdapter = adapter;
        setAdapter(adapter);
        showData();
    }

    /**
     * Empty in this stub, so the skin changes nothing, unlike the library's WheelView, where the
     * skin sets how the wheel is drawn.
     */
    public void setSkin(Skin skin) {
    }

    public void setStyle(WheelViewStyle style) {
        this.style = style;
        showData();
    }

    public void setWheelData(List<T> list) {
        data = list == null ? new ArrayList<T>() : list;
        selection = 0;
        showData();
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        this.listener = listener;
    }

    public int getSelection() {
        return selection;
    }

    /** Selects the item at position; the listener hears of it and a joined wheel starts over with its list. */
    @Override
    public void setSelection(int position) {
        if (position < 0 || position >= data.size()) {
            return;
        }
        selection = position;
        showData();
        if (listener != null) {
            listener.onItemSelected(position, data.get(position));
        }
        if (joined != null && joinDatas != null) {
            joined.setWheelData(joinDatas.get(String.valueOf(data.get(position))));
            joined.setSelection(0);
        }
    }

    public void join(WheelView<T> wheel) {
        joined = wheel;
    }

    public void joinDatas(HashMap<String, List<T>> map) {
        joinDatas = map;
    }

    private void showData() {
        if (wheelAdapter != null) {
            wheelAdapter.setData(data);
            wheelAdapter.setSelection(selection, style);
        }
    }
}
