/*
 * Integer and decimal money arithmetic for withdrawals. buildWithdrawBean charges a percentage fee
 * with a minimum and flags when the amount plus the fee exceeds the balance. In that case it also
 * computes the largest withdrawal and its fee.
 */
package com.privivia.channel.utils;

import com.privivia.channel.bean.WithdrawMuneyBean;
import com.privivia.channel.bean.WithdrawalsApplyBean;

import java.math.BigDecimal;

public final class WithdrawCalcUtils {

	public static String divideToScale(double v1, double v2, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException("The scale must be a positive integer or zero");
		}
		// Double.toString keeps the decimal as printed, so 0.1 stays 0.1. Rounds half up, so 10/3
		// at scale 2 gives "3.33"; a v2 of 0 throws ArithmeticException.
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP);
		return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).toString();
	}

	public static String toYuanString(double fenMoney) {
		// 1元 = 100分
		BigDecimal b1 = new BigDecimal(Double.toString(fenMoney));
		BigDecimal b2 = new BigDecimal(Double.toString(100));
		return b1.divide(b2, 2, BigDecimal.ROUND_HALF_UP).toString();
	}

	public static int calcCommission(int totalMoney, int rate) {

		// This is integer division, so the result is already truncated: 1050 at rate 3 gives
		// 3150/100 = 31.
		return (int) Math.floor(totalMoney * rate / 100);

	}

	public static int calcRate(int withdrawMoney, int totalRate) {

		// With totalRate = rate + 100, this gives the largest amount whose amount plus fee fits:
		// 10000 at rate 3 gives 1000000/103 = 9708. A totalRate of 0 throws ArithmeticException.
		return (int) Math.floor(withdrawMoney * 100 / totalRate);

	}

	public static WithdrawMuneyBean buildWithdrawBean(WithdrawalsApplyBean bean, int withdrawMuney) {
		WithdrawMuneyBean mMuneyBean = new WithdrawMuneyBean();
		mMuneyBean.setAllMuney(bean.getTotalAmt());
		mMuneyBean.setWithdrawMuney(withdrawMuney);
		mMuneyBean.setRateOf(bean.getChargeRate());
		int commission = calcCommission(withdrawMuney, bean.getChargeRate());
		// The fee is raised to at least ChargeMinAmt.
		if (commission < bean.getChargeMinAmt()) {
			commission = bean.getChargeMinAmt();
		}
		mMuneyBean.setCommissionCharges(commission);
		// 手续费超过
		int allRate = withdrawMuney + commission;
		// Example: total 10000, rate 3, minimum 200, request 9900 gives a fee of 297 and a sum of
		// 10197, so beyond is set. With the total above ChargeLowAmt, the maximum withdrawal is
		// 9708 with a fee of 292; at or below it, the maximum is the total minus the minimum fee.
		if (allRate > bean.getTotalAmt()) {
			mMuneyBean.setBeyond(true);
			if (bean.getTotalAmt() <= bean.getChargeLowAmt()) {
				mMuneyBean.setMaxCommissionCharges(bean.getChargeMinAmt());
				mMuneyBean.setMaxWithdrawMuney(bean.getTotalAmt() - bean.getChargeMinAmt());
			} else {
				int allRatio = calcRate(bean.getTotalAmt(), bean.getChargeRate() + 100);
				mMuneyBean.setMaxCommissionCharges(bean.getTotalAmt() - allRatio);
				mMuneyBean.setMaxWithdrawMuney(allRatio);
			}
		}

		return mMuneyBean;
	}
}
