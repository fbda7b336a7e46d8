/*
 * Supplies the banner's pages: the base banner class calls onCreateItemView for each position, and
 * this inflates a one-image layout, takes the item at that position from mDatas and has Glide fill
 * the ImageView, showing a default picture while the image loads.
 */
package com.raltazo.acebell.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.flyco.banner.widget.Banner.BaseIndicatorBanner;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.BannerItem;

import app.codec.ViewUtils;

/** Banner of the shop's detail screens: one picture per BannerItem, from its URL, else its bundled drawable. */
public class SimpleImageBanner extends BaseIndicatorBanner<BannerItem, SimpleImageBanner> {

    public SimpleImageBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View onCreateItemView(int position) {
        // A new page is inflated on every call with no parent, so nothing is reused between
        // positions.
        View page = View.inflate(mContext, R.layout.adapter_simple_image, null);
        ImageView iv = ViewUtils.findView(page, R.id.iv);
        BannerItem item = mDatas.get(position);
        // A null, empty or blank URL such as "  " counts as none, and the drawable id resoureId is
        // loaded instead; both kinds are cached on disk.
        if (item.imgUrl == null || item.imgUrl.trim().isEmpty()) {
            Glide.with(mContext).load(item.resoureId).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.banner_default).into(iv);
        } else {
            Glide.with(mContext).load(item.imgUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.banner_default).into(iv);
        }
        return page;
    }
}
