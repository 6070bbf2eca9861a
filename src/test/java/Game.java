import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs cMIDlet in MicroEmulator without a window (one MIDlet per JVM) and reaches the game's
 * classes and static fields through the MIDlet class loader.
 */
public final class Game {
    /** MIDP key codes the game maps. */
    public static final int RSOFT = -7, LSOFT = -6, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, K1 = 49, K3 = 51;
    static ClassLoader loader;
    /** The states seen while starting, in order. */
    public static final java.util.List<Integer> startStates = new java.util.ArrayList<>();

    private Game() {
    }

    /** Starts the game once in this JVM and waits for the sound prompt (state 4). */
    public static synchronized void start() {
        if (loader != null) return;
        Thread t = new Thread(() -> {
            try {
                org.microemu.app.Headless.main(new String[]{"--propertiesjad", "racer.jad", "--appclasspath", "target/classes", "--rms", "memory", "cMIDlet"});
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 30000;
        while (midlet() == null || !midlet().getClass().getName().equals("cMIDlet")) {
            if (System.currentTimeMillis() > end) fail("the MIDlet did not start");
            sleep(20);
        }
        loader = midlet().getClass().getClassLoader();
        while (!until(() -> get("cMIDlet.gameScreen") != null, 20000)) fail("no game canvas");
        end = System.currentTimeMillis() + 30000;
        for (int s = -2; s != 4 && System.currentTimeMillis() < end; sleep(1)) {
            int now = screen();
            if (now != s) startStates.add(s = now);
        }
        waitScreen(4, 1000);
    }

    /**
     * The main menu (state 8), from wherever the game is: the first time through the start, else
     * the way a quit race goes (state 43, the title loader reloads the menus and opens state 7).
     */
    public static void mainMenu() {
        if (loader == null) {
            toMainMenu(true);
            return;
        }
        if (screen() == 8) return;
        until(() -> screen() != 40 && screen() != 41 && screen() != 42, 20000);
        between(() -> {
            set("MenuScreens.skipModeMenu", true);
            set("GameState.rewardEarned", false);
            set("GameState.screen", 43);
        });
        waitScreen(8, 15000);
    }

    /** Moves the main-menu cursor to an item and selects it. */
    public static void menuItem(int item) {
        mainMenu();
        while (i("GameState.selection") != item) {
            int before = i("GameState.selection");
            key(DOWN);
            if (i("GameState.selection") == before) fail("the cursor does not move from item " + before);
        }
        key(FIRE);
    }

    static Object midlet() {
        return org.microemu.MIDletBridge.getCurrentMIDlet();
    }

    /** From the sound prompt (yes or no) through the title screen to the main menu (state 8). */
    public static void toMainMenu(boolean sound) {
        start();
        if (!sound) key(DOWN);
        key(FIRE);
        waitScreen(6, 5000);
        key(FIRE);
        waitScreen(8, 5000);
    }

    public static Class<?> cls(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field with optional array indices and instance fields: "GameState.settings.2", "GameState.playerRacer.speed". */
    public static Object get(String spec) {
        String[] p = spec.split("\\.");
        try {
            Object v = field(cls(p[0]), p[1]).get(null);
            for (int i = 2; i < p.length; i++) {
                v = p[i].matches("\\d+") ? Array.get(v, Integer.parseInt(p[i])) : field(v.getClass(), p[i]).get(v);
            }
            return v;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(spec, e);
        }
    }

    public static int i(String spec) {
        Object v = get(spec);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    public static boolean b(String spec) {
        return (Boolean) get(spec);
    }

    /** Sets a static field, or an array element or instance field reached from one. */
    public static void set(String spec, Object value) {
        int dot = spec.lastIndexOf('.');
        String last = spec.substring(dot + 1);
        try {
            if (spec.indexOf('.') == dot) {
                Field f = field(cls(spec.substring(0, dot)), last);
                f.set(null, convert(value, f.getType()));
                return;
            }
            Object owner = get(spec.substring(0, dot));
            if (last.matches("\\d+")) {
                Array.set(owner, Integer.parseInt(last), convert(value, owner.getClass().getComponentType()));
            } else {
                Field f = field(owner.getClass(), last);
                f.set(owner, convert(value, f.getType()));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(spec, e);
        }
    }

    static Object convert(Object v, Class<?> type) {
        if (!(v instanceof Number)) return v;
        Number n = (Number) v;
        if (type == byte.class) return n.byteValue();
        if (type == short.class) return n.shortValue();
        if (type == long.class) return n.longValue();
        return type == int.class ? (Object) n.intValue() : v;
    }

    /** Calls a static method "Class.method" (private ones too) chosen by name and argument count. */
    public static Object call(String spec, Object... args) {
        String[] p = spec.split("\\.");
        if (p[1].equals("new")) {
            try {
                for (java.lang.reflect.Constructor<?> c : cls(p[0]).getDeclaredConstructors()) {
                    if (c.getParameterCount() == args.length) return c.newInstance(args);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(spec, e);
            }
        }
        return run(cls(p[0]), null, p[1], args);
    }

    /** Calls an instance method (public or not) chosen by name and argument count. */
    public static Object invoke(Object target, String name, Object... args) {
        return run(target.getClass(), target, name, args);
    }

    /** Finds the method by name and argument count in the class or its superclasses and calls it. */
    static Object run(Class<?> start, Object target, String name, Object[] args) {
        for (Class<?> k = start; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    Object[] a = args.clone();
                    for (int j = 0; j < a.length; j++) a[j] = convert(a[j], m.getParameterTypes()[j]);
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, a);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw new AssertionError(name + " threw " + e.getCause(), e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(name, e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + start.getName() + "." + name + "/" + args.length);
    }

    /**
     * Calls keyPressed or keyReleased on the Display's current Canvas, as the phone does, between
     * two frames (so that no frame sees half of it).
     */
    static void canvasKey(String which, int code) {
        between(() -> {
            try {
                Object display = cls("javax.microedition.lcdui.Display").getMethod("getDisplay", cls("javax.microedition.midlet.MIDlet")).invoke(null, midlet());
                Object canvas = display.getClass().getMethod("getCurrent").invoke(display);
                canvas.getClass().getMethod(which, int.class).invoke(canvas, code);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Waits until the game has drawn n more frames. */
    public static void frames(int n) {
        int f0 = i("GameState.frameCount");
        long end = System.currentTimeMillis() + 5000 + 200L * n;
        while (i("GameState.frameCount") - f0 < n && System.currentTimeMillis() < end) sleep(5);
    }

    /** The game's button index (GameState.keyState) for a key code, as GameState.mapKeyToButton maps it. */
    static int button(int code) {
        switch (code) {
            case RSOFT: return 8;
            case LSOFT: return 9;
            case 35: return 11;
            case 42: return 10;
            case 48: return 14;
            case K1: case 55: return 5;
            case UP: return 1;
            case K3: case 57: return 6;
            case LEFT: return 3;
            case FIRE: return 7;
            case RIGHT: return 4;
            case DOWN: return 2;
            default: return 0;
        }
    }

    /**
     * Presses a key once the screen takes keys (menus ignore keys while they slide in, scrollPos
     * >= 0), and waits until a frame has latched the press (GameState.keysPrev; the soft keys,
     * which each frame releases by itself, until the frame has consumed keyState). A press that a
     * screen change cleared before any frame latched it is pressed again.
     */
    static void press(int code) {
        until(() -> i("GameState.scrollPos") < 0, 3000);
        int b = button(code);
        boolean soft = code == LSOFT || code == RSOFT;
        for (int attempt = 0; attempt < 3; attempt++) {
            canvasKey("keyPressed", code);
            int f0 = i("GameState.frameCount");
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                int now = i("GameState.keyState." + b), latched = i("GameState.keysPrev." + b);
                if (soft ? now <= 0 : latched > 0) return;
                if (now == 0 && i("GameState.frameCount") - f0 >= 2) break; // cleared unseen: press again
                sleep(1);
            }
        }
    }

    /** Releases a key and waits until the game has acted on the release (the frame after the one that latched it). */
    static void release(int code) {
        int b = button(code);
        canvasKey("keyReleased", code);
        until(() -> i("GameState.keyState." + b) == 0, 5000);
        frames(2);
    }

    /** Presses and releases each key, each seen by the game. */
    public static void key(int... codes) {
        for (int c : codes) {
            press(c);
            release(c);
        }
    }

    /** Holds a key down for ms milliseconds. */
    public static void hold(int code, long ms) {
        press(code);
        sleep(ms);
        release(code);
    }

    /** Holds a key down until cond holds (at most ms milliseconds); returns whether it did. */
    public static boolean holdUntil(int code, BooleanSupplier cond, long ms) {
        press(code);
        boolean ok = until(cond, ms);
        release(code);
        return ok;
    }

    /** Whether a song request is pending or a thread is inside MusicPlayer.playSong (creating or starting a player). */
    static boolean musicBusy() {
        if (b("MusicPlayer.requested")) return true;
        for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : st) {
                if (e.getClassName().equals("MusicPlayer") && e.getMethodName().equals("playSong")) return true;
            }
        }
        return false;
    }

    /** Waits until the music has settled: no request pending and no player being created or started (50 ms in a row). */
    public static void musicSettled(long ms) {
        check("the music thread settles", () -> {
            for (int k = 0; k < 10; k++) {
                if (musicBusy()) return false;
                sleep(5);
            }
            return true;
        }, ms);
    }

    /** Whether the game's player is playing (Player.STARTED) the song id. */
    public static boolean songPlaying(int id) {
        Object p = get("GameState.player");
        try {
            return p != null && i("GameState.playingId") == id && (Integer) invoke(p, "getState") == 400;
        } catch (AssertionError e) {
            return false; // closed meanwhile
        }
    }

    public static boolean until(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            sleep(10);
        }
        return true;
    }

    public static int screen() {
        return i("GameState.screen");
    }

    /** Waits for a state and fails with the state the game is in if it does not come. */
    public static void waitScreen(int state, long ms) {
        if (!until(() -> screen() == state, ms)) fail("expected state " + state + " but the game is in state " + screen());
    }

    /** The distinct states the game passes through until it reaches target (sampled every millisecond). */
    public static java.util.List<Integer> statesUntil(int target, long ms) {
        java.util.List<Integer> seen = new java.util.ArrayList<>();
        long end = System.currentTimeMillis() + ms;
        for (int s = -2; s != target; sleep(1)) {
            if (System.currentTimeMillis() > end) fail("state " + target + " not reached; seen " + seen);
            int now = screen();
            if (now != s) seen.add(s = now);
        }
        return seen;
    }

    /** Runs r on the game's event thread between two frames and waits for it. */
    public static void between(Runnable r) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Throwable[] err = new Throwable[1];
        Runnable job = () -> {
            try {
                r.run();
            } catch (Throwable t) {
                err[0] = t;
            } finally {
                done.countDown();
            }
        };
        try {
            Object display = cls("javax.microedition.lcdui.Display").getMethod("getDisplay", cls("javax.microedition.midlet.MIDlet")).invoke(null, midlet());
            display.getClass().getMethod("callSerially", Runnable.class).invoke(display, job);
            if (!done.await(5, java.util.concurrent.TimeUnit.SECONDS)) fail("the event thread did not run the job");
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        if (err[0] != null) throw new AssertionError(err[0]);
    }

    /**
     * Moves the player's car forward along the track by n segments, in steps short enough for the
     * game to follow (as if it had driven there).
     */
    public static void drive(int n) {
        drive(n, () -> { });
    }

    /** As drive(n), calling each after every step. */
    public static void drive(int n, Runnable each) {
        while (n > 0) {
            int step = Math.min(n, 8);
            between(() -> {
                int len = i("GameState.trackLength");
                set("GameState.playerRacer.trackIndex", (i("GameState.playerRacer.trackIndex") + step) % len);
            });
            frames(3);
            each.run();
            n -= step;
        }
    }

    /** Stops the game loop after the current frame, so that the test thread alone uses the static state. */
    public static void freeze() {
        set("GameState.quitting", true);
        sleep(300);
    }

    /** The record the game keeps in its record store (the MIDlet's only store, record 1), or null. */
    public static byte[] record() {
        try {
            Class<?> rs = cls("javax.microedition.rms.RecordStore");
            String[] names = (String[]) rs.getMethod("listRecordStores").invoke(null);
            if (names == null) return null;
            Object store = rs.getMethod("openRecordStore", String.class, boolean.class).invoke(null, names[0], false);
            try {
                int n = (Integer) rs.getMethod("getNumRecords").invoke(store);
                return n == 0 ? null : (byte[]) rs.getMethod("getRecord", int.class).invoke(store, 1);
            } finally {
                rs.getMethod("closeRecordStore").invoke(store);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void check(String what, BooleanSupplier cond, long ms) {
        assertTrue(what, until(cond, ms));
    }
}
