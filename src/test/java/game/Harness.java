package game;

import java.io.*;
import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.jar.*;
import java.util.stream.Stream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.log.*;

/**
 * Runs a MIDlet jar in this JVM under MicroEmulator's headless front end ({@link Headless}), in its
 * default instrumenting MIDlet class loader, so {@code "".getClass().getResourceAsStream} reads the
 * jar. The MIDlet's classes exist only in that loader: reach them by name ({@link #cls},
 * {@link #getStatic}, {@link #callStatic}, {@link #get}, {@link #call}).
 *
 * <p>MicroEmulator keeps its state in statics, so one MIDlet runs at a time per JVM; {@link #start}
 * closes the previous one. Every start gets a new class loader, so the game's statics start afresh.
 */
public final class Harness implements AutoCloseable {
    // Key codes of MicroEmulator's default device. Only SELECT has the game action FIRE and only
    // UP/DOWN/LEFT/RIGHT have direction actions: getGameAction(50..56) is 0 there.
    public static final int NUM2 = 50, NUM4 = 52, NUM5 = 53, NUM6 = 54, NUM8 = 56;
    /**
     * Negative device key codes; the numeric keys are their character codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final long TIMEOUT_MS = 10_000;

    /**
     * The one running MIDlet; record files failures against it.
     */
    private static Harness running;
    private static File gameJar;
    static { // A MIDlet thread that dies of an exception fails the waits at once, rather than by timeout
        Logger.addAppender(e -> { // MIDletThread logs what ends a game thread, and swallows it
            // Errors, and the message MIDletThread uses for a game thread that ended by an
            // exception.
            if (e.getThrowable() != null && (e.getLevel() == LoggingEvent.ERROR || "MIDletThread throws".equals(e.getMessage())))
                record(e.getThrowable());
        });
        // Kept and chained to, so other handlers still run.
        Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler(); // e.g. keyPressed throwing
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { // ends the event thread
            record(e);
            if (next != null) next.uncaughtException(t, e);
            else { System.err.print("Exception in thread \"" + t.getName() + "\" "); e.printStackTrace(); }
        });
    }

    private static void record(Throwable e) {
        Harness h = running;
        // Only the first failure is kept; later ones are dropped.
        if (h != null && h.failure == null) h.failure = e;
    }

    public final MIDlet midlet;
    public final ClassLoader loader;
    private final DisplayAccess display;
    private final Display lcd;
    private final Set<Thread> threadsBefore;
    /**
     * Written by MIDlet threads, read by the test thread.
     */
    private volatile Throwable failure;

    /** The game under test: target/classes (classes and resources) zipped once, with target/game.jad as its manifest. */
    public static synchronized File gameJar() throws IOException {
        // Built once per JVM and reused by every start.
        if (gameJar == null)
            try (InputStream jad = new FileInputStream(System.getProperty("midlet.jad", "target/game.jad"))) {
                gameJar = jarOf(new File(System.getProperty("midlet.classes", "target/classes")), new Manifest(jad));
            }
        return gameJar;
    }

    /** Zips a classes directory into a temporary jar with the given MIDlet manifest. */
    public static File jarOf(File classesDir, Manifest mf) throws IOException {
        // Set before the jar is written, so the manifest carries the JAD's attributes plus this.
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        File jar = File.createTempFile("midlet-", ".jar");
        jar.deleteOnExit();
        Path root = classesDir.toPath();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
             Stream<Path> files = Files.walk(root)) {
            // Sorted so the entries come in the same order on every build.
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                // Jar entry names use '/' on every platform.
                String entry = root.relativize(p).toString().replace(File.separatorChar, '/');
                // JarOutputStream has already written mf under this name; a second entry would be
                // a duplicate.
                if (entry.equals("META-INF/MANIFEST.MF")) continue;
                out.putNextEntry(new JarEntry(entry));
                Files.copy(p, out);
            }
        }
        return jar;
    }

    /** Starts the jar's first MIDlet with an in-memory RMS, empty at every start. */
    public static Harness start(File jar) throws Exception {
        return start(jar, null);
    }

    /**
     * Starts the jar's first MIDlet (startApp has run when this returns). rmsDir null: in-memory
     * RMS. Otherwise MicroEmulator's file RMS in rmsDir/suite-NAME/ (standing in for
     * ~/.microemulator), so starts that share rmsDir share saves.
     */
    public static synchronized Harness start(File jar, File rmsDir) throws Exception {
        // One MIDlet per JVM: the previous one is stopped first.
        if (running != null) running.close();
        // Set before MicroEmulator touches AWT.
        System.setProperty("java.awt.headless", "true");
        File home = rmsDir;
        if (home == null) (home = Files.createTempDirectory("microemu-home").toFile()).deleteOnExit();
        // Set through reflection, pointing MicroEmulator's home at the chosen or temporary
        // directory.
        findField(Config.class, "meHome").set(null, home); // ~/.microemulator is never touched
        // Snapshot of the threads now, so close stops only the ones this MIDlet started.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        List<String> args = new ArrayList<>(Arrays.asList("--logCallLocation", "false"));
        if (rmsDir != null) args.addAll(Arrays.asList("--rms", "file")); // Headless's default: memory
        args.add(jar.getAbsolutePath());
        Headless.main(args.toArray(new String[0]));
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Both no MIDlet and one outside a MIDletClassLoader count as a failed start.
        if (m == null || !(m.getClass().getClassLoader() instanceof MIDletClassLoader))
            throw new IllegalStateException("MIDlet in " + jar + " did not start; see MicroEmulator's log above");
        return running = new Harness(m, before);
    }

    private Harness(MIDlet midlet, Set<Thread> threadsBefore) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        this.lcd = display.getDisplay();
        this.threadsBefore = threadsBefore;
        // After 15 reflective calls Java 9+ generates accessor classes that extend these; the MIDlet
        // loader only asks its parent for java.* and javax.*, so without this they fail to load.
        for (String n : new String[] {"MethodAccessorImpl", "ConstructorAccessorImpl", "SerializationConstructorAccessorImpl"})
            ((MIDletClassLoader) loader).disableClassPreporcessing("jdk.internal.reflect." + n);
    }

    // ---- the MIDlet's classes and fields (private and inherited ones too) ----

    public Class<?> cls(String name) throws ClassNotFoundException { return Class.forName(name, true, loader); }
    /**
     * Looks fields up on the MIDlet loader's class, walking superclasses.
     */
    public Object getStatic(String cls, String field) throws Exception { return findField(cls(cls), field).get(null); }
    public void setStatic(String cls, String field, Object v) throws Exception { findField(cls(cls), field).set(null, v); }
    public Object callStatic(String cls, String method, Object... args) throws Exception {
        return findMethod(cls(cls), method, args.length).invoke(null, args);
    }
    /**
     * Looks up on the object's runtime class, so inherited and subclass fields are found.
     */
    public Object get(Object obj, String field) throws Exception { return findField(obj.getClass(), field).get(obj); }
    public Object call(Object obj, String method, Object... args) throws Exception {
        return findMethod(obj.getClass(), method, args.length).invoke(obj, args);
    }

    // ---- display and keys ----

    /** The Displayable the MIDlet's Display shows now. */
    public Displayable current() { return display.getCurrent(); }

    /** Key down on the current Displayable, as a device key; returns once its keyPressed has run. */
    public void press(int keyCode) throws Exception { display.keyPressed(keyCode); sync(); } // also sets getKeyStates()
    public void release(int keyCode) throws Exception { display.keyReleased(keyCode); sync(); }
    /**
     * Each half waits for its event to be handled, so a tap is never lost between them.
     */
    public void tap(int keyCode) throws Exception { press(keyCode); release(keyCode); }

    /** Waits until the display's event thread has handled every event posted before. */
    public void sync() throws Exception { onEventThread(() -> null); }

    /**
     * Runs task on the display's event thread (where keyPressed and paint run) and returns its result;
     * once the MIDlet is destroyed (its event thread stopped) returns null without running it.
     */
    public <T> T onEventThread(Callable<T> task) throws Exception {
        FutureTask<T> result = new FutureTask<>(task);
        // Queued behind every event already posted, which is what makes sync work.
        lcd.callSerially(result);
        for (long end = System.currentTimeMillis() + TIMEOUT_MS; ; ) {
            // Polls every 10 ms, so a destroyed MIDlet or a failure is noticed without waiting out
            // the timeout.
            try { return result.get(10, TimeUnit.MILLISECONDS); }
            catch (ExecutionException e) { throw new Exception("on the event thread", e.getCause()); }
            catch (TimeoutException e) {
                if (destroyed()) return null;
                if (failure != null) throw new AssertionError("MIDlet failed", failure);
                if (System.currentTimeMillis() > end) throw new AssertionError("event thread busy for " + TIMEOUT_MS + " ms");
            }
        }
    }

    // ---- waiting ----

    public interface Condition { boolean test() throws Exception; }

    public void waitUntil(String what, Condition c) throws Exception { waitUntil(what, TIMEOUT_MS, c); }

    /** Polls c every 10 ms from the test thread; fails at once if a MIDlet thread died of an exception. */
    public void waitUntil(String what, long timeoutMs, Condition c) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // An exception from c counts as not yet, is retried, and becomes the cause if time runs
        // out.
        for (Exception last = null; ; Thread.sleep(10)) {
            // Checked on each poll, so a dead MIDlet thread fails the wait at once.
            if (failure != null) throw new AssertionError("MIDlet failed while waiting for " + what, failure);
            try { if (c.test()) return; } catch (Exception e) { last = e; }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what, last);
        }
    }

    /** The first exception a MIDlet thread died of, or null. */
    public Throwable failure() { return failure; }

    /** True once the MIDlet called notifyDestroyed: MicroEmulator shows its launcher, the JVM goes on. */
    public boolean destroyed() { return MIDletBridge.getCurrentMIDlet() != midlet; }

    /**
     * Stops the MIDlet's display and threads and forgets it, so the next start is clean. Its
     * destroyApp is not called (on a stopped display the game's hideNotify hangs in flushGraphics).
     */
    @Override
    @SuppressWarnings("deprecation")
    public synchronized void close() {
        // Cleared first so record stops filing failures against this harness.
        if (running == this) running = null;
        try { ((EventDispatcher) findField(Display.class, "eventDispatcher").get(lcd)).cancel(); } // ends the event thread
        catch (Exception ignored) { }
        boolean log = StdOutAppender.enabled;
        StdOutAppender.enabled = false; // MIDletThread would log every ThreadDeath with its trace
        try {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!(t instanceof MIDletThread) || threadsBefore.contains(t)) continue; // not this MIDlet's
                // Stop it where it waits (sleep, flushGraphics on the cancelled display), not in the
                // middle of I/O: interrupting or stopping a thread that reads a font file breaks the font.
                try {
                    // Waits up to 1 s, 100 polls of 10 ms, for the thread to leave RUNNABLE.
                    for (int i = 0; i < 100 && t.getState() == Thread.State.RUNNABLE; i++) Thread.sleep(10);
                    t.stop(); // works up to Java 19
                    // Bounded so a thread that will not end does not hold up close.
                    t.join(1000);
                } catch (Throwable ignored) { }
            }
        } finally {
            StdOutAppender.enabled = log;
        }
        try { MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet)); } // cancels its Timers
        catch (Throwable ignored) { }
        MIDletBridge.clear(); // else the next start calls this MIDlet's destroyApp
    }

    private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
        // The first match from the subclass up wins, so a shadowing field hides the inherited one.
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (f.getName().equals(name)) { f.setAccessible(true); return f; }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /** By name and argument count: overloads with as many arguments are not told apart. */
    private static Method findMethod(Class<?> c, String name, int argc) throws NoSuchMethodException {
        // Searched from the subclass up, so an override is found before what it overrides.
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == argc) { m.setAccessible(true); return m; }
        throw new NoSuchMethodException(c.getName() + "." + name + " with " + argc + " arguments");
    }
}
