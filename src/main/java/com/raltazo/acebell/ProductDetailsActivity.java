/*
 * Shows one product's detail page: it fetches the product record, banner images and detail images,
 * then lets the user pick a quantity, colour and delivery address, add the item to the cart or go
 * straight to order submission. Every network request is an HttpTask given the shared handler and
 * a request code (1 banner, 2 detail images, 4 cart add, 5 cart update, 6 product), and
 * handleMessage dispatches on that code to parse the JSON reply with Gson. onCreate must call
 * initViews before initToolbar and the first product load, because those steps use the views and
 * the image adapter it sets up. Cart and address data are read from static lists on MainActivity,
 * and the cart badge mirrors MainActivity.cartCount.
 */
package com.raltazo.acebell;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.flyco.banner.widget.Banner.base.BaseBanner;
import com.google.gson.Gson;
import com.raltazo.acebell.adapter.SimpleImageBanner;
import com.raltazo.acebell.bean.AddressBean;
import com.raltazo.acebell.bean.BannerItem;
import com.raltazo.acebell.bean.CartDataInfo;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.ProductInfo;
import com.raltazo.acebell.bean.ShopCarBean;
import com.raltazo.acebell.ui.ScrollViewWithListView;
import com.raltazo.acebell.wxapi.WXPayEntryActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.AddressAdapter2;
import app.ui.BannerAdapter;
import app.ui.CountdownProgressDialog;

import app.util.ProtocolMessages;

import app.codec.AppUtils;
import app.codec.LanguageUtil;

import com.bumptech.glide.Glide;

import app.net.HttpTask;

import com.google.gson.reflect.TypeToken;

