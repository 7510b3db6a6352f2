/*
 * Names the string keys under which values such as ids, type, title, position, score and data are
 * passed. The fields are implicitly public static final constants.
 */
package com.telnevia.talk.base;

public interface ParamKeys {

	public static final String idKey = "id";
	public static final String typeKey = "type";
	public static final String titleKey = "title";
	public static final String posKey = "pos";
	public static final String scoreKey = "score";
	public static final String dataKey = "data";

	/**
	 * These id keys, one for each kind of item, sit beside the generic idKey.
	 */
	public static final String userIdKey = "userId";
	public static final String lessonIdKey = "lessonId";
	public static final String missionIdKey = "missionId";
	public static final String sentenceIdKey = "sentenceId";
	public static final String topicIdKey = "topicId";
	public static final String answerIdKey = "answerId";
	public static final String albumIdKey = "albumId";
	public static final String audioIdKey = "audioId";

	public static final String cmdIdKey = "cmdId";
}
