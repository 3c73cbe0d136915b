/*
 * Holds one channel game's settings as plain fields, read and written through underscore-named
 * accessors.
 */
package com.privivia.channel.bean;

/**
 * Settings of a channel game (GameConfigurationActivity, GameTemplateConfigurationActivity).
 */
public class GameInfoBean {

    /**
     * channelId and channelName have setters only, and this class never reads them back.
     */
    private String channelId;
    private String channelName;
    private String game_id;
    private String game_name;
    private String game_activity_desc;
    /**
     * free_num and time_length are held as strings. Callers have to parse them before counting or
     * timing anything, and a value that is not a number only fails at that point.
     */
    private String free_num;
    private String time_length;
    /**
     * An int flag that reads 0 when it is never set.
     */
    private int is_scene_game;

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getGame_id() {
        return game_id;
    }

    public void setGame_id(String game_id) {
        this.game_id = game_id;
    }

    public String getGame_name() {
        return game_name;
    }

    public void setGame_name(String game_name) {
        this.game_name = game_name;
    }

    public String getGame_activity_desc() {
        return game_activity_desc;
    }

    public void setGame_activity_desc(String game_activity_desc) {
        this.game_activity_desc = game_activity_desc;
    }

    public String getFree_num() {
        return free_num;
    }

    public void setFree_num(String free_num) {
        this.free_num = free_num;
    }

    public String getTime_length() {
        return time_length;
    }

    public void setTime_length(String time_length) {
        this.time_length = time_length;
    }

    public int getIs_scene_game() {
        return is_scene_game;
    }

    public void setIs_scene_game(int is_scene_game) {
        this.is_scene_game = is_scene_game;
    }
}
