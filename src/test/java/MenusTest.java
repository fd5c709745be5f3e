/*
 * Runs one game from launch to exit through the main menu in name order: the sound prompt and
 * title, then settings, help, about and exit, each test starting at the main menu the previous one
 * left. The settings changed in job11 are what job14 reads back from record id 1 after the MIDlet
 * ends.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** Jobs 1 start, 11 settings, 12 help, 13 about, 14 exit: one game, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends Phone {
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void job01_startAsksForSoundThenTitleThenMainMenu() throws Exception {
        assertEquals(text(29), get(GameScreen.soundMenu, "title"));
        assertSame(GameScreen.soundMenu, GameScreen.activeMenu);
        // The sound prompt preselects index 1, and text(30) at index 0 turns sound on.
        assertEquals("the prompt starts on No", 1, GameScreen.soundMenu.selectedIndex);
        choose(text(30));
        waitFor(() -> GameScreen.activeMode == 2, 5000);
        assertTrue(GameScreen.asoft_sound);
        assertNotNull("title logo", GameScreen.instance.logo);
        press('3');
        shows(GameScreen.main_menu);
        // The main menu items are exactly the six String objects text(4) to text(9).
        for(int i = 0; i < 6; i++)
            assertSame(text(4 + i), GameScreen.main_menu.items[i]);
        assertEquals(6, GameScreen.main_menu.items.length);
    }

    @Test
    public void job11_settingsToggleSoundVolumeAndVibration() throws Exception {
        choose(text(6));
        MenuScreen m = GameScreen.conf_menu;
        shows(m);
        assertEquals(text(23), m.items[0]);
        // Selecting row 0 turns sound off and relabels it from text 23 to text 24.
        press(SELECT);
        assertFalse(GameScreen.asoft_sound);
        assertEquals(text(24), m.items[0]);
        press(DOWN);
        press(RIGHT);
        // action(8) reads the volume: one RIGHT gives 6, nine LEFT presses stop at 1, and the next
        // RIGHT leaves 2, which job14 finds stored.
        assertEquals(6, GameCanvas.action(8));
        assertEquals(text(22) + " 6", m.items[1]);
        for(int i = 0; i < 9; i++)
            press(LEFT);
        assertEquals("volume stops at 1", 1, GameCanvas.action(8));
        press(RIGHT);
        press(DOWN);
        press(SELECT);
        assertFalse(GameScreen.asoft_vibrate);
        assertEquals(text(26), m.items[2]);
        press(BACK);
        shows(GameScreen.main_menu);
    }

    @Test
    public void job12_helpShowsEachTopicWithKeyNames() throws Exception {
        choose(text(7));
        // The help topics live in difficultyMenu; each topic's text is compared with whitespace
        // collapsed and must have every %K replaced.
        MenuScreen topics = GameScreen.difficultyMenu;
        shows(topics);
        String[] want = { text(41), text(42) + text(43), "4 6: walk" };
        for(int i = 0; i < 3; i++) {
            choose(text(15 + i));
            waitFor(() -> GameScreen.activeMenu.parent == topics, 2000);
            String shown = says(GameScreen.activeMenu);
            assertTrue(shown, shown.replaceAll("\\s+", " ").contains(want[i].replaceAll("\\s+", " ").trim()));
            assertFalse(shown, shown.contains("%K"));
            press(BACK);
            shows(topics);
        }
        press(BACK);
        shows(GameScreen.main_menu);
    }

    @Test
    public void job13_aboutShowsNameAndMidletVersion() throws Exception {
        choose(text(8));
        waitFor(() -> GameScreen.activeMenu.parent == GameScreen.main_menu, 2000);
        // The version shown is the MIDlet-Version line Phone.start writes into the JAD.
        assertEquals(text(8) + " " + text(1) + " Version 1.2.3", says(GameScreen.activeMenu));
        press(SELECT);
        shows(GameScreen.main_menu);
    }

    @Test
    public void job14_exitYesEndsTheMidletAndKeepsTheSettings() throws Exception {
        choose(text(9));
        shows(GameScreen.exit_menu);
        assertEquals("No is preselected", 1, GameScreen.exit_menu.selectedIndex);
        // The launcher is read before exit so the wait can see it replaced once the MIDlet has
        // ended.
        Object launcher = get(org.microemu.app.Common.class, "launcher");
        choose(text(30));
        waitFor(() -> !GameScreen.running && get(org.microemu.app.Common.class, "launcher") != launcher, 3000);
        // Record id 1 holds the launch count int, the vibration boolean switched off in job11 and
        // the volume byte.
        DataInputStream in = data(record(0));
        assertEquals("launch count", 1, in.readInt());
        assertFalse("vibration", in.readBoolean());
        assertEquals("volume", 2, in.readByte());
    }
}
