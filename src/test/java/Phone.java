import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MPMIDlet in MicroEmulator without a display and drives it as a player does. The game's
 * classes come from the emulator's own class loader, so their state is read by reflection.
 */
class Phone {
    static final int SELECT = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    final MIDlet midlet;

    static {
        // A file record store under a fresh home lets a second start read what the first wrote.
        try {
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A fresh phone with an empty record store. */
    Phone() throws Exception {
        this("memory");
    }

    /** rms "file" keeps the record store for the next start in this JVM. */
    Phone(final String rms) throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        // The phone closes the previous game first, so it saves into its own record store, and
        // its game loop stops before another record store comes up.
        if (before != null) {
            if (MIDletBridge.getMIDletContext(before) != null) {
                MIDletBridge.getMIDletAccess(before).destroyApp(true);
                MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(before));
            }
            Field paused = findField(Class.forName("GameScreen", true, before.getClass().getClassLoader()), "paused");
            paused.setAccessible(true);
            paused.set(null, Boolean.TRUE);
            Thread.sleep(300);
        }
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", rms, "MPMIDlet"});
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 20000;
        while ((MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before) && System.currentTimeMillis() < end) Thread.sleep(50);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    String screenName() {
        Displayable d = screen();
        return d == null ? null : d.getClass().getName();
    }

    void keys(int... codes) throws Exception {
        for (int code : codes) key(code);
    }

    /** Presses and releases a key, then waits until the display has taken any new screen. */
    void key(int code) throws Exception {
        hold(code);
        if (!destroyed()) call("keyReleased", code);
    }

    /** Presses a key and keeps it down. */
    void hold(int code) throws Exception {
        call("keyPressed", code);
        if (destroyed()) return;
        settle();
        Thread.sleep(100);
    }

    /** Waits until the display has handled every event posted so far. */
    private void settle() throws Exception {
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        for (int i = 0; i < 100 && !done[0]; i++) Thread.sleep(20);
    }

    /** Presses a key that pauses the game, then waits until its loop has stopped, so the boards hold still. */
    void pause(int code) throws Exception {
        Thread loop = (Thread) get("GameScreen", "thread");
        key(code);
        loop.join(10000);
        if (loop.isAlive()) throw new IllegalStateException("the game loop did not stop");
    }

    /**
     * Pauses, fills a board in two colours that alternate in both directions, so no landing
     * matches and no pair has room, and resumes.
     */
    void fill(String board) throws Exception {
        pause(SELECT);
        byte[][] cells = (byte[][]) get("TetrisGame", board);
        for (int c = 0; c < cells.length; c++)
            for (int r = 0; r < cells[c].length; r++) cells[c][r] = (byte) ((c + r) % 2 + 1);
        key(SELECT);
    }

    private void call(String method, int code) throws Exception {
        Displayable shown = screen();
        Method m = findMethod(shown.getClass(), method);
        m.setAccessible(true);
        m.invoke(shown, new Object[] {Integer.valueOf(code)});
    }

    Object get(String className, String field) throws Exception {
        Field f = findField(Class.forName(className, true, midlet.getClass().getClassLoader()), field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A field of the screen on display. */
    Object own(String field) throws Exception {
        Field f = findField(screen().getClass(), field);
        f.setAccessible(true);
        return f.get(screen());
    }

    void set(String className, String field, Object value) throws Exception {
        Field f = findField(Class.forName(className, true, midlet.getClass().getClassLoader()), field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Another screen comes up for a moment, as an incoming call would. */
    void hideAndShow() throws Exception {
        Displayable game = screen();
        show(new javax.microedition.lcdui.Form("call"));
        show(game);
    }

    /** Sets a screen, then waits until it is shown and the one before has been told it is hidden. */
    private void show(Displayable next) throws Exception {
        Display.getDisplay(midlet).setCurrent(next);
        for (int i = 0; i < 250 && screen() != next; i++) Thread.sleep(20);
        settle();
    }

    boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    boolean waitFor(String screenClass, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!screenClass.equals(screenName()) && System.currentTimeMillis() < end) Thread.sleep(50);
        return screenClass.equals(screenName());
    }

    private static Method findMethod(Class c, String name) {
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == 1) return m;
        throw new IllegalArgumentException(name);
    }

    static Field findField(Class c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) return f;
        throw new NoSuchFieldException(name);
    }
}
