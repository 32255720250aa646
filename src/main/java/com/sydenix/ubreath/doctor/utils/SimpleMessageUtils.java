/*
 * Turns chat messages into short list-preview text and turns message times into labels relative to
 * the start of today. Text messages show their body, media types show a bracketed tag, and any
 * other type shows a generic new-message label. Times are grouped as today, the previous 24 hours,
 * the previous 7 days, or older.
 */
package com.sydenix.ubreath.doctor.utils;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SimpleMessageUtils {
	public static String format(EMMessage msg) {
		String str = "新消息";

		switch (msg.getType()) {
		case TXT:
			EMTextMessageBody body = (EMTextMessageBody) msg.getBody();
			str = body.getMessage();
			break;

		case IMAGE:
			str = "[图片]";
			break;

		case VOICE:
			str = "[语音]";
			break;

		case VIDEO:
			str = "[视频]";
			break;

		case FILE:
			str = "[文件]";
			break;
		}

		return str;
	}
    
    public static String formatTime(long time) {
        Calendar curCal = Calendar.getInstance();
        Calendar msgCal = Calendar.getInstance();

        // curCal is set to local midnight at the start of today, and all the ranges are measured
        // from that point.
        curCal.set(Calendar.HOUR_OF_DAY, 0);
        curCal.set(Calendar.MINUTE, 0);
        curCal.set(Calendar.SECOND, 0);
        curCal.set(Calendar.MILLISECOND, 0);
        
        long curTime = curCal.getTimeInMillis();
        
        msgCal.setTimeInMillis(time);
        
        String msgTime = "";
        
        // Example: a time one hour before midnight gives a difference of 3,600,000, which is under
        // 86,400,000, so it shows the yesterday label. A time exactly at midnight is not greater,
        // so it falls into that branch as well.
        if(time > curTime) {
            SimpleDateFormat fmt = new SimpleDateFormat("a hh:mm");
            msgTime = fmt.format(time);
        } else if(curTime - time < 24 * 60 * 60 * 1000){
            msgTime = "昨天";
        } else if(curTime - time < 7 * 24 * 60 * 60 * 1000) {
            SimpleDateFormat fmt = new SimpleDateFormat("EEE");
            msgTime = fmt.format(time);
        } else {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            msgTime = fmt.format(time);
        }
        
        return msgTime;
    }
}
