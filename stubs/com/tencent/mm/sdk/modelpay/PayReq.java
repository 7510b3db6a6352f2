/*
 * Stand-in for the WeChat SDK's payment request (com.tencent.mm.sdk.modelpay): the order the
 * server prepared.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign;
}
