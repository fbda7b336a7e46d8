/*
 * Renders a list of orders, each row holding an order number, a status, a subtotal, two action
 * texts and a nested ListView of the order's items. The adapter works in one of two modes: mode 0
 * reads orders, lists of OrderBean, and mode 1 reads serviceOrders, lists of MoreServiceOrderBean;
 * the setters switch mode and refresh. Taps on the action texts go to the subclass's abstract
 * callbacks with the row's own order. Every inner list must hold at least one item, since the
 * row's number and status come from its first element.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltazo.acebell.R;
import com.raltazo.acebell.bean.MoreServiceOrderBean;
import com.raltazo.acebell.bean.OrderBean;

import java.util.List;

public abstract class OrderListAdapter extends BaseAdapter {
    private Context context;
    private List<List<OrderBean>> orders;
    /**
     * Replaced on every getView call, so it only ever points at the nested adapter of the row
     * bound last.
     */
    private OrderListAdapter2 adapter2;
    /**
     * 0 selects orders, any other value selects serviceOrders in getCount, getItem and getView.
     */
    private int mode = 0;
    private List<List<MoreServiceOrderBean>> serviceOrders;

    /**
     * Starts in mode 0; serviceOrders stays null until setServiceOrders runs, which also switches
     * the mode.
     */
    public OrderListAdapter(Context context, List<List<OrderBean>> orders) {
        this.orders = orders;
        this.context = context;
    }


    /**
     * Sums quantity times unit price over the order's items, both read through Double.valueOf; for
     * items 2 × 9.5 and 1 × 3 it returns 22.0, and an empty order gives 0.
     */
    private double calcOrderPrice(List<OrderBean> order) {
        double mPrice = 0;
        for (OrderBean pronum : order) {
            mPrice += Double.valueOf(pronum.getPronum()) * Double.valueOf(pronum.getProprice());
        }
        return mPrice;
    }

    /**
     * Adds up each item's stored total instead of recomputing it; an empty order gives 0.
     */
    private double calcServicePrice(List<MoreServiceOrderBean> order) {
        double mPrice = 0;
        for (MoreServiceOrderBean pronum : order) {
            mPrice += pronum.getTotalprice();
        }
        return mPrice;
    }

    /**
     * From the next redraw on, getCount and getView read serviceOrders; the orders list is left in
     * place.
     */
    public void setServiceOrders(List<List<MoreServiceOrderBean>> orders) {
        mode = 1;
        this.serviceOrders = orders;
        notifyDataSetChanged();
    }

    public void setOrders(List<List<OrderBean>> orders) {
        mode = 0;
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mode == 0) {
            return orders.size();
        } else {
            return serviceOrders.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (mode == 0) {
            return orders.get(position);
        } else {
            return serviceOrders.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        View view = null;
        // A recycled row already carries its ViewHolder as tag, so the child views are looked up
        // only when a row is inflated.
        if (convertView != null) {
            view = convertView;
            vh = (ViewHolder) view.getTag();
        } else {
            vh = new ViewHolder();
            view = View.inflate(context, R.layout.item_my_order, null);
            vh.tv_order_no = (TextView) view.findViewById(R.id.tv_order_number);
            vh.tv_order_statue = (TextView) view.findViewById(R.id.tv_order_statue);
            vh.tv_order_shouhuo = (TextView) view.findViewById(R.id.tv_product_shouhuo);
            vh.tv_order_wuliu = (TextView) view.findViewById(R.id.tv_product_wuliu);
            vh.lv_part = (ListView) view.findViewById(R.id.lv_order_part);
            vh.tv_order_subtotal = (TextView) view.findViewById(R.id.tv_xiaoji);
            view.setTag(vh);
        }

        if (mode == 0) {
            final List<OrderBean> order = orders.get(position);
            String orderstate = order.get(0).getOrderstate();
            String orderno = order.get(0).getOrderno();
            adapter2 = new OrderListAdapter2(context, order, null, 0);
            vh.lv_part.setAdapter(adapter2);
            // Sizes the nested list to fit all its items: measuring with spec 0 (unspecified)
            // yields about one row's height, which is multiplied by the item count, e.g. 60 px × 3
            // items = 180 px. This assumes every item row has the same height.
            vh.lv_part.measure(0, 0);
            ViewGroup.LayoutParams layoutparams = vh.lv_part.getLayoutParams();
            layoutparams.height = (vh.lv_part.getMeasuredHeight())
                    * order.size();
            vh.lv_part.setLayoutParams(layoutparams);

            vh.tv_order_no.setText(context.getString(R.string.order_no)
                    + orderno);
            // String.valueOf prints the raw double, so 22.0 shows as ¥22.0 with no rounding to two
            // places.
            vh.tv_order_subtotal.setText("¥" + String.valueOf(calcOrderPrice(order)));
            // Status codes arrive as strings "0" to "5"; each sets the status text and the action
            // text, and only "3" to "5" reveal the logistics text. Any other code leaves these
            // views as the recycled row last set them.
            if (orderstate.equals("0")) {
                vh.tv_order_statue.setText(R.string.order_no_pay);
                vh.tv_order_shouhuo.setText(R.string.order_gopay);
                vh.tv_order_wuliu.setVisibility(View.INVISIBLE);
            } else if (orderstate.equals("1")) {
                vh.tv_order_statue.setText(R.string.order_pay);
                vh.tv_order_shouhuo.setText(R.string.order_tip_shipping);
                vh.tv_order_wuliu.setVisibility(View.INVISIBLE);
            } else if (orderstate.equals("2")) {
                vh.tv_order_statue.setText(R.string.order_wait);
                vh.tv_order_shouhuo.setText(R.string.order_tip_shipping);
                vh.tv_order_wuliu.setVisibility(View.INVISIBLE);
            } else if (orderstate.equals("3")) {
                vh.tv_order_statue.setText(R.string.order_have_send);
                vh.tv_order_shouhuo.setText(R.string.order_confirm);
                vh.tv_order_wuliu.setVisibility(View.VISIBLE);
            } else if (orderstate.equals("4")) {
                vh.tv_order_statue.setText(R.string.order_receiver);
                vh.tv_order_shouhuo.setText(R.string.order_buy_again);
                vh.tv_order_wuliu.setVisibility(View.VISIBLE);
            } else if (orderstate.equals("5")) {
                vh.tv_order_statue.setText(R.string.order_done);
                vh.tv_order_shouhuo.setText(R.string.order_buy_again);
                vh.tv_order_wuliu.setVisibility(View.VISIBLE);
            }
            // Listeners are reattached on each bind so a recycled row acts on the order it now
            // shows; the logistics tap passes only the first item.
            vh.tv_order_wuliu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onLogisticsClick(order.get(0));
                }
            });
            vh.tv_order_shouhuo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onOrderAction(order);
                }
            });
        } else {
            final List<MoreServiceOrderBean> order = serviceOrders.get(position);
            // Service orders carry an int status with the same 0 to 5 text pairs as the string
            // codes above.
            int orderstate = order.get(0).getStatus();
            String orderno = order.get(0).getOrderno();
            adapter2 = new OrderListAdapter2(context, null, order, 1);
            vh.lv_part.setAdapter(adapter2);
            vh.lv_part.measure(0, 0);
            ViewGroup.LayoutParams layoutparams = vh.lv_part.getLayoutParams();
            layoutparams.height = (vh.lv_part.getMeasuredHeight())
                    * order.size();
            vh.lv_part.setLayoutParams(layoutparams);

            vh.tv_order_no.setText(context.getString(R.string.order_no)
                    + orderno);
            vh.tv_order_subtotal.setText("¥" + String.valueOf(calcServicePrice(order)));
            if (orderstate == 0) {
                vh.tv_order_statue.setText(R.string.order_no_pay);
                vh.tv_order_shouhuo.setText(R.string.order_gopay);
            } else if (orderstate == 1) {
                vh.tv_order_statue.setText(R.string.order_pay);
                vh.tv_order_shouhuo.setText(R.string.order_tip_shipping);
            } else if (orderstate == 2) {
                vh.tv_order_statue.setText(R.string.order_wait);
                vh.tv_order_shouhuo.setText(R.string.order_tip_shipping);
            } else if (orderstate == 3) {
                vh.tv_order_statue.setText(R.string.order_have_send);
                vh.tv_order_shouhuo.setText(R.string.order_confirm);
            } else if (orderstate == 4) {
                vh.tv_order_statue.setText(R.string.order_receiver);
                vh.tv_order_shouhuo.setText(R.string.order_buy_again);
            } else if (orderstate == 5) {
                vh.tv_order_statue.setText(R.string.order_done);
                vh.tv_order_shouhuo.setText(R.string.order_buy_again);
            }
            // Service orders never show the logistics text, whatever the status.
            vh.tv_order_wuliu.setVisibility(View.INVISIBLE);
            vh.tv_order_shouhuo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onServiceOrderAction(order);
                }
            });
        }
        return view;
    }

    class ViewHolder {
        TextView tv_order_statue;
        TextView tv_order_no;
        TextView tv_order_shouhuo;
        TextView tv_order_wuliu;
        TextView tv_order_subtotal;
        ListView lv_part;
    }

    /**
     * Called with the whole service order when the action text of a mode-1 row is tapped.
     */
    protected abstract void onServiceOrderAction(List<MoreServiceOrderBean> order);

    protected abstract void onOrderAction(List<OrderBean> order);

    protected abstract void onLogisticsClick(OrderBean order);
}
