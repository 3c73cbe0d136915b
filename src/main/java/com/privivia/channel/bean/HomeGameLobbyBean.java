/*
 * Holds the lobby response: a list of nearby channel games and a list of prize records, each made
 * of small nested beans with getters only.
 */
package com.privivia.channel.bean;

import java.util.List;

/**
 * The game lobby: games near the user and the records carousel.
 */
public class HomeGameLobbyBean {

    /**
     * No setters exist, so both lists stay null unless the mapper fills the fields. Callers have
     * to handle null before iterating.
     */
    private List<GameListBean> gameList;
    private List<GameRecordsListBean> gameRecordsList;

    public List<GameListBean> getGameList() {
        return gameList;
    }

    public List<GameRecordsListBean> getGameRecordsList() {
        return gameRecordsList;
    }

    /**
     * A game running in a channel near the user.
     */
    public static class GameListBean {

        /**
         * Getters only, so these ids and the name come solely from deserialization.
         */
        private String gameId;
        private String channelId;
        private String channelName;

        public String getGameId() {
            return gameId;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getChannelName() {
            return channelName;
        }
    }

    /**
     * One record of the lobby's record carousel (OrientationViewPagerAdapter).
     */
    public static class GameRecordsListBean {

        private String nickName;
        private String prizeName;

        public String getNickName() {
            return nickName;
        }

        public String getPrizeName() {
            return prizeName;
        }
    }
}
