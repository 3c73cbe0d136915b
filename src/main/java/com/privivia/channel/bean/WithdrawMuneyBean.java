/*
 * Holds the figures for a withdrawal (total earnings, requested amount, fee, fee rate and their
 * maxima) plus a flag for whether a fee applies, with plain accessors and no calculations. Unlike
 * WithdrawalsApplyBean, it is not Serializable.
 */
package com.privivia.channel.bean;

public class WithdrawMuneyBean {
    /**
     * 总收益
     */
    private int allMuney;
    /**
     * 手续费
     */
    private int commissionCharges;
    /**
     * 手续费 为0时会抛出的手续费 最大值
     */
    private int maxCommissionCharges;
    /**
     * 取出最大值。
     */
    private int maxWithdrawMuney;

    /**
     * 提现总额
     */
    private int withdrawMuney;
    /**
     * 手续费率 2（ %2 ）
     */
    private int rateOf;
    /**
     * 是否会 收取手续费
     */
    private boolean isBeyond=false;

    public int getMaxWithdrawMuney() {
        return maxWithdrawMuney;
    }

    public void setMaxWithdrawMuney(int maxWithdrawMuney) {
        this.maxWithdrawMuney = maxWithdrawMuney;
    }

    public int getMaxCommissionCharges() {
        return maxCommissionCharges;
    }

    public void setMaxCommissionCharges(int maxCommissionCharges) {
        this.maxCommissionCharges = maxCommissionCharges;
    }

    public int getAllMuney() {
        return allMuney;
    }

    public void setAllMuney(int allMuney) {
        this.allMuney = allMuney;
    }

    public int getCommissionCharges() {
        return commissionCharges;
    }

    public void setCommissionCharges(int commissionCharges) {
        this.commissionCharges = commissionCharges;
    }

    /**
     * rateOf is only stored; nothing in this bean applies it to withdrawMuney or derives
     * commissionCharges from it.
     */
    public int getRateOf() {
        return rateOf;
    }

    public void setRateOf(int rateOf) {
        this.rateOf = rateOf;
    }

    public int getWithdrawMuney() {
        return withdrawMuney;
    }

    public void setWithdrawMuney(int withdrawMuney) {
        this.withdrawMuney = withdrawMuney;
    }

    /**
     * The boolean uses the accessors isBeyond and setBeyond, so its bean property name is beyond.
     * It starts false until set.
     */
    public boolean isBeyond() {
        return isBeyond;
    }

    public void setBeyond(boolean beyond) {
        isBeyond = beyond;
    }
}
