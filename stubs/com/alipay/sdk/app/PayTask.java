/*
 * Stand-in for the Alipay SDK's payment call (a billing service, not rebuilt). pay() answers in
 * the SDK's result form "resultStatus={code};memo={};result={}". It answers unpaid: code 6001,
 * the user left the payment, unless a test's own call to answer() sets another code.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String status = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus the next payments answer. */
    public static void answer(String resultStatus) {
        status = resultStatus;
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={" + status + "};memo={};result={}";
    }
}
