/*
 * Robolectric tests that open the community, friend, mail and streaming-demo activities directly,
 * each with the intent extras it reads, then drive their views and check the result on a
 * BackendServer. startServer adds BOB as a second account and logs ANN in, so ANN is the viewer in
 * almost every test. Helpers build intents (extras), press buttons in the newest dialog
 * (clickInDialog), lay out a RecyclerView so its rows exist (row), and turn topic fields into a
 * CircleListBean through Gson (post), so the picture-details screen opens on a topic the server
 * really holds. Likes, replies, shares and friendships are checked on the server's records rather
 * than on the screen alone.
 */
package com.raltazo.acebell;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.raltazo.acebell.activity.BigImageSeeActivity;
import com.raltazo.acebell.activity.EmailActivity;
import com.raltazo.acebell.activity.FriendApplyListActivity;
import com.raltazo.acebell.activity.FriendDetailActivity;
import com.raltazo.acebell.activity.FriendSearchActivity;
import com.raltazo.acebell.activity.LifeCirclePictureDetails;
import com.raltazo.acebell.activity.LifeEmailChatActivity;
import com.raltazo.acebell.bean.CircleListBean;
import com.raltazo.acebell.dto.Friends;
import com.raltazo.acebell.dto.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import acebell.stubs.BackendServer;
import app.util.ProtocolMessages;

