/*
 * Shows a one-column option picker built on OptionsPickerView and hands the chosen positions to a
 * callback supplied by the caller. The constructor stores the context, the callback and the
 * position to preselect. Each call to show builds a new picker from the given list, styles it from
 * app resources and opens it. Only the first level is filled, because show passes null for the
 * second and third lists.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.view.View;

import com.bigkoo.pickerview.OptionsPickerView;

import java.util.List;

import dialog.BaseDialog;

public class MonthPickerDialog<T> extends BaseDialog {

    /**
     * Position preselected in the first column through setSelectOptions each time a picker is
     * built.
     */
    private int initialPosition;
    private OnTimeSelectListener listener;
    private Context context;

    private int defaultIndex = 0;

    /**
     * Receives the picker's three selected positions unchanged, along with the view that the
     * picker's submit callback passes.
     */
    public interface OnTimeSelectListener {
        void onTimeSelect(int options1, int options2, int options3, View v);
    }

    public MonthPickerDialog(Context context, OnTimeSelectListener listener, int initialPosition) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.initialPosition = initialPosition;
    }

    /**
     * Builds a new picker on every call, so a change to initialPosition takes effect at the next
     * show. Taps outside the picker do not dismiss it.
     */
    private OptionsPickerView createPicker(List<T> optionList, List<List<T>> options2, List<List<List<T>>> options3) {
        OptionsPickerView pickerView = new OptionsPickerView.Builder(context, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                listener.onTimeSelect(options1, options2, options3, v);
            }
        })
                .setTitleText(context.getString(R.string.select_month))
                .setCancelText(context.getString(R.string.cancel))
                .setSubmitText(context.getString(R.string.ok))
                .setContentTextSize(20)
                .setTitleColor(context.getResources().getColor(R.color.color_text_7c))
                .setTextColorCenter(context.getResources().getColor(R.color.color_text_7c))
                .setSubmitColor(context.getResources().getColor(R.color.red))
                .setCancelColor(context.getResources().getColor(R.color.color_text_7c))
                .setOutSideCancelable(false)
                .setLineSpacingMultiplier(2)
                .setSelectOptions(initialPosition)
                .build();


        // A null second or third list leaves that level out of the picker.
        pickerView.setPicker(optionList, options2, options3);//三级选择器
        return pickerView;
    }

    public void show(List<T> optionList) {
        createPicker(optionList, null, null).show();
    }
}
