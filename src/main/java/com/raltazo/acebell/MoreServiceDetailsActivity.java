/*
 * Shows one purchasable service, lets the user pick a variant, a notification kind and a host
 * device, and then adds that variant to the cart or goes straight to order submission. onCreate
 * reads the launching extras, finds the service bean and starts two HTTP requests: one for the
 * service's variants and one for its detail images. Every HttpTask reply arrives at the single
 * handler, and msg.what tells them apart: 0 for variants, 1 for cart add, 2 for cart update and 3
 * for images. The popups, the shared llMask overlay and the fields selectedDetail, did, notifyType
 * and filteredDetails carry the user's choices into the cart and buy actions.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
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
import com.raltazo.acebell.bean.BannerItem;
import com.raltazo.acebell.bean.CartDataInfo;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.bean.MoreServiceBean;
import com.raltazo.acebell.bean.MoreServiceDetailBean;
import com.raltazo.acebell.bean.ServiDetailImaBean;
import com.raltazo.acebell.bean.ShopCarBean;
import com.raltazo.acebell.ui.ScrollViewWithListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.ui.ImageAdapter;
import app.ui.ServiceAdapter;

import app.codec.AppUtils;
import app.codec.LanguageUtil;

import app.util.PrefsUtil;
import app.util.ProtocolMessages;

import app.net.HttpTask;
import com.google.gson.reflect.TypeToken;

/**
 * Implements View.OnClickListener so that one onClick, switching on the view id, handles every
 * button that initViews registers with this.
 */
