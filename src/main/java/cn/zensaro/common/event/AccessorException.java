/*
 * Unchecked exception that carries only a message, so callers of EventDispatcher.register need not
 * declare it.
 */
package cn.zensaro.common.event;

/**
 * Thrown when a subscriber class has no usable subscriber method.
 */
public class AccessorException extends RuntimeException {

    public AccessorException(String message) {
        super(message);
    }
}
