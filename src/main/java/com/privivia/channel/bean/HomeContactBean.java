/*
 * Holds a contact's profile for display and sorting. Gson fills the annotated fields from JSON
 * keys that differ from the field names. The display getters replace a missing nickname or
 * signature with an app string resource. compareTo orders contacts by memberPinYin, ignoring case.
 * The class is Serializable, and nothing here is synchronized, so each instance is meant for one
 * thread at a time.
 */
package com.privivia.channel.bean;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.AppUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Natural ordering is by memberPinYin alone, so two contacts with equal pinyin compare as 0 even
 * when their IDs differ.
 */
public class HomeContactBean implements Serializable, Comparable<HomeContactBean> {

    @SerializedName("userId")
    private String memberID;

    /**
     * The JSON key "birthday" is read straight into this int. setmAge offers a second path that
     * fills it from a dashed birthday string.
     */
    @SerializedName("birthday")
    private int memberAge;

    @SerializedName("sex")
    private int memberSex;

    @SerializedName("nickName")
    private String memberName;

    @SerializedName("attentionStatus")
    private int memberIsFocus;

    @SerializedName("signature")
    private String memberDesc;

    @SerializedName("userIcon")
    private String memberPhoto;

    private String memberTime;

    private String memberPinYin;

    private String memberAccount;

    private String vedioUrl;

    private String voiceUrl;


    private int praiseNum;

    private List<MemberIcon> memberIcon;

    /**
     * Plain counter with a default of 0. Nothing in this class raises or resets it.
     */
    private int unreadCount;
    //来源类型
    private int sourceType;
    //来源名
    private String sourceName;

    //亲密度
    private int qinMi;

    //芝麻信用分
    private int zhimaScore;

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getPraiseNum() {
        return praiseNum;
    }

    public void setPraiseNum(int praiseNum) {
        this.praiseNum = praiseNum;
    }

    public String getMemberPinYin() {
        return memberPinYin;
    }

    public void setMemberPinYin(String memberPinYin) {
        this.memberPinYin = memberPinYin;
    }

    public String getMemberAccount() {
        return memberAccount;
    }

    public void setMemberAccount(String memberAccount) {
        this.memberAccount = memberAccount;
    }

    public String getMemberID() {
        return memberID;
    }

    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }

    public String getMemberTime() {
        return memberTime;
    }

    public void setMemberTime(String memberTime) {
        this.memberTime = memberTime;
    }

    public String getMemberPhoto() {
        return memberPhoto;
    }

    public void setMemberPhoto(String memberPhoto) {
        this.memberPhoto = memberPhoto;
    }
    public String getMemberName() {
        return memberName;
    }
    /**
     * When memberName is empty, the result is the tv_usernickname format string filled with
     * memberID. For example, memberID "1024" is substituted into that format. Otherwise memberName
     * is returned untrimmed.
     */
    public String getMemberNamesShow() {
        if (AppUtils.isEmptyString(memberName)) {
            String text = SApplication.getInstance().getResources().getString(R.string.tv_usernickname, memberID);
            return text;
        } else {
            return memberName;
        }
    }



    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    /**
     * 获取群成员的昵称。如果用户没有设置昵称，则使用根据用户ID生成的默认昵称
     */
    public String getShowMemberName() {
        // Returns exactly what getMemberNamesShow returns, so the two stay consistent only if both
        // are edited together.
        if (AppUtils.isEmptyString(memberName)) {
            String text = SApplication.getInstance().getResources().getString(R.string.tv_usernickname, memberID);
            return text;
        } else {
            return memberName;
        }
    }

    public String getMemberDesc() {
        return memberDesc;
    }

    public void setMemberDesc(String memberDesc) {
        this.memberDesc = memberDesc;
    }

    public String getShowSignature() {
        // The null test must come before trim(), or trim() would throw on a null memberDesc.
        // Whitespace-only text such as "  " trims to empty and gets the hint_lazy string.
        // Non-blank text is returned with its original spacing.
        if (memberDesc == null || AppUtils.isEmptyString(memberDesc.trim())) {
            return SApplication.getInstance().getResources().getString(R.string.hint_lazy);
        } else {
            return memberDesc;
        }
    }

    @Override
    public int compareTo(HomeContactBean another) {
        // This comparison writes "" back into a null memberPinYin, on this object and on the
        // argument, so sorting leaves no null pinyin behind.
        if (memberPinYin == null) {
            memberPinYin = "";
        }
        // A null argument is treated as an empty pinyin. A non-empty name then compares greater
        // than it, and an empty one compares equal.
        if (another != null) {
            if (another.getMemberPinYin() == null) {
                another.setMemberPinYin("");
            }
            // Case is ignored. For example, "zhang" vs "Li" gives a positive value, so Li sorts
            // first. Empty pinyin sorts before any non-empty value.
            return memberPinYin.compareToIgnoreCase(another.getMemberPinYin());
        } else {
            return memberPinYin.compareToIgnoreCase("");
        }
    }

    public int getMemberSex() {
        return memberSex;
    }

    public void setMemberSex(int memberSex) {
        this.memberSex = memberSex;
    }

    public int getMemberIsFocus() {
        return memberIsFocus;
    }

    public void setMemberIsFocus(int memberIsFocus) {
        this.memberIsFocus = memberIsFocus;
    }

    /**
     * Only the part before the first dash reaches AppUtils.getAge. "1990-05-12" splits into three
     * parts, so getAge("1990") is called. "1990-05" has two parts, and memberAge stays unchanged.
     */
    public void setmAge(String birthday) {
        if (!AppUtils.isEmptyString(birthday)) {
            String[] birthdays = birthday.split("-");
            if (birthdays.length == 3) {
                memberAge = AppUtils.getAge(birthdays[0]);
            }
        }
    }

    public int getMemberAge() {
        return memberAge;
    }

    public void setMemberAge(int memberAge) {
        this.memberAge = memberAge;
    }

    public List<MemberIcon> getMemberIcon() {
        return memberIcon;
    }

    public void setMemberIcon(List<MemberIcon> memberIcon) {
        this.memberIcon = memberIcon;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public String getVedioUrl() {
        return vedioUrl;
    }

    public void setVedioUrl(String vedioUrl) {
        this.vedioUrl = vedioUrl;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public int getQinMi() {
        return qinMi;
    }

    public void setQinMi(int qinMi) {
        this.qinMi = qinMi;
    }

    public int getZhimaScore() {
        return zhimaScore;
    }

    public void setZhimaScore(int zhimaScore) {
        this.zhimaScore = zhimaScore;
    }
}
