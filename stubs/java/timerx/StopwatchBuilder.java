/*
 * Stand-in for the TimerX library: the settings of a stopwatch, filled in by the block given to
 * StopwatchBuilderKt.buildStopwatch.
 */
package timerx;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class StopwatchBuilder {

    String format = "HH:MM:SS";
    long startTimeMillis;
    Function2<Long, String, Unit> onTick;

    StopwatchBuilder() {
    }

    /**
     * Sets how the time is shown: runs of H, M and S are replaced by hours, minutes and seconds,
     * zero-padded to the run's length; the largest unit present holds the whole remaining time.
     * Other characters are kept.
     */
    public void startFormat(String format) {
        this.format = format;
    }

    /**
     * Sets the time the stopwatch starts counting from.
     */
    public void startTime(long time, TimeUnit unit) {
        startTimeMillis = unit.toMillis(time);
    }

    /**
     * Sets the block called on the main thread on start and at every whole second of the shown
     * time, with the time in milliseconds and its formatted text.
     */
    public void onTick(Function2<Long, String, Unit> onTick) {
        this.onTick = onTick;
    }
}
