/*
 * Builds the order confirmation screen from the shop-cart items passed in the launching intent.
 * onCreate recomputes the total and a type flag from those items, then initviews binds the views
 * and setupbasedata fills in the default address, the total and the item list. The submit button
 * hands the total, the first item's name, the type flag and the order identifiers to
 * ZhifuActivity. The add-address row opens a bottom popup listing MainActivity.addressList. The
 * chosen address id is kept in the static addressId and the items in the static
 * alreadySelectedBeans, so both are visible to other classes and outlive this instance.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.AddressAdapter2;
import app.ui.ShopCarAdapter;

import com.raltazo.acebell.bean.AddressBean;
import com.raltazo.acebell.bean.ShopCarBean;
import com.raltazo.acebell.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.List;

import app.codec.AppUtils;
import app.codec.LanguageUtil;

public class OrderTiJiaoActivity extends AppCompatActivity implements View.OnClickListener{
    private Toolbar toolbar;
    private TextView titleView;
    private LinearLayout maskForPopUpLayout;
    private TextView nameAndPhoneView;
    private TextView addressView;
    private TextView totalPriceView;
    private TextView submitView;
    private ListView itemListView;
    private ShopCarAdapter orderAdapter;
    /**
     * Type flag sent to the payment page: "0" for regular items only, "1" for type "1" items only,
     * "-1" for both. It stays "0" when no item matches either type.
     */
    private String extraCommon = "0";
    /**
     * Replaced in onCreate by the list from the intent extras. Because it is public and static, it
     * is shared by every instance and readable from other classes.
     */
    public static List<ShopCarBean> alreadySelectedBeans = new ArrayList<ShopCarBean>();
    public double totalPrice;
    /**
     * Both fields default to "0" and are reset to "0" in onCreate when the intent carries no
     * value, so the payment intent never receives null for them.
     */
    private String orderNo ="0";
    private String order_id="0";
    private PopupWindow addressPopUpWindow;
    private LinearLayout popUpAddAddressLayout;
    private RelativeLayout addressPopUpView;
    /**
     * Holds -1 until loadDefaultAddress finds a default address or the user picks one in the
     * popup.
     */
    public static int addressId=-1;
    private AddressAdapter2 addressPopUpAdapter;

    private void initviews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = findViewById(R.id.tv_title);
        titleView.setText("填写订单");
        nameAndPhoneView = findViewById(R.id.tv__name_phone);
        addressView = findViewById(R.id.tv_shouhuo_address);
        totalPriceView = findViewById(R.id.tv_total_price);
        submitView = findViewById(R.id.tv_order_tijiao);
        submitView.setOnClickListener(this);
        itemListView= findViewById(R.id.ls_order_ti_jiao);
        maskForPopUpLayout=findViewById(R.id.ll_mask);
        popUpAddAddressLayout=findViewById(R.id.ll_add_address);
        popUpAddAddressLayout.setOnClickListener(this);
        // The popup content is inflated once with no parent and reused each time the popup is
        // shown. The window spans the full width and wraps its content height.
        addressPopUpView=(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.popwindow_address,null);
        addressPopUpWindow=new PopupWindow(addressPopUpView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    private void setupbasedata() {
        // Must run after initviews, because loadDefaultAddress writes into the name and address
        // views.
        loadDefaultAddress();
        // The total is rounded to cents and shown in its decimal form, e.g. 55.0 shows as "合计：￥55.0".
        totalPriceView.setText("合计：￥"+Math.round(totalPrice * 100) / 100.0);
        orderAdapter=new ShopCarAdapter(this,alreadySelectedBeans);
        itemListView.setAdapter(orderAdapter);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_order_tijiao:
                WXPayEntryActivity.lastResultCode = 0;
                // The total passed on is the one computed in onCreate. The product label comes
                // from the first selected item only.
                Intent intent = new Intent(this,ZhifuActivity.class);
                intent.putExtra("total_price",totalPrice);
                intent.putExtra("product",alreadySelectedBeans.get(0).getName());
                intent.putExtra("extracommonp",extraCommon);
                intent.putExtra("order_no",orderNo);
                intent.putExtra("order_id",order_id);
                startActivity(intent);
                break;
            case R.id.ll_add_address:
                // Keeps the popup from being shown a second time while it is already open.
                if (!addressPopUpWindow.isShowing()){
                    showAddressPopUpWindow();
                }
                break;
            default:
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_ti_jiao);
        Intent intent = getIntent();
        if (intent!=null){
            Bundle data = intent.getExtras();
            // Extras are read only when an intent is present. order_no and order_id fall back to
            // "0" when absent.
            alreadySelectedBeans=(List<ShopCarBean>) data.getSerializable("select_list");
            totalPrice=data.getDouble("total_price",0);
            orderNo=data.getString("order_no");
            order_id=data.getString("order_id");
            if (orderNo==null){
                orderNo="0";
            }
            if (order_id==null){
                order_id="0";
            }
        }
        // The total is rebuilt from the items themselves, replacing the total_price extra read
        // above. Type "0" items multiply price by cnt and type "1" items by pronum; for example,
        // price 12.5 with cnt "2" adds 25.0. Count strings must parse as integers or
        // Integer.parseInt throws, and items of any other type add nothing.
        totalPrice=0;
        if (alreadySelectedBeans!=null&&alreadySelectedBeans.size()>0){
            boolean containsNotBundle=false;
            boolean containsBundle=false;
            for (ShopCarBean shopCarBean:alreadySelectedBeans){
                if ("0".equals(shopCarBean.getType())){
                    totalPrice+=shopCarBean.getPrice()*Integer.parseInt(shopCarBean.getCnt());
                    containsNotBundle=true;
                }else if ("1".equals(shopCarBean.getType())){
                    totalPrice+=shopCarBean.getPrice()*Integer.parseInt(shopCarBean.getPronum());
                    containsBundle=true;
                }
            }
            // The two flags pick the type flag. If neither is set, extraCommon keeps its default
            // "0".
            if (containsNotBundle&&containsBundle){
                extraCommon="-1";//表示类型混杂
            }else if (containsNotBundle&&!containsBundle){
                extraCommon="0";
            }else if (!containsNotBundle&&containsBundle){
                extraCommon="1";
            }
        }
        // Views are bound only after the total is computed, since setupbasedata displays it.
        initviews();
        setupbasedata();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the popup is open, any key closes it and hides the mask instead of going to the
        // activity. The popup is made non-focusable, so key events arrive here.
        if (addressPopUpWindow!=null &&addressPopUpWindow.isShowing()){
            addressPopUpWindow.dismiss();
            maskForPopUpLayout.setVisibility(View.GONE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    public void loadDefaultAddress(){
        // Every address whose default flag is 0 is applied in turn, so when several match, the
        // last one in the list wins. With no match, addressId and the views stay unchanged.
        for (AddressBean addressBean:MainActivity.addressList){
            if (addressBean.getIsDefault()==0){
                addressId=addressBean.getId();
                nameAndPhoneView.setText(addressBean.getReceiptName()+"   "+addressBean.getReceiptPhone());
                addressView.setText("[默认]"+addressBean.getAddress());
            }
        }
    }

    public void showAddressPopUpWindow() {
        // The mask is shown first and hidden again by the cancel button, by picking an address, or
        // by onKeyDown.
        maskForPopUpLayout.setVisibility(View.VISIBLE);
        addressPopUpWindow.setBackgroundDrawable(new BitmapDrawable());
        ImageButton cancel = addressPopUpView.findViewById(R.id.ibtn_cancle);
        // The cancel listener is set again on each show, replacing the previous one.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maskForPopUpLayout.setVisibility(View.GONE);
                if (addressPopUpWindow.isShowing()){
                    addressPopUpWindow.dismiss();
                }
            }
        });
        ListView popUpAddressListView = addressPopUpView.findViewById(R.id.ls_address);
        // The adapter is created once and reused. Its callback stores the picked id in addressId
        // and shows the name and address text it receives.
        if (addressPopUpAdapter==null){
            addressPopUpAdapter=new AddressAdapter2(this,MainActivity.addressList) {
                @Override
                protected void onAddressSelected(String name, String address, int select_id) {
                    addressId=select_id;
                    maskForPopUpLayout.setVisibility(View.GONE);
                    addressPopUpWindow.dismiss();
                    nameAndPhoneView.setText(name);
                    addressView.setText(address);
                }
            };
        }
        popUpAddressListView.setAdapter(addressPopUpAdapter);
        addressPopUpWindow.setFocusable(false);
        addressPopUpWindow.setAnimationStyle(R.style.PopupAnimation);
        // The popup is anchored at the bottom right of the decor view and lifted by the navigation
        // bar height, so it sits above that bar.
        addressPopUpWindow.showAtLocation(getWindow().getDecorView(),Gravity.BOTTOM|Gravity.RIGHT,0,AppUtils.getNavigationBarHeight(this));
    }
}
