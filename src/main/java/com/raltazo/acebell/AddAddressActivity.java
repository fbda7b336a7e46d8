/*
 * Lists the user's delivery addresses and lets them add, edit and delete them, with a three-level
 * province, city and district picker read from a bundled XML asset. onCreate parses that asset
 * into name maps, then builds the views and list adapter, then the linked wheels, which read those
 * maps. Each server call goes through HttpTask with a code (1 list, 2 modify, 3 add, 4 delete)
 * that matches a case in responseHandler, which reads the JSON status and updates the shared
 * static address list and the adapter. The list panel and the form panel swap by slide animations,
 * and formVisible picks which toolbar menu is inflated.
 */
package com.raltazo.acebell;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.raltazo.acebell.bean.AddressBean;
import com.raltazo.acebell.bean.GsonResultBean;
import com.wx.wheelview.widget.WheelView;

import app.codec.AppUtils;
import com.google.gson.reflect.TypeToken;
import model.CityBean;
import model.DistrictBean;
import model.ProvinceBean;
import app.net.HttpTask;
import app.ui.AddressAdapter;
import app.ui.MessageDialog;
import app.util.PrefsUtil;
import app.util.ProtocolMessages;
import com.wx.wheelview.adapter.ArrayWheelAdapter;
import xml.ProvinceXmlHandler;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class AddAddressActivity extends AppCompatActivity implements View.OnClickListener {

   
    /**
     * Province name to its city names, filled by parseProvinceXml in XML order.
     */
    protected Map<String, String[]> cityMap = new HashMap<String, String[]>();
    /**
     * City name to its district names. It is keyed by city name alone, so a city name that occurs
     * under two provinces keeps the districts of the one parsed last.
     */
    protected Map<String, String[]> districtMap = new HashMap<String, String[]>();
  
    /**
     * District name to district code, filled during parsing; a repeated district name keeps the
     * code parsed last.
     */
    protected Map<String,String> areaNames = new HashMap<String,String>();
    /**
     * Province names in XML order; initWheels and both build methods need it set, so
     * parseProvinceXml must run first.
     */
    protected String[] provinceNames;
    /**
     * Current wheel choice. It starts at the first province in the XML and is overwritten by the
     * wheel listeners or when an address is opened for editing.
     */
    protected String selectedProvince;
    protected String selectedCity;
    /**
     * Starts empty and is set to the first district of the first city while parsing, so an
     * untouched picker still yields a full region.
     */
    protected String selectedDistrict = "";
    /**
     * Code of the first parsed district. It is passed as the zipcode argument when adding, and
     * nothing here changes it when the wheels move.
     */
    protected String selectedDistrictCode = "";
    private WheelView provinceWheel;
    private WheelView cityWheel;
    private WheelView districtWheel;


    private TextView wheelCancelView;
    private TextView wheelOkView;
    
    private LinearLayout inputLayout;
    private LinearLayout addLayout;
    private LinearLayout wheelLayout;
    private LinearLayout receiptLayout;

    private EditText nameEdit;
    private EditText phoneEdit;
    private TextView regionText;
    private EditText detailEdit;
    private CheckBox defaultCheckBox;


    /**
     * The address being added, held from the request until the add reply (case 3) gives it its
     * server id and appends it to the list.
     */
    private AddressBean pendingAddress;

    /**
     * Id of the address open in the form; the modify request and the case 2 handler both use it to
     * find the bean.
     */
    public static int editingAddressId;
    /**
     * Set by the delete dialog before deleteAddress runs, so the case 4 handler can find the bean
     * to remove.
     */
    private int deletingAddressId;


    /**
     * True while the form panel is shown. onCreateOptionsMenu reads it, so every change is
     * followed by invalidateOptionsMenu.
     */
    private boolean formVisible = false;
    private int operationMode = 0; // 0 修改  1 添加
    /**
     * Set to 0 when the region wheel panel opens and to 1 when it closes; the toolbar back button
     * hides the wheel only when it is 0.
     */
    int pendingAction = -1; // 0 showWheel 1 hideWheel 
    
   
    private AddressAdapter addressAdapter;
    private ListView addressListView;
    
    /**
     * Static, so it outlives this screen. The list reply also hands it to
     * MainActivity.addressList.
     */
    public static List<AddressBean> addressList = new ArrayList<AddressBean>();
 
    private TextView titleView;


    /**
     * The no-argument Handler binds to the looper of the thread that builds it; this field is set
     * while the activity is constructed, so replies run on the UI thread and may touch views.
     */
    public Handler responseHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Each what code is the one passed to HttpTask by the matching request method: 1
            // loadAddressList, 2 submitModifyAddress, 3 submitNewAddress, 4 deleteAddress.
            int what = msg.what;
            switch (what) {
                // address list loaded
                case 1: {
                    // The list is cleared before the reply is checked. Only status "0" puts data
                    // back, so any other reply leaves the list empty.
                    addressList.clear() ;
                    Object obj = msg.obj;
                    Log.e("AddAddressActiv", "GET_LIST js:"+obj);
                    if( null != obj ){
                        // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                        // a List of AddressBean inside the result rather than raw maps.
                        Type type = new TypeToken<GsonResultBean<List<AddressBean>>>(){}.getType();
                        GsonResultBean<List<AddressBean>> objectFromJson = new Gson().fromJson(obj.toString(),type) ;
                        String status = objectFromJson.getStatus();
                        // Status "0" is success; each negative status maps to one toast. A status
                        // not listed here shows nothing and leaves the list empty.
                        if( "0".equals(status) ){
                            // The parsed list takes the place of the field's list object, and the
                            // adapter is handed that new object.
                            addressList = objectFromJson.getData() ;
                            addressAdapter.setAddresses(addressList);
                        }else if( "-1".equals(status) ){
                            ProtocolMessages.showToast(AddAddressActivity.this,getString(R.string.platform_error));
                        }else if( "-2".equals(status) ){
                            ProtocolMessages.showToast(AddAddressActivity.this,getString(R.string.receipt_address_is_empty));
                        }else if( "-3".equals(status) ){
                            ProtocolMessages.showToast(AddAddressActivity.this,getString(R.string.the_token_overdue_invalid));
                        }else if( "-4".equals(status) ){
                            ProtocolMessages.showToast(AddAddressActivity.this,getString(R.string.not_login));
                        }
                    }else{
                        ProtocolMessages.showToast(AddAddressActivity.this,getString(R.string.sys_err));
                    }
                    // The main screen keeps this same list, so the addresses added, changed or
                    // deleted here are the ones the order screens offer.
                    MainActivity.addressList = addressList;
                }
                break ;
                // address added
                case 3: {
                    // The form is closed and the list panel shown before the reply is read, so
                    // even a null or failed reply returns the user to the list.
                    formVisible = false;
                    invalidateOptionsMenu();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(
                                    getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                    switchToListPanel();
                    Object obj = msg.obj;
                    if (null == obj) {
                        ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.sys_err));
                        break;
                    }
                    Log.e("AddAddressActivi", "ADD_ADDRESS js:" + obj.toString());
                    Type type = new TypeToken<GsonResultBean<String>>(){}.getType();
                    GsonResultBean<String> objectFromJson = new Gson().fromJson(obj.toString(), type);
                    String status = objectFromJson.getStatus();

                    // On success the data field holds the new id as text, for example "57" becomes
                    // id 57 on pendingAddress. The bean is then appended to the end of the list
                    // and the form fields are cleared.
                    if ("0".equals(status)) {
                        String addressId = objectFromJson.getData();
                        // Integer.parseInt throws if the data is not a plain integer string.
                        pendingAddress.setId(Integer.parseInt(addressId));
                        addressList.add(pendingAddress);
                        addressAdapter.setAddresses(addressList);
                        pendingAddress = null;
                        nameEdit.setText("");
                        phoneEdit.setText("");
                        regionText.setText("");
                        detailEdit.setText("");
                    } else {
                        if ("-1".equals(status)) {
                            ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.platform_error));
                        } else if ("-2".equals(status)) {
                            ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.phone_error));
                        } else if ("-3".equals(status)) {
                            ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.the_token_overdue_invalid));
                        } else if ("-4".equals(status)) {
                            ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.not_login));
                        } else if ("-5".equals(status)) {
                            ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.receipt_name_error));
                        } else if ("-6".equals(status)) {
                            ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.receipt_address_deatils_error));
                        }else if( "-7".equals(status) ){
                            ProtocolMessages.showToast(AddAddressActivity.this,getString(R.string.sys_err));
                        }
                        formVisible = false;
                        invalidateOptionsMenu();
                    }
                }
                break;
                // address modified
                case 2: {
                    // Like the add reply, the form closes and the list panel slides back before
                    // the status is known.
                    formVisible = false;
                    invalidateOptionsMenu();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(
                                    getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                    switchToListPanel();
                    Object obj = msg.obj;
                    if( null != obj ){
                        Type type = new TypeToken<GsonResultBean<String>>(){}.getType();
                        GsonResultBean<String> objectFromJson = new Gson().fromJson(obj.toString(),type) ;
                        String status = objectFromJson.getStatus();
                        // The bean was already edited in place in onOptionsItemSelected; this
                        // branch only fixes the default flags and the order.
                        if ("0".equals(status)) {
                            ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.host_setting_success));
                            AddressBean addressBean = addressAdapter.getAddressById(editingAddressId);
                            // isDefault 0 means default. When the edited address is now the
                            // default, every other address is set to 1 and the edited one moves to
                            // index 0. For example, with ids 5, 8 and 9 and 9 edited as default, 5
                            // and 8 become 1 and the order becomes 9, 5, 8.
                            if ( addressBean.getIsDefault() == 0 ) {
                                // reset origin isDefault values
                                for (AddressBean address : addressList) {
                                    if (address.getId() != editingAddressId) {
                                        address.setIsDefault(1);
                                    }
                                }
                                addressList.remove(addressBean);
                                addressList.add(0, addressBean);
                            } 
                            // notifyDataSetChanged is enough here because the adapter's beans were
                            // changed in place, not replaced.
                            addressAdapter.notifyDataSetChanged();
                        } else {
                            if ("-1".equals(status)) {
                                ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.platform_error));
                            } else if ("-2".equals(status)) {
                                ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.phone_error));
                            } else if ("-3".equals(status)) {
                                ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.the_token_overdue_invalid));
                            } else if ("-4".equals(status)) {
                                ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.not_login));
                            } else if ("-5".equals(status)) {
                                ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.ureceipt_name_error));
                            } else if ("-6".equals(status)) {
                                ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.receipt_address_deatils_error));
                            } else if( "-7".equals(status) ){
                                ProtocolMessages.showToast(AddAddressActivity.this,getString(R.string.sys_err));
                            } else if ("-8".equals(status)) {
                                ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.receipt_address_id_error));
                            }
                            formVisible = false;
                            invalidateOptionsMenu();
                        }
                    } else {
                        ProtocolMessages.showToast(AddAddressActivity.this,getString(R.string.sys_err)) ;
                    }
                }
                break;
                // address deleted
                case 4: {
                    Object obj = msg.obj;
                    if( null != obj ){
                        Type type = new TypeToken<GsonResultBean<String>>(){}.getType();
                        GsonResultBean<String> objectFromJson = new Gson().fromJson(obj.toString(),type) ;
                        String status = objectFromJson.getStatus();
                        // On success the bean with deletingAddressId is looked up through the
                        // adapter and removed from the list object, and the adapter is then told
                        // to redraw.
                        if( "0".equals(status) ){
                            ProtocolMessages.showToast(AddAddressActivity.this, getString(R.string.host_delete_success));
                            AddressBean addressBean = addressAdapter.getAddressById(deletingAddressId);
                            addressList.remove(addressBean);
                            addressAdapter.notifyDataSetChanged();
                        }else if( "-1".equals(status) ){
                            ProtocolMessages.showToast(AddAddressActivity.this,getString(R.string.platform_error));
                        }else if( "-2".equals(status) ){
                            ProtocolMessages.showToast(AddAddressActivity.this,getString(R.string.delete_receipt_address_faild));
                        }else if( "-3".equals(status) ){
                            ProtocolMessages.showToast(AddAddressActivity.this,getString(R.string.the_token_overdue_invalid));
                        }else if( "-4".equals(status) ){
                            ProtocolMessages.showToast(AddAddressActivity.this,getString(R.string.not_login));
                        } 
                    } else {
                        ProtocolMessages.showToast(AddAddressActivity.this,getString(R.string.sys_err)) ;
                    }
                }
                break;
                default: break;
            }
            // Passes every message, handled or not, on to the base Handler.
            super.handleMessage(msg);
        }
        
    };


   
    /**
     * Reverse of showAddPanel: the form slides out while the list slides in. The list is shown as
     * soon as the out animation starts, and the form is set GONE only when it ends.
     */
    private void switchToListPanel() {
        final Animation inAllAnimation = AnimationUtils.loadAnimation(AddAddressActivity.this,
                R.anim.anim_left_to_right_in);
        final Animation outAllAnimation = AnimationUtils.loadAnimation(AddAddressActivity.this,
                R.anim.anim_left_to_right_out);

        // Clearing any running animation first stops an unfinished slide from the other direction
        // from finishing later and hiding the wrong panel.
        inputLayout.clearAnimation();
        addLayout.clearAnimation();

        outAllAnimation.reset();
        inAllAnimation.reset();
        inputLayout.startAnimation(outAllAnimation);
        // The listener is attached after startAnimation but before the animation runs its first
        // frame, so onAnimationStart still fires.
        outAllAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                addLayout.setVisibility(View.VISIBLE);
                addLayout.startAnimation(inAllAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                inputLayout.setVisibility(View.GONE);
                addLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sets up the toolbar, finds the form and wheel views, registers this activity as click
     * handler for the region row and the wheel buttons, and binds the adapter to the static
     * address list.
     */
    private void initViews() {
        Toolbar toobar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.address_shouhuo);
        toobar.setTitle("");
        setSupportActionBar(toobar);
        toobar.setNavigationIcon(R.mipmap.ibtn_back_title);
        toobar.setNavigationOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Back from the form returns to the list and leaves the screen open; back from the
                // list finishes the activity. If the wheel panel is open it is hidden too.
                if( formVisible ){
                    titleView.setText(R.string.address_shouhuo);
                    switchToListPanel();
                    formVisible = false;
                    invalidateOptionsMenu();
                    if( pendingAction == 0 ){
                        hideWheelPanel();
                    }
                }else{
                    finish();
                } 
            }
        });
        
        inputLayout = (LinearLayout) findViewById(R.id.ll_input_add_msg) ;
        addLayout = (LinearLayout) findViewById(R.id.ll_add_address) ;
        wheelLayout = (LinearLayout) findViewById(R.id.ll_wheel) ;
        receiptLayout = (LinearLayout) findViewById(R.id.ll_shouhuo) ;
        
        nameEdit = (EditText) findViewById(R.id.et_name) ;
        phoneEdit = (EditText) findViewById(R.id.et_phone_number) ;
        regionText = (TextView) findViewById(R.id.et_sheng) ;
        detailEdit = (EditText) findViewById(R.id.et_address_xiangxi) ;
        
        receiptLayout.setOnClickListener(this);
        
        wheelCancelView = (TextView) findViewById(R.id.tv_wheel_cancle) ;
        wheelOkView = (TextView) findViewById(R.id.tv_wheel_ok) ;
        wheelCancelView.setOnClickListener(this);
        wheelOkView.setOnClickListener(this);
        
        addressListView = (ListView) findViewById(R.id.lis_address) ;
        defaultCheckBox = (CheckBox) findViewById(R.id.cb_is_default_address) ;

        // The adapter subclass supplies the delete and edit actions that the adapter calls for a
        // row.
        addressAdapter = new AddressAdapter(AddAddressActivity.this, addressList){
            @Override
            protected void onAddressDelete(final AddressBean address) {
                // Deleting asks for confirmation first. Only the OK button records the id and
                // sends the request; cancel just closes the dialog.
                final MessageDialog dialog = new MessageDialog();
                dialog.showConfirmDialog(AddAddressActivity.this, getText(R.string.dialog_hint).toString(),
                        getString(R.string.host_delete_dev), getText(R.string.cancel).toString(),
                        getText(R.string.ok).toString(), new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // don't delete
                            }
                        }, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // do delete
                                deletingAddressId = address.getId();
                                deleteAddress(address.getId());
                            }
                        });

            }

            @Override
            protected void onAddressEdit(int addressId) {
                // Mode 0 makes the OK menu item send a modify request for editingAddressId.
                operationMode = 0;
                editingAddressId = addressId;
                showAddPanel();
                titleView.setText(R.string.edit_address);
                
                AddressBean addressBean = addressAdapter.getAddressById(addressId);
                nameEdit.setText(addressBean.getReceiptName());
                phoneEdit.setText(addressBean.getReceiptPhone());
                regionText.setText(addressBean.getShengAddress());
                // The selected names are loaded from the bean, not from the wheels, so saving
                // without opening the picker keeps the address's stored region.
                selectedProvince = addressBean.getProvince();
                selectedCity = addressBean.getCity();
                selectedDistrict = addressBean.getCounty();
                detailEdit.setText(addressBean.getAddress());
                // Checked when isDefault is 0, matching the 0 for checked used when saving.
                defaultCheckBox.setChecked(addressBean.getIsDefault() == 0);
            }
        } ;
        addressListView.setAdapter(addressAdapter); 
        
    }

    /**
     * Builds a map from each city name to its district list by walking provinces, then cities. Its
     * keys are city names only, so the city wheel looks up districts by the city name it shows.
     */
    private HashMap<String,List<String>> buildDistrictMap(){
        HashMap<String,List<String>> map = new HashMap<String,List<String>>();

        // Throws a NullPointerException when provinceNames is null, which happens if parsing
        // failed before the array was made.
        for(int i=0;i<provinceNames.length;i++){
            String p = provinceNames[i];
            String[] cityArray = (String[]) cityMap.get(p);
            for(int j=0;j<cityArray.length;j++){
                String c = cityArray[j];
                String[] dArray = (String[]) districtMap.get(c);
                // Arrays.asList gives a fixed-size list backed by the districtMap array, so no
                // copy is made.
                List<String> dList = Arrays.asList(dArray);
                map.put(c, dList);
            }
        }

        return map;
    }

    /**
     * Builds a map from each province name to its list of city names, used as the province wheel's
     * joined data.
     */
    private HashMap<String,List<String>> buildCityMap(){
        HashMap<String,List<String>> map = new HashMap<String,List<String>>();

        for(int i=0;i<provinceNames.length;i++){
            String p = provinceNames[i];
            String[] cityArray = (String[]) cityMap.get(p);
            List<String> cList = Arrays.asList(cityArray);
            map.put(p, cList);
        }

        return map;
    }

    private List<String> provinceList(){
        return Arrays.asList(provinceNames);
    }

    /**
     * Builds three linked wheels. The province wheel lists provinceNames, and the city and
     * district wheels start with the children of the current selection. join with joinDatas makes
     * a wheel load its child's data from the map entry for the item picked.
     */
    private void initWheels(){
        provinceWheel = findViewById(R.id.id_province);
        cityWheel = findViewById(R.id.id_city);
        districtWheel = findViewById(R.id.id_district);


        // The raw ArrayWheelAdapter type leaves the item type unchecked, so the listeners get a
        // plain Object and use toString for the name.
        ArrayWheelAdapter provAdapter = new ArrayWheelAdapter<>(this);
        provinceWheel.setWheelAdapter(provAdapter);
        provinceWheel.setSkin(WheelView.Skin.Holo);
        provinceWheel.setWheelData(provinceList());
        // One style object is shared by all three wheels: 14 for the selected text, 12 for the
        // others, with a gray border line.
        WheelView.WheelViewStyle s1 = new WheelView.WheelViewStyle();
        s1.selectedTextSize = 14;
        s1.textSize = 12;
        s1.selectedTextColor = Color.parseColor("#4d4d4d");
        s1.textColor = Color.GRAY;
        s1.holoBorderColor = Color.parseColor("#d9d9d9");
        provinceWheel.setStyle(s1);
        provinceWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object o) {
                selectedProvince = o.toString();
            }
        });


        ArrayWheelAdapter cadp = new ArrayWheelAdapter<>(this);
        cityWheel.setWheelAdapter(cadp);
        cityWheel.setSkin(WheelView.Skin.Holo);
        // Initial city data are the cities of the province at the wheel's current position, looked
        // up by name in a freshly built city map.
        cityWheel.setWheelData((List) buildCityMap().get(provinceList().get(provinceWheel.getSelection())));
        cityWheel.setStyle(s1);
        provinceWheel.join(cityWheel);
        provinceWheel.joinDatas(buildCityMap());
        cityWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object o) {
                selectedCity = o.toString();
            }
        });

        ArrayWheelAdapter ddp = new ArrayWheelAdapter<>(this);
        districtWheel.setWheelAdapter(ddp);
        districtWheel.setSkin(WheelView.Skin.Holo);
        // Initial district data follow the chain province position, then province name, then city
        // list, then city at the city wheel position, then that city's districts.
        districtWheel.setWheelData((List) buildDistrictMap().get(buildCityMap().get(provinceList().get(provinceWheel.getSelection())).get(cityWheel.getSelection())));
        districtWheel.setStyle(s1);
        cityWheel.join(districtWheel);
        // buildCityMap and buildDistrictMap are rebuilt on every call; each build walks all
        // provinces.
        cityWheel.joinDatas(buildDistrictMap());
        districtWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object o) {
                selectedDistrict = o.toString();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Handles the region row, which opens the picker, and the picker's cancel and OK buttons.
        switch ( v.getId() ){
            case R.id.ll_shouhuo:{
                pendingAction = 0;
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(
                                getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                Animation anim = AnimationUtils.loadAnimation(this,
                        R.anim.popwindow_in);
                wheelLayout.startAnimation(anim);
                wheelLayout.setVisibility(View.VISIBLE);
            }break;
            case R.id.tv_wheel_cancle:{
                pendingAction = 1;
                hideWheelPanel();
            }break;
            case R.id.tv_wheel_ok:{
                pendingAction = 1;
                // The names are joined without separators; for example province "P", city "C" and
                // district "D" show as "PCD". Cancel skips this, but the selected fields still
                // hold whatever the wheels last reported.
                regionText.setText(selectedProvince + selectedCity + selectedDistrict);
                hideWheelPanel();
            }break;
            default:{
                
            }break;
        }
    }

    /**
     * Marks the form as shown, swaps the menu, and slides the list out while the form slides in;
     * the list is set GONE when its out animation ends.
     */
    private void showAddPanel() {
        formVisible=true;
        invalidateOptionsMenu() ;

        final Animation outAllAnimation = AnimationUtils.loadAnimation(AddAddressActivity.this,
                R.anim.anim_right_to_left_out);

        final Animation inAllAnimation = AnimationUtils.loadAnimation(AddAddressActivity.this,
                R.anim.anim_right_to_left_in);
        addLayout.startAnimation(outAllAnimation);
        outAllAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                inputLayout.setVisibility(View.VISIBLE);
                inputLayout.startAnimation(inAllAnimation);
            } 

            @Override public void onAnimationRepeat(Animation animation) { } 

            @Override
            public void onAnimationEnd(Animation animation) {
                addLayout.setVisibility(View.GONE);
            }
        });
    }




    /**
     * The order matters: the XML must be parsed before initWheels reads provinceNames and the
     * maps, and initViews must find the layouts before any panel animation runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_address);
        
        parseProvinceXml();
        initViews();
        initWheels();
    }

    /**
     * The form shows the menu holding the OK action and the list shows the menu holding the add
     * action. invalidateOptionsMenu calls this again after formVisible changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if( formVisible ){
            getMenuInflater().inflate(R.menu.menu_no_help, menu);
        }else{
            getMenuInflater().inflate(R.menu.main_add, menu);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch ( id ){
            // Add mode clears every form field and unticks default, but the selected region fields
            // keep their last values.
            case R.id.action_add_host:{
                // operate add
                operationMode = 1;
                titleView.setText(R.string.add_address);
                nameEdit.setText("");
                phoneEdit.setText("");
                regionText.setText("");
                detailEdit.setText("");
                defaultCheckBox.setChecked(false);
                showAddPanel();
            }break;
            case R.id.action_ok:{
                if (operationMode == 0) {
                    // modify address
                    if (PrefsUtil.isPhoneNumber(phoneEdit.getText().toString())) {
                        // The bean held by the adapter is changed in place before the request is
                        // sent.
                        AddressBean addressBean = addressAdapter
                                .getAddressById(editingAddressId);
                        addressBean.setReceiptName(nameEdit.getText().toString());
                        addressBean.setReceiptPhone(phoneEdit.getText().toString());
                        addressBean.setProvince(selectedProvince);
                        addressBean.setCity(selectedCity);
                        addressBean.setCounty(selectedDistrict);
                        addressBean.setAddress(detailEdit.getText().toString());
                        // Checked saves as 0 (default) and unchecked as 1.
                        addressBean.setIsDefault(defaultCheckBox.isChecked() ? 0
                                : 1);
                        submitModifyAddress(addressBean);
                    } else {
                        ProtocolMessages.showToast(AddAddressActivity.this,
                                getString(R.string.phone_rule));
                    }
                } else if (operationMode == 1) {
                    // add new address
                    String name = nameEdit.getText().toString();
                    String phone = phoneEdit.getText().toString();
                    String detail = detailEdit.getText().toString();
                    int isDefault = defaultCheckBox.isChecked() ? 0 : 1;
                    // The phone is checked here and again inside submitNewAddress, which also
                    // checks the other fields.
                    if (PrefsUtil.isPhoneNumber(phone)) {
                        submitNewAddress(selectedProvince, selectedCity,
                                selectedDistrict, detail, selectedDistrictCode,
                                isDefault, name, phone);
                    } else {
                        ProtocolMessages.showToast(AddAddressActivity.this,
                                getString(R.string.phone_rule));
                    }
                }
            }break;
            default:{
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Checks in order: an empty name, a blank phone, the phone format, then any blank region or
     * detail field. The first failure shows a toast and returns, so no request is sent. On success
     * it keeps the address in pendingAddress for the case 3 reply and posts the form.
     */
    public void submitNewAddress(String province, String city, String county,
            String address, String zipcode, int isDefault, String name,
            String phone) {

        if (TextUtils.isEmpty(name)) {
            ProtocolMessages.showToast(
                    AddAddressActivity.this,
                    getString(R.string.address_name_empt));
            return;
        }
        if (phone.trim().equals("")) {
            ProtocolMessages.showToast(AddAddressActivity.this,
                    getString(R.string.phone_empt));
            return;
        }
        if (!PrefsUtil.isPhoneNumber(phone)) {
            ProtocolMessages.showToast(AddAddressActivity.this,
                    getString(R.string.phone_rule));
            return;
        }
        // trim is called on each region value, so a null selected name, possible only when parsing
        // left it unset, throws here.
        if (province.trim().equals("") || city.trim().equals("")
                || county.trim().equals("") || address.trim().equals("")) {
            ProtocolMessages.showToast(AddAddressActivity.this,
                    getString(R.string.address_empt));
            return;
        }

        // The zipcode argument is kept only in this bean; the request below sends a fixed zipcode
        // value.
        this.pendingAddress = new AddressBean(province, city, county, address, zipcode, isDefault, name, phone);

        String postUrl = "https://api.shop.example/receipt/add.html";
        // The saved login token is sent with every request; the -3 and -4 replies report it
        // expired or missing.
        String token = AppUtils.getStringPref(AddAddressActivity.this, "token");

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("prov", province);
        params.put("city", city);
        params.put("county", county);
        params.put("address", address);
        params.put("zipcode", "514796");
        params.put("default", String.valueOf(isDefault));
        params.put("name", name);
        params.put("phone", phone);

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", postUrl);

        // HttpTask gets the URL map and the form map as two separate arguments, and code 3 routes
        // its reply to the add case.
        new HttpTask(responseHandler, 3).execute(urlMap, params);
    }

    /**
     * 修改地址
     * @param addressBean AddressBean
     */
    public void submitModifyAddress(AddressBean addressBean) {
        // Posts the edited fields under editingAddressId, which is the id the bean was looked up
        // by, and routes the reply to case 2.
        String postUrl = "https://api.shop.example/receipt/modify.html";
        String token = AppUtils.getStringPref(
                AddAddressActivity.this, "token");
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("id", String.valueOf(editingAddressId));
        params.put("city", addressBean.getCity());
        params.put("prov", addressBean.getProvince());
        params.put("county", addressBean.getCounty());
        params.put("address", addressBean.getAddress());
        params.put("zipcode", "514796");
        params.put("default", String.valueOf(addressBean.getIsDefault())) ;
        params.put("name", addressBean.getReceiptName());
        params.put("phone", addressBean.getReceiptPhone());

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", postUrl);

        new HttpTask(responseHandler, 2).execute(urlMap, params);
    }

    /**
     * Posts the id to delete and routes the reply to case 4. The caller must set deletingAddressId
     * first so that case can find the bean.
     */
    public void deleteAddress(int deleteId) {
        String postUrl = "https://api.shop.example/receipt/del.html";
        String token = AppUtils.getStringPref(AddAddressActivity.this, "token");
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("id", String.valueOf(deleteId));

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", postUrl);

        new HttpTask(responseHandler, 4).execute(urlMap, params);
    }
    
    /**
     * Slides the wheel panel out and sets it GONE only when the animation ends, so it stays
     * visible while it slides.
     */
    public void hideWheelPanel() {
        Animation anim = AnimationUtils.loadAnimation(AddAddressActivity.this,
                R.anim.popwindow_out);
        
        wheelLayout.startAnimation(anim);
        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                wheelLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks the server for every saved address; the case 1 handler replaces the list with the
     * reply.
     */
    public void loadAddressList() {

        String postUrl = "https://api.shop.example/receipt/list.html";
        String token = AppUtils.getStringPref(AddAddressActivity.this, "token");
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);

        Map<String, String> urlMap = new HashMap<String, String>();
        urlMap.put("url", postUrl);

        new HttpTask(responseHandler, 1).execute(urlMap,params);

    }

    /**
     * The list is loaded again on every resume, so the screen shows server data each time it comes
     * back to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadAddressList();
    }

    /**
     * Reads the province, city and district tree from the assets with a SAX parser. It sets the
     * default selection to the first entries and fills provinceNames, cityMap, districtMap and
     * areaNames. Any error is printed and swallowed, which can leave the fields unset for
     * initWheels.
     */
    protected void parseProvinceXml() {
        AssetManager assets = getAssets();
        try { 
            InputStream is = assets.open("province_data.xml");
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser(); 
            ProvinceXmlHandler xmlHandler = new ProvinceXmlHandler(); 
            sp.parse(is, xmlHandler); 
            is.close(); 
            List<ProvinceBean> provinceList = xmlHandler.getProvinces();


            // The first province, its first city and that city's first district become the
            // starting selection. get(0) on the districts assumes the first city has at least one.
            if(provinceList!=null&&provinceList.isEmpty()==false){
                selectedProvince = provinceList.get(0).getName();
                List<CityBean> cityList = provinceList.get(0).getCities();
                if(cityList!=null&&cityList.isEmpty()==false){
                    selectedCity = cityList.get(0).getName();
                    List<DistrictBean> districtList = cityList.get(0).getDistricts();
                    selectedDistrict = districtList.get(0).getName();
                    selectedDistrictCode = districtList.get(0).getCode();
                }
            }

            // This line is outside the empty-list check, so a null province list throws here and
            // the catch below leaves provinceNames null.
            provinceNames = new String[provinceList.size()];

            for(int i = 0 ; i < provinceList.size() ; i++){
                provinceNames[i] = provinceList.get(i).getName();
                List<CityBean> cityList = provinceList.get(i).getCities();

                String[] cityNames = new String[cityList.size()];
                for(int j = 0 ; j < cityList.size() ; j++){
                    cityNames[j] = cityList.get(j).getName();
                    List<DistrictBean> districtList = cityList.get(j).getDistricts();
                    String[] distrinctNameArray = new String[districtList.size()];
                    DistrictBean[] distrinctArray = new DistrictBean[districtList.size()];
                    for(int k=0;k<districtList.size();k++){
                        // A fresh DistrictBean is made for each district and only its name goes
                        // into the array stored in districtMap.
                        DistrictBean _districtBean = new DistrictBean(districtList.get(k).getName(),districtList.get(k).getCode());
                        areaNames.put(districtList.get(k).getName(), districtList.get(k).getCode());
                        distrinctArray[k] = _districtBean;
                        distrinctNameArray[k] = _districtBean.getName();
                    }
                    districtMap.put(cityNames[j], distrinctNameArray);
                }
                // A province's city array is stored only after all its cities' districts are
                // stored, so both maps are complete once the loop ends.
                cityMap.put(provinceList.get(i).getName(), cityNames);
            }
        } catch (Throwable e) { 
            e.printStackTrace(); 
        } 
    }
    
    
}
