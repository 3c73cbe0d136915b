/*
 * Describes one prize entry: its id, name, image, count, odds, description and owning game and
 * merchant, plus a local selection flag. Because it is Serializable it can travel in an Intent or
 * Bundle. Gson maps most fields to JSON keys of the same snake_case name, but channelId and
 * channelName use the keys merchants_id and merchants_name.
 */
package com.privivia.channel.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PrizeBean implements Serializable {

    private String prize_id;    // 商品id
    private String prize_name;  // 商品名称
    private String product_image_url; // 商品图片
    /**
     * The count is kept as a String exactly as received, so callers must parse it before doing
     * arithmetic with it.
     */
    private String prize_num;   // 商品数量
    /**
     * A double that stays 0.0 when no value is supplied.
     */
    private double odds;        // 概率
    private String prize_desc;  // 商品描述
    private String game_id;     // 抓娃娃游戏id
    /**
     * Gson reads and writes this field under merchants_id, so renaming the Java field does not
     * change the JSON key.
     */
    @SerializedName("merchants_id")
    private String channelId;            // 商家id
    @SerializedName("merchants_name")
    private String channelName;   // 商家名称
    /**
     * This field has no annotation, so Gson also serializes it under its own name. It is false
     * unless set.
     */
    private boolean addOrDelete; // 是否选择删除

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getPrize_id() {
        return prize_id;
    }

    public void setPrize_id(String prize_id) {
        this.prize_id = prize_id;
    }

    public String getPrize_name() {
        return prize_name;
    }

    public void setPrize_name(String prize_name) {
        this.prize_name = prize_name;
    }

    public String getProduct_image_url() {
        return product_image_url;
    }

    public void setProduct_image_url(String product_image_url) {
        this.product_image_url = product_image_url;
    }

    public String getPrize_num() {
        return prize_num;
    }

    public void setPrize_num(String prize_num) {
        this.prize_num = prize_num;
    }

    public double getOdds() {
        return odds;
    }

    public void setOdds(double odds) {
        this.odds = odds;
    }

    public String getPrize_desc() {
        return prize_desc;
    }

    public void setPrize_desc(String prize_desc) {
        this.prize_desc = prize_desc;
    }

    public boolean isAddOrDelete() {
        return addOrDelete;
    }

    public void setAddOrDelete(boolean addOrDelete) {
        this.addOrDelete = addOrDelete;
    }

    public String getGame_id() {
        return game_id;
    }

    public void setGame_id(String game_id) {
        this.game_id = game_id;
    }

    /**
     * Builds JSON-like text with unquoted keys, so the output is meant for reading rather than
     * parsing back. It uses the Java names channelId and channelName, not the serialized keys. A
     * null string field prints as 'null' inside the quotes.
     */
    @Override
    public String toString() {
        return "{" +
                "prize_id:'" + prize_id + '\'' +
                ", prize_name:'" + prize_name + '\'' +
                ", product_image_url:'" + product_image_url + '\'' +
                ", prize_num:'" + prize_num + '\'' +
                ", odds:" + odds +
                ", prize_desc:'" + prize_desc + '\'' +
                ", game_id:'" + game_id + '\'' +
                ", channelId:'" + channelId + '\'' +
                ", channelName:'" + channelName + '\'' +
                ", addOrDelete:" + addOrDelete +
                '}';
    }
}
