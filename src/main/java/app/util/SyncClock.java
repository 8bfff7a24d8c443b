/*
 * Tracks wall-clock time as a base value plus elapsed monotonic nanoseconds, so later system clock
 * changes do not shift it.
 */
package app.util;

import java.util.Date;

public class SyncClock
{
    public long nanoStart;
    public long baseTime;

    public SyncClock() {
        baseTime = new Date().getTime();
        nanoStart = System.nanoTime();
    }

    @Override
    public String toString() {
        return new Date(getTime2()).toString();
    }

    public long getTime2() {
        // A zero base makes it return 0 instead of base plus elapsed time.
        if (baseTime == 0) {
            return 0;
        }
        // Example: a base of 1000000 and 2500000000 ns elapsed give 1000000 + 2500 = 1002500 ms.
        long ts = (System.nanoTime() - nanoStart) / 1000000L;
        return baseTime + ts;
    }

    public void setTime(long time)
    {
        baseTime = time;
        nanoStart = System.nanoTime();
    }
}
