/*
 * Acts as a dynamic proxy for any listener interface. Each call's name and arguments are appended
 * to calls and args one after the other, so index i of one list matches index i of the other.
 * Copy-on-write lists let callbacks on background threads record calls while the test thread
 * reads. One Recorder can back several interfaces at once, mixing their calls into one order.
 * waitFor and await run Robolectric's main looper, because callbacks posted to the main thread
 * only run when it is idled.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Records every call made to the listener interfaces it stands for, in order.
 */
public class Recorder implements InvocationHandler {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<Object[]> args = new CopyOnWriteArrayList<>();
    /** Calls are passed on to it too, when set. */
    public Object delegate;

    @SuppressWarnings("unchecked")
    public <T> T as(Class<T> type) {
        // Proxy only accepts interfaces; passing a class throws IllegalArgumentException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] arguments) throws Exception {
        // Object's methods are answered here and not recorded: identity equality and hashing let
        // proxies be compared or used as keys, and toString gives "Recorder".
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == arguments[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "Recorder";
            }
        }
        calls.add(method.getName());
        // A method with no parameters gets null here, so an empty array is stored; last then never
        // returns null for a recorded call.
        args.add(arguments == null ? new Object[0] : arguments);
        if (delegate != null) {
            // The delegate gets the same arguments and its return value is passed back; its
            // exceptions arrive wrapped in InvocationTargetException.
            return method.invoke(delegate, arguments);
        }
        // Without a delegate, boolean methods return false, since null cannot unbox to a
        // primitive; all others return null.
        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
    }

    public int count(String name) {
        int count = 0;
        for (String call : calls) {
            if (call.equals(name)) {
                count++;
            }
        }
        return count;
    }

    /** The arguments of the last call of that name, or null. */
    public Object[] last(String name) {
        // Searches from the newest call backwards.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).equals(name)) {
                return args.get(i);
            }
        }
        return null;
    }

    /**
     * Collects the argument at index from every call of that name, oldest first; an index past a
     * call's arguments throws ArrayIndexOutOfBoundsException.
     */
    public List<Object> all(String name, int index) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).equals(name)) {
                values.add(args.get(i)[index]);
            }
        }
        return values;
    }

    /** Waits until one of the names has been called, running the main looper meanwhile. */
    public Object[] await(String... names) {
        waitFor(() -> {
            for (String name : names) {
                if (calls.contains(name)) {
                    return true;
                }
            }
            return false;
        });
        // Returns the arguments of the first listed name that was called, which may not be the
        // most recent call: with await("a", "b") and both called, it returns a's arguments.
        for (String name : names) {
            if (calls.contains(name)) {
                return last(name);
            }
        }
        return null;
    }

    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds with an AssertionError, which fails the test.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs tasks posted to the main looper so main-thread callbacks can happen
            // while waiting; the 5 ms sleep leaves room for background threads.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs anything posted at the moment the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while, for tests that check nothing more arrives. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition ignores calls, so the looper keeps running the whole time and stray
        // callbacks still get recorded.
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
