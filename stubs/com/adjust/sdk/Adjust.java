// Stand-in for the Adjust SDK (not served here): it records the events it is given and the session state.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adjust {
    private static final List<AdjustEvent> events = Collections.synchronizedList(new ArrayList<AdjustEvent>());
    private static boolean resumed;

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static List<AdjustEvent> getEvents() {
        return events;
    }

    public static boolean isResumed() {
        return resumed;
    }
}
