/*
 * Runs one game session as a state machine that the host drives by calling update and paint once
 * per frame. The states are a world map of linked nodes, side-scrolling levels loaded from map and
 * data resources, an upgrade shop, cutscenes and scrolling credits. The constructor loads shared
 * fonts and HUD art, then shows the map or, after a win, a cutscene. Choosing a stage on the map
 * unloads the map and calls enterLevel; once a level is exiting and its fade completes, it is
 * unloaded and completeCurrentStage completes the stage and returns to the map. Entities join or leave
 * only through queues flushed late in each frame, and the static Entity.world and Spawn.world
 * point back here while the session lives.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * onMenuItemSelected is the MenuListener callback; it routes settings dialog changes during play
 * and, on the map, every dialog result to onDialogClosed.
 */
public final class Level implements MenuListener
{
	private GameScreen screen;

	/**
	 * Current mode, one of the STATE_ constants; update and paint both switch on it, and paint
	 * also accepts 7 and 8 by drawing nothing.
	 */
	public int state;

	private static final int	STATE_PLAYING = 0,
								STATE_SELECTION = 1,
								STATE_SAVE = 2,
								STATE_EXITING = 3,
								STATE_SHOPPING = 4,
								STATE_CUTSCENE = 5,
								STATE_CREDITS = 6;

	/**
	 * Per-font code of the first character: character c of font f maps to glyphMap[f][c -
	 * glyphBase[f]], and an entry of -1 has no frame and is drawn as a blank of glyph-0 width.
	 */
	public static final int[] glyphBase = { 36, 48 };
	public static final byte[][] glyphMap =
	{
		{ 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 },
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
	};

	public Frame[][] fontFrames;
	public Frame lozenge;
	public Frame coinFrame;
	public Animation[] sprites;

	public static final String[] SPRITE_NAMES =
	{	"player", "landsmoke", "deathsmoke", "explosion", "swordslash", "muzzle", "debris", "speech", "spark",
		"crosshair", "quest",
	};

	public Animation[] effectAnims;
	/**
	 * Only its length is used here, to size effectAnims; the animations come from EFFECT_NAMES in
	 * the same order, so both arrays must keep the same length.
	 */
	public static final byte[] dropTable = { 10, 25 };

	public static final String[] EFFECT_NAMES = { "coin_silver", "coin" };

	public byte[][] portraits;

	/**
	 * entities holds every live entity sorted by drawMode, ascending, and paint draws them in that
	 * order; activeEntities holds those updated first each frame and is rebuilt in depth order;
	 * actors holds the Actor subset.
	 */
	public Vector entities, activeEntities, actors;

	private static final int ACT_COUNT = 7;
	/**
	 * One list per entity type below ACT_COUNT. Collisions are only tested between different
	 * buckets whose pair is enabled in Entity.collisionTable, and entities whose type is ACT_COUNT
	 * or more are never bucketed.
	 */
	public Vector[] entityBuckets;

	/**
	 * Change queues: addEntity, removeEntity and queueActive only append here, and flushEntities
	 * applies them after the frame's loops, so no list is modified while it is being iterated.
	 */
	public Vector pendingAdd = new Vector();
	public Vector pendingRemove = new Vector();
	public Vector pendingActive = new Vector();

	public Actor player;
	public static Actor companion;
	public Actor pendingTarget;

	/**
	 * Milliseconds of play accumulated while no shop menu is open; static, so it is shared across
	 * instances and never reset here.
	 */
	public static int animTick;

	/**
	 * Four ids directly after the last real tile: the empty tile, then the ids getTile returns for
	 * positions above, beside and below the map bounds. loadLevelMap sets them for each map.
	 */
	public static int	emptyTileId,
						topTileId,
						sideTileId,
						bottomTileId;
	/**
	 * One property row per tile id; hasTileFlag and getTileProperty index it by edge or sub id. Real
	 * tiles read their rows from the map file, the four synthetic ids share the static rows below.
	 */
	public byte[][] tileProps;
	/**
	 * sideDef and bottomDef are the same array object as solidDef, so writing into one changes all
	 * three.
	 */
	public static final byte[]	solidDef = { 1, 0, 0, 0 },
								sideDef = solidDef,
								topDef = { 0, 0, 0, 1 },
								bottomDef = solidDef;

	public Frame[] tileFrames;

	public byte[] tileMap;
	public int mapCols, mapRows;
	public int mapWidth, mapHeight;

	/**
	 * World units per tile. toScreenX/Y scale world units to pixels by 32/24, so 24 world units
	 * are drawn as 32 pixels.
	 */
	public int tileWidth = 24, tileHeight = 24;

	public int camX, camY;
	public int viewW, viewH;
	/**
	 * View size in world units, derived from the screen size with toWorldX/toWorldY; a 176 pixel
	 * wide screen gives 176*24/32 = 132.
	 */
	public int worldViewW, worldViewH;

	/**
	 * Bounds in tiles as set by setMapBounds; getTile treats rows outside mapTop..mapBottom and
	 * columns outside mapLeft..mapRight as synthetic tiles.
	 */
	public int mapLeft, mapTop, mapRight, mapBottom;

	/**
	 * The same bounds in world units, used by moveCamera to clamp the view.
	 */
	public int boundsX, boundsY;
	public int boundsW, boundsH;

	/**
	 * shakeX and shakeY are redrawn every playing frame as a random offset of up to shakeAmount
	 * with alternating sign, and are added to the camera only while painting.
	 */
	public int shakeX, shakeY;
	public int shakeAmount, shakeFrames;

	public Actor cameraTarget;
	/**
	 * Fixed camera focus in world units; -1 in focusX means follow cameraTarget instead. On the
	 * map it is set to node positions.
	 */
	public int focusX = -1, focusY = -1;
	public boolean camSettled;
	/**
	 * Cap on camera travel in world units per second, or -1 for no cap.
	 */
	public int camSpeedLimit = -1;

	/**
	 * Per levelIndex: the fill above the background image, the fill below it, and the ground fill
	 * drawn under groundImage in level 0.
	 */
	public static final int[][] LEVEL_COLORS =
	{
		{ 0x344838, 0x2A252B, 0x56836A },
		{ 0x14263C, 0x0D1F29, 0x000000 },
		{ 0x072D28, 0x2B4340, 0x4C7872 },
	};

	public Frame bgImage, groundImage;

	public int levelIndex;

	public Frame[] bgTiles;
	public byte[] bgMap;
	public int bgMapCols, bgMapRows;

	public Animation[] actorAnims;
	public byte[][] actorData;
	public byte[] actorKinds;
	public boolean[] actorFlip;
	public byte[] actorFacing;
	/**
	 * Trigger distance per actor type in world units: a spawn point of that type fires once the
	 * view centre is within both distances. A stored value of 0 or less becomes half the view plus
	 * the animation size; otherwise it counts tiles, so 3 becomes 72.
	 */
	public int[] actorRangeX, actorRangeY;

	public byte[] spawnTypes;
	public short[] spawnX, spawnY;
	/**
	 * 0 until the point has produced its actor, then 1, so each point spawns at most once per
	 * level load.
	 */
	public byte[] spawnState;
	public boolean[] spawnFlag;
	public byte[] spawnVariant;
	/**
	 * Forty slots written by type 1 section actions in the map file.
	 */
	public short[] triggerValues;

	/**
	 * Spawn groups from the level data file, indexed together: the trigger id that starts each
	 * group, its restart flag, the ids it triggers when finished, and the byte data of each of its
	 * steps.
	 */
	public int[] levelTriggerIds;
	public boolean[] levelRepeats;
	public int[][] levelSpawnIds;
	public Vector activeSpawns;
	public Vector spawnRemovals;
	public byte[][][] levelSpawnData;

	public short[][] upgradeNameIds;
	public int[][] upgradeCosts;
	public short[][] upgradeValues;
	public byte[][][] upgradeEffects;

	public boolean inputEnabled = true;

	public int viewCenterX, viewCenterY;

	// current upgrade levels per slot; the saved copy is restored when a level is abandoned
	public byte[][] upgradeLevels = new byte[5][0];
	/**
	 * Deep copy of upgradeLevels taken in enterLevel.
	 */
	public byte[][] savedUpgradeLevels;
	/**
	 * Category and value of the latest append made by setUpgradeLevel; reset to -1 early in every
	 * playing frame, so they only describe appends made during that frame.
	 */
	public int lastSlot, lastSlotValue;

	public Entity markedEntity;
	public MenuScreen speechMenu;

	/**
	 * flashTimer counts painted frames of the shot line, and is decremented in paint rather than
	 * in update.
	 */
	public int flashTimer, flashPhase;

	public boolean cutscene = false;

	public String shopMessage;
	public int shopMessageTime;

	public int fadeTime, fadeMode;

	/**
	 * Clamped to 999999 by addMoney; displayMoney is the figure shown in the HUD and rolls toward
	 * money in updateDisplayMoney.
	 */
	public int money = 500;
	public int displayMoney = money;
	/**
	 * Value posted with message 3 on the first playing update after enterLevel, then reset to -1.
	 */
	public int pendingState = -1;

	/**
	 * demoPresses counts completeCurrentStage calls in demo mode and is stored in the save data.
	 */
	public int cameraDebug, showMemory, demoPresses;

	/**
	 * Key sequences matched against GameScreen.lastKeyCode outside demo mode. cheatProgress holds
	 * how many keys of each sequence have matched so far and any other key restarts it;
	 * cheatTriggered is true only during the frame a sequence completes.
	 */
	public static final char[][] CHEAT_CODES =
	{
		{ '2', '4', '8', '6', '2', '4', '8', '6' },
		{ '1', '3', '9', '7', '1', '3', '9', '7' },
	};
	public byte[] cheatProgress = new byte[ CHEAT_CODES.length ];
	public boolean[] cheatTriggered = new boolean[ CHEAT_CODES.length ];

	public MenuScreen settingsDialog;

	public static final String[] SETTING_NAMES =
	{
		"gravity",
		"initial jump speed",
		"control type",
		"jump count",
		"invincible",
		"horizontal collision",
		"camera debug",
		"show FPS",
		"show memory",
		"pause enemies",
	};

	/**
	 * Priority per index passed to queueMusic; a smaller entry replaces the queued index, so of
	 * several requests in one frame the lowest entry is posted.
	 */
	public static final byte[] queuePriority = { -1, -1, -1, -1, -1, 5, 4, 3, 2, 0, 6 };
	public int queuedPriorityIndex = -1;

	/**
	 * Camera position and its goal relative to cameraTarget while following it, so easing applies
	 * only to the offset and the camera never lags behind a moving target.
	 */
	public int camOffX, camOffY, camTargetOffX, camTargetOffY;

	public static final byte[] hudOffsetX = { 7, 8, 2 };
	public static final byte[] hudOffsetY = { 3, 3, 3 };

	public Frame cutsceneFrame;
	public MenuScreen cutsceneText;
	public int cutsceneId;
	public boolean cutsceneSkip;
	public int cutsceneTime;

	/**
	 * Credits scroll speed in 1/1024 pixel per second, i.e. 30 pixels per second; creditsY uses
	 * the same 10-bit fixed point.
	 */
	public static int creditsSpeed = 30720;
	public int creditsY;
	public String[] creditLines;

	public Frame mapFrame;
	public Frame mapDotFrame;
	public Animation mapCursor;
	public Animation mapShipAnim;
	public Animation[] mapAnims;
	public Animation shopIcons;

	public static final String[] MAP_SPRITE_NAMES = { "cursor", "newquest", "effect", "map_ship" };

	public int hudHeight;

	/**
	 * Map node tables indexed by node. nodeType 0 nodes open stage dialogs and type 1 nodes open
	 * the shop; nodeStage is the node's record index in the table for its type, nodeLinks holds
	 * four neighbour indices or -1, nodeCleared marks nodes shown and reachable, nodeAvailable
	 * marks stages with a slot left.
	 */
	public byte[] nodeType;
	public byte[] nodeKey;
	public short[] nodeX;
	public short[] nodeY;
	public byte[] nodeStatus;
	public byte[] nodeStage;
	public boolean[] nodeCleared;
	public short[] nodeNameIds;
	public boolean[] nodeAvailable;
	public byte[][] nodeLinks;

	public int currentNode;
	/**
	 * enemyTimer counts milliseconds to the next reveal, enemyIndex is the position in enemyQueue,
	 * and pendingNode is a node to switch to status 4 on the next map update, or -1.
	 */
	public int enemyTimer;
	public int enemyIndex;
	public int[] enemyQueue;
	public int pendingNode = -1;

	/**
	 * Stage slot tables indexed by stage and slot. unlocked and doneFlags decide which slot is
	 * offered next; lockTypes, lockValues and the text id in lockCosts describe what entering it
	 * loads; unlockNodes names a cutscene to play first or -1; winSteps, enemyRefs, rewards and
	 * stageLines describe what completing it does.
	 */
	public byte[][] lockIds;
	public byte[][] lockValues;
	public byte[][] lockTypes;
	public short[][] lockCosts;
	public boolean[][] unlocked;
	public boolean[][] doneFlags;
	public boolean[][] hasTrigger;
	public byte[][] unlockNodes;
	public boolean[][] trigFlag;
	public byte[][][] winSteps;
	public byte[][][] enemyRefs;
	public byte[][][][] winSubSteps;
	public short[][] rewards;
	public byte[][][][] stageLines;
	public short[][][] choiceSlots;
	public short[][] choiceOptions;

	public MenuScreen stageDialog;
	public String pendingText = "";

	public MenuScreen[] shopMenus;
	public MenuScreen shopTitle;
	public int currentUpgrade;
	public Frame[] stageStats;
	public Frame shopBanner;
	public int shopBannerHeight;
	public int shopTitleMinHeight;
	public int[] shopColumnX;
	/**
	 * Upgrade indices offered per category by the open shop; shopHilitedOption and shopHilitedItem
	 * remember the last rejected purchase so that repeating it does nothing.
	 */
	public short[][] shopItems;
	public int shopHilitedItem;
	public int shopHilitedOption;

	/**
	 * Angles within one quadrant, indexed by two ratios in tenths: each delta times 10 divided by
	 * the sum of both deltas. angleBetween chooses which ratio is the row depending on the
	 * quadrant.
	 */
	private static final byte[] ANGLE_TABLE =
	{
		45, 27, 18, 14, 11,  9,  8,  7,  6,  6,
		63, 45, 34, 27, 22, 18, 16, 14, 13, 11,
		72, 56, 45, 37, 31, 27, 23, 21, 18, 17,
		76, 63, 53, 45, 39, 34, 30, 27, 24, 22,
		79, 68, 59, 51, 45, 40, 36, 32, 29, 27,
		81, 72, 63, 56, 50, 45, 41, 37, 34, 31,
		82, 74, 67, 60, 54, 49, 45, 41, 38, 35,
		83, 76, 69, 63, 58, 53, 49, 45, 42, 39,
		84, 77, 72, 66, 61, 56, 52, 48, 45, 42,
		84, 79, 73, 68, 63, 59, 55, 51, 48, 45,
	};

	/**
	 * Filled by initTrig before any lookup; the constructor calls it first.
	 */
	private static short[] sinTable;

