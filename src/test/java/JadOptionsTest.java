/*
 * Copies the bundled lang.dat into a second table with entry 4 replaced, writes a multi.dat
 * listing two language names and two table file names, then starts the game with three JAD option
 * lines. The tests share that one running game and run in name order. Test a picks the second
 * language from the first menu and checks the replaced entry. Test b opens the extra main menu
 * entry's dialog and leaves it with back. Test c paints a frame offscreen and samples pixels near
 * both bottom corners to find where the select icon is drawn.
 */
import static org.junit.Assert.*;

import java.io.*;

import javax.microedition.lcdui.Image;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** Jobs 21 (language menu), 20 (extra entry as a dialog) and 22 (soft keys on the other side). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JadOptionsTest extends Phone {
    /**
     * dir is the directory holding Phone's class; multi and lang are the two files boot writes
     * there and clean deletes.
     */
    static File dir, multi, lang;

    @BeforeClass
    public static void boot() throws Exception {
        dir = new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/lang.dat"));
        DataOutputStream out = new DataOutputStream(new FileOutputStream(lang = new File(dir, "lang_t.dat")));
        // The table is a count followed by that many UTF strings, and the copy keeps both, so
        // every index still lines up; only index 4 gets the new string.
        int n = in.readInt();
        out.writeInt(n);
        for(int i = 0; i < n; i++) {
            String t = in.readUTF();
            out.writeUTF(i == 4 ? "Neues Spiel" : t);
        }
        out.close();
        // The layout written is a count of 2, then the two display names, then the two file names,
        // in that order.
        out = new DataOutputStream(new FileOutputStream(multi = new File(dir, "multi.dat")));
        out.writeInt(2);
        for(String s : new String[] { "English", "Deutsch", "lang.dat", "lang_t.dat" })
            out.writeUTF(s);
        out.close();
        // start returns once mode 10 is shown without a transition, which here is the language
        // menu rather than the sound prompt.
        start("ms-multiLang: 1", "ms-upSell: 1", "ms-skPos: 1");
    }

    @AfterClass
    public static void clean() {
        multi.delete();
        lang.delete();
    }

    @Test
    public void a_job21_languageMenuLoadsTheChosenTable() throws Exception {
        // No table is loaded yet (screenTexts is null), so text() cannot be used until a language
        // is chosen.
        assertArrayEquals(new String[] { "English", "Deutsch" }, GameScreen.activeMenu.items);
        assertNull(GameScreen.screenTexts);
        choose("Deutsch");
        toMainMenu();
        // Entry 4 of the chosen table is the first main menu item, so the replaced string shows
        // that lang_t.dat was loaded.
        assertEquals("Neues Spiel", GameScreen.main_menu.items[0]);
    }

    @Test
    public void b_job20_extraEntryShowsItsDialog() throws Exception {
        // assertSame requires the very String object from screenTexts at index 222, not just equal
        // text.
        assertSame(text(222), GameScreen.main_menu.items[1]);
        choose(text(222));
        waitFor(() -> GameScreen.activeMenu.parent == GameScreen.main_menu, 3000);
        assertEquals(text(222) + " " + text(223), says(GameScreen.activeMenu));
        press(BACK);
        shows(GameScreen.main_menu);
    }

    @Test
    public void c_job22_softKeysSwapSides() throws Exception {
        Image img = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameScreen.redrawBackground = true;
        GameScreen.instance.paint(img.getGraphics());
        int[] left = new int[1], right = new int[1];
        // Samples the row 6 pixels above the bottom at x 6 and at width minus 8, masking off alpha
        // before comparing RGB.
        int y = GameCanvas.screenHeight - 6;
        img.getRGB(left, 0, 1, 6, y, 1, 1);
        img.getRGB(right, 0, 1, GameCanvas.screenWidth - 8, y, 1, 1);
        assertEquals("select icon on the right", 0x40C040, right[0] & 0xFFFFFF);
        assertNotEquals(0x40C040, left[0] & 0xFFFFFF);
    }
}
