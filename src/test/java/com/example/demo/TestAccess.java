package com.example.demo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.fail;

/** Reaches a controller's private fields and handlers, and waits for work posted back to the FX thread. */
public final class TestAccess {

    private TestAccess() {
    }

    /** A private field of the object (or of a superclass), or a private static field when o is a Class. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) {
        try {
            // For a static field the receiver is null when a Class was passed.
            return (T) declaredField(o, name).get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setField(Object o, String name, Object value) {
        try {
            // Field.set ignores the receiver for a static field, so a Class works there as well as
            // an instance.
            declaredField(o, name).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declaredField(Object o, String name) throws NoSuchFieldException {
        // Walk from the class up through its superclasses, so inherited private fields are found.
        // The lowest declaration wins when a subclass hides a field of the same name.
        for (Class<?> c = o instanceof Class<?> k ? k : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a (private) method by name and argument count on the current thread. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Object o, String name, Object... args) {
        // Only methods declared by the object's own class are searched. Overloads are told apart
        // only by argument count, and getDeclaredMethods has no fixed order.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return (T) m.invoke(o, args);
                } catch (InvocationTargetException e) {
                    // Unwrap the invocation, so the test sees the handler's own exception. Checked
                    // causes are wrapped in a RuntimeException.
                    if (e.getCause() instanceof RuntimeException re) throw re;
                    if (e.getCause() instanceof Error err) throw err;
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Calls a (private) method as call does, on the FX thread, answering the dialogs it opens. */
    public static <T> T callOnFx(Object o, String name, Object... args) {
        return FxTestSupport.onFx(() -> call(o, name, args));
    }

    /** Waits up to 20 s (answering dialogs) until the condition, checked on the FX thread, holds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20_000;
        // Between checks, settle lets pending FX work and dialogs proceed. The deadline is checked
        // only after a false result.
        while (!FxTestSupport.onFx(condition)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            FxTestSupport.settle(100);
        }
    }
}
