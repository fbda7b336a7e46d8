/*
 * Binds a list of AlbumBean items to list rows, reusing each row's views through a ViewHolder
 * stored in the row's tag. Each row shows the formatted time and a caption made from a string
 * resource plus the event name given to the constructor. It then switches between a share button
 * and a selection icon according to the bean's getIsCheckOrVisi value. Thumbnails are decoded from
 * the file path on the RxJava io scheduler and delivered on the main thread, where a tag check
 * drops bitmaps for rows that were rebound in the meantime. Row, selection icon and share button
 * taps are forwarded by position to an optional OnAlbumItemListener.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.AlbumBean;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import app.codec.LanguageUtil;

public class AlbumAdapter3 extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Backing list that getCount, getItem and getView read directly, so it must not be null.
     * Replace it through setAlbums so attached views redraw.
     */
    private List<AlbumBean> albums;
    /**
     * Appended after the event_from string in the caption of every row, so all rows show the same
     * name.
     */
    private String eventName;
    /**
     * May stay null; every click handler checks it before calling out.
     */
    private OnAlbumItemListener listener;

    public AlbumAdapter3(Context context, List<AlbumBean> albums, String eventName) {
        this.context = context;
        this.albums = albums;
        this.eventName = eventName;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Decodes the whole file at full size. A missing file is logged and yields null, and
     * BitmapFactory also returns null for data it cannot decode, so callers must accept a null
     * result.
     */
    public static Bitmap loadBitmap(String imgpath) {
        try {
            return BitmapFactory.decodeStream(new FileInputStream(imgpath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Swaps in a new list and asks attached views to rebind, so later getView calls read the new
     * list.
     */
    public void setAlbums(List<AlbumBean> albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }

    /**
     * Each callback receives the adapter position of the row that was touched.
     */
    public interface OnAlbumItemListener {
        void onItemClick(int position);

        void onSelectClick(int position);

        void onShareClick(int position);
    }

    public void setListener(OnAlbumItemListener listener) {
        this.listener = listener;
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
        // The position doubles as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means no recycled row is available. In that case a row is inflated
        // and its child views are cached in a ViewHolder kept as the row's tag, so recycled rows
        // skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_albumphoto_list, null);
            holder = new ViewHolder();
            holder.timeText = convertView.findViewById(R.id.tv_time);
            holder.thumb = convertView.findViewById(R.id.iv_img_thumb);
            holder.shareButton = convertView.findViewById(R.id.ibtn_share);
            holder.fromText = convertView.findViewById(R.id.tv_from);
            holder.selectIcon = convertView.findViewById(R.id.iv_select);
            holder.itemLayout = convertView.findViewById(R.id.rl_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // When the bean is null the row's content is not updated, but the click listeners below
        // are still rebound to this position.
        final AlbumBean album = albums.get(position);
        if (album != null) {
            holder.timeText.setText(LanguageUtil.formatDate(album.getTime(), false));
            holder.fromText.setText(context.getString(R.string.event_from) + " " + eventName);
            // Mode -1 shows the share button and hides the selection icon. Modes 0 and 2 show the
            // unselected icon and mode 1 the selected one, with the share button hidden. Any other
            // value leaves the recycled row's previous visibility and icon in place.
            if (album.getIsCheckOrVisi() == -1) {
                holder.selectIcon.setVisibility(View.GONE);
                holder.shareButton.setVisibility(View.VISIBLE);
                holder.selectIcon.setImageResource(R.mipmap.albums_noselected);
            } else if (album.getIsCheckOrVisi() == 0) {
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.shareButton.setVisibility(View.GONE);
                holder.selectIcon.setImageResource(R.mipmap.albums_noselected);
            } else if (album.getIsCheckOrVisi() == 1) {
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.shareButton.setVisibility(View.GONE);
                holder.selectIcon.setImageResource(R.mipmap.albums_selecticon);
            } else if (album.getIsCheckOrVisi() == 2) {
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.shareButton.setVisibility(View.GONE);
                holder.selectIcon.setImageResource(R.mipmap.albums_noselected);
            }

            // A final copy is needed so the anonymous observer below can reach the holder.
            final ViewHolder holderRef = holder;
            // Tagging the thumbnail with the bound bean lets onNext tell when a recycled row has
            // since been bound to a different album; the check compares object references.
            holderRef.thumb.setTag(album);

            // Decode the thumbnail in the background and show it once it is ready
            Observable.create(new ObservableOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                    // This block runs on the io scheduler because of subscribeOn, so the file
                    // decoding stays off the main thread.
                    Bitmap pixloadPixels = loadBitmap(album.getPath());
                    emitter.onNext(pixloadPixels);
                    emitter.onComplete();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Bitmap value) {
                            // The bitmap goes to the holder captured at bind time, only while
                            // that row is still bound to this album.
                            if (holderRef.thumb.getTag() == album) {
                                holderRef.thumb.setImageBitmap(value);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
        // Listeners are reset on every bind so a recycled row reports its current position rather
        // than the one it was first built for.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        holder.selectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelectClick(position);
                }
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShareClick(position);
                }
            }
        });
        return convertView;
    }

    /**
     * Child views of one row, looked up once when the row is inflated.
     */
    private class ViewHolder {
        ImageView thumb, selectIcon;
        TextView timeText;
        ImageButton shareButton;
        TextView fromText;
        private RelativeLayout itemLayout;
    }
}
