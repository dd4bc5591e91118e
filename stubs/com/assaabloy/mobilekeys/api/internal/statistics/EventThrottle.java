// Stand-in for the mobile keys SDK event throttle: the set of event names allowed to reach analytics.
package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class EventThrottle {
    private Set<String> events;

    public EventThrottle(Set<String> events) {
        this.events = new HashSet<>(events);
    }

    /** The allowed event names; empty when the server sent none. */
    public Set<String> getEvents() {
        return events == null ? Collections.<String>emptySet() : events;
    }
}
