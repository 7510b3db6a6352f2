/*
 * Stand-in for the WeChat SDK's payment answer (com.tencent.mm.sdk.modelpay), type 5.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    @Override
    public int getType() {
        return 5;
    }
}
