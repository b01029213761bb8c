package android.hardware.bydauto;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.DoubleConsumer;

/**
 * Stand-in for the car behind the vendor SDK (android.hardware.bydauto), which only exists in the
 * car. One in-memory table of values is shared by every device: getters read it, setters change it,
 * and each change is reported to the callbacks the registered listeners asked for, as the car does.
 * A missing value reads 0, which the launcher treats as "not supported by this car".
 * The starting values come from car.properties in stubs/.
 */
public abstract class AbsBYDAutoDevice {
    private static final Map<String, Double> VALUES = new HashMap<>();
    private static final Map<String, List<DoubleConsumer>> WATCHERS = new HashMap<>();

    static {
        try (InputStream in = AbsBYDAutoDevice.class.getResourceAsStream("/car.properties")) {
            Properties p = new Properties();
            if (in != null) p.load(in);
            for (String k : p.stringPropertyNames()) VALUES.put(k, Double.parseDouble(p.getProperty(k).trim()));
        } catch (Exception e) {
            throw new IllegalStateException("car.properties", e);
        }
    }

    public static synchronized double value(String key) {
        Double v = VALUES.get(key);
        return v == null ? 0 : v;
    }

    /** Changes a value as the car itself would (driving, charging); the start and the tests use it. */
    public static void simulate(String key, double v) {
        List<DoubleConsumer> cbs;
        synchronized (AbsBYDAutoDevice.class) {
            VALUES.put(key, v);
            cbs = new ArrayList<>(WATCHERS.getOrDefault(key, new ArrayList<>()));
        }
        for (DoubleConsumer cb : cbs) cb.accept(v);
    }

    protected final int get(String key) {
        return (int) Math.round(value(key));
    }

    /** Returns 0 when the value was taken. */
    protected final int set(String key, int v) {
        simulate(key, v);
        return 0;
    }

    /** Reports the current value at once when the car has one, then every change. */
    protected final void watch(String key, DoubleConsumer cb) {
        boolean known;
        synchronized (AbsBYDAutoDevice.class) {
            WATCHERS.computeIfAbsent(key, k -> new ArrayList<>()).add(cb);
            known = VALUES.containsKey(key);
        }
        if (known) cb.accept(value(key));
    }
}
