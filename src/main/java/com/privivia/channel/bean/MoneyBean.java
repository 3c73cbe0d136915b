/*
 * Holds a user's account balance with the daily coin reward state: today's granted amount, its
 * lower and upper bounds, and whether today's sign-in reward was already taken.
 */
package com.privivia.channel.bean;

import java.io.Serializable;

/**
 * 悟空币类
 * 
 */
public class MoneyBean implements Serializable{
	
	 private static final long serialVersionUID = 4441698888620180032L;
	 
	 /**
	  * Kept as a String while the reward figures are doubles, so it must be parsed before any
	  * arithmetic.
	  */
	 private String amount;// 账户余额
	 /**
	  * Nothing here checks that it lies between minimumLimit and maximumLimit.
	  */
	 private double wcAmount;// 当天悟空币赠送的金额
	 private double maximumLimit;// 悟空币赠送金钱最大上限值
	 private double minimumLimit;// 悟空币赠送金钱最小值
	 private boolean wcToday;// true为已经签到并获得了悟空币,false为未签到未获得悟空币
	
	 public String getAmount() {
		 return amount;
	 }
	 
	 public void setAmount(String amount) {
		 this.amount = amount;
	 }
	 
	 public double getWcAmount() {
		 return wcAmount;
	 }
	 
	 public void setWcAmount(double wcAmount) {
		 this.wcAmount = wcAmount;
	 }
	 
	 public double getMaximumLimit() {
		 return maximumLimit;
	 }
	 
	 public void setMaximumLimit(double maximumLimit) {
		 this.maximumLimit = maximumLimit;
	 }
	 
	 public double getMinimumLimit() {
		 return minimumLimit;
	 }
	 
	 public void setMinimumLimit(double minimumLimit) {
		 this.minimumLimit = minimumLimit;
	 }
	 
	 public boolean getWcToday() {
		 return wcToday;
	 }
	 
	 public void setWcToday(boolean wcToday) {
		 this.wcToday = wcToday;
	 }
}
