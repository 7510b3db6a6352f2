/*
 * Carries a lesson's Chinese and English names, held in private fields with a getter and setter
 * each.
 */
package com.telnevia.talk.bean.acc;

public class ExtInfoBean {
	
	private String lessonNameCn;
	private String lessonNameEn;
	public String getLessonNameCn() {
		return lessonNameCn;
	}
	public void setLessonNameCn(String lessonNameCn) {
		this.lessonNameCn = lessonNameCn;
	}
	public String getLessonNameEn() {
		return lessonNameEn;
	}
	public void setLessonNameEn(String lessonNameEn) {
		this.lessonNameEn = lessonNameEn;
	}
	
	
	
}
