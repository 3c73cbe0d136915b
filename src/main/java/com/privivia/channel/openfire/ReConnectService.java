/*
 * Keeps an Openfire session alive from a background service: onCreate starts a worker thread that
 * runs a check every three seconds. If h() on the connection returns false, the thread logs in
 * again. Otherwise it pings under a new id and waits up to ten seconds for a reply, logging in
 * again if none comes. loginOpenfire disconnects, logs in with the stored account, requests
 * offline messages from the last stored message id, and starts the reconnect intent again.
 * onDestroy stops the loop by setting the thread's state to -1 and interrupting it.
 */
package com.privivia.channel.openfire;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.AccountBean;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.LogUtils;

import java.util.UUID;

/**
 * @FileName: com.privivia.channel.openfire.ReConnectService.java
 * @Description: 心跳服务
 */

public class ReConnectService extends Service {

  private Context context;

  @Override public void onCreate() {
    super.onCreate();
    context = this;
    LogUtils.logInfo("ReConnectService：onCreate心跳机制被激活");
    // run() reads the reconnectThread field, which is assigned here before start() is called.
    reconnectThread = new ReconnectThread() {
      @Override public void run() {
        // An interrupt during a sleep is only logged, so this state check is what actually ends
        // the loop after onDestroy.
        while (reconnectThread.state != -1 && running) {
          try {
            try {
              boolean connected =
                  XmppConnectionManager.getInstance().getConnection().h();

              if (!connected) {
                LogUtils.logInfo("ReConnectService：不在线，重新登陆Openfire");
                loginOpenfire();
              } else {
                long startTime = System.currentTimeMillis();
                try {
                  XmppConnectionManager.getInstance().clearUserStatus();
                  // A fresh UUID each round means only a reply to this round's ping is counted.
                  String pingId = UUID.randomUUID().toString();
                  XmppConnectionManager.getInstance().pingUser(pingId);

                  // wait up to 10 seconds for the ping reply
                  while (
                      System.currentTimeMillis() - startTime < 10000
                          && !XmppConnectionManager.getInstance().isUserOnline(pingId)) {
                    // Polls once a second, so the 10000 ms limit allows about ten checks.
                    Thread.sleep(1000);

                    // service stopped while waiting
                    if (reconnectThread.state == -1) {
                      // Leaves run() entirely, but the finally block still sleeps three seconds
                      // before the thread ends.
                      return;
                    }
                  }

                  // Checked again after the wait, so a reply that arrives on the last poll does
                  // not count as a timeout.
                  if (!XmppConnectionManager.getInstance().isUserOnline(pingId)) {
                    LogUtils.logInfo("ReConnectService：ping失败，重新登陆Openfire："
                        + XmppConnectionManager.getInstance().getConnection().h());
                    loginOpenfire();
                  }
                } catch (Exception ex) {
                  ex.printStackTrace();
                  LogUtils.logError("ReConnectService：ping, e:" + ex.getMessage()
                      + ", reconnectCount:" + reconnectCount);
                }
              }
            } catch (Exception e) {
              LogUtils.logError("reconnectionService, e:" + e.getMessage());
              e.printStackTrace();
              // Any other exception triggers a fresh login, and only this exact message is
              // skipped.
              if (!"Already logged in to server.".equals(e.getMessage())) {
                loginOpenfire();
              }
            }
          } finally {
            try {
              // The three-second pause runs after every round, including one that ends with
              // return.
              Thread.sleep(3000);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }
      }
    };
    reconnectThread.state = 0;
    reconnectThread.start();
  }

  ReconnectThread reconnectThread;

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Reset on every start command, including the one that loginOpenfire sends.
    reconnectCount = 0;

    // Asks Android to restart the service and deliver the last intent again if its process is
    // killed.
    return Service.START_REDELIVER_INTENT;
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public void onDestroy() {
    if (reconnectThread != null) {
      // The state is set before interrupt, so the loop sees the stop value once the interrupted
      // sleep returns.
      reconnectThread.state = -1;
      reconnectThread.interrupt();
    }
    LogUtils.logInfo("重连服务结束");
    super.onDestroy();
  }

  private int retryCounter = 0;

  int reconnectCount;
  boolean running = true;

  /**
   * Returns the login result, or false if anything throws. The start intent is sent after every
   * attempt that does not throw, whether or not login succeeded.
   */
  public boolean loginOpenfire() {
    try {
      ChannelDatabase db = ChannelDatabase.getInstance();

      // Read before disconnecting, so after login the offline messages can be requested from this
      // id.
      String minId = db.queryLastMessageId();

      XmppConnectionManager.getInstance().disconnect();
      XmppConnectionManager.getInstance().getConnection().l();

      AccountBean acc =
          SApplication.getInstance().getAccount();

      LogUtils.logInfo("开始登录Openfire服务器");
      boolean flag =
          XmppConnectionManager.getInstance().login(acc.getId(), acc.getPassword());
      if (flag) {
        LogUtils.logInfo("登陆openfire成功");
        SApplication.getInstance().setOpenfireLoggedIn(true);
        XmppConnectionManager.getInstance().requestOfflineMessages(minId);
      }
      SApplication.getInstance().startService(SApplication.getInstance().getReconnectIntent());
      return flag;
    } catch (Exception e) {
      LogUtils.logError("登录Openfire服务器失败:" + e.toString());
      return false;
    }
  }

  /**
   * Its only field is the flag the loop polls: 0 means run, -1 means stop.
   */
  class ReconnectThread extends Thread {
    int state = 0;
  }
}
