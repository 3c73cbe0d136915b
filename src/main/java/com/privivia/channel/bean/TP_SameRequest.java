package com.privivia.channel.bean;

/**
 * 申请加入同好的来源
 */
public class TP_SameRequest {
    /**
     * 同好-我的直接加入
     */
    public static int hotSameTopicJoin = 1;
    /**
     * 同好-搜索同好
     */
    public static int searchJoin = 2;
    /**
     * 同好-搜索直接创建
     */
    public static int searchcreat = 3;
    /**
     * 同好-我的同好的加号
     */
    public static int mySameChannel = 4;
    /**
     * 同好-我的足迹
     */
    public static int myFootprint = 5;
    /**
     * 同好-我的收藏
     */
    public static int myCollect = 6;
}
