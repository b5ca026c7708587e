/*
 * Finds a subscriber class's handler methods by reflection, walking from the class up through its
 * superclasses, and caches the result by class name. collectAccessors keeps each public,
 * non-static, one-parameter method whose name starts with a set prefix. It maps the rest of the
 * name to an AccessorKind and records the parameter type as the event type. An unrecognised suffix
 * or an empty result throws AccessorException. Classes passed to the constructor are lenient:
 * unknown suffixes there are skipped instead of thrown.
 */
package cn.zensaro.common.event;

import cn.zensaro.common.log.Logger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 订阅类的方法扫描工具类，内部有缓存
 *
 */
final class AccessorScanner {

    // abstract, static, bridge (0x40) and synthetic (0x1000) methods are skipped
    private static final int IGNORED_MODIFIERS = Modifier.ABSTRACT | Modifier.STATIC | 0x40 | 0x1000;

    /**
     * Shared by every scanner instance and guarded by locking on the map itself. Only successful
     * scans are stored, so a repeat call for the same class name returns the same list object.
     */
    private static final Map<String, List<Accessor>> cache = new HashMap<>();
    /**
     * Used as a set. Membership is tested against the class currently being walked, so listing a
     * subclass does not make its superclasses lenient.
     */
    private final Map<Class<?>, Class<?>> ignoredClasses = new ConcurrentHashMap<>();

    /**
     * A null list leaves every class strict.
     */
    AccessorScanner(List<Class<?>> subscriberClasses) {
        if (subscriberClasses != null) {
            for (Class<?> clazz : subscriberClasses) {
                ignoredClasses.put(clazz, clazz);
            }
        }
    }

    /**
     * Returns accessors in discovery order: the given class's methods first, then each
     * superclass's.
     */
    final List<Accessor> collectAccessors(Class<?> cls) {
        final String clsName = cls.getName();

        List<Accessor> accessors;
        synchronized (cache) {
            accessors = cache.get(clsName);
        }
        if (accessors != null)
            return accessors;

        accessors = new ArrayList<>();
        // Keys have the form "methodName>eventTypeName". Because subclasses are scanned first, a
        // subclass's m(Foo) hides a superclass's m(Foo), and only the subclass's method becomes an
        // accessor.
        final Set<String> eventTypes = new HashSet<>();
        final StringBuilder sb = new StringBuilder();
        Class<?> current = cls;
        while (current != null) {
            final String name = current.getName();

            // The walk stops at the first class whose name starts with any of three prefixes, so
            // that class and all its ancestors are never scanned.
            if (name.startsWith(str[8]) || name.startsWith(str[2]) || name.startsWith(str[6])) {
                break;
            }

            final Method[] methods = current.getDeclaredMethods();

            for (final Method method : methods) {
                final String methodName = method.getName();

                // subscribers should start with the expected method prefix
                if (methodName.startsWith(str[0])) {

                    // Needs the public bit and none of the ignored bits; for example, a public
                    // static method fails and reaches the else branch below.
                    final int modifiers = method.getModifiers();

                    // subscriber should be public and non-static
                    if ( (modifiers & Modifier.PUBLIC) != 0 && (modifiers & IGNORED_MODIFIERS) == 0 ) {

                        final Class<?>[] parameterTypes = method.getParameterTypes();

                        // subscribers should have only one parameter
                        if (parameterTypes.length == 1) {
                            final AccessorKind kind;

                            // The characters after the first seven select the kind; an empty
                            // remainder means DEFAULT.
                            final String subscriberType = methodName.substring(7);

                            if (subscriberType.length() == 0) {
                                kind = AccessorKind.DEFAULT;
                            } else if (subscriberType.equals(str[7])) {
                                kind = AccessorKind.SECONDARY;
                            } else if (subscriberType.equals(str[5])) {
                                kind = AccessorKind.TERTIARY;
                            } else if(subscriberType.equals(str[1])) {
                                kind = AccessorKind.QUATERNARY;
                            } else {
                                // A strict class fails the whole scan here, while a lenient one
                                // just skips this method.
                                if (!ignoredClasses.containsKey(current)) {
                                    throw new AccessorException(str[4] + method);
                                } else {
                                    continue;
                                }
                            }
                            final Class<?> eventType = parameterTypes[0];

                            sb.setLength(0);
                            sb.append(methodName).append('>').append(eventType.getName());

                            final String key = sb.toString();
                            // add returns false for a key already seen, so the duplicate is
                            // dropped.
                            if (eventTypes.add(key)) {
                                accessors.add(new Accessor(method, kind, eventType));
                            }
                        }
                    } else if (!ignoredClasses.containsKey(current)) {
                        // note that we still go through all methods in its superclasses
                        Logger.debug(EventDispatcher.TAG, str[9] + current + "" + methodName);
                    }
                }
            }

            // getSuperclass returns null above Object, which ends the loop.
            current = current.getSuperclass();
        }
        // An empty result is not cached, so each later call rescans and throws again.
        if (accessors.isEmpty()) {
            throw new AccessorException(str[10] + cls + str[3]);
        } else {
            synchronized (cache) {
                cache.put(clsName, accessors);
            }
            return accessors;
        }
    }

    private static final char[] KEY = {64, 76, 112, 33, 44};

    static private final String str[];

    static {
        // Filled once at class load; other code reads entries by fixed index.
        final String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
        str = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            str[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes an obfuscated string literal with a five-char rolling key
    private static String decode(String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Character i is XORed with KEY[i % KEY.length], so character 7 uses KEY[2]. Applying
            // the same operation twice restores the input.
            chars[i] ^= KEY[i % KEY.length];
        }
        return new String(chars).intern();
    }
}
