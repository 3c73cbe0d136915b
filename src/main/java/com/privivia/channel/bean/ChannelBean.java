package com.privivia.channel.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 频道的数据类
 */

public class ChannelBean implements Serializable {

    /**
     * channelId and id hold the same value, but equals() and hashCode() read only id, so a bean
     * with only channelId set is never equal to anything.
     */
    private String channelId;    //频道ID    就是这里的id
    private String id;   //就是上边的channelId
    private String lastActiveTime;  //最后活动时间
    /**
     * name and channelName also overlap; each has its own getter and neither is copied into the
     * other.
     */
    private String name;//频道名    就是这里的channelName
    private String channelName;  //频道名
    private int active;//        频道状态
    private String channelImg;//频道头像
    private String lastLivecircleTitle;//最后一条活圈的标题
    private String desc;//频道描述      theme描述
    private int personnum;//频道成员数量
    private int livecircleNewlyNum;//最后  24小时之内的 活  圈的  数量
    private String type;//频道类型
    private int unReadCount;//未读消息数量
    /**
     * Member count exists both as the int personnum and as the String personNum; they are set
     * independently.
     */
    private String personNum; //频道成员数量
    private String channelDesc;     //频道描述
    private int sourceFlag;       //频道类型
    private String imageUrl;//含时间戳  showHeadImg  单个头像使用本字段
    private ArrayList<String> livecircleUser;//用户头像List
    private String imageSpan;//头像时间戳，单个
    /**
     * 0 single chat, 1 group chat, 2 creating a group chat.
     */
    private int chatType;//单聊0，群聊1，创建群聊2
    /**
     * 0 do not disturb, 1 receive and notify, 2 receive without notifying.
     */
    private int disturbedFlag;//是否免打扰 0：免打扰    1：接收并提示    2：：接受但不提示
    /**
     * Spelled localtionLat; the getter and setter use the same spelling, so renaming must change
     * all three.
     */
    private double localtionLat;
    private double locationLon;
    private int myChannelType;//频道类型
    /**
     * two_code and twoCode are separate fields with separate accessors.
     */
    private String two_code;//频道二维码字符串
    private long sender_time;
    private String sender_name;
    private String content;
    /**
     * Distance in kilometres.
     */
    private double validDistance;   //有效距离 单位千米
    private int totalGamePrizeCnt; //  未参与的活动
    private int totalNearbyChannelCnt;//  未参与的频道
    private int currPlayCnt; // 当前有多少人参与活动
    private boolean isHotTop;
    private int max_num;
    //0社区推荐列表，1我加入的频道列表 2推荐 3关注 4同好 5活圈 6同城
    public static int ChannelTypeDefault = 0;
    public static int ChannelTypeMine = 1;
    public static int ChannelTypeRecommendation = 2;
    public static int ChannelTypeAttention = 3;
    public static int ChannelTypeSameTopic = 4;
    public static int ChannelTypeLiveCircle = 5;
    public static int ChannelTypeSimCity = 6;

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    private boolean isNew;

    private String distance;//  距离

    private String sendUuid; // 用来标记消息的唯一标识符
    private String messageId; // 用来标记消息在数据库中的唯一id

    private String fromUserId; // 用来存储拓展中的fromUserId
    private String fromUserName; // 用来存储拓展中的fromUserName
    private String fromUserIcon; // 用来存储拓展中的fromUserIcon

    private String sendContent; // 最后一条发送的消息
    private String sendTime; // 最后一条发送的消息时间

    public int getMyChannelType() {
        return myChannelType;
    }

    public void setMyChannelType(int myChannelType) {
        this.myChannelType = myChannelType;
    }

    private String hotTopic ;

    public int getSourceFlag() {
        return sourceFlag;
    }

    public int getTopFlag() {
        return topFlag;
    }

    public void setTopFlag(int topFlag) {
        this.topFlag = topFlag;
    }

