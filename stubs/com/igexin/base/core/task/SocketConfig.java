/*
 * Stand-in for the push SDK's socket settings (the push service isn't rebuilt here): holds none.
 */
package com.igexin.base.core.task;

public class SocketConfig {
}
