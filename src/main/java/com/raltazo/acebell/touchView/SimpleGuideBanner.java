/*
 * Shows the guide pages of a banner, where each data item is an Integer resource that Glide loads
 * into the page image. Each page gets its own inflated layout with the image, a title and a
 * description. Pages 0 to 3 have fixed title and description strings. A skip button shows only on
 * the final page, and tapping it calls the listener given to setOnJumpClickL.
 */
package com.raltazo.acebell.touchView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flyco.banner.widget.Banner.BaseIndicatorBanner;
import com.raltazo.acebell.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.Glide;

import app.codec.ViewUtils;

public class SimpleGuideBanner extends BaseIndicatorBanner<Integer, SimpleGuideBanner> {

    /**
     * Null until setOnJumpClickL is called; clicks are ignored while it is null.
     */
    private OnJumpClickListener jumpClickListener;

    public SimpleGuideBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public SimpleGuideBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBarShowWhenLast(false);
    }

    @Override
    public View onCreateItemView(int position) {
        // Each position inflates a new view, so nothing is reused between pages.
        View inflate = View.inflate(mContext, R.layout.adapter_simple_guide, null);
        ImageView iv = ViewUtils.findView(inflate,R.id.iv);
        //设置最后一个的跳过按钮的逻辑
        TextView tv_jump = (TextView) ViewUtils.findView(inflate,R.id.tv_jump);

        TextView tv_banner_title = (TextView) ViewUtils.findView(inflate,R.id.tv_banner_title);
        TextView tv_banner_desc = (TextView) ViewUtils.findView(inflate,R.id.tv_banner_desc);

        Integer adapterItem = mDatas.get(position);
        // With four items, the skip button is visible only at position 3, and pages 0 to 2 hide
        // it.
        tv_jump.setVisibility(position == mDatas.size() - 1 ? View.VISIBLE : View.GONE);

        // Positions above 3 get no text here and keep whatever the layout defines.
        if (position == 0) {
            tv_banner_title.setText(R.string.splash_guide_title1);
            tv_banner_desc.setText(R.string.splash_guide_desc1);
        } else if (position == 1) {
            tv_banner_title.setText(R.string.splash_guide_title2);
            tv_banner_desc.setText(R.string.splash_guide_desc2);
        } else if (position == 2) {
            tv_banner_title.setText(R.string.splash_guide_title3);
            tv_banner_desc.setText(R.string.splash_guide_desc3);
        } else if (position == 3) {
            tv_banner_title.setText(R.string.splash_guide_title4);
            tv_banner_desc.setText(R.string.splash_guide_desc4);
        }

        // Caches the loaded image on disk with every strategy, so later visits to the page can
        // skip decoding the resource again.
        Glide.with(mContext)
                .load(adapterItem)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(iv);
        tv_jump.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after the pages are built still
                // receives clicks.
                if (jumpClickListener != null) {
                    jumpClickListener.onJumpClick();
                }
            }
        });

        return inflate;
    }

    public void setOnJumpClickL(OnJumpClickListener listener) {
        this.jumpClickListener = listener;
    }

    public interface OnJumpClickListener {
        void onJumpClick();
    }
}
