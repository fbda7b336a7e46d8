/*
 * Drives ordering through the cart, order-confirm and payment screens against a local
 * BackendServer, then checks the orders the backend recorded. Each order is a colon-separated
 * string from server.orders that the tests split by position: the order number, the line's type,
 * the product id or the service's message id, the count, a paid flag, and the address id.
 * serviceLine builds a one-unit service cart line. confirm submits lines from the order screen and
 * returns the payment screen that submitting starts. After settle, every order is expected to keep
 * its paid flag at 0.
 */
package com.raltazo.acebell;

import android.content.Intent;
import android.widget.ListView;

import com.raltazo.acebell.bean.ShopCarBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import acebell.stubs.BackendServer;

import static com.raltazo.acebell.ShopTest.post;
import static com.raltazo.acebell.ShopTest.row;
import static com.raltazo.acebell.ShopTest.text;
import static com.raltazo.acebell.Waits.settle;
import static com.raltazo.acebell.Waits.waitFor;
import static com.raltazo.acebell.Waits.waitForNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Confirming an order, paying for it (it stays unpaid: no payment service here) and the order list. */
@RunWith(RobolectricTestRunner.class)
public class OrderPaymentTest {

    /**
     * The account is shared with ShopTest, whose post, row and text helpers and whose DID this
     * class also uses.
     */
    static final String ACCOUNT = ShopTest.ACCOUNT;

    private BackendServer server;
    /**
     * The token of the logged-in account, sent with every direct post to the backend.
     */
    private String token;

    @Before
    public void startServer() throws Exception {
        server = Waits.server();
        token = Waits.loggedIn(server, ACCOUNT);
    }

    @After
    public void stopServer() {
        Waits.stop(server, null);
    }

    /** The order screen for lines, submitted: the payment screen it opens. */
    static ZhifuActivity confirm(ArrayList<ShopCarBean> lines) throws Exception {
        // The lines travel as the serializable "select_list" extra, the same key the order list
        // uses when it offers to pay again.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderTiJiaoActivity.class).putExtra("select_list", lines);
        OrderTiJiaoActivity order = Robolectric.buildActivity(OrderTiJiaoActivity.class, intent).setup().get();
        order.findViewById(R.id.tv_order_tijiao).performClick();
        // waitForNext yields the intent that the submit click started, so the payment screen is
        // built exactly as the order screen asked.
        return Robolectric.buildActivity(ZhifuActivity.class, waitForNext(order)).setup().get();
    }

    /**
     * A one-unit service line for ShopTest.DID at price 5, with type "1" as opposed to the type
     * "0" that the product lines in these tests carry.
     */
    static ShopCarBean serviceLine() {
        ShopCarBean line = new ShopCarBean();
        line.setType("1");
        line.setSerid("2");
        line.setMesgid(21);
        line.setSername("Alarm notification");
        line.setName("Alarm notification");
        line.setPronum("1");
        line.setPrice(5);
        line.setDid(ShopTest.DID);
        return line;
    }

    @Test
    public void aCheckedCartLineIsOrderedToTheDefaultAddressAndAWeChatPaymentLeavesItUnpaid() throws Exception {
        // The address is posted straight to the backend, so the app has to fetch it instead of
        // creating it.
        post(server, "/receipt/add.html", "token", token, "prov", "北京市", "city", "北京市", "county", "东城区",
                "address", "1 Main Street", "zipcode", "514796", "default", "0", "name", "Li Lei", "phone", "13912345678");
        // Opening the add-address screen precedes the wait for MainActivity.addressList to hold
        // the one address, whose id is then compared with the order's.
        Robolectric.buildActivity(AddAddressActivity.class).setup();
        assertTrue(waitFor(() -> MainActivity.addressList.size() == 1));
        int addressId = MainActivity.addressList.get(0).getId();
        // One unit of product 101 with type "0" and an empty device id.
        post(server, "/cart/add.html", "token", token, "pid", "101", "num", "1", "type", "0", "did", "");

        ShopCareActivity cart = Robolectric.buildActivity(ShopCareActivity.class).setup().get();
        ListView list = cart.findViewById(R.id.ls_shop_care);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        // Checking the row selects it, so the checkout click passes on exactly this line.
        row(list, 0).findViewById(R.id.cb_isCheck).performClick();
        cart.findViewById(R.id.tv_jie_suan).performClick();
        OrderTiJiaoActivity order = Robolectric.buildActivity(OrderTiJiaoActivity.class, waitForNext(cart)).setup().get();
        assertEquals("[默认]1 Main Street", text(order, R.id.tv_shouhuo_address));
        // The total is for one unit of product 101; the list test's 118 for two units agrees, at
        // 59 each.
        assertEquals("合计：￥59.0", text(order, R.id.tv_total_price));

        order.findViewById(R.id.tv_order_tijiao).performClick();
        ZhifuActivity pay = Robolectric.buildActivity(ZhifuActivity.class, waitForNext(order)).setup().get();
        // A payment row is chosen before the confirm button; no method can complete here.
        pay.findViewById(R.id.rl_wx_pay).performClick();
        pay.findViewById(R.id.btn_sure_pay).performClick();
        assertTrue(waitFor(() -> server.orders(ACCOUNT).size() == 1));
        String[] line = server.orders(ACCOUNT).get(0).split(":");
        // Fields 1 to 3 are the type, the product id and the count: 0, 101 and 1, as posted to the
        // cart.
        assertEquals("0:101:1", line[1] + ":" + line[2] + ":" + line[3]);
        // Field 5 carries the id read from addressList, so the order used that address.
        assertEquals(String.valueOf(addressId), line[5]);
        settle();
        // The flag is read again after settle, so a change made by work still pending would show
        // up here.
        assertEquals("unpaid", "0", server.orders(ACCOUNT).get(0).split(":")[4]);
        // The payment screen stays open because no payment went through.
        assertFalse(pay.isFinishing());
    }

