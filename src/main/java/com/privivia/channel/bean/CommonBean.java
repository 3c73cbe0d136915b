/*
 * Three independent counters with getters and setters; nothing keeps count equal to maleCount plus
 * femaleCount, so each must be set on its own.
 */
package com.privivia.channel.bean;

/**
 * Head counts shown on a group of the expandable member list.
 */
public class CommonBean {

    private int count;
    private int maleCount;
    private int femaleCount;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getMaleCount() {
        return maleCount;
    }

    public void setMaleCount(int maleCount) {
        this.maleCount = maleCount;
    }

    public int getFemaleCount() {
        return femaleCount;
    }

    public void setFemaleCount(int femaleCount) {
        this.femaleCount = femaleCount;
    }
}
