/*
 * Pairs an extended feature's icon and name, plus a name colour, as plain fields. The accessors
 * keep the m prefix in their names.
 */
package com.privivia.channel.bean;

/**
 * 扩展功能的功能名称和功能图标
 */
public class ExpandFunctionBean {
    /**
     * The icon is stored as an int, not as a path.
     */
    private int mExpendFunctionIcon;
    private String mExpendFunctionNameString;
    /**
     * Stays 0 until set; the accessor names keep the field's spelling Coloor.
     */
    private int mExpendFunctionNameColoor = 0;

    public int getmExpendFunctionNameColoor() {
        return mExpendFunctionNameColoor;
    }

    public void setmExpendFunctionNameColoor(int mExpendFunctionNameColoor) {
        this.mExpendFunctionNameColoor = mExpendFunctionNameColoor;
    }

    public int getmExpendFunctionIcon() {
        return mExpendFunctionIcon;
    }

    public void setmExpendFunctionIcon(int mExpendFunctionIcon) {
        this.mExpendFunctionIcon = mExpendFunctionIcon;
    }

    public String getmExpendFunctionNameString() {
        return mExpendFunctionNameString;
    }

    public void setmExpendFunctionNameString(String mExpendFunctionNameString) {
        this.mExpendFunctionNameString = mExpendFunctionNameString;
    }
}
