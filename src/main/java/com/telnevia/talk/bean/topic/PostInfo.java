/*
 * Serializable model of one post's details: text fields, timestamps, counters, ordered content
 * items, tags, a comment list and the author's teacher info, with a nested type for each part.
 * Content items extend the goods-list bean and keep a numeric copy of their time string.
 */
package com.telnevia.talk.bean.topic;

import com.telnevia.talk.bean.openclass.GoodsListBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 帖子详情
 */
public class PostInfo implements Serializable{
	public String id;
	public String title;
	public String intro;
	public long lastReplyTime;
	public String cover;
	public ArrayList<Content> content;
	public ArrayList<Tag> tags;
	public PostCommentList comment;
	public int replyNum;
	public long updateTime;
	public String shareUrl;
	public TeaInfo teacherInfo;
	public int isTop;
	public boolean likeStatus;
	public int praiseNum;
	public int views;

	/**
	 * 内容主题课程子项
	 */
	public static class Content extends GoodsListBean implements Serializable{
		public String type;
		public String jump;
		public String value;
		public String tipMsg;
		public String lessonPic;
		public String lessonName;
		public int height;
		public int width;


		/**
		 * Stays -1 until setTime parses an integer; e.g. "90" sets 90, while null or "1:30" leaves
		 * the earlier value and only prints a stack trace.
		 */
		public int vTime = -1;


		/**
		 * Always stores the raw string in the inherited time field, even when parsing fails.
		 */
		public void setTime(String time) {
			this.time = time;
			try {
				vTime = Integer.valueOf(time).intValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * 话题标签
	 */
	public static class Tag implements Serializable {
		public String id;
		public String name;
	}
	
	/**
	 * 话题标签: count:数量; type:类型; coverImage 类型icon
	 */
	public static class TopicTag extends Tag implements Serializable {
		public int count;
		public int type;
		public String coverImage;
	}

	public static class TeaInfo implements Serializable {
		public String teacherId;
		public String teacherName;
		public String teacherProfile;
		public String teacherAvatar;
		public boolean followStatus;

	}

}
