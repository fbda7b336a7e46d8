/*
 * Shows the signed-in user's shopping cart and lets them tick lines, change quantities, delete one
 * or several lines, and go to checkout. Each server call goes through HttpTask with a request
 * code. cartHandler switches on that code, parses the Gson result and updates two shared lists:
 * dataList, the adapter's mixed list of service and product lines, and dataOrderList, the ticked
 * subset. Row callbacks and the select-all box change dataOrderList and then call refreshTotals,
 * which recomputes the count and sum and re-syncs the delete button and the select-all box.
 * Checkout copies the ticked lines into ShopCarBean objects for the order screen.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.raltazo.acebell.bean.CartDataInfo;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.ShopCarBean;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.CartAdapter;
import app.ui.CountdownProgressDialog;
import app.ui.MessageDialog;

import app.codec.AppUtils;
import app.util.ProtocolMessages;

import app.net.HttpTask;
import app.listener.CartActionListener;
import com.google.gson.reflect.TypeToken;

/**
 * Acts as the listener for three sources: the adapter's row callbacks (add, minus, check, delete),
 * the select-all checkbox, and clicks on the delete and checkout buttons.
 */
public class ShopCareActivity extends AppCompatActivity implements CartActionListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private ListView listView;
    private CartAdapter cartAdapter;
    private TextView totalPriceView;
    private CheckBox selectAllBox;
    private TextView deleteButton;
    private TextView checkoutButton;
    /**
     * Service and product lines from the last cart response; the handler replaces these references
     * rather than filling them.
     */
    private List<CartDataInfo.ServiceData> serviceList = new ArrayList<>();
    private List<CartDataInfo.ProData> proList = new ArrayList<>();
    private DecimalFormat priceFormat;
    private TextView dividerLine;
    private double totalPrice = 0;
    /**
     * Set by onItemDelete and removed from the lists only when the single-delete response (case 2)
     * reports success.
     */
    private Object deleteCartItem = null;   //需要删除的购物车商品
    /**
     * Cart id sent in the single-delete request; 0 means no valid id was found, and it is reset to
     * 0 after a successful delete.
     */
    private int deleteCartId = 0;
    /**
     * Number of ticked lines, not the sum of their quantities; refreshTotals uses it to enable
     * batch delete and to decide the select-all state.
     */
    private int checkedProSize = 0;
    private int totalNum = 0;
    /**
     * Backing list shared with CartAdapter, holding ServiceData and ProData objects together, with
     * services first and then products as the handler appends them.
     */
    private List<Object> dataList = new ArrayList<>();
    /**
     * Ticked subset of dataList, in the order the lines were ticked; it drives the totals,
     * checkout and batch delete.
     */
    List<Object> dataOrderList = new ArrayList<>();
    private CountdownProgressDialog myProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_car);
        initViews();
        // Cleared before the request because case 1 of the handler appends to dataList instead of
        // replacing it.
        dataList.clear();
        loadCart();
        // The pattern keeps at least one integer digit and exactly two decimals, so 28 is shown as
        // "28.00" and 0.5 as "0.50".
        priceFormat = new DecimalFormat("######0.00");
    }

    private void initViews() {
        listView = findViewById(R.id.ls_shop_care);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("购物车");
        cartAdapter = new CartAdapter(ShopCareActivity.this, dataList);
        cartAdapter.setListener(ShopCareActivity.this);
        listView.setAdapter(cartAdapter);
        selectAllBox = findViewById(R.id.cb_select_all);
        selectAllBox.setOnCheckedChangeListener(this);
        totalPriceView = findViewById(R.id.tv_total_price);
        deleteButton = findViewById(R.id.tv_delete);
        dividerLine = findViewById(R.id.tv_line);
        checkoutButton = findViewById(R.id.tv_jie_suan);
        checkoutButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // Starts disabled; refreshTotals enables it only once more than one line is ticked.
        deleteButton.setClickable(false);
    }
    /**
     * 获取购物车
     */
    public void loadCart() {
        // The stored login token is the only parameter; the reply is handled by case 1 of
        // cartHandler.
        String token = AppUtils.getStringPref(this, "token");
        Map<String, String> param = new HashMap<>();
        param.put("token",token);
        Map<String, String> urlMap = new HashMap<>();
        urlMap.put("url", "https://api.shop.example/cart/list.html");
        new HttpTask(cartHandler, 1).execute(urlMap, param);
    }
    /**
     * num is a change to send (+1 or -1 from the row callbacks), not the new quantity. The
     * progress dialog stored here is dismissed by case 3 of the handler.
     */
    public void updateCartPro( final int num, int cid) {
        myProgressDialog = new CountdownProgressDialog(ShopCareActivity.this,"Loading...",false);
        myProgressDialog.show();
        Map<String, String> param = new HashMap<>();
        param.put("cid", String.valueOf(cid));
        param.put("num", String.valueOf(num));
        Map<String, String> urlMap = new HashMap<>();
        urlMap.put("url", "http://api.shop.example/cart/update.html");
        new HttpTask(cartHandler, 3).execute(urlMap, param);
    }
    /**
     * 删除购物车
     */
    public void deleteCart() {
        // Builds a comma-separated id list from the ticked lines, for example ids 5 and 9 give
        // "5,9".
        StringBuffer sbf = new StringBuffer();
        for(int i =0;i<dataOrderList.size();i++){
            if(dataOrderList.get(i) instanceof CartDataInfo.ServiceData){
                sbf.append(((CartDataInfo.ServiceData)dataOrderList.get(i)).getId());
            }else{
                sbf.append(((CartDataInfo.ProData)dataOrderList.get(i)).getId());
            }
            sbf.append(",");
        }
        // Drops the trailing comma. It needs at least one ticked line, which the delete button's
        // click handler checks before confirming.
        sbf.deleteCharAt(sbf.length()-1);
        Map<String, String> param = new HashMap<>();
        param.put("cids",sbf.toString());
        Map<String, String> urlMap = new HashMap<>();
        urlMap.put("url", "http://api.shop.example/cart/delete2.html");
        new HttpTask(cartHandler, 4).execute(urlMap, param);
    }

    @Override
    public void onItemAdd(Object item, TextView numView) {
        // The local count goes up and is shown at once; only the +1 change goes to the server, and
        // the reply to that request only reports errors.
        int num=0;
        if(item instanceof CartDataInfo.ServiceData){
            CartDataInfo.ServiceData serviceData = (CartDataInfo.ServiceData)item;
            num= serviceData.getPronum() + 1;
            serviceData.setPronum(num);
            updateCartPro(1,serviceData.getId());
        }else{
            CartDataInfo.ProData proData = (CartDataInfo.ProData)item;
           num= proData.getCnt() + 1;
            proData.setCnt(num);
            updateCartPro(1,proData.getId());
        }
        numView.setText(String.valueOf(num));
        cartAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemMinus(Object item, TextView numView) {
        int num=0;
        if(item instanceof CartDataInfo.ServiceData){
            CartDataInfo.ServiceData serviceData = (CartDataInfo.ServiceData)item;
            num=serviceData.getPronum();
            // A quantity never drops below 1: at 1 the user gets a toast and no request is sent,
            // so a line can be removed only through delete.
            if(num>1){
                num=num-1;
                updateCartPro(-1,serviceData.getId());
            }else{
                ProtocolMessages.showToast(ShopCareActivity.this, "受不了了，宝贝不能再减少了");
                num=1;
            }
            serviceData.setPronum(num);
        }else{
            CartDataInfo.ProData proData = (CartDataInfo.ProData)item;
            num = proData.getCnt();
            if(num>1){
                num=num-1;
                updateCartPro(-1,proData.getId());
            }else{
                ProtocolMessages.showToast(ShopCareActivity.this, "受不了了，宝贝不能再减少了");
                num=1;
            }
            proData.setCnt(num);
        }
        // Totals are not recomputed here; refreshTotals picks up the new quantity on the next tick
        // change or delete.
        numView.setText(String.valueOf(num));
        cartAdapter.notifyDataSetChanged();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_delete: //删除已选商品
                // Nothing happens when no line is ticked; the confirm button sends one request for
                // every ticked line.
                if(dataOrderList.size()>0){
                    final MessageDialog dialog = new MessageDialog();
                    dialog.showConfirmDialog(ShopCareActivity.this, getText(R.string.dialog_hint).toString(),
                            "是否全部删除?",
                            getText(R.string.cancel).toString(),
                            getText(R.string.ok).toString(), new View.OnClickListener() {
                                @Override
                                public void onClick(View midiaView) {
                                    dialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View midiaView) {
                                    dialog.dismiss();
                                    deleteCart();
                                }
                            });
                }
                break;
            case R.id.tv_jie_suan:
                // The selection is mapped to ShopCareBean-style order items: type "0" marks a
                // product and type "1" a service, and image paths are prefixed with the shop host.
                if(dataOrderList.size()>0){
                    Intent it = new Intent(ShopCareActivity.this, OrderTiJiaoActivity.class);
                    ArrayList<ShopCarBean> list = new ArrayList<>();
                    for(Object obj:dataOrderList){
                        if(obj instanceof CartDataInfo.ProData){
                            CartDataInfo.ProData pro = (CartDataInfo.ProData)obj;
                            ShopCarBean shopcar = new ShopCarBean();
                            shopcar.setType("0");
                            shopcar.setName(pro.getName());
                            shopcar.setPid(pro.getPid());
                            shopcar.setColor(pro.getColor());
                            shopcar.setCnt(String.valueOf(pro.getCnt()));
                            shopcar.setPrice(pro.getPrice());
                            shopcar.setPath("http://api.shop.example/"+pro.getPath());
                            list.add(shopcar);
                        }else{
                            CartDataInfo.ServiceData ser = (CartDataInfo.ServiceData)obj;
                            ShopCarBean shopcar = new ShopCarBean();
                            shopcar.setType("1");
                            shopcar.setSerid(ser.getSerid());
                            shopcar.setMesgid(ser.getMesgid());
                            shopcar.setSername(ser.getSername());
                            shopcar.setServerType(ser.getAddedservcietype());
                            shopcar.setMesg(ser.getMesg());
                            shopcar.setServiceno(String.valueOf(ser.getServiceno()));
                            shopcar.setVilidetime(ser.getVilidetime());
                            shopcar.setPronum(String.valueOf(ser.getPronum()));
                            shopcar.setPrice(ser.getPrice());
                            shopcar.setPath("http://api.shop.example/"+ser.getImgname());
                            shopcar.setDid(ser.getDid());
                            list.add(shopcar);
                        }
                    }
                    Bundle b = new Bundle();
                    b.putSerializable("select_list", list);
                    // Passes the sum from the last refreshTotals, so it matches the total shown on
                    // screen, not a recomputed value.
                    b.putDouble("total_price",totalPrice);
                    it.putExtras(b);
                    startActivity(it);
                }else {
                    ProtocolMessages.showToast(ShopCareActivity.this, "请选择要结算的商品");
                }
                break;
        }
    }

    @Override
    public void onItemCheckChanged(Object obj, boolean checked) {
       // Keeps the row's check flag and dataOrderList in step; unticking removes the same object
       // from the selection.
       if(obj instanceof CartDataInfo.ServiceData){
           CartDataInfo.ServiceData serviceData = (CartDataInfo.ServiceData)obj;
           serviceData.setIsCheck(checked);
            if(checked){
               dataOrderList.add(serviceData);
           }else{
               dataOrderList.remove(serviceData);
           }
       }else if(obj instanceof CartDataInfo.ProData){
           CartDataInfo.ProData proData = (CartDataInfo.ProData)obj;
           proData.setIsCheck(checked);
            if(checked){
               dataOrderList.add(proData);
           }else{
               dataOrderList.remove(proData);
           }
       }
        cartAdapter.notifyDataSetChanged();
        // Called after the flags change so that totals and the select-all box reflect the new
        // selection.
        refreshTotals();
    }

    //删除购物车提示
    @Override
    public void onItemDelete(Object obj) {
        // The item is kept so that, when the delete succeeds, case 2 can remove exactly this
        // object from both lists.
        deleteCartItem = obj;
        if(obj instanceof CartDataInfo.ServiceData){
            CartDataInfo.ServiceData serviceData = (CartDataInfo.ServiceData)obj;
            deleteCartId = serviceData.getId();
        }else if(obj instanceof CartDataInfo.ProData){
            CartDataInfo.ProData proData = (CartDataInfo.ProData)obj;
            deleteCartId = proData.getId();
        }
        //提示删除数据
        if(deleteCartId>0){
            final MessageDialog dialog = new MessageDialog();
            dialog.showConfirmDialog(ShopCareActivity.this, getText(R.string.dialog_hint).toString(),
                    "是否删除?",
                    getText(R.string.cancel).toString(),
                    getText(R.string.ok).toString(), new View.OnClickListener() {
                        @Override
                        public void onClick(View midiaView) {
                            dialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View midiaView) {
                            dialog.dismiss();
                            Map<String, String> param = new HashMap<>();
                            param.put("cid", String.valueOf(deleteCartId));
                            Map<String, String> urlMap = new HashMap<>();
                            urlMap.put("url", "http://api.shop.example/cart/delete.html");
                            new HttpTask(cartHandler, 2).execute(urlMap, param);
                        }
                    });
        }else{
            ProtocolMessages.showToast(ShopCareActivity.this, "cart id error");
        }
    }
    /**
     * Handles replies by request code: 1 loads the cart, 2 deletes one line, 3 changes a quantity,
     * 4 deletes the ticked lines. A null msg.obj shows a system-error toast, and status "0" means
     * success.
     */
    public Handler cartHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: //获取购物车列表
                    // Both lists are emptied first, so any non-success status leaves them empty
                    // and the badge count below becomes 0.
                    serviceList.clear();
                    proList.clear();
                    if (null != msg.obj) {
                        Log.i("order_test", "cart list is \n"+msg.obj.toString());
                        Gson gson = new Gson();
                        GsonResultBean objectBean = gson.fromJson(msg.obj.toString(),  new TypeToken<GsonResultBean<CartDataInfo>>() {}.getType());
                        String key = objectBean.getStatus();
                        if ("0".equals(key)) {
                            serviceList = ((CartDataInfo)objectBean.getData()).getServicedata();
                            proList = ((CartDataInfo)objectBean.getData()).getProsdata();
                            // Publishes the loaded lists and, further down, the line count through
                            // static fields of MainActivity for use outside this screen.
                            MainActivity.serviceDataList = serviceList;
                            MainActivity.proDataList = proList;
                            // Services are added before products, which sets the row order in the
                            // adapter.
                            dataList.addAll(serviceList);
                            dataList.addAll(proList);
                            cartAdapter.notifyDataSetChanged();
                        } else if ("-1".equals(key)) {
                            ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.platform_error));
                        } else if ("-2".equals(key)) {
                            ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.cart_list_is_empty));
                        } else if ("-3".equals(key)) {
                            ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.the_token_overdue_invalid));
                        } else if ("-4".equals(key)) {
                            ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.not_login));
                        }

                        // the cart badge counts the lines read (none when the cart is empty)
                        MainActivity.cartCount = serviceList.size() + proList.size();
                    } else {
                        ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.sys_err));
                    }
                    break;
                case 3: //修改商品数量
                   // The progress dialog is dismissed on any reply, success or not, before the
                   // status is checked.
                   if(myProgressDialog!=null&&myProgressDialog.isShowing()){
                       myProgressDialog.dismiss();
                       myProgressDialog = null;
                   }
                    if (null != msg.obj) {
                        Gson gson = new Gson();
                        GsonResultBean objectBean = gson.fromJson(msg.obj.toString(),  new TypeToken<GsonResultBean<String>>() {}.getType());
                        String key = objectBean.getStatus();
                        // Success ("0") needs no UI work because the row already shows the new
                        // quantity.
                        if ("-1".equals(key)) {
                            ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.platform_error));
                        } else if ("-2".equals(key)) {
                            ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.update_cart_faild));
                        }
                    } else {
                        ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.sys_err));
                    }
                    break;
                case 2: //删除单个商品
                    if (null != msg.obj) {
                        Gson gson = new Gson();
                        GsonResultBean objectBean = gson.fromJson(msg.obj.toString(),  new TypeToken<GsonResultBean<String>>() {}.getType());
                        String key = objectBean.getStatus();
                        if ("0".equals(key)) {
                            ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.host_delete_success));
                            deleteCartId = 0;
                            // Removes by object, so the ticked copy in dataOrderList is removed as
                            // well when present, and the totals are recomputed.
                            dataList.remove(deleteCartItem);
                            if(dataOrderList.contains(deleteCartItem)){
                                dataOrderList.remove(deleteCartItem);
                            }
                            cartAdapter.notifyDataSetChanged();
                            refreshTotals();
                        } else if ("-1".equals(key)) {
                            ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.platform_error));
                        } else if ("-2".equals(key)) {
                            ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.delete_cart_fail));
                        }
                    } else {
                        ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.sys_err));
                    }
                    break;
                case 4: //删除已选商品
                    if (null != msg.obj) {
                        Gson gson = new Gson();
                        GsonResultBean objectBean = gson.fromJson(msg.obj.toString(),  new TypeToken<GsonResultBean<String>>() {}.getType());
                        String key = objectBean.getStatus();
                        if ("0".equals(key)) {
                            ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.host_delete_success));
                            // Removes every ticked line from the adapter list and then empties the
                            // selection, leaving the totals at zero.
                            dataList.removeAll(dataOrderList);
                            dataOrderList.clear();
                            cartAdapter.notifyDataSetChanged();
                            refreshTotals();
                        } else if ("-1".equals(key)) {
                            ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.platform_error));
                        } else if ("-2".equals(key)) {
                            ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.device_password_invalid));
                        }
                    } else {
                        ProtocolMessages.showToast(ShopCareActivity.this, getString(R.string.sys_err));
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Sums price × quantity over the ticked lines, using pronum for services and cnt for products.
     * For example, a service at 12.5 × 2 and a product at 3.0 × 1 give totalPrice 28.0 and
     * totalNum 3, shown as "去结算(3)" and "合计: 28.00".
     */
    public void refreshTotals() {
        totalPrice = 0;
        totalNum=0;
        checkedProSize = dataOrderList.size();
        for (Object obj : dataOrderList) {
            if(obj instanceof CartDataInfo.ServiceData){
                CartDataInfo.ServiceData serviceData = (CartDataInfo.ServiceData)obj;
                totalPrice += (serviceData.getPrice()*serviceData.getPronum());
                totalNum=totalNum+serviceData.getPronum();
            }else if(obj instanceof CartDataInfo.ProData){
                CartDataInfo.ProData proData = (CartDataInfo.ProData)obj;
                totalPrice += (proData.getPrice()*proData.getCnt());
                totalNum=totalNum+proData.getCnt();
            }
        }
        checkoutButton.setText("去结算("+totalNum+")");
        totalPriceView.setText("合计: " + priceFormat.format(totalPrice));
        // With two or more lines ticked, the delete button becomes clickable and highlighted; with
        // zero or one, it is disabled, shown in gray and the divider returns.
        if (checkedProSize > 1) {
            dividerLine.setVisibility(View.GONE);
            deleteButton.setClickable(true);
            deleteButton.setBackgroundResource(R.drawable.add_shop_car_selector);
            deleteButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            dividerLine.setVisibility(View.VISIBLE);
            deleteButton.setClickable(false);
            deleteButton.setBackgroundColor(getResources().getColor(R.color.white));
            deleteButton.setTextColor(getResources().getColor(R.color.province_line_border));
        }
        // The listener is detached while the box is set; otherwise setChecked would call
        // onCheckedChanged, which would rebuild the selection and call this method again.
        selectAllBox.setOnCheckedChangeListener(null);
        // Checked only when every line is ticked and there is at least one: 3 of 3 ticked checks
        // the box, 2 of 3 or an empty cart unchecks it.
        if (checkedProSize == dataList.size() && checkedProSize > 0) {
            selectAllBox.setChecked(true);
        } else {
            selectAllBox.setChecked(false);
        }
        selectAllBox.setOnCheckedChangeListener(ShopCareActivity.this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Does nothing on an empty cart. Otherwise the selection is rebuilt as all lines or none,
        // and each row's flag is set to match.
        if (dataList.size() > 0) {
            dataOrderList.clear();
            if (isChecked) {
                dataOrderList.addAll(dataList);
            }

            for (Object obj : dataList) {
                if (obj instanceof CartDataInfo.ServiceData) {
                    CartDataInfo.ServiceData serviceData = (CartDataInfo.ServiceData)obj;
                    serviceData.setIsCheck(isChecked);
                } else {
                    CartDataInfo.ProData proData = (CartDataInfo.ProData)obj;
                    proData.setIsCheck(isChecked);
                }
            }
            cartAdapter.notifyDataSetChanged();
            refreshTotals();
        }
    }

}