	/**
	 * Current value of settings row id; gravity and fall speed are shown in units of 1024, so a
	 * gravity of 5120 reads as 5. Row 9 always reads 0 because it is a toggle.
	 */
	private int settingValue( int id )
	{
		switch( id )
		{
			case 0: return ((Entity) player).gravity >> 10;
			case 1: return Actor.jumpSpeed >> 10;
			case 2: return player.params[1];
			case 3: return player.params[6];
			case 4: return player.health;
			case 5: return player.animState;
			case 6: return cameraDebug;
			case 7: return GameScreen.fps_view;
			case 8: return showMemory;
			case 9: return 0;
		}
		return -1;
	}

	/**
	 * Applies a value from the settings dialog. Rows 4, 5 and 9 ignore value and flip their state,
	 * so either direction key toggles them; row 4 uses health -1 as its on state and restores
	 * health to the current category-2 upgrade value when switched off.
	 */
	private void setSettingValue( int id, int value )
	{
		switch( id )
		{
			case 0: ((Entity) player).gravity = value << 10; break;
			case 1: Actor.jumpSpeed = value << 10; break;
			// Clamped to 0 or 1, the two control types settingLabel can name.
			case 2: player.params[1] = Math.min( Math.max( value, 0 ), 1 ); break;
			case 3: player.params[6] = Math.max( value, 0 ); break;
			case 4: if ( player.health == -1 ) player.health = getStat( 2, 0 ); else player.health = -1; break;
			case 5:
			{
				if ( ( player.animState & 1 ) != 0 )
				{
					player.animState &= ~1;
				}
				else
				{
					player.animState |= 1;
				}
			}
			break;
			case 6: if ( value > 0 ) cameraDebug = 1; else cameraDebug = 0; break;
			case 7: if ( value > 0 ) GameScreen.fps_view = 1; else GameScreen.fps_view = 0; break;
			case 8: if ( value > 0 ) showMemory = 1; else showMemory = 0; break;
			case 9: cutscene = !cutscene; break;
		}
	}

	/**
	 * Row text is the name, two spaces, then an on/off word or the number from settingValue.
	 */
	private String settingLabel( int id )
	{
		String value = null;
		switch( id )
		{
			case 2: value = player.params[1] == 0 ? "context sensitive" : "5: sword and 0: gun"; break;
			case 4: value = player.health == -1 ? "on" : "off"; break;
			case 5: value = ( player.animState & 1 ) != 0 ? "on" : "off"; break;
			case 6: value = cameraDebug == 1 ? "on" : "off"; break;
			case 7: value = GameScreen.fps_view == 1 ? "on" : "off"; break;
			case 8: value = showMemory == 1 ? "on" : "off"; break;
			case 9: value = cutscene ? "yes" : "no"; break;
			default: value = String.valueOf( settingValue( id ) ); break;
		}

		return SETTING_NAMES[ id ] + "  " + value;
	}

	/**
	 * Static world pointers are set before any Entity or Spawn is created. won plays cutscene 0
	 * without completing a stage; otherwise the map is shown and message 3 is posted with 0.
	 */
	public Level( GameScreen screen, boolean won )
	{
		try
		{
			GameScreen.setProgressSpeed( 40, 2048 );
			this.screen = screen;

			Entity.world = this;
			Event.world = this;

			initTrig();
			loadResources();
			if ( won )
			{
				startCutscene( 0, GameScreen.getText( 51 ), false );
				return;
			}

			showMap();
			GameCanvas.action( 3, 0 );
		}
		catch ( Exception e ) {}
	}

	/**
	 * Clears the static world pointers set by the constructor and frees all animations; call it
	 * when the session ends.
	 */
	public static void release()
	{
		Event.world = null;
		Entity.world = null;
		Animation.releaseAll();
		GameCanvas.action( 7 );
	}

	/**
	 * Fresh lists serve both the map and a level; the map uses entities for its effect sprites.
	 */
	private void allocateLists()
	{
		entities = new Vector();
		activeEntities = new Vector();
		actors = new Vector();

		entityBuckets = new Vector[ACT_COUNT];
		for ( int i = 0; i < ACT_COUNT; ++i )
		{
			entityBuckets[i] = new Vector();
		}

		pendingAdd = new Vector();
		pendingRemove = new Vector();
		pendingActive = new Vector();
	}

	private void releaseLists()
	{
		entities = null;
		activeEntities = null;
		actors = null;

		entityBuckets = null;
		pendingAdd = null;
		pendingRemove = null;
		pendingActive = null;
	}

	/**
	 * Replaces sprites with one animation per name in the same order, so indices into sprites
	 * depend on the array passed: SPRITE_NAMES in a level, MAP_SPRITE_NAMES on the map.
	 */
	private void loadSprites( String[] src ) throws Exception
	{
		sprites = new Animation[ src.length ];
		for ( int i = 0; i < src.length; ++i ) sprites[i] = new Animation( src[i] );
	}

	private void releaseSprites()
	{
		for ( int i = 0; i < sprites.length; ++i ) sprites[i].release();
		sprites = null;
	}

	/**
	 * levelIndex picks art and colours, mapIndex the map and data files, section the 1-based map
	 * section, startTrigger the first spawn group or -1, and resume picks index 4 instead of 1 +
	 * levelIndex for the value posted and kept in pendingState. The player must exist before
	 * loadLevelMap, whose section actions place it, and the camera hops only after the map has set
	 * the bounds.
	 */
	private void enterLevel( int levelIndex, int mapIndex, int section, int startTrigger, boolean resume ) throws Exception
	{
		GameScreen.transition( true, true );

		this.levelIndex = levelIndex;

		viewW = GameCanvas.screenWidth;
		viewH = GameCanvas.screenHeight;

		// Ranges and camera maths use world units, e.g. 176 pixels become 132.
		worldViewW = toWorldX( viewW );
		worldViewH = toWorldY( viewH );

		allocateLists();

		activeSpawns = new Vector( 5 );
		spawnRemovals = new Vector( 2 );

		GameScreen.setProgressSpeed( 60, 512 );

		sprites = new Animation[ SPRITE_NAMES.length ];
		for ( int i = 0; i < SPRITE_NAMES.length; ++i )
		{
			sprites[i] = new Animation( SPRITE_NAMES[i], true );
		}
		sprites[9].setFrame( 0, 0 );
		sprites[10].setFrame( 0, 0 );

		effectAnims = new Animation[ dropTable.length ];
		for ( int i = 0; i < effectAnims.length; ++i )
		{
			effectAnims[i] = new Animation( EFFECT_NAMES[i] );
		}

		coinFrame = new Frame( 65537 );
		// The background image is optional; when it is missing bgImage stays null, except in level
		// 1, which falls back to a fixed resource.
		try { bgImage = new Frame( "bg" + levelIndex + "_" + 0 + ".png" ); }
		catch ( Exception e ) { if ( levelIndex == 1 ) bgImage = new Frame( 65550 ); }

		if ( levelIndex == 0 ) groundImage = new Frame( 65551 );

		try
		{
			bgTiles = GameScreen.loadSpriteSheet( "bgtiles" + levelIndex );
		}
		catch ( Exception e ) {}

		tileFrames = GameScreen.loadSpriteSheet( "tiles" + levelIndex );

		portraits = new byte[5][];
		for ( int i = 0; i < 5; ++i )
		{
			// Portrait 1 is skipped here; openUpgradeShop loads it into a new portraits array.
			if ( i == 1 ) continue;

			portraits[i] = GameScreen.getResourceByName( "portrait" + i + ".png" );
		}

		// addEntity only queues the player until the first flush, but it is already referenced by
		// loadLevelMap and the camera below.
		player = new Actor( sprites[0], ( byte ) 0, ( byte ) 0, false, null, false, 0, 0, 0 );
		addEntity( player );

		inputEnabled = true;

		fadeMode = -1;

		cutscene = false;

		shakeAmount = 0;
		shakeFrames = 0;

		GameScreen.setProgressTarget( 95 );
		loadLevelMap( mapIndex, section );

		GameScreen.setProgressTarget( 100 );
		loadLevelData( mapIndex, startTrigger );

		focusX = -1; focusY = -1;
		cameraTarget = player;
		moveCamera( 0, true );

		displayMoney = money;

		// Copied element by element so that later writes by setUpgradeLevel into upgradeLevels
		// rows do not reach the copy; STATE_SAVE puts this copy back.
		savedUpgradeLevels = new byte[5][];
		for ( int i = 0; i < 5; ++i )
		{
			savedUpgradeLevels[i] = new byte[ upgradeLevels[i].length ];
			for ( int j = 0; j < upgradeLevels[i].length; ++j )
			{
				savedUpgradeLevels[i][j] = upgradeLevels[i][j];
			}
		}

		// Starts fading in direction 1 from 800, the value this class treats as a finished fade.
		GameScreen.fade_mode = 1;
		GameScreen.fade_val = 800;

		int midi = resume ? 4 : ( 1 + levelIndex );
		GameCanvas.action( 5, midi );
		GameCanvas.action( 5, 5 );
		GameCanvas.action( 5, 6 );
		GameCanvas.action( 5, 7 );
		GameCanvas.action( 5, 8 );
		GameCanvas.action( 5, 9 );

		// The same value is posted again with message 3 on the first playing update.
		pendingState = midi;
		state = STATE_PLAYING;

		GameScreen.transition( false );
	}

	/**
	 * Keeps the request whose queuePriority entry is smaller, and the earlier one on equal
	 * entries. With index 5 queued (entry 5), a request for 9 (entry 0) replaces it, but a later
	 * request for 6 (entry 4) does not. update posts the winner once and clears it.
	 */
	public final void playSound( int index )
	{
		if ( queuedPriorityIndex == -1 || queuePriority[ index ] < queuePriority[ queuedPriorityIndex ] ) queuedPriorityIndex = index;
	}

	/**
	 * Drops every level resource but keeps savedUpgradeLevels, which STATE_SAVE reads after this
	 * call.
	 */
	private void unloadLevel()
	{
		releaseLists();
		releaseSprites();

		for ( int i = 0; i < effectAnims.length; ++i )
		{
			effectAnims[i].release();
		}

		effectAnims = null;

		portraits = null;

		coinFrame = null;
		bgImage = null;
		groundImage = null;
		bgTiles = null;
		tileFrames = null;

		player = null;
		companion = null;
		pendingTarget = null;

		tileProps = null;
		tileMap = null;
		bgMap = null;

		for ( int i = 0; i < actorAnims.length; ++i )
		{
			actorAnims[i].release();
		}

		actorAnims = null;
		actorKinds = null;
		actorData = null;
		actorFlip = null;
		actorFacing = null;
		actorRangeX = null;
		actorRangeY = null;

		spawnTypes = null;
		spawnX = null;
		spawnY = null;
		spawnState = null;
		spawnFlag = null;
		spawnVariant = null;

		markedEntity = null;

		speechMenu = null;

		activeSpawns = null;
		spawnRemovals = null;

		levelSpawnData = null;
		levelSpawnIds = null;
		levelTriggerIds = null;
		levelRepeats = null;

		cameraTarget = null;

		GameCanvas.action( 7 );
	}

	/**
	 * Reads in order: an optional background layer, the count of real tiles and their property
	 * rows, map size and tiles, then sections each prefixed with its byte size. Only section
	 * number section (1-based) is parsed; earlier ones are skipped by size and the loop stops
	 * after the chosen one.
	 */
	private void loadLevelMap( int index, int section ) throws Exception
	{
		DataInputStream dis = new DataInputStream( GameScreen.openResource( index + ".map" ) );

		boolean flag = dis.readBoolean();
		if ( flag )
		{
			bgMapCols = dis.read();
			bgMapRows = dis.read();

			bgMap = new byte[ bgMapCols * bgMapRows ];
			dis.read( bgMap );
		}

		emptyTileId = dis.read();
		topTileId = emptyTileId + 1;
		sideTileId = topTileId + 1;
		bottomTileId = sideTileId + 1;

		// Real tiles are ids 0..emptyTileId-1; four more rows hold the synthetic ids.
		tileProps = new byte[ bottomTileId + 1 ][];
		for ( int i = 0; i < emptyTileId; ++i )
		{
			int size = dis.read();
			tileProps[i] = new byte[ size ];
			dis.read( tileProps[i] );
		}

		// As assigned, the empty, top and bottom ids all get rows with the content of solidDef,
		// and the side id gets topDef.
		tileProps[ emptyTileId ] = solidDef;
		tileProps[ topTileId ] = sideDef;
		tileProps[ sideTileId ] = topDef;
		tileProps[ bottomTileId ] = bottomDef;

		mapCols = dis.read();
		mapRows = dis.read();

		// Map size in world units, e.g. 100 columns of 24 give 2400.
		mapWidth = mapCols * tileWidth;
		mapHeight = mapRows * tileHeight;

		setMapBounds( 0, 0, mapCols, mapRows );

		tileMap = new byte[ mapCols * mapRows ];
		dis.read( tileMap );

		// -1 marks cells with no tile; they become the empty id, which drawTileLayer skips because
		// only ids below emptyTileId are painted.
		for ( int i = 0; i < tileMap.length; ++i )
		{
			if ( tileMap[i] == -1 ) tileMap[i] = ( byte ) emptyTileId;
		}

		int numSections = dis.read();
		triggerValues = new short[40];
		int sectionIndex = 0;
		while ( sectionIndex < numSections )
		{
			int sectionSize = dis.readInt();
			// skip every section except the requested one
			if ( sectionIndex != section - 1 )
			{
				dis.skip( sectionSize );
				sectionIndex++;
				continue;
			}

			// Tile overrides for this section: an index into tileMap and the new id.
			short numChanges = dis.readShort();
			for ( int i = 0; i < numChanges; ++i )
			{
				short pos = dis.readShort();
				byte value = dis.readByte();
				tileMap[ pos ] = value;
			}

			// Actor types refer to these animations by index, so one file can serve several types.
			int numAnimFiles = dis.read();
			Animation[] animFiles = new Animation[ numAnimFiles ];
			for ( int i = 0; i < numAnimFiles; ++i )
			{
				String src = dis.readUTF();
				animFiles[i] = new Animation( src, true );
			}

			int num = dis.read();
			actorAnims = new Animation[ num ];
			actorKinds = new byte[ num ];
			actorData = new byte[ num ][];
			actorFlip = new boolean[ num ];
			actorFacing = new byte[ num ];
			actorRangeX = new int[ num ];
			actorRangeY = new int[ num ];
			byte[] actorAlignment = new byte[ num ];
			for ( int i = 0; i < num; ++i )
			{
				actorKinds[i] = dis.readByte();
				int animIndex = dis.read();
				actorAnims[i] = animFiles[ animIndex ];
				actorAlignment[i] = dis.readByte();
				// The stored size includes the four bytes read separately here (flip, facing and
				// the two ranges), so the data block that follows is size - 4 bytes.
				int size = dis.read() - 4;
				actorFlip[i] = dis.read() == 1;
				actorFacing[i] = dis.readByte();
				actorRangeX[i] = dis.readByte();
				actorRangeY[i] = dis.readByte();
				if ( actorRangeX[i] <= 0 ) actorRangeX[i] = worldViewW / 2 + actorAnims[i].getWidth();
				else actorRangeX[i] *= tileWidth;
				if ( actorRangeY[i] <= 0 ) actorRangeY[i] = worldViewH / 2 + actorAnims[i].getHeight();
				else actorRangeY[i] *= tileHeight;
				actorData[i] = new byte[ size ];
				dis.readFully( actorData[i] );
			}

			short numSpawns = dis.readShort();
			spawnTypes = new byte[ numSpawns ];
			spawnX = new short[ numSpawns ];
			spawnY = new short[ numSpawns ];
			spawnState = new byte[ numSpawns ];
			spawnFlag = new boolean[ numSpawns ];
			spawnVariant = new byte[ numSpawns ];
			for ( int i = 0; i < numSpawns; ++i )
			{
				spawnTypes[i] = dis.readByte();
				Animation anim = actorAnims[ spawnTypes[i] ];
				spawnX[i] = dis.readShort();
				spawnY[i] = dis.readShort();
				// Alignment 0 moves the point up by half the animation height rounded up, 1 moves
				// it down by half rounded down; a height of 15 gives -8 and +7.
				if ( actorAlignment[ spawnTypes[i] ] == 0 )
				{
					int height = anim.getHeight();
					spawnY[i] -= height >> 1;
					if ( height % 2 != 0 ) spawnY[i]--;
				}
				else if ( actorAlignment[ spawnTypes[i] ] == 1 )
				{
					spawnY[i] += anim.getHeight() >> 1;
				}
			}

			short numActions = dis.readShort();
			for ( int i = 0; i < numActions; ++i )
			{
				// Action 0 places the player, 2 also sets animation 2 and facing 0, and 1 stores a
				// value in triggerValues; other types read nothing more.
				int type = dis.read();
				switch ( type )
				{
					case 0:
					case 2:
					{
						short x = dis.readShort();
						short y = dis.readShort();
						player.placeAt( x, y, 0 );
						if ( type == 2 )
						{
							player.setAnimation( 2, 0, true );
							player.facing = 0;
						}
					}
					break;
					case 1:
					{
						int slot = dis.read();
						short value = dis.readShort();
						triggerValues[ slot ] = value;
					}
					break;
				}
			}
			break;
		}

		dis.close();
	}

