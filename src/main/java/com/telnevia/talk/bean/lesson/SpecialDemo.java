package com.telnevia.talk.bean.lesson;

import java.io.Serializable;

/** The recordings of a foreign-teacher lesson: the sample and the best answers. */
public class SpecialDemo {

    public static class DemoVoice {
        public String voiceUrl;
        public String nickname;
        public String avatar;
    }

    public static class HighVoices implements Serializable {
        public String userId;
        public String nickname;
        public String avatar;
        public int stars;
        public int likeNumber;
        public boolean likeStatus;
        public String voiceUrl;
        public String voiceKey;
    }
}
