/*
 * Shows the signed-in user's orders in two tabs, product orders and service orders, as paged
 * lists, and lets the user confirm receipt or go back to paying. Every request goes out through
 * HttpTask with the shared handler and a code: 1 is a product page, 2 a product confirmation, 3 a
 * service page and 4 a service confirmation. The handler merges each page into a flat list and
 * regroups rows that share an order number into one entry per order for OrderListAdapter. The
 * fields page, tabIndex, orderAttr, serviceAttr, refreshing and noMore are shared by the refresh
 * callbacks, the tab clicks and the handler. Taps on an order go to handleOrderClick or
 * handleServiceOrderClick, which either confirm receipt, show a toast, or open OrderTiJiaoActivity
 * with the order rebuilt as ShopCarBean items.
 */
package com.raltazo.acebell;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.codec.AppUtils;
import app.net.HttpTask;
import com.chanven.lib.cptr.loadmore.OnLoadMoreListener;
import com.google.gson.reflect.TypeToken;
import com.chanven.lib.cptr.PtrDefaultHandler;
import app.ui.MessageDialog;
import app.ui.OrderListAdapter;
import app.util.ProtocolMessages;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.google.gson.Gson;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.GsonResultExtBean;
import com.raltazo.acebell.bean.MoreServiceOrderBean;
import com.raltazo.acebell.bean.OrderBean;
import com.raltazo.acebell.bean.ShopCarBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单页面
 */
