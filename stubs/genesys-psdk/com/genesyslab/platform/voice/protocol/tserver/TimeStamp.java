// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.TimeStamp).
package com.genesyslab.platform.voice.protocol.tserver;

public class TimeStamp {
    private final int seconds;
    private final int microSeconds;

    private TimeStamp(int seconds, int microSeconds) {
        this.seconds = seconds;
        this.microSeconds = microSeconds;
    }

    public static TimeStamp create(int seconds, int microSeconds) {
        return new TimeStamp(seconds, microSeconds);
    }

    @Override
    public String toString() {
        return seconds + "." + String.format("%06d", microSeconds);
    }
}