public class ProductDetailsActivity extends BaseShareActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private SimpleImageBanner banner;
    private ScrollViewWithListView imageList;

    private TextView hostNameView, titleView;
    private TextView priceView;
    private TextView yixuanProductView;
    private TextView productNameView;
    private TextView buyNumberView;
    private TextView sellDateView;
    private TextView brandView;
    private TextView placeView;
    private TextView useForView;
    private TextView productNoView;
    private TextView useTimeView;
    private TextView weightView;
    private TextView zuheView;
    private TextView phoneNameView;
    private TextView addressView;
    private TextView addToShopCarView;
    private TextView buyNowView;

    private ImageButton minusButton;
    private ImageButton addButton;
    private ImageButton selectColorButton;
    private ImageButton changeAddressButton;
    private ImageButton shopCareButton;

    // popupwidow begin
    private LinearLayout maskLayout;
    private RelativeLayout colorPopupView;
    private PopupWindow colorPopup;
    private RelativeLayout addressPopupView;
    private PopupWindow addressPopup;

    private ImageView popProductImage;
    private ImageButton popCancelButton;
    private TextView popPriceView, popLeftView, popNoView;
    //end

    private TextView pointView;
    /**
     * Index into product.getKindColorList() of the colour chip the user tapped; -1 means no chip
     * was tapped, so cart actions use productId instead of a colour variant's id.
     */
    public int selectedColorIndex = -1;
    private ProductInfo product;
    /**
     * Id from the launching intent's "pid" extra; it is the id used for banner and detail-image
     * requests even after a colour variant is loaded.
     */
    private int productId;
    private DisplayMetrics displayMetrics;

    /**
     * Filled by the banner reply (code 1) and also read by bindProductInfo for the popup thumbnail
     * and by the buy-now action for the item image, so it may still be empty when those run.
     */
    private List<BannerItem> bannerItems = new ArrayList<>();

    private BannerAdapter imageAdapter;
    /**
     * The same list instance is handed to imageAdapter in initToolbar, so appending here and
     * calling notifyDataSetChanged is enough to show new detail images.
     */
    private List<BannerItem> imageItems = new ArrayList<>();
    /**
     * Set by each request that shows a progress dialog and cleared when the matching reply (codes
     * 4, 5, 6) dismisses it.
     */
    private CountdownProgressDialog loadingDialog;
    private AddressAdapter2 addressAdapter;
    /**
     * Stock left for the loaded product; the plus button refuses to raise quantity once it equals
     * this value.
     */
    private int leftCount;
    /**
     * Static, so the chosen quantity is shared by every instance of this screen; onDestroy puts it
     * back to 1.
     */
    private static int quantity = 1;
    /**
     * Static id of the cart line this product maps to, taken from an add reply or from an existing
     * cart line found in addProductToCart.
     */
    private static int cartId;
    /**
     * Created on the main thread with the no-argument constructor, so every reply message is
     * handled on the UI thread and may touch views directly. msg.obj carries the raw reply body; a
     * null obj is treated as a system error in the cart and product cases.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 4://add cart
                    // Cart add and update both show a progress dialog first, so it is closed here
                    // whatever the reply says.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (msg.obj != null) {
                        GsonResultBean<String> result = new Gson().fromJson(
                                msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {}.getType());
                        String resultCode = result.getStatus();
                        // Status "0" means the server created a new cart line, so the shared cart
                        // count goes up by one and the badge is shown with the new value.
                        if ("0".equals(resultCode)) {
                            ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.add_success));
                            pointView.setVisibility(View.VISIBLE);
                            // a new line in the cart
                            MainActivity.cartCount++;
                            pointView.setText(MainActivity.cartCount + "");
                            // For an add, the reply's data field holds the new cart line id as a
                            // decimal string; parseInt throws if it is not a number.
                            cartId = Integer.parseInt(result.getData());
                        } else if ("-1".equals(resultCode)) {
                            ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.platform_error));
                        } else if ("-2".equals(resultCode)) {
                            ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.add_cart_fail));
                        }else if ("-3".equals(resultCode)) {
                            ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.the_token_overdue_invalid));
                        }else if ("-4".equals(resultCode)) {
                            ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.not_login));
                        }
                    } else {
                        ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.sys_err));
                    }
                    break;
                case 5://update cart
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (msg.obj != null) {
                        GsonResultBean<String> result = new Gson().fromJson(
                                msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {}.getType());
                        String resultCode = result.getStatus();
                        // An update changes the count of a line that already exists, so the badge
                        // is refreshed but MainActivity.cartCount is not incremented.
                        if ("0".equals(resultCode)) {
                            ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.add_success));
                            pointView.setVisibility(View.VISIBLE);
                            pointView.setText(MainActivity.cartCount + "");
                        } else if ("-1".equals(resultCode)) {
                            ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.platform_error));
                        } else if ("-2".equals(resultCode)) {
                            ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.update_cart_faild));
                        }
                    } else {
                        ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.sys_err));
                    }
                    break;
                case 1://图片
                    if (msg.obj != null) {
                        GsonResultBean<List<Map<String, String>>> result = new Gson().fromJson(
                                msg.obj.toString(), new TypeToken<GsonResultBean<List<Map<String, String>>>>() {}.getType());
                        String resultCode = result.getStatus();
                        if ("0".equals(resultCode)) {
                            List<Map<String, String>> listMap = result.getData();
                            if (listMap != null && listMap.size() > 0) {
                                for (Map<String, String> map : listMap) {
                                    BannerItem item = new BannerItem();
                                    // Each reply entry gives a relative "imgpath"; the server's
                                    // image root is prepended to make a loadable URL.
                                    item.imgUrl = "http://api.store.example/" + map.get("imgpath");
                                    bannerItems.add(item);
                                }
                                if (bannerItems != null) {
                                    // setSource returns the banner itself, so startScroll begins
                                    // auto-scrolling the same widget; the click listener does
                                    // nothing on tap.
                                    SimpleImageBanner simpleBanner = banner.setSource(bannerItems);
                                    simpleBanner.startScroll();
                                    banner.setOnItemClickL(new BaseBanner.OnItemClickL() {
                                        @Override
                                        public void onItemClick(int position) {
                                        }
                                    });
                                }
                            } else {
                                if ("-1".equals(resultCode)) {
                                    ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.platform_error));
                                } else if ("-2".equals(resultCode)) {
                                    ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.pro_images_is_empty_or_not_upload_yet));
                                }
                            }
                        }
                    }
                    break;
                case 2://详情图片
                    if (msg.obj != null) {
                        GsonResultBean<List<Map<String, String>>> imageListResult = new Gson().fromJson(
                                msg.obj.toString(), new TypeToken<GsonResultBean<List<Map<String, String>>>>() {}.getType());
                        String resultCode = imageListResult.getStatus();
                        if ("0".equals(resultCode)) {
                            List<Map<String, String>> listMap = imageListResult.getData();
                            if (listMap != null && listMap.size() > 0) {
                                for (Map<String, String> map : listMap) {
                                    BannerItem item = new BannerItem();
                                    item.imgUrl = "http://api.store.example/" + map.get("imgpath");
                                    imageItems.add(item);
                                }
                                // Detail images only need a list refresh because the adapter
                                // already holds imageItems.
                                imageAdapter.notifyDataSetChanged();
                            } else {
                                // When the list is missing or empty, the error text sent by the
                                // server is shown as it is.
                                ProtocolMessages.showToast(ProductDetailsActivity.this, imageListResult.getError());
                            }
                        }
                    }
                    break;
                case 6://product
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (msg.obj != null) {
                        GsonResultBean<ProductInfo> result = new Gson().fromJson(
                                msg.obj.toString(), new TypeToken<GsonResultBean<ProductInfo>>() {}.getType());
                        String resultCode = result.getStatus();
                        // A successful product reply replaces the current product, which is how
                        // both the first load and a colour switch update the page.
                        if ("0".equals(resultCode)) {
                            product = result.getData();
                            bindProductInfo();
                        } else {
                            if ("-1".equals(resultCode)) {
                                ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.platform_error));
                            } else if ("-2".equals(resultCode)) {
                                ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.product_is_empty_or_pro_id_error));
                            }
                        }
                    } else {
                        ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.sys_err));
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Shows a non-cancelable loading dialog and requests the product record for the given id; the
     * reply comes back through handler code 6, which dismisses the dialog and calls
     * bindProductInfo.
     */
    private void loadProductInfo(int id) {
        loadingDialog = new CountdownProgressDialog(this, "Loading...", false);
        loadingDialog.show();
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("pid", id + "");
        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "http://api.store.example/prod/info.html");
        new HttpTask(handler, 6).execute(new Map[]{urlMap, paramMap});

    }

    /**
     * Requests banner images of type "5" for productId; the reply arrives as handler code 1.
     */
    private void loadBannerImages() {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("pid", productId + "");
        paramMap.put("type", "5");
        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "http://api.store.example/prod/image.html");
        new HttpTask(handler, 1).execute(new Map[]{urlMap, paramMap});
    }

    /**
     * Same image request as loadBannerImages but with type "6", giving the long detail images; the
     * reply arrives as handler code 2.
     */
    private void loadDetailImages() {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("pid", productId + "");
        paramMap.put("type", "6");
        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "http://api.store.example/prod/image.html");
        new HttpTask(handler, 2).execute(new Map[]{urlMap, paramMap});
    }

    /**
     * Posts a new cart line for the product with the given count and the saved login token;
     * handler code 4 handles the reply, including the token-expired and not-logged-in statuses.
     */
    public void addToCart(String count, int pid) {
        String token = AppUtils.getStringPref(ProductDetailsActivity.this, "token");
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("pid", pid + "");
        paramMap.put("num", count);
        paramMap.put("token", token);
        paramMap.put("type", "0");//0 产品
        paramMap.put("did", "");
        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "https://api.store.example/cart/add.html");
        new HttpTask(handler, 4).execute(new Map[]{urlMap, paramMap});
    }

    /**
     * Chooses between creating and updating a cart line. The loading dialog shown here is
     * dismissed by handler code 4 or 5.
     */
    public void addProductToCart(int pid) {
        loadingDialog = new CountdownProgressDialog(ProductDetailsActivity.this, getString(R.string.dialog_loading), false);
        loadingDialog.show();
        // Looks for an existing product-type line with this pid in MainActivity.proDataList; when
        // none is found, a new line is added with the current quantity.
        CartDataInfo.ProData findOne = findCartItem(pid, "0");
        if (findOne == null) {
            addToCart(String.valueOf(quantity),pid);
        } else {
            // An existing line is reused: its id is kept in cartId, its local count goes up by
            // one, and an update request is sent with the current quantity.
            cartId = findOne.getId();
            findOne.setCnt(findOne.getCnt() + 1);
            updateCart(String.valueOf(quantity), findOne.getId());
        }
    }

    /**
     * Binds every view and click listener and builds both popups; initToolbar, bindProductInfo and
     * the popup methods all assume this has run first.
     */
    public void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        banner = (SimpleImageBanner) findViewById(R.id.sib_banner);
        imageList = (ScrollViewWithListView) findViewById(R.id.ls_image);

        hostNameView = (TextView) findViewById(R.id.tv_host_name);
        priceView = (TextView) findViewById(R.id.tv_product_price);
        yixuanProductView = (TextView) findViewById(R.id.tv_yixuan_product);
        buyNumberView = (TextView) findViewById(R.id.tv_buy_number);
        productNameView = (TextView) findViewById(R.id.tv_product_name);
        sellDateView = (TextView) findViewById(R.id.tv_sellDate);
        useForView = (TextView) findViewById(R.id.tv_use_place);
        placeView = (TextView) findViewById(R.id.tv_place);
        brandView = (TextView) findViewById(R.id.tv_brand);
        productNoView = (TextView) findViewById(R.id.tv_no);
        useTimeView = (TextView) findViewById(R.id.tv_use_time);
        zuheView = (TextView) findViewById(R.id.tv_zuhe);
        phoneNameView = (TextView) findViewById(R.id.tv__name_phone);
        addressView = (TextView) findViewById(R.id.tv_shouhuo_address);
        weightView = (TextView) findViewById(R.id.tv_weight);
        addToShopCarView = (TextView) findViewById(R.id.tv_add_to_shop_car);
        buyNowView = (TextView) findViewById(R.id.tv_immediately_buy);
        pointView = (TextView) findViewById(R.id.tv_point);
        addToShopCarView.setOnClickListener(this);
        buyNowView.setOnClickListener(this);


        minusButton = (ImageButton) findViewById(R.id.ibtn_jian);
        addButton = (ImageButton) findViewById(R.id.ibtn_add);
        selectColorButton = (ImageButton) findViewById(R.id.ibtn_select_color);
        changeAddressButton = (ImageButton) findViewById(R.id.ibtn_change_address);
        shopCareButton = (ImageButton) findViewById(R.id.ibtn_shop_care);

        minusButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        selectColorButton.setOnClickListener(this);
        changeAddressButton.setOnClickListener(this);
        shopCareButton.setOnClickListener(this);

        maskLayout = (LinearLayout) findViewById(R.id.ll_mask);

        // Both popups are inflated once here and reused on each show, so the popup child views
        // found below stay valid for the life of the activity.
        colorPopupView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.popwindow_color, null);
        colorPopup = new PopupWindow(colorPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        addressPopupView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.popwindow_address, null);
        addressPopup = new PopupWindow(addressPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popProductImage = (ImageView) colorPopupView.findViewById(R.id.iv_product);
        popCancelButton = (ImageButton) colorPopupView.findViewById(R.id.ibtn_cancle);
        popPriceView = (TextView) colorPopupView.findViewById(R.id.tv_pop_price);
        popLeftView = (TextView) colorPopupView.findViewById(R.id.tv_pop_left);
        popNoView = (TextView) colorPopupView.findViewById(R.id.tv_pop_no);


    }

    /**
     * Sends the given count for an existing cart line id; handler code 5 handles the reply.
     */
    public void updateCart(String count, int cartId) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("cid", String.valueOf(cartId));
        paramMap.put("num", count);
        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "http://api.store.example/cart/update.html");
        new HttpTask(handler, 5).execute(new Map[]{urlMap, paramMap});
    }

    /**
     * Starts the image requests, fills in the default address and title, sets up the toolbar with
     * a back button that finishes the activity, and attaches the detail-image adapter.
     */
    public void initToolbar() {
        // The two image requests are started from a worker thread; their replies still reach the
        // main-thread handler.
        new Thread(){
            @Override
            public void run() {
                loadBannerImages();
                loadDetailImages();
                super.run();
            }
        }.start();


        // Needs phoneNameView and addressView, so it depends on initViews having run.
        loadDefaultAddress();
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.product_title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imageList.setFocusable(false);
        // imageAdapter must exist before a code 2 reply arrives, since that case calls
        // notifyDataSetChanged on it.
        imageAdapter = new BannerAdapter(ProductDetailsActivity.this, imageItems);
        imageList.setAdapter(imageAdapter);
    }

    /**
     * Copies the loaded product into the page and the colour popup. It runs on every code 6 reply,
     * so it also refreshes the page after a colour variant is loaded.
     */
    public void bindProductInfo() {
        leftCount = product.getProleftcnt();
        String hostNameStr = "[" + product.getProname() + "]" + product.getProname();
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(hostNameStr);
        // The colour span covers the bracketed name at the start: for a name "Lamp" the end is 4 +
        // 2 = 6, covering the six characters "[Lamp]".
        spanBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_red_theme_us)), 0, product.getProname().length() + 2, 33);
        hostNameView.setText(spanBuilder);
        String param = product.getProparams();
        // proparams holds a JSON object; the keys read below (sellDate, brand, place, usefor,
        // usetime, weight) give the spec rows, and a missing key yields a null value for that row.
        Map<String, String> params = new Gson().fromJson(param, Map.class);
        sellDateView.setText(params.get("sellDate"));
        brandView.setText(params.get("brand"));
        placeView.setText(params.get("place"));
        useForView.setText(params.get("usefor"));
        productNoView.setText(product.getProno());
        useTimeView.setText(params.get("usetime"));
        weightView.setText(params.get("weight"));
        productNameView.setText(product.getProname());
        priceView.setText(getString(R.string.price_unit) +product.getProprice());
        yixuanProductView.setText(product.getProname());
        buyNumberView.setText(String.valueOf(quantity));
        // Product type 0, 1 and 2 pick the normal, combined and hot labels; any other value leaves
        // the label as it was.
        if (product.getProtype() == 0) {
            zuheView.setText(R.string.product_normal);
        } else if (product.getProtype() == 1) {
            zuheView.setText(R.string.product_combin);
        } else if (product.getProtype() == 2) {
            zuheView.setText(R.string.product_hot);
        }
        // The badge is hidden when the shared cart count is zero and otherwise shows that count.
        if(MainActivity.cartCount==0){
            pointView.setVisibility(View.GONE);
        }else {
            pointView.setText(String.valueOf(MainActivity.cartCount));
        }
        popPriceView.setText(getString(R.string.price_unit) +product.getProprice());
        popLeftView.setText(getString(R.string.product_left) + product.getProleftcnt() + getString(R.string.product_jian));
        popNoView.setText(getString(R.string.product_no) + product.getProno());
        // Scales a 300 px thumbnail to the screen width against a 1080 px baseline using integer
        // division, so a 720 px wide screen gives 300 * 720 / 1080 = 200 px.
        int width = 300 * displayMetrics.widthPixels / 1080;
        // banner images load separately and may not have arrived yet
        if (!bannerItems.isEmpty() && bannerItems.get(0).imgUrl != null) {
            Glide.with(this).asBitmap()
                    .load(bannerItems.get(0).imgUrl)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(width, width)
                    .placeholder(R.mipmap.shop_car_default)//default
                    .into(popProductImage);
        }

    }

    /**
     * Walks MainActivity.proDataList, skipping any line whose type is not "0", and returns the
     * first line whose pid matches, or null when there is none.
     */
    public CartDataInfo.ProData findCartItem(int pid, String type) {
        List<CartDataInfo.ProData> proList = MainActivity.proDataList;
        for (CartDataInfo.ProData cartItem : proList) {
            if (!cartItem.getType().equals("0"))
                continue;
            if (cartItem.getPid() == pid) {
                return cartItem;
            }
        }
        return null;
    }

    /**
     * Writes name, phone and address from MainActivity.addressList for each entry whose isDefault
     * is 0, so if several match the last one is shown; with no match the views keep their layout
     * text.
     */
    public void loadDefaultAddress() {
        List<AddressBean> defaultAddress = MainActivity.addressList;
        for (AddressBean bean : defaultAddress) {
            if (bean.getIsDefault() == 0) {
                phoneNameView.setText(bean.getReceiptName() + "   " + bean.getReceiptPhone());
                addressView.setText(bean.getAddress());
            }
        }
    }

    //address popupwidow
    public void showAddressPopup() {
        // The mask layer dims the page while a popup is open; every path that closes a popup hides
        // it again.
        maskLayout.setVisibility(View.VISIBLE);
        addressPopup.setBackgroundDrawable(new BitmapDrawable());
        popCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maskLayout.setVisibility(View.GONE);
                if (colorPopup.isShowing()) {
                    maskLayout.setVisibility(View.INVISIBLE);
                    colorPopup.dismiss();
                }
            }
        });
        ListView addressListView = (ListView) addressPopupView.findViewById(R.id.ls_address);

        // The adapter is built once over MainActivity.addressList and reused; picking an address
        // closes the popup and writes the choice into the page only, not back to the list.
        if (null == addressAdapter) {
            addressAdapter = new AddressAdapter2(this, MainActivity.addressList) {
                @Override
                protected void onAddressSelected(String name, String address, int defaultAddressIndex) {
                    maskLayout.setVisibility(View.GONE);
                    addressPopup.dismiss();
                    phoneNameView.setText(name);
                    addressView.setText(address);

                }
            };
        }
        addressListView.setAdapter(addressAdapter);

        addressPopup.setFocusable(false);
        addressPopup.setAnimationStyle(R.style.PopupAnimation);
        // Anchored to the decor view at the bottom, lifted by the navigation bar height so the
        // popup sits above it.
        addressPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.RIGHT, 0, AppUtils.getNavigationBarHeight(this));
    }

    //color popupwidow
    public void showColorPopup() {
        // Needs a loaded product, which onClick ensures before calling it. Each call refreshes the
        // popup text and rebuilds the colour chips from product.getKindColorList().
        maskLayout.setVisibility(View.VISIBLE);
        colorPopup.setBackgroundDrawable(new BitmapDrawable());
        popCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maskLayout.setVisibility(View.GONE);
                if (colorPopup.isShowing()) {
                    maskLayout.setVisibility(View.INVISIBLE);
                    colorPopup.dismiss();
                }
            }
        });
        // The product may have changed since bindProductInfo ran (a colour switch reloads it), so
        // price, stock and number are written again here.
        popPriceView.setText(getString(R.string.price_unit) +product.getProprice());
        popLeftView.setText(getString(R.string.product_left) + product.getProleftcnt() + getString(R.string.product_jian));
        popNoView.setText(getString(R.string.product_no) + product.getProno());
        TextView popaddToShopCar = (TextView) colorPopupView.findViewById(R.id.tv_pop_add_to_car);
        popaddToShopCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the tapped colour variant's product id when one was chosen, otherwise
                // productId, then closes the popup.
                if (selectedColorIndex == -1) {
                    addProductToCart(productId);
                } else {
                    addProductToCart(Integer.parseInt(product.getKindColorList().get(selectedColorIndex).getProid()));
                }
                maskLayout.setVisibility(View.GONE);
                colorPopup.dismiss();
            }
        });

        final LinearLayout colorContainer = (LinearLayout) colorPopupView.findViewById(R.id.ll_color);
        // Chips are rebuilt on every show; clearing first keeps each child index equal to its list
        // index, which the chip click handler relies on.
        colorContainer.removeAllViews();
        for (int i = 0; i < product.getKindColorList().size(); i++) {
            TextView tv = new TextView(ProductDetailsActivity.this);
            tv.setBackgroundResource(R.mipmap.color_no_select);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int layoutSize = LanguageUtil.pxToDp(this,LanguageUtil.dpToPx(this,15.0F));
            params.setMargins(layoutSize, layoutSize, layoutSize, layoutSize);
            tv.setLayoutParams(params);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(10, 10, 10, 10);
            tv.setText(MainActivity.findColorById(product.getKindColorList().get(i).getProcolorid()+""));
            // The chip whose colour id matches the loaded product's colour is drawn as selected,
            // and that variant's record is requested again.
            if (product.getProcolor() == product.getKindColorList().get(i).getProcolorid()) {
                loadProductInfo(Integer.parseInt(product.getKindColorList().get(i).getProid()));
                tv.setBackgroundResource(R.mipmap.color_select);
                tv.setTextColor(getResources().getColor(R.color.white));
            }
            final int index = i;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a chip records its index, loads that variant's product record, then
                    // repaints every chip so only the tapped one looks selected.
                    selectedColorIndex = index;
                    loadProductInfo(Integer.parseInt(product.getKindColorList().get(selectedColorIndex).getProid()));
                    for (int i = 0; i < product.getKindColorList().size(); i++) {
                        TextView tv2 = (TextView) colorContainer.getChildAt(i);
                        if (i == selectedColorIndex) {
                            tv2.setBackgroundResource(R.mipmap.color_select);
                            tv2.setTextColor(getResources().getColor(R.color.white));
                        } else {
                            tv2.setBackgroundResource(R.mipmap.color_no_select);
                            tv2.setTextColor(getResources().getColor(R.color.color_theme_black));
                        }
                    }
                }
            });
            colorContainer.addView(tv);
        }
        // Not focusable, so key events go to the activity and onKeyDown can close the popup.
        colorPopup.setFocusable(false);
        colorPopup.setAnimationStyle(R.style.PopupAnimation);
        colorPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.RIGHT, 0, AppUtils.getNavigationBarHeight(this));
    }

    @Override
    public void onClick(View v) {
        // Every button is ignored until the first product reply has set product, since each case
        // reads from it.
        if (product == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.ibtn_jian:
                // Quantity never drops below 1: from 1 the minus step gives 0, which is reset to
                // 1.
                quantity = quantity - 1;
                if (quantity == 0) {
                    quantity = 1;
                    minusButton.setImageResource(R.mipmap.detail_jian_no_select);
                } else {
                    addButton.setImageResource(R.drawable.detail_jia_select);
                }
                minusButton.setImageResource(R.drawable.detail_jian_select);
                buyNumberView.setText(String.valueOf(quantity));
                // The line price is rounded to two decimals: price 19.99 with quantity 3 gives
                // 59.97 * 100 = 5997, rounded, then divided by 100.0 to give 59.97.
                priceView.setText(getString(R.string.price_unit) + Math.round(product.getProprice() * quantity * 100) / 100.0);
                break;
            case R.id.ibtn_add:
                minusButton.setImageResource(R.drawable.detail_jian_select);
                // Quantity only rises while it is below the stock count; with 3 left and quantity
                // 3 the value stays at 3 and a no-stock message is shown.
                if (leftCount > quantity) {
                    quantity++;
                    addButton.setImageResource(R.drawable.detail_jia_select);
                    buyNumberView.setText(String.valueOf(quantity));
                    priceView.setText("￥" + Math.round(product.getProprice() * quantity * 100) / 100.0);
                } else {
                    addButton.setImageResource(R.mipmap.detail_jia__no_select);
                    ProtocolMessages.showToast(ProductDetailsActivity.this, getString(R.string.product_left_no));
                }
                break;
            case R.id.ibtn_select_color:
                // The colour and address popups are never open together; a tap while either is
                // showing does nothing.
                if (addressPopup != null && addressPopup.isShowing())
                    return;
                if (colorPopup != null && colorPopup.isShowing())
                    return;
                showColorPopup();
                break;
            case R.id.ibtn_change_address:
                if (addressPopup != null && addressPopup.isShowing())
                    return;
                if (colorPopup != null && colorPopup.isShowing())
                    return;
                showAddressPopup();
                break;
            case R.id.ibtn_shop_care:
                Intent cartIntent = new Intent(ProductDetailsActivity.this, ShopCareActivity.class);
                startActivity(cartIntent);
                break;
            case R.id.tv_add_to_shop_car:
                // Same choice as the popup's add button: the tapped colour variant's id if any,
                // otherwise productId.
                if (selectedColorIndex == -1) {
                    addProductToCart(productId);
                } else {
                    addProductToCart(Integer.parseInt(product.getKindColorList().get(selectedColorIndex).getProid()));
                }
                break;
            case R.id.tv_immediately_buy:
                // Skips the cart and sends a single-item list straight to order submission,
                // marking the payment flow with type 1.
                WXPayEntryActivity.payType = 1;
                ShopCarBean carBean = new ShopCarBean();
                carBean.setType("0");
                carBean.setName(product.getProname());
                carBean.setPid(product.getId());
                carBean.setColor(product.getProcolor());
                carBean.setCnt(buyNumberView.getText().toString());
                carBean.setPrice(product.getProprice());
                // Uses the first banner URL as the item image, or null if the banner reply has not
                // arrived yet.
                carBean.setPath(bannerItems.isEmpty() ? null : bannerItems.get(0).imgUrl);
                List<ShopCarBean> cartItem = new ArrayList<>();
                cartItem.add(carBean);
                Intent intent = new Intent(ProductDetailsActivity.this, com.raltazo.acebell.OrderTiJiaoActivity.class);
                intent.putExtra("select_list", (Serializable) cartItem);
                // Total is unit price times the shown count, so a price of 12.5 with "2" shown
                // gives 25.0; the count is parsed from the text view.
                intent.putExtra("total_price", product.getProprice() * Integer.valueOf(buyNumberView.getText().toString()));
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_product_details_desc);
        // With no "pid" extra the id falls back to 0.
        productId = getIntent().getIntExtra("pid", 0);
        initViews();
        initToolbar();
        loadProductInfo(productId);
        // Set after the product request starts; the reply is delivered later through the handler,
        // so bindProductInfo finds it set.
        displayMetrics = getResources().getDisplayMetrics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the shared static quantity so the next detail page starts at 1.
        quantity = 1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a popup is open, any key closes it and hides the mask, and the event is consumed;
        // the colour popup is checked first.
        if (colorPopup != null && colorPopup.isShowing()) {
            colorPopup.dismiss();
            maskLayout.setVisibility(View.GONE);
            return true;
        }
        if (addressPopup != null && addressPopup.isShowing()) {
            addressPopup.dismiss();
            maskLayout.setVisibility(View.GONE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_share) {
            // The share item is reported as handled here without further action in this method.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