public class MyOrderActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to this in onCreate before the first request, so toasts raised in the handler have a
     * context.
     */
    private Context context;
    private ListView listView;
    private OrderListAdapter adapter;
    private TextView platformInfoText;
    private TextView memberInfoText;
    /**
     * Flat product rows across every page loaded so far, in server order; replaced by the reply's
     * list when page is 1 and appended to after that.
     */
    private List<OrderBean> orderList = new ArrayList<>();
    private List<MoreServiceOrderBean> serviceOrderList = new ArrayList<>();
    /**
     * 1-based page number, sent as currentpage; pull-to-refresh and tab switches set it to 1 and
     * load-more raises it by one.
     */
    private int page = 1;
    private String pageSize = "5";
    /**
     * Value sent back to the server as attr on the next product-list request; it starts at "0",
     * returns to "0" on pull-to-refresh, and is replaced by the attr of each successful reply.
     */
    private String orderAttr = "0";
    /**
     * Plays the same role for service-list requests, taken from the attr of successful service
     * replies.
     */
    private String serviceAttr = "0";
    /**
     * 0 selects product orders and 1 service orders; it decides which loader pull-to-refresh and
     * load-more call.
     */
    private int tabIndex = 0;

    /**
     * One inner list per order, built from orderList; the adapter receives this same list object
     * at construction, and it is cleared and refilled on every product reply.
     */
    List<List<OrderBean>> groupedOrders = new ArrayList<>();

    /**
     * Service-order groups, rebuilt from serviceOrderList on each service reply and handed to the
     * adapter through setServiceOrders.
     */
    List<List<MoreServiceOrderBean>> groupedServiceOrders = new ArrayList<>();

    /**
     * Looks the refresh layout up, so it must run after setContentView. Pull-to-refresh restarts
     * the current tab at page 1, and load-more asks for the next page unless the last reply ended
     * the list.
     */
    private void initRefreshView() {
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.custom_view);
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setLoadMoreEnable(true);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                refreshing = true;
                // With page back at 1, the handler replaces the flat list instead of appending to
                // it and scrolls the list to the top.
                page = 1;
                if (tabIndex == 0) {
                    orderAttr = "0";
                    loadOrders();
                } else {
                    serviceAttr = "0";
                    loadServiceOrders();
                }
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // noMore is set when finishRefresh(false) ran after an empty-list or no-data
                // reply; returning before page++ keeps page on the last page tried.
                if (noMore) {
                    refreshLayout.loadMoreComplete(false);
                    return;
                }
                // refreshing must be true here, or finishRefresh in the handler would return early
                // and the load-more footer would not complete.
                refreshing = true;
                page++;
                if (tabIndex == 0) {
                    loadOrders();
                } else {
                    loadServiceOrders();
                }
            }
        });
    }

    /**
     * Null until initRefreshView runs; finishRefresh checks for null before using it.
     */
    private PtrClassicFrameLayout refreshLayout = null;
    /**
     * True only while a request started by pull-to-refresh or load-more is pending.
     */
    private boolean refreshing = false;
    private boolean noMore = false;

    /**
     * Closes pull-to-refresh and load-more after a reply. It acts only while refreshing is true,
     * so replies to the first load in onCreate and to tab clicks leave noMore and the layout
     * unchanged. hasMore false sets noMore, which makes the next load-more return at once.
     */
    private void finishRefresh(final boolean hasMore) {
        if (refreshLayout == null || !refreshing) {
            return;
        }
        noMore = !hasMore;
        refreshLayout.loadMoreComplete(hasMore);
        refreshing = false;
        refreshLayout.refreshComplete();
    }

    /**
     * Receives HttpTask replies on the main thread and switches on msg.what; msg.obj holds the
     * response body and a null body shows the system-error toast.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings({"unchecked"})
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Object orderResultObj = msg.obj;
                    if (orderResultObj != null) {
                        // The TypeToken keeps the generic type, so Gson builds OrderBean elements
                        // for data instead of plain maps.
                        GsonResultExtBean<List<OrderBean>> resObj = new Gson().fromJson(orderResultObj.toString(),
                                new TypeToken<GsonResultExtBean<List<OrderBean>>>() {
                                }.getType());

                        if ("0".equals(resObj.getStatus())) {
                            // Kept and sent as attr on the next product-list request.
                            orderAttr = String.valueOf(resObj.getAttr());
                            // page is read when the reply arrives, not when the request was sent,
                            // so it decides between replacing and appending.
                            if (page == 1) {
                                orderList.clear();
                                orderList = resObj.getData();
                            } else {
                                orderList.addAll(resObj.getData());
                            }

                            // Groups are rebuilt from the whole flat list each time, so an order
                            // split across two pages becomes one group once the second page
                            // arrives. Only consecutive rows with equal order numbers join:
                            // numbers A, A, B, A give groups [A, A], [B], [A].
                            groupedOrders.clear();
                            String lastOrderNo = null;
                            int size = orderList.size();
                            List<OrderBean> currentGroup = null;
                            for (int i = 0; i < size; i++) {
                                OrderBean entity = orderList.get(i);
                                if (!entity.getOrderno().equals(lastOrderNo)) {
                                    if (currentGroup != null && currentGroup.size() > 0) {
                                        groupedOrders.add(currentGroup);
                                    }
                                    currentGroup = new ArrayList<OrderBean>();
                                    lastOrderNo = entity.getOrderno();
                                    currentGroup.add(entity);
                                } else {
                                    currentGroup.add(entity);
                                }

                                // A group is closed only when a new number starts, so the final
                                // group is added on the last row; an empty list gives no groups.
                                if (i == size - 1) {
                                    groupedOrders.add(currentGroup);
                                }
                            }

                            adapter.setOrders(groupedOrders);

                            if (page == 1) {
                                listView.setSelection(0);
                            }
                            // Every successful page reports more to come, so load-more stays
                            // active until the server answers -2 or -5.
                            finishRefresh(true);
                        } else {
                            // -2 and -5 mark the end of the list; any status not listed here shows
                            // no toast and does not call finishRefresh.
                            String status = resObj.getStatus();
                            if ("-1".equals(status)) {//平台错误
                                ProtocolMessages.showToast(context, getString(R.string.platform_error));
                                finishRefresh(true);
                            } else if ("-2".equals(status)) {//订单列表为空
                                ProtocolMessages.showToast(context, getString(R.string.order_list_is_empty));
                                finishRefresh(false);
                            } else if ("-3".equals(status)) {//登录令牌过期或无效
                                ProtocolMessages.showToast(context, getString(R.string.the_token_overdue_invalid));
                                finishRefresh(true);
                            } else if ("-4".equals(status)) {//没有登录
                                ProtocolMessages.showToast(context, getString(R.string.not_login));
                                finishRefresh(true);
                            } else if ("-5".equals(status)) {//没有数据
                                ProtocolMessages.showToast(context, getString(R.string.no_data));
                                finishRefresh(false);
                            }
                        }
                    } else {
                        ProtocolMessages.showToast(context, getString(R.string.sys_err));
                        finishRefresh(true);
                    }
                    break;
                case 2:
                    Object setOrderResultObj = msg.obj;
                    if (setOrderResultObj != null) {
                        // The order number comes from the Bundle that forOrder attaches, not from
                        // the response body.
                        Log.i("suregetpro", "确认收货--" + setOrderResultObj.toString() + "----" + msg.getData().getString("orderno"));
                        GsonResultBean<String> resObj = new Gson().fromJson(setOrderResultObj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String status = resObj.getStatus();
                        if ("0".equals(status)) {
                            // On success the rows are updated in place instead of reloading. Every
                            // row in the first group whose first row has the confirmed number gets
                            // state "4", and the adapter redraws.
                            String confirmedOrderNo = msg.getData().getString("orderno");
                            for (List<OrderBean> orderList : groupedOrders) {
                                if (orderList.get(0).getOrderno().equals(confirmedOrderNo)) {
                                    Log.i("suregetpro", "确认收货--" + confirmedOrderNo + "----" + orderList.size());
                                    for (OrderBean entity : orderList) {
                                        entity.setOrderstate("4");
                                    }
                                    break;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } else if ("-1".equals(status)) {//平台错误
                            ProtocolMessages.showToast(context, getString(R.string.platform_error));
                        } else if ("-2".equals(status)) {//修改订单状态失败
                            ProtocolMessages.showToast(context, getString(R.string.update_order_state_fail));
                        } else if ("-3".equals(status)) {//登录令牌过期或无效
                            ProtocolMessages.showToast(context, getString(R.string.the_token_overdue_invalid));
                        } else if ("-4".equals(status)) {//没有登录
                            ProtocolMessages.showToast(context, getString(R.string.not_login));
                        } else if ("-5".equals(status)) {//订单号错误
                            ProtocolMessages.showToast(context, getString(R.string.order_id_error));
                        }
                    } else {
                        ProtocolMessages.showToast(context, getString(R.string.sys_err));
                    }
                    break;
                case 3:
                    Object object3 = msg.obj;
                    if (object3 != null) {
                        Log.i("order_test", "object3 is \n" + object3.toString());
                        GsonResultExtBean<List<MoreServiceOrderBean>> resObj3 = new Gson().fromJson(object3.toString(), new TypeToken<GsonResultExtBean<List<MoreServiceOrderBean>>>() {
                        }.getType());
                        // Same flow as the product list, but the result goes to the service fields
                        // and the adapter's service groups; a -5 status shows nothing here.
                        if ("0".equals(resObj3.getStatus())) {
                            serviceAttr = resObj3.getAttr();

                            if (page == 1) {
                                serviceOrderList.clear();
                                serviceOrderList = resObj3.getData();
                            } else {
                                serviceOrderList.addAll(resObj3.getData());
                            }

                            // Same consecutive-number grouping as for product rows, rebuilt over
                            // all loaded service rows.
                            groupedServiceOrders.clear();
                            String lastOrderNo = null;
                            int size = serviceOrderList.size();
                            List<MoreServiceOrderBean> currentGroup = null;
                            for (int i = 0; i < size; i++) {
                                MoreServiceOrderBean entity = serviceOrderList.get(i);
                                Log.i("order_test", "order id = "+entity.getId());
                                if (!entity.getOrderno().equals(lastOrderNo)) {
                                    if (currentGroup != null && currentGroup.size() > 0) {
                                        groupedServiceOrders.add(currentGroup);
                                    }
                                    currentGroup = new ArrayList<MoreServiceOrderBean>();
                                    lastOrderNo = entity.getOrderno();
                                    currentGroup.add(entity);
                                } else {
                                    currentGroup.add(entity);
                                }

                                if (i == size - 1) {
                                    groupedServiceOrders.add(currentGroup);
                                }
                            }

                            // From here the adapter uses the service groups; onClick switches
                            // tabIndex before this reply arrives.
                            adapter.setServiceOrders(groupedServiceOrders);

                            if (page == 1) {
                                listView.setSelection(0);
                            }
                            finishRefresh(true);
                        } else {
                            String status = resObj3.getStatus();
                            if ("-1".equals(status)) {//平台错误
                                ProtocolMessages.showToast(context, getString(R.string.platform_error));
                                finishRefresh(true);
                            } else if ("-2".equals(status)) {//增值服务订单列表为空
                                ProtocolMessages.showToast(context, getString(R.string.added_service_order_list_is_empty));
                                finishRefresh(false);
                            } else if ("-3".equals(status)) {//登录令牌过期或无效
                                ProtocolMessages.showToast(context, getString(R.string.the_token_overdue_invalid));
                                finishRefresh(true);
                            } else if ("-4".equals(status)) {//没有登录
                                ProtocolMessages.showToast(context, getString(R.string.not_login));
                                finishRefresh(true);
                            }
                        }
                    } else {
                        ProtocolMessages.showToast(context, getString(R.string.sys_err));
                        finishRefresh(true);
                    }
                    break;
                case 4:
                    Object object4 = msg.obj;
                    if (object4 != null) {
                        try {
                            // Only the status field is read; if it is missing or the body is not
                            // JSON, JSONException is caught and printed and nothing is shown to
                            // the user.
                            JSONObject jsonObject = new JSONObject(object4.toString());
                            String status = jsonObject.getString("status");
                            if (status.equals("0")) {
                                String confirmedOrderNo = msg.getData().getString("orderno");
                                for (List<MoreServiceOrderBean> orderList : groupedServiceOrders) {
                                    if (orderList.get(0).getOrderno().equals(confirmedOrderNo)) {
                                        for (MoreServiceOrderBean entity : orderList) {
                                            // Service status is an int, unlike the string order
                                            // state, and 4 is the received value
                                            // handleServiceOrderClick checks.
                                            entity.setStatus(4);
                                        }
                                        break;
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                ProtocolMessages.showToast(context, getString(R.string.sys_err));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            // Runs for every code, including ones no case handles.
            super.handleMessage(msg);
        }

    };

    /**
     * 确认收货
     */
    public void updateOrderState(String status, String orderNo) {
        // Reads the login token from preferences on every call and sends the new state under the
        // key status. The reply reaches the handler as code 2 through forOrder, which tags it with
        // orderNo so the handler can find the group to update.
        String token = AppUtils.getStringPref(this, "token");

        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("token", token);
        dataMap.put("orderno", orderNo);
        dataMap.put("status", status);

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "https://api.shop.example/order/updatestatebyorderno.html");

        new HttpTask(forOrder(orderNo), 2).execute(urlMap, dataMap);
    }

    /**
     * 确认收货
     */
    public void updateServiceOrderState(String state, String orderNo) {
        // Differs from updateOrderState in the key state and in reply code 4, which the handler
        // parses with JSONObject instead of Gson.
        String token = AppUtils.getStringPref(this, "token");

        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("token", token);
        dataMap.put("orderno", orderNo);
        dataMap.put("state", state);

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "https://api.shop.example/service/upserorderstatebyorderno.html");

        new HttpTask(forOrder(orderNo), 4).execute(urlMap, dataMap);
    }

    /** Hands a reply on to handler together with the number of the order it answers. */
    private Handler forOrder(final String orderNo) {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies what and obj into a new message aimed at the shared
                // handler. A new message is needed because the incoming one is recycled once this
                // method returns. The Bundle carries orderno, which cases 2 and 4 read.
                Message copy = Message.obtain(handler, msg.what, msg.obj);
                Bundle data = new Bundle();
                data.putString("orderno", orderNo);
                copy.setData(data);
                copy.sendToTarget();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText(R.string.my_order);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        context = this;
        listView = (ListView) findViewById(R.id.ls_order);

        platformInfoText = (TextView) findViewById(R.id.tv_p_info);
        memberInfoText = (TextView) findViewById(R.id.tv_m_info);

        platformInfoText.setOnClickListener(this);
        memberInfoText.setOnClickListener(this);

        // The product tab starts highlighted to match tabIndex 0.
        platformInfoText.setTextColor(getResources().getColor(R.color.color_red_theme_us));

        // The adapter is built on groupedOrders itself, so refilling that list and notifying the
        // adapter updates the rows. Order taps are forwarded to the two click handlers below.
        adapter = new OrderListAdapter(this, groupedOrders) {
            @Override
            protected void onOrderAction(List<OrderBean> orderList) {
                handleOrderClick(orderList);
            }

            @Override
            protected void onServiceOrderAction(List<MoreServiceOrderBean> moreServiceOrderBeanList) {
                handleServiceOrderClick(moreServiceOrderBeanList);
            }

            @Override
            protected void onLogisticsClick(OrderBean bean) {

            }
        };

        listView.setAdapter(adapter);
        // The refresh callbacks are set up before the first load. That load does not set
        // refreshing, so its reply skips finishRefresh.
        initRefreshView();
        loadOrders();
    }

    /**
     * Decides by the first row's state and number, so every row in the group is treated as one
     * order. State "3" asks for confirmation and then sends state "4". "0" opens checkout. States
     * outside 0 to 5 do nothing, and an empty or null list does nothing.
     */
    public void handleOrderClick(List<OrderBean> list) {
        if (list != null && list.size() > 0) {
            final String orderNo = list.get(0).getOrderno();
            String orderstate = list.get(0).getOrderstate();
            if (orderstate.equals("3")) {
                final MessageDialog dialog = new MessageDialog();
                dialog.showConfirmDialog(MyOrderActivity.this,
                        getText(R.string.dialog_hint).toString(),
                        getString(R.string.sure_shouhuo),
                        getText(R.string.cancel).toString(),
                        getText(R.string.ok).toString(),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        },
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                //确认收货
                                updateOrderState("4", orderNo);
                            }
                        });
            } else if (orderstate.equals("1") || orderstate.equals("2")) {//未发货
                ProtocolMessages.showToast(context, getString(R.string.order_have_no_send));
            } else if (orderstate.equals("4") || orderstate.equals("5")) {//已收货
                ProtocolMessages.showToast(context, getString(R.string.order_have_recevice));
            } else if (orderstate.equals("0")) {//去支付
                // Rebuilds each row as a product ShopCarBean of type "0" and sums orderprice into
                // total_price. The ids are joined with a trailing comma, so ids 12 and 15 give
                // "12,15,". parseInt throws NumberFormatException if proid is not numeric.
                Intent intent = new Intent(this, OrderTiJiaoActivity.class);

                ArrayList<ShopCarBean> scbList = new ArrayList<ShopCarBean>();
                double totalPrice = 0D;
                StringBuilder builder = new StringBuilder();
                for (OrderBean bean : list) {
                    builder.append(bean.getId()).append(",");
                    ShopCarBean entity = new ShopCarBean();
                    entity.setType("0");
                    entity.setName(bean.getProname());
                    entity.setPid(Integer.parseInt(bean.getProid()));
                    entity.setColorName(bean.getProcolor());
                    entity.setColor(Color.WHITE);
                    entity.setCnt(String.valueOf(bean.getPronum()));
                    entity.setPrice(bean.getProprice());
                    // The server returns a relative image path, so the host is put in front of it
                    // here.
                    entity.setPath("http://api.shop.example/" + bean.getPath());
                    scbList.add(entity);
                    totalPrice = totalPrice + bean.getOrderprice();
                }

                Bundle extras = new Bundle();
                extras.putSerializable("select_list", scbList);
                extras.putDouble("total_price", totalPrice);
                extras.putString("order_no", orderNo);
                extras.putString("order_id", builder.toString());
                intent.putExtras(extras);
                startActivity(intent);
            }
        }
    }

    /**
     * Same decision table as handleOrderClick, but on the int status of service rows. An empty or
     * null list returns at once.
     */
    public void handleServiceOrderClick(List<MoreServiceOrderBean> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        int status = list.get(0).getStatus();
        final String orderNo = list.get(0).getOrderno();
        Log.i("order_test", "doDealForService--->orderstate = " + status);
        if (status == 3) {// 已发货
            final MessageDialog dialog = new MessageDialog();
            dialog.showConfirmDialog(MyOrderActivity.this,
                    getText(R.string.dialog_hint).toString(),
                    getString(R.string.sure_shouhuo),
                    getText(R.string.cancel).toString(),
                    getText(R.string.ok).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            //确认收货
                            updateServiceOrderState("4", orderNo);
                        }
                    }
            );
        } else if (status == 1 || status == 2) {// 未发货
            ProtocolMessages.showToast(context, getString(R.string.order_have_no_send));
        } else if (status == 4 || status == 5) {// 已收货
            ProtocolMessages.showToast(context, getString(R.string.order_have_recevice));
        } else if (status == 0) {// 去支付
            Intent intent = new Intent(this, OrderTiJiaoActivity.class);

            ArrayList<ShopCarBean> scbList = new ArrayList<ShopCarBean>();
            double totalPrice = 0D;
            StringBuilder builder = new StringBuilder();
            for (MoreServiceOrderBean bean : list) {
                builder.append(bean.getId()).append(",");

                ShopCarBean entity = new ShopCarBean();
                // Type "1" marks a service item and carries the service fields in place of product
                // name and color; the total is summed from totalprice.
                entity.setType("1");

                entity.setSerid(bean.getServiceid());
                entity.setMesgid(bean.getMesgid());
                entity.setSername(bean.getServicename());
                entity.setServerType(String.valueOf(bean.getServicetype()));
                entity.setMesg(bean.getMesgname());
                entity.setServiceno(String.valueOf(bean.getServiceno()));
                entity.setVilidetime(bean.getVilidetime());

                entity.setPronum(String.valueOf(bean.getCnt()));
                entity.setPrice(bean.getPrice());
                entity.setPath("http://api.shop.example/" + bean.getImgpath());
                entity.setDid(bean.getDid());

                scbList.add(entity);
                totalPrice = totalPrice + bean.getTotalprice();
            }

            Bundle extras = new Bundle();
            extras.putSerializable("select_list", scbList);
            extras.putDouble("total_price", totalPrice);
            extras.putString("order_no", orderNo);
            extras.putString("order_id", builder.toString());
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    /**
     * Filters are sent empty and page and serviceAttr are read at call time; the reply comes back
     * to the shared handler as code 3.
     */
    public void loadServiceOrders() {
        String token = AppUtils.getStringPref(this, "token");

        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("token", token);
        dataMap.put("did", "");
        dataMap.put("state", "");
        dataMap.put("starttime", "");
        dataMap.put("endtime", "");
        dataMap.put("currentpage", String.valueOf(page));
        dataMap.put("pagesize", pageSize);
        dataMap.put("attr", serviceAttr);

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "https://api.shop.example/service/serorders.html");

        new HttpTask(handler, 3).execute(urlMap, dataMap);
    }

    /**
     * Product-list request with empty filters, using the current page and orderAttr; the reply
     * comes back as code 1.
     */
    public void loadOrders() {
        String token = AppUtils.getStringPref(this, "token");

        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("token", token);
        dataMap.put("orderstate", "");
        dataMap.put("starttime", "");
        dataMap.put("endtime", "");
        dataMap.put("currentpage", String.valueOf(page));
        dataMap.put("pagesize", pageSize);
        dataMap.put("attr", orderAttr);

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "https://api.shop.example/order/list.html");

        new HttpTask(handler, 1).execute(urlMap, dataMap);
    }

    /**
     * Greys both tabs and clears their compound drawables; onClick then highlights the chosen tab.
     */
    public void resetTabColors() {
        platformInfoText.setTextColor(getResources().getColor(R.color.color_text_7c));
        memberInfoText.setTextColor(getResources().getColor(R.color.color_text_7c));

        platformInfoText.setCompoundDrawables(null,
                null,
                null,
                null);
        memberInfoText.setCompoundDrawables(null,
                null,
                null,
                null);
    }

    /**
     * Switching tabs sets page back to 1, clears noMore and re-enables load-more, then loads the
     * first page of the chosen tab. It does not reset the attr values or set refreshing, so its
     * reply skips finishRefresh. A late reply from the other tab is still handled by its own code.
     */
    @Override
    public void onClick(View v) {
        // Runs on any click, but only the two tab views are registered with this listener.
        resetTabColors();
        switch (v.getId()) {
            case R.id.tv_p_info:
                tabIndex = 0;
                page = 1;
                noMore = false;
                refreshLayout.loadMoreComplete(true);
                platformInfoText.setTextColor(getResources().getColor(R.color.color_red_theme_us));
                loadOrders();
                break;
            case R.id.tv_m_info:
                tabIndex = 1;
                page = 1;
                noMore = false;
                refreshLayout.loadMoreComplete(true);
                memberInfoText.setTextColor(getResources().getColor(R.color.color_red_theme_us));
                loadServiceOrders();
                break;
        }
    }
}
