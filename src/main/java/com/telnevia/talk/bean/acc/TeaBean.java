/*
 * Extends UserBean with a teacher's posts, courses and goods. setForumList keeps at most two posts
 * while postCount keeps a total, and setReplyPostList fills the posts only when none are set yet.
 */
package com.telnevia.talk.bean.acc;

import com.telnevia.talk.bean.openclass.ClassInfoBean;
import com.telnevia.talk.bean.openclass.GoodsListBean;
import com.telnevia.talk.bean.topic.PostInfo;

import java.util.ArrayList;

public class TeaBean extends UserBean {
    public ArrayList<PostInfo> postList;
    public ArrayList<ClassInfoBean> courseList;
    public ArrayList<GoodsListBean> goodsList;
    public boolean isTeacher = false;
    public boolean moreCourse;
    public String profileVoice;
    public int postCount;

    public void setReplyPostList(PostList postList) {
        if (postList == null)
            return;
        if (this.postList == null) {
            setForumList(postList);
        }
    }

    public void setForumList(PostList postList) {
        if (postList == null || postList.list == null)
            return;
        // The list is used, not copied, so the trimming below also shortens postList.list for the
        // caller.
        this.postList = postList.list;
        postCount = postList.count;
        if (this.postList == null || this.postList.size() == 0) {
            postCount = 0;
        } else {
            // For example, one post with count 4 gives postCount 1. Three posts with count 2 give
            // postCount 3, and then the list is trimmed to two while the count stays 3.
            if (this.postList.size() < 2 && postCount > 1) {
                postCount = this.postList.size();
            } else {
                if (this.postList.size() > postCount)
                    postCount = this.postList.size();
            }

            if (this.postList.size() > 2) {
                for (int i = this.postList.size() - 1; i > 1; --i) {
                    this.postList.remove(i);
                }
            }
        }
    }
}
