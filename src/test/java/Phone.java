import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * The game started in MicroEmulator without a window (in-memory record store), played through
 * the canvas, read back from the game's own state. One start per JVM (the game is static).
 */
public class Phone {
    public static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', SELECT = -6, BACK = -7;
    /** Lines the game printed (its media calls: "load n", "play n", "release n"). */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** URLs the MIDlet asked the platform to open. */
    public static final List<String> urls = Collections.synchronizedList(new ArrayList<String>());

    /** Starts GameMidlet; props are JAD lines "name: value". Returns at the sound prompt. */
    public static void start(String... props) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Writer w = new FileWriter(jad);
        w.write("MIDlet-1: Game,,GameMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: T\nMIDlet-Version: 1.2.3\n");
        for(String p : props)
            w.write(p + "\n");
        w.close();
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            StringBuilder line = new StringBuilder();
            public void write(int b) {
                out.write(b);
                if(b != '\n')
                    line.append((char) b);
                else { log.add(line.toString()); line.setLength(0); }
            }
        }, true));
        Message.addListener((level, title, text, t) -> { if(text != null && text.contains("URL")) urls.add(text); });
        Headless.main(new String[] { "--appclassloader", "system", "GameMidlet", "--propertiesjad", jad.getPath() });
        waitFor(() -> GameScreen.activeMode == 10 && !GameScreen.transitioning, 10000);
    }

    public static void waitFor(Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while(!cond.call()) {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out; mode " + GameScreen.activeMode + ", menu " + get(GameScreen.activeMenu, "title"));
            Thread.sleep(5);
        }
    }

    /** Waits n game frames. */
    public static void frames(int n) throws Exception {
        int end = GameScreen.frame_id + n;
        waitFor(() -> GameScreen.frame_id >= end || !GameScreen.running, 5000);
    }

    /** Presses and releases a key; waits until the game took it, at most two frames. */
    public static void press(int code) throws Exception {
        int end = GameScreen.frame_id + 2;
        GameScreen.instance.keyPressed(code);
        GameScreen.instance.keyReleased(code);
        waitFor(() -> GameScreen.keysPressed == 0 || GameScreen.frame_id >= end, 5000);
        frames(1);
    }

    public static void keys(String s) throws Exception {
        for(char c : s.toCharArray())
            press(c);
    }

    public static String text(int id) {
        return GameScreen.screenTexts[id];
    }

    /** Selects the row showing text in the active list menu. */
    public static void choose(String text) throws Exception {
        MenuScreen m = GameScreen.activeMenu;
        int i = Arrays.asList(m.items).indexOf(text);
        if(i < 0)
            throw new AssertionError(text + " not in " + Arrays.toString(m.items));
        while(m.selectedIndex != i)
            press(m.selectedIndex < i ? DOWN : UP);
        press(SELECT);
    }

    /** Waits for menu m to be shown. */
    public static void shows(MenuScreen m) throws Exception {
        waitFor(() -> m != null && GameScreen.activeMenu == m && GameScreen.activeMode == 10, 10000);
    }

    /** A menu's title (if any) and wrapped text, joined by spaces. */
    public static String says(MenuScreen m) throws Exception {
        Object title = get(m, "title");
        StringBuilder b = new StringBuilder(title == null ? "" : title + " ");
        String[] lines = (String[]) get(m, "lines");
        for(int i = 0; lines != null && i < lines.length; i++)
            b.append(lines[i]).append(' ');
        return b.toString().trim();
    }

    public static Object get(Object o, String name) throws Exception {
        if(o == null)
            return null;
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    /** Calls a method, private or not, by name and argument count. */
    public static Object call(Object o, String name, Object... args) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for(Method m : c.getDeclaredMethods())
            if(m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(o instanceof Class ? null : o, args);
                } catch(InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        throw new NoSuchMethodException(name);
    }

    public static Level level() throws Exception {
        return (Level) get(GameScreen.instance, "level");
    }

    /** Sound prompt Yes, splash, title, any key: the main menu. */
    public static void toMainMenu() throws Exception {
        shows(GameScreen.soundMenu);
        choose(text(30));
        waitFor(() -> GameScreen.activeMode == 2, 10000);
        press(FIRE);
        shows(GameScreen.main_menu);
    }

    /** New game, the intro read to its end: the world map. */
    public static Level toMap() throws Exception {
        choose(text(4));
        if(GameScreen.demoEnabled()) {
            waitFor(() -> GameScreen.activeMode == 30, 10000);
            press(SELECT);
        }
        waitFor(() -> level() != null && level().state == 5 && GameScreen.activeMode == 100, 10000);
        Level l = level();
        while(l.state == 5 && !l.cutsceneText.done)
            press(SELECT);
        onMap(l);
        return l;
    }

    public static void onMap(Level l) throws Exception {
        waitFor(() -> l.state == 1 && GameScreen.activeMode == 100 && !GameScreen.transitioning, 10000);
    }

    /** Fire on the current stage node, select in its dialog, the loading screen; returns the opening text read through. */
    public static String enterStage(Level l) throws Exception {
        press(FIRE);
        shows(l.stageDialog);
        press(SELECT);
        waitFor(() -> GameScreen.awaitingKey, 10000);
        press(FIRE);
        waitFor(() -> l.state == 0 && l.speechMenu != null && GameScreen.activeMode == 100 && !GameScreen.transitioning, 10000);
        String said = says(l.speechMenu);
        while(l.speechMenu != null)
            press(SELECT);
        return said;
    }

    public static Actor actor(Level l, int kind) {
        for(int i = 0; l.actors != null && i < l.actors.size(); i++)
            if(((Actor) l.actors.elementAt(i)).kind == kind)
                return (Actor) l.actors.elementAt(i);
        return null;
    }

    /** Holds right until cond holds. */
    public static void walkUntil(Callable<Boolean> cond) throws Exception {
        GameScreen.instance.keyPressed(RIGHT);
        try {
            waitFor(cond, 10000);
        } finally {
            GameScreen.instance.keyReleased(RIGHT);
        }
    }

    /** Holds right until the player reaches x or the level ends, jumping over walkers. */
    public static void walkRight(Level l, int x) throws Exception {
        GameScreen.instance.keyPressed(RIGHT);
        try {
            long end = System.currentTimeMillis() + 30000;
            while(l.state == 0 && l.player != null && l.player.getX() < x && System.currentTimeMillis() < end) {
                Actor p = l.player, w = actor(l, 7);
                if(w != null && p.onScreen && w.getX() > p.getX() && w.getX() - p.getX() < 60)
                    press(UP);
                Thread.sleep(10);
            }
        } finally {
            GameScreen.instance.keyReleased(RIGHT);
        }
    }

    /** Record index i (record id i + 1) of the store "SW". */
    public static byte[] record(int i) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("SW", false);
        try {
            return rs.getRecord(i + 1);
        } finally {
            rs.closeRecordStore();
        }
    }

    public static DataInputStream data(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }
}
