/*
 * Keeps the app's local chat and social data in one SQLite file behind a lazily created singleton.
 * Every write stamps the account id that SApplication reports at that moment, and every query and
 * update filters on it, so several accounts share the tables without seeing each other's rows.
 * Most tables carry UNIQUE keys with ON CONFLICT REPLACE, so a plain insert works as
 * insert-or-overwrite; list savers delete an account's rows and reinsert inside one transaction.
 * Selection values all pass through args, which binds every value as text and null as an empty
 * string.
 */
package com.privivia.channel.unread;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.ActiviteBean;
import com.privivia.channel.bean.ChannelBean;
import com.privivia.channel.bean.DynamicBean;
import com.privivia.channel.bean.HomeContactBean;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.bean.MyMessageNotifyBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/***
 * 本地消息数据库：频道/单聊消息、我的消息、通知、粉丝、联系人、频道、成员、活动、动态、红包白名单、搜索记录。
 * Every row carries the account that was signed in when it was written, and every query reads
 * only the current account's rows.
 **/
public class ChannelDatabase {

    /**
     * The helper creates the tables only when this file does not exist yet; raising
     * DATABASE_VERSION calls onUpgrade, which is empty, so a schema change also needs code there.
     */
    private static final String DATABASE_NAME = "channelMessage.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TB_MESSAGE = "tb_message";//频道及单聊消息
    private static final String TB_MY_MESSAGE = "tb_my_message";//我的消息(系统通知、好友请求)
    private static final String TB_NOTIFY = "tb_notify";//按消息类型存的通知(评论14、点赞15、提现等)
    private static final String TB_FANS = "tb_fans";//粉丝
    private static final String TB_CONTACT = "tb_contact";//联系人(好友)
    private static final String TB_PROMOTION = "tb_promotion";//好友推广数
    private static final String TB_MEMBER = "tb_member";//频道成员
    private static final String TB_CHANNEL = "tb_channel";//频道
    private static final String TB_WHITELIST = "tb_whitelist";//红包白名单
    private static final String TB_KEYWORD = "tb_keyword";//搜索记录
    private static final String TB_ACTIVITY = "tb_activity";//本地发布的活动
    private static final String TB_DYNAMIC = "tb_dynamic";//动态

    /**
     * Values of notify_msg_type that the queries below match on: noticeBoard in channel chats, the
     * other three among my messages.
     */
    private static final String NOTICE_BOARD = "noticeBoard";
    private static final String FRIEND_ADD = "friendAdd";
    private static final String DYNAMIC_COMMENT = "dynamicComment";
    private static final String DYNAMIC_PRAISE = "dynamicPraise";
    /**
     * Ties on sender_time fall back to _id, so of two messages with the same time the later
     * inserted one counts as newer.
     */
    private static final String NEWEST_FIRST = "sender_time DESC, _id DESC";

    /**
     * Created on first use under the class lock in getInstance; all callers then share one helper
     * and one open database.
     */
    private static ChannelDatabase instance = null;
    private DatabaseHelper helper;

    private ChannelDatabase() {
        // The application object is the context, so the helper is not tied to any screen's
        // lifetime.
        helper = new DatabaseHelper(SApplication.getInstance());
    }

    public static synchronized ChannelDatabase getInstance() {
        if (instance == null) {
            instance = new ChannelDatabase();
        }
        return instance;
    }

    // ---------------------------------------------------------------- messages

    /**
     * A message with the same id as a stored one replaces it.
     */
    public void insertMessage(MessageBean bean) {
        // Goes through the UNIQUE(account, message_id) ON CONFLICT REPLACE rule: the old row is
        // deleted and a new one inserted with a new _id and hidden back at 0. A null message id
        // never conflicts, so such messages pile up as separate rows.
        db().insert(TB_MESSAGE, null, messageValues(bean));
    }

