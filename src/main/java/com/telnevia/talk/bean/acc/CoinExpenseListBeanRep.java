/*
 * Holds one page of coin expense records along with the page total and the account's accumulated
 * and current gold counts, exposed only through getters and setters.
 */
package com.telnevia.talk.bean.acc;

import java.util.ArrayList;

public class CoinExpenseListBeanRep {
	/**
	 * Null until set. The setter keeps the given list itself, so later changes to it show through
	 * the getter.
	 */
	private ArrayList<CoinExpenseBean> coinExpense;	
	private int totp;// 	int 	总页数
	private int totalGold;// 	int 	账户累计金币数
	private int curGold;// 	int 	账户当前金币数
	
	
	public ArrayList<CoinExpenseBean> getCoinExpense() {
            return coinExpense;
        }
        public void setCoinExpense(ArrayList<CoinExpenseBean> coinExpense) {
            this.coinExpense = coinExpense;
        }
        public int getTotp() {
            return totp;
        }
        public void setTotp(int totp) {
            this.totp = totp;
        }
        public int getTotalGold() {
            return totalGold;
        }
        public void setTotalGold(int totalGold) {
            this.totalGold = totalGold;
        }
        public int getCurGold() {
            return curGold;
        }
        public void setCurGold(int curGold) {
            this.curGold = curGold;
        }


}
