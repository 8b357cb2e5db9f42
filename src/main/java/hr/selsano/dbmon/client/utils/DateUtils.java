package hr.selsano.dbmon.client.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * The working date is the given day at 00:00. The backup windows run from 8 hours before it
     * to 16 hours after it.
     */
    public static Date getWorkingDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date addHour(Date date, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return calendar.getTime();
    }

    /**
     * Both ends are inside.
     */
    public static boolean between(Date date, Date min, Date max) {
        return !date.before(min) && !date.after(max);
    }
}
