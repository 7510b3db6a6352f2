package com.telnevia.talk.bean.topic;

import java.util.ArrayList;

/**
 * A page of a post's comments (getPostCommentList); lastTime is where the next page starts.
 */
public class PostCommentList {
    public ArrayList<PostCommet> commentList, hotCommentList;
    public long lastTime;
    public int page;

    public static class PostCommet {
        public String commentId, reviewUid, reviewNick, reviewAvatar, reviewedNick, revContent, revImg, revVoice;
        public long revTime;
        public int likeNum, isOfficial, revTimeLength, revType;
        public boolean likeStatus;
    }
}
