/*
 * Holds only string constants and no state. They are the type tags for message content, such as
 * "text", "img" and "voice", and the notification kinds, such as red-packet, channel, friend,
 * event-review, dynamic and cash-withdrawal events. Values are case-sensitive and do not always
 * repeat the constant's name: notify_verifyPasedEvent holds "verifyPased", and
 * notify_unVerifyEvent holds "unVerifyEvent". notify_destroyChannel and notify_channelEndUp share
 * a description but hold different strings, so a check against one never matches the other.
 */
package com.privivia.channel.bean;

/**
 * Nothing here is instantiated or mutated. Every member is a public static final String.
 */
public class IMMessage {

    /**
     * Content-type values: "text", "img" and "voice". The image tag is "img", not "image".
     */
    public final static String MSG_TEXT = "text";
    public final static String MSG_IMAGE = "img";
    public final static String MSG_RECORD = "voice";

    /**
     * Further type tags. MSG_AT_USER's value is "mention", so matching on "at" or the constant's
     * name would fail.
     */
    public final static String MSG_CHAT = "chat";
    public final static String MSG_AT_USER = "mention";
    public final static String MSG_NOTIFY = "notify";
    public final static String MSG_VIDEO = "video";
    /**
     * The value is "file". Comparisons must use this exact string, whatever the constant's name
     * suggests.
     */
    public final static String MSG_RED_PACKET = "file";


    /***
     * 领取红包数据推送通知
     */
    public final static String notify_redpacketGrabUp = "redpacketGrabUp";
    /***
     * 新发布红包推送通知
     */
    public final static String notify_redpacketPublish = "redpacketPublish";
    /***
     * 红包退回的数据推送通知
     */
    public final static String notify_redpacketRefund = "redpacketRefund";
    /***
     * 频道申请结果的数据推送通知
     */
    public final static String notify_channelApply = "channelApply";
    /***
     * 申请加入频道
     */
    public final static String notify_applyJoinChannel = "applyJoinChannel";
    /***
     * 好友请求
     */
    public final static String notify_friendAdd = "friendAdd";
    /***
     * 删除好友
     */
    public final static String notify_friendDel = "friendDel";
    /***
     * 取消静音
     */
    public final static String notify_cancelSilent = "cancelSilent";
    /***
     * 设置静音
     */
    public final static String notify_setSilent = "setSilent";
    /***
     * 打招呼
     */
    public final static String notify_sayHello = "sayHello";
    /***
     * 帐号信息更改
     */
    public final static String notify_comAccountChange = "comAccountChange";
    /***
     * 同意好友申请
     */
    public final static String notify_friendAgree = "friendAgree";
    /***
     * 删除历史记录
     */
    public final static String notify_delHistory = "delHistory";
    /**
     * Notification kind with the value "userSignIn". Unlike its neighbours, it has no description.
     */
    public final static String notify_userSignIn = "userSignIn";
    /***
     * 添加管理员
     */
    public final static String notify_addAdmin = "addAdmin";
    /***
     * 删除管理员
     */
    public final static String notify_removeAdmin = "removeAdmin";
    /***
     * 入群消息
     */
    public final static String notify_joinChannel = "joinChannel";
    /***
     * 退群消息
     */
    public final static String notify_exitChannel = "exitChannel";
    /***
     * 频道修改
     */
    public final static String notify_channelModified = "channelModified";
    /***
     * 都市圈修改
     */
    public final static String notify_cityChannelModified = "cityChannelModified";
    /***
     * 频道消失
     */
    public final static String notify_destroyChannel = "destroyChannel";

    /***
     * 频道消失
     */
    public final static String notify_channelEndUp = "channelEndUp";


    /***
     * 都市圈消失
     */
    public final static String notify_destroyCityChannel = "destroyCityChannel";
    /***
     * 删除消息
     */
    public final static String notify_delMessage = "delMessage";

    /***
     * 删除参与者
     */
    public final static String notify_kickParticipant = "kickParticipant";
    /***
     * 发布约
     */
    public final static String notify_publishEvent = "publishEvent";
    /***
     * 未审核约
     */
    public final static String notify_unVerifyEvent="unVerifyEvent";
    /***
     *审核经过
     */
    public final static String notify_verifyPasedEvent="verifyPased";
    /***
     *审核中止
     */
    public final static String notify_verifyStopEvent="verifyStop";
    /***
     *审核未通过
     */
    public final static String notify_verifyUnpasedEvent="verifyUnpased";
    /***
     * 报名约
     */
    public final static String notify_registeEvent = "registeEvent";
    /***
     * 约点赞
     */
    public final static String notify_eventPraise = "eventPraise";
    /***
     * 约评论
     */
    public final static String notify_eventComment = "eventComment";
    /***
     * 约动态删除
     */
    public final static String notify_kickEvent = "kickEvent";
    /***
     * 分享动态删除
     */
    public final static String notify_kickDynamic = "kickDynamic";
    /***
     * 提现
     */
    public final static String notify_drawMoney = "drawMoney";

    /***
     * 提现审核结果
     */
    public final static String notify_cashDrawVerify = "cashDrawVerify";

    /***
     * 提现支付结果
     */
    public final static String notify_cashDrawPay = "cashDrawPay";

    /***
     * 活动发布
     */
    public final static String notify_publishGame = "publishGame";

    /***
     * 动态点赞
     */
    public final static String notify_dynamicPraise = "dynamicPraise";

    /***
     * 动态评论
     */
    public final static String notify_dynamicComment = "dynamicComment";

    /***
     * 分享动态
     */
    public final static String notify_publishDynamic = "publishDynamic";

    /***
     * 发布圈子动态
     */
    public final static String notify_publishCircleDynamic = "publishCircleDynamic";

    /***
     * 删除圈子动态
     */
    public final static String notify_delCircleDynamic = "delCircleDynamic";
    /***
     * 公告板
     */
    public final static String notify_noticeBoard = "noticeBoard";


}
