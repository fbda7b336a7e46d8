/*
 * Shows album images in a grid of square cells, each a quarter of the screen width, with a
 * checkbox that mirrors the bean's isCheckOrVisi flag (1 checked, set to 2 when unchecked). A
 * static counter, shared by every instance and reset to zero by the constructor, tracks how many
 * images are checked. It is capped at AppUtils.maxSelectablePhotos. Checkbox changes update the
 * bean and the counter, then report through AlbumListener. A thumbnail tap requests a preview. The
 * callbacks use the listener without a null check, so setListener must be called before the user
 * can tap.
 */
package app.ui;

import android.content.Context;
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
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.AlbumBean;

import app.codec.AppUtils;
import app.util.ProtocolMessages;

import java.util.List;

/**
 * Grid of album thumbnails with checkboxes. The selection count is capped at AppUtils.maxSelectablePhotos.
 */
public class AlbumAdapter4 extends BaseAdapter {

    private final int itemWidth;
    private final int itemHeight;
    /**
     * Static, so a second adapter shares the count with the first, and creating one resets it.
     */
    private static int selectedCount;

    public interface AlbumListener {
        void onSelected(int count,AlbumBean album);
        void onUnselected(int count,AlbumBean album);
        void onPreview(int position,AlbumBean album);
    }

    private List<AlbumBean> albums;
    private Context context;
    private AlbumListener listener;
    private DisplayMetrics metrics;

    public AlbumAdapter4(Context context, List<AlbumBean> albums) {
        this.context = context;
        this.albums = albums;
        metrics = context.getResources().getDisplayMetrics();
        selectedCount = 0;
        // For example, a 1080 px wide screen gives 270 × 270 px cells, which are also passed to
        // Glide as the decode size.
        itemWidth = metrics.widthPixels / 4;
        itemHeight = itemWidth;
    }

    public void setListener(AlbumListener listener){
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int i) {
        return albums.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, final View view, ViewGroup viewGroup) {

        AlbumHolder holder;

        View view0;
        if (view == null) {
            holder = new AlbumHolder();
            view0 = View.inflate(context, R.layout.item_life_circle_gv, null);
            holder.thumbnail = (ImageView) view0.findViewById(R.id.iv);
            holder.checkBox = (CheckBox) view0.findViewById(R.id.cb_select_all);
            view0.setTag(holder);
        } else {
            holder = (AlbumHolder) view.getTag();
            view0 = view;
        }

        // Detaches the listener from the recycled view first, so restoring the checked state for
        // this row does not fire the previous row's listener or change the count.
        holder.checkBox.setOnCheckedChangeListener(null);
        final AlbumBean album = albums.get(position);
        if (album.getIsCheckOrVisi() == 1) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean check) {

                // Under the cap, checking adds one and unchecking subtracts one, clamped at 0. For
                // example, with a cap of 9 and a count of 8, a check raises the count to 9 and
                // reports onSelected(9, album).
                if(selectedCount < AppUtils.maxSelectablePhotos){  //未达到最大值
                    if(check){
                        selectedCount++;
                        album.setIsCheckOrVisi(1);
                        listener.onSelected(selectedCount,album);
                    }else{
                        album.setIsCheckOrVisi(2);
                        selectedCount--;
                        if(selectedCount<0){
                            selectedCount = 0;
                        }
                        listener.onUnselected(selectedCount,album);
                    }
                }else{   //达到最大值
                    // At the cap (for example, count 9 of 9), any change reaches this branch. A
                    // new check is undone here with a toast. An uncheck still lowers the count to
                    // 8 below.
                    ProtocolMessages.showToast(context,"最多只能选择" + AppUtils.maxSelectablePhotos + "张");
                    // Swaps the listener out while forcing the box off, so the forced change does
                    // not re-enter this method. It then re-attaches this same listener.
                    compoundButton.setOnCheckedChangeListener(null);
                    compoundButton.setChecked(false);
                    compoundButton.setOnCheckedChangeListener(this);

                    if(!check){
                        album.setIsCheckOrVisi(2);
                        selectedCount--;
                        if(selectedCount<0){
                            selectedCount = 0;
                        }
                        listener.onUnselected(selectedCount,album);
                    }
                }
                // Redraws the whole grid so every cell again matches its bean's flag, including a
                // box that was just reverted.
                notifyDataSetChanged();

            }
        });


        // Loads the image as a bitmap, center-cropped to the cell size and cached on disk, showing
        // the placeholder until it arrives.
        Glide.with(context).asBitmap().load(album.getPath()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().override(itemWidth, itemHeight)
                .placeholder(R.mipmap.life_circle_video_default).into(new BitmapImageViewTarget(holder.thumbnail));

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPreview(position,album);
            }
        });

        return view0;
    }

    class AlbumHolder {
        ImageView thumbnail;
        CheckBox checkBox;
    }

}
