/*
 * Stand-in for the TimerX library: a stopwatch counting up from its start time, with tick
 * callbacks on the main thread. It runs on SystemClock.elapsedRealtime.
 */
package timerx;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class Stopwatch {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String format;
    private final long startTimeMillis;
    private Function2<Long, String, Unit> onTick;

    /** Time counted before the current run. */
    private long countedMillis;
    /** elapsedRealtime when the current run began, -1 while stopped. */
    private long runStartedAt = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            final long time = getCurrentTimeInMillis();
            if (onTick != null) {
                onTick.invoke(time, format(format, time));
            }
            handler.postDelayed(this, 1000L - time % 1000L);
        }
    };

    Stopwatch(String format, long startTimeMillis, Function2<Long, String, Unit> onTick) {
        this.format = format;
        this.startTimeMillis = startTimeMillis;
        this.onTick = onTick;
        countedMillis = startTimeMillis;
    }

    /**
     * Starts or resumes counting; does nothing while running.
     */
    public void start() {
        if (runStartedAt >= 0) return;
        runStartedAt = SystemClock.elapsedRealtime();
        handler.post(tick);
    }

    /**
     * Pauses counting, keeping the time.
     */
    public void stop() {
        if (runStartedAt < 0) return;
        countedMillis = getCurrentTimeInMillis();
        runStartedAt = -1;
        handler.removeCallbacks(tick);
    }

    /**
     * Goes back to the start time, still running if it was running.
     */
    public void reset() {
        countedMillis = startTimeMillis;
        if (runStartedAt >= 0) {
            runStartedAt = SystemClock.elapsedRealtime();
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
    }

    /**
     * Stops counting for good; no tick is delivered afterwards.
     */
    public void release() {
        stop();
        onTick = null;
    }

    public long getCurrentTimeInMillis() {
        return runStartedAt < 0 ? countedMillis : countedMillis + SystemClock.elapsedRealtime() - runStartedAt;
    }

    static String format(String format, long millis) {
        final boolean hasHours = format.indexOf('H') >= 0;
        final boolean hasMinutes = format.indexOf('M') >= 0;
        final long seconds = millis / 1000L;
        final long hours = seconds / 3600L;
        final long minutes = hasHours ? seconds / 60L % 60L : seconds / 60L;
        final long secs = hasHours || hasMinutes ? seconds % 60L : seconds;

        final StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < format.length()) {
            final char c = format.charAt(i);
            int end = i;
            while (end < format.length() && format.charAt(end) == c) end++;
            if (c == 'H' || c == 'M' || c == 'S') {
                final long value = c == 'H' ? hours : c == 'M' ? minutes : secs;
                out.append(String.format(Locale.US, "%0" + (end - i) + "d", value));
            } else {
                out.append(format, i, end);
            }
            i = end;
        }
        return out.toString();
    }
}
