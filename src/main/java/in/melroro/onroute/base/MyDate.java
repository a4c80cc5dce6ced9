/*
 * Converts dates between three forms: yyyyMMdd numbers, Calendar objects and formatted text. Each
 * method splits the number's decimal string into year, month and day substrings, so callers must
 * pass an eight-digit value. Results are rebuilt by zero-padding the Calendar fields and parsing
 * the joined string back to a number.
 */
package in.melroro.onroute.base;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyDate{
    final static String TAG = "#MyDate";

    /**
     *
     * @return - yyyyMMdd (int)
     */
    static public long getCurrentDate(){
        try{
            // Uses the device's default time zone and locale, so the result is today's local date.
            // An eight-digit value fits in an int, so parseInt succeeds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

            Date date = new Date();
            return Integer.parseInt(sdf.format(date));
        }
        catch (Exception e){
            // Any formatting or parsing failure yields the fixed value 20000101 instead of
            // throwing.
            return 20000101;
        }

    }

    /**
     *
     * @param origDate - yyyyMMdd (int)
     * @param noOfDays - days to add
     * @return - - yyyyMMdd (int)
     */

    static public long addDays(long origDate,int noOfDays){
        Calendar calendar;
        calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence the -1. The time-of-day fields keep the current
        // clock time, which does no harm here because only year, month and day are read back.
        calendar.set(Integer.parseInt(String.valueOf(origDate).substring(0,4)),Integer.parseInt(String.valueOf(origDate).substring(4,6))-1, Integer.parseInt(String.valueOf(origDate).substring(6,8)));
        // Calendar.add carries across month and year ends, so day 31 of month 12 plus one day
        // gives day 1 of month 1 in the next year. Negative counts go backwards.
        calendar.add(Calendar.DATE,noOfDays);
        String tmpYear = "0000" + String.valueOf(calendar.get(Calendar.YEAR));
        String tmpMonth = "00" + String.valueOf(calendar.get(Calendar.MONTH)+1);
        String tmpDate = "00" + String.valueOf( calendar.get(Calendar.DAY_OF_MONTH));
        // Each part is prefixed with zeros and cut to its last 4 or 2 characters. For example,
        // month 2 becomes "002" and then "02", so the result always keeps eight digits.
        tmpDate=tmpYear.substring(tmpYear.length()-4,tmpYear.length()) + tmpMonth.substring(tmpMonth.length()-2, tmpMonth.length()) + tmpDate.substring(tmpDate.length()-2, tmpDate.length());
        return  Integer.parseInt(tmpDate);
    }
    static public Calendar longToCalender(long yyyyMMdd){
        Calendar calendar;
        // Values outside 20000101..30000101 are replaced with 20100101 before splitting. This also
        // guarantees that the substrings below have eight digits to read.
        if(yyyyMMdd<20000101||yyyyMMdd>30000101)
            yyyyMMdd=20100101;
        calendar = Calendar.getInstance();
        calendar.set(Integer.parseInt(String.valueOf(yyyyMMdd).substring(0, 4)), Integer.parseInt(String.valueOf(yyyyMMdd).substring(4, 6))-1, Integer.parseInt(String.valueOf(yyyyMMdd).substring(6, 8)));
        return calendar;
    }
    static public long calenderToLong(Calendar calendar){
        String tmpYear = "0000" + String.valueOf(calendar.get(Calendar.YEAR));
        String tmpMonth = "00" + String.valueOf(calendar.get(Calendar.MONTH)+1);
        String tmpDate = "00" + String.valueOf( calendar.get(Calendar.DAY_OF_MONTH));
        // Uses the same zero-padding as addDays. Calendar.MONTH is zero-based, hence the +1.
        String yyyyMMdd=tmpYear.substring(tmpYear.length()-4,tmpYear.length()) + tmpMonth.substring(tmpMonth.length()-2, tmpMonth.length()) + tmpDate.substring(tmpDate.length()-2, tmpDate.length());
        return  Integer.parseInt(yyyyMMdd);
    }

    /**
     * Formats a yyyyMMdd date with the given SimpleDateFormat pattern.
     *
     * @return the formatted date, or "" on error
     */
    static public String toFormatedString(long yyyyMMdd,String format_string){
        Log.d(TAG,"toFormatedString");
        try {
            Calendar calendar;
            calendar = Calendar.getInstance();
            // The time of day stays at the current clock time, so a pattern with hour or minute
            // fields shows the moment of the call rather than midnight.
            calendar.set(Integer.parseInt(String.valueOf(yyyyMMdd).substring(0, 4)), Integer.parseInt(String.valueOf(yyyyMMdd).substring(4, 6)) - 1, Integer.parseInt(String.valueOf(yyyyMMdd).substring(6, 8)));
            Date dd = new Date(calendar.getTimeInMillis());
            Log.d(TAG, dd.toString());
            Log.d(TAG, String.valueOf(yyyyMMdd).substring(0, 4));
            Log.d(TAG, String.valueOf(yyyyMMdd).substring(4, 6));
            Log.d(TAG, String.valueOf(yyyyMMdd).substring(6, 8));
            SimpleDateFormat sdf = new SimpleDateFormat(format_string);
            return sdf.format(dd);
        }
        catch (Exception e){
            // A value with fewer than eight digits, a non-numeric value or an invalid pattern all
            // end up here.
            Log.d(TAG,"toFormatedString-Error");
            return "";
        }
    }
}
