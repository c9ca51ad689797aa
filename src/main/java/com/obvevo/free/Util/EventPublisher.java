/*
 * Returns the shared default EventBus, so posters and subscribers meet on one bus.
 */
package com.obvevo.free.Util;

import org.greenrobot.eventbus.EventBus;

public class EventPublisher {

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }
}
