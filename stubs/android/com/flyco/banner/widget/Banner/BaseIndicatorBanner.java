// Stand-in for BaseIndicatorBanner of the FlycoBanner library (com.flyco.banner), which Maven Central does
// not serve: a BaseBanner with a page indicator. Only the members the app calls; this stand-in draws no
// indicator, so whether it shows on the last page changes nothing.
package com.flyco.banner.widget.Banner;

import android.content.Context;
import android.util.AttributeSet;

import com.flyco.banner.widget.Banner.base.BaseBanner;

public abstract class BaseIndicatorBanner<E, T extends BaseIndicatorBanner<E, T>> extends BaseBanner<E, T> {
    public BaseIndicatorBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseIndicatorBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public T setBarShowWhenLast(boolean show) {
        @SuppressWarnings("unchecked") T self = (T) this;
        return self;
    }
}
