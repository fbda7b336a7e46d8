/*
 * Shows the photos of one album group as grid cells, each with a Glide-loaded thumbnail and a
 * checkbox. A bean whose getIsCheckOrVisi is -1 hides the checkbox, and tapping its cell opens
 * BigImageActivity for result with the cell position, the group position from the constructor and
 * a type of 0. Any other value shows the checkbox, checked only for 1. Toggling the checkbox
 * writes 1 or 2 back into the same bean object the caller's list holds, then redraws the grid.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.raltazo.acebell.BigImageActivity;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.AlbumBean;

import java.util.List;

public class AlbumPhotoAdapter extends BaseAdapter {
    private Context context;
    private List<AlbumBean> albums;
    /**
     * Sent as the lv_postion extra next to the cell's own gv_postion.
     */
    private int listPosition;
    private DisplayMetrics metrics;

    public AlbumPhotoAdapter(Context context, List<AlbumBean> albums, int listPosition) {
        this.context = context;
        this.albums = albums;
        this.listPosition = listPosition;
        this.metrics = context.getResources().getDisplayMetrics();

    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_ablum_photo_gv, null);
            viewHolder.thumb = (ImageView) convertView.findViewById(R.id.iv);
            viewHolder.selectBox = (CheckBox) convertView.findViewById(R.id.cb_select_all);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final AlbumBean bean = albums.get(position);
        // Thumbnail edge is scaled from 250 px on a 1080 px wide screen. On a 720 px wide screen,
        // integer division gives 720 * 250 / 1080 = 166.
        int wh1 = (metrics.widthPixels * 250) / 1080;
        if (bean.getIsCheckOrVisi() == -1) {
            viewHolder.selectBox.setVisibility(View.INVISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast below means the adapter must be built with an Activity context,
                    // otherwise the tap throws ClassCastException.
                    Intent intent = new Intent(context, BigImageActivity.class);
                    intent.putExtra("gv_postion", position);
                    intent.putExtra("lv_postion", listPosition);
                    intent.putExtra("type", 0);
                    ((Activity) context).startActivityForResult(intent, 1);
                }
            });
        } else {
            // Clears the click action a recycled cell may carry from a -1 bean, so a selectable
            // cell does not also open the viewer.
            convertView.setOnClickListener(null);
            viewHolder.selectBox.setVisibility(View.VISIBLE);
            // The old listener is detached before setChecked. Otherwise setting this bean's state
            // would fire the listener left from the bean the recycled cell showed before, and
            // overwrite that bean's value.
            viewHolder.selectBox.setOnCheckedChangeListener(null);
            viewHolder.selectBox.setChecked(bean.getIsCheckOrVisi() == 1);
            viewHolder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        bean.setIsCheckOrVisi(1);
                    } else
                        bean.setIsCheckOrVisi(2);

                    // Redraws so every cell rebinds from the updated bean values.
                    notifyDataSetChanged();
                }
            });
        }
        // Load the photo into the thumbnail, sized relative to the screen width
        Glide.with(context).asBitmap().load(bean.getPath()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).override(wh1, wh1).placeholder(R.mipmap.album_defalut).into(new BitmapImageViewTarget(viewHolder.thumb));

        return convertView;
    }

    /**
     * Child views of one grid cell, cached in the cell's tag.
     */
    class ViewHolder {
        ImageView thumb;
        CheckBox selectBox;
    }
}
