package app.core;

import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;

/**
 * Subscriber index installed into the default EventBus. No annotation processor generates entries
 * for this build, so every lookup answers null and EventBus finds the @Subscribe methods by
 * reflection.
 */
public class EventBusIndex implements SubscriberInfoIndex {

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        return null;
    }
}
