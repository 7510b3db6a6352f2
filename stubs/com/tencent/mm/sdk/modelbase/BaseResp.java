/*
 * Stand-in for the WeChat SDK's response base (com.tencent.mm.sdk.modelbase): errCode 0 is done,
 * -1 failed, -2 cancelled by the user; getType() tells which request it answers (5: payment).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;

    public abstract int getType();
}
