/*
 * Holds the Runnable that flips a time label between shown and hidden; nothing here schedules it.
 */
package com.mivorio.dev27966.app213458;

/**
 * The tick that makes a screen's time label blink (each run flips it between shown and hidden).
 * The screens create one but do not start blinking yet, so it only keeps the tick.
 */
public class BlinkTimer {
    final Runnable tick;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}
