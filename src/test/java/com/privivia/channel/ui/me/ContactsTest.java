/*
 * Drives the contacts tab, the my-fans screen and the talked-people screen against a server that
 * records follows in its attention store. Other members act through OtherPhone calls. Chat history
 * is made by writing messages straight into ChannelDatabase, after which the talked-people screen
 * lists their senders. The screens fill in asynchronously, so each test waits on server stores,
 * list contents or header text, and builds each next activity from the intent the previous one
 * started.
 */
package com.privivia.channel.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.activity.MyFansActivity;
import com.privivia.channel.bean.HomeContactBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.fragment.ContactFragment;
import com.privivia.channel.openfire.XmppConnectionManager;
import com.privivia.channel.ui.channel.ChannelSteps;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.channel.OtherPhone;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.view.BounceFooterListView;
import com.privivia.channel.view.MyLetterListView;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The contacts tab, my fans and the people I talked to. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /** Channel messages from these users, as the chat connection stores what it receives. */
    private void heard(String... senders) {
        // Each sender gets message id m plus its index and a send time of its index plus one, so
        // the ids are distinct and the times rise in the order passed.
        for (int i = 0; i < senders.length; i++) {
            MessageBean chat = new MessageBean();
            chat.setMessageId("m" + i);
            chat.setChatId("5001");
            chat.setChannelId("5001");
            chat.setChatType(2);
            chat.setSenderid(senders[i]);
            // The sender's nick name comes from the server's user store, so every sender must be
            // registered first or this throws.
            chat.setSender_name(server.store("user").get(senders[i]).get("nickName").getAsString());
            chat.setMsgType("chat");
            chat.setChatMsgType("text");
            chat.setContent("你好");
            chat.setSender_time(i + 1);
            ChannelDatabase.getInstance().insertMessage(chat);
        }
    }

    /** Follows each of the people I talked to from their profile's menu. */
    private void followTalkedPeople(int count) {
        TalkedPeopleActivity talked = Robolectric.buildActivity(TalkedPeopleActivity.class).setup().get();
        ListView people = (ListView) talked.findViewById(R.id.talked_people_list);
        assertEquals(count, people.getAdapter().getCount());
        for (int i = 0; i < count; i++) {
            TestApp.sleep(550);
            people.performItemClick(null, i, i);
            // The profile is built from the intent the row click started, and its menu is tapped
            // only after the profile's name has loaded.
            PersonDetailActivity profile = Robolectric.buildActivity(PersonDetailActivity.class, Me.next(talked)).setup().get();
            TestApp.waitFor(() -> ((TextView) profile.findViewById(R.id.user_name)).getText().length() > 0);
            TestApp.tap(profile.findViewById(R.id.app_title_right_tv));
            // The expected store size is taken before the follow click, so the wait below ends
            // only once this one follow has been added.
            int followed = server.store("attention").size() + 1;
            TestApp.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_attention));
            TestApp.waitFor(() -> server.store("attention").size() == followed);
        }
    }

    private static View contactsView(MainFragmentActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ContactFragment) {
                // Returns the view of the first ContactFragment in the activity's fragment
                // manager; the contacts tab must already be open or this fails.
                return fragment.getView();
            }
        }
        throw new AssertionError("no contacts tab");
    }

    private static void touch(View view, int action, float y) {
        touch(view, action, 20, y);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Names only the items between the header and footer views; when there are none between
        // them, the list is empty.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            names.add(((HomeContactBean) list.getAdapter().getItem(i)).getMemberName());
        }
        return names;
    }

    @Test
    public void theFriendsIFollowAreListedFromAToZWithTheLetterBar() {
        String me = server.register("13800000061", "secret", "小明");
        String zhang = server.register("13800000062", "secret", "张三");
        String seven = server.register("13800000063", "secret", "7号");
        String alice = server.register("13800000064", "secret", "Alice");
        String li = server.register("13800000065", "secret", "李四");
        // More friends than the screen holds (followed earlier from my other phone), so the list scrolls to a letter.
        OtherPhone other = new OtherPhone(server, "13800000061", null);
        List<String> more = List.of("8号", "9号", "90号", "91号", "92号", "93号");
        for (int i = 0; i < more.size(); i++) {
            other.call("/user/attention", "userId", server.register(String.valueOf(13800000070L + i), "secret", more.get(i)));
        }
        MainFragmentActivity main = Me.logIn("13800000061", "secret");
        heard(zhang, seven, alice, li);
        followTalkedPeople(4);

        Me.tab(main, 1);
        View tab = contactsView(main);
        ListView contacts = (ListView) tab.findViewById(R.id.lv_channel);
        // Ten is the six followed from the other phone plus the four followed from talked people.
        TestApp.waitFor(() -> names(contacts).size() == 10);
        // The four followed here are expected in this order at the top of the list.
        assertEquals(List.of("Alice", "李四", "张三", "7号"), names(contacts).subList(0, 4));

        MyLetterListView letters = (MyLetterListView) tab.findViewById(R.id.myletterlistview);
        TextView index = (TextView) tab.findViewById(R.id.index_tv);
        // Touching at 7/8 of the letter bar's height selects #, which the index view shows. After
        // 100 ms of looper time the list has jumped there. Position 0 is the header that opens my
        // fans, so the names sit at positions 1 to 4 and the fourth name's row is position 4.
        touch(letters, MotionEvent.ACTION_DOWN, letters.getHeight() * 7 / 8f);
        assertEquals("#", index.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(4, contacts.getFirstVisiblePosition());
        // Moving to 3/8 of the height selects L, and the list jumps to position 2, which is the
        // second name's row.
        touch(letters, MotionEvent.ACTION_MOVE, letters.getHeight() * 3 / 8f);
        assertEquals("L", index.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, contacts.getFirstVisiblePosition());
        touch(letters, MotionEvent.ACTION_UP, letters.getHeight() * 3 / 8f);

        TestApp.sleep(550);
        // Position 3 is the third name's row, the user registered as zhang, whose id the started
        // profile intent carries.
        contacts.performItemClick(null, 3, 3);
        Intent person = Me.next(main);
        assertEquals(PersonDetailActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(zhang, person.getStringExtra("id"));
    }

    @Test
    public void aNewFanShowsInTheHeaderAndIsFoundAndFollowedBackFromMyFans() {
        String me = server.register("13800000071", "secret", "小明");
        String her = server.register("13800000072", "secret", "小红");
        MainFragmentActivity main = Me.logIn("13800000071", "secret");
        // The follow below is made only after the connection's i() returns true.
        TestApp.waitFor(() -> XmppConnectionManager.getInstance().getConnection().i());
        // She follows me from my profile on her phone; the server tells me.
        new OtherPhone(server, "13800000072", null).call("/user/attention", "userId", me, "sourceType", "2");
        Me.tab(main, 1);
        View tab = contactsView(main);
        // Once the notice arrives, the header shows the fan count with its unit and the unread
        // badge shows 1.
        TestApp.waitFor(() -> "1个".equals(((TextView) tab.findViewById(R.id.contact_head_view_fans)).getText().toString()));
        assertEquals("1", ((TextView) tab.findViewById(R.id.tv_channel_unreadMsg)).getText().toString());

        ListView contacts = (ListView) tab.findViewById(R.id.lv_channel);
        TestApp.sleep(550);
        contacts.performItemClick(null, 0, 0);
        MyFansActivity fans = Robolectric.buildActivity(MyFansActivity.class, Me.next(main)).setup().get();
        ListView list = (ListView) fans.findViewById(R.id.myfans_list);
        // Header views come before the fans in the adapter, so the first fan sits at the header
        // count.
        int first = list.getHeaderViewsCount();
        assertEquals("小红", ((HomeContactBean) list.getAdapter().getItem(first)).getMemberName());

        ((EditText) fans.findViewById(R.id.myfans_search_text)).setText("红");
        // The search's answer tells where she followed me from (2: not from a channel).
        TestApp.waitFor(() -> names(list).size() == 1 && ((HomeContactBean) list.getAdapter().getItem(first)).getSourceType() == 2);
        assertEquals(her, ((HomeContactBean) list.getAdapter().getItem(first)).getMemberID());
        // The row's status reads agree while she is not followed back; tapping it stores the
        // follow keyed me>her, after which she drops out of the search result.
        View agree = ChannelSteps.shownRow(list, first).findViewById(R.id.attention_status);
        assertEquals("同意", ((TextView) agree).getText().toString());
        TestApp.tap(agree);
        TestApp.waitFor(() -> server.store("attention").containsKey(me + ">" + her) && names(list).isEmpty());
        // Following back also clears the unread friend-add count that the badge showed.
        assertEquals(0, ChannelDatabase.getInstance().countUnreadFriendAdd());
    }

    @Test
    public void showMoreAfterTheFirstSearchPageOfMyFansBringsTheNextPage() {
        String me = server.register("13800000091", "secret", "小明");
        // One fan more than a page of the search holds (20).
        for (int i = 1; i <= 21; i++) {
            new OtherPhone(server, String.format("139000001%02d", i), String.format("粉丝%02d", i))
                    .call("/user/attention", "userId", me, "sourceType", "2");
        }
        Me.logIn("13800000091", "secret");
        MyFansActivity fans = Robolectric.buildActivity(MyFansActivity.class).setup().get();
        ListView list = (ListView) fans.findViewById(R.id.myfans_list);
        // Lets the screen's first load settle before the search text is set.
        TestApp.settle();

        ((EditText) fans.findViewById(R.id.myfans_search_text)).setText("粉丝");
        TestApp.waitFor(() -> names(list).size() == 20);
        // The footer's more button shows after a full page of 20; after clicking it, the test
        // waits for it to be enabled again as the sign that the next page has loaded.
        View more = ((BounceFooterListView) list).footView.findViewById(R.id.footMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        TestApp.click(more);
        TestApp.waitFor(more::isEnabled);
        // Once sorted, the names shown must be all 21 fans exactly once, so the second page adds
        // the last fan without repeating any.
        List<String> shown = new ArrayList<>(names(list));
        shown.sort(null);
        List<String> all = new ArrayList<>();
        for (int i = 1; i <= 21; i++) {
            all.add(String.format("粉丝%02d", i));
        }
        assertEquals(all, shown);
    }

    @Test
    public void aFollowMadeWhileIWasAwayReachesMeAtLoginAndItsUnfollowTakesHerOffMyFans() {
        String me = server.register("13800000073", "secret", "小明");
        OtherPhone her = new OtherPhone(server, "13800000074", "小红");
        // The follow is made before login, so it must reach the app when the user logs in.
        her.call("/user/attention", "userId", me, "sourceType", "2");
        MainFragmentActivity main = Me.logIn("13800000073", "secret");
        Me.tab(main, 1);
        View tab = contactsView(main);
        TestApp.waitFor(() -> "1个".equals(((TextView) tab.findViewById(R.id.contact_head_view_fans)).getText().toString()));

        // Her unfollow clears the unread friend-add count, and a freshly built my-fans screen
        // lists no one.
        her.call("/user/attention/cancel", "userId", me);
        TestApp.waitFor(() -> ChannelDatabase.getInstance().countUnreadFriendAdd() == 0);
        MyFansActivity fans = Robolectric.buildActivity(MyFansActivity.class).setup().get();
        ListView list = (ListView) fans.findViewById(R.id.myfans_list);
        TestApp.settle();
        assertTrue(names(list).isEmpty());
    }

    @Test
    public void someoneITalkedToIsFollowedFromTheRowAndTheRowIsDeletedBySwiping() {
        String me = server.register("13800000081", "secret", "小明");
        String her = server.register("13800000082", "secret", "小红");
        Me.logIn("13800000081", "secret");
        heard(her);
        TalkedPeopleActivity talked = Robolectric.buildActivity(TalkedPeopleActivity.class).setup().get();
        ListView people = (ListView) talked.findViewById(R.id.talked_people_list);
        ViewGroup row = (ViewGroup) people.getChildAt(0);
        // Tapping the row's follow flag follows her straight from the list, without opening her
        // profile.
        TestApp.tap(row.findViewById(R.id.ll_follow_flag));
        TestApp.waitFor(() -> server.store("attention").containsKey(me + ">" + her));

        float y = row.getTop() + row.getHeight() / 2f;
        // Swipes left across the row's vertical middle, from x 300 to 20 in 14 moves of 20 pixels;
        // the test then clicks the first child of the row's last child and confirms in the popup.
        touch(people, MotionEvent.ACTION_DOWN, 300, y);
        for (int x = 280; x >= 20; x -= 20) {
            touch(people, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(people, MotionEvent.ACTION_UP, 20, y);
        TestApp.click(((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(0));
        TestApp.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok));
        // Deleting removes the row from the list and removes her from the recent channel members
        // in the database.
        assertEquals(0, people.getAdapter().getCount());
        assertTrue(ChannelDatabase.getInstance().queryRecentChannelMembers().isEmpty());
    }
}
