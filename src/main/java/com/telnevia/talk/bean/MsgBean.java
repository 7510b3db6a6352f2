/*
 * Plain data holder for a message, with nested response types. Extra copies the title, content,
 * avatar and ext fields out of a MsgBean with pull and back into one with push, overwriting
 * whatever the target held.
 */
package com.telnevia.talk.bean;

public class MsgBean {
    public String msgTitle;
    public String msgId;
    public int msgType;
    public String msgExt;
    public String msgContent;
    public String msgTime;

    public String avatar;

    public String subId;

    /**
     * Stays null unless set; FeedInfoRep holds the feed and reply content with their int times.
     */
    public FeedInfoRep mFeed;

    public static class Extra {
        public String msgTitle;
        public String msgContent;
        public String avatar;
        public String msgExt;

        /**
         * msgBean must be non-null here and in push, which applies the same four fields in
         * reverse.
         */
        public void pull(MsgBean msgBean) {
            this.msgTitle = msgBean.msgTitle;
            this.msgContent = msgBean.msgContent;
            this.avatar = msgBean.avatar;
            this.msgExt = msgBean.msgExt;
        }

        public void push(MsgBean msgBean) {
            msgBean.msgTitle = this.msgTitle;
            msgBean.msgContent = this.msgContent;
            msgBean.avatar = this.avatar;
            msgBean.msgExt = this.msgExt;
        }
    }

    public static class AnswerResp {
        public String commentId;
        public String answerId;
        public String reviewUid;
        public String title;
    }

    public static class AcResp {
        public String h5Url;
        public String title;
    }
    
    public static class PostAnswerResp{
        
        public String postId;
        public String replyUserId;
    }

    public static class FeedInfoRep {
        public String feedContent;
        public String revContent;
        public int feedTime;
        public int revTime;
    }

    public String msgStatus = "n";
}
