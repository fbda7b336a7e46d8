/*
 * List adapter for the order-submission screen that draws each cart entry as either a physical
 * product or a service, chosen by the entry's type. Both kinds show a name, a detail line, a
 * quantity and a line total computed with BigDecimal. Both also load a square thumbnail with Glide
 * from the entry's path. A recycled row is rebound in full, except where a branch leaves a view
 * untouched.
 */
package app.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltazo.acebell.MainActivity;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.ShopCarBean;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ShopCarAdapter extends BaseAdapter {
    public Context context;
    private List<ShopCarBean> shopCarList;
    private DisplayMetrics metrics;

    /**
     * The caller's list is kept as is, so later changes to it appear after notifyDataSetChanged().
     */
    public ShopCarAdapter(Context context, List<ShopCarBean> shopCar) {
        new ArrayList<>();
        this.shopCarList = shopCar;
        this.context = context;
        metrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public int getCount() {
        return shopCarList.size();
    }

    @Override
    public Object getItem(int position) {
        return shopCarList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_order_ti_jiao, null);
            viewHolder.color = (TextView) convertView.findViewById(R.id.tv_product_color);
            viewHolder.price = (TextView) convertView.findViewById(R.id.tv_product_price);
            viewHolder.desc = (TextView) convertView.findViewById(R.id.tv_product_desc);
            viewHolder.count = (TextView) convertView.findViewById(R.id.tv_product_cnt);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_product_icon);
            viewHolder.sevenDay = (TextView) convertView.findViewById(R.id.tv_seven_day);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ShopCarBean shop = shopCarList.get(position);
        // Type "0" means a product and every other type is drawn as a service; getType() must not
        // be null.
        if (shop.getType().equals("0")) {
            // The seven-day badge appears only for products. Services hide it with INVISIBLE, so
            // the row keeps its layout.
            viewHolder.sevenDay.setVisibility(View.VISIBLE);
            viewHolder.desc.setText(shop.getName());
            viewHolder.count.setText(context.getString(R.string.yun_notify_gong) + shop.getCnt() + context.getString(R.string.product_jian));
            // Going through the price's string form keeps its decimal digits as written, e.g.
            // price 19.9 and count "3" give "59.7". toPlainString avoids exponent notation.
            viewHolder.price.setText(context.getString(R.string.price_unit) + new BigDecimal(String.valueOf(shop.getPrice())).multiply(BigDecimal.valueOf(Integer.valueOf(shop.getCnt()))).toPlainString());
            int colorId = shop.getColor();
            // -1 means there is no colour id, so the free-text colour name is shown. Otherwise the
            // id is looked up as a string through MainActivity.findColorById.
            if (colorId == -1) {
                viewHolder.color.setText(shop.getColorName());
            } else {
                viewHolder.color.setText(MainActivity.findColorById(String.valueOf(colorId)));
            }
            // 300px at a screen width of 1080px, scaled with integer math: a 720px-wide screen
            // gives 200.
            int iconsize = metrics.widthPixels * 300 / 1080;
            viewHolder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(context).asBitmap().load(shop.getPath()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).override(iconsize, iconsize).placeholder(R.mipmap.shop_car_default).into(new BitmapImageViewTarget(viewHolder.icon));
        } else {
            viewHolder.sevenDay.setVisibility(View.INVISIBLE);
            viewHolder.desc.setText(shop.getSername());
            // Server types "2" and "3" both show a recurring period in months, "0" shows a message
            // count and "1" a sound count. For any other type the detail line is not set, so a
            // recycled row keeps its earlier text.
            if ("2".equals(shop.getServerType())) {
                viewHolder.color.setText(context.getString(R.string.order_commit_xunhuan) + shop.getVilidetime() + context.getString(R.string.service_month));
            } else if ("3".equals(shop.getServerType())) {
                viewHolder.color.setText(context.getString(R.string.order_commit_xunhuan) + shop.getVilidetime() + context.getString(R.string.service_month));
            } else if ("0".equals(shop.getServerType())) {
                viewHolder.color.setText(context.getString(R.string.service_message) + " " + shop.getMesg() + context.getString(R.string.service_number));
            } else if ("1".equals(shop.getServerType())) {
                viewHolder.color.setText(context.getString(R.string.service_soud) + " " + shop.getMesg() + context.getString(R.string.service_number));
            }
            // Services take their quantity from pronum, where products use cnt.
            viewHolder.count.setText(context.getString(R.string.yun_notify_gong) + shop.getPronum() + context.getString(R.string.product_jian));
            viewHolder.price.setText(context.getString(R.string.price_unit) + new BigDecimal(String.valueOf(shop.getPrice())).multiply(BigDecimal.valueOf(Integer.valueOf(shop.getPronum()))).toPlainString());
            int iconsize = metrics.widthPixels * 300 / 1080;
            viewHolder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(context).asBitmap().load(shop.getPath()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).override(iconsize, iconsize).placeholder(R.mipmap.shop_car_default).into(new BitmapImageViewTarget(viewHolder.icon));
        }
        return convertView;
    }

    class ViewHolder {
        TextView sevenDay;
        TextView color;
        TextView price;
        TextView desc;
        TextView count;
        ImageView icon;
    }
}
