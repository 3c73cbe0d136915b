/*
 * Robolectric tests that drive the app's start and account screens against an ApiStandIn server,
 * which TestApp.begin starts and TestApp.end stops around each test. Each test builds activities
 * directly, types into fields and clicks through TestApp. It then checks which activity the app
 * asked to start next, what ChannelDatabase2 holds as the account, and which toast was shown.
 * Server answers arrive on the main looper, so the tests wait with TestApp.waitFor rather than
 * asserting at once. typeLogin and logIn give the later tests a logged-in account to start from.
 */
package com.privivia.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.network.http.HttpCallbacks.ResponseListener;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.openfire.XmppConnectionManager;
import com.privivia.channel.ui.GuideActivity;
import com.privivia.channel.ui.WelcomeActivity;
import com.privivia.channel.ui.channel.ChannelDetailActivity;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.login.LoginActivity;
import com.privivia.channel.ui.login.LoginFirstActivity;
import com.privivia.channel.ui.login.PersonalDataEditorActivity;
import com.privivia.channel.ui.login.RetrievePasswordActivity;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.unread.ChannelDatabase2;
import com.privivia.channel.view.GuideViewPager;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** From the launcher: start, login, auto-login, password retrieval, personal data, logout. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared before every test, so no account, database or connection carries
        // over between tests.
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    private static Intent nextStarted(Activity activity) {
        // Reading the intent consumes it, so a second call returns the following intent or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AccountBean stored() {
        return ChannelDatabase2.getInstance().loadAccount();
    }

    /**
     * The activity is returned without waiting. Callers wait themselves, because the login answer
     * arrives asynchronously.
     */
    private LoginActivity typeLogin(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        TestApp.click(login.findViewById(R.id.btn_login));
        return login;
    }

    private void logIn(String account, String password) {
        // The server knows no users until they are registered. The started intent is consumed
        // here, so only the stored account remains for the caller.
        server.register(account, password, "Nick");
        LoginActivity login = typeLogin(account, password);
        TestApp.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsTheGuideThenTheMainScreenWithItsTabs() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Without the VersonCode setting that other tests write, the welcome screen goes to the
        // guide straight away, with no wait.
        assertEquals(GuideActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        GuideViewPager pages = (GuideViewPager) guide.findViewById(R.id.viewpager);
        assertEquals(4, pages.getAdapter().getCount());
        // This jumps to the last of the four pages. Down and up at the same point 50 ms apart make
        // a tap, not a swipe, and the tap leads to the main screen.
        pages.setCurrentItem(3, false);
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent main = nextStarted(guide);
        assertEquals(MainFragmentActivity.class.getName(), main.getComponent().getClassName());

        MainFragmentActivity screen = Robolectric.buildActivity(MainFragmentActivity.class, main).setup().get();
        assertEquals(6, ((LinearLayout) screen.findViewById(R.id.ll_main_tabs)).getChildCount());
    }

    @Test
    public void aVisitorsMainScreenKeepsEveryTabUpAndOpensAChannelAsATourist() {
        // A stored message for channel 5001 gives the channel list exactly one row to open.
        MessageBean chat = new MessageBean();
        chat.setMessageId("m1");
        chat.setChatId("5001");
        chat.setChannelId("5001");
        chat.setChatType(2);
        chat.setSenderid("2001");
        chat.setMsgType("chat");
        chat.setChatMsgType("text");
        chat.setContent("hello");
        chat.setSender_time(1);
        ChannelDatabase.getInstance().insertMessage(chat);
        // Storing a version code makes the welcome screen skip the guide. That start comes after
        // an asynchronous step, hence the wait below.
        SApplication.getInstance().getSharedPreferences("APP_SETTING", 0).edit().putInt("VersonCode", 1).commit();

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestApp.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, nextStarted(welcome)).setup().get();
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.ll_main_tabs);
        // Each tab is clicked from last to first, with the looper idled each time, to check that
        // no tab's screen finishes the activity.
        for (int i = tabs.getChildCount() - 1; i >= 0; i--) {
            TestApp.click(tabs.getChildAt(i));
            TestApp.sleep(300);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(!main.isFinishing());
        }
        ListView channels = (ListView) main.findViewById(R.id.lv_channel);
        TestApp.waitFor(() -> channels.getAdapter().getCount() == 1);
        // The pause puts this click past the app's 500 ms repeat-click window, so the item click
        // is taken.
        TestApp.sleep(550);
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        Intent detail = nextStarted(main);
        assertEquals(ChannelDetailActivity.class.getName(), detail.getComponent().getClassName());
        // With no stored account, the channel opens in tourist mode.
        assertTrue(detail.getBooleanExtra("isTourist", false));
        Robolectric.buildActivity(ChannelDetailActivity.class, detail).setup();
    }

    @Test
    public void loginSavesTheAccountOpensTheChatConnectionAndTheMainScreen() {
        server.register("13800000001", "secret1", "Nick");
        // A user who has set an avatar: the account keeps its main icon.
        server.findUser("13800000001").add("userIcon", com.google.gson.JsonParser.parseString(
                "[{\"userIconId\":\"i1\",\"iconPath\":\"http://image.media.example/media/user/a\"}]"));
        // The server's user record now has one avatar entry, and its path is what the stored
        // account should keep.
        LoginActivity login = typeLogin("13800000001", "secret1");
        TestApp.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals("http://image.media.example/media/user/a", stored().getUserIcon());
        assertEquals("13800000001", stored().getAccount());
        assertEquals("secret1", stored().getPassword());
        // The saved chat server name must match the one the server gives out.
        assertEquals(server.chatService(), ChannelDatabase2.getInstance().loadOpenfire().getServerName());
        TestApp.waitFor(() -> XmppConnectionManager.getInstance().getConnection().i());
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordShowsItsErrorAndSavesNothing() {
        // Empty fields are caught before any request, so the toast can be read straight after the
        // click.
        typeLogin("", "secret1");
        assertEquals(SApplication.getInstance().getString(R.string.toast_account_empty), ShadowToast.getTextOfLatestToast());
        typeLogin("13800000001", "");
        assertEquals(SApplication.getInstance().getString(R.string.toast_pwd_empty), ShadowToast.getTextOfLatestToast());

        server.register("13800000001", "secret1", "Nick");
        LoginActivity login = typeLogin("13800000001", "wrong");
        String wrong = SApplication.getInstance().getString(R.string.toast_error_10003);
        TestApp.waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password leads to no next screen and no stored account.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(stored());
    }

    @Test
    public void theNextStartRefreshesTheStoredAccountsTokenAndOpensTheMainScreen() {
        logIn("13800000001", "secret1");
        String oldToken = stored().getAccessToken();
        // The version code makes the next welcome screen go straight to the stored-account path.
        SApplication.getInstance().getSharedPreferences("APP_SETTING", 0).edit().putInt("VersonCode", 1).commit();

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestApp.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertEquals(MainFragmentActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
        // A changed token shows that the welcome screen refreshed it through the server.
        assertNotEquals(oldToken, stored().getAccessToken());
        assertTrue(SApplication.getInstance().isAutoLogin());
    }

    @Test
    public void anExpiredTokenAnswerMakesTheAppRefreshItsToken() {
        logIn("13800000001", "secret1");
        String oldToken = stored().getAccessToken();
        server.expireTokens();
        // The app asks for a new token at most once in two seconds.
        TestApp.sleep(2100);
        // Any request would do. It meets the expired-token answer, and the listeners are empty
        // because only the stored token is checked.
        PindaoApi.logout(new ResponseListener() {
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onFailure(Object data) {
            }
        });
        TestApp.waitFor(() -> !oldToken.equals(stored().getAccessToken()));
    }

    @Test
    public void aForgottenPasswordIsResetWithTheSmsCode() {
        server.register("13800000002", "old-pass", "Nick");
        RetrievePasswordActivity retrieve = Robolectric.buildActivity(RetrievePasswordActivity.class).setup().get();
        ((EditText) retrieve.findViewById(R.id.et_phone)).setText("13800000002");
        // This asks for an SMS code, then waits until the server has recorded one for that number.
        TestApp.click(retrieve.findViewById(R.id.btn_reget));
        TestApp.waitFor(() -> server.smsCode("13800000002") != null);

        ((EditText) retrieve.findViewById(R.id.et_sms_code)).setText(server.smsCode("13800000002"));
        ((EditText) retrieve.findViewById(R.id.et_new_password)).setText("new-pass");
        TestApp.click(retrieve.findViewById(R.id.btn_ok_txt));
        // Success is read from the server's user record, not from the screen.
        TestApp.waitFor(() -> "new-pass".equals(server.findUser("13800000002").get("password").getAsString()));
    }

    @Test
    public void missingPersonalDataIsAskedForThenTheLoginGoesOn() {
        // A null nickname makes login send the user to the personal-data editor instead of the
        // main screen.
        server.register("13800000003", "secret3", null);
        LoginActivity login = typeLogin("13800000003", "secret3");
        TestApp.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent editorIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(PersonalDataEditorActivity.class.getName(), editorIntent.getComponent().getClassName());

        PersonalDataEditorActivity editor = Robolectric.buildActivity(PersonalDataEditorActivity.class, editorIntent).setup().get();
        ((EditText) editor.findViewById(R.id.et_nickname)).setText("Rose");
        TestApp.click(editor.findViewById(R.id.btn_ok_txt));
        TestApp.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        // The nickname typed in the editor ends up in the stored account.
        assertEquals("Rose", stored().getNickName());
    }

    @Test
    public void logoutClearsTheAccountAndReturnsToTheLoginPages() {
        logIn("13800000001", "secret1");
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The logout broadcast makes the main screen open the first login page and blank the
        // stored refresh token.
        main.sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_LOGOUT"));
        TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginFirstActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("", stored().getRefreshToken());

        LoginFirstActivity first = Robolectric.buildActivity(LoginFirstActivity.class).setup().get();
        TestApp.click(first.findViewById(R.id.btn_login));
        assertEquals(LoginActivity.class.getName(), nextStarted(first).getComponent().getClassName());
    }
}
