/*
 * Stand-in for the push SDK's settings (the push service isn't rebuilt here): no padding on alarms.
 */
package com.igexin.base.core.config;

public class SdkConfig {
    public static long alarmDelayPadding = 0;
}
