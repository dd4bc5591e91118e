// Stand-in for the mobile keys SDK root opening trigger, which hands reader sightings on to the triggers added to it.
package com.assaabloy.mobilekeys.api.ble;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RootOpeningTrigger extends OpeningTrigger {
    private final List<OpeningTrigger> triggers = new CopyOnWriteArrayList<>();

    public void add(OpeningTrigger trigger) {
        if (!triggers.contains(trigger)) {
            triggers.add(trigger);
        }
    }

    public void remove(OpeningTrigger trigger) {
        triggers.remove(trigger);
    }

    @Override
    public void onReaderUpdate(Reader reader) {
        for (OpeningTrigger trigger : triggers) {
            trigger.onReaderUpdate(reader);
        }
    }

    @Override
    public void onReaderLost(Reader reader) {
        for (OpeningTrigger trigger : triggers) {
            trigger.onReaderLost(reader);
        }
    }
}
