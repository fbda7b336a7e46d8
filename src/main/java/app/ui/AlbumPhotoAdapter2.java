/*
 * Backs a list of album media entries. Each row shows a time stamp, a source label, a selection
 * icon or share button chosen by the entry's state flag, and a thumbnail frame read on an IO
 * thread. Callers supply the list at construction or through setAlbums, which triggers a redraw,
 * and register an OnAlbumActionListener to receive item, select and share taps by position.
 * getView reuses rows through a ViewHolder stored as the view tag, so every bind must reset each
 * view it touches. The background frame load tags the thumbnail with its entry, so a late result
 * cannot land on a row that has since been rebound to another entry.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec.AppUtils;
import app.codec.LanguageUtil;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.AlbumBean;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class AlbumPhotoAdapter2 extends BaseAdapter {

    private Context context;
    private List<AlbumBean> albums;
    private LayoutInflater inflater;
    /**
     * Appended after the localized source label on every row; one value is shared by all entries.
     */
    private String fromName;

    public AlbumPhotoAdapter2(Context context, List<AlbumBean> albums, String fromName) {
        this.context = context;
        this.albums = albums;
        this.fromName = fromName;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the backing list reference and redraws; later in-place changes to the list show
     * only after another notify call.
     */
    public void setAlbums(List<AlbumBean> albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }
    /**
     * Callbacks receive the adapter position of the tapped row and are called only when a listener
     * is set at the moment of the tap.
     */
    public interface OnAlbumActionListener{
        public void onSelectClick(int position);
        public void onItemClick(int position);
        public void onShareClick(int position);
    }

    private OnAlbumActionListener listener;

    public void setOnActionListener(OnAlbumActionListener listener){
        this.listener=listener;
    }


    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        ImageView thumbView;
        ImageView selectIcon;
        TextView timeText;
        ImageButton shareButton;
        TextView fromText;

        private RelativeLayout itemLayout;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = null;
        if (convertView == null) {
            // Inflating with a null parent means the XML root layout params are not applied. The
            // holder is stored as the tag so recycled rows skip the view lookups.
            view = inflater.inflate(R.layout.item_albumphoto_list, null);
            holder = new ViewHolder();
            holder.timeText = (TextView) view.findViewById(R.id.tv_time);
            holder.thumbView = (ImageView) view.findViewById(R.id.iv_img_thumb);
            holder.shareButton = (ImageButton) view.findViewById(R.id.ibtn_share);
            holder.fromText = (TextView) view.findViewById(R.id.tv_from);
            holder.selectIcon = (ImageView) view.findViewById(R.id.iv_select);
            holder.itemLayout = (RelativeLayout) view.findViewById(R.id.rl_item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        final AlbumBean album = albums.get(position);
        if(album!=null) {
            // Timestamps with fewer than 11 digits are in seconds
            if (Long.toString(album.getTime()).length() < 11) {
                // Example: a 10-digit value times 1000 gives milliseconds for the short formatter.
                // A 13-digit value is already in milliseconds and goes to the full-time formatter
                // unchanged.
                long dateTime=album.getTime()*1000L;
                holder.timeText.setText(LanguageUtil.formatTime(dateTime, false));
            } else {
                holder.timeText.setText(LanguageUtil.formatFullTime(album.getTime(), false));
            }
            holder.fromText.setText(context.getString(R.string.event_from) + " " + fromName);
            // Flag -1 shows the share button and hides the select icon. Flags 0 and 2 show the
            // unselected icon and flag 1 the selected icon, each with share hidden. Any other
            // value leaves both views as the recycled row last set them.
            if(album.getIsCheckOrVisi()==-1){
                holder.selectIcon.setVisibility(View.GONE);
                holder.shareButton.setVisibility(View.VISIBLE);
                holder.selectIcon.setImageResource(R.mipmap.albums_noselected);
            }else if(album.getIsCheckOrVisi()==0){
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.shareButton.setVisibility(View.GONE);
                holder.selectIcon.setImageResource(R.mipmap.albums_noselected);
            }else if(album.getIsCheckOrVisi()==1){
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.shareButton.setVisibility(View.GONE);
                holder.selectIcon.setImageResource(R.mipmap.albums_selecticon);
            }else if(album.getIsCheckOrVisi()==2){
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.shareButton.setVisibility(View.GONE);
                holder.selectIcon.setImageResource(R.mipmap.albums_noselected);
            }
            final ViewHolder finalHolder = holder;
            // Tagging with the entry object lets onNext compare by identity. Once a recycled row
            // is bound to another entry its tag changes, and the stale bitmap is dropped.
            finalHolder.thumbView.setTag(album);
            // The frame is read from album.getPath() through AppUtils.getVideoFrame, and the
            // resulting bitmap is set on the captured holder's thumbnail if it still shows this entry.
            Observable.create(new ObservableOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                    // Runs on an IO thread, and each bind starts a new read, including rebinds of
                    // the same entry. The bitmap is delivered on the main thread, where views may
                    // be touched.
                    e.onNext(AppUtils.getVideoFrame(album.getPath()));
                    e.onComplete();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Bitmap>() {

                        @Override
                        public void onNext(Bitmap bitmap) {
                            if (finalHolder.thumbView.getTag() == album) {
                                finalHolder.thumbView.setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onSubscribe(Disposable d) {

                        }
                    });
        }
        // Handlers are replaced on every bind so a recycled row reports its current position, not
        // the one it was created for. They are set even when the entry is null.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(listener!=null){
                    listener.onItemClick(position);
                }
            }
        });
        holder.selectIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(listener!=null){
                    listener.onSelectClick(position);
                }
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(listener!=null){
                    listener.onShareClick(position);
                }
            }
        });

        return view;
    }
}
