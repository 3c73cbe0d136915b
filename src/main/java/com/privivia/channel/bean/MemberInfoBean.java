/*
 * Holds a group member's profile, plus derived values for display and sorting. Missing nicknames
 * and signatures fall back to app string resources. Pinyin for sorting is computed from the
 * nickname on first request and cached. Age is recomputed from the birthday string on each call.
 * The last active time is parsed from its string both in the setter and in getActiveTime. Int
 * codes for sex, role, silence and attention are declared as constants. None of them equals 0, the
 * default, except ATTENTION_NO.
 */
package com.privivia.channel.bean;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.PinyinUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * @类描述: 群成员基本信息类
 */
public class MemberInfoBean implements Serializable {
    /**
     * A fixed serialVersionUID keeps this class's serialized identity stable. Changing it makes
     * previously serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -1547568983926819162L;

    /**
     * The sex field defaults to 0, which matches none of these three codes until a value is set.
     */
    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 2;
    public static final int SEX_UNKONW = 3;

    /**
     * 超级群主 对应MemberInfoBean ROLE_SUPER
     */
    public static final int ROLE_SUPER = 1;
    /**
     * 群主 对应MemberInfoBean ROLE_ADMIN
     */
    public static final int ROLE_ADMIN = 2;
    // 非当前群内的成员 3
    public static final int ROLE_HIDE = 3;
    /**
     * 普通群成员 对应MemberInfoBean ROLE_NORMAL
     */
    public static final int ROLE_NORMAL = 4;
    // 静音 true
    public static final int SILENT_TRUE = 2;
    // 不静音 false
    public static final int SILENT_FALSE = 1;

    /**
     * ATTENTION_NO is 0, which is also the int default, so an unset attentionStatus reads as
     * ATTENTION_NO.
     */
    public static final int ATTENTION_NO = 0;
    public static final int ATTENTION_ONE = 1;
    public static final int ATTENTION_TWO = 2;
    public static final int ATTENTION_FRIEND = 3;


    private String userId;
    private String userIcon;
    private String userNickName;
    private String userFrom;
    private int userFromType;
    private int sex;
    private String birthday;
    private String mAge;
    private String signature;
    private String lastActiveTime;
    private int attentionStatus;
    private int roleType;
    private int type;
    private int silentFlag;
    private String memberPinYin;
    private ArrayList<String> imageList;
    /**
     * Starts as an empty list, so getPraiseUserList returns non-null unless setPraiseUserList is
     * passed null.
     */
    private List<DynamicBean.UserInfo> praiseUserList=new ArrayList<>();

    private String voice;
    private long voiceDuration;
    private long vcrDuration;

    public long getVcrDuration() {
        return vcrDuration;
    }

    public void setVcrDuration(long vcrDuration) {
        this.vcrDuration = vcrDuration;
    }

    public long getVoiceDuration() {
        return voiceDuration;
    }

    public void setVoiceDuration(long voiceDuration) {
        this.voiceDuration = voiceDuration;
    }

    private String vcr;

    private String activiteId;

    private int praiseNum;

    private boolean isPraise;

    private String constellation;

    private List<MemberIcon> memberIcon;

    private String createTime;
    private long activieTime;
    private String lastContent;

    public boolean isPraise() {
        return isPraise;
    }

    public void setPraise(boolean praise) {
        isPraise = praise;
    }

    public List<DynamicBean.UserInfo> getPraiseUserList() {
        return praiseUserList;
    }

    public void setPraiseUserList(List<DynamicBean.UserInfo> praiseUserList) {
        this.praiseUserList = praiseUserList;
    }

    private int sectionPosition, listPosition;

    public int getSectionPosition() {
        return sectionPosition;
    }

