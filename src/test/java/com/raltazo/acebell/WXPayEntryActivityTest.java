package com.raltazo.acebell;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.raltazo.acebell.bean.ShopCarBean;
import com.raltazo.acebell.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import acebell.stubs.BackendServer;
import acebell.stubs.DeviceStandIn;
import app.util.PrefsUtil;

import static com.raltazo.acebell.Waits.latestToast;
import static com.raltazo.acebell.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat's payment result reaching the app, for an order the test itself marked paid (nothing else pays here). */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    static final String ACCOUNT = ShopTest.ACCOUNT;
    static final String DID = ShopTest.DID;

    private BackendServer server;
    private DeviceStandIn device;

    @Before
    public void startStandIns() throws Exception {
        server = Waits.server();
        device = Waits.device();
        Waits.loggedIn(server, ACCOUNT);
        // The device is added to the already logged-in account before any screen opens, so the
        // device list read later includes it.
        server.addDevice(ACCOUNT, DID, "888888", "Front gate");
    }

    @After
    public void stopAll() {
        Waits.stop(server, device);
    }

    @Test
    public void aPaidNotificationServiceIsStoredAndSentToTheDeviceWithCommand1310() throws Exception {
        // Returns only after the first row reads connected and its door-station list is non-empty;
        // otherwise it fails an assertion.
        Waits.openMainOnline();

        ArrayList<ShopCarBean> lines = new ArrayList<>();
        lines.add(OrderPaymentTest.serviceLine());
        ZhifuActivity pay = OrderPaymentTest.confirm(lines);
        pay.findViewById(R.id.rl_wx_pay).performClick();
        pay.findViewById(R.id.btn_sure_pay).performClick();
        // Choosing WeChat and confirming makes the app create the order on the backend over the
        // network, so poll until exactly one order is there.
        assertTrue(waitFor(() -> server.orders(ACCOUNT).size() == 1));
        // The backend keeps each order as a colon-separated string; its first field is what
        // markPaid takes.
        String[] order = server.orders(ACCOUNT).get(0).split(":");
        server.markPaid(order[0]);

        // WeChat hands its result back to the app's WXPayEntryActivity through the open SDK's channel
        Application app = RuntimeEnvironment.getApplication();
        PayResp resp = new PayResp();
        // 0 is the SDK's success code.
        resp.errCode = 0;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        // send starts an activity carrying the bundle. Under Robolectric nothing is launched, so
        // the intent is taken from the application's started-activity queue and the activity is
        // built from it by hand.
        assertTrue(MMessageActV2.send(app, args));
        Intent result = shadowOf(app).getNextStartedActivity();
        result.putExtra("wx_token_key", "com.tencent.mm.openapi.token");  // WeChat's mark on the intents it sends
        // setup drives create through resume, so the activity handles the intent while it is being
        // created.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, result).setup().get();

        assertTrue(waitFor(() -> device.cloudIds(DID) != null));
        assertEquals("N", PrefsUtil.getString(entry, DID + "_na", "").substring(0, 1));
        // The device holds the stored value wrapped in pipes, so the value kept on the phone and
        // the value sent must match exactly.
        assertEquals("|" + PrefsUtil.getString(entry, DID + "_na", "") + "|", device.cloudIds(DID));
        assertEquals("交易成功", latestToast());
        // The activity finishes itself once it has handled the response.
        assertTrue(entry.isFinishing());
    }
}
