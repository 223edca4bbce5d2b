import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.RunnerScheduler;
import org.junit.runners.model.Statement;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.ui.Message;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.log.StdOutAppender;

import standin.StandIn;

/**
 * Boots GameMIDlet in MicroEmulator without a window, in-process, against the stand-in servers
 * on free loopback ports, and drives it as a user does: keys, soft keys, form fields, commands.
 *
 * A test class runs with {@code @RunWith(Emu.Fresh.class)}: each test method then runs in a class
 * loader of its own, which loads MicroEmulator and the game's classes afresh (so no static of one
 * run reaches the next), instruments the game's classes as MicroEmulator's MIDlet class loader
 * does, and serves first the folder holding the test's Channels.bin, then the class path. The
 * test's code sees the game's classes directly. The methods of a class run side by side.
 */
public final class Emu {
    /** Seconds a wait lasts before the test fails. */
    static final int TIMEOUT = 40;
    private static Emu last;

    public final StandIn server;
    public final GameMIDlet midlet;
    /** What the device showed the user besides the MIDlet's screens (e.g. a URL it was asked to open). */
    public static final List<String> messages = new CopyOnWriteArrayList<String>();
    /** Errors the MIDlet's code caught or died of, newest last. */
    public static final List<String> errors = new CopyOnWriteArrayList<String>();
    private final DisplayAccess display;

