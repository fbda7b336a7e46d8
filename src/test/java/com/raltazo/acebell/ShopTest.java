package com.raltazo.acebell;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raltazo.acebell.bean.GsonResultBean;
import com.raltazo.acebell.bean.HostDevBean;
import com.raltazo.acebell.bean.MoreServiceBean;
import com.raltazo.acebell.bean.ShopCarBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import acebell.stubs.BackendServer;
import app.codec.AppUtils;
import app.net.HttpUtil;
import app.recode.HostFragment;
import app.util.ProtocolMessages;

import static com.raltazo.acebell.Waits.latestToast;
import static com.raltazo.acebell.Waits.settle;
import static com.raltazo.acebell.Waits.waitFor;
import static com.raltazo.acebell.Waits.waitForNext;
import static com.raltazo.acebell.Waits.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The shop's screens against the backend stand-in: details, cart, addresses, order list. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    static final String ACCOUNT = "13800000001";
    static final String DID = "SDMC-000001-ABCDE";

    private BackendServer server;
    private String token;

    @Before
    public void startServer() throws Exception {
        ProtocolMessages.release();
        server = BackendServer.start(0);
        System.setProperty("acebell.server", "http://127.0.0.1:" + server.getPort());
        token = server.addUser(ACCOUNT, "secret1", null);
        AppUtils.setStringPref(RuntimeEnvironment.getApplication(), "token", token);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("acebell.server");
        MainActivity.moreServices = new ArrayList<>();
        MainActivity.serviceDataList = new ArrayList<>();
        MainActivity.proDataList = new ArrayList<>();
        MainActivity.addressList = new ArrayList<>();
        HostFragment.hostDevices.clear();
        AppUtils.userPhone = "";
    }

    /** A request of the app's own HTTP layer to the stand-in, as a screen would send it. */
    static void post(BackendServer server, String path, String... kv) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        assertNotNull(HttpUtil.post("http://127.0.0.1:" + server.getPort() + path, p, null));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
    }

    @Test
    public void serviceDetailsShowItsPackagesAndAddOneToTheCartForTheChosenDevice() throws Exception {
        GsonResultBean<List<MoreServiceBean>> services = new Gson().fromJson(server.servicesJson(),
                new TypeToken<GsonResultBean<List<MoreServiceBean>>>() {}.getType());
        MainActivity.moreServices = services.getData();
        HostFragment.hostDevices.add(new HostDevBean(1, DID, "888888", "Front gate", "03", false));
        AppUtils.userPhone = ACCOUNT;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreServiceDetailsActivity.class)
                .putExtra("id", 1).putExtra("poision", 0).putExtra("bean_no", "P001");
        MoreServiceDetailsActivity a = Robolectric.buildActivity(MoreServiceDetailsActivity.class, intent).setup().get();

        assertTrue(waitFor(() -> text(a, R.id.tv_product_price).equals("¥10.0")));
        assertEquals("Loop recording 1 months", text(a, R.id.tv_three_desc));
        assertEquals("Front gate", text(a, R.id.tv_yixuan_product));
        // the detail pictures (type 6) are listed, the banner one (type 5) is on the banner
        assertTrue(waitFor(() -> ((ListView) a.findViewById(R.id.ls_image)).getAdapter().getCount() == 1));

        a.findViewById(R.id.tv_add_to_shop_car).performClick();
        assertTrue(waitFor(() -> server.cart(ACCOUNT).size() == 1));
        assertEquals(Collections.singletonList("1:11:1"), server.cart(ACCOUNT));
        waitForToast();
        assertEquals(a.getString(R.string.add_success), latestToast());
    }

    @Test
    public void productDetailsAddTheChosenQuantityToTheCartAndLoadThePicturesFromTheServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("pid", 101);
        ProductDetailsActivity a = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> text(a, R.id.tv_product_name).equals("Door chime")));
        assertEquals("DC-01", text(a, R.id.tv_no));
        assertEquals("Acebell", text(a, R.id.tv_brand));

        a.findViewById(R.id.ibtn_add).performClick();
        assertEquals("2", text(a, R.id.tv_buy_number));
        a.findViewById(R.id.tv_add_to_shop_car).performClick();
        assertTrue(waitFor(() -> server.cart(ACCOUNT).size() == 1));
        assertEquals(Collections.singletonList("0:101:2"), server.cart(ACCOUNT));

        // the detail picture comes through the image library from the stand-in
        ListView images = a.findViewById(R.id.ls_image);
        assertTrue(waitFor(() -> images.getAdapter().getCount() == 1));
        ImageView picture = row(images, 0).findViewById(R.id.iv);
        assertTrue(waitFor(() -> picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
    }
}
