package com.torvinor.launcher;

/**
 * In-process bridge for launcher events. Events are forwarded to the installed sink;
 * with no sink installed they are dropped.
 */
public final class SdkEvents {

    public interface Sink {
        void on(String event, double value);
    }

    public static volatile Sink sink;

    private SdkEvents() {}

    public static void on(String event, double value) {
        // Read the field once so a concurrent reset to null cannot slip between check and call.
        Sink s = sink;
        if (s != null) s.on(event, value);
    }
}
