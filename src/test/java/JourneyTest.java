/*
 * Plays one game from a new game to the credits across thirteen tests whose names fix their order,
 * so each test starts where the previous one left the game. Static fields carry state between
 * them: the Level, the starting stage node, the shop node, that stage's record index and what was
 * saved before the reload. Navigation goes through Phone's key presses and waits, and every check
 * reads the game's own fields, menus and record store. The last test reads the printed media log
 * that all the earlier play produced.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * One game played in this order: new game (2), map (3), pause menu (10), a stage completed at its
 * door (6), saved (8), the shop (7), map codes (17), a lost level (5), a level played (4, 15, 17),
 * quit (10), loaded (9), the ending and credits (18), and the media calls all that made (16).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JourneyTest extends Phone {
    /**
     * l is replaced after the reload in t11; rec is nodeStage of the start node and indexes the
     * per-stage arrays; savedLabel and savedNode are taken in t07 and compared after the load.
     */
    static Level l;
    static int stage, shop, rec, savedNode;
    static String savedLabel;

    @BeforeClass
    public static void boot() throws Exception {
        start();
        toMainMenu();
    }

    /** Moves the map cursor to node n with the arrow keys. */
    static void goTo(int n) throws Exception {
        // Each press moves along the axis with the larger distance, and ties go vertical: dx 30,
        // dy -10 presses RIGHT. Six presses at most, then the assertion fails if node n was not
        // reached.
        for(int i = 0; i < 6 && l.currentNode != n; i++) {
            int dx = l.nodeX[n] - l.nodeX[l.currentNode], dy = l.nodeY[n] - l.nodeY[l.currentNode];
            press(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
        }
        assertEquals(n, l.currentNode);
    }

    static String slotText(int slot) {
        // Gives the text stored at lockCosts[rec][slot], which enterStage must return when that
        // slot is entered.
        return GameScreen.getText(l.lockCosts[rec][slot]);
    }

    static void pause(String... items) throws Exception {
        press(BACK);
        shows(GameScreen.pause_menu);
        // The first comparison checks content with a readable message, and the loop then requires
        // the very same String objects.
        assertEquals(Arrays.asList(items), Arrays.asList(GameScreen.pause_menu.items));
        for(int i = 0; i < items.length; i++)
            assertSame(items[i], GameScreen.pause_menu.items[i]);
    }

    @Test
    public void t01_job02_newGamePlaysTheIntroThenShowsTheMap() throws Exception {
        choose(text(4));
        // State 5 is the cutscene; select is pressed only once cutsceneTime reaches 1200, after
        // which the text must be done.
        waitFor(() -> level() != null && level().state == 5, 5000);
        l = level();
        assertEquals(0, l.cutsceneId);
        assertNotNull("cutscene0.png", l.cutsceneFrame);
        assertEquals(text(51), says(l.cutsceneText));
        waitFor(() -> l.cutsceneTime == 1200, 8000);
        press(SELECT);
        assertTrue(l.cutsceneText.done);
        onMap(l);
        assertNull(l.cutsceneText);
        // The last node of type 1 is taken as the shop; the node the cursor starts on must be type
        // 0.
        for(int i = 0; i < l.nodeType.length; i++)
            if(l.nodeType[i] == 1)
                shop = i;
        stage = l.currentNode;
        rec = l.nodeStage[stage];
        assertEquals(0, l.nodeType[stage]);
    }

    @Test
    public void t02_job03_job10_mapCursorStageDialogAndPauseMenu() throws Exception {
        assertFalse("the shop is hidden", l.nodeCleared[shop]);
        press(RIGHT);
        frames(2);
        assertEquals("the cursor only moves to shown nodes", stage, l.currentNode);
        press(FIRE);
        shows(l.stageDialog);
        assertEquals(slotText(0), says(l.stageDialog));
        press(BACK);
        // Back dismisses the stage dialog and returns to mode 100 with state 1, not into the
        // stage.
        waitFor(() -> GameScreen.activeMode == 100, 8000);
        assertNull(l.stageDialog);
        assertEquals(1, l.state);

        // On the map the pause menu has five items; inside a level (t10) text(10) is absent.
        pause(text(11), text(10), text(6), text(7), text(2));
        choose(text(11));
        waitFor(() -> GameScreen.activeMenu.parent == GameScreen.pause_menu, 8000);
        assertEquals(text(11) + " " + GameScreen.getText(l.nodeNameIds[stage]), says(GameScreen.activeMenu));
        press(BACK);
        // The first back closes the info dialog and the second closes the pause menu, which is
        // then set to null.
        press(BACK);
        waitFor(() -> GameScreen.activeMode == 100 && GameScreen.pause_menu == null, 8000);
    }

    @Test
    public void t03_job06_theDoorCompletesTheStage() throws Exception {
        assertEquals(slotText(0), enterStage(l));
        walkRight(l, 5000);
        waitFor(() -> l.state == 1 && GameScreen.activeMode == 10, 8000);
        int reward = l.rewards[rec][0];
        assertTrue(says(GameScreen.activeMenu).startsWith(text(36) + " " + GameScreen.getFormattedText(37, "" + reward)));
        // Money starts at 500 here, since nothing has been bought yet, so it must equal 500 plus
        // slot 0's reward.
        assertEquals(500 + reward, l.money);
        // Each grant is {upgrade index, level}, and clearing the slot sets that upgrade's level 0
        // entry to the granted level.
        for(byte[] grant : l.stageLines[rec][0])
            assertEquals(grant[1], l.upgradeLevels[grant[0]][0]);
        assertTrue(l.doneFlags[rec][0]);
        assertTrue("the next slot opens", l.unlocked[rec][1] && !l.doneFlags[rec][1]);
        press(SELECT);
        waitFor(() -> l.enemyIndex == 0, 8000);
        // Right after enemyIndex reaches 0 the shop is still hidden; it is only cleared by the
        // time the next dialog (title text 12) is active.
        assertFalse("one reveal a second", l.nodeCleared[shop]);
        waitFor(() -> GameScreen.lastDialog != null && GameScreen.activeMenu == GameScreen.lastDialog, 8000);
        assertTrue(l.nodeCleared[shop]);
        assertEquals(text(12), get(GameScreen.lastDialog, "title"));
    }

    @Test
    public void t04_job08_theSavePromptSavesToASlot() throws Exception {
        choose(text(30));
        MenuScreen slots = GameScreen.saveMenu;
        shows(slots);
        assertEquals(Arrays.asList(text(19), text(19), text(19)), Arrays.asList(slots.labels[0]));
        press(SELECT);
        waitFor(() -> GameScreen.activeMenu.returnMenu == slots, 8000);
        assertEquals(text(13), says(GameScreen.activeMenu));
        int done = 0, all = 0;
        for(boolean[] d : l.doneFlags)
            for(boolean b : d) {
                all++;
                done += b ? 1 : 0;
            }
        // The percent uses integer division: 1 of 12 done flags gives 8.
        assertEquals(Arrays.asList(GameScreen.getFormattedText(20, "" + done * 100 / all), GameScreen.getText(l.nodeNameIds[l.currentNode]), "$ " + l.money),
                Arrays.asList(slots.labels[0][0], slots.labels[1][0], slots.labels[2][0]));
        // Record id 2 holds byte 7, the percent byte, the node name id as a short, money as an
        // int, then a zero byte; record id 3 begins with money.
        DataInputStream in = data(record(1));
        assertEquals(7, in.read());
        assertEquals(done * 100 / all, in.read());
        assertEquals(l.nodeNameIds[l.currentNode], in.readShort());
        assertEquals(l.money, in.readInt());
        assertEquals(0, in.read());
        assertEquals(l.money, data(record(2)).readInt());
        press(SELECT);
        shows(slots);
        press(BACK);
        waitFor(() -> GameScreen.activeMode == 100 && l.state == 1, 8000);
    }

    /**
     * expectText 0 means the shop must not build a new title menu at all; otherwise the new title
     * must read that text and money must match.
     */
    void buy(int expectText, int money) throws Exception {
        MenuScreen before = l.shopTitle;
        press(SELECT);
        if(expectText == 0)
            assertSame("a repeated rejected purchase does nothing", before, l.shopTitle);
        else
            assertEquals(text(expectText), says(l.shopTitle));
        assertEquals(money, l.money);
    }

    @Test
    public void t05_job07_theShopSellsByMoneyAndRank() throws Exception {
        goTo(shop);
        press(FIRE);
        waitFor(() -> l.state == 4, 8000);
        assertEquals(GameScreen.getText(l.choiceOptions[l.nodeStage[shop]][0]), says(l.shopTitle));
        assertEquals(Arrays.asList(text(70), text(71)), Arrays.asList(l.shopMenus[0].items));
        int m = l.money;
        buy(217, m);
        press(DOWN);
        buy(215, m -= l.upgradeCosts[0][1]);
        assertEquals(1, l.upgradeLevels[0][0]);
        press(UP);
        buy(217, m);
        press(RIGHT);
        buy(215, m -= l.upgradeCosts[1][0]);
        assertEquals(0, l.upgradeLevels[1][0]);
        press(RIGHT);
        press(DOWN);
        assertTrue(m < l.upgradeCosts[2][1]);
        buy(216, m);
        buy(0, m);
        assertEquals(0, l.upgradeLevels[2][0]);
        press(RIGHT);
        assertEquals("right wraps", 0, l.currentUpgrade);
        press(LEFT);
        assertEquals("left wraps", 2, l.currentUpgrade);
        press(BACK);
        waitFor(() -> l.state == 1, 8000);
    }

    @Test
    public void t06_job17_mapCodeAddsMoney() throws Exception {
        int m = l.money;
        // On the map this digit sequence adds exactly 10000 money and leaves the map in state 1.
        keys("24862486");
        waitFor(() -> l.money == m + 10000, 8000);
        assertEquals(1, l.state);
    }

    @Test
    public void t07_job08_savingOverASlotAsksFirst() throws Exception {
        pause(text(11), text(10), text(6), text(7), text(2));
        choose(text(10));
        MenuScreen slots = GameScreen.saveMenu;
        shows(slots);
        savedLabel = slots.labels[0][0];
        savedNode = l.currentNode;
        press(SELECT);
        shows(GameScreen.overwriteMenu);
        assertEquals(text(21), get(GameScreen.activeMenu, "title"));
        // The overwrite prompt preselects index 1; UP moves to index 0, and BACK there must still
        // leave the record unwritten.
        assertEquals(1, GameScreen.activeMenu.selectedIndex);
        int before = data(record(2)).readInt();
        press(UP);
        press(BACK);
        shows(slots);
        assertEquals("back on Yes keeps the slot", before, data(record(2)).readInt());
        press(SELECT);
        shows(GameScreen.overwriteMenu);
        choose(text(30));
        waitFor(() -> GameScreen.activeMenu.returnMenu == slots, 8000);
        assertEquals(l.money, data(record(2)).readInt());
        assertEquals("$ " + l.money, slots.labels[2][0]);
        press(SELECT);
        press(BACK);
        press(BACK);
        waitFor(() -> GameScreen.activeMode == 100 && l.state == 1, 8000);
    }

    @Test
    public void t08_job05_losingALevelRestoresTheUpgradeLevels() throws Exception {
        goTo(stage);
        assertEquals(slotText(1), enterStage(l));
        // Raises upgrade 2 during the level, so the loss has something to undo; upgrade 0 bought
        // earlier must survive.
        l.setUpgradeLevel(2, 1); // as a pickup granting an upgrade does
        Actor p = l.player;
        walkUntil(() -> actor(l, 7) != null && actor(l, 7).getX() - p.getX() < 120);
        // Stands still near the walker until the player's health reaches 0, for up to 30 s.
        waitFor(() -> p.health == 0, 30000);
        waitFor(() -> text(40).equals(l.shopMessage), 8000);
        onMap(l);
        assertEquals("restored", 0, l.upgradeLevels[2][0]);
        assertEquals("bought before the level", 1, l.upgradeLevels[0][0]);
        // Slot 1 stays undone, so t09 enters the same slot again.
        assertFalse(l.doneFlags[rec][1]);
    }

    @Test
    public void t09_job04_job15_job17_playingALevel() throws Exception {
        assertEquals(slotText(1), enterStage(l));
        Actor p = l.player;
        // The companion's power equals level 1 of upgrade 0, bought in t05.
        assertEquals("the bought sword", l.upgradeValues[0][1], Level.companion.power);
        int x = p.getX(), y = p.anim.y;
        press(UP);
        // Waits until the first jump is falling with onScreen false; the second UP must then give
        // upward velocity in mid-air.
        waitFor(() -> p.velY > 0 && !p.onScreen, 8000);
        assertTrue("jumped", p.anim.y < y);
        press(UP);
        frames(1);
        assertTrue("air jump", p.velY < 0);
        waitFor(() -> p.onScreen, 8000);
        assertEquals("back on the floor", y, p.anim.y);

        // Showing another Displayable moves the game to mode 4; it stays there after the canvas
        // returns until key 1 resumes mode 100.
        GameScreen.display.setCurrent(new javax.microedition.lcdui.Form("call"));
        waitFor(() -> GameScreen.activeMode == 4, 8000);
        GameScreen.display.setCurrent(GameScreen.instance);
        frames(3);
        assertEquals(4, GameScreen.activeMode);
        press('1');
        assertEquals(100, GameScreen.activeMode);

        // Inside a level the same digit sequence opens the settings dialog instead of adding
        // money.
        keys("24862486");
        shows(l.settingsDialog);
        int g = p.gravity;
        while(l.settingsDialog.selectedIndex != 0)
            press(UP);
        press(RIGHT);
        assertEquals(g + 1024, p.gravity);
        // Row 0 adds 1024 to gravity and shows it shifted right by 10: 2048 becomes 3072, shown as
        // 3. Gravity is put back afterwards.
        assertEquals(Level.SETTING_NAMES[0] + "  " + (g + 1024 >> 10), l.settingsDialog.items[0]);
        press(BACK);
        waitFor(() -> GameScreen.activeMode == 100, 8000);
        p.gravity = g;

        int money = l.money;
        walkUntil(() -> actor(l, 7) != null && actor(l, 7).getX() - p.getX() < 45);
        assertTrue("walked", p.getX() > x);
        Actor walker = actor(l, 7);
        // Up to 50 fire presses; the kill removes the walker and pays at least 200, and the
        // displayed money then catches up.
        for(int i = 0; i < 50 && walker.health > 0; i++)
            press(FIRE);
        waitFor(() -> !l.actors.contains(walker), 8000);
        assertTrue("paid for the kill", l.money >= money + 200);
        waitFor(() -> l.displayMoney == l.money, 8000);

        GameScreen.instance.keyPressed(LEFT);
        // Holds LEFT until a kind 30 actor is within 25 pixels behind the player, then fires up to
        // 20 times until its spawn slot's state becomes 2.
        waitFor(() -> actor(l, 30) != null && p.getX() - actor(l, 30).getX() < 25, 10000);
        GameScreen.instance.keyReleased(LEFT);
        Actor chest = actor(l, 30);
        for(int i = 0; i < 20 && l.spawnState[chest.slot] != 2; i++)
            press(FIRE);
        assertEquals("broken for good", 2, l.spawnState[chest.slot]);
    }

    @Test
    public void t10_job10_pauseInALevelQuitsAfterConfirming() throws Exception {
        pause(text(11), text(6), text(7), text(2));
        choose(text(11));
        waitFor(() -> GameScreen.activeMenu.parent == GameScreen.pause_menu, 8000);
        assertEquals(text(11) + " " + slotText(1), says(GameScreen.activeMenu));
        press(BACK);
        choose(text(2));
        shows(GameScreen.quitMenu);
        assertEquals(text(14), get(GameScreen.quitMenu, "title"));
        // The quit prompt preselects index 1, and confirming with text(30) drops the level.
        assertEquals(1, GameScreen.quitMenu.selectedIndex);
        choose(text(30));
        shows(GameScreen.main_menu);
        assertNull(level());
    }

    @Test
    public void t11_job09_loadingRestoresTheSavedGame() throws Exception {
        choose(text(5));
        shows(GameScreen.loadMenu);
        assertEquals(savedLabel, GameScreen.loadMenu.labels[0][0]);
        assertEquals(text(19), GameScreen.loadMenu.labels[0][1]);
        press(SELECT);
        waitFor(() -> level() != null && level() != l, 8000);
        l = level();
        onMap(l);
        assertEquals(data(record(2)).readInt(), l.money);
        assertEquals(savedNode, l.currentNode);
        // The upgrade levels come back as saved, including the one bought in the shop.
        assertEquals(Arrays.asList(1, 0, 0, 1), Arrays.asList((int) l.upgradeLevels[0][0], (int) l.upgradeLevels[1][0], (int) l.upgradeLevels[2][0], (int) l.upgradeLevels[3][0]));
        assertTrue(l.nodeCleared[shop] && l.doneFlags[rec][0] && l.unlocked[rec][1]);
    }

    @Test
    public void t12_job18_job17_theLastStagePlaysTheEndingThenCredits() throws Exception {
        goTo(stage);
        // This sequence on the stage node jumps to cutscene 3 with slot 1 still undone.
        keys("13971397");
        waitFor(() -> l.state == 5, 8000);
        assertEquals(3, l.cutsceneId);
        assertTrue(l.doneFlags[rec][0] && !l.doneFlags[rec][1]);
        assertEquals(text(54), says(l.cutsceneText));
        press(SELECT);
        waitFor(() -> l.state == 6, 8000);
        // The credits start with the first line of text 18 and creditsY falls each frame until the
        // main menu returns.
        assertEquals(text(18).split("\n")[0], l.creditLines[0]);
        int y = l.creditsY;
        frames(2);
        assertTrue("scrolls up", l.creditsY < y);
        waitFor(() -> level() == null && GameScreen.activeMenu == GameScreen.main_menu && GameScreen.activeMode == 10, 20000);
    }

    @Test
    public void t13_job16_mediaCallsFollowThePlay() throws Exception {
        // Joining with commas makes each pair such as "load 0,play 0" require the two lines to be
        // printed back to back; release 10 is checked as a whole line.
        String all = String.join(",", log);
        for(String s : new String[] { "load 0,play 0", "load 1,load 5", "play 1", "play 4", "play 5", "play 7", "play 9" })
            assertTrue(s, all.contains(s));
        assertTrue(log.contains("release 10"));
    }
}
