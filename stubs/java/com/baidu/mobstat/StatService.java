/*
 * Stand-in for the Baidu mobile analytics SDK (com.baidu.mobstat.StatService). No registry serves
 * it. Events are sent nowhere: each one is kept in this process, where tests and runs read it
 * (getEvents, getEventCount).
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatService {
    private static final String TAG = "StatService";

    private static final List<Event> EVENTS = new ArrayList<Event>();

    /** One recorded event. */
    public static final class Event {
        public final String eventId;
        public final String label;
        public final int count;

        Event(String eventId, String label, int count) {
            this.eventId = eventId;
            this.label = label;
            this.count = count;
        }

        @Override
        public String toString() {
            return eventId + "/" + label + "x" + count;
        }
    }

    /** Records that the event eventId (with label) happened count times. */
    public static void onEvent(Context context, String eventId, String label, int count) {
        synchronized (EVENTS) {
            EVENTS.add(new Event(eventId, label, count));
        }
        Log.d(TAG, "event " + eventId + " label=" + label + " count=" + count);
    }

    /** For tests and runs: the events recorded in this process, oldest first. */
    public static List<Event> getEvents() {
        synchronized (EVENTS) {
            return Collections.unmodifiableList(new ArrayList<Event>(EVENTS));
        }
    }

    /** For tests and runs: how many times eventId happened (the sum of its counts). */
    public static int getEventCount(String eventId) {
        int sum = 0;
        synchronized (EVENTS) {
            for (Event e : EVENTS) {
                if (e.eventId.equals(eventId)) {
                    sum += e.count;
                }
            }
        }
        return sum;
    }

    /** For tests and runs: forgets the recorded events. */
    public static void clearEvents() {
        synchronized (EVENTS) {
            EVENTS.clear();
        }
    }
}
