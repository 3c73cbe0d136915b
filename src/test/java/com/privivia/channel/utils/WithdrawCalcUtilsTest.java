/*
 * Checks WithdrawCalcUtils' withdrawal quote: the commission at a percentage rate with a floor,
 * the largest withdrawal when a request exceeds the balance, and fen shown as yuan.
 */
package com.privivia.channel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privivia.channel.bean.WithdrawMuneyBean;
import com.privivia.channel.bean.WithdrawalsApplyBean;

import org.junit.Test;

public class WithdrawCalcUtilsTest {

    /**
     * All amounts are in fen. rate is a whole percentage, minCharge the commission floor, and
     * lowAmount the balance below which only the floor applies.
     */
    private static WithdrawalsApplyBean account(int total, int rate, int minCharge, int lowAmount) {
        WithdrawalsApplyBean bean = new WithdrawalsApplyBean();
        bean.setTotalAmt(total);
        bean.setChargeRate(rate);
        bean.setChargeMinAmt(minCharge);
        bean.setChargeLowAmt(lowAmount);
        return bean;
    }

    @Test
    public void commissionIsTheRateButNeverBelowTheMinimumCharge() {
        WithdrawMuneyBean normal = WithdrawCalcUtils.buildWithdrawBean(account(100000, 6, 200, 1000), 10000);
        // 6% of 10000 is 600, which is above the 200 floor, and 10000 plus 600 fits in 100000.
        assertEquals(600, normal.getCommissionCharges());
        assertFalse(normal.isBeyond());

        WithdrawMuneyBean small = WithdrawCalcUtils.buildWithdrawBean(account(100000, 6, 200, 1000), 1000);
        // 6% of 1000 is 60, below the floor, so the commission is raised to 200.
        assertEquals(200, small.getCommissionCharges());
    }

    @Test
    public void beyondTheBalanceOffersTheLargestWithdrawalThatFits() {
        // Asking for the whole 10600 leaves nothing for the commission. The largest withdrawal
        // that fits is 10000, since 10000 plus 6% (600) makes exactly 10600.
        WithdrawMuneyBean bean = WithdrawCalcUtils.buildWithdrawBean(account(10600, 6, 200, 1000), 10600);
        assertTrue(bean.isBeyond());
        assertEquals(10000, bean.getMaxWithdrawMuney());
        assertEquals(600, bean.getMaxCommissionCharges());
    }

    @Test
    public void aLowBalanceLeavesOnlyTheMinimumCharge() {
        // The balance of 900 is under lowAmount 1000, so the commission is the 200 floor and the
        // most that can be withdrawn is 900 − 200 = 700.
        WithdrawMuneyBean bean = WithdrawCalcUtils.buildWithdrawBean(account(900, 6, 200, 1000), 900);
        assertTrue(bean.isBeyond());
        assertEquals(700, bean.getMaxWithdrawMuney());
        assertEquals(200, bean.getMaxCommissionCharges());
    }

    @Test
    public void fenAreShownAsYuanWithTwoDecimals() {
        assertEquals("123.45", WithdrawCalcUtils.toYuanString(12345));
        // Single-digit fen are zero-padded: 5 fen shows as "0.05", not "0.5".
        assertEquals("0.05", WithdrawCalcUtils.toYuanString(5));
    }
}
