package com.ls.tlkj.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * A server time written in pattern, as people read it: "今天 HH:mm", "昨天 HH:mm", else its
     * date "yyyy-MM-dd". A time that does not parse comes back as it was.
     */
    public static String formatDisplayTime(String time, String pattern) {
        try {
            Date date = new SimpleDateFormat(pattern, Locale.CHINA).parse(time);
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String day = dayFormat.format(date);
            String clock = new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
            long now = System.currentTimeMillis();
            if (day.equals(dayFormat.format(new Date(now)))) {
                return "今天 " + clock;
            }
            if (day.equals(dayFormat.format(new Date(now - 24 * 60 * 60 * 1000L)))) {
                return "昨天 " + clock;
            }
            return day;
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * Where the repair voice clip is recorded.
     */
    public static String getAudioFileName(Context context) {
        return new File(context.getCacheDir(), "repair_record.wav").getAbsolutePath();
    }

    public static boolean isHasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
