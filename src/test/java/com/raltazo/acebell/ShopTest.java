/*
 * Robolectric tests that drive the shop screens (service and product details, cart, receipt
 * addresses, wallet) against a local BackendServer started and logged in before each test and
 * stopped after it. Each test puts cart or address data on the server through post(), builds the
 * screens with Robolectric, and polls with waitFor until the screen or server.cart /
 * server.addresses shows the result. Cart lines are compared as "type:pid:num" strings, with type
 * 1 for a service and type 0 for a product. The main screen's static lists carry services,
 * devices, cart and colours across screens, so the tests that need them open it first.
 */
package com.raltazo.acebell;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import acebell.stubs.BackendServer;
import app.net.HttpUtil;
import app.recode.HostFragment;
import app.ui.CountdownProgressDialog;
import app.util.ProtocolMessages;

import static com.raltazo.acebell.Waits.latestToast;
import static com.raltazo.acebell.Waits.settle;
import static com.raltazo.acebell.Waits.waitFor;
import static com.raltazo.acebell.Waits.waitForNext;
import static com.raltazo.acebell.Waits.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The shop's screens against the backend stand-in: details, cart, addresses, order list. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * The account logged in before each test; server.cart and server.addresses are read by it.
     */
    static final String ACCOUNT = "13800000001";
    /**
     * Device id sent with service lines (type 1); the first test also registers it on the server.
     */
    static final String DID = "SDMC-000001-ABCDE";

    private BackendServer server;
    private String token;

    @Before
    public void startServer() throws Exception {
        // Runs before every test, so each test gets a fresh server and a token that post() can use
        // straight away.
        server = Waits.server();
        token = Waits.loggedIn(server, ACCOUNT);
    }

    @After
    public void stopServer() {
        Waits.stop(server, null);
    }

    /** A request of the app's own HTTP layer to the stand-in, as a screen would send it. */
    static void post(BackendServer server, String path, String... kv) {
        // Arguments are read as key, value pairs; a trailing key without a value is dropped
        // because the loop needs i + 1 < length, e.g. ("token", t, "pid") sends only token.
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        // The path is sent to the loopback address on the server's own port; a null response fails
        // the test at once.
        assertNotNull(HttpUtil.post("http://127.0.0.1:" + server.getPort() + path, p, null));
    }

    static String text(Activity a, int id) {
        // The view must be a TextView, else the cast throws.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static View row(ListView list, int position) {
        // A ListView makes its row views only once it is measured and laid out, so it is sized
        // here to 1080 pixels wide and at most 4000 high.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible one, e.g. position 2 with first visible 0 gives child 2; a row below the
        // 4000 pixels gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void serviceDetailsOpenFromTheCartsServiceRowAndCountItsPackageUpForTheChosenDevice() throws Exception {
        server.addDevice(ACCOUNT, DID, "888888", "Front gate");
        // Service 21 is in the cart with quantity 1 for the device, before any screen opens.
        post(server, "/cart/add.html", "token", token, "pid", "21", "num", "1", "type", "1", "did", DID);
        // the main screen asks for the services and the account's devices
        Waits.openMain();
        // Polls the static state the main screen fills: service P001 found and exactly one host
        // device.
        assertTrue(waitFor(() -> MainActivity.findMoreServiceByNo("P001") != null && HostFragment.hostDevices.size() == 1));
        ShopCareActivity cart = Robolectric.buildActivity(ShopCareActivity.class).setup().get();
        ListView list = cart.findViewById(R.id.ls_shop_care);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        row(list, 0).findViewById(R.id.iv_shop_care_item_product).performClick();
        // waitForNext(cart) yields the intent the product picture's click started, which builds
        // the details screen.
        MoreServiceDetailsActivity a = Robolectric.buildActivity(MoreServiceDetailsActivity.class, waitForNext(cart)).setup().get();

        // N001 is a message package: its kind and count, not a storage time
        assertTrue(waitFor(() -> text(a, R.id.tv_product_price).equals("¥5.0")));
        assertEquals(a.getString(R.string.service_message), text(a, R.id.tv_two_desc));
        assertEquals("100 messages 5.0 yuan", text(a, R.id.tv_three_desc));
        // The chosen device is shown by the name it was registered with.
        assertEquals("Front gate", text(a, R.id.tv_yixuan_product));
        // the detail pictures (type 6) are listed, the banner one (type 5) is on the banner
        assertTrue(waitFor(() -> ((ListView) a.findViewById(R.id.ls_image)).getAdapter().getCount() == 1));

        // the package is in the cart already: its line is counted up
        a.findViewById(R.id.tv_add_to_shop_car).performClick();
        // Adding a service already in the cart counts its line up from 1 to 2 ("1:21:2") instead
        // of adding a second line.
        assertTrue(waitFor(() -> server.cart(ACCOUNT).contains("1:21:2")));
        // Waits for the toast first, so latestToast reads the one this add produced.
        waitForToast();
        assertEquals(a.getString(R.string.add_success), latestToast());
    }

    @Test
    public void theCartBadgeCountsTheLinesReadAndEachAddAndTheCartNamesTheColours() throws Exception {
        post(server, "/cart/add.html", "token", token, "pid", "102", "num", "1", "type", "0", "did", "");
        Waits.openMain();
        // the main screen reads the cart (one line) and the colours
        assertTrue(waitFor(() -> MainActivity.proDataList.size() == 1 && MainActivity.cartCount == 1 && "White".equals(MainActivity.findColorById("1"))));
        // The product id goes in as an int extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("pid", 101);
        ProductDetailsActivity a = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> text(a, R.id.tv_product_name).equals("Door chime")));
        // The badge starts from the one line read on the main screen.
        assertEquals("1", text(a, R.id.tv_point));

        a.findViewById(R.id.tv_add_to_shop_car).performClick();
        // Each add raises the badge by one: 1, then 2, then 3.
        assertTrue(waitFor(() -> "2".equals(text(a, R.id.tv_point))));
        a.findViewById(R.id.tv_add_to_shop_car).performClick();
        assertTrue(waitFor(() -> "3".equals(text(a, R.id.tv_point))));
        // Three lines, not two: the 102 line plus one new line per add of product 101, unlike the
        // service above, whose line was counted up.
        assertEquals(3, server.cart(ACCOUNT).size());

        a.findViewById(R.id.ibtn_shop_care).performClick();
        // The cart button's intent opens the cart, which must list all three lines.
        ShopCareActivity cart = Robolectric.buildActivity(ShopCareActivity.class, waitForNext(a)).setup().get();
        ListView list = cart.findViewById(R.id.ls_shop_care);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
        // Each line's colour id is shown as its name from the colours the main screen read.
        assertEquals("Black", ((TextView) row(list, 0).findViewById(R.id.tv_product_color)).getText().toString());
        assertEquals("White", ((TextView) row(list, 2).findViewById(R.id.tv_product_color)).getText().toString());
    }

    @Test
    public void productDetailsAddTheChosenQuantityToTheCartAndLoadThePicturesFromTheServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("pid", 101);
        ProductDetailsActivity a = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> text(a, R.id.tv_product_name).equals("Door chime")));
        assertEquals("DC-01", text(a, R.id.tv_no));
        // Name, model number and brand all come from the server's product 101.
        assertEquals("Acebell", text(a, R.id.tv_brand));

        a.findViewById(R.id.ibtn_add).performClick();
        // The plus button raises the screen's quantity from 1 to 2.
        assertEquals("2", text(a, R.id.tv_buy_number));
        a.findViewById(R.id.tv_add_to_shop_car).performClick();
        assertTrue(waitFor(() -> server.cart(ACCOUNT).size() == 1));
        // The add sends the chosen quantity: a single product line "0:101:2".
        assertEquals(Collections.singletonList("0:101:2"), server.cart(ACCOUNT));

        // the detail picture comes through the image library from the stand-in
        ListView images = a.findViewById(R.id.ls_image);
        assertTrue(waitFor(() -> images.getAdapter().getCount() == 1));
        ImageView picture = row(images, 0).findViewById(R.id.iv);
        // The row's picture counts as loaded once its drawable is a BitmapDrawable.
        assertTrue(waitFor(() -> picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
    }

    @Test
    public void cartChangesQuantitiesDeletesALineAndRefusesAQuantityBelowOne() throws Exception {
        post(server, "/cart/add.html", "token", token, "pid", "21", "num", "1", "type", "1", "did", DID);
        // Two lines: service 21 with 1 and product 101 with 2; the service comes first on the
        // screen.
        post(server, "/cart/add.html", "token", token, "pid", "101", "num", "2", "type", "0", "did", "");
        ShopCareActivity a = Robolectric.buildActivity(ShopCareActivity.class).setup().get();
        ListView list = a.findViewById(R.id.ls_shop_care);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
        // These row views are taken once; after the delete the row is looked up again with row().
        View service = row(list, 0), product = row(list, 1);
        assertEquals("1", ((TextView) service.findViewById(R.id.tv_buy_number)).getText().toString());

        product.findViewById(R.id.ibtn_add).performClick();
        // Plus on the product row sends 2 to 3.
        assertTrue(waitFor(() -> server.cart(ACCOUNT).contains("0:101:3")));

        service.findViewById(R.id.ibtn_jian).performClick();
        waitForToast();
        // Minus on the service at quantity 1 is refused with this toast.
        assertEquals("受不了了，宝贝不能再减少了", latestToast());
        // settle() lets any request still pending finish before the cart is checked, so the check
        // shows the quantity is still 1.
        settle();
        assertTrue(server.cart(ACCOUNT).contains("1:21:1"));

        ProtocolMessages.release();
        row(list, 1).findViewById(R.id.ibtn_delete).performClick();
        // Delete asks first; Waits.confirm answers the dialog.
        Waits.confirm();
        assertTrue(waitFor(() -> server.cart(ACCOUNT).size() == 1));
        // Only the service line is left, with its quantity of 1.
        assertEquals(Collections.singletonList("1:21:1"), server.cart(ACCOUNT));
        // The screen drops the deleted row as well.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
    }

    @Test
    public void minusAtAQuantityOfOneSendsNoDecrementAndTheLineStaysAtOne() throws Exception {
        post(server, "/cart/add.html", "token", token, "pid", "101", "num", "1", "type", "0", "did", "");
        ShopCareActivity a = Robolectric.buildActivity(ShopCareActivity.class).setup().get();
        ListView list = a.findViewById(R.id.ls_shop_care);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));

        row(list, 0).findViewById(R.id.ibtn_jian).performClick();
        // The refusal toast is shown at once, before any server round trip.
        assertEquals("受不了了，宝贝不能再减少了", Waits.toastText());
        ProtocolMessages.release();
        // Clearing the toasts here means any toast seen later must come from a server reply.
        ShadowToast.reset();
        // a decrement sent anyway would show the loading dialog until the stand-in's refusal closes it with a toast
        assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof CountdownProgressDialog && d.isShowing())));
        // No toast after the reset: no refusal came back, so no decrement was sent.
        assertNull(Waits.toastText());
        assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.tv_buy_number)).getText().toString());
        assertEquals(Collections.singletonList("0:101:1"), server.cart(ACCOUNT));
    }

    @Test
    public void cartDeletesTheCheckedLinesAndAnEmptyCartSaysSo() throws Exception {
        post(server, "/cart/add.html", "token", token, "pid", "101", "num", "1", "type", "0", "did", "");
        post(server, "/cart/add.html", "token", token, "pid", "102", "num", "1", "type", "0", "did", "");
        ShopCareActivity a = Robolectric.buildActivity(ShopCareActivity.class).setup().get();
        ListView list = a.findViewById(R.id.ls_shop_care);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));

        ((android.widget.CheckBox) a.findViewById(R.id.cb_select_all)).setChecked(true);
        // Checking select all marks both lines, and the checkout label counts them: 2.
        assertEquals("去结算(2)", text(a, R.id.tv_jie_suan));
        a.findViewById(R.id.tv_delete).performClick();
        Waits.confirm();
        // Both checked lines are deleted on the server after the confirmation.
        assertTrue(waitFor(() -> server.cart(ACCOUNT).isEmpty()));
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 0));

        ProtocolMessages.release();
        a.findViewById(R.id.tv_jie_suan).performClick();
        // Checkout with nothing checked is refused with a toast.
        assertEquals("请选择要结算的商品", latestToast());

        ProtocolMessages.release();
        ShopCareActivity again = Robolectric.buildActivity(ShopCareActivity.class).setup().get();
        // A cart opened on an empty server cart says so in a toast.
        assertTrue(waitFor(() -> again.getString(R.string.cart_list_is_empty).equals(Waits.toastText())));
    }

    /** Lets the screen's view animations run to their end: frames drawn while the clock moves on. */
    static void idleAnimations(Activity a) {
        // Frames are drawn on a bitmap the size of a 1080 by 1920 screen.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888));
        // Four rounds of drawing and 200 ms of main looper time, 800 ms in all, then one more
        // frame so the views show their end state.
        for (int i = 0; i < 4; i++) {
            a.getWindow().getDecorView().draw(canvas);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
        a.getWindow().getDecorView().draw(canvas);
    }

    static void type(Activity a, int id, String text) {
        android.widget.EditText e = a.findViewById(id);
        e.requestFocus();
        org.robolectric.Shadows.shadowOf(a).setCurrentFocus(e);  // Robolectric's activity reports focus only so
        // Text is set only after focus is in place on the field.
        e.setText(text);
    }

    @Test
    public void addressesAreAddedWithThePickedRegionEditedAndDeletedAndAnEmptyFieldIsRefused() throws Exception {
        org.robolectric.android.controller.ActivityController<AddAddressActivity> c = Robolectric.buildActivity(AddAddressActivity.class).setup();
        AddAddressActivity a = c.get();
        waitForToast();
        // A new account has no addresses, so the screen says so as soon as it opens.
        assertEquals(a.getString(R.string.receipt_address_is_empty), latestToast());

        // The add menu item opens the empty address form.
        org.robolectric.Shadows.shadowOf(a).clickMenuItem(R.id.action_add_host);
        idleAnimations(a);
        type(a, R.id.et_name, "Li Lei");
        type(a, R.id.et_phone_number, "13912345678");
        // the region comes from the picker fed by the data file: second province, its first city and district
        a.findViewById(R.id.ll_shouhuo).performClick();
        idleAnimations(a);
        ListView provinces = a.findViewById(R.id.id_province);
        // Position 1 with id 1 picks the second province; the picker keeps its first city and
        // district.
        provinces.performItemClick(row(provinces, 1), 1, 1);
        a.findViewById(R.id.tv_wheel_ok).performClick();
        idleAnimations(a);
        // The form field shows the three region parts joined without spaces.
        assertEquals("广东省广州市越秀区", text(a, R.id.et_sheng));

        ProtocolMessages.release();
        org.robolectric.Shadows.shadowOf(a).clickMenuItem(R.id.action_ok);
        // With the detailed address still empty the save is refused and nothing reaches the
        // server.
        assertEquals(a.getString(R.string.address_empt), latestToast());
        assertTrue(server.addresses(ACCOUNT).isEmpty());

        type(a, R.id.et_address_xiangxi, "1 Tianhe Road");
        ((android.widget.CheckBox) a.findViewById(R.id.cb_is_default_address)).setChecked(true);
        org.robolectric.Shadows.shadowOf(a).clickMenuItem(R.id.action_ok);
        assertTrue(waitFor(() -> server.addresses(ACCOUNT).size() == 1));
        // The server keeps an address as name|phone|region parts joined by spaces|detailed
        // address|flag.
        assertEquals("Li Lei|13912345678|广东省 广州市 越秀区|1 Tianhe Road|0", server.addresses(ACCOUNT).get(0));
        ListView list = a.findViewById(R.id.lis_address);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        idleAnimations(a);

        row(list, 0).findViewById(R.id.ibtn_edit).performClick();
        idleAnimations(a);
        // Edit fills the form with the stored fields.
        assertEquals("Li Lei", text(a, R.id.et_name));
        type(a, R.id.et_name, "Han Meimei");
        org.robolectric.Shadows.shadowOf(a).clickMenuItem(R.id.action_ok);
        // The edit changes the stored entry in place; the list still holds it at index 0.
        assertTrue(waitFor(() -> server.addresses(ACCOUNT).get(0).startsWith("Han Meimei|")));
        idleAnimations(a);

        row(list, 0).findViewById(R.id.ibtn_delete).performClick();
        Waits.confirm();
        // The confirmed delete leaves the account with no addresses.
        assertTrue(waitFor(() -> server.addresses(ACCOUNT).isEmpty()));
    }

    @Test
    public void anAddressWhoseNameAloneIsEditedKeepsItsRegion() throws Exception {
        // The address is put on the server directly, with the region as separate province, city
        // and county fields.
        post(server, "/receipt/add.html", "token", token, "name", "Li Lei", "phone", "13912345678",
                "prov", "广东省", "city", "广州市", "county", "越秀区", "address", "1 Tianhe Road", "default", "0");
        AddAddressActivity a = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
        ListView list = a.findViewById(R.id.lis_address);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        idleAnimations(a);

        row(list, 0).findViewById(R.id.ibtn_edit).performClick();
        idleAnimations(a);
        type(a, R.id.et_name, "Han Meimei");
        org.robolectric.Shadows.shadowOf(a).clickMenuItem(R.id.action_ok);
        assertTrue(waitFor(() -> server.addresses(ACCOUNT).get(0).startsWith("Han Meimei|")));
        assertEquals("Han Meimei|13912345678|广东省 广州市 越秀区|1 Tianhe Road|0", server.addresses(ACCOUNT).get(0));
    }

    @Test
    public void theWalletOpensTheWithdrawScreen() throws Exception {
        MoneyActivity a = Robolectric.buildActivity(MoneyActivity.class).setup().get();
        a.findViewById(R.id.rl_get_money).performClick();
        Intent next = waitForNext(a);
        // The withdraw row opens GetMoneyActivity.
        assertEquals(GetMoneyActivity.class.getName(), next.getComponent().getClassName());
        GetMoneyActivity withdraw = Robolectric.buildActivity(GetMoneyActivity.class, next).setup().get();
        // The withdraw screen's title is "提现".
        assertEquals("提现", text(withdraw, R.id.tv_title));
    }
}
