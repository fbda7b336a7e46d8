/*
 * List adapter for order rows that switches between two data sets: product orders when mode is 0,
 * and service orders otherwise. Both modes share one row layout and holder, filling in name,
 * option line, quantity, unit price and total. Each row then loads a square thumbnail with Glide,
 * sized from the screen width. mode is fixed at construction, so count, item lookup and binding
 * always read the same list.
 */
package app.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.MoreServiceOrderBean;
import com.raltazo.acebell.bean.OrderBean;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import app.util.PrefsUtil;

import java.util.List;

public class OrderListAdapter2 extends BaseAdapter {

    private Context context;
    private List<OrderBean> orderList;
    private List<MoreServiceOrderBean> serviceList;
    /**
     * 0 selects orderList; any other value selects serviceList.
     */
    private int mode;
    /**
     * Read once in the constructor and used to size thumbnails relative to the screen width.
     */
    private DisplayMetrics metrics;

    public OrderListAdapter2(Context context, List<OrderBean> orderList, List<MoreServiceOrderBean> serviceList, int mode) {
        this.mode = mode;
        this.orderList = orderList;
        this.serviceList = serviceList;
        this.context = context;
        metrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public int getCount() {
        if (mode == 0) {
            return orderList.size();
        }
        return serviceList.size();
    }

    @Override
    public Object getItem(int position) {
        if (mode == 0) {
            return orderList.get(position);
        } else {
            return serviceList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when ListView has none to recycle. The holder stored in the
        // tag spares recycled rows the repeated findViewById calls.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_child_my_order, null);
            viewHolder.productMsg = (TextView) convertView.findViewById(R.id.tv_product_msg);
            viewHolder.productColor = (TextView) convertView.findViewById(R.id.tv_product_color);
            viewHolder.totalMoney = (TextView) convertView.findViewById(R.id.tv_product_all_money);
            viewHolder.unitMoney = (TextView) convertView.findViewById(R.id.tv_product_moneny);
            viewHolder.productNumber = (TextView) convertView.findViewById(R.id.tv_product_number);
            viewHolder.productImage = (ImageView) convertView.findViewById(R.id.iv_order_item_product);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (mode == 0) {
            OrderBean orderBean = orderList.get(position);
            viewHolder.productColor.setText(orderBean.getProcolor());
            viewHolder.productMsg.setText(orderBean.getProname());
            viewHolder.productNumber.setText("x" + orderBean.getPronum());
            viewHolder.unitMoney.setText(context.getString(R.string.price_unit) + orderBean.getProprice());
            // The total is quantity times unit price, both turned into doubles, e.g. quantity 2
            // and price 4.5 print as 9.0.
            viewHolder.totalMoney.setText(context.getString(R.string.yun_notify_gong) + orderBean.getPronum() + context.getString(R.string.order_desc) + Double.valueOf(orderBean.getPronum()) * Double.valueOf(orderBean.getProprice()));
            // Integer math scales 300px on a 1080px-wide screen: 720px gives 200, 1440px gives
            // 400. Multiplying before dividing keeps the precision.
            int size = metrics.widthPixels * 300 / 1080;
            viewHolder.productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The image URL is the bean's relative path appended to a fixed host. Every size is
            // cached on disk, and the square override matches the size computed above.
            Glide.with(context).asBitmap().load("http://images.shop.example/" + orderBean.getPath()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).override(size, size).placeholder(R.mipmap.shop_car_default).into(new BitmapImageViewTarget(viewHolder.productImage));
        } else {
            MoreServiceOrderBean serviceOrderBean = serviceList.get(position);
            // Names pass through PrefsUtil.decode before display, and the option line gets the 条
            // suffix.
            viewHolder.productColor.setText(PrefsUtil.decode(serviceOrderBean.getMesgname()) + "条");
            viewHolder.productMsg.setText(PrefsUtil.decode(serviceOrderBean.getServicename()));
            viewHolder.productNumber.setText("x" + serviceOrderBean.getCnt());
            // Service beans carry only a total, so the unit price is the total divided by the
            // count, e.g. "30" over 3 gives 10.0.
            viewHolder.unitMoney.setText(context.getString(R.string.price_unit) + (double)Double.valueOf(serviceOrderBean.getTotalprice()) / Integer.valueOf(serviceOrderBean.getCnt()));
            // For services the total is shown as stored, not recomputed.
            viewHolder.totalMoney.setText(context.getString(R.string.yun_notify_gong) + serviceOrderBean.getCnt() + context.getString(R.string.order_desc) + serviceOrderBean.getTotalprice());
            int size = metrics.widthPixels * 300 / 1080;
            viewHolder.productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(context).asBitmap().load("http://images.shop.example/" + serviceOrderBean.getImgpath()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).override(size, size).placeholder(R.mipmap.shop_car_default).into(new BitmapImageViewTarget(viewHolder.productImage));
        }
        return convertView;
    }

    class ViewHolder {
        TextView productMsg;
        TextView productColor;
        TextView totalMoney;
        TextView unitMoney;
        TextView productNumber;
        ImageView productImage;
    }
}
