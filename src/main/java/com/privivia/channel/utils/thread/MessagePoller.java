/*
 * Watches messages that are still sending and marks as failed those that stay in that state too
 * long. addMessage queues a message. A Timer fires every 2000 ms and posts checkMessages to the
 * main thread, which rereads each queued message from ChannelDatabase and drops it once it is gone
 * or no longer in state 0. A message still sending more than 20000 ms after its sender time gets
 * state 2 and a failure broadcast. Once a message has been added and the list empties, the timer
 * stops and the singleton is cleared.
 */
package com.privivia.channel.utils.thread;

import android.content.Intent;

import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.MessageBean;
import com.privivia.channel.unread.ChannelDatabase;
import com.privivia.channel.utils.LogUtils;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * 消息轮循器
 */
public class MessagePoller {
    private static MessagePoller instance = null;

    private Vector<MessageBean> pendingMessages = new Vector<>();

    // 轮循器
    private Timer timer;
    // 轮循间隔(ms)
    private int intervalMs = 2000;
    // 超时(ms)
    private int timeoutMs = 20000;
    // 空闲标记
    private boolean idle = true;

    /**
     * The timer starts here, so the first getInstance call begins polling even before any message
     * is added.
     */
    private MessagePoller() {
        // 初始化轮循器
        startTimer();
    }

    public static MessagePoller getInstance() {
        if (instance == null) {
            instance = new MessagePoller();
        }
        return instance;
    }

    /**
     * 开启轮循
     */
    private void startTimer() {
        timer = new Timer();
        // Zero initial delay, so the first check is posted right away, then once every intervalMs.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 切换到主线程操作数据
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        checkMessages();
                    }
                });
            }
        }, 0L, intervalMs);
    }

    /**
     * 检查消息列表中的消息是否超时
     */
    synchronized private void checkMessages() {
        LogUtils.logWarning("消息轮循");
        Iterator<MessageBean> iterator = pendingMessages.iterator();
        while (iterator.hasNext()) {
            MessageBean message = iterator.next();

            MessageBean updatedMessage = ChannelDatabase.getInstance().queryMessageById(message.getMessageId());
            // A message missing from the database is dropped from the list, and the pass goes on
            // with the later messages and the stop check.
            if (updatedMessage == null) {
                iterator.remove();
                continue;
            }
            long current = System.currentTimeMillis();

            int state = updatedMessage.getMsgState();
            // 0 表示发送中
            if (state != 0) {
                iterator.remove();
                continue;
            }

            long diff = (current - updatedMessage.getSender_time());
            // Example: sender time 1000 and current time 22000 give a diff of 21000, which is over
            // 20000, so the message fails. A diff of exactly 20000 keeps waiting.
            if (diff > timeoutMs) {
                markFailed(updatedMessage);
                iterator.remove();
            }
        }

        // idle becomes false only in addMessage, so a poller that has never received a message
        // keeps polling on an empty list instead of stopping.
        if (!idle && pendingMessages.size() == 0) {
            stopTimer();
            return;
        }
    }

    /**
     * 标记消息状态已发送失败
     *
     * @param message 待标记的消息
     */
    private void markFailed(MessageBean message) {
        ChannelDatabase.getInstance().updateMessageState(message.getMessageId(),
                2);
        Intent intent = new Intent("action_mes_state_failure");
        intent.putExtra("messagebean", message);
        SApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * 注册待轮循的消息
     *
     * @param message 待注册消息
     */
    synchronized public void addMessage(MessageBean message) {
        pendingMessages.add(message);
        idle = false;
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
        pendingMessages.clear();
        timer = null;
        // Clearing the singleton makes the next getInstance build a new poller with its own timer.
        instance = null;
    }

}
