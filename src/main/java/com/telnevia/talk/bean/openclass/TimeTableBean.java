/*
 * Holds one paid class timetable entry and copies it into a Bundle under the keys
 * ClassMsg.fromBundle reads, marked as entered with mEnterType 1.
 */
package com.telnevia.talk.bean.openclass;

import android.os.Bundle;

import java.text.SimpleDateFormat;

public class TimeTableBean {
	public String tutorLessonStartTime;
	public String tutorLessonEndTime;
	public int bbsIsVideo;
	public String ccVideoId;//cc视频id
	public String bookUrl;
	public String teaId;
	public String nameCn;
	public String classId;
	public String cover;
	public String nameEn;
	public String courseId;
	public String lessonId;
	public String bookId;
	public String teacherName;
	public int status;
	public int completeNum;
	public int appointNum;
	public int totalNum;
	public boolean lookBack;
	public int classTypeId;
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public long startTimeL = -1;
	public long endTimeL = -1;
	public String courseName;

	public void setLessonName(String courseName){
		// Writes nameCn, the field payClass2Msg sends as courseName; the courseName field itself
		// is not set.
		this.nameCn = courseName;
	}
	public void setTeacherId(String teacherId){
		this.teaId = teacherId;
	}
	
	public void setStartTime(String startTime){
		try{
			// On a null or unparsable string the exception is caught and startTimeL keeps its
			// previous value, -1 if never set.
			startTimeL = sdf.parse(startTime).getTime();
		}catch (Exception e){
			e.printStackTrace();
		}
		
	}

	public void setEndTime(String endTime){
		try{
			endTimeL = sdf.parse(endTime).getTime();
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	public Bundle payClass2Msg(Bundle bundle){
		if( bundle == null){
			bundle = new Bundle();
		}
		// cId is taken from lessonId, isFree is a fixed label and no appointId is written, so
		// fromBundle reads appointId as 0.
		bundle.putString("courseName",nameCn );
		bundle.putLong("startTimeL", startTimeL);
		bundle.putLong("endTimeL", endTimeL);
		bundle.putInt("isVideo", bbsIsVideo);
		bundle.putString("isFree", "付费" );
		bundle.putString("bookUrl",bookUrl);
		bundle.putInt("classTypeId", classTypeId);
		bundle.putString("teaIds", teaId);
		bundle.putString("cId", lessonId);
		bundle.putString("classId",classId );
		bundle.putInt("mEnterType", 1);
		return bundle;
	}


}
