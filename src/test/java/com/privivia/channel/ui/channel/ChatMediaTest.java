package com.privivia.channel.ui.channel;

import static com.privivia.channel.ui.channel.ChannelChatTest.last;
import static com.privivia.channel.ui.channel.ChannelChatTest.messages;
import static com.privivia.channel.ui.channel.ChannelChatTest.rowOf;
import static com.privivia.channel.ui.channel.ChannelSteps.logIn;
import static com.privivia.channel.ui.channel.ChannelSteps.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.privivia.channel.R;
import com.privivia.channel.TestApp;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.common.AppConstants;
import com.privivia.channel.imgselect.imgloader.ImgSelectActivity;
import com.privivia.channel.record.AudioPlayer;
import com.privivia.channel.ui.PinnedSectionListActivity;
import com.privivia.channel.ui.red.RedEditActivity;
import com.privivia.channel.view.MovieRecorderView;

import example.api.ApiStandIn;
import example.api.ChannelRoutes;

import org.a.a.c.e;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/** Pictures, short videos and voice messages in a channel's chat: uploaded, sent, played. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    /**
     * Created per test in setUp and ended in tearDown; uploads land in its "media" store, which
     * uploaded() reads.
     */
    private ApiStandIn server;
    /**
     * The channel record from ChannelRoutes.open; ChatSteps.joinAndOpen reads its coordinates,
     * name and code from it.
     */
    private JsonObject channel;
    /**
     * The second member's connection; receivedOfType and the mention test scan its received list.
     */
    private OtherDevice phone;

    @Before
    public void setUp() throws Exception {
        server = TestApp.begin();
        String merchant = server.register("13900000001", "secret", "店主");
        channel = ChannelRoutes.open(server, "5001", "湖畔咖啡", merchant, 30.25, 120.15);
        String lily = server.register("13800000043", "secret", "Lily");
        ChannelRoutes.addMember(channel, lily, ChannelRoutes.ROLE_MEMBER);
        phone = new OtherDevice(server, lily, "Lily");
        // The device joins "5001", the id the channel was opened with, so messages sent in this
        // chat end up in phone.received.
        phone.joinRoom("5001");
    }

    @After
    public void tearDown() throws Exception {
        // Torn down in reverse order of setUp: the device goes before the server it is connected
        // to.
        phone.close();
        TestApp.end(server);
    }

    /** What the other member's phone got of the type, waiting for it. */
    private e receivedOfType(String chatType) {
        // Polls until at least one message of that chatType has arrived, then returns the first
        // one in the received list, so get() cannot fail after the wait and later messages of the
        // same type are ignored.
        TestApp.waitFor(() -> phone.received.stream().anyMatch(m -> is(m, chatType)));
        return phone.received.stream().filter(m -> is(m, chatType)).findFirst().get();
    }

    private static boolean is(e message, String chatType) {
        // Messages without a msgExt part never match; chatType.equals also gives false, not an
        // exception, when the part has no chatType.
        return OtherDevice.part(message, "msgExt") != null
                && chatType.equals(OtherDevice.part(message, "msgExt").a("chatType"));
    }

    /** The uploaded file the resource URL names (the upload host keeps it under its key). */
    private JsonObject uploaded(String url) {
        // The store key is the text after the last '/', so a URL ending in "/k1" looks up "k1"; a
        // URL with no '/' uses the whole string, since lastIndexOf gives -1. A missing key gives
        // null, which the picture check asserts against.
        return server.store("media").get(url.substring(url.lastIndexOf('/') + 1));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // Creates the directory when it does not exist yet; without it FileOutputStream fails
        // because the parent is missing.
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream, so all bytes are on disk before the app reads the
        // file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** Opens the input bar's panel of functions and taps one (0 picture, 1 short video). */
    private static void function(ChannelDetailActivity detail, int index) {
        // The grid only gets child views once it is measured and laid out, so layOut must run
        // between opening the panel and getChildAt; index counts the grid's children, with 2 being
        // the red packet in the first test.
        ChatSteps.tap(detail.findViewById(R.id.msg_other_function));
        ChatSteps.layOut(detail);
        GridView functions = (GridView) detail.findViewById(R.id.gv_expand);
        ChatSteps.tap(functions.getChildAt(index).findViewById(R.id.expend_function_iv));
    }

    @Test
    public void aPictureAndAShortVideoAreUploadedAndReachTheOtherMembers() throws Exception {
        MainFragmentActivity main = logIn(server, "13800000042", "Rose");
        ChannelDetailActivity detail = ChatSteps.joinAndOpen(main, channel).get();
        ChatSteps.layOut(detail);

        // A picture in the phone's gallery, picked in the picker the chat opens.
        File picture = new File(AppConstants.PHOTO_DIR, "lake.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        function(detail, 0);
        Intent picker = next(detail);
        assertEquals(ImgSelectActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture.getAbsolutePath());
        // The picker never runs; its result is delivered straight to the chat, with the file's
        // absolute path in the select_Img_List extra.
        shadowOf(detail).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_Img_List", picked));
        // The resource URL comes from what the other member received, so the check spans sending,
        // upload and delivery.
        String image = OtherDevice.part(receivedOfType("img"), "msgExt").a("resource");
        assertTrue(uploaded(image) != null);
        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        // The sender's own list is checked too: its last row must be the img message with msgState
        // 1.
        TestApp.waitFor(() -> "img".equals(last(list).getChatMsgType()) && last(list).getMsgState() == 1);

        // A clip held for more than a second in the recorder the chat opens.
        function(detail, 1);
        // The recorder is built from the intent the chat started; setup() takes it through create,
        // start and resume.
        ChannelVideoActivity recorder = Robolectric.buildActivity(ChannelVideoActivity.class, next(detail)).setup().get();
        MovieRecorderView camera = (MovieRecorderView) recorder.findViewById(R.id.movieRecorderView);
        // The test triggers the preview surface's creation through
        // ChannelVideoTest.surfaceCreated, then idles the main looper so the work posted from it
        // runs before the press.
        ChannelVideoTest.surfaceCreated(camera.getSurfaceview());
        shadowOf(Looper.getMainLooper()).idle();
        View button = recorder.findViewById(R.id.btn_video);
        long down = SystemClock.uptimeMillis();
        // The record file is read only after the down event, since the test writes into the file
        // the recorder uses for this press.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // What the camera records into the recorder's file.
        write(camera.getmRecordFile(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // idleFor moves the paused main looper clock forward 1200 ms, running the delayed tasks
        // posted during the hold before the button is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        String video = OtherDevice.part(receivedOfType("video"), "msgExt").a("resource");
        // The stored size equals the 12 bytes written above, so the file reached the server whole.
        assertEquals(12, uploaded(video).get("size").getAsInt());
        TestApp.waitFor(() -> "video".equals(last(list).getChatMsgType()) && last(list).getMsgState() == 1);

        // The third function sends a red packet: its form opens for this channel.
        function(detail, 2);
        Intent red = next(detail);
        assertEquals(RedEditActivity.class.getName(), red.getComponent().getClassName());
        assertEquals("5001", red.getStringExtra("channelId"));
    }

    @Test
    public void aVoiceMessageIsRecordedSentAndPlayed() throws Exception {
        MainFragmentActivity main = logIn(server, "13800000044", "Rose");
        ChannelDetailActivity detail = ChatSteps.joinAndOpen(main, channel).get();
        ChatSteps.layOut(detail);
        // Switching the input type is what shows the hold-to-talk button checked next.
        ChatSteps.tap(detail.findViewById(R.id.cb_change_input_type));
        View hold = detail.findViewById(R.id.btn_inputSound);
        assertEquals(View.VISIBLE, hold.getVisibility());

        long down = SystemClock.uptimeMillis();
        hold.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The long press is forced with performLongClick instead of waiting out the platform
        // timeout; the down event before it begins the touch that the up event ends.
        hold.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // What the microphone records into the recorder's file: two seconds of sound.
        String recorded = com.buihha.audiorecorder.b.a(AppConstants.AUDIO_RECORD_DIR).e();
        // Nine bytes, the size asserted on the uploaded file below.
        write(new File(recorded), new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        // Registers a 2000 ms duration for this path; ShadowMediaPlayer needs registered media
        // info for a data source before it can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Keeps the button held for 1300 ms of real time before the up event, whose event time is
        // read afterwards.
        TestApp.sleep(1300);
        hold.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();

        e voice = receivedOfType("voice");
        assertEquals(9, uploaded(OtherDevice.part(voice, "msgExt").a("resource")).get("size").getAsInt());
        // resourceSize arrives as text and is parsed as a float; it must be at least 1.
        assertTrue(Float.parseFloat(OtherDevice.part(voice, "msgExt").a("resourceSize")) >= 1);
        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        TestApp.waitFor(() -> "voice".equals(last(list).getChatMsgType()) && last(list).getMsgState() == 1);
        MessageBean mine = last(list);

        // The list is laid out again so the new voice row has a view for rowOf to return.
        ChatSteps.layOut(detail);
        View bubble = rowOf(list, mine).findViewById(R.id.fl_sender_record);
        TestApp.click(((android.view.ViewGroup) bubble).getChildAt(0));
        // playing() is read on each poll, because the player reference stays null until playback
        // starts.
        TestApp.waitFor(() -> {
            android.media.MediaPlayer player = playing();
            return player != null && player.isPlaying();
        });
        // The sender's own note plays from the local recorded file, not from the uploaded URL.
        assertEquals(DataSource.toDataSource(recorded), shadowOf(playing()).getDataSource());
    }

    @Test
    public void aVoiceMessageFromAnotherMemberIsFetchedFromTheMediaHostAndPlayed() throws Exception {
        MainFragmentActivity main = logIn(server, "13800000046", "Rose");
        ChannelDetailActivity detail = ChatSteps.joinAndOpen(main, channel).get();
        // The other device uploads eight bytes and sends a voice message pointing at the URL, with
        // 2 as its last argument.
        String url = phone.upload(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 7, 7});
        phone.send("5001", "湖畔咖啡", "[语音]", "voice", url, 2);
        ListView list = (ListView) detail.findViewById(R.id.chatListView);
        TestApp.waitFor(() -> "voice".equals(last(list).getChatMsgType()));
        ChatSteps.layOut(detail);
        // The expected download path is RECORD_DIR joined directly to the URL's last segment.
        File fetched = new File(AppConstants.RECORD_DIR + url.substring(url.lastIndexOf('/') + 1));
        // File.length() is 0 while the file is missing, so the wait ends only when all 8 bytes are
        // on disk.
        TestApp.waitFor(() -> fetched.length() == 8);
        // Media info is registered for the downloaded path only; playback from any other source
        // would not match the assertion below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fetched.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

        View bubble = rowOf(list, last(list)).findViewById(R.id.fl_sender_record);
        TestApp.click(((android.view.ViewGroup) bubble).getChildAt(0));
        TestApp.waitFor(() -> playing() != null && playing().isPlaying());
        assertEquals(DataSource.toDataSource(fetched.getAbsolutePath()), shadowOf(playing()).getDataSource());
    }

    @Test
    public void aMemberPickedFromTheListTheAtMarkOpensIsMentionedInTheMessage() throws Exception {
        MainFragmentActivity main = logIn(server, "13800000045", "Rose");
        ChannelDetailActivity detail = ChatSteps.joinAndOpen(main, channel).get();
        ChatSteps.layOut(detail);
        EditText input = (EditText) detail.findViewById(R.id.ed_emotion);
        // The text is set first, so the mention is added to existing input rather than to an empty
        // field.
        input.setText("看这里");
        // A tap on the "@" mark at the right end of the input.
        float x = input.getWidth() - input.getPaddingRight() - 2;
        long down = SystemClock.uptimeMillis();
        input.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 5, 0));
        // Down and up 50 ms apart at the same point make a short tap, not a long press.
        input.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, 5, 0));
        Intent pick = next(detail);
        // screen() fails unless the started intent names the member picker, then builds it through
        // resume.
        PinnedSectionListActivity members = ChatSteps.screen(PinnedSectionListActivity.class, pick).get();
        ListView list = (ListView) members.findViewById(R.id.lv_member);
        // The adapter is set only after the members load, so both a non-null adapter and a listed
        // member are waited for.
        TestApp.waitFor(() -> list.getAdapter() != null && indexOf(list, "Lily") >= 0);
        // A null view is passed; only the position is used to pick the member.
        list.performItemClick(null, indexOf(list, "Lily"), 0);
        assertTrue(members.isFinishing());
        // Robolectric does not route results between separately built activities, so the picker's
        // result code and intent are handed to the chat by hand.
        shadowOf(detail).receiveResult(pick, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        assertTrue(input.getText().toString().contains("@Lily"));

        // The cursor goes to the end so the send covers the whole text including the mention.
        input.setSelection(input.length());
        ChatSteps.tap(detail.findViewById(R.id.msg_sender));
        // Waits until a message whose d() text contains the mention reaches the other device.
        TestApp.waitFor(() -> phone.received.stream().anyMatch(m -> m.d() != null && m.d().contains("@Lily")));
    }

    /** Position of the member with this nick name in the picker's list, or -1. */
    private static int indexOf(ListView list, String nickName) {
        // Items that are not MemberInfoBean are skipped; the first member with a matching nick
        // name wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MemberInfoBean && nickName.equals(((MemberInfoBean) item).getUserNickName())) {
                return i;
            }
        }
        return -1;
    }

    private static android.media.MediaPlayer playing() {
        try {
            // Reads AudioPlayer's static mediaPlayer field by reflection; get(null) works only
            // because the field is static, and it returns null while no player exists.
            java.lang.reflect.Field field = AudioPlayer.class.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            return (android.media.MediaPlayer) field.get(null);
        } catch (ReflectiveOperationException ex) {
            // A renamed or missing field fails the test as an AssertionError instead of a checked
            // exception.
            throw new AssertionError(ex);
        }
    }
}
