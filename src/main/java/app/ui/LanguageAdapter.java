/*
 * Lists language choices in a recycler view, marking the selected one with a check icon and
 * reporting taps on other entries to an optional listener. Selection lives in the beans and the
 * adapter never changes it. The check therefore moves only after the caller updates the beans and
 * hands a list back through setItems, which redraws every row. Each bind attaches a fresh click
 * handler that captures that row's bean and position.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.LanguageBean;

import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageHolder> {
    private List<LanguageBean> items;
    public Context context;
    private LanguageSelectListener listener;

    public LanguageAdapter(Context context, List<LanguageBean> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * A tap on an unselected or null bean is reported only as its position. With no listener set,
     * the tap is dropped.
     */
    private void handleClick(LanguageBean bean, int position, View view) {
        // Clicking the already selected language does nothing
        if (bean != null && bean.isSelect()) return;

        if (listener != null){
            listener.onItemSelected(position);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<LanguageBean> items) {
        this.items = items;
        // A full refresh redraws every row, which is how a changed selection becomes visible.
        this.notifyDataSetChanged();
    }

    class LanguageHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView checkView;
        private RelativeLayout itemLayout;

        public LanguageHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.tv_sound);
            checkView = (ImageView) view.findViewById(R.id.iv_sound);
            itemLayout = (RelativeLayout) view.findViewById(R.id.ll_sound_item);
        }
    }

    @Override
    public void onBindViewHolder(LanguageHolder holder, int position) {
        LanguageBean bean = this.items.get(position);
        holder.nameView.setText(bean.getLanguage());
        // Visibility is set in both cases because a recycled holder may still show the previous
        // row's check.
        if (bean.isSelect()) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }
        // The lambda captures this bind's position, so a row that is not rebound after the list
        // changes keeps reporting its old position.
        holder.itemLayout.setOnClickListener(view -> {
            handleClick(bean, position, view);
        });
    }

    @Override
    public LanguageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).
                inflate(R.layout.item_language_setting, parent, false);
        return new LanguageHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public interface LanguageSelectListener{
        void onItemSelected(int position);
    }

    public void setListener(LanguageSelectListener listener) {
        this.listener = listener;
    }
}
