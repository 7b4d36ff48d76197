/*
 * Stand-in for the TimerX library: builds a stopwatch from a settings block (a Kotlin lambda).
 */
package timerx;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StopwatchBuilderKt {

    private StopwatchBuilderKt() {
    }

    public static Stopwatch buildStopwatch(Function1<StopwatchBuilder, Unit> block) {
        final StopwatchBuilder builder = new StopwatchBuilder();
        block.invoke(builder);
        return new Stopwatch(builder.format, builder.startTimeMillis, builder.onTick);
    }
}