public class MoreServiceDetailsActivity extends BaseShareActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private SimpleImageBanner banner;
    private ScrollViewWithListView lsImage;
    private ImageAdapter imageAdapter;
    private LinearLayout llMask;
    private ImageButton ibtnCanUseTime, ibtnSelectDev, ibtnNotifyService;
    private TextView tvTitle, tvTwoName, tvTwoDesc, tvThreeName, tvThreeDesc, tvLine2;
    private RelativeLayout rlTwo;
    /**
     * serviceId comes from the "id" extra and is used only for the image request. positionType
     * comes from the "poision" extra: 0 and 1 give the storage-style rows, and 2 and 3 give the
     * notification-type rows.
     */
    private int serviceId, positionType;
    /**
     * Inflated once in initViews and reused by every showUseTimePopup call, so lvPop and
     * tvPopTitle inside it can be set up before the popup is shown.
     */
    private RelativeLayout useTimePopupView;
    private PopupWindow useTimePopup;
    /**
     * Rebuilt each time a list popup opens. The anonymous callbacks call notifyDataSetChanged
     * through this field, so it must point at the adapter currently attached to lvPop.
     */
    private ServiceAdapter adapter;
    private MoreServiceBean serviceBean;
    /**
     * Replaced as a whole by handler case 0. While it is empty, the loop in filterByValidity never
     * runs and returns an empty list.
     */
    private List<MoreServiceDetailBean> serviceDetails = new ArrayList<MoreServiceDetailBean>();
    /**
     * Given to ImageAdapter at setup; handler case 3 replaces this field and passes the new list
     * through setItems.
     */
    private List<ServiDetailImaBean> detailImages = new ArrayList<ServiDetailImaBean>();
    private CountdownProgressDialog loadingDialog;
    private ListView lvPop;
    private TextView tvPopTitle, tvAddToShopCar, tvImmediatelyBuy, tvSelectedHost, tvDesc, tvProductPrice;
    /**
     * The variant that add-to-cart and buy-now use. It is null until showServiceInfo runs, and
     * afterwards it is changed by popup row clicks.
     */
    public MoreServiceDetailBean selectedDetail;
    private RelativeLayout rlMessage, rlVoice, rlNotifyRoot;
    private ImageView ivMessage, ivVoice;
    private PopupWindow notifyPopup;
    private TextView tvMsgNotify, tvRedHint, tvMsgNotify2, tvRedHint2;
    // "a": message notification, "b": voice notification
    private String notifyType = "a";
    /**
     * The variants whose vilidetime matches the current notify type. It is null until first built,
     * and each rebuild replaces it with a new list from filterByValidity.
     */
    private List<MoreServiceDetailBean> filteredDetails;
    /**
     * Position clicked in the most recent variant popup. filterByValidity reads it as an index
     * into serviceDetails to decide which items are marked checked. It starts at 0.
     */
    private int selectedIndex;
    /**
     * Cart line id, taken from an existing cart entry in addToCart or from the server's data
     * string after a successful add.
     */
    private int cartId;
    /**
     * Count of successful cart requests made from this screen, shown in the tvPoint badge. It is 0
     * when initViews runs, so the badge starts hidden.
     */
    private int cartCount;
    private TextView tvPoint;
    private ImageButton ibtnShopCart;
    /**
     * Device id of the chosen host. It defaults to the first host device, is changed by the host
     * popup, and is sent with cart adds and placed in the buy-now bean. It stays null when there
     * is no host device.
     */
    public String did;
    /**
     * First image of type "5" from the image reply. It supplies the banner URL and the image path
     * for buy-now, and it stays null if the reply has no such image.
     */
    private ServiDetailImaBean bannerImage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_more_service_details);
        Intent intent = getIntent();
        // Missing extras fall back to 0, which selects the first layout branch below.
        serviceId = intent.getIntExtra("id", 0);
        positionType = intent.getIntExtra("poision", 0);
        // Lines that follow use serviceBean without a null check, so the "bean_no" extra must
        // match a service that MainActivity can find.
        serviceBean = MainActivity.findMoreServiceByNo(intent.getStringExtra("bean_no"));
        // Must run before initToolbarAndBanner, which uses toolbar, banner, lsImage and tvDesc
        // bound here.
        initViews();
        initToolbarAndBanner();
        tvTitle.setText(serviceBean.getName());
        // Cases 0 and 1 do the same thing, and so do cases 2 and 3. 0/1 hide the second row and
        // label the third as use time; 2/3 show a type row and a usage row. Any other value leaves
        // the layout defaults.
        switch (positionType) {
            case 0:
                rlTwo.setVisibility(View.GONE);
                tvLine2.setVisibility(View.GONE);
                tvThreeName.setText(R.string.service_use_time);
                break;
            case 1:
                rlTwo.setVisibility(View.GONE);
                tvLine2.setVisibility(View.GONE);
                tvThreeName.setText(R.string.service_use_time);
                break;
            case 2:
                rlTwo.setVisibility(View.VISIBLE);
                tvTwoName.setText(R.string.service_type);
                tvThreeName.setText(R.string.service_use);
                break;
            case 3:
                rlTwo.setVisibility(View.VISIBLE);
                tvTwoName.setText(R.string.service_type);
                tvThreeName.setText(R.string.service_use);
                break;
        }

        // Both requests run at the same time, so replies for what 0 and what 3 can reach the
        // handler in either order.
        loadServiceDetail();
        loadDetailImages(serviceId);
    }

    /**
     * Binds the views and registers click handlers. The popup's list and title come from the
     * separately inflated use-time layout, not from the activity layout.
     */
    public void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        banner = findViewById(R.id.sib_banner);
        lsImage = findViewById(R.id.ls_image);
        llMask = (LinearLayout) findViewById(R.id.ll_mask);
        ibtnCanUseTime = (ImageButton) findViewById(R.id.ibtn_can_use_time);
        ibtnSelectDev = (ImageButton) findViewById(R.id.ibtn_select_dev);
        ibtnNotifyService = (ImageButton) findViewById(R.id.ibtn_notofy_service);
        tvDesc = (TextView) findViewById(R.id.tv_desc);
        tvProductPrice = (TextView) findViewById(R.id.tv_product_price);
        // Inflated with no parent, so the popup view belongs to no hierarchy until a PopupWindow
        // shows it with explicit sizes.
        useTimePopupView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.popwindow_zhiji, null);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTwoName = (TextView) findViewById(R.id.tv_two_name);
        tvTwoDesc = (TextView) findViewById(R.id.tv_two_desc);
        tvThreeName = (TextView) findViewById(R.id.tv_three_name);
        tvThreeDesc = (TextView) findViewById(R.id.tv_three_desc);
        rlTwo = (RelativeLayout) findViewById(R.id.rl_two);
        tvLine2 = (TextView) findViewById(R.id.tv_line2);
        lvPop = (ListView) useTimePopupView.findViewById(R.id.lv_pop);
        tvPopTitle = (TextView) useTimePopupView.findViewById(R.id.tv_pop_title);
        tvAddToShopCar = (TextView) findViewById(R.id.tv_add_to_shop_car);
        tvAddToShopCar.setOnClickListener(this);
        tvImmediatelyBuy = (TextView) findViewById(R.id.tv_immediately_buy);
        tvSelectedHost = (TextView) findViewById(R.id.tv_yixuan_product);
        tvImmediatelyBuy.setOnClickListener(this);
        tvPoint = (TextView) findViewById(R.id.tv_point);
        ibtnCanUseTime.setOnClickListener(this);
        ibtnSelectDev.setOnClickListener(this);
        ibtnNotifyService.setOnClickListener(this);
        ibtnShopCart = (ImageButton) findViewById(R.id.ibtn_shop_care);
        ibtnShopCart.setOnClickListener(this);
        // cartCount is still 0 at this point on first creation, so the badge is hidden; a
        // successful add in the handler makes it visible again.
        if (cartCount == 0) {
            tvPoint.setVisibility(View.GONE);
        } else {
            tvPoint.setText(String.valueOf(cartCount));
        }
    }

    public void initToolbarAndBanner() {
        // An empty title keeps the toolbar from showing text, since tvTitle shows the service name
        // instead.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Banner item clicks are registered with an empty body, so tapping the banner has no
        // effect.
        banner.setOnItemClickL(new BaseBanner.OnItemClickL() {
            @Override
            public void onItemClick(int position) {
            }
        });

        // The adapter starts on the empty detailImages list; handler case 3 later supplies the
        // loaded images through setItems.
        imageAdapter = new ImageAdapter(MoreServiceDetailsActivity.this, detailImages);
        lsImage.setAdapter(imageAdapter);

        // Shows the service's own description until showServiceInfo replaces it with the first
        // variant's description.
        tvDesc.setText(serviceBean.getDes());

        // Host devices come from a static list on HostFragment. The first one is preselected and
        // its did is used for cart requests; with no devices, did stays null and a hint is shown
        // instead.
        if (HostFragment.hostDevices != null && HostFragment.hostDevices.size() > 0) {
            tvSelectedHost.setText(HostFragment.hostDevices.get(0).name);
            did = HostFragment.hostDevices.get(0).did;
        } else {
            tvSelectedHost.setText(R.string.service_no_buy_host);
        }
    }

    /**
     * Sends the stored token (empty if none) and serviceBean's id, not the serviceId extra. The
     * reply comes back as what 0.
     */
    public void loadServiceDetail() {
        String token = PrefsUtil.getString(this, "token", "");
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("token", token);
        paramMap.put("serid", String.valueOf(serviceBean.getId()));

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "https://api.vendor.example/service/info.html");

        new HttpTask(handler, 0).execute(urlMap, paramMap);
    }

    /**
     * Asks for image types "5" and "6" of the given product number. The reply comes back as what
     * 3, where type "5" becomes the banner.
     */
    public void loadDetailImages(int serviceID) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("pno", String.valueOf(serviceID));
        paramMap.put("imgtype1", "5");
        paramMap.put("imgtype2","6");

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "https://api.vendor.example/service/detailimgs.html");

        new HttpTask(handler, 3).execute(urlMap, paramMap);
    }


    /**
     * Makes the first variant the default selection, so the list must have at least one item or
     * get(0) throws. For types 0/1 with mesg "500" and vilidetime "3", the rows read "500" plus
     * the m string, and the storage prefix plus "3" plus the month string. For 2/3, vilidetime "a"
     * selects the message label and notifyType "a"; any other value selects voice and "b".
     */
    private void showServiceInfo(List<MoreServiceDetailBean> Details) {
        selectedDetail = Details.get(0);
        tvProductPrice.setText(getString(R.string.price_unit) + Details.get(0).getPrice());
        tvDesc.setText(Details.get(0).getDes());
        if (positionType == 0 || positionType == 1) {
            tvTwoDesc.setText(Details.get(0).getMesg() + getString(R.string.m));
            tvThreeDesc.setText(getString(R.string.circular_storage) + Details.get(0).getVilidetime() + getString(R.string.service_month));
        }else {
            if (Details.get(0).getVilidetime().equals("a")){
                tvTwoDesc.setText(R.string.service_message);
                notifyType = "a";
            }else {
                tvTwoDesc.setText(R.string.service_soud);
                notifyType = "b";
            }
            tvThreeDesc.setText(Details.get(0).getMesg() + getString(R.string.service_number) + " " + Details.get(0).getPrice() + getString(R.string.yuan));
        }
    }

    /**
     * Creates a new PopupWindow around the same reused view on every call and shows the dim mask
     * behind it.
     */
    public void showUseTimePopup() {
        llMask.setVisibility(View.VISIBLE);
        useTimePopup = new PopupWindow(useTimePopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        useTimePopup.setBackgroundDrawable(new BitmapDrawable());
        ImageButton ibtnCancle = useTimePopupView.findViewById(R.id.ibtn_cancle);
        ibtnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llMask.setVisibility(View.GONE);
                if (useTimePopup.isShowing()) {
                    useTimePopup.dismiss();
                }
            }
        });
        useTimePopup.setFocusable(false);
        useTimePopup.setAnimationStyle(R.style.PopupAnimation);
        // Anchored to the bottom right of the decor view and lifted by the navigation bar height,
        // so the popup sits above the bar.
        useTimePopup.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.RIGHT, 0, AppUtils.getNavigationBarHeight(this));
        // Dismissal by any route hides the mask. The cancel button sets it GONE, while this
        // listener sets it INVISIBLE.
        useTimePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                llMask.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Does two things in one pass over serviceDetails. It sets isCheck on every item, true only
     * when its mesgid equals the mesgid at selectedIndex. It also returns a new list of the same
     * bean objects whose vilidetime equals validity. Example: items (mesgid 1,"a"), (2,"a"),
     * (3,"b") with selectedIndex 0 mark item 1 checked, and "a" returns the first two.
     */
    public List<MoreServiceDetailBean> filterByValidity(String validity) {
        List<MoreServiceDetailBean> tempList = new ArrayList<MoreServiceDetailBean>();
        for (MoreServiceDetailBean lstBean : serviceDetails) {
            if (lstBean.getMesgid() == serviceDetails.get(selectedIndex).getMesgid()) {
                lstBean.setIsCheck(true);
            } else {
                lstBean.setIsCheck(false);
            }
            if (validity.equals(lstBean.getVilidetime())) {
                tempList.add(lstBean);
            }
        }
        return tempList;
    }

    /**
     * Inflates a new notification layout on every call, so the row fields always refer to the
     * views of the popup being shown.
     */
    public void showNotifyPopup() {
        llMask.setVisibility(View.VISIBLE);
        rlNotifyRoot = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.popwindow_notify_service, null);
        rlMessage = rlNotifyRoot.findViewById(R.id.rl_duanxin);
        ivMessage = rlNotifyRoot.findViewById(R.id.iv_duanxin);
        tvMsgNotify = rlNotifyRoot.findViewById(R.id.tv_msg_notify);
        tvRedHint = rlNotifyRoot.findViewById(R.id.tv_red_hint);
        rlVoice = rlNotifyRoot.findViewById(R.id.rl_yuyin);
        ivVoice = rlNotifyRoot.findViewById(R.id.iv_yuyin);
        tvMsgNotify2 = rlNotifyRoot.findViewById(R.id.tv_msg_notify2);
        tvRedHint2 = rlNotifyRoot.findViewById(R.id.tv_red_hint2);

        notifyPopup = new PopupWindow(rlNotifyRoot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        notifyPopup.setBackgroundDrawable(new BitmapDrawable());

        // Both lists are used only to test for emptiness. Each call also resets the check flags on
        // serviceDetails.
        List<MoreServiceDetailBean> messageList = filterByValidity("a");
        List<MoreServiceDetailBean> voiceList = filterByValidity("b");
        if (messageList != null && messageList.size() > 0) {
            rlMessage.setVisibility(View.VISIBLE);
        } else {
            rlMessage.setVisibility(View.GONE);
        }

        if (voiceList != null && voiceList.size() > 0) {
            rlVoice.setVisibility(View.VISIBLE);
        } else {
            rlVoice.setVisibility(View.GONE);
        }

        // Highlights the row matching the current notifyType in the theme red and greys the other.
        if (notifyType.equals("a")) {
            ivMessage.setImageResource(R.mipmap.more_service_msg_select);
            tvMsgNotify.setTextColor(getResources().getColor(R.color.color_red_theme_us));
            tvRedHint.setTextColor(getResources().getColor(R.color.color_red_theme_us));
            ivVoice.setImageResource(R.mipmap.more_service_voice_no_select);
            tvMsgNotify2.setTextColor(getResources().getColor(R.color.color_text_7c));
            tvRedHint2.setTextColor(getResources().getColor(R.color.color_text_7c));
        }else if (notifyType.equals("b")){
            ivMessage.setImageResource(R.mipmap.more_service_msg_no_select);
            tvMsgNotify.setTextColor(getResources().getColor(R.color.color_text_7c));
            tvRedHint.setTextColor(getResources().getColor(R.color.color_text_7c));
            ivVoice.setImageResource(R.mipmap.more_service_voice_select);
            tvMsgNotify2.setTextColor(getResources().getColor(R.color.color_red_theme_us));
            tvRedHint2.setTextColor(getResources().getColor(R.color.color_red_theme_us));
        }

        // Switches to message notification. Because this row is visible only when the "a" list was
        // non-empty, the get(0) below has an item to read.
        rlMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyType = "a";
                tvTwoDesc.setText(R.string.service_message);
                ivMessage.setImageResource(R.mipmap.more_service_msg_select);
                tvMsgNotify.setTextColor(getResources().getColor(R.color.color_red_theme_us));
                tvRedHint.setTextColor(getResources().getColor(R.color.color_red_theme_us));
                ivVoice.setImageResource(R.mipmap.more_service_voice_no_select);
                tvMsgNotify2.setTextColor(getResources().getColor(R.color.color_text_7c));
                tvRedHint2.setTextColor(getResources().getColor(R.color.color_text_7c));
                if (notifyPopup.isShowing()) {
                    llMask.setVisibility(View.GONE);
                    // The mask hides at once and the dismissal runs 50 ms later on the handler.
                    // isShowing is checked again then, because the popup may already have closed.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (notifyPopup.isShowing()) {
                                notifyPopup.dismiss();
                            }
                        }
                    }, 50);
                }

                // Empties the previous list object, which earlier adapters may still hold, before
                // filteredDetails points at a new one.
                if (filteredDetails != null && filteredDetails.size() > 0){
                    filteredDetails.clear();
                }
                filteredDetails = filterByValidity("a");
                tvThreeDesc.setText(filteredDetails.get(0).getMesg() + getString(R.string.service_number)+" "+filteredDetails.get(0).getPrice() + getString(R.string.yuan));
                // The first message variant becomes the item that cart and buy actions use.
                selectedDetail = filteredDetails.get(0);
            }
        });
        // Mirrors the message row for voice notification, with notifyType "b".
        rlVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyType = "b";
                tvTwoDesc.setText(R.string.service_soud);
                ivMessage.setImageResource(R.mipmap.more_service_msg_no_select);
                tvMsgNotify.setTextColor(getResources().getColor(R.color.color_text_7c));
                tvRedHint.setTextColor(getResources().getColor(R.color.color_text_7c));
                ivVoice.setImageResource(R.mipmap.more_service_voice_select);
                tvMsgNotify2.setTextColor(getResources().getColor(R.color.color_red_theme_us));
                tvRedHint2.setTextColor(getResources().getColor(R.color.color_red_theme_us));
                if (notifyPopup.isShowing()) {
                    llMask.setVisibility(View.GONE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (notifyPopup.isShowing()) {
                                notifyPopup.dismiss();
                            }
                        }
                    }, 50);
                }

                if (filteredDetails != null && filteredDetails.size() > 0){
                    filteredDetails.clear();
                }

                filteredDetails = filterByValidity("b");
                tvThreeDesc.setText(filteredDetails.get(0).getMesg() + "条 "+filteredDetails.get(0).getPrice() + "元");
                // The first voice variant becomes the item that cart and buy actions use.
                selectedDetail = filteredDetails.get(0);
            }
        });
        ImageButton ibtnCancle = rlNotifyRoot.findViewById(R.id.ibtn_cancle);
        ibtnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llMask.setVisibility(View.GONE);
                if (notifyPopup.isShowing()) {
                    notifyPopup.dismiss();
                }


            }
        });
        // Not focusable, so the popup does not take input focus from the activity window.
        notifyPopup.setFocusable(false);
        notifyPopup.setAnimationStyle(R.style.PopupAnimation);
        notifyPopup.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.RIGHT, 0, AppUtils.getNavigationBarHeight(this));
        notifyPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                llMask.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Most popup-opening buttons return early while either popup is showing, so two popups never
     * stack.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This button opens the notification-kind popup, and only for position types 2 and 3.
            case R.id.ibtn_can_use_time:
                if (notifyPopup != null && notifyPopup.isShowing()) {
                    return;
                }
                if (useTimePopup != null && useTimePopup.isShowing()) {
                    return;
                }
                if (positionType == 0 || positionType == 1) {
                    return;
                }
                tvPopTitle.setText(R.string.service_notifiy);
                showNotifyPopup();
                break;
            // This button opens the variant list. Types 0/1 list every variant; other types list
            // only the variants of the current notifyType.
            case R.id.ibtn_notofy_service:
                if (notifyPopup != null && notifyPopup.isShowing()) {
                    return;
                }
                if (useTimePopup != null && useTimePopup.isShowing()) {
                    return;
                }
                if (positionType == 0 || positionType == 1) {
                    tvPopTitle.setText(R.string.service_use_time);
                    // Built over the full serviceDetails list. The service callback updates the
                    // selection, price and storage row, re-marks checks by mesgid and closes the
                    // popup.
                    adapter = new ServiceAdapter(this, serviceDetails, serviceBean) {
                        @Override
                        public void onServiceClick(MoreServiceDetailBean detail, int position) {
                            selectedIndex = position;
                            selectedDetail = detail;
                            tvProductPrice.setText("￥" + detail.getPrice());
                            // Example: a variant with vilidetime "6" shows the storage prefix,
                            // then "6", then the month string.
                            tvThreeDesc.setText(getString(R.string.circular_storage) + detail.getVilidetime() + getString(R.string.service_month));
                            // Exactly the items sharing the clicked mesgid end up checked, so the
                            // list shows one selection.
                            for (MoreServiceDetailBean lstBean : serviceDetails) {
                                if (lstBean.getMesgid() == detail.getMesgid()) {
                                    lstBean.setIsCheck(true);
                                } else {
                                    lstBean.setIsCheck(false);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            if (useTimePopup.isShowing()) {
                                llMask.setVisibility(View.GONE);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (useTimePopup.isShowing()) {
                                            useTimePopup.dismiss();
                                        }
                                    }
                                }, 50);
                            }
                        }

                        @Override
                        public void onDeviceClick(HostDevBean dev, int position) {
                        }
                    };
                    lvPop.setAdapter(adapter);
                    showUseTimePopup();
                } else {
                    tvPopTitle.setText(R.string.service_use_time);
                    // The old adapter is detached before a new one is built for the filtered list.
                    lvPop.setAdapter(null);
                    adapter = null;
                    // Keeps a list built earlier by a notification-row click. Otherwise it builds
                    // one for the current notifyType and selects its first item if there is one.
                    if (filteredDetails == null || filteredDetails.size() == 0) {
                        filteredDetails = filterByValidity(notifyType);
                        if (filteredDetails.size() > 0) {
                            selectedDetail = filteredDetails.get(0);
                        }
                    }
                    // Same selection behaviour as the full-list adapter, but the checks are
                    // re-marked only within filteredDetails, and the usage row shows count and
                    // price.
                    adapter = new ServiceAdapter(this, filteredDetails, serviceBean) {
                        @Override
                        public void onServiceClick(MoreServiceDetailBean detail, int position) {
                            selectedIndex = position;
                            selectedDetail = detail;
                            tvProductPrice.setText("￥" + detail.getPrice());
                            for (MoreServiceDetailBean lstBean : filteredDetails) {
                                tvThreeDesc.setText(detail.getMesg() + getString(R.string.service_number)+" "+detail.getPrice() + getString(R.string.yuan));
                                if (lstBean.getMesgid() == detail.getMesgid()) {
                                    lstBean.setIsCheck(true);
                                } else {
                                    lstBean.setIsCheck(false);
                                }
                            }

                            adapter.notifyDataSetChanged();
                            if (useTimePopup.isShowing()) {
                                llMask.setVisibility(View.GONE);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (useTimePopup.isShowing()) {
                                            useTimePopup.dismiss();
                                        }
                                    }
                                }, 50);
                            }
                        }

                        @Override
                        public void onDeviceClick(HostDevBean dev, int position) {
                        }
                    };
                    lvPop.setAdapter(adapter);
                    showUseTimePopup();
                }


                break;
            // Opens the host picker, with ServiceAdapter in mode 1 over HostFragment.hostDevices.
            case R.id.ibtn_select_dev:
                if (notifyPopup != null && notifyPopup.isShowing()) {
                    return;
                }
                if (useTimePopup != null && useTimePopup.isShowing()) {
                    return;
                }
                tvPopTitle.setText(R.string.service_choice_host);
                if (useTimePopup != null && useTimePopup.isShowing()) {
                    return;
                }
                adapter=new ServiceAdapter(this, HostFragment.hostDevices, serviceBean, 1) {
                    @Override
                    public void onDeviceClick(HostDevBean dev, int position) {
                        // The chosen host's name is shown and its did is what cart and buy
                        // requests carry from now on.
                        tvSelectedHost.setText(dev.name);
                        did = dev.did;
                        for (HostDevBean lstBean : HostFragment.hostDevices) {
                            // Hosts are matched by did string equality, so only the clicked host
                            // stays checked.
                            if (lstBean.did.equals(dev.did)) {
                                lstBean.setIsCheck(true);
                            } else {
                                lstBean.setIsCheck(false);
                            }
                            adapter.notifyDataSetChanged();
                            if (useTimePopup.isShowing()) {
                                llMask.setVisibility(View.GONE);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (useTimePopup.isShowing()) {
                                            useTimePopup.dismiss();
                                        }
                                    }
                                }, 50);
                            }
                        }
                    }

                    @Override
                    public void onServiceClick(MoreServiceDetailBean detail, int position) {
                    }
                };
                lvPop.setAdapter(adapter);
                showUseTimePopup();
                break;
            // Opens the cart screen.
            case R.id.ibtn_shop_care:
                startActivity(new Intent(MoreServiceDetailsActivity.this, ShopCareActivity.class));
                break;
            // If there are no host devices, a hint is shown but the action continues. A missing
            // user phone or an empty usage row stops it with a toast.
            case R.id.tv_add_to_shop_car:
                if (HostFragment.hostDevices == null || HostFragment.hostDevices.size() == 0) {
                    tvSelectedHost.setText(R.string.service_no_add_host);
                }
                if (positionType == 0 && positionType == 1 || TextUtils.isEmpty(AppUtils.userPhone)) {
                    ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.service_no_add_phone));
                    return;
                }
                // An empty usage row means no variant has been shown yet, so selectedDetail may
                // still be null.
                if (tvThreeDesc.getText().toString().trim().equals("")){
                    ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.service_choice_use));
                    return;
                }
                // The variant's mesgid identifies the cart line, both for the lookup and for the
                // add request.
                addToCart(selectedDetail.getMesgid());
                break;
            // Buy-now skips the cart. It wraps the selected variant in a single-item list with
            // quantity "1" and opens order submission.
            case R.id.tv_immediately_buy:
                if (HostFragment.hostDevices == null || HostFragment.hostDevices.size() == 0) {
                    tvSelectedHost.setText(R.string.service_no_add_host);
                }
                if (positionType == 0 && positionType == 1 || TextUtils.isEmpty(AppUtils.userPhone)) {
                    ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.service_no_add_phone));
                    return;
                }
                if (tvThreeDesc.getText().toString().trim().equals("")){
                    ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.service_choice_use));
                    return;
                }
                // Uses the banner image's path when one was loaded, otherwise an empty path.
                String imagePath = bannerImage != null ? "http://api.vendor.example/"+bannerImage.getImgPath() : "";
                ShopCarBean shopCarBean = new ShopCarBean();
                shopCarBean.setType("1");
                shopCarBean.setServerType(selectedDetail.getServicetype());
                shopCarBean.setSerid(selectedDetail.getId());
                shopCarBean.setMesgid(selectedDetail.getMesgid());
                shopCarBean.setSername(selectedDetail.getName());
                shopCarBean.setName(selectedDetail.getName());
                shopCarBean.setMesg(selectedDetail.getMesg());
                shopCarBean.setServiceno(String.valueOf(selectedDetail.getId()));
                shopCarBean.setVilidetime(selectedDetail.getVilidetime());
                shopCarBean.setPronum("1");
                shopCarBean.setPrice(selectedDetail.getPrice());
                shopCarBean.setPath(imagePath);
                shopCarBean.setDid(did);
                List<ShopCarBean> list = new ArrayList<ShopCarBean>();
                list.add(shopCarBean);
                Intent intent = new Intent(this, OrderTiJiaoActivity.class);
                intent.putExtra("select_list", (Serializable) list);
                // Total is price times quantity 1, so a price of "12.5" gives 12.5. A non-numeric
                // price string makes Double.valueOf throw NumberFormatException.
                intent.putExtra("total_price", Double.valueOf(selectedDetail.getPrice()) * Integer.valueOf("1"));
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The share item is reported as handled here, and other items go to the superclass.
        if (id == R.id.action_share) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The progress dialog stays up until handler case 1 or 2 dismisses it. If MainActivity's cart
     * list already has a type "1" entry with this mesgid, that entry's local count goes up by one
     * and an update is sent; otherwise an add request is sent.
     */
    public void addToCart(int mesgid) {
        loadingDialog = new CountdownProgressDialog(this, "Adding...", false);
        loadingDialog.show();
        CartDataInfo.ServiceData serviceData = findCartService(mesgid, "1");
        if (serviceData == null) {
            requestAddToCart("1", mesgid);
        } else {
            cartId = serviceData.getId();
            // pronum is parsed as an int and stored back plus one, so "2" becomes 3. A non-numeric
            // value throws.
            int num = Integer.valueOf(serviceData.getPronum());
            serviceData.setPronum((num + 1));
            updateCartNum("1", serviceData.getId());
        }
    }

    /**
     * Linear scan of MainActivity.serviceDataList that returns the first type "1" entry with a
     * matching mesgid, or null if none matches.
     */
    public CartDataInfo.ServiceData findCartService(int mesgid, String num) {
        for (CartDataInfo.ServiceData data : MainActivity.serviceDataList) {
            if (data.getType().equals("1")) {
                if (data.getMesgid() == mesgid) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Sends the product id, count, stored token, type "1" and the current did. The reply comes
     * back as what 1.
     */
    public void requestAddToCart(String num, int pid) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("pid", String.valueOf(pid));
        paramMap.put("num", num);
        String token = AppUtils.getStringPref(MoreServiceDetailsActivity.this, "token");
        paramMap.put("token", token);
        paramMap.put("type", "1");
        paramMap.put("did",did);

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "https://api.vendor.example/cart/add.html");
        new HttpTask(handler, 1).execute(urlMap, paramMap);
    }

    /**
     * Sends only the cart line id and count, with no token. The reply comes back as what 2.
     */
    public void updateCartNum(String num, int cartId) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("cid", String.valueOf(cartId));
        paramMap.put("num", num);

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", "http://api.vendor.example/cart/update.html");

        new HttpTask(handler, 2).execute(urlMap, paramMap);
    }

    /**
     * Created on the main thread with the default constructor, so replies are handled on that
     * thread and can update views directly. msg.what matches the code given to each HttpTask, and
     * a null msg.obj is shown as a system error.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    Object obj = msg.obj;
                    if (obj != null) {
                        Gson gson = new Gson();
                        // The TypeToken keeps the generic list element type, so Gson builds
                        // MoreServiceDetailBean objects rather than plain maps.
                        GsonResultBean<List<MoreServiceDetailBean>> resultBean = gson.fromJson(
                                obj.toString(), new TypeToken<GsonResultBean<List<MoreServiceDetailBean>>>() {
                                }.getType());
                        String status = resultBean.getStatus();
                        if ("0".equals(status)) {
                            // Replaces the list object. Adapters built earlier keep the old list,
                            // and showServiceInfo expects at least one item.
                            serviceDetails = resultBean.getData();
                            showServiceInfo(serviceDetails);
                        } else if ("-1".equals(status)) {
                            ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.platform_error));
                        } else if ("-2".equals(status)) {
                            ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.added_service_detail_is_empty));
                        } else if ("-3".equals(status)) {
                            ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.the_token_overdue_invalid));
                        }
                    } else {
                        ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.sys_err));
                    }
                    break;
                // Add result. On status "0", the badge shows, both the local and MainActivity cart
                // counts go up, and cartId is parsed from the data string; a non-numeric value
                // throws.
                case 1:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Object o = msg.obj;
                    if (o != null) {
                        Gson gson = new Gson();
                        GsonResultBean<String> resultBean = gson.fromJson(o.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String status = resultBean.getStatus();
                        if ("0".equals(status)) {
                            tvPoint.setVisibility(View.VISIBLE);
                            cartCount++;
                            MainActivity.cartCount++;
                            tvPoint.setText(cartCount + "");
                            ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.add_success));
                            cartId = Integer.parseInt(resultBean.getData());
                            imageAdapter.notifyDataSetChanged();
                        } else if ("-1".equals(status)) {
                            ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.platform_error));
                        } else if ("-2".equals(status)) {
                            ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.add_cart_fail));
                        } else if ("-3".equals(status)) {
                            ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.the_token_overdue_invalid));
                        } else if ("-4".equals(status)) {
                            ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.not_login));
                        }
                    } else {
                        ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.sys_err));
                    }
                    break;
                // Update result for an existing cart line. On success, only this screen's badge
                // count goes up, not MainActivity.cartCount.
                case 2:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Object object = msg.obj;
                    if (object != null) {
                        Gson gson = new Gson();
                        GsonResultBean<String> resultBean = gson.fromJson(object.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                        String status = resultBean.getStatus();
                        if ("0".equals(status)) {
                            tvPoint.setVisibility(View.VISIBLE);
                            cartCount++;
                            tvPoint.setText(cartCount + "");
                            ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.add_success));
                        } else if ("-1".equals(status)) {
                            ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.platform_error));
                        } else if ("-2".equals(status)) {
                            ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.delete_carts_fail));
                        }
                    } else {
                        ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.sys_err));
                    }
                    break;
                // Image result. The first type "5" image becomes the banner, and the remaining
                // images fill the list below.
                case 3:
                    Object obj1 = msg.obj;
                    if (obj1 != null) {
                        Gson gson = new Gson();
                        GsonResultBean<List<ServiDetailImaBean>> resultBean = gson.fromJson(obj1.toString(), new TypeToken<GsonResultBean<List<ServiDetailImaBean>>>() {
                        }.getType());
                        String status = resultBean.getStatus();
                        if ("0".equals(status)) {
                            detailImages = resultBean.getData();
                            // image type "5" is the banner image
                            for (ServiDetailImaBean bean : detailImages) {
                                // Null entries are skipped, and the loop stops at the first type
                                // "5" image.
                                if (bean != null) {
                                    if (bean.getImgType().equals("5")) {
                                            bannerImage = bean;
                                            break;
                                    }
                                }
                            }
                            if (bannerImage != null) {
                                List<BannerItem> bannerItems = new ArrayList<BannerItem>();
                                BannerItem item = new BannerItem();
                                item.imgUrl = "http://api.vendor.example/"+bannerImage.getImgPath();
                                bannerItems.add(item);
                                banner.setSource(bannerItems).startScroll();
                                // The banner image is taken out of the list so it is not shown
                                // twice. Types [5,6,6] give one banner and two list images.
                                detailImages.remove(bannerImage);
                            }

                            // setItems receives the new list, because the adapter was built on the
                            // earlier empty one.
                            imageAdapter.setItems(detailImages);
                        } else if ("-1".equals(status)) {
                            ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.platform_error));
                        } else if ("-2".equals(status)) {
                            ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.pno_error));
                        }
                    } else {
                        ProtocolMessages.showToast(MoreServiceDetailsActivity.this, getString(R.string.sys_err));
                    }

            }
        }
    };
}
