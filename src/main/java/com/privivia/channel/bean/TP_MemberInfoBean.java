/*
 * Holds one channel member's profile (identity, role, sex, birthday, silence state, attention
 * status and scores) and defines the int codes those fields are compared against. Two getters
 * derive their result instead of returning a field: getmAge computes an age from birthday through
 * AppUtils, and getSignature falls back to a string resource from the running SApplication.
 */
package com.privivia.channel.bean;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.AppUtils;

import java.io.Serializable;

public class TP_MemberInfoBean implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible field changes;
     * otherwise Java computes one from the class shape.
     */
    private static final long serialVersionUID = -1547568983926819162L;

    //标记为管理者
    public static final int ROLE_SUPER = 1;
    //标记为管理员
    public static final int ROLE_ADMIN = 2;
    //普通成员
    public static final int ROLE_NORMAL = 4;
    //隐藏
    public static final int ROLE_HIDE = 3;

    /**
     * These are the attentionStatus values; a fresh bean reads 0, which equals ATTENTION_NO.
     */
    public static final int ATTENTION_NO = 0;
    public static final int ATTENTION_ONE = 1;
    public static final int ATTENTION_TWO = 2;
    public static final int ATTENTION_FRIEND = 3;

    /**
     * The SILENT_ codes start at 1, so an unset silentFlag of 0 matches neither SILENT_FALSE nor
     * SILENT_TRUE.
     */
    public static final int SILENT_FALSE = 1;
    public static final int SILENT_TRUE = 2;

    /**
     * The sex codes start at 1, so an unset sex of 0 matches none of the three.
     */
    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 2;
    public final static int SEX_UNKONW = 3;

    /**
     * item：单个正常人员信息(需显示头像)，用于显示
     * section：单个非正常人员信息(不需显示头像，显示一张图代替就行)，用于显示
     */
    public static final int ITEM = 0;
    public static final int SECTION = 1;

    private String userId;
    private String mAge;
    private String channelNickName;
    private String userIcon;
    private int sex;
    private String birthday;
    /**
     * Compared against the ROLE_ constants, whose values do not follow their listed order:
     * ROLE_HIDE is 3 and ROLE_NORMAL is 4, so test with equality rather than ranges. The unset
     * value 0 matches none of them.
     */
    private int roleType;
    private String lastActiveTime;
    private int silentFlag;
    private String silentEndTime;
    private String signature;

    private int attentionStatus;

    private int zhimaScore;
    private int qinMi;  // 亲密度

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getChannelNickName() {
        return channelNickName;
    }

    public void setChannelNickName(String channelNickName) {
        this.channelNickName = channelNickName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setmAge(String mAge) {
        this.mAge = mAge;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getRoleType() {
        return roleType;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    public String getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(String lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public int getSilentFlag() {
        return silentFlag;
    }

    public void setSilentFlag(int silentFlag) {
        this.silentFlag = silentFlag;
    }

    public String getSilentEndTime() {
        return silentEndTime;
    }

    public void setSilentEndTime(String silentEndTime) {
        this.silentEndTime = silentEndTime;
    }

    /**
     * Reads birthday rather than the mAge field. When birthday has exactly three dash-separated
     * parts, the first part goes to AppUtils.getAge, so "1990-05-12" calls getAge("1990"). For
     * "1990-05", or when AppUtils.isEmptyString reports birthday empty, it returns "".
     */
    public String getmAge() {
        if(!AppUtils.isEmptyString(birthday)){
            String[] b  =birthday.split("-");
            if(b.length==3){
                return "" + AppUtils.getAge(b[0]);
            }
        }
        return "";
    }

    /**
     * When AppUtils.isEmptyString reports the stored signature empty, this returns the
     * R.string.hint_lazy text instead, so the result differs from what was set. It also needs
     * SApplication.getInstance() to be available.
     */
    public String getSignature() {
        if (AppUtils.isEmptyString(signature)) {
            String s = SApplication.getInstance().getResources().getString(R.string.hint_lazy);
            return s;
        }
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getAttentionStatus() {
        return attentionStatus;
    }

    public void setAttentionStatus(int attentionStatus) {
        this.attentionStatus = attentionStatus;
    }

    public int getZhimaScore() {
        return zhimaScore;
    }

    public void setZhimaScore(int zhimaScore) {
        this.zhimaScore = zhimaScore;
    }

    public int getQinMi() {
        return qinMi;
    }

    public void setQinMi(int qinMi) {
        this.qinMi = qinMi;
    }
}
