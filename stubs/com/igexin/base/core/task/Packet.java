/*
 * Stand-in for the push SDK's packet (the push service isn't rebuilt here): carries nothing.
 */
package com.igexin.base.core.task;

public class Packet {
}
