/*
 * Shows each banner entry as one image in an adapter-backed list view. getView inflates a
 * single-image row once, keeps its image view in a holder stored as the view's tag, and reads the
 * holder back when the view is reused. The image loads asynchronously into that view from the
 * entry's URL, or from its bundled resource id when the URL is blank. A default banner placeholder
 * shows until loading ends.
 */
package app.ui;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.BannerItem;

import java.util.List;

import app.codec.ViewUtils;

public class BannerAdapter extends BaseAdapter {
    private DisplayMetrics metrics;
    /**
     * getCount, getItem and getView read this list directly, so it must be set and not null before
     * the view asks for rows.
     */
    public List<BannerItem> items;

    public Context context;

    public BannerAdapter(Context context, List<BannerItem> lists) {
        this.items = lists;
        this.context = context;
        // Display metrics are read once here, and every image is requested at the screen's full
        // pixel width and height, for example 1080 by 2340 on such a screen.
        this.metrics = context.getResources().getDisplayMetrics();
    }


    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        BannerHolder bannerHolder = null;
        if (view == null) {
            bannerHolder = new BannerHolder();
            view = View.inflate(context, R.layout.adapter_simple_image, null);
            bannerHolder.image = ViewUtils.findView(view, R.id.iv);
            // Storing the holder as the tag lets a recycled view skip the lookup; the else branch
            // relies on every recycled view having come through this branch.
            view.setTag(bannerHolder);
        } else {
            bannerHolder = (BannerHolder) view.getTag();
        }
        final int width = this.metrics.widthPixels;
        final int height = this.metrics.heightPixels;
        String url = this.items.get(position).imgUrl;
        // Without an image URL the bundled resource is shown instead
        if (url == null || url.trim().equals("")) {
            // Both branches use the same size, disk caching and placeholder; only the load source
            // differs.
            Glide.with(context)
                    .asBitmap()
                    .load(this.items.get(position).resoureId)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(width, height).placeholder(R.mipmap.banner_default)
                    .into(bannerHolder.image);
        } else {
            Glide.with(context)
                    .asBitmap()
                    .load(this.items.get(position).imgUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(width, height).placeholder(R.mipmap.banner_default)
                    .into(bannerHolder.image);
        }
        return view;
    }


    class BannerHolder {

        ImageView image;
    }
}
