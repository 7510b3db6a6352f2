/*
 * Stand-in for the push SDK's packet codec (the push service isn't rebuilt here): codes nothing.
 */
package com.igexin.base.core.task;

public class PacketCodec {
}