    public void saveMessages(List<MessageBean> messages) {
        SQLiteDatabase database = db();
        // All messages land in one transaction: if any insert throws, none are kept, and a large
        // batch is written in a single commit.
        database.beginTransaction();
        try {
            for (MessageBean bean : messages) {
                database.insert(TB_MESSAGE, null, messageValues(bean));
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds a local notice to a channel's chat (e.g. the notice board), dated time.
     */
    public void insertNotifyMessage(String channelId, String content, String notifyMsgType, long time, boolean read) {
        MessageBean bean = new MessageBean();
        // A random id means every notice is a new row and never replaces a stored message.
        bean.setMessageId(UUID.randomUUID().toString());
        bean.setChatId(channelId);
        bean.setChannelId(channelId);
        // Chat type 2 is the channel kind that the channel-session, unread and talked-people
        // queries select.
        bean.setChatType(2);
        bean.setMsgType("notify");
        // A local notice has no sender.
        bean.setSenderid("");
        bean.setNotifyMsgType(notifyMsgType);
        bean.setContent(content);
        bean.setSender_time(time);
        bean.setTime(time);
        // Marked sent, since a local notice has nothing to send.
        bean.setMsgState(1);
        bean.setRead(read);
        insertMessage(bean);
    }

    public boolean hasNoticeBoardMessage(String channelId) {
        // True once any noticeBoard notice, hidden or not, is stored for the channel.
        return count(TB_MESSAGE, "account=? AND channel_id=? AND notify_msg_type=?", account(), channelId, NOTICE_BOARD) > 0;
    }

    /**
     * state: 0 sending, 1 sent, 2 failed.
     */
    public void updateMessageState(String messageId, int state) {
        ContentValues values = new ContentValues();
        values.put("msg_state", state);
        // An id from another account matches nothing, so the call then changes no row.
        db().update(TB_MESSAGE, values, "account=? AND message_id=?", args(account(), messageId));
    }

    public MessageBean queryMessageById(String messageId) {
        // message_id is unique per account, so the limit only stops the scan early.
        List<MessageBean> list = queryMessages(TB_MESSAGE, "account=? AND message_id=?", null, "1", account(), messageId);
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean hasMessage(String uuid) {
        return count(TB_MESSAGE, "account=? AND uuid=?", account(), uuid) > 0;
    }

    /**
     * One page of a chat, the way the chat screen prepends it: skips the start newest messages (the
     * ones already shown) and returns the next count older ones, oldest first. Deleted (hidden)
     * messages are left out.
     */
    public ArrayList<MessageBean> queryChatMessages(String chatId, int start, int count) {
        // Example: with 20 messages on screen, start 20 and count 20 give LIMIT "20,20", the 21st
        // to 40th newest rows; the reverse below turns them oldest first so they can go in front
        // of the list.
        ArrayList<MessageBean> list = queryMessages(TB_MESSAGE, "account=? AND chat_id=? AND hidden=0", NEWEST_FIRST,
                start + "," + count, account(), chatId);
        Collections.reverse(list);
        return list;
    }

    /**
     * Id of the newest message that went through the server, or "" when there is none.
     */
    public String queryLastMessageId() {
        // IFNULL is needed because NULL<>'noticeBoard' is NULL, not true; without it every message
        // with no notify type would be skipped. Unsent (0) and failed (2) messages never count.
        List<MessageBean> list = queryMessages(TB_MESSAGE, "account=? AND msg_state=1 AND IFNULL(notify_msg_type,'')<>?",
                NEWEST_FIRST, "1", account(), NOTICE_BOARD);
        return list.isEmpty() ? "" : list.get(0).getMessageId();
    }

    /**
     * The message stays stored but no longer shows in its chat or in the unread counts.
     */
    public void hideMessage(String messageId) {
        ContentValues values = new ContentValues();
        values.put("hidden", 1);
        db().update(TB_MESSAGE, values, "account=? AND message_id=?", args(account(), messageId));
    }

    public void deleteMessagesBefore(String channelId, long time) {
        // Strictly older: a message with sender_time equal to time is kept; hidden messages are
        // deleted like the others.
        db().delete(TB_MESSAGE, "account=? AND channel_id=? AND sender_time<?", args(account(), channelId, time));
    }

    /**
     * Deletes what userId said in the channels, so he leaves the talked-people list.
     */
    public void deleteChannelMessages(String userId) {
        // userId is bound as text, null as "", which is also the sender id of local notices.
        db().delete(TB_MESSAGE, "account=? AND chat_type=2 AND senderid=?", args(account(), userId));
    }

    public void deleteChat(String chatId) {
        db().delete(TB_MESSAGE, "account=? AND chat_id=?", args(account(), chatId));
    }

    /**
     * The chat id of a channel's chat is the channel id.
     */
    public void markChatMessagesRead(String chatId) {
        ContentValues values = new ContentValues();
        values.put("is_read", MessageBean.STATE_READ);
        // Only rows still at is_read=0 change; hidden messages are marked as well.
        db().update(TB_MESSAGE, values, "account=? AND chat_id=? AND is_read=0", args(account(), chatId));
    }

    /**
     * Counts by chat id, so in a channel chat this is the same as counting by the channel id.
     */
    public int countUnreadInChat(String chatId) {
        return (int) count(TB_MESSAGE, "account=? AND chat_id=? AND is_read=0 AND hidden=0", account(), chatId);
    }

    public int countUnreadForChannel(String channelId) {
        // Counts every chat tagged with the channel id, not only the chat whose id is the channel
        // id.
        return (int) count(TB_MESSAGE, "account=? AND channel_id=? AND is_read=0 AND hidden=0", account(), channelId);
    }

    /**
     * 单聊会话：the newest message of each private chat, the most recent chat first.
     */
    public ArrayList<MessageBean> queryRecentChatSessions() {
        // SQLite takes the bare columns of a MAX() group from the row holding the maximum.
        return readMessages(db().rawQuery("SELECT *, MAX(sender_time) FROM " + TB_MESSAGE
                + " WHERE account=? AND chat_type=1 AND msg_type=? AND hidden=0 GROUP BY chat_id ORDER BY sender_time DESC",
                args(account(), "chat")));
    }

    /**
     * 频道会话：the newest message of each channel chat, the most recent channel first.
     */
    public ArrayList<MessageBean> queryChannelSessions() {
        // Unlike the private sessions, msg_type is not filtered, so a local notice can be a
        // channel's newest message. The extra MAX column is ignored, since readMessages reads
        // columns by name.
        return readMessages(db().rawQuery("SELECT *, MAX(sender_time) FROM " + TB_MESSAGE
                + " WHERE account=? AND chat_type=2 AND hidden=0 GROUP BY chat_id ORDER BY sender_time DESC",
                args(account())));
    }

    /**
     * Stamps the own channel nickname on the own messages of that channel.
     */
    public void updateSenderName(String channelId, String nickName) {
        ContentValues values = new ContentValues();
        values.put("sender_name", nickName);
        // Own messages are the ones whose senderid equals the current account id.
        db().update(TB_MESSAGE, values, "account=? AND channel_id=? AND senderid=?", args(account(), channelId, account()));
    }

    /**
     * 聊过天的人：everyone else who spoke in a channel, with what he said last, the most recent
     * first. The attention state comes from the stored channel members (0 when unknown).
     */
    public List<MemberInfoBean> queryRecentChannelMembers() {
        List<MemberInfoBean> members = new ArrayList<>();
        // The scalar subquery yields the first matching member row; a member stored for several
        // channels may match several, and one never stored gives NULL. sender_name and content
        // come from the same row as the maximum time, as in the session queries, and last_time
        // orders the result.
        Cursor cursor = db().rawQuery("SELECT senderid, sender_name, sender_icon, content, MAX(sender_time) AS last_time,"
                + " (SELECT attention_status FROM " + TB_MEMBER + " WHERE account=m.account AND member_id=m.senderid) AS attention"
                + " FROM " + TB_MESSAGE + " m WHERE account=? AND chat_type=2 AND msg_type=? AND senderid<>? AND hidden=0"
                + " GROUP BY senderid ORDER BY last_time DESC", args(account(), "chat", account()));
        try {
            while (cursor.moveToNext()) {
                MemberInfoBean member = new MemberInfoBean();
                member.setUserId(cursor.getString(0));
                member.setUserNickName(cursor.getString(1));
                member.setUserIcon(cursor.getString(2));
                member.setLastContent(cursor.getString(3));
                // The stored time is handed over as its decimal text.
                member.setLastActiveTime(String.valueOf(cursor.getLong(4)));
                member.setAttentionStatus(cursor.getInt(5));
                members.add(member);
            }
        } finally {
            cursor.close();
        }
        return members;
    }

    // ---------------------------------------------------------------- my messages

    public void insertMyMessage(MessageBean bean) {
        // My messages use the chat table's columns and its replace rule on the same account and
        // message id.
        db().insert(TB_MY_MESSAGE, null, messageValues(bean));
    }

    public void markAllMyMessagesRead() {
        markMyMessagesRead("account=?", account());
    }

    /**
     * System notifications are all my messages but the friend requests, which the fans screen
     * shows.
     */
    public void markNotifyMessagesRead() {
        // IFNULL keeps messages with no notify type among those marked, as NULL<>? alone would
        // leave them out.
        markMyMessagesRead("account=? AND IFNULL(notify_msg_type,'')<>?", account(), FRIEND_ADD);
    }

    public int countUnreadNotifyMessages() {
        // Counts with the same test as markNotifyMessagesRead, so after that call this returns 0.
        return (int) count(TB_MY_MESSAGE, "account=? AND IFNULL(notify_msg_type,'')<>? AND is_read=0", account(), FRIEND_ADD);
    }

    /**
     * Newest first: count notifications after the first offset ones.
     */
    public List<MessageBean> queryNotifyMessagesPage(int offset, int count) {
        // offset and count form LIMIT "offset,count": offset 0 and count 20 give the 20 newest,
        // offset 20 the next 20.
        return queryMessages(TB_MY_MESSAGE, "account=? AND IFNULL(notify_msg_type,'')<>?", NEWEST_FIRST,
                offset + "," + count, account(), FRIEND_ADD);
    }

    /**
     * The life-circle comments and praises among my messages whose read state is isRead (0 unread,
     * 1 read), newest first.
     */
    public List<MyMessageNotifyBean> queryMyNotifyMessages(int isRead) {
        List<MyMessageNotifyBean> notifies = new ArrayList<>();
        for (MessageBean message : queryMessages(TB_MY_MESSAGE, "account=? AND notify_msg_type IN (?,?) AND is_read=?",
                NEWEST_FIRST, null, account(), DYNAMIC_COMMENT, DYNAMIC_PRAISE, isRead)) {
            MyMessageNotifyBean notify = postNotice(message);
            // isRead() true gives "0" and false "1", the opposite of how the isRead argument codes
            // it.
            notify.setIsRead(message.isRead() ? "0" : "1");
            notifies.add(notify);
        }
        return notifies;
    }

    /**
     * The comments (messageType 14) or praises (15) on my posts among my messages, newest first, as
     * the notice pages show them: a read one holds "0", an unread one "1".
     */
    public List<MyMessageNotifyBean> queryPostNotices(int messageType, int offset, int count) {
        List<MyMessageNotifyBean> notices = new ArrayList<>();
        for (MessageBean message : queryMessages(TB_MY_MESSAGE, "account=? AND notify_msg_type=?", NEWEST_FIRST,
                offset + "," + count, account(), messageType == 14 ? DYNAMIC_COMMENT : DYNAMIC_PRAISE)) {
            MyMessageNotifyBean notice = postNotice(message);
            // The type is copied from the argument, as the message row holds only the notify type
            // name.
            notice.setMessageType(messageType);
            notice.setIsRead(message.isRead() ? "0" : "1");
            notices.add(notice);
        }
        return notices;
    }

    public void markMyMessageRead(String messageId) {
        markMyMessagesRead("account=? AND message_id=?", account(), messageId);
    }

    /** A comment or praise notice among my messages; its post is named in the notice's extension. */
    private MyMessageNotifyBean postNotice(MessageBean message) {
        MyMessageNotifyBean notify = new MyMessageNotifyBean();
        notify.setUuid(message.getMessageId());
        // The notice's account is the stored account of the row, which readMessages puts in
        // userId.
        notify.setAccount(message.getUserId());
        notify.setChannelId(message.getChannelId());
        notify.setChannelName(message.getChannelName());
        notify.setContent(message.getContent());
        notify.setCreateTime(String.valueOf(message.getSender_time()));
        notify.setFromUserId(message.getSenderid());
        notify.setFromUserName(message.getSender_name());
        notify.setFromUserIcon(message.getSender_icon());
        notify.setName(message.getSender_name());
        notify.setNotifyExtension(message.getNotifyExtension());
        try {
            // optString gives "" when the extension has no dynamicId key; any parsing failure,
            // including a missing extension, leaves the dynamic id unset.
            notify.setDynamicId(new JSONObject(message.getNotifyExtension()).optString("dynamicId"));
        } catch (Exception e) {
            // a notice without an extension names no post
        }
        return notify;
    }

    public void markDynamicNotifyRead() {
        // Marks both comment and praise notices read whatever their post.
        markMyMessagesRead("account=? AND notify_msg_type IN (?,?)", account(), DYNAMIC_COMMENT, DYNAMIC_PRAISE);
    }

    public List<MessageBean> queryFriendAddMessages() {
        return queryMessages(TB_MY_MESSAGE, "account=? AND notify_msg_type=?", NEWEST_FIRST, null, account(), FRIEND_ADD);
    }

    public MessageBean queryLatestFriendAdd() {
        // Newest by sender_time, or null when the account has no friend request stored.
        List<MessageBean> list = queryMessages(TB_MY_MESSAGE, "account=? AND notify_msg_type=?", NEWEST_FIRST, "1",
                account(), FRIEND_ADD);
        return list.isEmpty() ? null : list.get(0);
    }

    public int countUnreadFriendAdd() {
        return (int) count(TB_MY_MESSAGE, "account=? AND notify_msg_type=? AND is_read=0", account(), FRIEND_ADD);
    }

    /**
     * A friend request is stored with the requesting user as its chat id.
     */
    public void deleteFriendAddMessages(String userId) {
        // A null userId is bound as "" and so matches only requests stored with an empty chat id.
        db().delete(TB_MY_MESSAGE, "account=? AND notify_msg_type=? AND chat_id=?", args(account(), FRIEND_ADD, userId));
    }

    /**
     * where must hold exactly as many placeholders as values, in the same order.
     */
    private void markMyMessagesRead(String where, Object... values) {
        ContentValues cv = new ContentValues();
        cv.put("is_read", MessageBean.STATE_READ);
        db().update(TB_MY_MESSAGE, cv, where, args(values));
    }

    // ---------------------------------------------------------------- notifications by type

    /**
     * A notification with the same uuid as a stored one replaces it.
     */
    public void insertMyNotify(MyMessageNotifyBean bean) {
        ContentValues values = new ContentValues();
        // The current account is stamped here; the bean's own account is not written.
        values.put("account", account());
        values.put("uuid", bean.getUuid());
        values.put("message_type", bean.getMessageType());
        values.put("channel_id", bean.getChannelId());
        values.put("channel_name", bean.getChannelName());
        values.put("content", bean.getContent());
        values.put("create_time", bean.getCreateTime());
        values.put("delete_user_id", bean.getDeleteUserId());
        values.put("dynamic_id", bean.getDynamicId());
        values.put("dynamic_type", bean.getDynamicType());
        values.put("file_path", bean.getFilePath());
        values.put("from_user_id", bean.getFromUserId());
        values.put("from_user_name", bean.getFromUserName());
        values.put("from_user_icon", bean.getFromUserIcon());
        values.put("inform_message", bean.getInformMessage());
        // is_read is a TEXT column holding whatever the bean carries; markMyNotifyRead later
        // writes "0".
        values.put("is_read", bean.getIsRead());
        db().insert(TB_NOTIFY, null, values);
    }

    public boolean hasMyNotify(String uuid) {
        return count(TB_NOTIFY, "account=? AND uuid=?", account(), uuid) > 0;
    }

    /**
     * Newest first: count notifications of one message type (14 comments, 15 praises) after the
     * first offset ones.
     */
    public List<MyMessageNotifyBean> queryMyNotifies(String accountId, int messageType, int offset, int count) {
        List<MyMessageNotifyBean> notifies = new ArrayList<>();
        // Filters on the accountId passed in rather than the current account. Ordered by _id, so
        // newest means last inserted; a notification saved again under the same uuid is replaced
        // by a new row and moves to the top.
        Cursor cursor = db().query(TB_NOTIFY, null, "account=? AND message_type=?", args(accountId, messageType),
                null, null, "_id DESC", offset + "," + count);
        try {
            while (cursor.moveToNext()) {
                MyMessageNotifyBean notify = new MyMessageNotifyBean();
                notify.setAccount(text(cursor, "account"));
                notify.setUuid(text(cursor, "uuid"));
                notify.setMessageType((int) number(cursor, "message_type"));
                notify.setChannelId(text(cursor, "channel_id"));
                notify.setChannelName(text(cursor, "channel_name"));
                notify.setContent(text(cursor, "content"));
                notify.setCreateTime(text(cursor, "create_time"));
                notify.setDeleteUserId(text(cursor, "delete_user_id"));
                notify.setDynamicId(text(cursor, "dynamic_id"));
                notify.setDynamicType((int) number(cursor, "dynamic_type"));
                notify.setFilePath(text(cursor, "file_path"));
                notify.setFromUserId(text(cursor, "from_user_id"));
                notify.setFromUserName(text(cursor, "from_user_name"));
                notify.setFromUserIcon(text(cursor, "from_user_icon"));
                notify.setInformMessage(text(cursor, "inform_message"));
                notify.setIsRead(text(cursor, "is_read"));
                notifies.add(notify);
            }
        } finally {
            cursor.close();
        }
        return notifies;
    }

    /**
     * Writes "0", the read value these lists set on a notification once it is opened.
     */
    public void markMyNotifyRead(String uuid) {
        ContentValues values = new ContentValues();
        values.put("is_read", "0");
        db().update(TB_NOTIFY, values, "account=? AND uuid=?", args(account(), uuid));
    }

    // ---------------------------------------------------------------- fans and contacts

    public List<HomeContactBean> queryFans(String accountId) {
        // Rows come back in the order of the last replaceFans call.
        return readContacts(TB_FANS, "account=?", accountId);
    }

    /**
     * The list replaces all fans of the current account.
     */
    public void replaceFans(List<HomeContactBean> fans) {
        // Same delete-and-reinsert as saveContacts, on the fans table.
        replaceContacts(TB_FANS, fans);
    }

    public void clearFansUnread() {
        ContentValues values = new ContentValues();
        values.put("unread_count", 0);
        // Zeroes the count on every fan row of the account at once.
        db().update(TB_FANS, values, "account=?", args(account()));
    }

    public List<String> queryFanIds() {
        List<String> ids = new ArrayList<>();
        for (HomeContactBean fan : readContacts(TB_FANS, "account=?", account())) {
            ids.add(fan.getMemberID());
        }
        return ids;
    }

    public void updateFansFocus(int focus, String userId) {
        ContentValues values = new ContentValues();
        values.put("is_focus", focus);
        // Only the fan row of that user changes; the contacts table keeps its own is_focus.
        db().update(TB_FANS, values, "account=? AND member_id=?", args(account(), userId));
    }

    /**
     * The list replaces all contacts of the current account.
     */
    public void saveContacts(List<HomeContactBean> contacts) {
        replaceContacts(TB_CONTACT, contacts);
    }

    public List<HomeContactBean> queryContacts(String accountId) {
        return readContacts(TB_CONTACT, "account=?", accountId);
    }

    public HomeContactBean queryContact(String accountId, String userId) {
        // null when that account has no such contact; the UNIQUE key allows at most one row.
        List<HomeContactBean> list = readContacts(TB_CONTACT, "account=? AND member_id=?", accountId, userId);
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean isContact(String userId) {
        return count(TB_CONTACT, "account=? AND member_id=?", account(), userId) > 0;
    }

    public void deleteContact(String userId) {
        db().delete(TB_CONTACT, "account=? AND member_id=?", args(account(), userId));
    }

    public int getPromotionCount(String userId) {
        Cursor cursor = db().query(TB_PROMOTION, new String[]{"count"}, "account=? AND user_id=?", args(account(), userId),
                null, null, null);
        try {
            // A user with no stored row counts 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void setPromotionCount(int count, String userId) {
        ContentValues values = new ContentValues();
        values.put("account", account());
        values.put("user_id", userId);
        values.put("count", count);
        // UNIQUE(account, user_id) ON CONFLICT REPLACE makes this an overwrite of any earlier
        // count for that user.
        db().insert(TB_PROMOTION, null, values);
    }

    private void replaceContacts(String table, List<HomeContactBean> contacts) {
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            // Delete and inserts share one transaction, so a failure keeps the old list and no
            // reader sees a half-written one. A member id appearing twice in the list keeps its
            // later entry, by the table's REPLACE rule.
            database.delete(table, "account=?", args(account()));
            for (HomeContactBean bean : contacts) {
                ContentValues values = new ContentValues();
                values.put("account", account());
                values.put("member_id", bean.getMemberID());
                values.put("name", bean.getMemberName());
                values.put("pinyin", bean.getMemberPinYin());
                values.put("sex", bean.getMemberSex());
                values.put("age", bean.getMemberAge());
                values.put("description", bean.getMemberDesc());
                values.put("is_focus", bean.getMemberIsFocus());
                values.put("photo", bean.getMemberPhoto());
                values.put("time", bean.getMemberTime());
                values.put("source_name", bean.getSourceName());
                values.put("source_type", bean.getSourceType());
                values.put("qin_mi", bean.getQinMi());
                values.put("zhima_score", bean.getZhimaScore());
                values.put("praise_num", bean.getPraiseNum());
                values.put("unread_count", bean.getUnreadCount());
                database.insert(table, null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private List<HomeContactBean> readContacts(String table, String where, Object... values) {
        List<HomeContactBean> list = new ArrayList<>();
        // Ordered by _id, so the list comes back in the order it was saved.
        Cursor cursor = db().query(table, null, where, args(values), null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                HomeContactBean bean = new HomeContactBean();
                bean.setMemberAccount(text(cursor, "account"));
                bean.setMemberID(text(cursor, "member_id"));
                bean.setMemberName(text(cursor, "name"));
                bean.setMemberPinYin(text(cursor, "pinyin"));
                bean.setMemberSex((int) number(cursor, "sex"));
                bean.setMemberAge((int) number(cursor, "age"));
                bean.setMemberDesc(text(cursor, "description"));
                bean.setMemberIsFocus((int) number(cursor, "is_focus"));
                bean.setMemberPhoto(text(cursor, "photo"));
                bean.setMemberTime(text(cursor, "time"));
                bean.setSourceName(text(cursor, "source_name"));
                bean.setSourceType((int) number(cursor, "source_type"));
                bean.setQinMi((int) number(cursor, "qin_mi"));
                bean.setZhimaScore((int) number(cursor, "zhima_score"));
                bean.setPraiseNum((int) number(cursor, "praise_num"));
                bean.setUnreadCount((int) number(cursor, "unread_count"));
                list.add(bean);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    // ---------------------------------------------------------------- channel members

    /**
     * groups holds the managers, then the other members; together they replace the stored members
     * of the channel.
     */
    public void saveMembers(List<? extends List<MemberInfoBean>> groups, String channelId) {
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            // Only this channel's members are dropped; the same user's rows for other channels
            // stay.
            database.delete(TB_MEMBER, "account=? AND channel_id=?", args(account(), channelId));
            for (List<MemberInfoBean> group : groups) {
                for (MemberInfoBean member : group) {
                    ContentValues values = new ContentValues();
                    values.put("account", account());
                    values.put("channel_id", channelId);
                    values.put("member_id", member.getUserId());
                    // Only the attention state is kept per member; queryRecentChannelMembers reads
                    // it back for the talked-people list.
                    values.put("attention_status", member.getAttentionStatus());
                    database.insert(TB_MEMBER, null, values);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void updateMemberAttention(int status, String userId) {
        ContentValues values = new ContentValues();
        values.put("attention_status", status);
        // Changes the user's state in every channel of the account, not just one.
        db().update(TB_MEMBER, values, "account=? AND member_id=?", args(account(), userId));
    }

    // ---------------------------------------------------------------- channels

    /**
     * null when the channel is not stored.
     */
    public ChannelBean queryChannel(String channelId) {
        // A channel may be stored under several types, because the UNIQUE key includes type; _id
        // DESC with limit 1 returns the most recently written of those rows, and its type.
        Cursor cursor = db().query(TB_CHANNEL, null, "account=? AND channel_id=?", args(account(), channelId),
                null, null, "_id DESC", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ChannelBean channel = new ChannelBean();
            channel.setId(text(cursor, "channel_id"));
            channel.setMyChannelType((int) number(cursor, "type"));
            channel.setName(text(cursor, "name"));
            channel.setDesc(text(cursor, "description"));
            channel.setImageUrl(text(cursor, "image_url"));
            channel.setPersonnum((int) number(cursor, "person_num"));
            channel.setMax_num((int) number(cursor, "max_num"));
            channel.setTwo_code(text(cursor, "two_code"));
            channel.setLocaltionLat(real(cursor, "lat"));
            channel.setLocationLon(real(cursor, "lon"));
            return channel;
        } finally {
            cursor.close();
        }
    }

    /**
     * type is the list the channel belongs to (0 my channels, 2 same-topic channels).
     */
    public void saveChannel(ChannelBean channel, int type) {
        // The same channel and type again overwrites the row; another type adds a second row.
        db().insert(TB_CHANNEL, null, channelValues(channel, type));
    }

    /**
     * The list replaces all stored channels of that type.
     */
    public void replaceChannels(List<ChannelBean> channels, int type) {
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            // Only rows of that type go; the same channel stored under another type stays.
            database.delete(TB_CHANNEL, "account=? AND type=?", args(account(), type));
            for (ChannelBean channel : channels) {
                database.insert(TB_CHANNEL, null, channelValues(channel, type));
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public boolean isChannelJoined(String channelId) {
        // True when the channel is stored under any type.
        return count(TB_CHANNEL, "account=? AND channel_id=?", account(), channelId) > 0;
    }

    /**
     * After leaving a channel: drops its messages, members, activities, dynamics and the channel.
     */
    public void deleteChannelDataForUser(String channelId) {
        SQLiteDatabase database = db();
        // One argument array serves all five deletes, since each uses the same two placeholders.
        String[] args = args(account(), channelId);
        database.beginTransaction();
        try {
            // Rows of my messages, keywords and the whitelist are left as they are.
            database.delete(TB_MESSAGE, "account=? AND channel_id=?", args);
            database.delete(TB_MEMBER, "account=? AND channel_id=?", args);
            database.delete(TB_ACTIVITY, "account=? AND channel_id=?", args);
            database.delete(TB_DYNAMIC, "account=? AND channel_id=?", args);
            database.delete(TB_CHANNEL, "account=? AND channel_id=?", args);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void updateChannelFromNotify(MessageBean bean) {
        // Type 1 writes the channel name carried by the notify message.
        updateChannelInfo(1, bean.getChannelId(), bean.getChannelName());
    }

    /**
     * type 1 sets the channel name, type 2 its image.
     */
    public void updateChannelInfo(int type, String channelId, String value) {
        ContentValues values = new ContentValues();
        // Any type other than 1 writes image_url, so a 3 would also change the image.
        values.put(type == 1 ? "name" : "image_url", value);
        db().update(TB_CHANNEL, values, "account=? AND channel_id=?", args(account(), channelId));
    }

    private ContentValues channelValues(ChannelBean channel, int type) {
        ContentValues values = new ContentValues();
        values.put("account", account());
        values.put("channel_id", channel.getId());
        values.put("type", type);
        values.put("name", channel.getName());
        values.put("description", channel.getDesc());
        values.put("image_url", channel.getImageUrl());
        values.put("person_num", channel.getPersonnum());
        values.put("max_num", channel.getMax_num());
        values.put("two_code", channel.getTwo_code());
        values.put("lat", channel.getLocaltionLat());
        values.put("lon", channel.getLocationLon());
        return values;
    }

    // ---------------------------------------------------------------- red packet whitelist

    public boolean isInWhitelist(String channelId) {
        return count(TB_WHITELIST, "account=? AND channel_id=?", account(), channelId) > 0;
    }

    /**
     * The set replaces the stored whitelist; null (no answer from the server) keeps it.
     */
    public void saveWhitelist(Set<Integer> channelIds) {
        // An empty set still replaces, clearing the whitelist, while null leaves it untouched.
        if (channelIds == null) {
            return;
        }
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            database.delete(TB_WHITELIST, "account=?", args(account()));
            for (Integer channelId : channelIds) {
                ContentValues values = new ContentValues();
                values.put("account", account());
                // Stored as decimal text, so isInWhitelist must be given the id in the same form,
                // e.g. 12 as "12".
                values.put("channel_id", String.valueOf(channelId));
                database.insert(TB_WHITELIST, null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // ---------------------------------------------------------------- search keywords

    /**
     * Saving a keyword again makes it the newest.
     */
    public void saveSearchKeyword(String keyword) {
        ContentValues values = new ContentValues();
        values.put("account", account());
        values.put("keyword", keyword);
        // With UNIQUE(account, keyword) ON CONFLICT REPLACE, an existing keyword is replaced by a
        // row with the new time, which moves it to the end of the time-ordered list.
        values.put("time", System.currentTimeMillis());
        db().insert(TB_KEYWORD, null, values);
    }

    /**
     * Oldest first.
     */
    public List<String> getSearchRecords() {
        return findSearchRecords("");
    }

    /**
     * The keywords containing text, oldest first; "" gives all.
     */
    public List<String> findSearchRecords(String text) {
        List<String> keywords = new ArrayList<>();
        // instr is a plain case-sensitive substring test, so characters such as % or _ in text
        // have no special meaning.
        Cursor cursor = db().query(TB_KEYWORD, new String[]{"keyword"}, "account=? AND instr(keyword, ?)>0",
                args(account(), text), null, null, "time");
        try {
            while (cursor.moveToNext()) {
                keywords.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return keywords;
    }

    public boolean containsSearchRecord(String keyword) {
        // An exact, whole-keyword match, unlike the substring search above.
        return count(TB_KEYWORD, "account=? AND keyword=?", account(), keyword) > 0;
    }

    // ---------------------------------------------------------------- activities and dynamics

    /**
     * Keeps an activity published here until the server has it, keyed by its message id.
     */
    public void insertActivity(ActiviteBean activite) {
        ContentValues values = new ContentValues();
        values.put("account", account());
        // message_id is unique per account, so an activity saved again with the same message id
        // overwrites the kept one; a null message id never conflicts and adds a row.
        values.put("message_id", activite.getMessageId());
        values.put("activity_id", activite.getId());
        values.put("channel_id", activite.getChannelId());
        values.put("title", activite.getTitle());
        values.put("description", activite.getDesc());
        values.put("start_time", activite.getStart_time());
        values.put("end_time", activite.getEnd_time());
        values.put("money", activite.getMoney());
        values.put("all_day", activite.isAllDay() ? 1 : 0);
        values.put("lat", activite.getLocationLat());
        values.put("lon", activite.getLocationLon());
        values.put("map", activite.getActiviteMap());
        values.put("state", activite.getState());
        values.put("creator_id", activite.getCreatorId());
        db().insert(TB_ACTIVITY, null, values);
    }

    /**
     * null when no activity with that message id is kept.
     */
    public ActiviteBean queryActivity(String messageId) {
        // message_id is unique per account, so at most one row matches.
        Cursor cursor = db().query(TB_ACTIVITY, null, "account=? AND message_id=?", args(account(), messageId),
                null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ActiviteBean activite = new ActiviteBean();
            activite.setMessageId(text(cursor, "message_id"));
            activite.setId(text(cursor, "activity_id"));
            activite.setChannelId(text(cursor, "channel_id"));
            activite.setTitle(text(cursor, "title"));
            activite.setDesc(text(cursor, "description"));
            activite.setStart_time(text(cursor, "start_time"));
            activite.setEnd_time(text(cursor, "end_time"));
            activite.setMoney(text(cursor, "money"));
            activite.setAllDay(number(cursor, "all_day") == 1);
            activite.setLocationLat(real(cursor, "lat"));
            activite.setLocationLon(real(cursor, "lon"));
            activite.setActiviteMap(text(cursor, "map"));
            activite.setState((int) number(cursor, "state"));
            activite.setCreatorId(text(cursor, "creator_id"));
            return activite;
        } finally {
            cursor.close();
        }
    }

    /**
     * The activities of the list that are not among the stored dynamics of that type (matched by
     * message id or id), i.e. the ones the server list does not hold yet.
     */
    public ArrayList<ActiviteBean> filterActivitiesNotInCircle(int type, List<ActiviteBean> activites) {
        ArrayList<ActiviteBean> result = new ArrayList<>();
        if (activites == null) {
            return result;
        }
        for (ActiviteBean activite : activites) {
            // byIds appends its values to this list, so it starts with the two fixed values for
            // account and type.
            List<String> values = new ArrayList<>();
            values.add(account());
            values.add(String.valueOf(type));
            // Example: message id "m1" and an empty id give "(message_id=?)" with values account,
            // type, "m1"; with neither id byIds yields "0", the count is 0 and the activity is
            // kept.
            String where = "account=? AND type=? AND " + byIds("dynamic_id", activite.getMessageId(), activite.getId(), values);
            if (count(TB_DYNAMIC, where, values.toArray()) == 0) {
                result.add(activite);
            }
        }
        return result;
    }

    /**
     * type is the list the dynamics belong to (1 life circle, 3 activities). With replace the list
     * replaces the stored dynamics of that type; otherwise each one replaces only the stored dynamic
     * with its message id or id.
     */
    public void saveDynamics(List<DynamicBean> dynamics, boolean replace, int type) {
        SQLiteDatabase database = db();
        database.beginTransaction();
        try {
            if (replace) {
                // With replace, every dynamic of the type goes first, inside the same transaction
                // as the inserts.
                database.delete(TB_DYNAMIC, "account=? AND type=?", args(account(), type));
            }
            for (DynamicBean dynamic : dynamics) {
                List<String> values = new ArrayList<>();
                values.add(account());
                values.add(String.valueOf(type));
                // The dynamic table has no UNIQUE key, so this delete of any stored dynamic of the
                // same type matching either id is what keeps one row per dynamic; one with neither
                // id deletes nothing and is simply added.
                database.delete(TB_DYNAMIC, "account=? AND type=? AND "
                        + byIds("dynamic_id", dynamic.getMessageId(), dynamic.getDynamicId(), values), args(values.toArray()));
                ContentValues cv = new ContentValues();
                cv.put("account", account());
                cv.put("type", type);
                cv.put("message_id", dynamic.getMessageId());
                cv.put("dynamic_id", dynamic.getDynamicId());
                cv.put("channel_id", dynamic.getChannelId());
                cv.put("source_flag", dynamic.getSourceFlag());
                cv.put("dynamic_type", dynamic.getDynamicType());
                cv.put("state", dynamic.getState());
                cv.put("act_name", dynamic.getActName());
                cv.put("apply_flag", dynamic.getApplyFlag());
                cv.put("locale_flag", dynamic.getLocaleFlag());
                cv.put("content", dynamic.getContent());
                cv.put("create_time", dynamic.getCreateTime());
                // Paths are stored as a JSON array text; a null list leaves the column NULL, which
                // queryDynamic reads back as an empty list.
                if (dynamic.getThumbnailPaths() != null) {
                    cv.put("thumbnail_paths", new JSONArray(dynamic.getThumbnailPaths()).toString());
                }
                database.insert(TB_DYNAMIC, null, cv);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * null when no dynamic of that type has the message id.
     */
    public DynamicBean queryDynamic(int type, String messageId) {
        // With no order given, the first matching row is returned if several dynamics share the
        // message id.
        Cursor cursor = db().query(TB_DYNAMIC, null, "account=? AND type=? AND message_id=?",
                args(account(), type, messageId), null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            DynamicBean dynamic = new DynamicBean();
            dynamic.setMessageId(text(cursor, "message_id"));
            dynamic.setDynamicId(text(cursor, "dynamic_id"));
            dynamic.setChannelId(text(cursor, "channel_id"));
            dynamic.setSourceFlag((int) number(cursor, "source_flag"));
            dynamic.setDynamicType((int) number(cursor, "dynamic_type"));
            dynamic.setState((int) number(cursor, "state"));
            dynamic.setActName(text(cursor, "act_name"));
            dynamic.setApplyFlag((int) number(cursor, "apply_flag"));
            dynamic.setLocaleFlag((int) number(cursor, "locale_flag"));
            dynamic.setContent(text(cursor, "content"));
            dynamic.setCreateTime(number(cursor, "create_time"));
            ArrayList<String> paths = new ArrayList<>();
            String json = text(cursor, "thumbnail_paths");
            if (json != null) {
                try {
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        paths.add(array.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            dynamic.setThumbnailPaths(paths);
            return dynamic;
        } finally {
            cursor.close();
        }
    }

    public void updateDynamicState(String messageId, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        // Updates the dynamics of every type carrying that message id.
        db().update(TB_DYNAMIC, values, "account=? AND message_id=?", args(account(), messageId));
    }

    /**
     * Drops the dynamic and the kept activity of that message, once the server holds it.
     */
    public void deleteCircleDynamics(String accountId, String messageId) {
        // With no id, only rows whose message_id matches are dropped, in both tables, for the
        // account passed in.
        deleteDynamic(accountId, messageId, null);
    }

    /**
     * Drops the dynamics and kept activities with that message id or that id.
     */
    public void deleteDynamic(String messageId, String id) {
        deleteDynamic(account(), messageId, id);
    }

    public void deleteChannelDynamics(String channelId) {
        // Two separate deletes outside a transaction, so a failure after the first leaves the
        // activities in place.
        db().delete(TB_DYNAMIC, "account=? AND channel_id=?", args(account(), channelId));
        db().delete(TB_ACTIVITY, "account=? AND channel_id=?", args(account(), channelId));
    }

    private void deleteDynamic(String accountId, String messageId, String id) {
        List<String> values = new ArrayList<>();
        values.add(accountId);
        // Dynamics match the second id on dynamic_id, activities on activity_id.
        db().delete(TB_DYNAMIC, "account=? AND " + byIds("dynamic_id", messageId, id, values), args(values.toArray()));
        // A fresh list is needed because byIds appended the first delete's ids to the old one.
        values = new ArrayList<>();
        values.add(accountId);
        db().delete(TB_ACTIVITY, "account=? AND " + byIds("activity_id", messageId, id, values), args(values.toArray()));
    }

    /**
     * "message_id=? OR idColumn=?" for whichever of the two ids is given (adding it to values),
     * false when neither is.
     */
    private static String byIds(String idColumn, String messageId, String id, List<String> values) {
        List<String> terms = new ArrayList<>();
        if (!TextUtils.isEmpty(messageId)) {
            terms.add("message_id=?");
            values.add(messageId);
        }
        if (!TextUtils.isEmpty(id)) {
            terms.add(idColumn + "=?");
            values.add(id);
        }
        // Example: "m1" and "42" with dynamic_id give "(message_id=? OR dynamic_id=?)" and append
        // "m1", "42". The parentheses keep the OR from binding to the caller's preceding AND
        // terms, and "0" is an SQL false that matches no row.
        return terms.isEmpty() ? "0" : "(" + TextUtils.join(" OR ", terms) + ")";
    }

    // ---------------------------------------------------------------- helpers

    private SQLiteDatabase db() {
        // The first call creates the file and runs onCreate; later calls get the open database
        // that SQLiteOpenHelper keeps.
        return helper.getWritableDatabase();
    }

    private String account() {
        // Read on every call, so after the account changes the next query already uses the new id.
        return SApplication.getInstance().getAccountId();
    }

    /**
     * Selection arguments; null is bound as "".
     */
    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Numbers turn into their decimal text, e.g. type 2 becomes "2", since selection
            // arguments are strings.
            result[i] = values[i] == null ? "" : String.valueOf(values[i]);
        }
        return result;
    }

    private long count(String table, String where, Object... values) {
        // queryNumEntries counts the matching rows; the callers compare the count with 0.
        return DatabaseUtils.queryNumEntries(db(), table, where, args(values));
    }

    private static String text(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the column, so
        // these readers need the full table row, as SELECT * gives.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    private static double real(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    private ArrayList<MessageBean> queryMessages(String table, String where, String orderBy, String limit, Object... values) {
        // A null orderBy or limit leaves the rows unordered or unlimited.
        return readMessages(db().query(table, null, where, args(values), null, null, orderBy, limit));
    }

    /**
     * The cursor is always closed here, even when reading fails, so callers must not use it
     * afterwards.
     */
    private static ArrayList<MessageBean> readMessages(Cursor cursor) {
        ArrayList<MessageBean> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                MessageBean bean = new MessageBean();
                bean.setId((int) number(cursor, "_id"));
                bean.setUserId(text(cursor, "account"));
                bean.setMessageId(text(cursor, "message_id"));
                bean.setUuid(text(cursor, "uuid"));
                bean.setSenderid(text(cursor, "senderid"));
                bean.setSender(text(cursor, "sender"));
                bean.setSender_name(text(cursor, "sender_name"));
                bean.setSender_icon(text(cursor, "sender_icon"));
                bean.setSender_time(number(cursor, "sender_time"));
                bean.setTime(number(cursor, "time"));
                bean.setChatId(text(cursor, "chat_id"));
                bean.setChatName(text(cursor, "chat_name"));
                bean.setChatIcon(text(cursor, "chat_icon"));
                bean.setChatType((int) number(cursor, "chat_type"));
                bean.setChannelId(text(cursor, "channel_id"));
                bean.setChannelName(text(cursor, "channel_name"));
                bean.setChannelIcon(text(cursor, "channel_icon"));
                bean.setChannelType((int) number(cursor, "channel_type"));
                bean.setChannelCount((int) number(cursor, "channel_count"));
                bean.setMyChannelType((int) number(cursor, "my_channel_type"));
                bean.setMsgType(text(cursor, "msg_type"));
                bean.setChatMsgType(text(cursor, "chat_msg_type"));
                bean.setNotifyMsgType(text(cursor, "notify_msg_type"));
                bean.setNotifyExtension(text(cursor, "notify_extension"));
                bean.setContent(text(cursor, "content"));
                bean.setFilePath(text(cursor, "file_path"));
                bean.setThumbnailPath(text(cursor, "thumbnail_path"));
                bean.setFileSize((float) real(cursor, "file_size"));
                bean.setSeconds((float) real(cursor, "seconds"));
                bean.setType((int) number(cursor, "type"));
                // Flags stored as 1 read as true; any other value reads as false.
                bean.setSite(number(cursor, "is_site") == 1);
                bean.setTourist(number(cursor, "is_tourist") == 1);
                bean.setAdmins(text(cursor, "admins"));
                bean.setMsgState((int) number(cursor, "msg_state"));
                bean.setIsRead((int) number(cursor, "is_read"));
                bean.setLat(real(cursor, "lat"));
                bean.setLon(real(cursor, "lon"));
                bean.setImageSpan(text(cursor, "image_span"));
                bean.setImageSpanRead(number(cursor, "image_span_read") == 1);
                bean.setUserIcon(text(cursor, "user_icon"));
                list.add(bean);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private ContentValues messageValues(MessageBean bean) {
        ContentValues values = new ContentValues();
        // The hidden column is never written, so every insert, including a replacing one, gets its
        // default 0.
        values.put("account", account());
        values.put("message_id", bean.getMessageId());
        values.put("uuid", bean.getUuid());
        values.put("senderid", bean.getSenderid());
        values.put("sender", bean.getSender());
        values.put("sender_name", bean.getSender_name());
        values.put("sender_icon", bean.getSender_icon());
        values.put("sender_time", bean.getSender_time());
        values.put("time", bean.getTime());
        values.put("chat_id", bean.getChatId());
        values.put("chat_name", bean.getChatName());
        values.put("chat_icon", bean.getChatIcon());
        values.put("chat_type", bean.getChatType());
        values.put("channel_id", bean.getChannelId());
        values.put("channel_name", bean.getChannelName());
        values.put("channel_icon", bean.getChannelIcon());
        values.put("channel_type", bean.getChannelType());
        values.put("channel_count", bean.getChannelCount());
        values.put("my_channel_type", bean.getMyChannelType());
        values.put("msg_type", bean.getMsgType());
        values.put("chat_msg_type", bean.getChatMsgType());
        values.put("notify_msg_type", bean.getNotifyMsgType());
        values.put("notify_extension", bean.getNotifyExtension());
        values.put("content", bean.getContent());
        values.put("file_path", bean.getFilePath());
        values.put("thumbnail_path", bean.getThumbnailPath());
        values.put("file_size", bean.getFileSize());
        values.put("seconds", bean.getSeconds());
        values.put("type", bean.getType());
        values.put("is_site", bean.isSite() ? 1 : 0);
        values.put("is_tourist", bean.isTourist() ? 1 : 0);
        values.put("admins", bean.getAdmins());
        values.put("msg_state", bean.getMsgState());
        // The row holds the STATE_READ or STATE_UNREAD constant, and the read queries compare
        // is_read with 0, so those queries count STATE_UNREAD as unread only if it is 0.
        values.put("is_read", bean.isRead() ? MessageBean.STATE_READ : MessageBean.STATE_UNREAD);
        values.put("lat", bean.getLat());
        values.put("lon", bean.getLon());
        values.put("image_span", bean.getImageSpan());
        values.put("image_span_read", bean.isImageSpanRead() ? 1 : 0);
        values.put("user_icon", bean.getUserIcon());
        return values;
    }

    /**
     * 数据库帮助类，用于创建数据库
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Shared by the chat table and my messages. The REPLACE rule on account and message id is
         * what turns their inserts into overwrites, and hidden defaults to 0 for every new row.
         */
        private static final String MESSAGE_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT,"
                + " message_id TEXT, uuid TEXT, senderid TEXT, sender TEXT, sender_name TEXT, sender_icon TEXT,"
                + " sender_time INTEGER, time INTEGER, chat_id TEXT, chat_name TEXT, chat_icon TEXT, chat_type INTEGER,"
                + " channel_id TEXT, channel_name TEXT, channel_icon TEXT, channel_type INTEGER, channel_count INTEGER,"
                + " my_channel_type INTEGER, msg_type TEXT, chat_msg_type TEXT, notify_msg_type TEXT, notify_extension TEXT,"
                + " content TEXT, file_path TEXT, thumbnail_path TEXT, file_size REAL, seconds REAL, type INTEGER,"
                + " is_site INTEGER, is_tourist INTEGER, admins TEXT, msg_state INTEGER, is_read INTEGER, lat REAL, lon REAL,"
                + " image_span TEXT, image_span_read INTEGER, user_icon TEXT, hidden INTEGER DEFAULT 0,"
                + " UNIQUE(account, message_id) ON CONFLICT REPLACE)";

        /**
         * Shared by fans and contacts; a member id appears at most once per account in each table.
         */
        private static final String CONTACT_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT,"
                + " member_id TEXT, name TEXT, pinyin TEXT, sex INTEGER, age INTEGER, description TEXT, is_focus INTEGER,"
                + " photo TEXT, time TEXT, source_name TEXT, source_type INTEGER, qin_mi INTEGER, zhima_score INTEGER,"
                + " praise_num INTEGER, unread_count INTEGER, UNIQUE(account, member_id) ON CONFLICT REPLACE)";

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet; creating all the tables here is
            // the whole schema of version 1.
            db.execSQL("CREATE TABLE " + TB_MESSAGE + MESSAGE_COLUMNS);
            db.execSQL("CREATE TABLE " + TB_MY_MESSAGE + MESSAGE_COLUMNS);
            db.execSQL("CREATE TABLE " + TB_NOTIFY + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, uuid TEXT,"
                    + " message_type INTEGER, channel_id TEXT, channel_name TEXT, content TEXT, create_time TEXT,"
                    + " delete_user_id TEXT, dynamic_id TEXT, dynamic_type INTEGER, file_path TEXT, from_user_id TEXT,"
                    + " from_user_name TEXT, from_user_icon TEXT, inform_message TEXT, is_read TEXT,"
                    + " UNIQUE(account, uuid) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE " + TB_FANS + CONTACT_COLUMNS);
            db.execSQL("CREATE TABLE " + TB_CONTACT + CONTACT_COLUMNS);
            // No _id column: the promotion, whitelist and keyword tables are keyed only by their
            // UNIQUE columns.
            db.execSQL("CREATE TABLE " + TB_PROMOTION + "(account TEXT, user_id TEXT, count INTEGER,"
                    + " UNIQUE(account, user_id) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE " + TB_MEMBER + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, channel_id TEXT,"
                    + " member_id TEXT, attention_status INTEGER, UNIQUE(account, channel_id, member_id) ON CONFLICT REPLACE)");
            // type belongs to the key, so one channel can be stored once per list it is in.
            db.execSQL("CREATE TABLE " + TB_CHANNEL + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, channel_id TEXT,"
                    + " type INTEGER, name TEXT, description TEXT, image_url TEXT, person_num INTEGER, max_num INTEGER,"
                    + " two_code TEXT, lat REAL, lon REAL, UNIQUE(account, channel_id, type) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE " + TB_WHITELIST + "(account TEXT, channel_id TEXT,"
                    + " UNIQUE(account, channel_id) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE " + TB_KEYWORD + "(account TEXT, keyword TEXT, time INTEGER,"
                    + " UNIQUE(account, keyword) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE " + TB_ACTIVITY + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, message_id TEXT,"
                    + " activity_id TEXT, channel_id TEXT, title TEXT, description TEXT, start_time TEXT, end_time TEXT,"
                    + " money TEXT, all_day INTEGER, lat REAL, lon REAL, map TEXT, state INTEGER, creator_id TEXT,"
                    + " UNIQUE(account, message_id) ON CONFLICT REPLACE)");
            // Unlike the other tables, no UNIQUE key; saveDynamics keeps rows distinct by deleting
            // before each insert.
            db.execSQL("CREATE TABLE " + TB_DYNAMIC + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, type INTEGER,"
                    + " message_id TEXT, dynamic_id TEXT, channel_id TEXT, source_flag INTEGER, dynamic_type INTEGER,"
                    + " state INTEGER, act_name TEXT, apply_flag INTEGER, locale_flag INTEGER, content TEXT,"
                    + " create_time INTEGER, thumbnail_paths TEXT)");
        }

        /**
         * First version: nothing to upgrade from.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
