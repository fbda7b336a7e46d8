/*
 * Binds a shopping cart list that mixes product entries and service entries to one row layout.
 * getView reuses rows through a holder kept in the view's tag, then branches on the item's type. A
 * CartDataInfo.ProData fills the product fields, and any other entry is cast to
 * CartDataInfo.ServiceData and fills the service fields. Both branches load a square thumbnail
 * through Glide and wire the delete, add, minus and checkbox controls to the CartActionListener
 * given by setListener. That listener has no null check, so it must be set before rows are
 * touched. Tapping the image opens a details screen.
 */
package app.ui;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.listener.CartActionListener;

import com.raltazo.acebell.MainActivity;
import com.raltazo.acebell.MoreServiceDetailsActivity;
import com.raltazo.acebell.ProductDetailsActivity;
import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.CartDataInfo;

import java.util.List;

public class CartAdapter extends BaseAdapter {
    /**
     * Holds ProData and ServiceData objects side by side; getView treats every entry that is not a
     * ProData as a ServiceData.
     */
    private List<Object> items;// 购物车

    public Context context;
    /**
     * Read once in the constructor; used to scale the thumbnail size to the screen width.
     */
    private DisplayMetrics metrics;

    public CartAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
        metrics = context.getResources().getDisplayMetrics();

    }

    CartActionListener listener;

    public void setListener(CartActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class CartViewHolder {
        TextView tvNo;
        TextView tvName;
        TextView tvColor;
        TextView tvPrice;
        TextView tvBuyNumber;
        ImageButton ibtnDelete, ibtnMinus, ibtnAdd;
        CheckBox checkBox;
        ImageView ivProduct;
    }

    private int serviceType; //0 是视频常驻   1是云存储  2是短信告警 3是电话

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View contentView = null;
        final CartViewHolder holder;
        if (convertView == null) {
            holder = new CartViewHolder();
            contentView = View.inflate(context, R.layout.item_shop_car, null);
            holder.checkBox = (CheckBox) contentView.findViewById(R.id.cb_isCheck);
            holder.tvNo = (TextView) contentView.findViewById(R.id.tv_no);
            holder.tvName = (TextView) contentView.findViewById(R.id.tv_product_name);
            holder.tvColor = (TextView) contentView.findViewById(R.id.tv_product_color);
            holder.tvPrice = (TextView) contentView.findViewById(R.id.tv_product_price);
            holder.tvBuyNumber = (TextView) contentView.findViewById(R.id.tv_buy_number);
            holder.ibtnDelete = (ImageButton) contentView.findViewById(R.id.ibtn_delete);
            holder.ibtnMinus = (ImageButton) contentView.findViewById(R.id.ibtn_jian);
            holder.ibtnAdd = (ImageButton) contentView.findViewById(R.id.ibtn_add);
            holder.ivProduct = (ImageView) contentView.findViewById(R.id.iv_shop_care_item_product);
            contentView.setTag(holder);
        } else {
            contentView = convertView;
            holder = (CartViewHolder) convertView.getTag();
        }
        // Cleared before the row is rebound, so setChecked below does not fire the listener
        // attached for the row's previous item.
        holder.checkBox.setOnCheckedChangeListener(null);
        Object obj = items.get(position);
        if (obj instanceof CartDataInfo.ProData) {
            final CartDataInfo.ProData proData = (CartDataInfo.ProData) obj;
            holder.tvNo.setText(proData.getNo());
            holder.tvName.setText(proData.getName());
            holder.tvColor.setText(MainActivity.findColorById(String.valueOf(proData.getColor())));
            // The price passes through Double.valueOf, so a price of 12 is shown as 12.0.
            holder.tvPrice.setText("\uffe5:" + Double.valueOf(proData.getPrice()));
            holder.tvBuyNumber.setText(String.valueOf(proData.getCnt()));
            holder.checkBox.setChecked(proData.isCheck());
            // The thumbnail edge scales with screen width against a 1080-pixel baseline: a 1080 px
            // wide screen gives 300 and a 720 px screen gives 200. Integer division drops any
            // remainder.
            int width = 300 * metrics.widthPixels / 1080;
            holder.ivProduct.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Requests a bitmap from the shop host plus the item's path, center-cropped and
            // resized to the computed square. The placeholder shows until the bitmap arrives.
            Glide.with(context).asBitmap().load("http://shop.example/" + proData.getPath()).centerCrop()
                    // 缓存处理
                    .diskCacheStrategy(DiskCacheStrategy.ALL).override(width, width).placeholder(R.mipmap.shop_car_default).into(new BitmapImageViewTarget(holder.ivProduct));
            holder.ibtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemDelete(proData);

                }
            });
            holder.ibtnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count TextView is handed to the listener; this adapter never changes the
                    // shown quantity itself.
                    listener.onItemAdd(proData, holder.tvBuyNumber);
                }
            });
            holder.ibtnMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemMinus(proData,holder.tvBuyNumber);
                }
            });
            // Reports each user toggle together with the new state. The binding-time setChecked
            // runs before this listener is attached.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        listener.onItemCheckChanged(proData, b);
                }
            });
            holder.ivProduct.setOnClickListener(new View.OnClickListener() {// 设置按钮监听事件
                @Override
                public void onClick(View v) {
                    // Opens the product details screen, keyed by the product's pid.
                    Intent intent = new Intent(context, ProductDetailsActivity.class);
                    intent.putExtra("pid", proData.getPid());
                    context.startActivity(intent);
                }
            });

        } else {
            final CartDataInfo.ServiceData serviceData = (CartDataInfo.ServiceData) obj;
            // String type codes map to serviceType as follows: "2" to 0, "3" to 1, "0" to 2 and
            // "1" to 3. The first two build tvColor from the validity value and a month label; the
            // last two build it from getMesg and a number label. Any other code leaves both
            // tvColor and serviceType unchanged.
            if (serviceData.getAddedservcietype().equals("2")) {
                serviceType = 0;
                holder.tvColor.setText(context.getString(R.string.order_commit_xunhuan) + serviceData.getVilidetime() + context.getString(R.string.service_month));
            } else if (serviceData.getAddedservcietype().equals("3")) {
                serviceType = 1;
                holder.tvColor.setText(context.getString(R.string.order_commit_xunhuan) + serviceData.getVilidetime() + context.getString(R.string.service_month));
            } else if (serviceData.getAddedservcietype().equals("0")) {
                serviceType = 2;
                holder.tvColor.setText(context.getString(R.string.service_message) + " " + serviceData.getMesg() + context.getString(R.string.service_number));
            } else if (serviceData.getAddedservcietype().equals("1")) {
                serviceType = 3;
                holder.tvColor.setText(context.getString(R.string.service_soud) + " " + serviceData.getMesg() + context.getString(R.string.service_number));
            }

            holder.tvNo.setText(serviceData.getServiceno());
            holder.tvName.setText(serviceData.getSername());
            // Unlike the product branch, the price prefix here comes from the price_unit string
            // resource.
            holder.tvPrice.setText(context.getString(R.string.price_unit) + Double.valueOf(serviceData.getPrice()));
            holder.tvBuyNumber.setText(serviceData.getPronum() + "");
            holder.checkBox.setChecked(serviceData.isCheck());
            int width = 300 * metrics.widthPixels / 1080;
            holder.ivProduct.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(context).asBitmap().load("http://shop.example/" + serviceData.getImgname()).centerCrop()
                    // 缓存处理
                    .diskCacheStrategy(DiskCacheStrategy.ALL).override(width, width).placeholder(R.mipmap.shop_car_default).into(new BitmapImageViewTarget(holder.ivProduct));
            holder.ibtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemDelete(serviceData);
                }
            });
            holder.ibtnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the listener's add handling, a throwaway ServiceData with quantity 1
                    // and this item's price is reported as checked. The cart entry itself is not
                    // the one passed.
                    listener.onItemAdd(serviceData, holder.tvBuyNumber);
                    CartDataInfo.ServiceData data = new CartDataInfo.ServiceData();
                    data.setPronum(1);
                    data.setPrice(serviceData.getPrice() );
                    listener.onItemCheckChanged(data, true);
                }
            });
            holder.ibtnMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemMinus(serviceData, holder.tvBuyNumber);
                    // This check runs after onItemMinus, so it sees the quantity as that call left
                    // it. Any value other than 1 sends a throwaway entry with quantity -1 and the
                    // unit price. A value of 1 resets the item's quantity to 1 and reports the
                    // item itself as checked.
                    if (serviceData.getPronum() != 1) {
                        CartDataInfo.ServiceData data = new CartDataInfo.ServiceData();
                        data.setPronum(-1);
                        data.setPrice(serviceData.getPrice());
                        listener.onItemCheckChanged(data, true);
                    } else {
                        serviceData.setPronum(1);
                        listener.onItemCheckChanged(serviceData, true);
                    }
                }
            });
            // Passes the real service item with the new state, whereas the add and minus buttons
            // may pass a throwaway entry.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    listener.onItemCheckChanged(serviceData, b);

                }
            });
            holder.ivProduct.setOnClickListener(new View.OnClickListener() {// 设置按钮监听事件
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MoreServiceDetailsActivity.class);
                    intent.putExtra("bean_no", serviceData.getServiceno());
                    // the service's id, which the details screen asks its pictures by
                    intent.putExtra("id", Integer.valueOf(serviceData.getSerid()));
                    // poision is the service id minus one, so id 3 gives 2. A non-numeric id makes
                    // Integer.valueOf throw NumberFormatException when the image is tapped.
                    intent.putExtra("poision", Integer.valueOf(serviceData.getSerid()) - 1);
                    context.startActivity(intent);
                }
            });
        }
        return contentView;
    }
}
