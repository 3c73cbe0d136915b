/*
 * Drives a WeChat sign-in end to end against the ApiStandIn server that TestApp starts. The test
 * puts a code for a registered user into the server's weixinCode store and opens the login page
 * through LoginFirstActivity. It then hands WXEntryActivity a successful SendAuth answer carrying
 * that code, as the WeChat app would. Finally it checks that the login page moves on to
 * MainFragmentActivity, that ChannelDatabase2 holds that user's account, and that the code has
 * been used up on the server. setUp and tearDown wrap every test in TestApp.begin and TestApp.end.
 */
package com.privivia.channel.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.ui.channel.MainFragmentActivity;
import com.privivia.channel.ui.login.LoginActivity;
import com.privivia.channel.ui.login.LoginFirstActivity;
import com.privivia.channel.unread.ChannelDatabase2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import example.api.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WeChat's sign-in answer, handed to WXEntryActivity as the WeChat app does, logs in on the login page. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {

    private ApiStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.end(server);
    }

    /**
     * The next activity may start only after background work. So this polls with peek, which
     * leaves the queue alone, then removes the intent so a later call sees the activity started
     * after it.
     */
    private static Intent next(Activity activity) {
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aSignInCodeFromWeChatLogsInOnTheLoginPageAndOpensTheMainScreen() {
        String id = server.register("13800000008", "secret8", "Nick");
        JsonObject grant = new JsonObject();
        grant.addProperty("userId", id);
        // Maps the code the WeChat answer will carry to the user's id; an empty store at the end
        // shows the sign-in used this entry up.
        server.store("weixinCode").put("wx-code-1", grant);
        LoginFirstActivity first = Robolectric.buildActivity(LoginFirstActivity.class).setup().get();
        TestApp.click(first.findViewById(R.id.btn_login));
        // The login page has to exist before the WeChat answer arrives, because the test expects
        // it, not WXEntryActivity, to start the main screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(first)).setup().get();

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        answer.code = "wx-code-1";
        entry.onResp(answer);
        // WXEntryActivity closes itself once it has handled the answer.
        assertTrue(entry.isFinishing());

        assertEquals(MainFragmentActivity.class.getName(), next(login).getComponent().getClassName());
        AccountBean account = ChannelDatabase2.getInstance().loadAccount();
        assertEquals(id, account.getId());
        // The stored password is the fixed "12345678", not the registered "secret8", so a WeChat
        // login does not save the user's own password.
        assertEquals("12345678", account.getPassword());
        assertTrue(server.store("weixinCode").isEmpty());
    }
}
