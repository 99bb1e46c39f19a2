/*
 * Decides when to show a rating prompt from an event count and a start time kept in the
 * "RatePrompt" preferences, so counting carries across runs and instances. The setters configure
 * one instance in a chain, and each shouldPrompt() call then counts and decides.
 */
package com.velletix.rating;

import android.content.Context;
import android.content.SharedPreferences;

public class RatePromptBuilder {
    private SharedPreferences prefs;
    private long interval;
    private int threshold;
    private PromptTrigger trigger;

    private RatePromptBuilder(Context context) {
        prefs = context.getSharedPreferences("RatePrompt", Context.MODE_PRIVATE);
    }

    public static RatePromptBuilder with(Context context) {
        return new RatePromptBuilder(context);
    }

    public RatePromptBuilder setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public RatePromptBuilder setThreshold(int threshold) {
        this.threshold = threshold;
        return this;
    }

    public RatePromptBuilder setTrigger(PromptTrigger trigger) {
        this.trigger = trigger;
        return this;
    }

    // Counts one event. True once the count reaches the threshold and the interval has passed
    // since counting began; counting then starts again.
    public boolean shouldPrompt() {
        // Without an INCREMENTAL trigger nothing is counted and no prompt is ever shown.
        if (trigger != PromptTrigger.INCREMENTAL) {
            return false;
        }
        long now = System.currentTimeMillis();
        // With no stored start, this call's time becomes the start and is saved below, so the
        // first counted event begins the interval.
        long since = prefs.getLong("since", now);
        int count = prefs.getInt("count", 0) + 1;
        // Example with threshold 2 and a one-day interval: calls within the day keep saving a
        // growing count, and the first call after the day has passed returns true; with threshold
        // and interval left at zero the first call already returns true.
        if (count >= threshold && now - since >= interval) {
            // Removing both keys makes the next call start a fresh count and a fresh start time.
            prefs.edit().remove("count").remove("since").apply();
            return true;
        }
        prefs.edit().putInt("count", count).putLong("since", since).apply();
        return false;
    }
}
