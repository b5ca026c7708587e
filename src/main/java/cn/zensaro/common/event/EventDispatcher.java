/*
 * Process-wide singleton that maps each registered receiver to the subscriber methods found on its
 * class. On post, every method whose event type accepts the event is invoked on the calling
 * thread. A receiver is called only for posts that run after its register call, and the map holds
 * a strong reference to every registered receiver.
 */
package cn.zensaro.common.event;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.zensaro.common.log.Logger;

/**
 * Delivers the IM layer's events to the subscriber methods of the registered receivers.
 */
public final class EventDispatcher {
    static final String TAG = EventDispatcher.class.getSimpleName();
    private static final EventDispatcher INSTANCE = new EventDispatcher();

    private final AccessorScanner scanner = new AccessorScanner(null);
    private final Map<Object, List<Accessor>> subscribers = new ConcurrentHashMap<>();

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * @throws AccessorException when the receiver's class has no subscriber method
     */
    public void register(Object subscriber) {
        // The class is scanned again on every call, and registering the same receiver again
        // replaces its list, so its methods are not listed twice.
        subscribers.put(subscriber, scanner.collectAccessors(subscriber.getClass()));
    }

    public void post(Object event) {
        // ConcurrentHashMap iteration is weakly consistent, so a register that runs during a post
        // may or may not be seen by that post.
        for (Map.Entry<Object, List<Accessor>> entry : subscribers.entrySet()) {
            for (Accessor accessor : entry.getValue()) {
                // isInstance also matches subclasses, so a method that takes a supertype receives
                // every subtype event; a null event matches no method.
                if (accessor.eventType.isInstance(event)) {
                    try {
                        accessor.method.invoke(entry.getKey(), event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        // A failure in one subscriber is logged and delivery goes on to the rest;
                        // InvocationTargetException wraps whatever the method itself threw.
                        Logger.logException(TAG, accessor.method.toString(), e);
                    }
                }
            }
        }
    }
}
