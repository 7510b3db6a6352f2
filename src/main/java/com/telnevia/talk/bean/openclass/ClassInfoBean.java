/*
 * Holds one open class as listed, with helpers that turn server time strings into epoch
 * milliseconds and copy the class into a Bundle. setStartTime and setEndTime must run before
 * openClass2Msg for the bundle to carry real times, since both stay -1 until set. The bundle's
 * keys are the ones ClassMsg.fromBundle reads. isClassToday reuses one static Calendar and
 * generateTime one static date format, both shared by all callers.
 */
package com.telnevia.talk.bean.openclass;

import android.os.Bundle;

import java.io.Serializable;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ClassInfoBean implements Serializable {
	public String bookId;//            bookId               教材id
	public String bookUrl;//            bookUrl              教材url
	public String courseId;//            courseId             课程id
	public int itemId;// 		itemId             课程itemId
	public int onlineNum;//            classJoinNum        [1]在线人数
	public int appointNum;//         appointNum          [2]已预约人数
	public String courseName;//         courseName           课程名称
	public String cover;//              bookTitleUrl         [1]page封面url
	public String teacherName;//       teacherName          [1][2]老师姓名
	public int appointStatus;//     appointStatus          [1]是否预约
	public String isFree;//           isFree               [1]是否付费([1]免费 [0]付费)
	public int buyStatus;//            buyStatus   		      购买状态[1]
	public int isVideo;//               record               [1]是否录播课
    public String price;//		  price                费用
    public String originalPrice;//		  originalprice        CUT费用

    public String content;
    public String description;
    public String intro;
    public String introDesc;
    public String nameCn;
    public String nameEn;
    public String roomId;
    public OpenClassTeaInfo teacherInfo;

    //预约新的公开课 新增字段
    public int totalCapacity;
    public String tag;
    public int appointId  = -1;

    public String costType;//公开课是否是试听课   1:试听课   2:付费

    public long startTimeL = -1;
    public long endTimeL = -1;

    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static Calendar sCalendar;

    /**
     * The window is [today 00:00, tomorrow 00:00) in local time. Seconds and milliseconds in both
     * bounds are zero.
     */
    public static boolean isClassToday(long dateTime){
        // The calendar is created at the current time on the first call. Later calls move it back
        // to now, because the previous call left it at tomorrow's midnight.
        if(sCalendar == null){
            sCalendar = Calendar.getInstance();
        }else{
        	sCalendar.setTimeInMillis( System.currentTimeMillis() );
        }
        
        sCalendar.set(Calendar.HOUR_OF_DAY, 0);
        sCalendar.set(Calendar.MINUTE , 0);
        sCalendar.set(Calendar.SECOND, 0);
        sCalendar.set(Calendar.MILLISECOND, 0);
        long t1 = sCalendar.getTimeInMillis();
        sCalendar.add(Calendar.DAY_OF_MONTH, 1);
        long t2 = sCalendar.getTimeInMillis();
        // E.g. called at 15:30, t1 is today 00:00 and t2 is tomorrow 00:00, so a class at 23:59
        // today is inside and one at 00:00 tomorrow is not.
        boolean result = t1 <= dateTime &&  dateTime < t2;
        return result;
    }

    // 先按秒级时间戳解析，失败再按日期格式解析
    public static long generateTime(String str){
        long time = 0;
        // Null or empty input skips both parsers and returns 0, as does text neither parser
        // accepts.
        if(str != null &&  !str.isEmpty()){
            try{
                // A digit string is read as seconds, e.g. "90" becomes 90000 ms; anything
                // Long.parseLong rejects falls through to the date format.
                time = Long.parseLong(str) * 1000;
            }catch (Exception e1){
                try{
                    // Parsed in the default time zone with minute precision, matching the
                    // "yyyy-MM-dd HH:mm" pattern.
                    time = sdf.parse(str).getTime();
                }catch (Exception e2){
                    e2.printStackTrace();
                }
            }
        }
        return time;
    }

    public void setStartTime(String startTime){
        startTimeL = generateTime(startTime);
    }

    public void setEndTime(String endTime){
        endTimeL = generateTime(endTime);
    }

    /**
     * Writes into the given bundle or a new one; courseId goes under both cId and classId, and
     * classTypeId 1 and mEnterType 0 are fixed rather than taken from fields.
     */
    public Bundle openClass2Msg(Bundle bundle){
        if( bundle == null){
            bundle = new Bundle();
        }
        bundle.putInt("onlineNum", onlineNum);
        bundle.putString("courseName",courseName);
        bundle.putLong("startTimeL", startTimeL);
        bundle.putLong("endTimeL", endTimeL);
        bundle.putInt("isVideo", isVideo);
        bundle.putString("isFree", isFree );
        bundle.putInt("buyStatus", buyStatus);
        bundle.putString("price",price);
        bundle.putInt("appointNum", appointNum);
        bundle.putString("originalPrice", originalPrice);
        bundle.putString("bookUrl",bookUrl);
        bundle.putInt("classTypeId", 1);
        bundle.putString("teaIds", teaIds);
        bundle.putString("cId", courseId);
        bundle.putString("classId",courseId );
        bundle.putInt("mEnterType", 0);
        bundle.putInt("appointId", appointId);
        bundle.putInt("itemId", itemId);
        bundle.putInt("appointStatus", appointStatus);

        // Sale times are written as they stand; nothing in this class sets them, so they stay 0
        // unless assigned from outside.
        bundle.putLong("saleStartTime", saleStartTime);
        bundle.putLong("saleEndTime", saleEndTime);
        return bundle;
    }

    public String teaIds;

    public long saleStartTime;
    public long saleEndTime;
}
