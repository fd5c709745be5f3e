/*
 * Drives the game from boot to the second node of the map, then checks that stage one test at a
 * time through the one Level kept in the static field l. The NAME_ASCENDING order is required
 * because each test continues from the level state the one before it left. t1 enters the stage, t2
 * and t3 set the player down further along, and t4 ends the stage. setDown, readThrough and atSlot
 * are shared helpers that position the player, close speech and find an actor by its spawn slot.
 */
import static org.junit.Assert.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * The second stage (map node 2, 1.map and level1.dat), reached from the map as a player does: its
 * start script, a charger shot dead, the boss arenas woken and closed by ACTOR steps, and the exit.
 * The player is set down before each part, as the level's length would take minutes to walk.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecondLevelTest extends Phone {
    /**
     * Set once in boot and never replaced, so level state carries over from one test to the next.
     */
    static Level l;

    @BeforeClass
    public static void boot() throws Exception {
        start();
        toMainMenu();
        l = toMap();
        keys("13971397");
        // SELECT is pressed only after the map is in state 1 and mode 10 again, which can take up
        // to 8000 ms.
        waitFor(() -> l.state == 1 && GameScreen.activeMode == 10, 8000);
        press(SELECT);
        // The dialog must exist and also be the active menu, otherwise choose could act on some
        // other menu.
        waitFor(() -> GameScreen.lastDialog != null && GameScreen.activeMenu == GameScreen.lastDialog, 10000);
        choose(text(31));
        onMap(l);
        press(DOWN);
        // The DOWN press must land on node 2, because enterStage in the first test enters the
        // current node.
        assertEquals(2, l.currentNode);
    }

    /**
     * Clears both velocities so leftover momentum cannot carry the player away from x. The two
     * frames let the running game loop apply the new position before the caller continues.
     */
    static void setDown(int x) throws Exception {
        l.player.placeAt(x, 240, 0);
        l.player.velX = l.player.velY = 0;
        frames(2);
    }

    /**
     * Each SELECT press moves the speech on. The loop has no time limit and ends only when the
     * level sets speechMenu to null.
     */
    static void readThrough() throws Exception {
        while(l.speechMenu != null)
            press(SELECT);
    }

    /**
     * Searches the live actor list for the actor spawned from the given slot. The waitFor
     * conditions poll it before the actor exists, so it returns null until then.
     */
    static Actor atSlot(int slot) {
        for(int i = 0; i < l.actors.size(); i++)
            if(((Actor) l.actors.elementAt(i)).slot == slot)
                return (Actor) l.actors.elementAt(i);
        return null;
    }

    @Test
    public void t1_theStartScriptLooksAheadThenGivesControlBack() throws Exception {
        // enterStage returns the stage title, and the column count confirms this stage's map was
        // loaded.
        assertEquals(text(66), enterStage(l));
        assertEquals(186, l.mapCols);
        assertFalse("CONTROL off", l.inputEnabled);
        assertTrue("ACTOR 0 marked the gate", l.spawnFlag[18]);
        waitFor(() -> l.speechMenu != null, 8000);
        assertTrue("LOOK moved the camera ahead", l.camX > 300);
        assertEquals(text(80), says(l.speechMenu));
        readThrough();
        // Control returns only after the script has also handed the camera back to the player.
        waitFor(() -> l.inputEnabled && l.cameraTarget == l.player, 5000);
    }

    @Test
    public void t2_aChargerShotDeadSplitsIntoSpinners() throws Exception {
        // Category 1 is given for this test only; the test's last line sets it back to -1, not
        // owned.
        l.setUpgradeLevel(1, 0);
        setDown(1100);
        // The shot is fired only once the slot-12 charger exists and is the level's pendingTarget.
        waitFor(() -> atSlot(12) != null && l.pendingTarget == atSlot(12), 8000);
        Actor charger = atSlot(12);
        // With health 1, a single shot is lethal.
        charger.health = 1;
        press(FIRE);
        // Spawn state 2 is the state the chest in WorldRulesTest also ends in when broken. Those
        // tests show 0 as free and 1 as spawned.
        waitFor(() -> l.spawnState[12] == 2, 3000);
        assertTrue(actor(l, 32) != null);
        l.upgradeLevels[1][0] = -1;
    }

    @Test
    public void t3_bossesWakeAtTheirArenaAndLieDownAtTheNext() throws Exception {
        // The player is set down just before the first arena and walks until a script turns
        // control off.
        setDown(3090);
        walkUntil(() -> !l.inputEnabled);
        Actor giant = atSlot(34);
        waitFor(() -> l.speechMenu != null, 8000);
        assertEquals(text(85), says(l.speechMenu));
        assertSame(giant, l.markedEntity);
        readThrough();
        waitFor(() -> l.inputEnabled, 5000);
        // The boss starts at full health, and a nonzero subState shows the script woke it.
        assertEquals(giant.maxHealth, giant.health);
        assertNotEquals(0, giant.subState);
        giant.health = 1;
        // The player is placed 20 units left of the giant, facing 1, with the giant on one hit
        // point.
        l.player.placeAt(giant.getX() - 20, 240, 0);
        l.player.facing = 1;
        press(FIRE);
        waitFor(() -> giant.health == 0, 3000);
        assertTrue("the beaten boss stays", l.actors.contains(giant));
        assertTrue("and the player is spared", l.player.stunTime > 90000);

        setDown(3490);
        walkUntil(() -> !l.inputEnabled);
        // Entering the second arena ran the script that lays the beaten giant down, putting it in
        // subState 7.
        assertEquals(7, giant.subState);
        Actor knight = atSlot(36);
        waitFor(() -> l.speechMenu != null, 8000);
        assertSame(knight, l.cameraTarget);
        readThrough();
        waitFor(() -> l.inputEnabled, 5000);
        assertEquals(knight.maxHealth, knight.health);
    }

    @Test
    public void t4_theExitCompletesTheStage() throws Exception {
        // Money is read first so the 500 reward can be checked as a difference.
        int money = l.money;
        setDown(4380);
        walkUntil(() -> l.speechMenu != null);
        assertEquals(text(88), says(l.speechMenu));
        readThrough();
        waitFor(() -> l.state == 1 && GameScreen.activeMode == 10, 10000);
        assertEquals(money + 500, l.money);
        assertTrue(l.doneFlags[l.nodeStage[2]][0]);
    }
}
