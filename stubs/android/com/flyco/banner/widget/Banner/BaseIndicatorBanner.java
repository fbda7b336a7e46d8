// Stand-in for BaseIndicatorBanner of the FlycoBanner library (com.flyco.banner), which Maven Central does
// not serve: a BaseBanner whose page indicator can be hidden on the last page. Only the members the app calls.
package com.flyco.banner.widget.Banner;

import android.content.Context;
import android.util.AttributeSet;

import com.flyco.banner.widget.Banner.base.BaseBanner;

public abstract class BaseIndicatorBanner<E, T extends BaseIndicatorBanner<E, T>> extends BaseBanner<E, T> {
    protected boolean barShowWhenLast = true;

    public BaseIndicatorBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseIndicatorBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public T setBarShowWhenLast(boolean show) {
        barShowWhenLast = show;
        @SuppressWarnings("unchecked") T self = (T) this;
        return self;
    }
}
