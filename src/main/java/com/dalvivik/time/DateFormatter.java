/*
 * Turns a millisecond timestamp into a label whose form depends on its age in the default time
 * zone. Today gives "Today HH:MM:SS", the last seven days give the weekday name and time, anything
 * older gives the month name, unpadded day and year, and -1 gives "N/A".
 */
package com.dalvivik.time;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateFormatter {
    
    /**
     * Sized 8 because Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, leaving index 0
     * unused; months run from JANUARY = 0 to DECEMBER = 11.
     */
    private static String[] dayNames = new String[8];
    private static String[] monthNames = new String[12];
    static {
        // Weekday names...
        dayNames[Calendar.MONDAY]       = "Monday";
        dayNames[Calendar.TUESDAY]      = "Tuesday";
        dayNames[Calendar.WEDNESDAY]    = "Wednesday";
        dayNames[Calendar.THURSDAY]     = "Thursday";
        dayNames[Calendar.FRIDAY]       = "Friday";
        dayNames[Calendar.SATURDAY]     = "Saturday";
        dayNames[Calendar.SUNDAY]       = "Sunday";
        // Month names
        monthNames[Calendar.JANUARY]    = "January";
        monthNames[Calendar.FEBRUARY]   = "February";
        monthNames[Calendar.MARCH]      = "March";
        monthNames[Calendar.APRIL]      = "April";
        monthNames[Calendar.MAY]        = "May";
        monthNames[Calendar.JUNE]       = "June";
        monthNames[Calendar.JULY]       = "July";
        monthNames[Calendar.AUGUST]     = "August";
        monthNames[Calendar.SEPTEMBER]  = "September";
        monthNames[Calendar.OCTOBER]    = "October";
        monthNames[Calendar.NOVEMBER]   = "November";
        monthNames[Calendar.DECEMBER]   = "December";
    }
    
    public static String formatTimestamp(long timestamp) {
        if ( timestamp == -1 ) {
            return "N/A";
        }
        
        Calendar timeCal = Calendar.getInstance(TimeZone.getDefault());
        timeCal.setTime(new Date(timestamp));
        
        Calendar todayStart = Calendar.getInstance();
        // Truncating the current time to midnight gives the start of today. Because after() is
        // strict, a timestamp exactly at midnight falls through to the weekday form.
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        
        if ( timeCal.after(todayStart) ) {
            return "Today " + twoDigits(timeCal.get(Calendar.HOUR_OF_DAY))
                   + ":" + twoDigits(timeCal.get(Calendar.MINUTE))
                   + ":" + twoDigits(timeCal.get(Calendar.SECOND) );
        } else {
            
            // Unlike todayStart, this is not aligned to midnight: at Wednesday 10:00, last
            // Wednesday 11:00 gives "Wednesday 11:00:00" while last Wednesday 09:00 gives the
            // month form.
            Calendar weekAgo = Calendar.getInstance();
            // 1 week = 604800000 milliseconds
            weekAgo.setTime( new Date(System.currentTimeMillis()-604800000L) );
            
            if ( timeCal.after(weekAgo) ) {
                return dayNames[timeCal.get(Calendar.DAY_OF_WEEK)] + " " + 
                       twoDigits(timeCal.get(Calendar.HOUR_OF_DAY)) + ":" + 
                       twoDigits(timeCal.get(Calendar.MINUTE)) + ":" + 
                       twoDigits(timeCal.get(Calendar.SECOND));
            } else {
                return monthNames[timeCal.get(Calendar.MONTH)] + " " + 
                       timeCal.get(Calendar.DAY_OF_MONTH) + " " + 
                       timeCal.get(Calendar.YEAR);
            }
        }
    }
    
    private static String twoDigits(int i) {
        // Pads single digits with a zero, so 7 becomes "07" and 42 stays "42".
        if ( i < 10 ) {
            return "0" + i;
        }
        return "" + i;
    }


}
