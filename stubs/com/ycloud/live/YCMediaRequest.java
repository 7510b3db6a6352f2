/*
 * Stand-in for the live-video SDK's media requests (no live-video service here): the request
 * kinds YYSdkWrapper sends, for the stand-in YCMedia.
 */
package com.ycloud.live;

import com.ycloud.live.video.YCVideoView;

import java.util.Map;

public class YCMediaRequest {
    public static class YCMuteAudio extends YCMediaRequest {
        public YCMuteAudio(boolean mute) {
        }
    }

    public static class YCOpenMic extends YCMediaRequest {
    }

    public static class YCCloseMic extends YCMediaRequest {
    }

    public static class YCLogout extends YCMediaRequest {
    }

    public static class YCSetConfigs extends YCMediaRequest {
        public YCSetConfigs(int appKey, Map<Integer, Integer> configs) {
        }
    }

    public static class YCStartSubscribeVideo extends YCMediaRequest {
        public YCStartSubscribeVideo(long userGroupId, long streamId) {
        }
    }

    public static class YCStopSubscribeVideo extends YCMediaRequest {
        public YCStopSubscribeVideo(long userGroupId, long streamId) {
        }
    }

    public static class YCAddVideoView extends YCMediaRequest {
        public YCAddVideoView(YCVideoView view) {
        }
    }

    public static class YCRemoveVideoView extends YCMediaRequest {
        public YCRemoveVideoView(YCVideoView view) {
        }
    }

    public static class YCLogin extends YCMediaRequest {
        public YCLogin(int appKey, int sid, int uid, byte[] token) {
        }
    }
}