    public void setSourceFlag(int sourceFlag) {
        this.sourceFlag = sourceFlag;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getSendContent() {
        return sendContent;
    }

    public void setSendContent(String sendContent) {
        this.sendContent = sendContent;
    }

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

    public String getChannelDesc() {
        return channelDesc;
    }

    public void setChannelDesc(String channelDesc) {
        this.channelDesc = channelDesc;
    }

    public String getChannelImg() {
        return channelImg;
    }

    public void setChannelImg(String channelImg) {
        this.channelImg = channelImg;
    }

    public String getPersonNum() {
        return personNum;
    }

    public void setPersonNum(String personNum) {
        this.personNum = personNum;
    }

    public String getMaxPersonNum() {
        return maxPersonNum;
    }

    public void setMaxPersonNum(String maxPersonNum) {
        this.maxPersonNum = maxPersonNum;
    }

    private String maxPersonNum;

    public String getTwoCode() {
        return twoCode;
    }

    public void setTwoCode(String twoCode) {
        this.twoCode = twoCode;
    }

    private String twoCode;


    /**
     * 0 normal placement, 1 pinned to the top of the list.
     */
    private int topFlag;    //是否固定 0：不固定，放在列表其他 1：固定至顶

    public ChannelBean() {
    }


    public String getHotTopic() {
        return hotTopic;
    }

    public void setHotTopic(String hotTopic) {
        this.hotTopic = hotTopic;
    }


    public boolean isHotTop() {
        return isHotTop;
    }

    public void setHotTop(boolean hotTop) {
        isHotTop = hotTop;
    }


    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public double getLocaltionLat() {
        return localtionLat;
    }

    public void setLocaltionLat(double localtionLat) {
        this.localtionLat = localtionLat;
    }

    public double getLocationLon() {
        return locationLon;
    }

    public void setLocationLon(double locationLon) {
        this.locationLon = locationLon;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getPersonnum() {
        return personnum;
    }

    public void setPersonnum(int personnum) {
        this.personnum = personnum;
    }

    public int getMax_num() {
        return max_num;
    }

    public void setMax_num(int max_num) {
        this.max_num = max_num;
    }

    public String getTwo_code() {
        return two_code;
    }

    public void setTwo_code(String two_code) {
        this.two_code = two_code;
    }
    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSendUuid() {
        return sendUuid;
    }

    public void setSendUuid(String sendUuid) {
        this.sendUuid = sendUuid;
    }

    public long getSender_time() {
        return sender_time;
    }

    public void setSender_time(long sender_time) {
        this.sender_time = sender_time;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromUserIcon() {
        return fromUserIcon;
    }

    public void setFromUserIcon(String fromUserIcon) {
        this.fromUserIcon = fromUserIcon;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public double getValidDistance() {
        return validDistance;
    }

    public void setValidDistance(double validDistance) {
        this.validDistance = validDistance;
    }

    public int getTotalNearbyChannelCnt() {
        return totalNearbyChannelCnt;
    }

    public void setTotalNearbyChannelCnt(int totalNearbyChannelCnt) {
        this.totalNearbyChannelCnt = totalNearbyChannelCnt;
    }

    public int getTotalGamePrizeCnt() {
        return totalGamePrizeCnt;
    }

    public void setTotalGamePrizeCnt(int totalGamePrizeCnt) {
        this.totalGamePrizeCnt = totalGamePrizeCnt;
    }

    public int getCurrPlayCnt() {
        return currPlayCnt;
    }

    public void setCurrPlayCnt(int currPlayCnt) {
        this.currPlayCnt = currPlayCnt;
    }

    @Override
    public boolean equals(Object o) {
        // A bean with a null id is unequal even to itself, which breaks the reflexive rule; such
        // beans cannot be found again in a HashSet or by List.remove.
        if (null == o || id == null) {
            return false;
        } else if (this == o) {
            return true;
        }
        // The cast throws ClassCastException when o is not a ChannelBean instead of returning
        // false.
        ChannelBean other = (ChannelBean)o;
        return id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // With a null id the hash is 37; otherwise 37*37 plus id.hashCode(), e.g. 1369 +
        // id.hashCode().
        return getHashCode(id, 37);
    }

    private int getHashCode(String attribute, int module) {
        int hash = module;
        if (null != attribute) {
            // Overflow simply wraps, which is harmless for a hash code.
            hash = module * 37 + attribute.hashCode();
        }
        return hash;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(String lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public String getLastLivecircleTitle() {
        return lastLivecircleTitle;
    }

    public void setLastLivecircleTitle(String lastLivecircleTitle) {
        this.lastLivecircleTitle = lastLivecircleTitle;
    }

    public int getLivecircleNewlyNum() {
        return livecircleNewlyNum;
    }

    public void setLivecircleNewlyNum(int livecircleNewlyNum) {
        this.livecircleNewlyNum = livecircleNewlyNum;
    }
    public int getLivecirclePraiseNum() {
        return livecirclePraiseNum;
    }

    public void setLivecirclePraiseNum(int livecirclePraiseNum) {
        this.livecirclePraiseNum = livecirclePraiseNum;
    }

    private int livecirclePraiseNum;//最新活圈中得点赞数

    public ArrayList<String> getLivecircleUser() {
        return livecircleUser;
    }

    public void setLivecircleUser(ArrayList<String> livecircleUser) {
        this.livecircleUser = livecircleUser;
    }

    public int getMsgNum() {
        return msgNum;
    }

    public void setMsgNum(int msgNum) {
        this.msgNum = msgNum;
    }

    public String getImageSpan() {
        return imageSpan;
    }

    public void setImageSpan(String imageSpan) {
        this.imageSpan = imageSpan;
    }

    public int getDisturbedFlag() {
        return disturbedFlag;
    }

    public void setDisturbedFlag(int disturbedFlag) {
        this.disturbedFlag = disturbedFlag;
    }
    /**
     * Unread count kept apart from unReadCount; the two are not synchronised.
     */
    private int msgNum;//未读消息数量
    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }




    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }
    /**
     * 0 ordinary user, 1 group owner, 2 administrator; null for other members in the channel list.
     */
    private String roleType;//角色类型 0普通用户，1群主，2管理员，频道列表其他人员为null

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    /**
     * Not synchronised; concurrent increments can be lost.
     */
    public void plusUnReadCount() {
        this.unReadCount++;
    }

    private ArrayList<StroyChannelsBean> stroyChannels;
    private String channelAddress;

    /**
     * Holds a single SmallTownStroyChannelsBean, unlike the stroyChannels list.
     */
    public SmallTownStroyChannelsBean getStroyChannel() {
        return stroyChannel;
    }

    public void setStroyChannel(SmallTownStroyChannelsBean stroyChannel) {
        this.stroyChannel = stroyChannel;
    }

    private SmallTownStroyChannelsBean stroyChannel;

    public String getChannelAddress() {
        return channelAddress;
    }

    public void setChannelAddress(String channelAddress) {
        this.channelAddress = channelAddress;
    }

    public ArrayList<StroyChannelsBean> getStroyChannels() {
        return stroyChannels;
    }

    public void setStroyChannels(ArrayList<StroyChannelsBean> stroyChannels) {
        this.stroyChannels = stroyChannels;
    }
}