	/**
	 * Arguments in tiles; the world-unit box for the camera is derived from them, so (2, 0, 10, 8)
	 * gives x 48 and a 192 by 192 box.
	 */
	public final void setMapBounds( int left, int top, int right, int bottom )
	{
		mapLeft = left; mapTop = top; mapRight = right; mapBottom = bottom;
		boundsX = left * tileWidth; boundsY = top * tileHeight;
		boundsW = ( mapRight - mapLeft ) * tileWidth; boundsH = ( mapBottom - mapTop ) * tileHeight;
	}

	/**
	 * A missing file leaves all spawn group tables null. Unless startTrigger is -1, its group
	 * starts as soon as the file is read.
	 */
	private void loadLevelData( int index, int startTrigger ) throws Exception
	{
		DataInputStream dis = null;
		try { dis = new DataInputStream( GameScreen.openResource( "level" + index + ".dat" ) ); } catch ( Exception e ) {}
		if ( dis == null ) return;

		int numLevelsInFile = dis.read();
		levelSpawnData = new byte[ numLevelsInFile ][][];
		levelSpawnIds = new int[ numLevelsInFile ][];
		levelTriggerIds = new int[ numLevelsInFile ];
		levelRepeats = new boolean[ numLevelsInFile ];
		for ( int k = 0; k < numLevelsInFile; ++k )
		{
			levelTriggerIds[k] = dis.readShort();
			levelRepeats[k] = dis.readBoolean();
			int count = dis.read();
			levelSpawnIds[k] = new int[ count ];
			for ( int i = 0; i < count; ++i )
			{
				levelSpawnIds[k][i] = dis.readShort();
			}
			count = dis.read();
			levelSpawnData[k] = new byte[ count ][];
			for ( int i = 0; i < count; ++i )
			{
				int size = dis.read();
				levelSpawnData[k][i] = new byte[ size ];
				dis.readFully( levelSpawnData[k][i] );
			}
		}

		dis.close();

		if ( startTrigger != -1 ) activateLevelSpawns( startTrigger );
	}

	/**
	 * Categories 0 to 3 hold one level, overwritten in place. Higher categories are lists and each
	 * call appends, so calls with 3 and then 5 for category 4 give {3, 5}; only appends update
	 * lastSlot and lastSlotValue.
	 */
	public final void setUpgradeLevel( int slot, int value )
	{
		if ( slot <= 3 )
		{
			upgradeLevels[slot][0] = ( byte ) value;
			return;
		}

		int oldLen = upgradeLevels[slot].length;
		byte[] a = new byte[ oldLen + 1 ];
		System.arraycopy( upgradeLevels[slot], 0, a, 0, oldLen );
		a[ oldLen ] = ( byte ) value;
		upgradeLevels[slot] = a;

		lastSlot = slot; lastSlotValue = value;
	}

