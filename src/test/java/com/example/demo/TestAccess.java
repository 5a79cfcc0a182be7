package com.example.demo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Reaches a controller's private @FXML fields and handlers, and waits for work posted back to the FX thread. */
public final class TestAccess {

    private TestAccess() {
    }

    /** A private field of the object, or a private static field when o is a Class. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws ReflectiveOperationException {
        Field f = (o instanceof Class<?> c ? c : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o instanceof Class ? null : o);
    }

    public static Object call(Object o, String name) throws ReflectiveOperationException {
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    /** Waits up to 20 s (answering dialogs) until the condition, checked on the FX thread, holds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!FxTestSupport.onFx(done::getAsBoolean) && System.currentTimeMillis() < end) FxTestSupport.settle(100);
        assertTrue(FxTestSupport.onFx(done::getAsBoolean));
    }
}
