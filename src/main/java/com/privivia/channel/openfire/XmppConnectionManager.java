/*
 * Keeps one shared XMPP session for the whole process: connect() rebuilds the connection from the
 * server, port and server name that ChannelDatabase2 stores, getConnection() rebuilds it when the
 * field is null, and disconnect() clears it. login() needs a connection. It passes the account and
 * the app's accountId to the connection and sends an available presence. Only after that does it
 * attach the connection, message and presence listeners and the chat manager listener. The
 * connection, its config and every listener are static, so every caller of getInstance() works on
 * the same objects. statusMap holds per-account online flags: pingUser() writes them and
 * isUserOnline() reads them.
 */
package com.privivia.channel.openfire;

import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.bean.OpenfireBean;
import com.privivia.channel.unread.ChannelDatabase2;
import com.privivia.channel.utils.LogUtils;

import java.util.HashMap;

import org.a.a.aa;
import org.a.a.g_2;
import org.a.a.n;
import org.a.a.r;
import org.a.a.z;
import org.a.a.c.h;

public class XmppConnectionManager {

    private static g_2 connectionConfig;
    /**
     * Null means no connection has been built since the last disconnect() or failed connect();
     * getConnection() treats null as its cue to rebuild.
     */
    private static z connection;
    /**
     * Instance field, unlike the static connection and listeners; setupChatManager() reassigns it
     * from the current connection on each login.
     */
    private r chatManager = null;
    private static XmppConnectionManager instance;

    // 登录状态。key：accountId
    public static HashMap<String, Boolean> statusMap = new HashMap<String, Boolean>();

    /**
     * These four listeners are static so they outlive a single login. Each register method reuses
     * the existing object, if there is one, instead of creating a duplicate.
     */
    private static ChannelConnectionListener connectionListener;
    private static n presenceListener;
    private static NoOpRosterListener chatListener;
    private static ChannelMessageHandler messageListener;

    private XmppConnectionManager() {
    }

    public static synchronized XmppConnectionManager getInstance() {
        if (instance == null) {
            instance = new XmppConnectionManager();
        }
        return instance;
    }

