import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts CGTQ in MicroEmulator as the start command does (headless, in-memory record store), presses
 * keys through its canvas and reads what the game holds through the MIDlet's class loader.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final ClassLoader loader;
    final Object canvas;
    final RecordStoreManager records;

    private Phone(MIDlet midlet, RecordStoreManager records) throws Exception {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        this.records = records;
        Field engine = midlet.getClass().getDeclaredField("engine");
        engine.setAccessible(true);
        this.canvas = engine.get(midlet);
    }

    /** A new start; records, when given, are the record store of an earlier start. */
    static Phone start(RecordStoreManager records) throws Exception {
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common app = (Common) field.get(headless);
        app.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "CGTQ")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (records != null) {
            // A new start clears the store it is given; this one keeps the earlier start's records.
            RecordStoreManager kept = records;
            app.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                    new Class<?>[] {RecordStoreManager.class}, (proxy, method, args) -> method.getName().equals("init")
                            ? null : method.invoke(kept, args)));
        }
        app.initMIDlet(true);
        long end = System.currentTimeMillis() + 10000;
        while (!"CGTQ".equals(className(MIDletBridge.getCurrentMIDlet())) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet(), records != null ? records : app.getRecordStoreManager());
        phone.waitFor(() -> phone.canvas != null && phone.stackTop() >= 0, 5000);
        return phone;
    }

    static Phone start() throws Exception {
        return start(null);
    }

    static String className(Object o) {
        return o == null ? null : o.getClass().getName();
    }

    boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    Object get(String className, String name) {
        return get(type(className), null, name);
    }

    Object get(Object owner, String name) {
        return get(owner.getClass(), owner, name);
    }

    private static Object get(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String className, String name, Object value) throws Exception {
        Field field = type(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    Object call(Object owner, String name, Object... args) throws Exception {
        return call(owner.getClass(), owner, name, args);
    }

    /** Calls a static method of one of the game's classes. */
    Object callStatic(String className, String name, Object... args) throws Exception {
        return call(type(className), null, name, args);
    }

    private static Object call(Class<?> type, Object owner, String name, Object... args) throws Exception {
        while (true) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(owner, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw (Exception) e.getCause();
                    }
                }
            }
            type = type.getSuperclass();
        }
    }

    /** A new object of one of the game's classes, through its constructor of args.length parameters. */
    Object make(String className, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> c : type(className).getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new AssertionError(className);
    }

    void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    Class<?> type(String className) {
        try {
            return loader.loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    int stackTop() {
        return (Integer) get("Engine", "stackTop");
    }

    /** The state on top of the stack: 0 fade, 1 scripts, 2 stage select, 3 play, 4 pause. */
    int state() {
        return ((int[]) get("Engine", "stateStack"))[stackTop()];
    }

    int var(int n) {
        return ((int[]) get("Script", "vars"))[n];
    }

    Object actor(int group, int slot) {
        return ((Object[][]) get("Engine", "actors"))[group][slot];
    }

    int actorInt(Object actor, String name) {
        return (Integer) get(actor, name);
    }

    /** The menu actor's selected row, or -1 when none is shown. */
    int selection(Object menuActor) {
        return menuActor == null ? -1 : (Integer) get(get(menuActor, "menu"), "selection");
    }

    boolean flag(String name) {
        return (Boolean) get("Engine", name);
    }

    void key(String method, int code) throws Exception {
        Method m = canvas.getClass().getSuperclass().getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    /** Presses and releases a key, giving the engine two frames to see it. */
    void press(int code) throws Exception {
        waitFor(() -> !flag("inputLocked"), 5000);
        key("keyPressed", code);
        Thread.sleep(90);
        key("keyReleased", code);
        Thread.sleep(90);
    }

    void hold(int code, int ms) throws Exception {
        key("keyPressed", code);
        Thread.sleep(ms);
        key("keyReleased", code);
    }

    /** The thread that runs Engine.run, once it is found. */
    private Thread engineThread;

    /**
     * Waits, at most 2 s, until the engine's thread sleeps in Engine.run between two frames. A player
     * sees only painted frames: a state read in the middle of an update may be gone by its end (a
     * menu shown just before a fade locks the keys), and a key pressed then is lost.
     */
    private void betweenFrames() throws Exception {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && !destroyed()) {
            if (engineThread == null || !engineThread.isAlive()) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    for (StackTraceElement frame : thread.getValue()) {
                        if (frame.getClassName().equals("Engine") && frame.getMethodName().equals("run")) {
                            engineThread = thread.getKey();
                        }
                    }
                }
            }
            // Sleeping between frames: only Thread's own frames stand above Engine.run.
            int depth = 0;
            StackTraceElement[] trace = engineThread == null ? new StackTraceElement[0] : engineThread.getStackTrace();
            while (depth < trace.length && trace[depth].getClassName().equals("java.lang.Thread")) {
                depth++;
            }
            if (depth > 0 && depth < trace.length && trace[depth].getClassName().equals("Engine")) {
                return;
            }
            Thread.sleep(1);
        }
    }

    void waitFor(BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            betweenFrames();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The menu actor 2,2 once it shows and takes keys. */
    Object menu() throws Exception {
        waitFor(() -> state() == 1 && actor(2, 2) != null && actorInt(actor(2, 2), "state") == 1
                && !flag("inputLocked"), 10000);
        return actor(2, 2);
    }

    /** From the start through the sound question (answered yes) to the main menu. */
    Object mainMenu() throws Exception {
        menu();
        press(FIRE);
        waitFor(() -> actor(2, 2) != null && (Integer) get(get(actor(2, 2), "menu"), "type") == -1, 5000);
        return menu();
    }

    /** Ends the program as quitting does, and waits until the MIDlet is destroyed. */
    void stop() throws Exception {
        set("Engine", "quitRequested", true);
        waitFor(this::destroyed, 5000);
    }
}
