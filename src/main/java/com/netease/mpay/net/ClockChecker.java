package com.netease.mpay.net;

import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class ClockChecker
{
    // false only when the server date differs from the local clock by six hours or more
    public static boolean isClockSynced()
    {
        // This makes a blocking network request, so it must not run on the UI thread.
        try
        {
            URL url = new URL("http://clock.example/date.json");

            URLConnection con = url.openConnection();
            con.connect();
            long serverTime = con.getDate();
            // getDate() returns 0 when there is no Date header. That case, like any failure, is
            // treated as in sync.
            if (serverTime != 0)
            {
                long clientTime = Calendar.getInstance().getTimeInMillis();
                // 6 * 60 * 60 * 1000 = 21,600,000 ms.
                if (Math.abs(serverTime - clientTime) < 6 * 60 * 60 * 1000)
                    return true;
                else
                    return false;
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        return true;
    }
}
