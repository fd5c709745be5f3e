/*
 * Boots the phone once with demo and up-sell properties, then runs three tests in name order that
 * share the static Level l. The first checks that the main menu's extra entries open their URLs.
 * The second checks that a demo screen comes before play and that one stage can be finished. The
 * third checks that leaving the second stage ends play with a demo screen that opens the demo URL
 * and then backs out to the main menu.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** Jobs 19 (demo build, its two-stage limit) and 20 (extra menu entry opening a URL), in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest extends Phone {
    static final String DEMO = "http://demo.example/buy", MORE = "http://more.example/";
    static Level l;

    @BeforeClass
    public static void boot() throws Exception {
        // Properties are passed to start as "key: value" strings; both URL values are what opens
        // later matches against.
        start("ms-demoMode: 2", "ms-demoUrl: " + DEMO, "ms-upSell: 2", "ms-upSellUrl: " + MORE);
        toMainMenu();
    }

    /**
     * Waits up to 3 seconds for a recorded URL and removes the oldest, so each call consumes
     * exactly one request and later calls only see newer ones.
     */
    static void opens(String url) throws Exception {
        waitFor(() -> urls.size() > 0, 3000);
        assertTrue(urls.toString(), urls.remove(0).endsWith(url));
    }

    @Test
    public void a_job19_job20_mainMenuEntriesForDemoAndExtraOpenTheirUrls() throws Exception {
        assertEquals(Arrays.asList(text(227), text(221), text(222), text(5)),
                Arrays.asList(GameScreen.main_menu.items).subList(0, 4));
        // Same instance, so choosing text(4) in the next test picks this row.
        assertSame(text(221), text(4));
        choose(text(222));
        opens(MORE);
        choose(text(227));
        opens(DEMO);
        assertSame(GameScreen.main_menu, GameScreen.activeMenu);
    }

    @Test
    public void b_job19_demoScreenBeforePlayThenAStage() throws Exception {
        choose(text(4));
        waitFor(() -> GameScreen.activeMode == 30, 5000);
        // demoMenu is private, so it is read reflectively; its text is the two strings joined by a
        // space.
        assertEquals(text(221) + " " + text(226), says((MenuScreen) get(GameScreen.class, "demoMenu")));
        press(SELECT);
        waitFor(() -> level() != null && level().state == 5 && GameScreen.activeMode == 100, 5000);
        l = level();
        // Pages through the opening cutscene until its text is done or the level leaves state 5.
        while(l.state == 5 && !l.cutsceneText.done)
            press(SELECT);
        onMap(l);
        // Typed digits must leave the map state unchanged.
        keys("13971397");
        frames(3);
        assertEquals("no debug codes in the demo", 1, l.state);
        assertFalse(l.doneFlags[0][0]);
        enterStage(l);
        walkRight(l, 5000);
        waitFor(() -> l.state == 1 && GameScreen.activeMode == 10, 8000);
        // Exactly one stage has been finished at this point.
        assertEquals(1, l.demoPresses);
        press(SELECT);
        waitFor(() -> GameScreen.lastDialog != null && GameScreen.activeMenu == GameScreen.lastDialog, 8000);
        choose(text(31));
        onMap(l);
    }

    @Test
    public void c_job19_playStopsAfterTheSecondStage() throws Exception {
        // Relies on l and the map position left by the previous test, which the fixed method order
        // guarantees.
        enterStage(l);
        walkRight(l, 5000);
        waitFor(() -> GameScreen.activeMode == 30, 8000);
        assertNull(level());
        assertFalse("the second stage is not completed", l.doneFlags[0][1]);
        assertEquals(text(228) + " " + text(224), says((MenuScreen) get(GameScreen.class, "demoMenu")));
        press(SELECT);
        opens(DEMO);
        press(BACK);
        shows(GameScreen.main_menu);
    }
}
