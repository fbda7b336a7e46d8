/*
 * Pager adapter that shows one full-page image per album entry, loading remote URLs or local files
 * with Glide. Each page's view is also the key object that ViewPager tracks. Pages are torn down
 * and rebuilt on every data change.
 */
package app.ui;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.AlbumBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter2 extends PagerAdapter {

    private RequestManager imageLoader;
    private List<AlbumBean> albums;

    public ImagePagerAdapter2(RequestManager imageLoader, List<AlbumBean> albums) {
        this.albums = new ArrayList<>();
        // The caller's list itself is kept, so changes the caller makes appear after
        // notifyDataSetChanged().
        this.albums = albums;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View v = LayoutInflater.from(container.getContext()).inflate(R.layout.__picker_picker_item_pager, container, false);
        ImageView imageView = (ImageView) v.findViewById(R.id.iv_pager);
        String p = albums.get(position).getPath();
        Uri imageUri;
        if (p.startsWith("http")) {
            imageUri = Uri.parse(p);
        } else {
            File file = new File(p);
            imageUri = Uri.fromFile(file);
        }
        // A preview at a tenth of the size loads first, and decoding is capped at 800 by 800
        // pixels. The same banner image is shown while loading and on failure.
        imageLoader.load(imageUri).thumbnail(0.1f).dontAnimate().dontTransform().override(800, 800).placeholder(R.mipmap.banner_default).error(R.mipmap.banner_default).into(imageView);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // Clearing the request for this view cancels any load still in flight and lets Glide free
        // the bitmap of a page that is gone.
        Glide.with(view).clear(view);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes ViewPager destroy and re-create all pages after each
        // notifyDataSetChanged(), so an edit anywhere in the list is shown.
        return POSITION_NONE;
    }

}
