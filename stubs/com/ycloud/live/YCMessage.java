/*
 * Stand-in for the live-video SDK's event records (no live-video service here, so the stand-in
 * sends none of them): the fields YYSdkWrapper reads.
 */
package com.ycloud.live;

public class YCMessage {
    public static class VideoLinkInfo {
        public int state;
    }

    public static class VideoStreamInfo {
        public long userGroupId, streamId;
        public int state;
    }

    public static class AudioLinkInfo {
        public int state;
    }

    public static class AudioLinkStatics {
        public int rtt, upRecvNum, upSendNum, downRecvNum, downSendNum;
    }

    public static class AudioSpeakerInfo {
        public int state;
    }

    public static class AudioVolumeInfo {
        public int uid, volume;
    }

    public static class MicStateInfo {
    }
}
