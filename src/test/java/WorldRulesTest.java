/*
 * Checks level and map rules directly on the live Level while the game loop is suspended, so the
 * test itself makes each update or trigger call, mostly with a 40 ms step. Tests run in name
 * order. The a tests work on map data; later tests call inLevel, which enters a stage once. The e
 * tests replace the tile map with small grids from tiles and drop the shared body through them
 * with fall. Most tests set the fields they changed back at the end, so later tests start from the
 * usual values.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * Rules under jobs 4-9 and 17, on the live Level with the game loop held (GameScreen.suspended)
 * so each step is taken here: save data, upgrades (map); camera, spawn points, script steps,
 * animation timing, tile collisions (level; the collision tests lay their own tiles).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldRulesTest extends Phone {
    static Level l;
    /**
     * tileProps rows 0, 1 and 2, matching the characters '#', '=' and '\' in the order tiles looks
     * them up.
     */
    static final byte[] FLOOR = { 0, 0, 0, 1 }, PLATFORM = { 1, 0, 0, 1 }, SLOPE = { 1, 0, 1, 1 };

    @BeforeClass
    public static void boot() throws Exception {
        start();
        toMainMenu();
        l = toMap();
        hold();
    }

    /**
     * The 300 ms sleep gives the game thread time to see the flag and stop stepping before the
     * test touches the level.
     */
    static void hold() throws Exception {
        GameScreen.suspended = true;
        Thread.sleep(300);
    }

    /**
     * State 0 counts as already inside a stage, so the stage is entered only once. The loop must
     * run while enterStage drives it, and is held again afterwards. c2 puts state back to 0 after
     * ending the stage, so later tests still count as inside it.
     */
    static void inLevel() throws Exception {
        if(l.state == 0)
            return;
        GameScreen.suspended = false;
        enterStage(l);
        hold();
    }

    @Test
    public void a1_saveDataAndSlotSummaryRoundTrip() throws Exception {
        // other is any node other than the current one; it carries the map fields whose round trip
        // is checked.
        int stage = l.currentNode, rec = l.nodeStage[stage], other = stage == 0 ? 1 : 0;
        l.money = 1234;
        l.setUpgradeLevel(4, 3);
        l.doneFlags[rec][0] = true;
        l.nodeCleared[other] = true;
        l.nodeStatus[other] = 4;
        l.demoPresses = 1;
        // A shallow clone that keeps the current rows. That is enough because the clearing below
        // replaces row 4 instead of writing into it.
        byte[][] up = l.upgradeLevels.clone();
        byte[] data = l.getSaveData(), summary = l.getSaveSummary();
        // Every saved field is changed before loading, so each assertion below shows the value
        // came from data.
        l.money = 0;
        l.upgradeLevels[4] = new byte[0];
        l.doneFlags[rec][0] = false;
        l.nodeCleared[other] = false;
        l.nodeStatus[other] = 1;
        l.demoPresses = 0;
        l.currentNode = other;
        l.nodeAvailable[stage] = true;
        l.loadSaveData(data);
        assertEquals(1234, l.money);
        assertEquals(1234, l.displayMoney);
        assertTrue(Arrays.deepEquals(up, l.upgradeLevels));
        assertTrue(l.doneFlags[rec][0] && l.nodeCleared[other]);
        assertEquals(4, l.nodeStatus[other]);
        assertEquals(1, l.demoPresses);
        assertEquals(stage, l.currentNode);
        assertFalse("no slot left after slot 0", l.nodeAvailable[stage]);
        // all counts every done flag across the stage records. With one flag set, the first label
        // shows 100 / all in integer division; for example, 40 flags give 2.
        int all = 0;
        for(boolean[] d : l.doneFlags)
            all += d.length;
        // Three slot summaries are passed and only the first holds data; the empty one yields the
        // blank label checked last.
        String[][] labels = (String[][]) call(GameScreen.class, "buildSlotLabels", (Object) new byte[][] { summary, {}, {} });
        assertEquals(Arrays.asList(GameScreen.getFormattedText(20, "" + 100 / all), GameScreen.getText(l.nodeNameIds[stage]), "$ 1234", text(19), ""),
                Arrays.asList(labels[0][0], labels[1][0], labels[2][0], labels[0][1], labels[1][1]));
        // Restores the map fields that the next tests rely on.
        l.doneFlags[rec][0] = false;
        l.nodeAvailable[stage] = true;
    }

    @Test
    public void a2_upgradeLevelsOverwriteThenListsAppend() throws Exception {
        // Category 3 holds one position, which this call overwrites; getStat reads upgradeValues
        // at the new level.
        l.setUpgradeLevel(3, 1);
        assertArrayEquals(new byte[] { 1 }, l.upgradeLevels[3]);
        assertEquals(l.upgradeValues[3][1], l.getStat(3, 0));
        assertEquals("no bonus", -1, l.getBonus(3, 0));
        l.setUpgradeLevel(0, 1);
        assertEquals(l.upgradeEffects[0][1][0], l.getBonus(0, 0));
        // -1 marks the category as not owned, so its stat reads 0. A position past the row's end
        // reads -1.
        l.upgradeLevels[1][0] = -1;
        assertEquals("not owned", 0, l.getStat(1, 0));
        assertEquals("no such position", -1, l.getStat(1, 1));
        // Starting from an empty row, each call to category 4 appends, so the row becomes {2, 5}
        // and lastSlot and lastSlotValue record the latest call.
        l.upgradeLevels[4] = new byte[0];
        l.setUpgradeLevel(4, 2);
        l.setUpgradeLevel(4, 5);
        assertArrayEquals(new byte[] { 2, 5 }, l.upgradeLevels[4]);
        assertEquals(4, l.lastSlot);
        assertEquals(5, l.lastSlotValue);
    }

    @Test
    public void b1_cameraKeepsToTheBoundsAndEases() throws Exception {
        inLevel();
        // Bounds are left, top, right, bottom in 24-unit tiles: columns 2 up to 20 and rows 0 up
        // to 10. Tiles outside the bounds read as side, top or bottom fill, and row 10 is already
        // outside.
        l.setMapBounds(2, 0, 20, 10);
        assertEquals(Level.sideTileId, l.getTile(1, 5));
        assertEquals(Level.topTileId, l.getTile(5, -1));
        assertEquals(Level.bottomTileId, l.getTile(5, 10));
        // Centring on focusX would put camX at 10. The snap (true) clamps it to the left bound, 2
        // * 24 = 48.
        l.focusX = l.worldViewW / 2 + 10;
        l.focusY = 0;
        l.moveCamera(0, true);
        assertEquals(48, l.camX);
        assertEquals(0, l.camY);
        // A far-right focus clamps camX to the right bound minus the view: 48 + 18 * 24 -
        // worldViewW.
        l.focusX = 10000;
        l.moveCamera(0, true);
        assertEquals(48 + 18 * 24 - l.worldViewW, l.camX);
        l.focusX = 0;
        l.moveCamera(0, true);
        // The target camX is 48 + 100. With no speed limit, a 40 ms ease covers a quarter of that,
        // 25.
        l.focusX = 48 + l.worldViewW / 2 + 100;
        l.camSpeedLimit = -1;
        l.moveCamera(40, false);
        assertEquals("a quarter of the way", 48 + 25, l.camX);
        // A limit of 100 per second over 40 ms allows 100 * 40 / 1000 = 4 more.
        l.camSpeedLimit = 100;
        l.moveCamera(40, false);
        assertEquals("at most 100 a second", 48 + 25 + 4, l.camX);
        // A 4-tile area is 96 units wide. When it is narrower than the view, camX is set to centre
        // it.
        l.setMapBounds(0, 0, 4, 4);
        l.moveCamera(0, true);
        assertEquals("narrow bounds are centred", (96 - l.worldViewW) / 2, l.camX);
        l.camSpeedLimit = -1;
        l.setMapBounds(0, 0, l.mapCols, l.mapRows);
    }

    @Test
    public void b2_spawnPointsFireOnceInRangeAndFreeTheirSlotOutOfRange() throws Exception {
        inLevel();
        // The last spawn point is used; its actor type t decides the trigger distance through
        // actorRangeX[t].
        int i = l.spawnX.length - 1, t = l.spawnTypes[i];
        l.spawnState[i] = 0;
        l.pendingAdd.removeAllElements();
        l.viewCenterY = l.spawnY[i];
        // At range + 1 away nothing triggers. One unit closer, at exactly range, the spawn fires.
        l.viewCenterX = l.spawnX[i] - l.actorRangeX[t] - 1;
        call(l, "checkEnemyTriggers");
        assertEquals(0, l.spawnState[i]);
        l.viewCenterX++;
        call(l, "checkEnemyTriggers");
        // A second check while in state 1 must not queue another actor; the loop below fails on a
        // duplicate for the slot.
        call(l, "checkEnemyTriggers");
        assertEquals(1, l.spawnState[i]);
        Actor a = null;
        for(Object o : l.pendingAdd)
            if(((Actor) o).slot == i) {
                assertNull("spawned once", a);
                a = (Actor) o;
            }
        l.pendingAdd.removeAllElements();
        // Moving the view 1000 left puts the actor out of range. Its own update then frees the
        // slot and queues it for removal.
        l.viewCenterX -= 1000;
        a.update(40);
        assertEquals("free to spawn again", 0, l.spawnState[i]);
        assertTrue(l.pendingRemove.contains(a));
    }

    /**
     * Steps e in 40 ms updates until its status is 1 or the frames run out. It returns e so the
     * caller can keep stepping the same event.
     */
    static Event run(Event e, int frames) throws Exception {
        for(int i = 0; i < frames && e.status != 1; i++)
            e.update(40);
        return e;
    }

    @Test
    public void c1_scriptGroupsRunStepsInOrderThenTheirNextGroups() throws Exception {
        inLevel();
        // Two groups, 7 and 8. Group 7's spawn id list names 8, the group run after it.
        l.levelTriggerIds = new int[] { 7, 8 };
        l.levelRepeats = new boolean[2];
        l.levelSpawnIds = new int[][] { { 8 }, {} };
        l.levelSpawnData = new byte[][][] { { { 2, 0 }, { 6, 0, 1, 0, 3, 2 } }, { { 2, 1 } } };
        l.activeSpawns.removeAllElements();
        // Activating group 7 turns control off at once and leaves only the shake step pending.
        l.activateLevelSpawns(7);
        assertFalse("control off at once", l.inputEnabled);
        assertEquals("the shake waits", 1, l.activeSpawns.size());
        // For three updates shakeAmount stays 3 and control stays off. The fourth update ends the
        // shake, and only then does group 8 run and give control back.
        for(int i = 0; i < 3; i++) {
            call(l, "updateSpawns", 40);
            assertEquals(3, l.shakeAmount);
            assertFalse(l.inputEnabled);
        }
        call(l, "updateSpawns", 40);
        assertEquals(0, l.shakeAmount);
        assertTrue("group 8 ran after group 7", l.inputEnabled);
        // With this byte set to 1 the shake no longer blocks the chain: control comes back at once
        // and only the shake remains active.
        l.levelSpawnData[0][1][1] = 1;
        l.activateLevelSpawns(7);
        assertTrue("a background shake lets the chain go on", l.inputEnabled);
        assertEquals(1, l.activeSpawns.size());
    }

    @Test
    public void c2_stepsActOnTheLevel() throws Exception {
        inLevel();
        // This step finishes during construction, already at status 1, and its bounds put the left
        // edge at 2 * 24 = 48.
        assertEquals(1, new Event(new byte[] { 9, 2, 0, 20, 10 }, -1).status);
        assertEquals(48, l.boundsX);
        l.setMapBounds(0, 0, l.mapCols, l.mapRows);
        // camSettled false holds the camera step at status 0 with its focus and speed limit set.
        // lastSlot is cleared so the item step below cannot be satisfied by an earlier
        // setUpgradeLevel; it finishes only after category 4 gets 6.
        l.camSettled = false;
        l.lastSlot = -1;
        Event look = run(new Event(new byte[] { 3, 0, 100, 0, 50, 0, 40 }, -1), 2);
        assertEquals(Arrays.asList(100, 50, 40, 0), Arrays.asList(l.focusX, l.focusY, l.camSpeedLimit, look.status));
        l.camSettled = true;
        assertEquals(1, run(look, 1).status);
        // Returns the camera to the player and clears focusX to -1.
        run(new Event(new byte[] { 4, -1 }, -1), 1);
        assertSame(l.player, l.cameraTarget);
        assertEquals(-1, l.focusX);
        Event item = run(new Event(new byte[] { 8, 4, 6 }, -1), 2);
        assertEquals(0, item.status);
        l.setUpgradeLevel(4, 6);
        assertEquals(1, run(item, 1).status);
        // The speech step opens text 62 with the player marked as speaker. It finishes on the
        // update after the menu is marked done, and that update also clears speechMenu.
        Event say = run(new Event(new byte[] { 5, 0, 62, -1, -1 }, -1), 1);
        assertEquals(GameScreen.getText(62), says(l.speechMenu));
        assertSame(l.player, l.markedEntity);
        l.speechMenu.done = true;
        assertEquals(1, run(say, 1).status);
        assertNull(l.speechMenu);
        // Finds the first spawn point whose actor kind is 30, the chest.
        int chest = 0;
        while(l.actorKinds[l.spawnTypes[chest]] != 30)
            chest++;
        l.spawnState[chest] = 0;
        // The cast to byte keeps the index correct only while it is below 128.
        run(new Event(new byte[] { 7, (byte) chest, 0 }, -1), 1);
        assertEquals("the chest broke", 2, l.spawnState[chest]);
        // This step ends the stage at once, setting state 3 and fade_mode 0; state is then put
        // back to 0 for later tests.
        assertEquals(1, new Event(new byte[] { 1 }, -1).status);
        assertEquals(3, l.state);
        assertEquals(0, GameScreen.fade_mode);
        l.state = 0;
    }

    @Test
    public void c3_wipesCoverThenUncoverInTwelveHundredMs() throws Exception {
        inLevel();
        // A cover wipe lasts 1200 ms. After 29 updates, 1160 ms, it is still running in fadeMode
        // 0. The next updates reach 1200 and finish it.
        Event cover = run(new Event(new byte[] { 12 }, -1), 29);
        assertEquals(0, l.fadeMode);
        assertEquals(1160, l.fadeTime);
        assertEquals(1, run(cover, 2).status);
        assertEquals(1200, l.fadeTime);
        // An uncover wipe is still running in fadeMode 1 after 29 updates. One more update ends it
        // and sets fadeMode to -1.
        Event uncover = run(new Event(new byte[] { 11 }, -1), 29);
        assertEquals(1, l.fadeMode);
        assertEquals(0, uncover.status);
        run(uncover, 1);
        assertEquals(-1, l.fadeMode);
    }

    @Test
    public void d1_animationTimingAndBoxes() throws Exception {
        Animation puff = new Animation("landsmoke");
        // With setFrame(0, 1), d - 1 ms leaves the sequence running and one more ms finishes it.
        int d = puff.getDuration();
        puff.setFrame(0, 1);
        puff.update(d - 1);
        assertFalse(puff.finished);
        // The copy is stepped on its own: it is still unfinished after 100 ms while the original
        // finishes.
        Animation copy = new Animation(puff);
        copy.update(100);
        puff.update(1);
        assertTrue(puff.finished);
        assertFalse("a copy plays on its own", copy.finished);
        puff.setFrame(0, 0);
        assertFalse(puff.finished);
        puff.update(d + 10);
        assertTrue("looping sequences finish too", puff.finished);
        // w, built with true, reports its box in world units: its width is a's width passed
        // through Level.toWorldX.
        Animation a = new Animation("player"), w = new Animation("player", true), b = new Animation(a);
        assertEquals(Level.toWorldX(a.getBoxWidth()), w.getBoxWidth());
        assertEquals(Level.toWorldY(a.getBoxY()), w.offset[1]);
        // Placed exactly one box width to the right, b only touches a; moving it in by one unit on
        // each axis makes the boxes overlap.
        b.setPosition(a.getBoxWidth(), 0);
        assertFalse("edges touching", a.overlaps(b) || b.overlaps(a));
        b.setPosition(a.getBoxWidth() - 1, a.getBoxHeight() - 1);
        assertTrue(a.overlaps(b) && b.overlaps(a));
    }

    /**
     * The body the e tests drop through their grids; tiles builds a new one for each grid.
     */
    static Entity body;

    /** Lays tiles: '#' floor, '=' one-way platform, '\' slope down to the right, '.' empty. */
    static void tiles(String... rows) throws Exception {
        // Every row must be as long as the first. Each character becomes its index in "#=\.", so
        // '.' becomes 3, the id set as emptyTileId.
        int cols = rows[0].length();
        Level.emptyTileId = 3;
        Level.topTileId = 4;
        Level.sideTileId = 5;
        Level.bottomTileId = 6;
        l.tileProps = new byte[][] { FLOOR, PLATFORM, SLOPE, Level.solidDef, Level.sideDef, Level.topDef, Level.bottomDef };
        l.tileMap = new byte[cols * rows.length];
        for(int r = 0; r < rows.length; r++)
            for(int c = 0; c < cols; c++)
                l.tileMap[r * cols + c] = (byte) "#=\\.".indexOf(rows[r].charAt(c));
        l.mapCols = cols;
        l.mapRows = rows.length;
        // Each row is 24 units high; for example, LEVEL's 11 rows give 264.
        l.mapHeight = rows.length * 24;
        l.setMapBounds(0, 0, cols, rows.length);
        // A fresh list, so the only entities that can be stood on are those a test adds.
        l.activeEntities = new Vector();
        l.cutscene = false;
        // Speeds and gravity are shifted left by 10, like the << 10 values below; 393216 is 384 <<
        // 10. animState 7 sets the bits later tests clear: without 2 the body drops through
        // platforms, and with 6 it passes walls.
        body = new Entity(new Animation("player", true), (byte) 7);
        body.gravity = 393216;
        body.animState = 7;
    }

    /**
     * Places the body's bottom at (x, bottom), steps it frames times at 40 ms, and returns where
     * its bottom ends.
     */
    static int fall(int x, int bottom, int frames) {
        body.placeAt(x, bottom, 0);
        for(int i = 0; i < frames; i++)
            body.update(40);
        return body.anim.getBottom();
    }

    /**
     * The platform row 6 has its top at 6 * 24 = 144, and the floor row 10 has its top at 240.
     */
    static final String[] LEVEL = { "..........", "..........", "..........", "..........", "..........", "..........", "==========",
            "..........", "..........", "..........", "##########" };

    @Test
    public void e1_platformsHoldFromAboveOnlyAndCanBeDroppedThrough() throws Exception {
        inLevel();
        tiles(LEVEL);
        assertEquals("lands on the platform", 144, fall(60, 100, 30));
        assertTrue(body.onScreen);
        body.animState &= ~2;
        assertEquals("drops through, the floor holds", 240, fall(60, 144, 30));
        body.animState |= 2;
        // A jump at -400 << 10 from the floor rises past the platform's top, then lands on it
        // coming down.
        body.velY = -400 << 10;
        int top = 240;
        for(int i = 0; i < 60; i++) {
            body.update(40);
            top = Math.min(top, body.anim.getBottom());
        }
        assertTrue("jumped up through it", top < 144);
        assertEquals(144, body.anim.getBottom());
    }

    @Test
    public void e2_solidTilesStopTheBodySidewaysAndFromBelow() throws Exception {
        inLevel();
        tiles("##########", "..........", "..........", "..........", "......#...", "..#...#...", "..#...#...", "##########");
        // One frame settles the body on the floor, whose top is 7 * 24 = 168, before it is pushed
        // sideways.
        fall(100, 168, 1);
        body.velX = body.speedX = 200 << 10;
        fall(100, 168, 10);
        // Moving right, it stops against the column-6 wall, whose left side is 144, so its right
        // edge is 143 and velX is zeroed.
        assertEquals(6 * 24 - 1, body.anim.getRight());
        assertEquals(0, body.velX);
        body.velX = body.speedX = -200 << 10;
        fall(100, 168, 10);
        // Moving left, it stops against the column-2 wall, whose right side is 3 * 24 = 72.
        assertEquals(3 * 24, body.anim.getLeft());
        body.animState = 6;
        body.velX = body.speedX = 200 << 10;
        fall(100, 168, 10);
        assertTrue("no horizontal collision", body.anim.getRight() > 7 * 24);
        body.animState = 7;
        body.velX = body.speedX = 0;
        body.velY = -400 << 10;
        // Moving up from bottom 80, the body meets the row-0 ceiling, whose underside is at 24.
        fall(36, 80, 2);
        assertEquals("stopped under the ceiling", 24, body.anim.getTop());
    }

    @Test
    public void e3_slopesAndActorsAreStoodOn() throws Exception {
        inLevel();
        tiles("..........", "..........", ".....\\....", "##########");
        // The slope tile is column 5 of row 2, starting at x 120 with top 48.
        assertEquals("y = x - 120 + 48 at the left edge", 132 - 120 + 48, fall(132 + 9, 20, 20));
        assertEquals(1, body.slopeValue);
        // Previous position equal to current means the lift has not moved yet; added to
        // activeEntities, it can be stood on.
        Actor lift = new Actor(new Animation("player", true), (byte) -1, (byte) 7, true, null, false, 200, 72, 0);
        lift.prevX = lift.posX;
        lift.prevY = lift.posY;
        l.activeEntities.addElement(lift);
        assertEquals("on the actor", 42, fall(200, 10, 10));
        assertTrue(body.collidedWithOther);
        // posX is in shifted units, so moving it 10 << 10 carries the standing body 10 in the same
        // update.
        lift.posX += 10 << 10;
        int x = body.anim.x;
        body.update(40);
        assertEquals("carried along", x + 10, body.anim.x);
    }

    @Test
    public void e4_cutscenesFreezeHitBoxesAndEffectsEnd() throws Exception {
        inLevel();
        tiles(LEVEL);
        Entity hit = new Entity(new Animation("player", true), (byte) 4), puff = new Entity(new Animation("landsmoke", true), (byte) 7);
        hit.placeAt(60, 60, 0);
        hit.velX = 100 << 10;
        // While cutscene is set, this kind-4 entity does not move. Once it is cleared, 100 per
        // second over 40 ms moves it 4.
        l.cutscene = true;
        hit.update(40);
        assertEquals(60, hit.anim.x);
        l.cutscene = false;
        hit.update(40);
        assertEquals(64, hit.anim.x);
        // An effect is queued for removal only when its animation ends; one ms short of the
        // duration it stays.
        puff.effect = true;
        l.pendingRemove.removeAllElements();
        puff.update(puff.anim.getDuration() - 1);
        assertFalse(l.pendingRemove.contains(puff));
        puff.update(1);
        assertTrue(l.pendingRemove.contains(puff));
        // A timeout of 50 survives one 40 ms update and runs out on the second, which queues the
        // entity for removal.
        hit.timeout = 50;
        hit.update(40);
        assertFalse(l.pendingRemove.contains(hit));
        hit.update(40);
        assertTrue(l.pendingRemove.contains(hit));
    }

    @Test
    public void e5_aPickupOfACategoryNotHeldIsShownOff() throws Exception {
        inLevel();
        tiles(LEVEL);
        // The held value is put back in finally, so category 1 is restored even if onHit throws.
        byte held = l.upgradeLevels[1][0];
        l.upgradeLevels[1][0] = -1;
        Actor item = new Actor(new Animation("player", true), (byte) 13, (byte) 2, true, new byte[] { -1, 0, 0, 0, 1, 0, -1 }, false, 60, 100, 0);
        try {
            // With category 1 not owned, touching the item sets its subState to 1 and starts a
            // cutscene with control off; the test clears both flags afterwards.
            l.player.onHit(item);
        } finally {
            l.upgradeLevels[1][0] = held;
        }
        assertEquals(1, item.subState);
        assertTrue(l.cutscene && !l.inputEnabled);
        l.cutscene = false;
        l.inputEnabled = true;
    }
}
