/*
 * Boots to the main menu once, then checks GameScreen helpers directly: the save record layout,
 * text markers, line wrapping, pak lookup and MenuScreen key reporting. Static state that a test
 * replaces, such as screenTexts, is put back in a finally block. Private methods and fields are
 * reached reflectively through call and get.
 */
import static org.junit.Assert.*;

import java.util.*;

import javax.microedition.rms.RecordStore;

import org.junit.*;

/** Rules under jobs 1, 8, 9, 11, 12 and every menu: record store, texts, wrapping, pak, menu keys. */
public class GameScreenRulesTest extends Phone {
    @BeforeClass
    public static void boot() throws Exception {
        start();
        toMainMenu();
    }

    @Test
    public void recordStoreKeepsIndexIInRecordIdIPlusOne() throws Exception {
        // Three slot summaries, the middle one empty.
        GameScreen.slotSummaries = new byte[][] { { 1, 2, 3 }, {}, { 9 } };
        // Index 1 is stored in record id 2, so an empty record id 1 is created in front of it.
        assertTrue(GameScreen.instance.saveRecord(1));
        RecordStore rs = RecordStore.openRecordStore("SW", false);
        assertEquals("index 0 padded", 2, rs.getNumRecords());
        rs.closeRecordStore();
        assertNull("empty", record(0));
        // Each summary is written as its length byte followed by its bytes: 3,1,2,3 then 0 then
        // 1,9.
        assertArrayEquals(new byte[] { 3, 1, 2, 3, 0, 1, 9 }, record(1));
        GameScreen.slotSummaries = new byte[3][0];
        // Loading record 1 fills slotSummaries back from those length-prefixed bytes.
        call(GameScreen.instance, "loadRecord", 1);
        assertArrayEquals(new byte[] { 1, 2, 3 }, GameScreen.slotSummaries[0]);
        assertArrayEquals(new byte[] { 9 }, GameScreen.slotSummaries[2]);

        GameScreen.asoft_vibrate = false;
        GameCanvas.action(4, 7);
        assertTrue(GameScreen.instance.saveRecord(0));
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 7 }, record(0));
        GameScreen.asoft_vibrate = true;
        // These values are changed after saving, so the asserts below prove that loading restores
        // the saved ones.
        GameCanvas.action(4, 3);
        call(GameScreen.instance, "loadRecord", 0);
        assertFalse(GameScreen.asoft_vibrate);
        assertEquals(7, GameCanvas.action(8));
    }

    @Test
    public void textMarkersFillInOrderAndKeyNamesOnlyWhenAsked() throws Exception {
        String[] saved = GameScreen.screenTexts, t = saved.clone();
        // %U markers are filled in order of appearance; getFormattedText fills only the first, and
        // the second stays as written.
        t[34] = "a %U b %U";
        t[35] = "%K0 or %K7, %K0";
        GameScreen.screenTexts = t;
        try {
            assertEquals("a x b %U", GameScreen.getFormattedText(34, "x"));
            assertEquals("a x b y", call(GameScreen.class, "getTextWithArgs", 34, new String[] { "x", "y" }));
            // getText leaves %K markers alone; getTextKeyed with true replaced the first two
            // markers and kept the last %K0.
            assertEquals("%K0 or %K7, %K0", GameScreen.getText(35));
            assertEquals("2 or right soft key, %K0", call(GameScreen.class, "getTextKeyed", 35, true));
            assertEquals("No text: " + t.length, GameScreen.getText(t.length));
        } finally {
            GameScreen.screenTexts = saved;
        }
    }

    /**
     * Checks for more than one line and that each line fits the width in font 3. Joining the lines
     * with joiner must give s back: a space where the break fell between words, and nothing where
     * a word or unspaced text was split.
     */
    static void wraps(String s, int w, String joiner) throws Exception {
        String[] lines = GameScreen.wrapText(s, w, 3);
        assertTrue(lines.length > 1);
        for(String line : lines)
            assertTrue(line, FontRenderer.measure(3, line) <= w);
        assertEquals(s, String.join(joiner, lines));
    }

    @Test
    public void wrappingKeepsLinesInsideTheWidth() throws Exception {
        String s = "Travel the world map and spend your money on better gear";
        wraps(s, 60, " ");
        // A width one pixel short of "Travel the world" moves "world" to the next line.
        assertEquals("Travel the", GameScreen.wrapText(s, FontRenderer.measure(3, "Travel the world") - 1, 3)[0]);
        wraps("Supercalifragilisticexpialidocious", 40, "");
        // Unspaced text with room for only two characters per line.
        wraps("\u65e5\u672c\u8a9e\u65e5\u672c\u8a9e\u65e5\u672c\u8a9e", FontRenderer.measure(3, "\u65e5\u672c") + 1, "");
        // A newline forces a break even when the width would fit everything.
        assertArrayEquals(new String[] { "ab", "cd" }, GameScreen.wrapText("ab\ncd", 1000, 3));
    }

    @Test
    public void pakEntriesAreFoundByIdAndByName() throws Exception {
        byte[] keys = GameScreen.getResourceData(65549), box = GameScreen.getResourceByName("lozenge.png");
        assertEquals("PNG", new String(keys, 1, 3));
        assertEquals("PNG", new String(box, 1, 3));
        // The name's hashCode finds the id; its upper 16 bits are the pak number, here 1.
        int id = GameScreen.findResourceId("lozenge.png".hashCode());
        assertEquals(1, id >> 16);
        assertSame(box, GameScreen.getResourceData(id));
        assertNull(GameScreen.getResourceByName("missing.png"));
        assertNull(GameScreen.getResourceData(-1));
        assertEquals("pak 0: a loose .res file without its header", "RIFF", new String(GameScreen.getResourceData(7), 0, 4));
    }

    @Test
    public void menusReportSelectBackLeftAndRight() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        MenuScreen m = MenuScreen.create("T", new String[] { "a", "b", "c" }, 176, 220, 0, true);
        m.listener = (menu, i, key) -> got.add(i + ":" + key);
        // Only row 1 reports left and right; parent lets back close the menu.
        m.enabled[1] = true;
        m.parent = GameScreen.main_menu;
        GameScreen.setActiveMenu(m);
        press(UP);
        assertEquals("wraps", 2, m.selectedIndex);
        press(SELECT);
        press(FIRE);
        press(LEFT);
        press(DOWN);
        press(DOWN);
        press(LEFT);
        press(RIGHT);
        press(BACK);
        // Trace: SELECT and FIRE on row 2 both report 64; LEFT on row 2 is dropped because it is
        // not enabled; DOWN twice wraps to row 1; LEFT, RIGHT and BACK there report 4, 8 and 128.
        assertEquals(Arrays.asList("2:64", "2:64", "1:4", "1:8", "1:128"), got);
        shows(GameScreen.main_menu);

        got.clear();
        String text = "one";
        MenuScreen box;
        // Grows the text by one word until it wraps to more lines than the box shows, so select
        // has to page before it closes.
        do
            box = MenuScreen.createWithImage(null, null, text += " two", 60, 40, 0, true);
        while(((String[]) get(box, "lines")).length <= (Integer) get(box, "visible"));
        box.listener = m.listener;
        box.parent = GameScreen.main_menu;
        GameScreen.setActiveMenu(box);
        while(got.isEmpty()) {
            assertFalse(box.done);
            press(SELECT);
        }
        assertTrue(box.done);
        // Paging clamps top to lines.length - visible, which is 1 because the loop stopped at the
        // first text one line too long.
        assertEquals("the last line was shown", 1, get(box, "top"));
        assertEquals("only the last page reports", Arrays.asList("0:64"), got);
        assertEquals(text, says(box));
        // Select on the last page closed the box back to its parent.
        shows(GameScreen.main_menu);
    }
}