    private Emu(StandIn server, GameMIDlet midlet) {
        this.server = server;
        this.midlet = midlet;
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the stand-in, writes its Channels.bin first on the class path and boots the MIDlet. */
    public static Emu boot() throws IOException {
        return boot(0);
    }

    /** The same with Channels.bin naming another login server, if loginPort is not 0. */
    public static Emu boot(int loginPort) throws IOException {
        File dir = new File(((URLClassLoader) Emu.class.getClassLoader()).getURLs()[0].getPath());
        StandIn server = StandIn.start(0, 0);
        StandIn.writeChannels(dir, loginPort != 0 ? loginPort : server.loginPort());
        Message.addListener((level, title, text, e) -> messages.add(text));
        Logger.addAppender(event -> {
            if (event.getLevel() == LoggingEvent.ERROR) {
                errors.add(event.getMessage() + (event.getThrowable() == null ? "" : ": " + event.getThrowable()));
            }
        });
        Headless.main(new String[] {Boolean.getBoolean("emu.log") ? "--headless" : "--quiet",
                "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
        if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
            server.stop();
            fail("GameMIDlet did not start: " + errors);
        }
        last = new Emu(server, (GameMIDlet) MIDletBridge.getCurrentMIDlet());
        return last;
    }

    /** Boots and goes, as a first-time user, through the splash (sound off) to the music prompt. */
    public static LoginScreen bootToLogin() throws IOException {
        return bootToLogin(0);
    }

    public static LoginScreen bootToLogin(int loginPort) throws IOException {
        return bootToLogin(loginPort, -7);
    }

    /**
     * The same with the splash's key for sound (-6 on, -7 off). The music prompt that follows goes
     * on by itself 40 frames after the screen is made, as fire does; a loaded machine can take that
     * long to show it, so its count starts again here, as any key there restarts it.
     */
    public static LoginScreen bootToLogin(int loginPort, int soundKey) throws IOException {
        Emu emu = boot(loginPort);
        emu.until(() -> emu.screen() instanceof GameCanvas2 && get(emu.screen(), "stage").equals((byte) 1));
        emu.key(soundKey);
        emu.until(() -> emu.screen() instanceof LoginScreen);
        LoginScreen s = (LoginScreen) emu.screen();
        try {
            WorldTest.set(s, "dialogDone", false);
            WorldTest.set(s, "dialogTicks", 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return s;
    }

    /**
     * The one path to the world: logs in as a stand-in account (FrontEndTest.serverList), chooses
     * the server, creates the role "Aria" and enters scene 1.
     */
    public static GameScreen toWorld() throws IOException {
        FrontEndTest.serverList();
        WorldTest.create();
        return (GameScreen) last.screen();
    }

    /**
     * In the world (or back in it), page 0, the in-game menu ('#' turns the hotbar to its second
     * row, whose key 1 opens it), and its row with this label key chosen: up or down, the shorter
     * way round, then fire. Gives the screen.
     */
    public static GameScreen menuRow(GameScreen g, int key) {
        Emu emu = last;
        emu.until(() -> emu.screen() == g && (g.gameState.actionFlag == 10 || g.gameState.actionFlag == 11));
        if (g.gameState.firstRow) {
            emu.key('#');
        }
        emu.key('1');
        emu.until(() -> g.screenMode == 0 && g.menu2 != null);
        short[] rows = get(GameScreen.class, "MENU_ROWS");
        int index = 0;
        while (rows[index] != key) {
            index++;
        }
        int around = rows.length + 1 - index;
        for (int i = 0; i < Math.min(index, around); i++) {
            emu.key(index <= around ? -2 : -1);
        }
        emu.key(-5);
        return g;
    }

    /** The last boot of this test. */
    public static Emu emu() {
        return last;
    }

    /** The Displayable shown. */
    public Displayable screen() {
        return display.getCurrent();
    }

    /**
     * Presses and releases each key in turn, holding it long enough for a game tick to see it (the
     * login screen acts on a key only while it is held: on a slow tick, until its loop took it).
     */
    public void key(int... codes) {
        for (int code : codes) {
            display.keyPressed(code);
            pause(260);
            Displayable shown;
            for (int i = 0; i < 100 && (shown = screen()) instanceof LoginScreen && get(shown, "pendingKey").equals(code); i++) {
                pause(20);
            }
            display.keyReleased(code);
            pause(140);
        }
    }

    /** Holds the key down until the condition holds (fails after TIMEOUT seconds), then lets it go. */
    public void hold(int code, BooleanSupplier condition) {
        display.keyPressed(code);
        try {
            until(condition);
        } finally {
            display.keyReleased(code);
            pause(140);
        }
    }

    /** Waits until the condition holds; fails after TIMEOUT seconds. */
    public void until(BooleanSupplier condition) {
        until(TIMEOUT, condition);
    }

    public void until(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out on " + screen() + (errors.isEmpty() ? "" : ", errors " + errors));
            }
            pause(50);
        }
    }

    /** Whether the MIDlet has ended (the emulator went back to its launcher). */
    public boolean exited() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Types the texts into the text fields of the form shown, in their order. */
    public void fill(String... texts) {
        Form form = (Form) screen();
        for (int i = 0, t = 0; i < form.size() && t < texts.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(texts[t++]);
            }
        }
    }

    /** Chooses the command of this type (Command.OK, Command.CANCEL, ...) of the screen shown. */
    public void command(int type) {
        Displayable shown = screen();
        Vector<?> commands = call(shown, Displayable.class, "getCommands");
        for (Object c : commands) {
            if (((Command) c).getCommandType() == type) {
                display.commandAction((Command) c, shown);
                return;
            }
        }
        fail("no command of type " + type + " on " + shown);
    }

    /** The value of a field of the object (a static one if the object is a Class). */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(Object o, Class<?> c, String name) {
        try {
            Method m = c.getDeclaredMethod(name);
            m.setAccessible(true);
            return (T) m.invoke(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the last boot of this loader: the MIDlet's threads go with the loader, the stand-in here. */
    public static void end() {
        if (last != null) {
            last.server.stop();
        }
    }

    /** Runs each test method in a fresh loader (see the class comment), the methods side by side. */
    public static final class Fresh extends BlockJUnit4ClassRunner {
        public Fresh(Class<?> c) throws InitializationError {
            super(c);
            System.setProperty("java.awt.headless", "true");
            StdOutAppender.enabled = Boolean.getBoolean("emu.log");
            final ExecutorService pool = Executors.newFixedThreadPool(Integer.getInteger("emu.parallel", 10));
            setScheduler(new RunnerScheduler() {
                public void schedule(Runnable child) {
                    pool.submit(child);
                }

                public void finished() {
                    pool.shutdown();
                    try {
                        pool.awaitTermination(1, TimeUnit.HOURS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
        }

        @Override
        protected Statement methodBlock(final FrameworkMethod method) {
            return new Statement() {
                public void evaluate() throws Throwable {
                    File dir = Files.createTempDirectory("emu").toFile();
                    Loader loader = new Loader(dir);
                    loader.loadClass(MIDletResourceLoader.class.getName()).getField("classLoader").set(null, loader);
                    loader.loadClass(StdOutAppender.class.getName()).getField("enabled").set(null, Boolean.getBoolean("emu.log"));
                    Thread self = Thread.currentThread();
                    ClassLoader old = self.getContextClassLoader();
                    self.setContextClassLoader(loader);
                    try {
                        Class<?> c = loader.loadClass(getTestClass().getName());
                        new Inner(c).block(c.getMethod(method.getName())).evaluate();
                    } finally {
                        loader.loadClass(Emu.class.getName()).getMethod("end").invoke(null);
                        self.setContextClassLoader(old);
                        // AWT's image fetchers serve every test at once: stopping one would leave
                        // another test's image undecoded, its wait without end.
                        for (Thread t : Thread.getAllStackTraces().keySet()) {
                            if (t != self && t.getContextClassLoader() == loader && !t.getName().startsWith("Image Fetcher")) {
                                stop(t);
                            }
                        }
                        new File(dir, "Channels.bin").delete();
                        dir.delete();
                    }
                }
            };
        }

        @SuppressWarnings("deprecation")
        private static void stop(Thread t) {
            // A thread that ends frees its buffers through the JDK's Cleaner, which ends the whole
            // VM if a ThreadDeath reaches it there.
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("jdk.internal.ref.Cleaner")
                        || e.getClassName().equals("java.lang.Thread") && e.getMethodName().equals("exit")) {
                    return;
                }
            }
            try {
                t.stop();
            } catch (Throwable e) {
                t.interrupt();
            }
        }
    }

    static final class Inner extends BlockJUnit4ClassRunner {
        Inner(Class<?> c) throws InitializationError {
            super(c);
        }

        Statement block(Method m) {
            return methodBlock(new FrameworkMethod(m));
        }
    }

    /** Child-first loader; the game's own classes are instrumented as MicroEmulator's loader does. */
    static final class Loader extends URLClassLoader {
        private static final String APP = Emu.class.getResource("/GameMIDlet.class").toString()
                .replace("GameMIDlet.class", "");

        Loader(File first) throws IOException {
            super(urls(first), Emu.class.getClassLoader());
        }

        private static URL[] urls(File first) throws IOException {
            String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
            URL[] urls = new URL[path.length + 1];
            urls[0] = first.toURI().toURL();
            for (int i = 0; i < path.length; i++) {
                urls[i + 1] = new File(path[i]).toURI().toURL();
            }
            return urls;
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> c = findLoadedClass(name);
            if (c == null && !name.matches("(java|org\\.junit|junit|org\\.hamcrest)\\..*|Emu\\$(Fresh|Inner|Loader).*")) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    // not ours: the parent's
                }
            }
            return c != null ? c : super.loadClass(name, resolve);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            URL url = findResource(name.replace('.', '/') + ".class");
            if (name.indexOf('.') >= 0 || url == null || !url.toString().startsWith(APP)) {
                return super.findClass(name);
            }
            InstrumentationConfig config = new InstrumentationConfig();
            config.setEnhanceThreadCreation(true);
            try {
                byte[] code = ClassPreprocessor.instrument(url.openStream(), config);
                return defineClass(name, code, 0, code.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        @Override
        public URL getResource(String name) {
            URL url = findResource(name);
            return url != null ? url : super.getResource(name);
        }
    }
}
