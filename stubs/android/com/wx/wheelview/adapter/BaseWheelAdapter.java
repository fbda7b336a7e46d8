// Stand-in for BaseWheelAdapter of the WheelView library (com.wx.wheelview), which Maven Central does not
// serve. Written from the app's callers: the rows of a WheelView, the selected one in the style's selected
// colour and size.
package com.wx.wheelview.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseWheelAdapter<T> extends BaseAdapter {
    protected List<T> mList = new ArrayList<>();
    int selection;
    WheelView.WheelViewStyle style;

    public void setData(List<T> list) {
        mList = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }

    /** Used by WheelView: which row is selected and how rows look. */
    public void setSelection(int selection, WheelView.WheelViewStyle style) {
        this.selection = selection;
        this.style = style;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = bindView(position, convertView, parent);
        if (style != null && row instanceof TextView) {
            boolean selected = position == selection;
            ((TextView) row).setTextColor(selected ? style.selectedTextColor : style.textColor);
            ((TextView) row).setTextSize(selected ? style.selectedTextSize : style.textSize);
        }
        return row;
    }

    protected abstract View bindView(int position, View convertView, ViewGroup parent);
}