    public void setSectionPosition(int sectionPosition) {
        this.sectionPosition = sectionPosition;
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    public String getMemberPinYin() {
        // The pinyin is computed lazily from getUserNickName, so a missing nickname yields the
        // pinyin of the userId-based default name. It is then uppercased and cached. Once
        // non-empty, it is never recomputed, even after setUserNickName.
        if (AppUtils.isEmptyString(memberPinYin)) {
            try {
                memberPinYin = PinyinUtils.toPinyin(getUserNickName());
                memberPinYin = memberPinYin.toUpperCase();
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
        }
        return memberPinYin;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSilentFlag() {
        return silentFlag;
    }

    public void setSilentFlag(int silentFlag) {
        this.silentFlag = silentFlag;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getActiviteId() {
        return activiteId;
    }

    public void setActiviteId(String activiteId) {
        this.activiteId = activiteId;
    }

    public void setmAge(String mAge) {
        this.mAge = mAge;
    }

    public List<MemberIcon> getMemberIcon() {
        return memberIcon;
    }

    public void setMemberIcon(List<MemberIcon> memberIcon) {
        this.memberIcon = memberIcon;
    }

    public int getPraiseNum() {
        return praiseNum;
    }

    public void setPraiseNum(int praiseNum) {
        this.praiseNum = praiseNum;
    }

    public String getConstellation() {
        return constellation;
    }

    public void setConstellation(String constellation) {
        this.constellation = constellation;
    }

    public String getVcr() {
        return vcr;
    }

    public void setVcr(String vcr) {
        this.vcr = vcr;
    }

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public ArrayList<String> getImageList() {
        return imageList;
    }

    public void setImageList(ArrayList<String> imageList) {
        this.imageList = imageList;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getRoleType() {
        return roleType;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    /**
     * Returns the raw stored nickname, which may be null or untrimmed, unlike getUserNickName.
     */
    public String getNickName() {
        return userNickName;
    }

    /**
     * 获取群成员的昵称。如果用户没有设置昵称，则使用根据用户ID生成的默认昵称
     */
    public String getUserNickName() {
        // An empty nickname becomes the tv_usernickname format string filled with userId. Any
        // other nickname is returned trimmed, so " Amy " comes back as "Amy".
        if (AppUtils.isEmptyString(userNickName)) {
            String text = SApplication.getInstance().getResources().getString(R.string.tv_usernickname, userId);
            return text;
        } else {
            return userNickName.trim();
        }
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    /**
     * 获取年龄
     */
    public String getmAge() {
        // The age is rebuilt from birthday on each call. The mAge field written by setmAge is not
        // read here. "1995-03-08" splits into three parts, and the result is getAge("1995") in
        // string form. An empty birthday or a different number of parts returns "".
        String age = "";
        if (!AppUtils.isEmptyString(birthday)) {
            String[] birthdays = birthday.split("-");
            if (birthdays.length == 3) {

                age += AppUtils.getAge(birthdays[0]);
            }
        }
        return age;
    }

    public String getSignature() {
        // An empty signature returns the hint_lazy string. getRealSignture returns the stored
        // value without this fallback.
        if (AppUtils.isEmptyString(signature)) {
            return SApplication.getInstance().getResources().getString(R.string.hint_lazy);
        }
        return signature;
    }

    public String getRealSignture() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public long getActiveTime() {
        // The string is parsed on each call, and an empty value gives 0. A non-numeric value such
        // as "abc" throws NumberFormatException. "12345" gives 12345L.
        if (AppUtils.isEmptyString(lastActiveTime)) {

            return 0l;
        }
        return Long.parseLong(lastActiveTime);
    }

    public String getLastActiveTime() {
        return lastActiveTime;
    }

    /**
     * The raw string is stored first, then parsed into activieTime. A non-numeric value therefore
     * throws only after lastActiveTime has already been replaced.
     */
    public void setLastActiveTime(String lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
        if (AppUtils.isEmptyString(lastActiveTime)) {

            this.activieTime = 0l;
        } else {
            this.activieTime = Long.parseLong(lastActiveTime);
        }
    }

    public int getAttentionStatus() {
        return attentionStatus;
    }

    public void setAttentionStatus(int attentionStatus) {
        this.attentionStatus = attentionStatus;
    }

    public int getUserFromType() {
        return userFromType;
    }

    public void setUserFromType(int userFromType) {
        this.userFromType = userFromType;
    }

    public String getUserFrom() {
        return userFrom;
    }

    public void setUserFrom(String userFrom) {
        this.userFrom = userFrom;
    }

    public String getLastContent() {
        return lastContent;
    }

    public void setLastContent(String lastContent) {
        this.lastContent = lastContent;
    }
}