    @Test
    public void alipayAndPaypalEachMakeAnUnpaidOrder() throws Exception {
        ArrayList<ShopCarBean> lines = new ArrayList<>();
        lines.add(serviceLine());
        // The same list is submitted twice, which makes two separate orders.
        ZhifuActivity alipay = confirm(lines);
        alipay.findViewById(R.id.rl_zhifubao_pay).performClick();
        alipay.findViewById(R.id.btn_sure_pay).performClick();
        assertTrue(waitFor(() -> server.orders(ACCOUNT).size() == 1));

        ZhifuActivity paypal = confirm(lines);
        paypal.findViewById(R.id.rl_paypal_pay).performClick();
        paypal.findViewById(R.id.btn_sure_pay).performClick();
        assertTrue(waitFor(() -> server.orders(ACCOUNT).size() == 2));
        settle();
        for (String o : server.orders(ACCOUNT)) {
            // Each order is the service line: type 1, message id 21, count 1, paid flag 0 and
            // address 0.
            assertTrue(o, o.matches("\\d+:1:21:1:0:0"));
        }
        // The two orders must have different order numbers in field 0.
        assertFalse(server.orders(ACCOUNT).get(0).split(":")[0].equals(server.orders(ACCOUNT).get(1).split(":")[0]));
    }

    @Test
    public void myOrdersListTheProductAndServiceOrdersAndOfferToPayAnUnpaidOne() throws Exception {
        // An order number is fetched straight from the backend so that both lines below can share
        // it.
        String orderno = new org.json.JSONObject(app.net.HttpUtil.post("http://127.0.0.1:" + server.getPort() + "/order/getorderno.html",
                java.util.Collections.singletonMap("token", token), null)).getString("data");
        // One product line (two of product 101, 118 in all) and one service line (serid 3, message
        // id 22, 20 in all) are filed together under that number.
        post(server, "/order/add.html", "token", token, "data", "{\"size\":2,\"data\":[{\"reid\":0,\"pid\":101,\"orderno\":\"" + orderno
                + "\",\"cnt\":\"2\",\"allprice\":118,\"ordertype\":\"0\"},{\"did\":\"" + ShopTest.DID + "\",\"serid\":\"3\",\"sermesgid\":22,\"orderno\":\""
                + orderno + "\",\"cnt\":\"1\",\"allprice\":20,\"ordertype\":\"1\"}]}");

        MyOrderActivity a = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        ListView list = a.findViewById(R.id.ls_order);
        // The list first shows product orders, and there is exactly one, with the unpaid status.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));
        assertEquals(a.getString(R.string.order_no_pay), ((android.widget.TextView) row(list, 0).findViewById(R.id.tv_order_statue)).getText().toString());
        // Its pay button starts a screen that carries the order number and only the product line,
        // one entry in select_list.
        row(list, 0).findViewById(R.id.tv_product_shouhuo).performClick();
        Intent again = waitForNext(a);
        assertEquals(orderno, again.getStringExtra("order_no"));
        assertEquals(1, ((ArrayList<?>) again.getSerializableExtra("select_list")).size());

        // Switching to service orders refills the same list, hence the wait on the name of its
        // first line.
        a.findViewById(R.id.tv_m_info).performClick();
        assertTrue(waitFor(() -> "Alarm notification".equals(firstLineOf(list))));
        assertTrue(((android.widget.TextView) row(list, 0).findViewById(R.id.tv_order_number)).getText().toString().contains(orderno));
    }

    /** The product or service name on the first line of the first order shown. */
    private static String firstLineOf(ListView orders) {
        // Each order row nests its own ListView of lines, and row 0 of it holds the first line's
        // name.
        ListView lines = row(orders, 0).findViewById(R.id.lv_order_part);
        return ((android.widget.TextView) row(lines, 0).findViewById(R.id.tv_product_msg)).getText().toString();
    }
}