	/**
	 * Returns the upgradeValues entry for the level stored at position subtype of category type, 0
	 * when that position holds -1, and -1 when the category has fewer entries.
	 */
	public final int getStat( int type, int subtype )
	{
		if ( subtype < upgradeLevels[ type ].length )
		{
			if ( upgradeLevels[ type ][ subtype ] == -1 ) return 0;
			return upgradeValues[ type ][ upgradeLevels[ type ][ subtype ] ];
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Same lookup as getStat, returning upgradeBonus for the stored level instead of its
	 * value.
	 */
	public final int getBonus( int type, int subtype )
	{
		if ( subtype < upgradeLevels[ type ].length )
		{
			if ( upgradeLevels[ type ][ subtype ] == -1 ) return 0;
			return upgradeBonus( type, upgradeLevels[ type ][ subtype ] );
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Only categories 0 and 1 carry a bonus, the first effect byte of the upgrade; other
	 * categories and out-of-range slots give -1.
	 */
	private int upgradeBonus( int grid, int slot )
	{
		if ( slot < upgradeNameIds[grid].length )
		{
			if ( grid == 0 )
			{
				return upgradeEffects[ grid ][slot][0];
			}
			else if ( grid == 1 )
			{
				return upgradeEffects[ grid ][slot][0];
			}
			else return -1;
		}
		else return -1;
	}

	/**
	 * Walks backwards because endSpawn removes the current spawn and may append the next step;
	 * spawns appended during the walk lie beyond the start index and are first updated next frame.
	 */
	private void updateSpawns( int frameMsec )
	{
		for ( int i = activeSpawns.size() - 1; i >= 0; --i )
		{
			Event s = ( Event )( activeSpawns.elementAt(i) );
			s.update( frameMsec );
			if ( s.status == 1 ) endSpawn( s );
		}

		// Other code can list spawns here to drop them without touching activeSpawns during the
		// loop.
		for ( int i = 0; i < spawnRemovals.size(); ++i )
		{
			activeSpawns.removeElement( spawnRemovals.elementAt(i) );
		}

		spawnRemovals.removeAllElements();
	}

	/**
	 * If the finished spawn has more steps, the next step becomes a new spawn in the same group.
	 * After the last step, a group with its levelRepeats flag set starts again from its own
	 * trigger id; otherwise each id in levelSpawnIds starts its group.
	 */
	private void endSpawn( Event s )
	{
		activeSpawns.removeElement( s );

		if ( s.steps != null )
		{
			if ( s.stepIndex < s.steps.length - 1 )
			{
				int index = s.stepIndex + 1;
				Event newSpawn = new Event( s.steps[index], index );
				newSpawn.steps = s.steps;
				newSpawn.group = s.group;
				addEvent( newSpawn );
			}
			else
			{
				if ( s.group != -1 )
				{
					if ( levelRepeats[ s.group ] )
					{
						activateLevelSpawns( levelTriggerIds[ s.group ] );
					}
					else
					{
						for ( int i = 0; i < levelSpawnIds[s.group].length; ++i )
						{
							activateLevelSpawns( levelSpawnIds[s.group][i] );
						}
					}
				}
			}
		}
	}

	/**
	 * Kind 1 spawns finish at once and are never stored, so a run of them advances the chain
	 * immediately through recursion. Kind 2 advances the chain and also stays active, detached
	 * with steps null and group -1 so that ending it later does not advance again. Other kinds
	 * wait in activeSpawns until updateSpawns sees them reach kind 1.
	 */
	public final void addEvent( Event spawn )
	{
		if ( spawn.status == 1 )
		{
			endSpawn( spawn );
		}
		else if ( spawn.status == 2 )
		{
			endSpawn( spawn );
			activeSpawns.addElement( spawn );
			spawn.steps = null;
			spawn.group = -1;
		}
		else
		{
			activeSpawns.addElement( spawn );
		}
	}

	/**
	 * Starts the matching group at its first step; unknown ids are ignored.
	 */
	public final void activateLevelSpawns( int spawnId )
	{
		int index;
		if ( ( index = findLevelIndex( spawnId ) ) != -1 )
		{
			Event s = new Event( levelSpawnData[index][0], 0 );
			s.steps = levelSpawnData[index];
			s.group = ( byte ) index;
			addEvent( s );
		}
	}

	/**
	 * Linear search; if ids repeat, the first group wins.
	 */
	public final int findLevelIndex( int spawnId )
	{
		for ( int i = 0; i < levelTriggerIds.length; ++i )
		{
			if ( levelTriggerIds[i] == spawnId ) return i;
		}
		return -1;
	}

	/**
	 * viewCenterX/Y hold camX and camY plus half the view, so spawn points are compared with the
	 * view centre; a point with range 72 fires once the centre is within 72 units on both axes.
	 */
	private void checkEnemyTriggers()
	{
		for ( int i = 0; i < spawnTypes.length; ++i )
		{
			if ( spawnState[i] == 0 )
			{
				byte index = spawnTypes[i];

				if ( Math.abs( viewCenterX - spawnX[i] ) <= actorRangeX[index] && Math.abs( viewCenterY - spawnY[i] ) <= actorRangeY[index] )
				{
					spawnActor( i );
				}
			}
		}
	}

	/**
	 * The point is marked spawned before returning so checkEnemyTriggers does not spawn it again;
	 * the actor learns its point through slot.
	 */
	public final Actor spawnActor( int index )
	{
		Actor a = createActorFor( spawnTypes[index], spawnFlag[index], spawnVariant[index], spawnX[index], spawnY[index], 2 );
		a.slot = index;
		spawnState[index] = 1;
		return a;
	}

	/**
	 * Builds the actor from the per-type tables loaded with the map section and queues it with
	 * addEntity, so it joins the lists at the next flush.
	 */
	private Actor createActorFor( int actorIndex, boolean bossGate, int varIndex, int x, int y, int triggerIndex )
	{
		Actor a = new Actor( actorAnims[ actorIndex ], actorKinds[ actorIndex ], actorFacing[ actorIndex ], actorFlip[ actorIndex ], actorData[ actorIndex ], bossGate, x, y, triggerIndex, varIndex );
		a.tierIndex = actorIndex;
		addEntity( a );

		return a;
	}

	/**
	 * For actors not tied to a spawn point: gate flag false and variant 0.
	 */
	public final Actor createActor( int actorIndex, int x, int y, int triggerIndex )
	{
		return createActorFor( actorIndex, false, 0, x, y, triggerIndex );
	}

	/**
	 * The dialog's owner is the screen, not this object, so its result is not handled in
	 * onMenuItemSelected.
	 */
	private void showPauseMenu( String[] msg )
	{
		GameScreen.pause_menu = MenuScreen.create( GameScreen.screenTexts[3], msg, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, true );
		GameScreen.pause_menu.listener = screen;
		GameScreen.pause_menu.autoClose = true;
		GameCanvas.action( 1 );
		GameScreen.setActiveMenu( GameScreen.pause_menu );
	}

	/**
	 * Completes the current stage slot after a level is left or by cheat; in demo mode the second
	 * call returns to the main menu instead. A slot with an unlockNodes entry plays that cutscene
	 * first and completes the stage when it ends; otherwise the map is shown if needed and
	 * completeStage applies the results at once.
	 */
	private void completeCurrentStage()
	{
		if ( GameScreen.demoEnabled() )
		{
			if ( ++demoPresses >= 2 )
			{
				screen.quitGame();
				GameScreen.setScreenMode( 3 );
				return;
			}
		}

		try
		{
			// The slot is the first one unlocked and not done, the same one onDialogClosed
			// entered.
			byte levelIndex = nodeStage[ currentNode ];
			int slot = firstAvailableSlot( levelIndex );
			if ( unlockNodes[ levelIndex ][slot] != -1 )
			{
				startCutscene( unlockNodes[ levelIndex ][slot], GameScreen.getText( 51 + unlockNodes[ levelIndex ][slot] ), true );
				return;
			}

			if ( state != STATE_SELECTION ) showMap();
			completeStage( levelIndex, slot );
			GameCanvas.action( 3, 0 );
		}
		catch ( Exception e ) {}
	}

	/**
	 * Cheat input is checked before the state's work and lastKeyCode is consumed by setting it to
	 * -1; any music request queued during the frame is posted at the end.
	 */
	public final void update( int frameMsec )
	{
		if ( !GameScreen.demoEnabled() )
		{
			for ( int i = 0; i < CHEAT_CODES.length; ++i ) cheatTriggered[i] = false;

			if ( GameScreen.lastKeyCode != -1 )
			{
				for ( int i = 0; i < CHEAT_CODES.length; ++i )
				{
					if ( GameScreen.lastKeyCode == CHEAT_CODES[i][ cheatProgress[i] ] )
					{
						cheatProgress[i]++;
						if ( cheatProgress[i] >= CHEAT_CODES[i].length )
						{
							cheatProgress[i] = 0;
							cheatTriggered[i] = true;
						}
					}
					else
					{
						cheatProgress[i] = 0;
					}
				}
				GameScreen.lastKeyCode = -1;
			}
		}

		switch ( state )
		{
			case STATE_PLAYING:
			case STATE_EXITING:
			{
				// The exit fade has finished: the fade is reversed, the level freed and
				// completeCurrentStage returns to the map. Returning here skips the rest of the frame
				// because the lists are gone.
				if ( state == STATE_EXITING && GameScreen.fade_val >= 800 )
				{
					GameScreen.fade_mode = -1;
					GameScreen.fade_val = 0;
					unloadLevel();
					completeCurrentStage();

					return;
				}

				if ( pendingState != -1 )
				{
					GameCanvas.action( 3, pendingState );
					pendingState = -1;
				}

				updateDisplayMoney( frameMsec );

				// The first cheat opens the settings dialog with one selectable row per setting.
				if ( cheatTriggered[0] )
				{
					String[] options = new String[ SETTING_NAMES.length ];
					for ( int i = 0; i < options.length; ++i ) options[i] = settingLabel( i );
					settingsDialog = MenuScreen.create( null, options, viewW, viewH, 12, true );
					for ( int i = 0; i < options.length; ++i ) settingsDialog.enabled[i] = true;
					settingsDialog.listener = this;
					settingsDialog.autoClose = true;
					GameScreen.setActiveMenu( settingsDialog );
				}

				// View centre in world units, the trigger point for checkEnemyTriggers.
				viewCenterX = camX + worldViewW / 2;
				viewCenterY = camY + worldViewH / 2;

				if ( shakeAmount > 0 )
				{
					if ( shakeX > 0 ) shakeX = -GameScreen.randomInt( shakeAmount );
					else shakeX = GameScreen.randomInt( shakeAmount );
				}

				if ( shakeAmount > 0 )
				{
					if ( shakeY > 0 ) shakeY = -GameScreen.randomInt( shakeAmount );
					else shakeY = GameScreen.randomInt( shakeAmount );
				}

				// While a shop menu is open only it updates here; spawns, triggers, flushing and
				// the camera still run below.
				if ( speechMenu != null )
				{
					speechMenu.update( frameMsec );
				}
				else
				{
					if ( GameScreen.consumeKey( 128 ) )
					{
						showPauseMenu( new String[] { GameScreen.screenTexts[11], GameScreen.screenTexts[6], GameScreen.screenTexts[7], GameScreen.screenTexts[2] } );
					}

					if ( shopMessage != null )
					{
						shopMessageTime += frameMsec;
						if ( shopMessageTime >= 4500 ) shopMessage = null;
					}

					if ( pendingTarget != null ) sprites[9].update( frameMsec );
					sprites[10].update( frameMsec );

					animTick += frameMsec;

					lastSlot = -1;
					lastSlotValue = -1;

					// keep active entities sorted by the bottom of their bodies
					Vector depthSorted = new Vector( activeEntities.size() );
					// Every active entity must be an Actor because of this cast, and those with
					// phase 0 are dropped from the list here. Each entity is inserted before the
					// first whose bottom is not lower, giving descending bottoms, with equal
					// bottoms ending up newest first.
					for ( int i = 0, num = activeEntities.size(); i < num; ++i )
					{
						Actor src = ( Actor ) activeEntities.elementAt(i);
						Entity s = src;
						if ( src.phase == 0 ) continue;

						boolean added = false;
						for ( int j = 0, len = depthSorted.size(); j < len; ++j )
						{
							Entity d = ( Entity ) depthSorted.elementAt(j);

							if ( s.anim.y + s.anim.getBaseline() >= d.anim.y + d.anim.getBaseline() )
							{
								added = true;
								depthSorted.insertElementAt( s, j );
								break;
							}
						}
						if ( !added ) depthSorted.addElement( s );
					}
					activeEntities = depthSorted;

					for ( int i = 0, len = activeEntities.size(); i < len; ++i )
					{
						Entity e = ( Entity ) activeEntities.elementAt(i);
						e.update( frameMsec );
					}

					// Entities outside the active list update after the active ones; contains
					// makes this quadratic in the entity count.
					for ( int i = 0, len = entities.size(); i < len; ++i )
					{
						Entity e = ( Entity ) entities.elementAt(i);

						if ( !activeEntities.contains( e ) ) e.update( frameMsec );
					}

					// Each pair of buckets is tested once, with i below k, and both sides are told
					// of a hit; once a turns dirty it is not tested again this frame.
					for ( int i = 0; i < entityBuckets.length; ++i )
					{
						for ( int j = 0; j < entityBuckets[i].size(); ++j )
						{
							Actor a = ( Actor )( entityBuckets[i].elementAt(j) );

							for ( int k = i + 1; k < entityBuckets.length; ++k )
							{
								if ( !Entity.collisionTable[i][k] ) continue;

								for ( int l = 0; l < entityBuckets[k].size(); ++l )
								{
									Actor b = ( Actor )( entityBuckets[k].elementAt(l) );

									if ( !a.anim.overlaps( b.anim ) ) continue;

									a.onHit( b ); b.onHit( a );

									if ( a.dirty ) break;
								}
								if ( a.dirty ) break;
							}
						}
					}
				}

				// Flushing comes after all updates, so every add and remove queued during the
				// frame is applied before the camera moves and before paint.
				updateSpawns( frameMsec );
				checkEnemyTriggers();
				flushEntities();
				moveCamera( frameMsec, false );
			}
			break;
			case STATE_SELECTION:
			{
				// On the map the first cheat adds 10000 money and the second completes the current
				// stage.
				if ( cheatTriggered[0] ) addMoney( 10000 );

				if ( cheatTriggered[1] ) completeCurrentStage();

				updateDisplayMoney( frameMsec );
				for ( int i = 0; i < entities.size(); ++i )
				{
					(( Entity ) entities.elementAt(i) ).update( frameMsec );
				}

				flushEntities();

				updateMap( frameMsec );
			}
			break;

			// Abandoning a level: the snapshot taken on entry replaces the current upgrade levels,
			// undoing changes made during the level, and the map returns.
			case STATE_SAVE:
				unloadLevel();

				upgradeLevels = savedUpgradeLevels;
				savedUpgradeLevels = null;

				try
				{
					showMap();
					GameCanvas.action( 3, 0 );
				}
				catch ( Exception e ) {}
			break;

			case STATE_SHOPPING:
				updateDisplayMoney( frameMsec );
				updateShop( frameMsec );
			break;

			case STATE_CUTSCENE:
				updateCutscene( frameMsec );
			break;

			case STATE_CREDITS:
				updateCredits( frameMsec );
			break;
		}

		// Posted with message 3 at most once per frame.
		if ( queuedPriorityIndex != -1 )
		{
			GameCanvas.action( 3, queuedPriorityIndex );
			queuedPriorityIndex = -1;
		}
	}

	/**
	 * Following cameraTarget aims one tile to the side given by facing, minus one tile for facing
	 * 0, then subtracts half the view and clamps into the bounds box; a box smaller than the view
	 * is centred instead. hop jumps straight to the goal.
	 */
	public final void moveCamera( int frameMsec, boolean hop )
	{
		int camTargetX = focusX, camTargetY = focusY;
		int markerX = 0, markerY = 0;
		int centrelessness = camTargetX == -1 ? 1 : 0;

		if ( centrelessness != 0 )
		{
			markerX = cameraTarget.anim.getX();
			markerY = cameraTarget.anim.getY();
			camTargetX = markerX; camTargetY = markerY;
			if ( cameraTarget.facing == 0 ) camTargetX -= tileWidth;
			else camTargetX += tileWidth;
		}
		else
		{
			camOffX = 0; camOffY = 0; camTargetOffX = 0; camTargetOffY = 0;
		}

		if ( boundsW > worldViewW )
		{
			camTargetX -= worldViewW / 2;
			if ( camTargetX < boundsX ) camTargetX = boundsX;
			else if ( camTargetX + worldViewW > boundsX + boundsW ) camTargetX = boundsX + boundsW - worldViewW;
		}
		else
		{
			// Left of boundsX when the bounds are narrower than the view, which centres the area
			// with margins on both sides.
			camTargetX = boundsX + ( ( boundsW - worldViewW ) >> 1 );
		}

		if ( boundsH > worldViewH )
		{
			camTargetY -= worldViewH / 2;
			if ( camTargetY < boundsY ) camTargetY = boundsY;
			else if ( camTargetY + worldViewH > boundsY + boundsH ) camTargetY = boundsY + boundsH - worldViewH;
		}
		else
		{
			camTargetY = boundsY + ( ( boundsH - worldViewH ) >> 1 );
		}

		if ( !hop )
		{
			int goalX = camTargetX, goalY = camTargetY;
			int topX = camX, topY = camY;
			// when following a target, move relative to it
			if ( centrelessness != 0 )
			{
				// When the goal offset changes, the current offset is rebuilt from the real camera
				// position so easing continues from where the camera is.
				if ( camTargetOffX != camTargetX - markerX ) { camTargetOffX = camTargetX - markerX; camOffX = camX - markerX; }
				if ( camTargetOffY != camTargetY - markerY ) { camTargetOffY = camTargetY - markerY; camOffY = camY - markerY; }

				goalX = camTargetOffX;
				goalY = camTargetOffY;
				topX = camOffX;
				topY = camOffY;
			}

			// Each step covers a quarter of the remaining distance, or at least 20 units per
			// second (and 1 per frame) when the quarter rounds to 0; 40 to go gives 10, while 3 to
			// go at 50 ms gives 1.
			int speed = Math.max( 20 * frameMsec / 1000, 1 );
			int hSnap = 0, vSnap = 0;

			if ( goalX != topX ) { hSnap = ( goalX - topX ) / 4; if ( hSnap == 0 ) hSnap = goalX > topX ? speed : -speed; }
			if ( goalY != topY ) { vSnap = ( goalY - topY ) / 4; if ( vSnap == 0 ) vSnap = goalY > topY ? speed : -speed; }

			if ( camSpeedLimit != -1 )
			{
				// The cap is never set below the minimum speed, so the camera always moves.
				int limitSpeed = Math.max( camSpeedLimit * frameMsec / 1000, speed );

				if ( Math.abs( hSnap ) > limitSpeed ) hSnap = hSnap > 0 ? limitSpeed : -limitSpeed;
				if ( Math.abs( vSnap ) > limitSpeed ) vSnap = vSnap > 0 ? limitSpeed : -limitSpeed;
			}

			// camSettled ends true only when neither axis moved; the min and max stop each step
			// exactly at the goal.
			camSettled = true;
			if ( goalX > topX && hSnap > 0 || goalX < topX && hSnap < 0 )
			{
				if ( goalX > topX ) topX = Math.min( topX + hSnap, goalX );
				else topX = Math.max( topX + hSnap, goalX );
				camSettled = false;
			}

			if ( goalY > topY && vSnap > 0 || goalY < topY && vSnap < 0 )
			{
				if ( goalY > topY ) topY = Math.min( topY + vSnap, goalY );
				else topY = Math.max( topY + vSnap, goalY );
				camSettled = false;
			}

			if ( centrelessness == 0 )
			{
				camX = topX; camY = topY;
				return;
			}

			// The target's current position plus the eased offset.
			camX = markerX + topX; camY = markerY + topY;
			camOffX = topX; camOffY = topY;
		}
		else
		{
			camX = camTargetX;
			camY = camTargetY;

			camOffX = 0; camOffY = 0; camTargetOffX = 0; camTargetOffY = 0;
		}
	}

	/**
	 * x and y in tiles; unlike getTile there is no bounds check.
	 */
	public final void setTile( int value, int x, int y )
	{
		tileMap[ y * mapCols + x ] = ( byte ) value;
	}

	/**
	 * Rows above or below the bounds give the top or bottom id before columns are checked, and
	 * columns outside give the side id, so areas outside the map answer from the fixed property
	 * rows.
	 */
	public final int getTile( int x, int y )
	{
		if ( y < mapTop ) return topTileId;
		else if ( y >= mapBottom ) return bottomTileId;
		else if ( x >= mapLeft && x < mapRight ) return tileMap[ y * mapCols + x ];
		else return sideTileId;
	}

	/**
	 * True when the tile's property row holds 1 at index edge.
	 */
	public final boolean hasTileFlag( int id, byte edge )
	{
		return tileProps[id][edge] == 1;
	}

	public final int getTileProperty( int id, byte subId )
	{
		return tileProps[ id ][ subId ];
	}

	/**
	 * Repeats f to the right edge; x may start negative for scrolling.
	 */
	private void drawRepeatedFrame( Graphics g, Frame f, int x, int y )
	{
		for ( ; x < viewW; x += f.width )
		{
			f.paint( g, x, y );
		}
	}

	public final void paint( Graphics g )
	{
		switch( state )
		{
			case STATE_PLAYING:
			case STATE_EXITING:
			{
				// Shake moves the camera only for drawing and is clamped to the map; the real
				// position is restored before the shop message and debug overlays.
				int savedX = camX, savedY = camY;
				if ( shakeX != 0 || shakeY != 0 )
				{
					camX += shakeX; camY += shakeY;
					if ( camX < 0 ) camX = 0;
					if ( camX + worldViewW > mapWidth ) camX = mapWidth - worldViewW;
					if ( camY < 0 ) camY = 0;
					if ( camY + worldViewH > mapHeight ) camY = mapHeight - worldViewH;
				}

				int startViewX = toScreenX( camX ), startViewY = toScreenY( camY );

				if ( bgImage != null )
				{
					// The image is centred vertically and the bands above and below are filled
					// with the level's colours.
					int ty = ( viewH - bgImage.height ) / 2;

					g.setColor( LEVEL_COLORS[levelIndex][0] );
					g.fillRect( 0, 0, viewW, ty );
					g.setColor( LEVEL_COLORS[levelIndex][1] );
					g.fillRect( 0, viewH - ty, viewW, ty );

					bgImage.paint( g, 0, ty, 0 );
				}

				if ( levelIndex == 0 )
				{
					// The ground moves at half the camera speed on both axes; the modulo keeps the
					// first repeat within one image width of the left edge.
					int ty = toScreenY( worldViewH - tileHeight * 2 + ( mapHeight - worldViewH - camY ) / 2 );
					g.setColor( LEVEL_COLORS[levelIndex][2] );
					g.fillRect( 0, ty, viewW, viewH - ty );
					drawRepeatedFrame( g, groundImage, toScreenX( -( camX / 2 ) ) % groundImage.width, ty - groundImage.height );
				}

				if ( bgMap != null )
				{
					drawTileLayer( g, bgTiles, bgMap, bgTiles.length, startViewX, startViewY, viewW, viewH, bgMapCols, 0, 0 );
				}

				// Only ids below emptyTileId are drawn, so empty and synthetic cells leave the
				// background visible.
				drawTileLayer( g, tileFrames, tileMap, emptyTileId, startViewX, startViewY, viewW, viewH, mapCols, 0, 0 );

				for ( int i = 0, len = entities.size(); i < len; ++i )
				{
					Entity s = ( Entity ) entities.elementAt(i);
					s.paint( g, -startViewX, -startViewY );
				}

				if ( markedEntity != null )
				{
					sprites[7].paint( g, toScreenX( markedEntity.anim.x - camX ), toScreenY( markedEntity.anim.y + markedEntity.anim.getBaseline() - camY ) );
				}

				// Post-decrement counts down once per painted frame. fade is (flashPhase + 5) *
				// 1024 / 10, so flashPhase 5 gives 1024, the full line from params[2..3] to
				// params[4..5]; the three segments run from the far end back to a quarter, half
				// and three quarters, blended from grey to white.
				if ( flashTimer-- > 0 )
				{
					int fade = ( flashPhase + 5 << 10 ) / 10;

					int stepX = toScreenX( ( player.params[4] - player.params[2] ) * fade >> 10 );
					int stepY = toScreenY( ( player.params[5] - player.params[3] ) * fade >> 10 );

					int originX = toScreenX( player.params[2] - camX );
					int originY = toScreenY( player.params[3] - camY );

					for ( int i = 0; i < 3; ++i )
					{
						g.setColor( blendColor( 0x505050, 0xFFFFFF, i, 2 ) );
						g.drawLine( originX + stepX, originY + stepY, originX + stepX * ( i + 1 ) / 4, originY + stepY * ( i + 1 ) / 4 );
					}
				}

				if ( pendingTarget != null ) sprites[9].paint( g, toScreenX( pendingTarget.getX() - camX ), toScreenY( pendingTarget.getY() - camY ) );

				if ( speechMenu != null ) speechMenu.paint( g, 0, 0 );

				drawLevelHud( g );

				camX = savedX; camY = savedY;

				// The underline grows at 60 pixels per second, then the text rises 10 pixels per
				// second out of a clip ending above the line; a 120 pixel box takes 2000 ms for
				// the line. Five of every ten frames a jittered grey copy is drawn behind.
				if ( shopMessage != null )
				{
					int inset = scaleX( 4 );
					int textH = FontRenderer.lineHeights[3];

					int boxW = FontRenderer.measure( 3, shopMessage ) + inset * 2;
					int boxX = ( GameCanvas.screenWidth - boxW ) / 2;
					int boxY = ( GameCanvas.screenHeight - textH ) / 3;
					int lineW = boxW;
					int lineTime = boxW * 1000 / 60;
					if ( shopMessageTime < lineTime ) lineW = Math.min( boxW, shopMessageTime * 60 / 1000 );
					boolean shadow = GameScreen.frame_id % 10 < 5;
					int lineY = boxY + textH + 2;

					if ( shadow )
					{
						g.setColor( 0x999999 );
						g.fillRect( boxX + GameScreen.randomOffset( 3 ), lineY + GameScreen.randomOffset( 3 ), lineW, 1 );
					}
					g.setColor( 0xFFFFFF );
					g.fillRect( boxX, lineY, lineW, 1 );

					if ( shopMessageTime > lineTime )
					{
						int rise = Math.min( textH + 2, ( shopMessageTime - lineTime ) * 10 / 1000 );
						g.setClip( 0, 0, GameCanvas.screenWidth, lineY );
						if ( shadow ) FontRenderer.draw( 3, g, shopMessage, boxX + inset + GameScreen.randomOffset( 2 ), boxY + textH + 2 - rise + GameScreen.randomOffset( 2 ), 0 );
						FontRenderer.draw( 3, g, shopMessage, boxX + inset, boxY + textH + 2 - rise, 0 );
						g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
					}
				}

				// Lines mark the view centre and the player, and the difference on each axis is
				// printed.
				if ( cameraDebug == 1 )
				{
					g.setColor( 0xFFFFFF );
					g.fillRect( viewW / 2, 0, 1, GameCanvas.screenHeight );
					g.setColor( 0xFF0000 );
					g.fillRect( player.anim.getX() - camX, 0, 1, GameCanvas.screenHeight );

					FontRenderer.draw( 3, g, String.valueOf( viewW / 2 - ( player.anim.getX() - camX ) ), viewW / 2, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER );

					g.setColor( 0xFFFFFF );
					g.fillRect( 0, viewH / 2, GameCanvas.screenWidth, 1 );
					g.setColor( 0xFF0000 );
					g.fillRect( 0, player.anim.getY() - camY, GameCanvas.screenWidth, 1 );
					FontRenderer.draw( 3, g, String.valueOf( viewH / 2 - ( player.anim.getY() - camY ) ), GameCanvas.screenWidth, viewH / 2, Graphics.RIGHT | Graphics.VCENTER );
				}

				// Screen wipe over 1200 ms using drawWipe, with fadeMode as its mode.
				if ( fadeMode != -1 ) drawWipe( g, 0, fadeTime, 1200, fadeMode, null, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

				if ( speechMenu == null && GameScreen.activeMode == 100 ) GameScreen.drawSoftKeys( g, 4 );
			}
			break;

			case STATE_SELECTION:
				drawWorldMap( g );
			return;

			case STATE_SHOPPING:
				drawShop( g );
			return;

			case STATE_CUTSCENE:
				drawCutscene( g );
			return;

			case STATE_CREDITS:
				drawCredits( g );
			return;

			case 7:
			case 8:
			return;
		}
	}

	/**
	 * scaleX and scaleY scale coordinates laid out for a 176x220 screen, e.g. 4 becomes 8 on a 352
	 * pixel wide screen. toScreen and toWorld convert world units and pixels at 32:24; integer
	 * division makes a round trip lossy, 10 becoming 13 and then 9.
	 */
	public static int scaleX( int coord ) { return coord * GameCanvas.screenWidth / 176; }
	private static int scaleY( int coord ) { return coord * GameCanvas.screenHeight / 220; }

	public static int toScreenX( int x ) { return x * 32 / 24; }
	public static int toScreenY( int y ) { return y * 32 / 24; }

	public static int toWorldX( int x ) { return x * 24 / 32; }
	public static int toWorldY( int y ) { return y * 24 / 32; }

	/**
	 * Paints the part of a layer visible in a viewWidth by viewHeight window whose top-left is
	 * pixel (x, y) in layer space; x = 50 with 32 pixel tiles starts at column 1 drawn at -18. Ids
	 * outside 0..visibleTiles-1 are skipped, and the window must lie inside the map because
	 * indices are not checked.
	 */
	private static void drawTileLayer( Graphics g, Frame[] tiles, byte[] tileMap, int visibleTiles, int x, int y, int viewWidth, int viewHeight, int mapCols, int offsetX, int offsetY )
	{
		short TILE_W = tiles[0].width, TILE_H = tiles[0].height;

		int sx = x / TILE_W;
		int sy = y / TILE_H;

		int startX = -x % TILE_W + offsetX;
		int drawY = -y % TILE_H + offsetY;
		int rowOffset = sy * mapCols + sx;

		while ( drawY < viewHeight )
		{
			int drawX = startX;
			int index = rowOffset;
			while ( drawX < viewWidth )
			{
				byte id = tileMap[ index ];
				if ( id >= 0 && id < visibleTiles ) tiles[id].paint( g, drawX, drawY );
				drawX += TILE_W;
				index++;
			}
			drawY += TILE_H;
			rowOffset += mapCols;
		}
	}

	// reveals a frame or a colour in 8 strips over the given duration
	public static void drawWipe( Graphics g, int color, int time, int duration, int mode, Frame rect, int x, int y, int w, int h )
	{
		// From duration on, the whole area is drawn. Before that eight strips start stepDelay
		// apart and each grows over stripTime, so the last finishes exactly at duration: 1200 ms
		// gives strips 75 ms apart taking 675 ms each. Modes 0 and 1 divide the width, 2 and 3 the
		// height; 1 and 3 draw the part not yet grown, so their strips shrink.
		if ( time >= duration )
		{
			if ( rect != null )
			{
				rect.paint( g, x, y );
				return;
			}

			g.setColor( color );
			g.fillRect( x, y, w, h );
			return;
		}

		int stepDelay = duration / 8 / 2;
		int stripTime = duration - 7 * stepDelay;
		int stripSize;
		if ( mode != 0 && mode != 1 ) stripSize = h / 8 + 1;
		else stripSize = w / 8 + 1;

		for ( int i = 0; i < 8; ++i )
		{
			int localTime = time - i * stepDelay;
			if ( localTime < 0 ) localTime = 0;

			int size = localTime >= stripTime ? stripSize : stripSize * localTime / stripTime;
			int offset;

			if ( mode != 1 && mode != 3 )
			{
				offset = i * stripSize;
			}
			else
			{
				offset = i * stripSize + size;
				size = stripSize - size;
			}

			if ( rect != null )
			{
				if ( mode != 0 && mode != 1 )
				{
					g.setClip( x, y + offset, w, size );
				}
				else
				{
					g.setClip( x + offset, y, size, h );
				}

				rect.paint( g, x, y );
			}
			else
			{
				// Without a frame, each strip is filled with color at an alpha proportional to its
				// progress.
				int argb = 255 * size / stripSize << 24 | color;
				if ( mode != 0 && mode != 1 ) GameCanvas.fillAlphaRect( g, argb, x, y + offset, w, size );
				else GameCanvas.fillAlphaRect( g, argb, x + offset, y, size, h );
			}
		}

		// Only the frame path clips, so only it restores the full-screen clip.
		if ( rect != null ) g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
	}

	/**
	 * Linear blend per channel; pos at or beyond either end returns that end's colour.
	 * blendColor(0x505050, 0xFFFFFF, 1, 2) gives 0x50 + 175/2 = 0xA7 per channel, 0xA7A7A7.
	 */
	public static int blendColor( int colLeft, int colRight, int pos, int steps )
	{
		if ( pos <= 0 ) return colLeft;
		else if ( pos >= steps ) return colRight;
		else
		{
			int r = ( colLeft >> 16 ) & 0xFF, g = ( colLeft >> 8 ) & 0xFF, b = colLeft & 0xFF;
			return ( ( r + ( ( ( ( colRight >> 16 ) & 0xFF ) - r ) * pos / steps ) ) << 16 ) |
									( ( g + ( ( ( ( colRight >> 8 ) & 0xFF ) - g ) * pos / steps ) ) << 8 ) |
									( b + ( ( ( colRight & 0xFF ) - b ) * pos / steps ) );
		}
	}

	/**
	 * Capped at 999999, six digits.
	 */
	public final void addMoney( int amount )
	{
		money += amount;
		if ( money > 999999 ) money = 999999;
	}

	/**
	 * The shown figure moves a quarter of the gap per frame, at least 100 per second, and never
	 * overshoots; money 500 shown as 100 at 40 ms moves to 200.
	 */
	private void updateDisplayMoney( int frameMsec )
	{
		if ( displayMoney != money )
		{
			int diff = ( money - displayMoney ) / 4;
			int speed = 100 * frameMsec / 1000;
			if ( displayMoney < money ) { displayMoney += Math.max( diff, speed ); if ( displayMoney > money ) displayMoney = money; }
			else if ( displayMoney > money ) { displayMoney += Math.min( diff, -speed ); if ( displayMoney < money ) displayMoney = money; }
		}
	}

	/**
	 * Digits are drawn right to left from the lozenge's right inner edge, glyph width plus 1
	 * apart, so the number stays right aligned.
	 */
	private void drawMoney( Graphics g, int x, int y )
	{
		lozenge.paint( g, x, y, Graphics.TOP | Graphics.LEFT );

		char[] chars = String.valueOf( displayMoney ).toCharArray();
		short glyphW = fontFrames[0][0].width;
		int cx = x + lozenge.width - hudOffsetX[1] - glyphW;
		int cy = y + hudOffsetY[1];
		for ( int i = chars.length - 1; i >= 0; --i )
		{
			byte id = glyphMap[0][ chars[i] - glyphBase[0] ];
			fontFrames[0][ id ].paint( g, cx, cy );
			cx -= glyphW + 1;
		}
	}

	/**
	 * Money top right, coin icon top left, then a health bar against the maximum from the current
	 * category-2 upgrade with health/max below. While the player's cooldown is positive the bar
	 * jitters and its frame turns white.
	 */
	private void drawLevelHud( Graphics g )
	{
		drawMoney( g, viewW - lozenge.width, lozenge.height >> 1 );

		byte index = upgradeLevels[2][0];
		int left = scaleX( 2 );
		int gap = scaleY( 1 );

		coinFrame.paint( g, left, gap, Graphics.TOP | Graphics.LEFT );
		short iconH = coinFrame.height;

		int hudH = Math.max( scaleY( 4 ), 4 );
		int hudX = left, hudY = gap + gap + iconH;
		int healthColor = 0;
		if ( player.cooldown > 0 )
		{
			hudX += GameScreen.randomOffset( 2 );
			hudY += GameScreen.randomOffset( 2 );
			healthColor = 0xFFFFFF;
		}
		drawHealthBar( g, player.health, upgradeValues[2][index], hudX, hudY, fontFrames[0][0].width * 7, hudH, healthColor );
		drawText( g, player.health + "/" + upgradeValues[2][index], 0, left, hudY + hudH + gap, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Anchoring uses glyph 0's width times the character count, while drawing advances by each
	 * glyph's own width.
	 */
	public final void drawText( Graphics g, String str, int font, int x, int y, int anchor )
	{
		char[] chars = str.toCharArray();
		if ( ( anchor & Graphics.RIGHT ) != 0 ) x -= fontFrames[font][0].width * chars.length;
		else if ( ( anchor & Graphics.HCENTER ) != 0 ) x -= ( fontFrames[font][0].width * chars.length ) >> 1;
		if ( ( anchor & Graphics.BOTTOM ) != 0 ) y -= fontFrames[font][0].height;
		else if ( ( anchor & Graphics.VCENTER ) != 0 ) y -= fontFrames[font][0].height >> 1;
		for ( int i = 0; i < chars.length; ++i )
		{
			byte id;
			// Spaces and unmapped characters advance by glyph 0's width without drawing.
			if ( chars[i] == ' ' || ( id = glyphMap[ font ][ chars[i] - glyphBase[ font ] ] ) == -1 )
			{
				x += fontFrames[font][0].width;
				continue;
			}
			fontFrames[font][id].paint( g, x, y );
			x += fontFrames[font][id].width;
		}
	}

	/**
	 * Draws a cut-corner frame in tint, then a bar of len out of maxLen inside it, switching to
	 * the red pair at half or below; len 30, maxLen 100 and w 72 give a 21 pixel red bar.
	 */
	public static void drawHealthBar( Graphics g, int len, int maxLen, int x, int y, int w, int h, int tint )
	{
		g.setColor( tint );
		g.fillRect( x, y + 1, w, h - 2 + 1 );
		g.fillRect( x + 1, y, w - 2, h + 1 );

		int highlight = 0x736A;
		int lolight = 0x38B549;
		if ( len <= ( maxLen >> 1 ) ) { highlight = 0x9D0038; lolight = 0xFF0000; }

		int barlen = len * ( w - 2 ) / maxLen;

		if ( barlen > 0 )
		{
			g.setColor( highlight );
			g.fillRect( x, y + 1, barlen + 2, h - 2 );
			g.fillRect( x + 1, y, barlen, h );
			g.setColor( lolight );
			g.fillRect( x + 1, y + 1, barlen, h - 2 );
		}
	}

	/**
	 * Entities already present or already queued are ignored; Actors with phase other than 0 are
	 * also queued for the active list.
	 */
	public final void addEntity( Entity e )
	{
		if ( !entities.contains( e ) && !pendingAdd.contains( e ) )
		{
			pendingAdd.addElement( e );

			if ( e instanceof Actor && ((Actor) e).phase != 0 ) queueActive( e );
		}
	}

	/**
	 * No duplicate check; removeElement in flushEntities ignores entries already gone.
	 */
	public final void removeEntity( Entity e )
	{
		pendingRemove.addElement( e );
	}

	public final void queueActive( Entity e )
	{
		if ( !activeEntities.contains( e ) && !pendingActive.contains( e ) )
		{
			pendingActive.addElement( e );
		}
	}

	/**
	 * Applies removals, then adds, then activations. Each add is inserted before the first entity
	 * with a larger drawMode, keeping entities sorted by drawMode with ties in insertion order.
	 */
	private void flushEntities()
	{
		for ( int i = 0; i < pendingRemove.size(); ++i )
		{
			Entity e = ( Entity ) pendingRemove.elementAt(i);
			entities.removeElement( e );
			activeEntities.removeElement( e );
			if ( e instanceof Actor ) actors.removeElement( e );

			if ( e.type < entityBuckets.length ) entityBuckets[ e.type ].removeElement( e );
		}
		pendingRemove.removeAllElements();

		for ( int i = 0; i < pendingAdd.size(); ++i )
		{
			Entity e = ( Entity ) pendingAdd.elementAt(i);

			int len = entities.size();
			int j;
			for ( j = 0; j < len; ++j )
			{
				Entity d = ( Entity ) entities.elementAt(j);
				if ( e.drawMode < d.drawMode )
				{
					entities.insertElementAt( e, j );
					break;
				}
			}
			if ( j == len ) entities.addElement( e );

			if ( e.type < entityBuckets.length )
			{
				entityBuckets[ e.type ].addElement( e );
			}
			if ( e instanceof Actor ) actors.addElement( e );
		}
		pendingAdd.removeAllElements();

		for ( int i = 0; i < pendingActive.size(); ++i ) activeEntities.addElement( pendingActive.elementAt(i) );
		pendingActive.removeAllElements();
	}

	/**
	 * On the map every result goes to onDialogClosed. In the settings dialog key 8 raises and key
	 * 4 lowers the row's value, and the row label is rebuilt.
	 */
	public final void onMenuItemSelected( MenuScreen m, int id, int key )
	{
		if ( state == STATE_SELECTION )
		{
			onDialogClosed( m, key );
			return;
		}

		if ( m == settingsDialog )
		{
			if ( key == 8 )
			{
				setSettingValue( id, settingValue( id ) + 1 );
				m.items[ id ] = settingLabel( id );
				return;
			}
			if ( key == 4 )
			{
				setSettingValue( id, settingValue( id ) - 1 );
				m.items[ id ] = settingLabel( id );
			}
		}
	}

	/**
	 * The image is optional; the text menu fills the height left below it. cutsceneSkip makes the
	 * stage complete when the cutscene ends.
	 */
	private void startCutscene( int cutsceneId, String text, boolean cutsceneSkip ) throws Exception
	{
		GameScreen.setProgressTarget( 80 );

		this.cutsceneId = cutsceneId;
		this.cutsceneSkip = cutsceneSkip;
		short cutsceneHeight = 0;
		try
		{
			cutsceneFrame = new Frame( "cutscene" + cutsceneId + ".png" );
			cutsceneHeight = cutsceneFrame.height;
		}
		catch ( Exception e ) {}

		GameScreen.setProgressTarget( 90 );

		cutsceneText = MenuScreen.create( text, null, GameCanvas.screenWidth, GameCanvas.screenHeight - cutsceneHeight, 4, 15, false, true );
		cutsceneTime = 0;

		GameScreen.fade_mode = -1;
		GameScreen.setProgressTarget( 100 );

		GameCanvas.action( 5, 0 );
		GameCanvas.action( 3, 0 );

		state = STATE_CUTSCENE;
	}

	private void clearCutscene()
	{
		cutsceneFrame = null;
		cutsceneText = null;
	}

	/**
	 * cutsceneTime is capped at 1200 for the image reveal. When the text is done the fade starts;
	 * once fade_val reaches 800 the cutscene is freed and cutscene 3 leads to the credits, any
	 * other to the map.
	 */
	private void updateCutscene( int frameMsec )
	{
		cutsceneText.update( frameMsec );
		cutsceneTime += frameMsec;
		if ( cutsceneTime >= 1200 ) cutsceneTime = 1200;

		if ( GameScreen.fade_mode == 0 )
		{
			if ( GameScreen.fade_val >= 800 )
			{
				try
				{
					clearCutscene();
					if ( cutsceneId == 3 ) startCredits();
					else
					{
						showMap();

						if ( cutsceneSkip )
						{
							byte levelIndex = nodeStage[ currentNode ];
							completeStage( levelIndex, firstAvailableSlot( levelIndex ) );
						}
					}
					GameScreen.fade_mode = -1;
				}
				catch ( Exception e ) {}
			}
		}
		else if ( cutsceneText.done )
		{
			GameScreen.fade_mode = 0;
			GameScreen.fade_val = 0;
		}
	}

	private void drawCutscene( Graphics g )
	{
		GameScreen.drawRect( g, 0 );
		short dy = 0;

		if ( cutsceneFrame != null )
		{
			// Reveals the image in horizontal strips over the first 1200 ms, with the text below
			// it.
			drawWipe( g, 0, cutsceneTime, 1200, 2, cutsceneFrame, 0, 0, cutsceneFrame.width, cutsceneFrame.height );
			dy = cutsceneFrame.height;
		}

		cutsceneText.paint( g, 0, dy );
	}

	/**
	 * Starts one screen height down in fixed point, so lines scroll in from the bottom.
	 */
	private void startCredits()
	{
		creditsY = GameCanvas.screenHeight << 10;
		creditLines = GameScreen.wrapText( GameScreen.getText( 18 ), GameCanvas.screenWidth, 3 );

		state = STATE_CREDITS;
	}

	/**
	 * Ends once the whole block of lines is above the top. Each frame moves creditsSpeed * ms /
	 * 1000, so 50 ms moves 1536 units, 1.5 pixels.
	 */
	private void updateCredits( int frameMsec )
	{
		if ( creditsY >> 10 <= -FontRenderer.lineHeights[3] * creditLines.length )
		{
			screen.quitGame();
			return;
		}

		creditsY -= creditsSpeed * frameMsec / 1000;
	}

	private void drawCredits( Graphics g )
	{
		GameScreen.drawRect( g, 0 );
		int lineIndex = 0, dy = creditsY >> 10;
		if ( dy < 0 ) { lineIndex = -dy / FontRenderer.lineHeights[3]; dy %= FontRenderer.lineHeights[3]; }
		for ( int i = lineIndex; i < creditLines.length; ++i )
		{
			if ( dy >= GameCanvas.screenHeight ) break;
			FontRenderer.draw( 3, g, creditLines[i], GameCanvas.screenWidth / 2, dy, Graphics.TOP | Graphics.HCENTER );
			dy += FontRenderer.lineHeights[3];
		}
	}

	/**
	 * Node and stage tables are read only on the first call, so later calls keep the progress
	 * stored in them; availability is computed only then, and updateMap and loadSaveData keep
	 * it current afterwards.
	 */
	private void showMap() throws Exception
	{
		GameScreen.transition( true );
		GameScreen.setProgressSpeed( 50, 2048 );

		allocateLists();

		mapFrame = new Frame( 65539 );
		mapDotFrame = new Frame( 65536 );

		// Five copies of one animation each fixed to one frame, indexed by nodeStatus in
		// drawWorldMap; the source is released once copied.
		Animation sourceAnim = new Animation( "map_icons" );
		mapAnims = new Animation[5];
		for ( int i = 0; i < 5; ++i )
		{
			mapAnims[i] = new Animation( sourceAnim );
			mapAnims[i].setFrame( i, 0 );
		}

		GameScreen.setProgressTarget( 95 );
		loadSprites( MAP_SPRITE_NAMES );

		// The ship animation is a copy of sprites[1] so the two can show different frames.
		sprites[0].setFrame( 0, 0 );
		sprites[1].setFrame( 1, 0 );
		mapShipAnim = new Animation( sprites[1] );
		mapShipAnim.setFrame( 0, 0 );
		mapCursor = sprites[0];

		sourceAnim.release();

		// Height of the name bar at the top of the map.
		hudHeight = FontRenderer.lineHeights[3] + MenuScreen.margin * 2;

		if ( nodeType == null )
		{
			readMapNodes();
			readStageTables( 65584 );

			for ( int i = 0; i < nodeType.length; ++i )
			{
				if ( nodeType[i] == 0 )
				{
					if ( firstAvailableSlot( nodeStage[ i ] ) == -1 ) nodeAvailable[i] = false;
					else nodeAvailable[i] = true;
				}
			}
		}

		GameScreen.setProgressTarget( 100 );

		resetCamera();

		GameCanvas.action( 5, 0 );
		GameCanvas.action( 5, 10 );
		state = STATE_SELECTION;

		GameScreen.transition( false );
	}

	/**
	 * Session-wide art: one digit font per glyphMap row, stage stats, the HUD lozenge and shop
	 * icons, the last two loaded only once.
	 */
	private void loadResources() throws Exception
	{
		int count = glyphMap.length;
		fontFrames = new Frame[ count ][];
		for ( int i = 0; i < count; ++i ) fontFrames[i] = GameScreen.loadSpriteSheet( "numbers" + i );

		stageStats = Animation.loadFrames( "stats" );

		if ( lozenge == null ) lozenge = new Frame( "lozenge.png" );
		if ( shopIcons == null ) shopIcons = new Animation( "shop" );
	}

	/**
	 * The view sits below the name bar, the map's world size comes from its image, and the camera
	 * hops to the current node.
	 */
	private void resetCamera()
	{
		pendingText = "";

		mapCursor.setPosition( nodeX[ currentNode ], nodeY[ currentNode ] );
		viewW = GameCanvas.screenWidth;
		viewH = GameCanvas.screenHeight - hudHeight;
		worldViewW = toWorldX( viewW );
		worldViewH = toWorldY( viewH );

		mapWidth = toWorldX( mapFrame.width );
		mapHeight = toWorldY( mapFrame.height );

		focusX = nodeX[ currentNode ]; focusY = nodeY[ currentNode ];

		boundsX = 0;
		boundsY = 0;
		boundsW = mapWidth;
		boundsH = mapHeight;
		moveCamera( 0, true );
		GameScreen.clearKeys();
	}

	/**
	 * The node tables stay loaded; only map art and lists are dropped.
	 */
	private void unloadWorld()
	{
		releaseLists();
		releaseSprites();

		mapCursor = null;
		mapShipAnim = null;
		mapFrame = null;
		mapDotFrame = null;
		mapAnims = null;

		System.gc();
	}

	/**
	 * Per node: type, status, key and position, then link records. The node with key 0 becomes
	 * current; each record sets both directions, so (3, 2, 5, 3) sets nodeLinks[3][2] = 5 and
	 * nodeLinks[5][3] = 3.
	 */
	private void readMapNodes() throws Exception
	{
		DataInputStream dis = new DataInputStream( new ByteArrayInputStream( GameScreen.getResourceData( 66111 ) ) );

		int mapItems = dis.read();
		nodeX = new short[ mapItems ]; nodeY = new short[ mapItems ]; nodeKey = new byte[ mapItems ]; nodeType = new byte[ mapItems ];
		nodeLinks = new byte[ mapItems ][ 4 ]; nodeStatus = new byte[ mapItems ]; nodeCleared = new boolean[ mapItems ];
		nodeNameIds = new short[ mapItems ];
		nodeStage = new byte[ mapItems ];
		nodeAvailable = new boolean[ mapItems ];

		for ( int i = 0; i < mapItems; ++i )
		{
			nodeType[i] = dis.readByte();
			nodeStatus[i] = dis.readByte();
			nodeKey[i] = dis.readByte();
			nodeX[i] = dis.readShort();
			nodeY[i] = dis.readShort();

			if ( nodeKey[i] == 0 ) currentNode = i;

			for ( int j = 0; j < 4; ++j )
			{
				nodeLinks[i][j] = -1;
			}
		}

		int len = dis.readShort();
		for ( int i = 0; i < len; ++i )
		{
			byte node1 = dis.readByte(), dir1 = dis.readByte(), node2 = dis.readByte(), dir2 = dis.readByte();
			nodeLinks[node1][dir1] = node2; nodeLinks[node2][dir2] = node1;
		}

		dis.close();
	}

	/**
	 * Reads upgrade tables for five categories, then stage records and shop records in file order.
	 * Nodes find their record by matching nodeKey within their type, and nodeStage keeps the
	 * record index.
	 */
	private void readStageTables( int src ) throws Exception
	{
		DataInputStream dis = new DataInputStream( new ByteArrayInputStream( GameScreen.getResourceData( src ) ) );
		int len;

		// The leading short is not used.
		dis.readShort();

		upgradeNameIds = new short[5][];
		upgradeCosts = new int[5][];
		upgradeValues = new short[5][];
		upgradeEffects = new byte[5][][];
		for ( int i = 0; i < 5; ++i )
		{
			len = dis.read();
			upgradeNameIds[i] = new short[ len ];
			upgradeCosts[i] = new int[ len ];
			upgradeValues[i] = new short[ len ];
			int len2 = dis.read();
			upgradeEffects[i] = new byte[ len ][ len2 ];
			for ( int j = 0; j < len; ++j )
			{
				upgradeNameIds[i][j] = dis.readShort();
				upgradeCosts[i][j] = dis.readInt();
				upgradeValues[i][j] = dis.readShort();
				for ( int k = 0; k < len2; ++k )
				{
					upgradeEffects[i][j][k] = dis.readByte();
				}
			}
		}
		// Categories 0..3 start at level 0 when their first upgrade costs nothing, else at -1;
		// category 4 keeps its empty list.
		for ( int i = 0; i <= 3; ++i )
		{
			upgradeLevels[i] = new byte[1];

			if ( upgradeCosts[i].length > 0 && upgradeCosts[i][0] == 0 )
			{
				setUpgradeLevel( i, 0 );
			}
			else
			{
				upgradeLevels[i][0] = -1;
			}
		}

		// Keys, name ids and cleared flags per record, buffered by type until nodes are matched
		// below.
		byte[][] nodeStageBuf = new byte[2][]; short[][] levelNamesBuf = new short[2][]; boolean[][] nodeClearedBuf = new boolean[2][];
		len = dis.read();
		nodeStageBuf[0] = new byte[len]; levelNamesBuf[0] = new short[len]; nodeClearedBuf[0] = new boolean[len];
		lockIds = new byte[len][];
		lockValues = new byte[len][];
		lockTypes = new byte[len][];
		lockCosts = new short[len][];
		hasTrigger = new boolean[len][];
		unlockNodes = new byte[len][];
		trigFlag = new boolean[len][];
		doneFlags = new boolean[len][];
		unlocked = new boolean[len][];
		winSteps = new byte[len][][];
		winSubSteps = new byte[len][][][];
		enemyRefs = new byte[len][][];
		rewards = new short[len][];
		stageLines = new byte[len][][][];
		for ( int i = 0; i < len; ++i )
		{
			nodeStageBuf[0][i] = dis.readByte();
			levelNamesBuf[0][i] = dis.readShort();
			nodeClearedBuf[0][i] = dis.readBoolean();
			int subLen = dis.read();
			lockIds[i] = new byte[ subLen ];
			lockValues[i] = new byte[ subLen ];
			lockTypes[i] = new byte[ subLen ];
			lockCosts[i] = new short[ subLen ];
			hasTrigger[i] = new boolean[ subLen ];
			unlockNodes[i] = new byte[ subLen ];
			trigFlag[i] = new boolean[ subLen ];
			doneFlags[i] = new boolean[ subLen ];
			unlocked[i] = new boolean[ subLen ];
			winSteps[i] = new byte[ subLen ][];
			winSubSteps[i] = new byte[ subLen ][][];
			enemyRefs[i] = new byte[ subLen ][];
			rewards[i] = new short[ subLen ];
			stageLines[i] = new byte[ subLen ][][];
			for ( int j = 0; j < subLen; ++j )
			{
				lockIds[i][j] = dis.readByte(); lockValues[i][j] = dis.readByte(); lockTypes[i][j] = dis.readByte();
				lockCosts[i][j] = dis.readShort();
				unlocked[i][j] = dis.readBoolean();
				hasTrigger[i][j] = dis.readBoolean();
				unlockNodes[i][j] = dis.readByte();
				trigFlag[i][j] = dis.readBoolean();
				int site = dis.read();
				winSteps[i][j] = new byte[ site ];
				winSubSteps[i][j] = new byte[ site ][];
				for ( int step = 0; step < site; ++step )
				{
					winSteps[i][j][step] = dis.readByte();
					int site2 = dis.read();
					winSubSteps[i][j][step] = new byte[ site2 ];
					for ( int k = 0; k < site2; ++k )
					{
						winSubSteps[i][j][step][k] = dis.readByte();
					}
				}
				int site3 = dis.read();
				enemyRefs[i][j] = new byte[ site3 ];
				for ( int k = 0; k < site3; ++k )
				{
					enemyRefs[i][j][k] = dis.readByte();
				}
				rewards[i][j] = dis.readShort();
				int site4 = dis.read();
				stageLines[i][j] = new byte[ site4 ][2];
				for ( int k = 0; k < site4; ++k )
				{
					stageLines[i][j][k][0] = dis.readByte();
					stageLines[i][j][k][1] = dis.readByte();
				}
			}
		}

		len = dis.read();
		nodeStageBuf[1] = new byte[len]; levelNamesBuf[1] = new short[len]; nodeClearedBuf[1] = new boolean[len];
		choiceSlots = new short[len][5][];
		choiceOptions = new short[len][];
		for ( int i = 0; i < len; ++i )
		{
			nodeStageBuf[1][i] = dis.readByte();
			levelNamesBuf[1][i] = dis.readShort();
			nodeClearedBuf[1][i] = dis.readBoolean();
			int subLen = dis.read();
			choiceOptions[i] = new short[ subLen ];
			for ( int j = 0; j < subLen; ++j )
			{
				choiceOptions[i][j] = dis.readShort();
			}
			for ( int j = 0; j < 5; ++j )
			{
				subLen = dis.read();
				choiceSlots[i][j] = new short[ subLen ];
				// Read as a signed byte.
				for ( int k = 0; k < subLen; ++k ) choiceSlots[i][j][k] = ( short ) ( byte ) dis.read();
			}
		}

		dis.close();

		// Each node takes the record whose key matches in the table for its type; if keys repeat,
		// the last match wins.
		for ( int i = 0; i < nodeKey.length; ++i )
		{
			byte type = nodeType[i];
			for ( int j = 0; j < nodeStageBuf[type].length; ++j )
			{
				if ( nodeKey[i] == nodeStageBuf[type][j] )
				{
					nodeStage[i] = ( byte ) j;
					nodeNameIds[i] = levelNamesBuf[type][j];
					nodeCleared[i] = nodeClearedBuf[type][j];
				}
			}
		}
	}

	/**
	 * First node of the given type whose key equals destLevel, or -1.
	 */
	private int findNodeByKey( int destLevel, int character )
	{
		for ( int i = 0; i < nodeKey.length; ++i )
		{
			if ( nodeType[i] == character && destLevel == nodeKey[i] )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * First node of the given type whose record index equals levelNum, or -1.
	 */
	private int findNodeByRecord( int levelNum, int type )
	{
		for ( int i = 0; i < nodeStage.length; ++i )
		{
			if ( nodeType[i] == type && levelNum == nodeStage[i] )
			{
				return i;
			}
		}
		return -1;
	}

	// completes a stage: queues the nodes it reveals, unlocks follow-up stages and pays the reward
	private void completeStage( int levelIndex, int slot )
	{
		// enemyQueue receives node indices that updateMap reveals one per second; enemyIndex
		// starts at -1 and enemyTimer at 1000, so the first reveal comes after one second.
		int node;
		if ( ( node = findNodeByRecord( levelIndex, 0 ) ) == -1 ) return;

		doneFlags[levelIndex][slot] = true;
		nodeAvailable[node] = false;
		int count = 0;
		enemyQueue = new int[ winSteps[levelIndex][slot].length + enemyRefs[levelIndex][slot].length ];
		enemyIndex = -1;
		enemyTimer = 1000;
		byte[] steps = winSteps[levelIndex][slot];
		byte[][] subSteps = winSubSteps[levelIndex][slot];
		// A slot with a trigger whose node is at status 1 switches that node to status 4 on the
		// next map update.
		if ( hasTrigger[levelIndex][slot] && nodeStatus[node] == 1 )
		{
			pendingNode = node;
		}

		// Each win step names a stage node by key; it is queued for reveal and each of its
		// sub-step ids unlocks the matching slot there and marks it not done.
		for ( int i = 0; i < steps.length; ++i )
		{
			int target;
			if ( ( target = findNodeByKey( steps[i], 0 ) ) != -1 )
			{
				enemyQueue[ count++ ] = target;
				byte stage = nodeStage[target];
				for ( int j = 0; j < subSteps[i].length; ++j )
				{
					byte id = subSteps[i][j];
					for ( int k = 0; k < lockIds[stage].length; ++k )
					{
						if ( id == lockIds[stage][k] )
						{
							unlocked[stage][k] = true;
							doneFlags[stage][k] = false;
							break;
						}
					}
				}
			}
		}

		// Refs name shop nodes by key.
		byte[] refs = enemyRefs[levelIndex][slot];
		for ( int i = 0; i < refs.length; ++i )
		{
			int target;
			if ( ( target = findNodeByKey( refs[i], 1 ) ) != -1 )
			{
				enemyQueue[ count++ ] = target;
			}
		}

		// Reward text is text 37 with the amount, then a text 38 line per granted upgrade, each
		// also applied through setUpgradeLevel.
		short reward = rewards[levelIndex][slot];
		addMoney( reward );
		byte[][] lines = stageLines[levelIndex][slot];
		String text = GameScreen.getFormattedText( 37, String.valueOf( reward ) );
		for ( int i = 0; i < lines.length; ++i )
		{
			text = text + "\n" + GameScreen.getFormattedText( 38, GameScreen.getText( upgradeNameIds[ lines[i][0] ][ lines[i][1] ] ) );
			setUpgradeLevel( lines[i][0], lines[i][1] );
		}

		MenuScreen menu = MenuScreen.createWithImage( GameScreen.getText( 36 ), null, text, GameCanvas.screenWidth - MenuScreen.sideMargin, GameCanvas.screenHeight, 0, true );
		menu.blocking = true;
		menu.hasPendingClose = true;
		menu.listener = this;
		GameScreen.setActiveMenu( menu );
	}

	/**
	 * -1 when every slot is locked or done.
	 */
	private int firstAvailableSlot( int levelIndex )
	{
		for ( int i = 0; i < unlocked[levelIndex].length; ++i )
		{
			if ( unlocked[levelIndex][i] && !doneFlags[levelIndex][i] )
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Finds a node whose link in direction node points back to current, used when current has no
	 * link of its own that way.
	 */
	private int findNeighbor( int current, int node )
	{
		for ( int i = 0; i < nodeLinks.length; ++i )
		{
			if ( nodeLinks[i][node] == current ) return i;
		}
		return -1;
	}

	private void showSavePrompt()
	{
		GameScreen.lastDialog = MenuScreen.create( GameScreen.getText( 12 ), new String[] { GameScreen.screenTexts[30], GameScreen.screenTexts[31] }, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, true );
		GameScreen.lastDialog.autoClose = true;
		GameScreen.lastDialog.hasPendingClose = true;
		GameScreen.lastDialog.listener = screen;

		GameScreen.setActiveMenu( GameScreen.lastDialog );
	}

	/**
	 * Runs the queued node effect, then either the reveal sequence or input. The sequence reveals
	 * one queued node every 1000 ms and ends by focusing the current node and showing the save
	 * dialog.
	 */
	private void updateMap( int frameMsec )
	{
		if ( pendingNode != -1 )
		{
			nodeStatus[ pendingNode ] = 4;
			Entity poof = new Entity( sprites[3], ( byte ) 7 );
			poof.placeAt( nodeX[ pendingNode ], nodeY[ pendingNode ], 0 );
			poof.effect = true;
			addEntity( poof );
			pendingNode = -1;
		}

		mapCursor.update( frameMsec );
		sprites[1].update( frameMsec );
		mapShipAnim.update( frameMsec );

		for ( int i = 0; i < 2; ++i ) mapAnims[i].update( frameMsec );

		boolean enemiesEnd = false;
		if ( enemyQueue != null )
		{
			if ( ( enemyTimer -= frameMsec ) <= 0 )
			{
				++enemyIndex;
				if ( enemyIndex >= enemyQueue.length )
				{
					enemyQueue = null;
					selectCharacter( currentNode );
					GameScreen.clearKeys();
					showSavePrompt();
					enemiesEnd = true;
				}
				else
				{
					int nodeIndex = enemyQueue[ enemyIndex ];
					nodeCleared[ nodeIndex ] = true;
					if ( nodeType[ nodeIndex ] == 0 && firstAvailableSlot( nodeStage[ nodeIndex ] ) != -1 )
					{
						nodeAvailable[ nodeIndex ] = true;
					}
					Entity poof = new Entity( sprites[2], ( byte ) 7 );
					poof.placeAt( nodeX[ nodeIndex ], nodeY[ nodeIndex ], 0 );
					poof.effect = true;
					addEntity( poof );
					focusX = nodeX[ enemyQueue[ enemyIndex ] ];
					focusY = nodeY[ enemyQueue[ enemyIndex ] ];
					enemyTimer = 1000;
				}
			}
		}
		else
		{
			if ( GameScreen.consumeKey( 128 ) )
			{
				showPauseMenu( new String[] { GameScreen.screenTexts[11], GameScreen.screenTexts[10], GameScreen.screenTexts[6], GameScreen.screenTexts[7], GameScreen.screenTexts[2] } );
			}

			// The cursor eases halfway to the node each frame and snaps when half the gap rounds
			// to 0: from 97 toward 100 it goes to 98, 99, then 100.
			int newX = ( nodeX[ currentNode ] - mapCursor.x ) / 2;
			int newY = ( nodeY[ currentNode ] - mapCursor.y ) / 2;
			if ( newX == 0 ) mapCursor.x = nodeX[ currentNode ];
			else mapCursor.x += ( nodeX[ currentNode ] - mapCursor.x ) / 2;

			if ( newY == 0 ) mapCursor.y = nodeY[ currentNode ];
			else mapCursor.y += ( nodeY[ currentNode ] - mapCursor.y ) / 2;

			byte next;
			int neighbor;
			// Directions 2 and 3 are opposites, as are 0 and 1; only cleared nodes can be
			// selected.
			if ( GameScreen.consumeKeyPress( 4, false ) )
			{
				if ( ( next = nodeLinks[ currentNode ][2] ) != -1 && nodeCleared[ next ] ) selectCharacter( next );
				else if ( ( neighbor = findNeighbor( currentNode, 3 ) ) != -1 && nodeCleared[ neighbor ] ) selectCharacter( neighbor );
			}
			else if ( GameScreen.consumeKeyPress( 8, false ) )
			{
				if ( ( next = nodeLinks[ currentNode ][3] ) != -1 && nodeCleared[ next ] ) selectCharacter( next );
				else if ( ( neighbor = findNeighbor( currentNode, 2 ) ) != -1 && nodeCleared[ neighbor ] ) selectCharacter( neighbor );
			}
			else if ( GameScreen.consumeKeyPress( 1, false ) )
			{
				if ( ( next = nodeLinks[ currentNode ][0] ) != -1 && nodeCleared[ next ] ) selectCharacter( next );
				else if ( ( neighbor = findNeighbor( currentNode, 1 ) ) != -1 && nodeCleared[ neighbor ] ) selectCharacter( neighbor );
			}
			else if ( GameScreen.consumeKeyPress( 2, false ) )
			{
				if ( ( next = nodeLinks[ currentNode ][1] ) != -1 && nodeCleared[ next ] ) selectCharacter( next );
				else if ( ( neighbor = findNeighbor( currentNode, 0 ) ) != -1 && nodeCleared[ neighbor ] ) selectCharacter( neighbor );
			}

			// On a stage node select opens a dialog with the slot's text, entered in
			// onDialogClosed; on a shop node it opens the shop for the node's record.
			if ( GameScreen.consumeKey( 16 ) || GameScreen.consumeKey( 64 ) )
			{
				if ( nodeType[ currentNode ] == 0 )
				{
					int startIndex;
					if ( ( startIndex = firstAvailableSlot( nodeStage[ currentNode ] ) ) != -1 )
					{
						stageDialog = MenuScreen.createWithImage( null, null, GameScreen.getText( lockCosts[ nodeStage[currentNode] ][ startIndex ] ), GameCanvas.screenWidth - MenuScreen.sideMargin, GameCanvas.screenHeight, 0, true );
						stageDialog.autoClose = true;
						stageDialog.hasPendingClose = true;
						stageDialog.listener = this;
						GameScreen.setActiveMenu( stageDialog );
					}
				}
				else if ( nodeType[ currentNode ] == 1 )
				{
					byte levelIndex = nodeStage[ currentNode ];
					openUpgradeShop( new int[] { levelIndex } );
				}
			}
		}

		// Not called in the frame the reveal sequence ends.
		if ( !enemiesEnd ) moveCamera( frameMsec, false );
	}

	/**
	 * Negative indices are ignored.
	 */
	private void selectCharacter( int index )
	{
		if ( index >= 0 )
		{
			currentNode = index;
			focusX = nodeX[ currentNode ];
			focusY = nodeY[ currentNode ];
		}
	}

	/**
	 * Draws the map image, dotted links between cleared nodes, node icons, stage markers, the
	 * cursor, the name bar, effects, money and soft keys.
	 */
	private void drawWorldMap( Graphics g )
	{
		int dx = -toScreenX( camX ), dy = hudHeight - toScreenY( camY );

		g.setColor( 0 );
		g.fillRect( 0, 0, viewW, viewH );

		mapFrame.paint( g, dx, dy );

		g.setColor( 0xFFFFFF );
		int DOT_GAP = mapDotFrame.width * 2;

		for ( int i = 0; i < nodeLinks.length; ++i )
		{
			if ( !nodeCleared[i] ) continue;

			int x1 = toScreenX( nodeX[i] ) + dx, y1 = toScreenY( nodeY[i] ) + dy;
			for ( int j = 0; j < nodeLinks[i].length; ++j )
			{
				byte other = nodeLinks[i][j];
				// Each link is drawn once, from its lower-index end, and only when both ends are
				// cleared.
				if ( other == -1 || !nodeCleared[ other ] || other <= i ) continue;

				int x2 = toScreenX( nodeX[other] ) + dx, y2 = toScreenY( nodeY[other] ) + dy;
				// Dots are DOT_GAP apart along the link in 10-bit fixed point and counted along
				// the longer axis. A horizontal link to the right gives angle 0, stepX about
				// DOT_GAP*1024, stepY 0 and (x2 - x1) / DOT_GAP dots.
				int angle = angleBetween( x2, y2, x1, y1 );

				int stepX = DOT_GAP * cos( angle );
				int stepY = DOT_GAP * sin( angle );

				int dotX = x1 << 10, dotY = y1 << 10;

				int steps;
				if ( Math.abs( x2 - x1 ) > Math.abs( y2 - y1 ) ) steps = Math.abs( ( x2 - x1 << 10 ) / stepX );
				else steps = Math.abs( ( y2 - y1 << 10 ) / stepY );

				for ( int k = 0; k < steps; ++k )
				{
					dotX += stepX; dotY += stepY;
					mapDotFrame.paint( g, dotX >> 10, dotY >> 10, Graphics.HCENTER | Graphics.VCENTER );
				}
			}

			mapAnims[ nodeStatus[i] ].paint( g, x1, y1 );

			// The ship marker shows when the slot plays a cutscene first, the quest marker
			// otherwise.
			if ( nodeAvailable[i] )
			{
				byte levelIndex = nodeStage[i];
				int startIndex = firstAvailableSlot( levelIndex );
				if ( unlockNodes[ levelIndex ][ startIndex ] != -1 )
				{
					mapShipAnim.paint( g, x1, y1 );
				}
				else
				{
					sprites[1].paint( g, x1, y1 );
				}
			}
		}

		if ( enemyQueue == null )
		{
			mapCursor.paint( g, dx + toScreenX( mapCursor.x ) - mapCursor.x, dy + toScreenY( mapCursor.y ) - mapCursor.y );
		}

		MenuScreen.drawPanel( g, 0, 0, viewW, hudHeight, 0, true );
		MenuScreen.drawCenteredText( 3, g, GameScreen.getText( nodeNameIds[ currentNode ] ), viewW / 2, MenuScreen.margin );

		for ( int i = 0; i < entities.size(); ++i )
		{
			(( Entity ) entities.elementAt(i) ).paint( g, dx, dy );
		}

		drawMoney( g, ( GameCanvas.screenWidth - lozenge.width ) / 2, GameCanvas.screenHeight - lozenge.height );

		int keysFlags = 0;
		// Flag 4 only while the screen state is 100 and no reveal runs; flag 2 when the node has
		// something to enter.
		if ( GameScreen.activeMode == 100 && enemyQueue == null ) keysFlags = 4;
		if ( nodeType[ currentNode ] == 1 || firstAvailableSlot( nodeStage[ currentNode ] ) != -1 ) keysFlags |= 2;
		if ( keysFlags != 0 ) GameScreen.drawSoftKeys( g, keysFlags );
	}

	/**
	 * Key 64 on the stage dialog enters the level: status 4 nodes use level art 1, the node key
	 * picks the map, the slot gives section and start trigger, and a slot with a cutscene sets
	 * resume. Any other key only closes the dialog.
	 */
	private void onDialogClosed( MenuScreen m, int key )
	{
		if ( m == stageDialog )
		{
			if ( key == 64 )
			{
				try
				{
					GameCanvas.action( 1 );
					unloadWorld();
					byte level;
					if ( ( level = nodeStatus[ currentNode ] ) == 4 ) level = 1;
					byte stage = nodeStage[ currentNode ];
					int slot = firstAvailableSlot( stage );
					pendingText = GameScreen.getText( lockCosts[ nodeStage[ currentNode ] ][ slot ] );
					enterLevel( level, nodeKey[ currentNode ], lockTypes[stage][slot], lockValues[stage][slot], unlockNodes[stage][slot] != -1 );
					GameScreen.activeMode = 100;
				}
				catch ( Exception e ) {}
			}
			stageDialog = null;
		}
	}

	/**
	 * Percentage of slots done, current node name id and money; 3 of 12 done gives 25.
	 */
	public final byte[] getSaveSummary() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		int total = 0;
		int done = 0;
		for ( int i = 0; i < doneFlags.length; ++i )
		{
			for ( int j = 0; j < doneFlags[i].length; ++j )
			{
				total++;
				if ( doneFlags[i][j] ) done++;
			}
		}
		out.writeByte( done * 100 / total );
		out.writeShort( nodeNameIds[ currentNode ] );
		out.writeInt( money );
		byte[] data = bytes.toByteArray();
		out.close();
		return data;
	}

	/**
	 * Order: money, each category's levels after a count byte, current node, unlocked and done per
	 * slot, status and cleared per node, demo presses; loadSaveData reads the same order.
	 */
	public final byte[] getSaveData() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		out.writeInt( money );
		for ( int i = 0; i < 5; ++i )
		{
			out.writeByte( upgradeLevels[i].length );
			for ( int j = 0; j < upgradeLevels[i].length; ++j )
			{
				out.writeByte( upgradeLevels[i][j] );
			}
		}
		out.writeByte( currentNode );
		for ( int i = 0; i < unlocked.length; ++i )
		{
			for ( int j = 0; j < unlocked[i].length; ++j )
			{
				out.writeBoolean( unlocked[i][j] );
				out.writeBoolean( doneFlags[i][j] );
			}
		}
		for ( int i = 0; i < nodeStatus.length; ++i )
		{
			out.writeByte( nodeStatus[i] );
			out.writeBoolean( nodeCleared[i] );
		}
		out.writeInt( demoPresses );
		byte[] data = bytes.toByteArray();
		out.close();
		return data;
	}

	/**
	 * The node and stage tables must already be loaded, since their lengths decide how much is
	 * read. Afterwards stage availability is recomputed and the camera recentred.
	 */
	public final void loadSaveData( byte[] data ) throws Exception
	{
		ByteArrayInputStream bytes = new ByteArrayInputStream( data );
		DataInputStream in = new DataInputStream( bytes );
		money = in.readInt();
		displayMoney = money;
		for ( int i = 0; i < 5; ++i )
		{
			byte len = in.readByte();
			upgradeLevels[i] = new byte[ len ];
			for ( int j = 0; j < len; ++j )
			{
				upgradeLevels[i][j] = in.readByte();
			}
		}
		currentNode = in.readByte();
		for ( int i = 0; i < unlocked.length; ++i )
		{
			for ( int j = 0; j < unlocked[i].length; ++j )
			{
				unlocked[i][j] = in.readBoolean();
				doneFlags[i][j] = in.readBoolean();
			}
		}
		for ( int i = 0; i < nodeStatus.length; ++i )
		{
			nodeStatus[i] = in.readByte();
			nodeCleared[i] = in.readBoolean();
		}
		demoPresses = in.readInt();
		in.close();
		selectCharacter( currentNode );
		for ( int i = 0; i < nodeType.length; ++i )
		{
			if ( nodeType[i] == 0 )
			{
				if ( firstAvailableSlot( nodeStage[i] ) == -1 ) nodeAvailable[i] = false;
				else nodeAvailable[i] = true;
			}
		}
		resetCamera();
	}

	/**
	 * Each of the first three categories gets a menu built from the listed records' choice lists,
	 * concatenated in order. The greeting is picked at random from the first record's
	 * choiceOptions.
	 */
	private void openUpgradeShop( int[] levels )
	{
		shopTitleMinHeight = ( FontRenderer.lineHeights[3] + MenuScreen.padding ) * 2;
		shopBannerHeight = Math.max( GameCanvas.screenHeight / 4, shopTitleMinHeight );
		try
		{
			shopBanner = new Frame( 65558 );
			shopBannerHeight = shopBanner.height;
		}
		catch ( Exception e ) {}

		shopMenus = new MenuScreen[3];
		shopItems = new short[3][];
		for ( int i = 0; i < 3; ++i )
		{
			int n = 0;
			for ( int j = 0; j < levels.length; ++j )
			{
				n += choiceSlots[ levels[j] ][i].length;
			}

			shopItems[i] = new short[ n ];
			int offset = 0;
			for ( int j = 0; j < levels.length; ++j )
			{
				int len = choiceSlots[ levels[j] ][i].length;
				System.arraycopy( choiceSlots[ levels[j] ][i], 0, shopItems[i], offset, len );
				offset += len;
			}
		}

		// Menus fill the space between the banner with its icon row and the money lozenge,
		// anchored at the bottom.
		int menuHeight = GameCanvas.screenHeight - shopBannerHeight - mapCursor.getHeight() - lozenge.height;
		int menuY = GameCanvas.screenHeight - lozenge.height;
		for ( int i = 0; i < 3; ++i )
		{
			int len = shopItems[i].length;
			String[] items = new String[ len ];
			String[] costs = new String[ len ];
			int[] values = new int[ len ];
			int[] bonuses = new int[ len ];
			for ( int j = 0; j < len; ++j )
			{
				short idx = shopItems[i][j];
				items[j] = GameScreen.getText( upgradeNameIds[i][ idx ] );
				costs[j] = String.valueOf( upgradeCosts[i][ idx ] );
				values[j] = upgradeValues[i][ idx ];
				bonuses[j] = upgradeBonus( i, idx );
			}

			shopMenus[i] = MenuScreen.create( this, i, items, costs, values, bonuses, GameCanvas.screenWidth, menuHeight );
			shopMenus[i].setAnchor( 0, menuY, Graphics.BOTTOM | Graphics.LEFT );
		}

		portraits = new byte[5][];
		portraits[1] = GameScreen.getResourceData( 65545 );
		showShopMessage( GameScreen.getText( choiceOptions[ levels[0] ][ GameScreen.randomInt( choiceOptions[ levels[0] ].length ) ] ) );
		shopTitle.reset();

		shopColumnX = new int[3];
		// Three icon columns one cursor width apart and centred: a 176 pixel screen with a 32
		// pixel cursor gives 56, 88 and 120.
		int buyX = ( GameCanvas.screenWidth - mapCursor.getWidth() * 3 ) / 2 + mapCursor.getWidth() / 2;
		for ( int i = 0; i < 3; ++i )
		{
			shopColumnX[i] = buyX;
			buyX += mapCursor.getWidth();
		}

		currentUpgrade = 0;
		mapCursor.x = shopColumnX[0];
		mapCursor.y = shopBannerHeight + mapCursor.getHeight() / 2;

		displayMoney = money;
		shopHilitedOption = -1;
		shopHilitedItem = -1;

		state = STATE_SHOPPING;
	}

	private void closeShop()
	{
		shopMenus = null;
		shopBanner = null;
		shopColumnX = null;
		shopItems = null;
	}

	private void showShopMessage( String str )
	{
		shopTitle = MenuScreen.create( str, portraits[1], GameCanvas.screenWidth, Math.max( shopBannerHeight * 4 / 5, shopTitleMinHeight ), 0, 15, true, false );
		shopTitle.selectedRow = 500;
	}

	/**
	 * Left and right wrap the category through 0..2. Select tries to buy the chosen item unless it
	 * is the last rejected one: owned-or-better gives text 217, enough money buys it and deducts
	 * the cost, otherwise text 216. Key 128 returns to the map.
	 */
	private void updateShop( int frameMsec )
	{
		mapCursor.update( frameMsec );
		mapCursor.x += ( shopColumnX[ currentUpgrade ] - mapCursor.x ) / 2;

		if ( GameScreen.consumeKeyPress( 4, false ) )
		{
			--currentUpgrade;
			if ( currentUpgrade < 0 ) currentUpgrade = 2;
			shopMenus[ currentUpgrade ].reset();
		}
		else if ( GameScreen.consumeKeyPress( 8, false ) )
		{
			++currentUpgrade;
			if ( currentUpgrade >= 3 ) currentUpgrade = 0;
			shopMenus[ currentUpgrade ].reset();
		}
		else if ( GameScreen.consumeKey( 16 ) || GameScreen.consumeKey( 64 ) )
		{
			short whichItem = shopItems[ currentUpgrade ][ shopMenus[ currentUpgrade ].selectedIndex ];

			if ( shopHilitedOption != currentUpgrade || shopHilitedItem != whichItem )
			{
				shopHilitedOption = currentUpgrade;
				shopHilitedItem = whichItem;

				// Categories 0..2 hold a single level, so a purchase replaces it; better means a
				// higher upgradeValues entry.
				if ( upgradeLevels[ currentUpgrade ][0] != -1 && upgradeValues[ currentUpgrade ][ whichItem ] <= upgradeValues[ currentUpgrade ][ upgradeLevels[ currentUpgrade ][0] ] )
				{
					showShopMessage( GameScreen.getText( 217 ) );
				}
				else if ( money >= upgradeCosts[ currentUpgrade ][ whichItem ] )
				{
					setUpgradeLevel( currentUpgrade, whichItem );
					addMoney( -upgradeCosts[ currentUpgrade ][ whichItem ] );
					showShopMessage( GameScreen.getText( 215 ) );
					shopHilitedOption = -1;
					shopHilitedItem = -1;
				}
				else
				{
					showShopMessage( GameScreen.getText( 216 ) );
				}
			}
		}
		else if ( GameScreen.consumeKey( 128 ) )
		{
			closeShop();
			resetCamera();
			displayMoney = money;

			state = STATE_SELECTION;
			return;
		}

		shopMenus[ currentUpgrade ].update( frameMsec );
		if ( shopTitle != null ) shopTitle.update( frameMsec );
	}

	/**
	 * Banner, money, current category menu, message panel, icon row and cursor.
	 */
	private void drawShop( Graphics g )
	{
		GameScreen.drawRect( g, 0 );

		shopBanner.paint( g, 0, 0 );

		drawMoney( g, ( GameCanvas.screenWidth - lozenge.width ) / 2, GameCanvas.screenHeight - lozenge.height );

		shopMenus[ currentUpgrade ].paint( g, 0, 0 );
		if ( shopTitle != null ) shopTitle.paint( g, 0, shopBannerHeight - shopTitle.height );

		int cursorH = mapCursor.getHeight();
		MenuScreen.drawPanel( g, 0, shopBannerHeight, GameCanvas.screenWidth, cursorH, 12, true );

		for ( int i = 0; i < 3; ++i )
		{
			shopIcons.paintFrame( g, i, shopColumnX[i], mapCursor.y, false );
		}

		mapCursor.paint( g, 0, 0 );

		GameScreen.drawSoftKeys( g, 3 );
	}

	/**
	 * Degrees from (x2, y2) to (x1, y1), 0 along +x and 90 along +y; axis-aligned cases return
	 * exact values, others use the quadrant table. Deltas 3 and 1 give ratios 7 and 2 and index 2
	 * * 10 + 7 = 27.
	 */
	public static int angleBetween( int x1, int y1, int x2, int y2 )
	{
		int BIG_STEPS = 10;

		boolean preXm = true;
		boolean preYm = true;

		int deltas_diff_x = x1 - x2;
		int deltas_diff_y = y1 - y2;

		if ( deltas_diff_x == 0 )
		{
			if ( deltas_diff_y >= 0 )
			{
				return 90;
			}
			else
			{
				return 270;
			}
		}
		else if ( deltas_diff_y == 0 )
		{
			if ( deltas_diff_x >= 0 )
			{
				return 0;
			}
			else
			{
				return 180;
			}
		}
		else
		{
			if ( deltas_diff_y < 0 ) preYm = false;
			if ( deltas_diff_x < 0 ) preXm = false;

			deltas_diff_x = Math.abs( deltas_diff_x );
			deltas_diff_y = Math.abs( deltas_diff_y );

			int added = deltas_diff_x + deltas_diff_y;
			int tanDenY = ( deltas_diff_x * BIG_STEPS ) / added;
			int tanDenX = ( deltas_diff_y * BIG_STEPS ) / added;

			if ( !preXm && preYm )
			{
				return 90 + ANGLE_TABLE[ tanDenY * BIG_STEPS + tanDenX ];
			}
			else if ( !preXm )
			{
				return 180 + ANGLE_TABLE[ tanDenX * BIG_STEPS + tanDenY ];
			}
			else if ( !preYm )
			{
				return 270 + ANGLE_TABLE[ tanDenY * BIG_STEPS + tanDenX ];
			}
			else
			{
				return ANGLE_TABLE[ tanDenX * BIG_STEPS + tanDenY ];
			}
		}
	}

	// builds a 360 entry fixed point (1024) sine table
	private static void initTrig()
	{
		sinTable = new short[ 360 ];

		int RADIUS = 57;
		int flat = 1 << 10;
		int rem = RADIUS * flat;
		int grad = 0;
		// dy is stored as the value, rem shrinks by each value and grad grows by rem / 57, so
		// values rise from 0 and level off. Entry 0 is 0, grad then becomes 1024 and entry 1 is
		// 17.
		for ( int i = 0; i <= 90; ++i )
		{
			int dy = grad / RADIUS;
			sinTable[i] = ( short ) dy;
			rem -= dy;
			grad += rem / RADIUS;
		}

		// Mirrors 0..90 into 91..180, then negates 1..179 into 181..359.
		for ( int i = 1; i <= 90; ++i )
		{
			sinTable[i + 90] = sinTable[90 - i];
		}

		for ( int i = 1; i < 180; ++i )
		{
			sinTable[i + 180] = ( short ) -sinTable[i];
		}
	}

	/**
	 * Normalises angle into 0..359 and returns sinTable[angle], the sine value; cos
	 * adds 90 first and so gives the cosine. -30 becomes 330 and -400 becomes 320.
	 */
	public static int sin( int angle )
	{
		if ( angle >= 360 ) angle %= 360;
		else if ( angle < 0 )
		{
			if ( angle < -360 ) angle %= 360;
			angle += 360;
		}

		return sinTable[angle];
	}

	public static int cos( int angle )
	{
		angle += 90;
		if ( angle >= 360 ) angle %= 360;
		else if ( angle < 0 )
		{
			if ( angle < -360 ) angle %= 360;
			angle += 360;
		}

		return sinTable[angle];
	}
}
