/*
 * Immutable holder that pairs a reflected subscriber method with its AccessorKind and its event
 * class; EventDispatcher.post calls the method for events that are instances of eventType.
 */
package cn.zensaro.common.event;

import java.lang.reflect.Method;

/**
 * A subscriber method and the event type it takes.
 */
final class Accessor {
    final Method method;
    final AccessorKind kind;
    final Class<?> eventType;

    Accessor(Method method, AccessorKind kind, Class<?> eventType) {
        this.method = method;
        this.kind = kind;
        this.eventType = eventType;
    }
}