    /**
     * Returns true only when it actually builds a new connection. If a connection already exists
     * and passes its i() check, nothing is done and false is returned, so false does not on its
     * own mean failure. Any exception resets connection to null, so the next getConnection() tries
     * again.
     */
    public boolean connect() {
        try {
            if (connection == null || !connection.i()) {
                z.a = false;

                // 重新获取
                OpenfireBean bean = ChannelDatabase2.getInstance().loadOpenfire();
                LogUtils.logInfo("XmppConnectionManager：OPENFIRE_SERVER:" + bean.getServer() +
                        ", OPENFIRE_PORT:" + bean.getPort() + ", OPENFIRE_SERVER_NAME:" +
                        bean.getServerName());

                connectionConfig = new g_2(bean.getServer(), bean.getPort(), bean.getServerName());
                connectionConfig.b(false);
                connectionConfig.a(g_2.a_2.enabled);
                connectionConfig.d(true);
                connectionConfig.c(false);
                r.a(r.d.accept_all);
                connection = new z(connectionConfig);
                // Provider registration is repeated on each rebuild, not done once per process.
                ProviderRegistrar.registerProviders(org.a.a.d.c.a());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            connection = null;
            return false;
        }

        return false;
    }


    /**
     * A non-null connection is returned as is, without the i() check that connect() applies. The
     * method can still return null when connect() fails.
     */
    public z getConnection() {
        if (connection == null) {
            LogUtils.logInfo("connection=null");
            connect();
        }
        return connection;
    }

    /**
     * q() is called only while h() holds, but the field is nulled either way, so the next
     * getConnection() builds a fresh object.
     */
    public void disconnect() {
        if (connection != null) {
            if (connection.h()) {
                connection.q();
            }
            connection = null;
        }

        LogUtils.logInfo("connection连接关闭");
    }

    /**
     * 登录
     */
    public boolean login(String account, String password) {
        try {
            if (getConnection() != null) {
                String accountId = SApplication.getInstance().getAccountId();
                getConnection().a(account, "YOUR_XMPP_PASSWORD", accountId);
                h presence = new h(h.b.available);
                getConnection().a(presence);
                // 这个接口说明一下，必须先登录，后设置监听

                registerConnectionListener();
                registerMessageListener();
                registerPresenceListener();
                setupChatManager();
                return true;
            }
        } catch (aa e) {
            LogUtils.logError("XMPPException：" + e.getMessage());
            // 已经处于登录状态
            if ("Already logged in to server.".equals(e.getMessage())) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * 连接监听
     */

    private void registerConnectionListener() {
        // Skipped entirely when h() is false. In that case connectionListener keeps whatever it
        // held before, and nothing new is attached.
        if (connection.h()) {
            if (connectionListener != null) {
                connection.b(connectionListener);
            }

            connectionListener = new ChannelConnectionListener();
            connection.a(connectionListener);
        }
    }

    /**
     * 消息监听器
     */
    public void registerMessageListener() {
        // The first call only creates the handler. Later calls first pass the existing handler to
        // the single-argument a(). Either way it is then added with a filter built from the f
        // packet class. Because this method uses getConnection(), calling it with no connection
        // builds one first.
        if (messageListener == null) {
            messageListener = new ChannelMessageHandler();
        } else {
            getConnection().a(messageListener);
        }

        org.a.a.b.g filter = new org.a.a.b.g(org.a.a.c.f.class);
        getConnection().a(messageListener, filter);
    }

    /**
     * 广播监听器
     */
    private void registerPresenceListener() {
        // Filter packets on type (stanza)
        org.a.a.b.e typeFilter = new org.a.a.b.e() {
            @Override
            public boolean a(org.a.a.c.f packet) {
                return packet instanceof h && ((h) packet).b().equals(h.b.subscribe);
            }
        };

        // Same reuse pattern as the message listener, but the existing listener goes through the
        // connection field directly, while the add below goes through getConnection().
        if (presenceListener == null) {
            presenceListener = new NoOpPacketListener();
        } else {
            connection.a(presenceListener);
        }

        getConnection().a(presenceListener, typeFilter);
    }

    /**
     * The static chatListener outlives chatManager. After a reconnect, the old listener is passed
     * to b() on the new manager before a() adds it. The roster is then loaded for the same shared
     * connection.
     */
    private void setupChatManager() {
        chatManager = getConnection().o();
        if (chatListener == null) {
            chatListener = new NoOpRosterListener();
        } else {
            chatManager.b(chatListener);
        }

        chatManager.a(chatListener);
        RosterLoader.loadRoster(XmppConnectionManager.getInstance().getConnection());
    }


    /**
     * 请求离线消息
     */
    public void requestOfflineMessages(final String userId) {
        org.a.a.c.d packetRequestOfflineMessage = new org.a.a.c.d() {

            @Override
            public String a() {
                String xml = "<query xmlns=\"http://jabber.org/protocol/offline\">" + userId +
                        "</query>";
                return "" + xml;
            }
        };
        packetRequestOfflineMessage.a(org.a.a.c.d.a_2.a);
        getConnection().a(packetRequestOfflineMessage);
        LogUtils.logInfo(packetRequestOfflineMessage.f());
    }

    public void clearUserStatus() {
        statusMap.clear();
    }

    public void setUserStatus(String accountId, boolean status) {
        statusMap.put(accountId, status);
    }

    /**
     * Unknown accounts return false. Stored values always come from a primitive boolean, so get()
     * never unboxes null here.
     */
    public boolean isUserOnline(String accountId) {
        return statusMap.containsKey(accountId) ? statusMap.get(accountId) : false;
    }

    /**
     * Marks the account offline before sending, so isUserOnline() reports false until another
     * setUserStatus(accountId, true) call. It throws a generic Exception when no connection exists
     * or h() is false.
     */
    public void pingUser(String accountId) throws Exception {
        setUserStatus(accountId, false);
        if (getConnection() == null || !getConnection().h()) {
            throw new Exception("not init");
        }

        AccountBean account = SApplication.getInstance().getAccount();
        h presencePacket = new h(h.b.available);
        presencePacket.a("ping");
        presencePacket.a("ping", accountId);
        // 这里的隐式修改了消息的目的地址
        String dst = account.getId() + "@" + getInstance().getConnection().b() + "/" +
                account.getId();
        presencePacket.h(dst);

        connection.a(presencePacket);
    }
}