import static com.raltazo.acebell.Waits.latestToast;
import static com.raltazo.acebell.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The community, friends, mail and streaming-demo screens, each started with the extras it reads (nothing in the app
 * opens them), against the backend stand-in's accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityScreensTest {

    /**
     * Account names also serve as e-mail addresses. ANN is the account startServer logs in. BOB is
     * registered only as another user to visit, like and befriend.
     */
    static final String ANN = "ann@example.com";
    static final String BOB = "bob@example.com";

    /**
     * Created again for each test in startServer. Its accountId maps an account name to the
     * numeric id that the extras and the JSON beans need.
     */
    private BackendServer server;

    /**
     * BOB is added before ANN logs in, so every screen opened later can already find him. Tests
     * that need another viewer call Waits.loggedIn again on top of this.
     */
    @Before
    public void startServer() throws Exception {
        server = Waits.server();
        server.addUser(BOB, "secret1", null);
        Waits.loggedIn(server, ANN);
    }

    @After
    public void stop() {
        // The second argument is the device; this class starts none, so it passes null.
        Waits.stop(server, null);
    }

    /**
     * Builds an explicit intent against the application context with no extras yet. Callers chain
     * putExtra for whatever the activity reads.
     */
    private static Intent extras(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /**
     * Matches the button by its visible text rather than its id, so callers pass a resource string
     * such as R.string.ok. Idling the main looper after the click lets the work it posts run
     * before the caller continues, such as a follow-up dialog or a request.
     */
    private static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        View button = Waits.withText(dialog.getWindow().getDecorView(), text);
        assertNotNull("dialog button " + text, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A RecyclerView binds no view holders until it has been measured and laid out. This forces
     * one exact 1080 by 1920 pass. A row that does not fit in that height stays unbound, and the
     * assertNotNull below fails for it.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /**
     * Builds the bean through JSON rather than setters. The author is stored as the server's real
     * account id, so the screen can compare it with the logged-in account. The single image's id
     * is the topic id plus "-0", so topic 7 gives "7-0". The topic must already exist on the
     * server, or likes and replies have nothing to land on.
     */
    private CircleListBean post(int topicId, String author) {
        String json = "{\"id\":" + topicId + ",\"createPerson\":" + server.accountId(author) + ",\"createPersonName\":\"" + author
                + "\",\"topicContent\":\"Garden\",\"createTm\":\"2026-12-01 10:00:00\",\"zanCnt\":0,\"imgs\":[{\"id\":\"" + topicId
                + "-0\",\"imgUrl\":\"a.jpg\"}],\"replys\":[]}";
        return new Gson().fromJson(json, CircleListBean.class);
    }

    /**
     * The images go in twice: inside the bean, and as a separate ArrayList extra copied from it
     * under "imageList".
     */
    private LifeCirclePictureDetails openDetails(CircleListBean bean) throws Exception {
        Intent intent = extras(LifeCirclePictureDetails.class);
        intent.putExtra("lifeCircleBean", bean);
        intent.putExtra("imageList", new ArrayList<>(bean.getImgs()));
        return Waits.openSettled(LifeCirclePictureDetails.class, intent);
    }

    /**
     * Passes both the account name and its server id. The topic list fills asynchronously, so
     * tests still wait on the adapter count.
     */
    private PersonHomeActivity openHome(String account) throws Exception {
        Intent intent = extras(PersonHomeActivity.class);
        intent.putExtra("name", account);
        intent.putExtra("userId", server.accountId(account));
        return Waits.openSettled(PersonHomeActivity.class, intent);
    }

    @Test
    public void aUsersHomeListsFiveTopicsAPageAndFollowsThem() throws Exception {
        // Six topics against a page size of five: the first page holds topics 6 down to 2, newest
        // first, which is why row 0 reads "topic 6".
        for (int i = 1; i <= 6; i++) server.addTopic(BOB, "topic " + i);
        PersonHomeActivity home = openHome(BOB);
        ListView topics = home.findViewById(R.id.lv_info);
        assertTrue("the first page", waitFor(() -> topics.getAdapter().getCount() == 5));
        assertEquals("topic 6", ((TextView) topics.getAdapter().getView(0, null, topics).findViewById(R.id.tv_content)).getText().toString());

        // The follow is proved on the server through ANN's following list. The screen then shows
        // tv_unattention in place of the follow button.
        home.findViewById(R.id.tv_attention).performClick();
        assertTrue(waitFor(() -> server.following(ANN).contains(BOB)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_unattention).getVisibility());
        // Lets the follow request's answer finish updating the screen before the unfollow click is
        // made.
        Waits.settle();
        home.findViewById(R.id.tv_unattention).performClick();
        assertTrue(waitFor(() -> server.following(ANN).isEmpty()));
    }

    @Test
    public void aTopicsPictureComesFromTheServer() throws Exception {
        // The trailing arguments of addTopic are picture paths. The assertion below waits until
        // the ImageView holds a BitmapDrawable, meaning the bytes were fetched and decoded and the
        // placeholder is gone.
        server.addTopic(BOB, "roses", "garden/roses.jpg");
        PersonHomeActivity home = openHome(BOB);
        ListView topics = home.findViewById(R.id.lv_info);
        assertTrue(waitFor(() -> topics.getAdapter().getCount() == 1));
        android.widget.ImageView picture = topics.getAdapter().getView(0, null, topics).findViewById(R.id.iv_image);
        assertTrue("the picture replaces the placeholder", waitFor(() -> picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
    }

    @Test
    public void aTopicsPicturesOpenInThePager() throws Exception {
        server.addTopic(BOB, "two pictures", "p1.jpg", "p2.jpg");
        PersonHomeActivity home = openHome(BOB);
        ListView topics = home.findViewById(R.id.lv_info);
        assertTrue(waitFor(() -> topics.getAdapter().getCount() == 1));
        // The click starts BigImageSeeActivity. Robolectric only records the intent, so the test
        // opens the activity itself from the captured intent.
        topics.performItemClick(topics.getAdapter().getView(0, null, topics), 0, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BigImageSeeActivity.class.getName(), next.getComponent().getClassName());

        BigImageSeeActivity big = Waits.openSettled(BigImageSeeActivity.class, next);
        ViewPager pager = big.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The counter is the 1-based page over the total: page index 1 of 2 shows "2/2". It
        // updates on setCurrentItem with no wait.
        assertEquals("1/2", ((TextView) big.findViewById(R.id.tv_picture_number)).getText().toString());
        pager.setCurrentItem(1);
        assertEquals("2/2", ((TextView) big.findViewById(R.id.tv_picture_number)).getText().toString());
    }

    @Test
    public void aPostIsLikedRepliedToAndSharedOnTheServer() throws Exception {
        // The same topic id serves both the bean and every server query below.
        int topic = server.addTopic(BOB, "Garden", "a.jpg");
        LifeCirclePictureDetails details = openDetails(post(topic, BOB));
        ListView list = details.findViewById(R.id.lv_content);
        View row = list.getAdapter().getView(0, null, list);

        row.findViewById(R.id.tv_zan).performClick();
        assertTrue("liked", waitFor(() -> server.likes(topic) == 1));

        // A fresh row view is taken after each action, so the row reflects the state the previous
        // action left.
        row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.tv_comment).performClick();
        ((EditText) details.findViewById(R.id.et_comment)).setText("Nice roses");
        details.findViewById(R.id.tv_send_comment).performClick();
        assertTrue("replied", waitFor(() -> server.replies(topic).size() == 1));
        // The server stores a reply as the author's account, then ">: ", then the text.
        assertEquals(ANN + ">: Nice roses", server.replies(topic).get(0));

        row = list.getAdapter().getView(0, null, list);
        // Sharing republishes the post's text as a topic of the viewer, so ANN's topic texts gain
        // "Garden".
        row.findViewById(R.id.tv_share).performClick();
        assertTrue("shared to Ann's topics", waitFor(() -> server.topicTexts(ANN).contains("Garden")));
    }

    @Test
    public void theAuthorDeletesOwnReplyAndPost() throws Exception {
        // ANN writes both the topic and the reply, so the delete controls apply to her.
        int topic = server.addTopic(ANN, "Garden", "a.jpg");
        int reply = server.addReply(topic, ANN, "mine");
        CircleListBean bean = post(topic, ANN);
        // The reply goes into the bean with its real server id, so the delete request names the
        // record that exists.
        bean.setReplys(new ArrayList<>(Arrays.asList(new Gson().fromJson("{\"id\":" + reply + ",\"createPerson\":"
                + server.accountId(ANN) + ",\"createPersonName\":\"" + ANN + "\",\"replyContent\":\"mine\"}", CircleListBean.Replys.class))));
        LifeCirclePictureDetails details = openDetails(bean);
        ListView list = details.findViewById(R.id.lv_content);
        View row = list.getAdapter().getView(0, null, list);
        ViewGroup replies = row.findViewById(R.id.ll_replys);
        // Tapping the reply's view inside ll_replys asks to delete it. The OK in the confirmation
        // dialog sends the request.
        replies.getChildAt(0).performClick();
        clickInDialog(details.getString(R.string.ok));
        assertTrue("reply deleted", waitFor(() -> server.replies(topic).isEmpty()));

        row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.tv_delete).performClick();
        clickInDialog(details.getString(R.string.ok));
        // The server reports -1 likes once the topic no longer exists. Deleting the post also
        // finishes the screen.
        assertTrue("post deleted", waitFor(() -> server.likes(topic) == -1 && details.isFinishing()));
    }

    @Test
    public void aReplySentFromTheDetailsIsDeletedThereOnTheServer() throws Exception {
        int topic = server.addTopic(ANN, "Garden", "a.jpg");
        LifeCirclePictureDetails details = openDetails(post(topic, ANN));
        ListView list = details.findViewById(R.id.lv_content);
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_comment).performClick();
        ((EditText) details.findViewById(R.id.et_comment)).setText("mine");
        details.findViewById(R.id.tv_send_comment).performClick();
        assertTrue("replied", waitFor(() -> server.replies(topic).size() == 1));
        Waits.settle(); // the server's answer, the reply's own id, reaches the screen

        // Reply views are built again after settling, so the new reply carries the server's id and
        // the delete targets it.
        ViewGroup replies = list.getAdapter().getView(0, null, list).findViewById(R.id.ll_replys);
        replies.getChildAt(0).performClick();
        clickInDialog(details.getString(R.string.ok));
        assertTrue("reply deleted", waitFor(() -> server.replies(topic).isEmpty()));
    }

    @Test
    public void aTopicTheViewerLikedOpensLikedSoATapTakesTheLikeBack() throws Exception {
        int topic = server.addTopic(BOB, "Garden", "a.jpg");
        // A first details screen likes the topic, so the server holds a like by ANN that can be
        // taken back.
        ListView first = openDetails(post(topic, BOB)).findViewById(R.id.lv_content);
        first.getAdapter().getView(0, null, first).findViewById(R.id.tv_zan).performClick();
        assertTrue("liked", waitFor(() -> server.likes(topic) == 1));

        // The bean goes through a JsonObject to set zanCnt and zanId, which the test only sets
        // through JSON.
        JsonObject liked = new Gson().toJsonTree(post(topic, BOB)).getAsJsonObject();
        liked.addProperty("zanCnt", 1);
        liked.addProperty("zanId", 1); // her own like: any id but 0
        LifeCirclePictureDetails details = openDetails(new Gson().fromJson(liked, CircleListBean.class));
        ListView list = details.findViewById(R.id.lv_content);
        // With a non-zero zanId the screen opens in the liked state, so this tap takes the like
        // back: the server count drops from 1 to 0 and the counter shows "0".
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_zan).performClick();
        assertTrue("like taken back", waitFor(() -> server.likes(topic) == 0));
        assertEquals("0", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_zan_number)).getText().toString());
    }

    @Test
    public void aFriendRequestIsConfirmedThenTheFriendIsRenamedAndDeleted() throws Exception {
        // flg 1 with a User extra shows the apply button. Further down, flg 0 with a Friends extra
        // shows an existing friend and hides that button.
        User bob = new Gson().fromJson("{\"id\":" + server.accountId(BOB) + ",\"username\":\"" + BOB + "\",\"email\":\"" + BOB + "\"}", User.class);
        Intent intent = extras(FriendDetailActivity.class).putExtra("flg", 1).putExtra("user", bob);
        FriendDetailActivity asker = Waits.openSettled(FriendDetailActivity.class, intent);
        assertEquals(BOB, ((TextView) asker.findViewById(R.id.tv_account_val)).getText().toString());
        asker.findViewById(R.id.btn_apply_friend).performClick();
        clickInDialog(asker.getString(R.string.ok));
        // A pending request appears in ANN's friend list as BOB followed by "?". An accepted entry
        // reads account, "=", nickname.
        assertTrue("request sent", waitFor(() -> server.friends(ANN).equals(Arrays.asList(BOB + "?"))));

        // Logging in as BOB lets the apply list load the requests addressed to him.
        Waits.loggedIn(server, BOB);
        FriendApplyListActivity applies = Waits.openSettled(FriendApplyListActivity.class, extras(FriendApplyListActivity.class));
        RecyclerView list = applies.findViewById(R.id.rv_friend_apply);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1));
        row(list, 0).findViewById(R.id.btn_add).performClick();
        // Confirming makes the friendship two-sided, each list naming the other with the account
        // as the nickname, and it also closes the screen.
        assertTrue("confirmed", waitFor(() -> server.friends(BOB).equals(Arrays.asList(ANN + "=" + ANN))));
        assertEquals(Arrays.asList(BOB + "=" + BOB), server.friends(ANN));
        assertTrue("the screen closes", waitFor(applies::isFinishing));

        // Ann renames her new friend, then deletes him
        Waits.loggedIn(server, ANN);
        // The share id is the id of the friendship record on ANN's side. The Friends JSON carries
        // it along with both account ids, so the rename and the delete address that record.
        int shareId = server.friendShareId(ANN, BOB);
        Friends friend = new Gson().fromJson("{\"id\":" + shareId + ",\"userId\":" + server.accountId(ANN) + ",\"friendId\":"
                + server.accountId(BOB) + ",\"friendNickName\":\"" + BOB + "\",\"user\":{\"email\":\"" + BOB + "\"}}", Friends.class);
        FriendDetailActivity detail = Waits.openSettled(FriendDetailActivity.class, extras(FriendDetailActivity.class).putExtra("flg", 0).putExtra("friends", friend));
        assertEquals(View.GONE, detail.findViewById(R.id.btn_apply_friend).getVisibility());

        // The menu item opens a chooser dialog. Picking the note entry opens an input dialog, and
        // its tv_right confirms the new name.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_friend_detail));
        clickInDialog(detail.getString(R.string.user_center_friend_note));
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input_mesg)).setText("Bobby");
        input.findViewById(R.id.tv_right).performClick();
        assertTrue("renamed", waitFor(() -> server.friends(ANN).equals(Arrays.asList(BOB + "=Bobby"))));
        // contentEquals compares against the CharSequence from getText without converting it to a
        // String first.
        assertTrue("the new name shows", waitFor(() -> "Bobby".contentEquals(((TextView) detail.findViewById(R.id.tv_nick_name)).getText())));

        // Deleting passes through two dialogs: the chooser, then a confirmation.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_friend_detail));
        clickInDialog(detail.getString(R.string.host_delete));
        clickInDialog(detail.getString(R.string.ok));
        assertTrue("deleted on both sides", waitFor(() -> server.friends(ANN).isEmpty() && server.friends(BOB).isEmpty()));
        assertTrue("the screen closes", waitFor(detail::isFinishing));
    }

    @Test
    public void theFriendSearchFiltersByName() throws Exception {
        // Only friendNickName is set on each Friends object. "Car" matches Carol and Carl, giving
        // two rows with Carol first, and leaves out "new friends" and Dave.
        ArrayList<Friends> all = new ArrayList<>();
        for (String name : new String[]{"new friends", "Carol", "Carl", "Dave"}) {
            all.add(new Gson().fromJson("{\"friendNickName\":\"" + name + "\"}", Friends.class));
        }
        FriendSearchActivity search = Waits.openSettled(FriendSearchActivity.class, extras(FriendSearchActivity.class).putParcelableArrayListExtra("list", all));
        ((EditText) search.findViewById(R.id.et_keyword)).setText("Car");
        search.findViewById(R.id.tv_search).performClick();
        RecyclerView found = search.findViewById(R.id.rv_search);
        assertEquals(2, found.getAdapter().getItemCount());
        assertEquals("Carol", ((TextView) row(found, 0).findViewById(R.id.tvCity)).getText().toString());
    }

    @Test
    public void mailOpensTheChatWhichSendsAMessage() throws Exception {
        // The mail list and the chat show fixed local data, not server data: five mail rows, and a
        // chat that starts with six messages.
        EmailActivity mail = Waits.openSettled(EmailActivity.class, extras(EmailActivity.class));
        RecyclerView rows = mail.findViewById(R.id.recycler_view);
        assertEquals(5, rows.getAdapter().getItemCount());
        row(rows, 0).performClick();
        Intent next = shadowOf(mail).getNextStartedActivity();
        assertEquals(LifeEmailChatActivity.class.getName(), next.getComponent().getClassName());

        LifeEmailChatActivity chat = Waits.openSettled(LifeEmailChatActivity.class, next);
        ((EditText) chat.findViewById(R.id.edt_input_content)).setText("hello");
        chat.findViewById(R.id.tv_send_message).performClick();
        RecyclerView messages = chat.findViewById(R.id.recycler_view);
        // After the send, the message is the seventh item, index 6, and has view type 1.
        assertEquals(7, messages.getAdapter().getItemCount());
        assertEquals(1, messages.getAdapter().getItemViewType(6));
    }

    @Test
    public void theStreamingScreensOpenAndAnswer() throws Exception {
        // One click on tv_zan_number raises the count to "13". The follow tap on tv_guanzhu
        // answers only with a toast.
        ZhiboPlayActivity play = Waits.openSettled(ZhiboPlayActivity.class, extras(ZhiboPlayActivity.class));
        play.findViewById(R.id.tv_zan_number).performClick();
        assertEquals("13", ((TextView) play.findViewById(R.id.tv_zan_number)).getText().toString());
        play.findViewById(R.id.tv_guanzhu).performClick();
        assertEquals("关注成功", latestToast());

        ZhiboRegisterActivity register = Waits.openSettled(ZhiboRegisterActivity.class, extras(ZhiboRegisterActivity.class));
        // The register screen hosts zhibo.AlbumFragment in album_fragment_content.
        assertTrue(register.getSupportFragmentManager().findFragmentById(R.id.album_fragment_content) instanceof zhibo.AlbumFragment);

        PlayAlarmActivity alarms = Waits.openSettled(PlayAlarmActivity.class, extras(PlayAlarmActivity.class));
        assertEquals(10, ((ListView) alarms.findViewById(R.id.lv_alarm)).getAdapter().getCount());

        ProtocolMessages.release();
        Waits.openSettled(DingYueActivity.class, extras(DingYueActivity.class));
        assertEquals("DingYueActivity执行", latestToast());
    }

    @Test
    public void subscriptionsFillTheirGrid() throws Exception {
        // The grid has ten fixed items. The first reads "TT" with "1230 watching".
        GridView grid = Waits.openSettled(DingYueActivity.class, extras(DingYueActivity.class)).findViewById(R.id.gv);
        assertEquals(10, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("TT", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("1230 watching", ((TextView) first.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void feedbackShowsTheUserAndPicksAPicture() throws Exception {
        // Logs in a phone-number account on top of startServer's login, and tv_user shows that
        // login name. The picture button fires ACTION_PICK, which Robolectric records instead of
        // running.
        Waits.loggedIn(server, "+15551234");
        SuggestionActivity feedback = Waits.openSettled(SuggestionActivity.class, extras(SuggestionActivity.class));
        assertEquals("+15551234", ((TextView) feedback.findViewById(R.id.tv_user)).getText().toString());
        feedback.findViewById(R.id.iv_get_photo).performClick();
        Intent pick = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
    }
}
