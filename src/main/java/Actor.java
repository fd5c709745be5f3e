/*
 * Runs every kind of game object (the player, enemies, pickups, platforms, switches and floating
 * text) through one class, with the kind byte choosing the behaviour. The constructor decodes a
 * per-kind spawn byte array into params, sized by stateSizes. afterUpdate runs each tick, hands
 * off to a kind-specific update method, then despawns actors that are outside their tier's range.
 * activate, deactivate, onSteppedOn and onHit are the entry points for triggers and collisions,
 * and they move each kind between the subState values its update method reads. Shared state lives
 * in the static Entity.world and in Level.companion. posX and posY are fixed point with 10
 * fractional bits, as paint's >> 10 shows.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor extends Entity {
	/**
	 * A kind of -1 makes a plain animated effect with no params. Any other value indexes
	 * stateSizes, so it must lie in 0..35.
	 */
	public byte kind;
	/**
	 * A value of -1 exempts the actor from the range despawn at the end of afterUpdate. Any other
	 * value indexes world.actorRangeX and actorRangeY. onKilled copies it into the pieces a kind
	 * 31 splits into.
	 */
	public int tierIndex = -1;
	/**
	 * Index into the world's per-slot arrays (spawnX, spawnY, spawnFlag, spawnState,
	 * spawnVariant). A value of -1 means no slot, and activate, deactivate and onHidden then skip
	 * their slot updates.
	 */
	public int slot = -1;
	/**
	 * 0 faces and moves left (negative x), 1 faces right. Sequences come in pairs, so base +
	 * facing picks the side; for example, setAnimation(2 + facing) plays 2 or 3.
	 */
	public byte facing;
	/**
	 * Starts at 1 when the actor is constructed active. Kinds 19, 20 and 21 assign their own
	 * values, and kind 20 sets it back to 1 before calling world.queueActive.
	 */
	public int phase;
	public int maxHealth = 1;
	/**
	 * Field initialisers run in order, so health starts at maxHealth's initial 1 until a
	 * constructor branch overrides it. Above 0 the actor can be damaged and 0 means defeated. At
	 * -1, takeDamage does nothing and hit stops after setting the 500 ms stun.
	 */
	public int health = maxHealth;
	/**
	 * Contact damage this actor deals. onHit reads the other actor's power, so a value of 0 makes
	 * touching this actor harmless.
	 */
	public int power = 0;
	/**
	 * Milliseconds of blinking. paint skips odd frames while this is positive, and afterUpdate
	 * counts it down.
	 */
	public int cooldown;
	/**
	 * Milliseconds during which onHit ignores contact damage to this actor. Set by knockback, hit
	 * and onKilled, and counted down in afterUpdate.
	 */
	public int stunTime;
	public boolean blinkOnExpiry;
	/**
	 * Static, so it is shared by all actors. It is the upward speed given to the player on each
	 * jump, in the same fixed-point units as velY.
	 */
	public static int jumpSpeed = 204800;
	/**
	 * Allocated in the constructor only when stateSizes[kind] is positive and left null otherwise,
	 * so code for kinds of size 0 must not touch it.
	 */
	public int[] params;
	/**
	 * Only kind 16 allocates it. flags[0] records that the switch has been activated, which blocks
	 * another trigger in afterUpdate and hides its marker in paint.
	 */
	public boolean[] flags;
	// Length of params for each kind
	public int[] stateSizes = {16, 0, 0, 0, 0, 0, 0, 4, 0, 0, 4, 2, 1, 6, 0, 4, 2, 4, 3, 10, 2, 0, 1, 2, 1, 2, 0, 5, 5, 4,
			4, 1, 1, 1, 3, 9};
	/**
	 * Per-kind state value. Each update method, activate, deactivate and onSteppedOn give it their
	 * own meaning; for example, kinds 18, 28 and 35 use 0 for dormant and 1 for awake.
	 */
	public int subState;
	/**
	 * Milliseconds a walker has spent walking away from the player. At 2000, updateWalker turns it
	 * round.
	 */
	public int stepTimer;
	/**
	 * Millisecond accumulator most update methods use to time state changes. Each method resets
	 * it, or subtracts from it, when a phase ends.
	 */
	public int elapsed;
	/**
	 * Only kind 12 uses it; paint draws this text instead of a sprite.
	 */
	public String text;
	// Tile offsets from the home tile used when kind 35 relocates
	public static final int[][] DIRECTIONS = {{-1, 0}, {-1, -3}, {-3, -3}, {1, -3},
			{-8, -2}, {6, -2}, {-10, -6}, {8, -6},
			{-5, -8}, {3, -8}, {-1, -8}, {-7, -6}, {5, -6}};

	/**
	 * Same as the full constructor with mode 0.
	 */
	public Actor(Animation sprite, byte kind, byte layer, boolean active, byte[] data,
				 boolean spawned, int x, int y, int dir) {
		this(sprite, kind, layer, active, data, spawned, x, y, dir, 0);
	}

	/**
	 * Most kinds read data without length checks, so data must be as long as the branch reads.
	 * spawned selects a kind's already-triggered start state, and mode matters only to kind 19.
	 */
	public Actor(Animation sprite, byte kind, byte layer, boolean active, byte[] data,
				 boolean spawned, int x, int y, int dir, int mode) {
		super(sprite, layer);
		this.kind = kind;
		if (active) {
			phase = 1;
		}
		placeAt(x, y, dir);
		// For layers 3 and 4, data[0..1] is the big-endian maximum health and data[2] the contact
		// power. This is why several kinds below start their own fields at data[3].
		if (data != null && data.length >= 2 && (layer == 3 || layer == 4)) {
			maxHealth = toShort(data[0], data[1]);
			health = maxHealth;
			power = data[2];
		}
		// Kind -1 is a bare animation. data[0], when present, picks its sequence, and the
		// constructor returns before allocating params.
		if (kind == -1) {
			if (data != null && data.length >= 1) {
				setAnimation(data[0], 0, true);
			}
			drawMode = -1;
			return;
		}
		if (stateSizes[kind] > 0) {
			params = new int[stateSizes[kind]];
		}
		// Player setup. It also builds Level.companion: a hidden kind 9 actor with health -1 and
		// power from stat 0, which startComboStep shows for each melee step. params[9] = 2 caps a
		// combo at two steps. params[12] and params[13] at -1 disable the walk-to-tile inputs.
		// params[15] = 1 stops updatePlayer from spawning landing dust on the first tick.
		if (kind == 0) {
			maxHealth = Entity.world.getStat(2, 0);
			health = maxHealth;
			// params[6] is the refill value for params[7], the extra airborne jumps (see
			// updatePlayer).
			params[6] = Entity.world.getStat(3, 0);
			gravity = 393216;
			dragAccel = 262144;
			animState = 7;
			facing = 1;
			setAnimation(3, 0, true);
			Level.companion = new Actor(Entity.world.sprites[4], (byte) 9, (byte) 1,
					false, null, false, 0, 0, 0);
			Level.companion.health = -1;
			Level.companion.power = Entity.world.getStat(0, 0);
			Level.companion.anim.visible = false;
			params[9] = 2;
			params[12] = -1;
			params[13] = -1;
			params[15] = 1;
			return;
		}
		// Pickup layout: params[0] is the effect animation (-1 for the default) and params[1] the
		// signed 16-bit coin value from data[2..3]. params[2] is the heal amount, params[3] and
		// params[4] the upgrade category and level, and params[5] the spawn group. onHit and
		// afterUpdate read these.
		if (kind == 13) {
			params[0] = data[0];
			params[2] = data[1];
			params[1] = toShort(data[2], data[3]);
			params[3] = data[4];
			params[4] = data[5];
			params[5] = data[6];
			setAnimation(0, 0, true);
			return;
		}
		// Floating text rises at velY -40960 and times out after 1000 ms. Its creator sets text.
		// params[0] (set to 1 by takeDamage) is passed to drawText by paint.
		if (kind == 12) {
			timeout = 1000;
			velY = -40960;
			return;
		}
		// Walkers: params[0] is the walking speed (data[3] shifted into fixed point), and the
		// actor starts heading toward the player. Kind 15 adds params[1], a trail effect
		// animation, and params[2], the actor id it spits; -1 means it only walks.
		if (kind == 7 || kind == 15) {
			params[0] = data[3] << 10;
			if (kind == 15) {
				params[1] = data[4];
				params[2] = data[5];
				params[3] = data[6];
			}
			if (getX() > Entity.world.player.getX()) {
				velX = -params[0];
				facing = 0;
			} else {
				velX = params[0];
				facing = 1;
			}
			speedX = velX;
			setAnimation(0 + facing, -1, false);
			animState = 7;
			gravity = 393216;
			return;
		} else if (kind == 10) {
			params[0] = data[3];
			// Trigger range in pixels: data[4] tiles times tileWidth. A value of 0 or less means
			// the actor wakes only through activate.
			params[1] = data[4] * Entity.world.tileWidth;
			params[2] = data[5];
			params[3] = data[6];
			if (!spawned && params[1] > 0) {
				subState = 2;
				anim.visible = false;
			}
			anim.finished = true;
			return;
		} else if (kind == 11) {
			params[0] = data[3];
			params[1] = data[4];
			onScreen = false;
			animState = 7;
			return;
		} else if (kind == 16) {
			params[0] = data[0];
			params[1] = data[1];
			flags = new boolean[1];
			drawMode = -1;
			if (!spawned) {
				setAnimation(0, 0, true);
				return;
			}
			flags[0] = true;
			if (anim.frames.length > 1) {
				setAnimation(1, 1, true);
				anim.setTime(anim.getDuration() - 1);
				return;
			}
			return;
		} else if (kind == 21) {
			if (spawned) {
				setAnimation(1, 1, true);
				anim.setTime(anim.getDuration() - 1);
				phase = 0;
			} else {
				phase = 2;
			}
			drawMode = -1;
			return;
		} else if (kind == 30 || kind == 17 || kind == 27) {
			params[0] = data[0];
			params[1] = data[1];
			drawMode = -1;
			if (data[2] == 1) {
				animState = 7;
				gravity = 393216;
			}
			params[3] = toShort(data[3], data[4]);
			if (kind == 27) {
				params[3] = data[5];
				setAnimation(0, 0, true);
				return;
			}
			setAnimation(0, 0, true);
			return;
		} else if (kind == 28) {
			params[0] = data[3];
			health = -1;
			subState = 0;
			if (Entity.world.player.getX() > getX()) {
				facing = 1;
			} else {
				facing = 0;
			}
			animState = 5;
			return;
		} else if (kind == 18) {
			params[0] = data[3];
			health = -1;
			subState = 0;
			animState = 7;
			gravity = 393216;
			dragAccel = 262144;
			facing = 0;
			setAnimation(0 + facing, 0, true);
			return;
		} else if (kind == 35) {
			params[2] = data[3];
			params[3] = data[4];
			params[4] = data[5];
			params[5] = data[6];
			params[6] = data[7];
			params[0] = anim.x / Entity.world.tileWidth;
			params[1] = anim.y / Entity.world.tileHeight;
			health = -1;
			subState = 0;
			animState = 5;
			drawMode = 3;
			setAnimation(0, 0, true);
			return;
		} else if (kind == 19) {
			params[0] = (data[0] * Entity.world.tileWidth) << 10;
			params[1] = (data[1] * Entity.world.tileHeight) << 10;
			params[2] = data[2] << 10;
			params[3] = data[3] * 1000;
			params[4] = data[4];
			params[5] = data[5];
			params[6] = data[6];
			params[7] = posX;
			params[8] = super.posY;
			// With mode 1 the given position is the far end of the trip, so the start is moved
			// back by the offset.
			if (mode == 1) {
				params[7] -= params[0];
				params[8] -= params[1];
			}
			if (spawned) {
				params[5] = 1;
			}
			// A one-way platform starts in subState 1, where it waits for onSteppedOn instead of
			// its timer.
			if (params[4] == 1) {
				subState = 1;
			} else {
				subState = 0;
			}
			phase = 2;
			drawMode = -1;
			if (params[5] == 0 && anim.frames.length > 1) {
				setAnimation(1, 0, true);
				return;
			}
			setAnimation(0, 0, true);
			return;
		} else if (kind == 20) {
			params[0] = toShort(data[0], data[1]);
			params[1] = toShort(data[2], data[3]);
			drawMode = -1;
			return;
		} else if (kind == 22 || kind == 23) {
			params[0] = -1;
			byte index;
			// data[0] of -1 means no link; any other value indexes world.triggerValues.
			if ((index = data[0]) != -1) {
				params[0] = Entity.world.triggerValues[index];
			}
			if (kind != 22) {
				drawMode = 2;
				setAnimation(0, 0, true);
				return;
			}
			facing = data[1];
			return;
		} else if (kind == 24) {
			gravity = -196608;
			dragAccel = -262144;
			animState = 7;
			setAnimation(1, 0, true);
			return;
		} else if (kind == 25) {
			params[0] = data[3] << 10;
			params[1] = data[4];
			if (getX() > Entity.world.player.getX()) {
				velX = -params[0];
				facing = 0;
			} else {
				velX = params[0];
				facing = 1;
			}
			speedX = velX;
			setAnimation(0 + facing, -1, false);
			gravity = 393216;
			animState = 7;
			return;
		} else if (kind == 29) {
			params[0] = toShort(data[0], data[1]);
			params[1] = toShort(data[2], data[3]);
			params[2] = data[4];
			// Initial phase within the period, so the first updateHazard does not read as a fresh
			// entry into the window.
			params[3] = Level.animTick % params[1];
			return;
		} else if (kind == 31) {
			params[0] = data[3];
			animState = 5;
			return;
		} else if (kind == 33) {
			params[0] = anim.getTop();
			int tx = anim.getX() / Entity.world.tileWidth;
			int startRow = (anim.getBottom() - 1) / Entity.world.tileHeight;
			int span = anim.getHeight() / Entity.world.tileHeight;
			int bottomRow = startRow;
			if (spawned) {
				int startY = params[0] + Entity.world.tileHeight - 1;
				placeAt(anim.x, startY, 32);
				bottomRow = anim.getBottom() / Entity.world.tileHeight;
			}
			// Walks the original span of rows upward. Rows below the new bottom row that hold
			// sideTileId are emptied, and covered rows that pass hasTileFlag(...,0) become
			// sideTileId. For example, with span 3 and startRow 10, an unspawned actor marks rows
			// 10, 9 and 8.
			int row = startRow;
			while (row > startRow - span) {
				if (row > bottomRow) {
					if (Entity.world.getTile(tx, row) == Level.sideTileId) {
						Entity.world.setTile(Level.emptyTileId, tx, row);
					}
				} else if (Entity.world.hasTileFlag(Entity.world.getTile(tx, row), (byte) 0)) {
					Entity.world.setTile(Level.sideTileId, tx, row);
				}
				row--;
			}
			return;
		} else if (kind == 34) {
			health = -1;
			power = 0;
			params[0] = data[1];
			params[1] = toShort(data[2], data[3]);
			params[2] = data[0];
		}
	}

	public final int getX() {
		return anim.getX();
	}

	public final int getY() {
		return anim.getY();
	}

	// Big-endian signed 16-bit value
	private static int toShort(byte hi, byte lo) {
		// Example: hi 0xFF and lo 0xFE give 0xFFFE, which the short cast turns into -2.
		int v = (hi & 255) << 8 | lo & 255;
		return (short) v;
	}

	/**
	 * True when the sprite overlaps the camera view by more than a quarter of its width
	 * horizontally and more than half its height vertically. For example, a 32-pixel-wide sprite
	 * needs its right edge more than 8 pixels past the view's left side.
	 */
	private boolean isOnScreen() {
		int pad = anim.getWidth() >> 2;
		if (anim.getLeft() < Entity.world.camX + Entity.world.worldViewW - pad
				&& anim.getRight() > Entity.world.camX + pad) {
			int hPad = anim.getHeight() >> 1;
			if (anim.getTop() < Entity.world.camY + Entity.world.worldViewH - hPad
					&& anim.getBottom() > Entity.world.camY + hPad) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Scans live, visible candidates in front of the facing direction. result[0] is the nearest one
	 * on screen by Manhattan distance; result[1] is the nearest that also passes isReachable.
	 * Either may be null.
	 */
	private Actor[] findNearbyTargets() {
		Actor[] result = new Actor[2];
		int minA = Integer.MAX_VALUE;
		int minB = Integer.MAX_VALUE;
		int i = 0;
		// Only world.entityBuckets[3] is scanned, and each entry is cast to Actor, so that bucket
		// must hold only Actors. A candidate at the same x counts as in front for either facing.
		while (i < Entity.world.entityBuckets[3].size()) {
			Actor candidate;
			if ((candidate = (Actor) Entity.world.entityBuckets[3].elementAt(i)).health > 0
					&& candidate.anim.visible) {
				int selfX = getX();
				int otherX = candidate.getX();
				if ((facing == 0 && otherX <= selfX || facing == 1 && otherX >= selfX)
						&& candidate.isOnScreen()) {
					int dist = Math.abs(otherX - selfX)
							+ Math.abs(candidate.anim.getY() - anim.getY());
					if (dist < minB) {
						minB = dist;
						result[0] = candidate;
					}
					// isReachable also overwrites params[2] and params[3] with the muzzle point;
					// fireShot recomputes them anyway.
					if (dist < minA && isReachable(candidate)) {
						minA = dist;
						result[1] = candidate;
					}
				}
			}
			i++;
		}
		return result;
	}

	/**
	 * Walks the segment across column boundaries, then across row boundaries. It returns the first
	 * crossing whose tile fails hasTileFlag(...,0), or null when every tile passes. The row pass stops
	 * once it goes beyond the x of a column hit.
	 */
	private static int[] traceLine(int sx, int sy, int tx, int ty) {
		int[] hit = null;
		int dx = tx - sx;
		int dy = ty - sy;
		// Column pass, skipped for vertical segments. col starts at the first tile boundary in the
		// direction of travel. For example, with tileWidth 16, sx 20 and tx 60, the boundaries
		// checked are x = 32 and 48, entering tile columns 2 and 3.
		if (dx != 0) {
			int col = sx / Entity.world.tileWidth;
			if (tx > sx) {
				col++;
			}
			int bx = col * Entity.world.tileWidth;
			int by = sy + (bx - sx) * dy / dx;
			// row holds the column index of the tile just beyond boundary bx: col when moving
			// right, col - 1 when moving left. by is the segment's y at that boundary, found by
			// integer interpolation.
			int row = tx > sx ? col : col - 1;
			int ty2 = by / Entity.world.tileHeight;
			int stepX = tx > sx ? Entity.world.tileWidth : -Entity.world.tileWidth;
			int stepY = stepX * dy / dx;
			int rowDelta = tx > sx ? 1 : -1;
			// Loops while bx lies strictly between the start and the end along x, so a boundary
			// exactly at tx is not tested.
			while (sx > tx && bx > tx || sx < tx && bx < tx) {
				boolean solid;
				if (!(solid = Entity.world.hasTileFlag(Entity.world.getTile(row, ty2), (byte) 0))) {
					hit = new int[]{bx, by};
					break;
				}
				bx += stepX;
				row += rowDelta;
				by += stepY;
				ty2 = by / Entity.world.tileHeight;
			}
		}
		// Row pass, with x and y swapped. It runs even after a column hit, because a row crossing
		// nearer the start can block first.
		if (dy != 0) {
			int rowStart = sy / Entity.world.tileHeight;
			if (ty > sy) {
				rowStart++;
			}
			int by = rowStart * Entity.world.tileHeight;
			int bx = sx + (by - sy) * dx / dy;
			int rr = ty > sy ? rowStart : rowStart - 1;
			int cx = bx / Entity.world.tileWidth;
			int stepY = ty > sy ? Entity.world.tileHeight : -Entity.world.tileHeight;
			int stepX = stepY * dx / dy;
			int rowDelta = ty > sy ? 1 : -1;
			do {
				// Stops once by has reached or passed ty, returning whatever the column pass
				// found.
				if ((sy <= ty || by <= ty) && (sy >= ty || by >= ty)) {
					return hit;
				}
				boolean solid;
				if (!(solid = Entity.world.hasTileFlag(Entity.world.getTile(cx, rr), (byte) 0))) {
					hit = new int[]{bx, by};
					return hit;
				}
				by += stepY;
				rr += rowDelta;
				bx += stepX;
				cx = bx / Entity.world.tileWidth;
			} while (hit == null || (sx <= tx || bx >= hit[0]) && (sx >= tx || bx <= hit[0]));
		}
		return hit;
	}

	private static boolean hasFlag(int flags, int flag) {
		if ((flags & flag) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Per-tick update. time is the milliseconds since the last tick, matching the millisecond
	 * timers it is compared with.
	 */
	public final void afterUpdate(int time) {
		// Once the cooldown runs out, an actor with blinkOnExpiry set in its last 2000 ms of timeout
		// starts a new one. Paint blinks while cooldown is positive, so this makes it flicker before
		// it expires.
		if (cooldown > 0) {
			cooldown -= time;
		} else if (blinkOnExpiry && timeout > 0 && timeout <= 2000) {
			cooldown = 2000;
		}
		if (stunTime > 0) {
			stunTime -= time;
		}
		if (kind == 0) {
			updatePlayer(time);
		} else if (kind == 13) {
			// subState 1 is the float of a collected upgrade or trigger pickup, entered in onHit
			// with a 1500 ms timeout. When 500 ms remain, it calls setUpgradeLevel with params[3]
			// and params[4], shows the popup, ends the cutscene and activates any spawn group. It
			// then moves to subState 2. Sparkles spawn every tick of subState 1.
			if (subState == 1) {
				if (timeout <= 500) {
					if (params[3] != -1) {
						int sx = params[3];
						int sy = params[4];
						Entity.world.setUpgradeLevel(sx, sy);
						MenuScreen pop;
						(pop = MenuScreen.createWithImage(null, null, GameScreen.getFormattedText(39,
										GameScreen.getText(Entity.world.upgradeNameIds[sx][sy])), GameCanvas.screenWidth,
								GameCanvas.screenHeight, 0, true)).setAnchor(GameCanvas.screenWidth / 2,
								GameCanvas.screenHeight - Entity.world.tileHeight, 33);
						pop.autoClose = true;
						GameScreen.setActiveMenu(pop);
					}
					Entity.world.cutscene = false;
					Entity.world.inputEnabled = true;
					if (params[5] != -1) {
						Entity.world.activateLevelSpawns(params[5]);
					}
					subState = 2;
				}
				Entity fx;
				(fx = new Entity(Entity.world.sprites[8], (byte) 7)).drawMode = -1;
				fx.placeAt(anim.getX() + GameScreen.randomOffset(anim.getWidth() / 2),
						anim.getY() + GameScreen.randomOffset(anim.getHeight() / 2), 3);
				fx.effect = true;
				Entity.world.addEntity(fx);
			} else if (subState == 3 && onScreen) {
				speedX = 0;
				accelX = 102400;
			}
		} else if (kind == 7) {
			updateWalker(time, params[0]);
		} else if (kind == 15) {
			updateSpitter(time);
		} else if (kind == 19) {
			updatePlatform(time);
		} else if (kind == 10) {
			updateShooter(time);
		} else if (kind == 11) {
			updateBurst();
		} else if (kind == 16) {
			// Sequence 2 is the release animation set by deactivate. When it finishes, the switch
			// returns to sequence 0 and can be triggered again.
			if (anim.frame == 2) {
				if (anim.finished) {
					setAnimation(0, 0, true);
				}
			} else if (Entity.world.player.health != 0 && !flags[0]) {
				if (params[1] == -1 || Entity.world.player.onScreen) {
					if (anim.overlaps(Entity.world.player.anim)) {
						activate();
					}
				}
			}
		} else if (kind == 30 || kind == 17 || kind == 27) {
			// params[2] still holds the previous tick's velY here. A breakable that becomes
			// onScreen after falling at 174762 or faster breaks itself. The next line then stores
			// this tick's velY.
			if (onScreen && params[2] >= 174762) {
				activate();
			}
			params[2] = velY;
		} else if (kind == 28) {
			updateStrike(time);
		} else if (kind == 18) {
			updateBolt(time);
		} else if (kind == 35) {
			updateSummoner(time);
		} else if (kind == 20) {
			// subState 1 counts params[0] ms from the first touch in onSteppedOn, then breaks the
			// block. subState 2 hides the block after its break sequence, waits params[1] ms,
			// replays it as sequence 3 and clears its spawnFlag. When that sequence ends, the
			// block returns to phase 1 and subState 0.
			if (subState == 1) {
				elapsed += time;
				if (elapsed >= params[0]) {
					activate();
					elapsed = 0;
				}
			} else if (subState == 2) {
				if (anim.frame == 3) {
					if (anim.finished) {
						phase = 1;
						Entity.world.queueActive(this);
						subState = 0;
					}
				} else {
					elapsed += time;
					if (anim.visible) {
						if (anim.finished) {
							anim.visible = false;
						}
					} else if (elapsed >= params[1]) {
						anim.visible = true;
						setAnimation(3, 1, true);
						Entity.world.spawnFlag[slot] = false;
						elapsed = 0;
					}
				}
			}
		} else if (kind == 22) {
			updateHook();
		} else if (kind == 23) {
			updateGrapple();
		} else if (kind == 24) {
			updateDive(time);
		} else if (kind == 25) {
			updateLunge(time);
		} else if (kind == 26) {
			updateHover(time);
		} else if (kind == 29) {
			updateHazard(time);
		} else if (kind == 31) {
			updateCharge(time);
		} else if (kind == 32) {
			updateSpin(time);
		} else if (kind == 33) {
			updateDrop();
		} else if (kind == 34) {
			updateRise(time);
		}
		// Range despawn. When the actor is farther from the view centre than its tier allows, a
		// slotted actor is removed only if its spawn point is out of range too, and then with
		// onHidden(false) so the slot can respawn. An actor with no slot is removed for good.
		if (tierIndex > -1 && (Math.abs(Entity.world.viewCenterX - getX())
				> Entity.world.actorRangeX[tierIndex]
				|| Math.abs(Entity.world.viewCenterY - getY())
				> Entity.world.actorRangeY[tierIndex])) {
			if (slot > -1) {
				if (Math.abs(Entity.world.viewCenterX - Entity.world.spawnX[slot])
						> Entity.world.actorRangeX[tierIndex]
						|| Math.abs(Entity.world.viewCenterY - Entity.world.spawnY[slot])
						> Entity.world.actorRangeY[tierIndex]) {
					onHidden(false);
					return;
				}
			} else {
				onHidden(true);
			}
		}
	}

	/**
	 * params[0] counts down the current action in ms. params[8] holds the action: 0 free, 1 melee
	 * combo step, 2 shot. params[1] selects which key shoots, params[10] and params[11] are the
	 * combo step and queued presses, and params[14] forces input flags.
	 */
	private void updatePlayer(int time) {
		// On death the player waits until onScreen is set, plays the death sequence once and puts
		// text 40 in world.shopMessage. Then, in subState 2, it sets world.state to 2 once
		// shopMessage is null.
		if (health == 0) {
			Entity.world.pendingTarget = null;
			if (subState == 2) {
				if (Entity.world.shopMessage == null) {
					Entity.world.state = 2;
					return;
				}
			} else if (onScreen) {
				speedX = 0;
				accelX = 409600;
				setAnimation(22 + facing, 1, false);
				Entity.world.shopMessageTime = 0;
				Entity.world.shopMessage = GameScreen.getText(40);
				if (Level.companion.anim.visible) {
					Level.companion.anim.visible = false;
					Level.companion.onHidden(false);
				}
				subState = 2;
				return;
			}
			return;
		}
		// Targeting runs only when a weapon is selected (upgradeLevels[1][0] != -1) and not during a
		// summon.
		if (Entity.world.upgradeLevels[1][0] != -1 && onScreen && params[8] != 1) {
			Actor[] nearby = findNearbyTargets();
			Entity.world.pendingTarget = nearby[1];
			// If the nearest target in front overlaps the companion placed at the player,
			// pendingTarget is dropped. The attack key then starts a melee combo instead of
			// shooting.
			if (nearby[0] != null && !Level.companion.anim.visible) {
				Level.companion.placeAt(anim.x, anim.y, 0);
				Level.companion.setAnimation(0 + facing, 1, true);
				if (Level.companion.anim.overlaps(nearby[0].anim)) {
					Entity.world.pendingTarget = null;
				}
			}
		} else {
			Entity.world.pendingTarget = null;
		}
		// Input sources in priority order: forced flags in params[14]; walking toward tile column
		// params[12], cleared on arrival; pressing jump while falling below tile row params[13],
		// cleared once at or above it; then the keys. Besides held keys, only fresh presses of
		// bits 16 and 1 are added.
		int inputFlags = 0;
		if (params[14] != 0) {
			inputFlags = params[14];
		} else if (params[12] >= 0) {
			int tx = params[12] - anim.getX() / Entity.world.tileWidth;
			if (tx > 0) {
				inputFlags = 8;
			} else if (tx < 0) {
				inputFlags = 4;
			} else {
				params[12] = -1;
			}
		} else if (params[13] >= 0) {
			int tx = params[13] - anim.getY() / Entity.world.tileHeight;
			if (tx < 0 && velY > 0) {
				inputFlags = 1;
			} else if (tx >= 0) {
				params[13] = -1;
			}
		} else if (Entity.world.inputEnabled) {
			inputFlags = GameScreen.keysHeld | GameScreen.keysPressed & 16 | GameScreen.keysPressed & 1;
		}
		// Airborne jumps refill on every tick the player is onScreen.
		if (onScreen) {
			params[7] = params[6];
		}
		accelX = 0;
		speedX = 0;
		// Bits 4 or 256 steer left and 8 or 512 steer right, but only while params[8] is 0, so an
		// attack locks steering. With no direction, the player brakes to a stop while onScreen or
		// while input is disabled. Turning against the current velocity kicks up dust.
		if (!hasFlag(inputFlags, 4) && !hasFlag(inputFlags, 256)) {
			if (!hasFlag(inputFlags, 8) && !hasFlag(inputFlags, 512)) {
				if (onScreen || !Entity.world.inputEnabled) {
					accelX = 409600;
					speedX = 0;
				}
			} else if (params[8] == 0) {
				accelX = 409600;
				speedX = 81920;
				if (onScreen && velX < 0) {
					spawnEntity(Entity.world.sprites[1],
							anim.getX() - GameScreen.randomInt(getWidth() / 2),
							anim.getBottom(), 8, -40960, -40960);
				}
				facing = 1;
			}
		} else if (params[8] == 0) {
			accelX = -409600;
			speedX = -81920;
			if (onScreen && velX > 0) {
				spawnEntity(Entity.world.sprites[1],
						anim.getX() + GameScreen.randomInt(getWidth() / 2),
						anim.getBottom(), 4, 40960, -40960);
			}
			facing = 0;
		}
		// animState bit 2 is set on every tick and cleared just below when input bit 2 is pressed
		// while the player is free and onScreen.
		animState |= 2;
		// Both jump bits are released so that one press gives one jump. A jump while onScreen is
		// free and kicks up dust. In the air, a jump costs one of params[7] and plays sequence 6 +
		// facing.
		if (hasFlag(inputFlags, 1)
				|| hasFlag(inputFlags, 32768)) {
			GameScreen.releaseKey(1);
			GameScreen.releaseKey(32768);
			if (params[8] == 0) {
				if (onScreen) {
					spawnEntity(Entity.world.sprites[1],
							anim.getX() + GameScreen.randomInt(getWidth() / 4),
							anim.getBottom(), 4, 40960, -40960);
					spawnEntity(Entity.world.sprites[1],
							anim.getX() - GameScreen.randomInt(getWidth() / 4),
							anim.getBottom(), 8, -40960, -40960);
					velY = -jumpSpeed;
				} else if (params[7] > 0) {
					velY = -jumpSpeed;
					--params[7];
					setAnimation(6 + facing, 1, true);
				}
			}
		} else if (hasFlag(inputFlags, 2)) {
			GameScreen.releaseKey(2);
			if (params[8] == 0 && onScreen) {
				animState &= ~2;
			}
		}
		if (params[0] > 0) {
			params[0] -= time;
		}
		// Attack press. During a combo step, a press within the last 300 ms of the step queues one
		// more step. When free, params[1] == 1 always queues melee, and params[1] == 0 shoots the
		// pending target, or queues melee if there is none.
		if (hasFlag(inputFlags, 16)) {
			GameScreen.releaseKey(16);
			if (params[8] == 1) {
				if (params[0] <= 300) {
					params[11]++;
				}
			} else if (params[8] == 0) {
				if (params[1] == 1) {
					params[11] = 1;
				} else if (params[1] == 0) {
					if (Entity.world.pendingTarget != null) {
						fireShot(Entity.world.pendingTarget);
					} else {
						params[11] = 1;
					}
				}
			}
		} else if (hasFlag(params[14], 32) || params[1] == 1
				&& hasFlag(inputFlags, 32)) {
			params[14] &= ~32;
			GameScreen.releaseKey(32);
			if (Entity.world.upgradeLevels[1][0] != -1 && params[8] == 0) {
				fireShot(Entity.world.pendingTarget);
			}
		}
		// When the action timer runs out, the next queued step starts if fewer than params[9]
		// steps have run. Otherwise the combo ends: the companion is hidden and steering is
		// unlocked. While an action runs, the player is braked to a stop when onScreen.
		if (params[0] <= 0) {
			if (params[10] < params[9] && params[11] > 0) {
				startComboStep();
				params[11]--;
			} else {
				if (Level.companion.anim.visible) {
					params[11] = 0;
					params[10] = 0;
					Level.companion.anim.visible = false;
					Level.companion.onHidden(false);
				}
				params[8] = 0;
			}
		} else if (onScreen) {
			speedX = 0;
			accelX = 409600;
		}
		// On the first onScreen tick after being airborne (params[15] still 0), two landing puffs
		// spawn. Otherwise sequence 0 or 1 plays when moving the way the player faces, and 2 or 3
		// when moving against it.
		if (params[8] == 0) {
			if (onScreen) {
				if (params[15] == 0) {
					spawnEntity(Entity.world.sprites[1],
							anim.getX() + GameScreen.randomInt(getWidth() / 4),
							anim.getBottom(), 4, 40960, -40960);
					spawnEntity(Entity.world.sprites[1],
							anim.getX() - GameScreen.randomInt(getWidth() / 4),
							anim.getBottom(), 8, -40960, -40960);
				} else if (facing == 0) {
					if (velX < 0) {
						setAnimation(0, -1, false);
					} else {
						setAnimation(2, -1, false);
					}
				} else if (facing == 1) {
					if (velX > 0) {
						setAnimation(1, -1, false);
					} else {
						setAnimation(3, -1, false);
					}
				}
			} else if (anim.finished || anim.frame != 6 + facing) {
				if (Math.abs(velY) < 40960) {
					setAnimation(10 + facing, -1, false);
				} else if (velY < 0) {
					setAnimation(4 + facing, -1, false);
				} else if (velY > 0) {
					setAnimation(8 + facing, -1, false);
				}
			}
		} else if (params[8] == 1 && Level.companion.anim.visible) {
			Level.companion.placeAt(anim.x, anim.y, 0);
		}
		// Remembers this tick's onScreen for the landing check above.
		params[15] = onScreen ? 1 : 0;
	}

	/**
	 * Turns around at a drop ahead, when speedX has been zeroed, or after 2000 ms of walking away
	 * from the player. For example, heading left with the player behind on the right, stepTimer
	 * grows by time each tick until it reaches 2000.
	 */
	private void updateWalker(int time, int speed) {
		boolean flag = false;
		if (onScreen && !collidedWithOther && slopeValue == 0) {
			// The drop check runs only when onScreen is set, collidedWithOther is unset and
			// slopeValue is 0. ty is the row just below the hitbox. Facing left, it tests the
			// column one left of the hitbox's right-edge column; facing right, one right of its
			// left-edge column. A tile there that fails hasTileFlag(...,3) turns the walker.
			int ty = (anim.y + anim.getBoxY() + anim.getBoxHeight() + 1) / Entity.world.tileHeight;
			if (facing == 0) {
				int tx = (anim.x + anim.getBoxX() + anim.getBoxWidth())
						/ Entity.world.tileWidth - 1;
				if (!Entity.world.hasTileFlag(Entity.world.getTile(tx, ty), (byte) 3)) {
					flag = true;
				}
			} else {
				int tx = (anim.x + anim.getBoxX()) / Entity.world.tileWidth + 1;
				if (!Entity.world.hasTileFlag(Entity.world.getTile(tx, ty), (byte) 3)) {
					flag = true;
				}
			}
		}
		if (flag || speedX == 0 || stepTimer >= 2000) {
			if (facing == 0) {
				facing = 1;
			} else {
				facing = 0;
			}
			stepTimer = 0;
			setAnimation(0 + facing, -1, false);
		}
		accelX = 409600;
		if (facing == 0) {
			speedX = -speed;
			if (Entity.world.player.getX() > getX()) {
				stepTimer += time;
			} else {
				stepTimer = 0;
			}
		} else if (facing == 1) {
			speedX = speed;
			if (Entity.world.player.getX() < getX()) {
				stepTimer += time;
			} else {
				stepTimer = 0;
			}
		}
	}

	/**
	 * States: 2 is dormant (held stunned), 0 hovers near the player, and 1 is a lunge toward the
	 * player. On death it waits until onScreen is set, then bursts into four debris pieces and
	 * pays its reward.
	 */
	private void updateShooter(int time) {
		if (health == 0) {
			if (onScreen) {
				spawnDeathPuff();
				onHidden(true);
				int index = 0;
				while (index < 4) {
					Entity ent;
					(ent = spawnEntity(Entity.world.sprites[6],
							anim.getLeft() + GameScreen.randomInt(anim.getWidth()),
							anim.getBottom() - GameScreen.randomInt(anim.getHeight() / 2),
							33, GameScreen.randomOffset(40960), -122880 - GameScreen.randomInt(81920))).animState = 7;
					ent.timeout = 1000 + GameScreen.randomOffset(500);
					ent.gravity = 393216;
					ent.dragAccel = 262144;
					ent.setAnimation(0, 0, true);
					index++;
				}
				awardKillReward();
				return;
			}
		} else {
			elapsed += time;
			int dx = Entity.world.player.getX() - getX();
			int dy = Entity.world.player.getY() - getY();
			// While dormant, stunTime is pinned at 1000, so contact does no damage. With a trigger
			// range set, the player coming within params[1] pixels on both axes wakes it, unless
			// the emerge sequence 6 is already playing.
			if (subState == 2) {
				stunTime = 1000;
				if (params[1] != -1) {
					if (anim.frame != 6
							&& Math.abs(dx) <= params[1]
							&& Math.abs(dy) <= params[1]) {
						activate();
					}
				}
			} else if (subState == 1) {
				if (elapsed >= 1500) {
					subState = 0;
					elapsed -= 1500;
				} else if (elapsed >= 800) {
					liftAccel = -409600;
					dragAccel = 0;
				}
			} else {
				if (dx > Entity.world.tileHeight * 3) {
					accelX = 204800;
					speedX = 40960;
				} else if (dx < -Entity.world.tileHeight * 3) {
					accelX = -204800;
					speedX = -40960;
				} else {
					accelX = 204800;
					speedX = 0;
				}
				if (dy < Entity.world.tileHeight * 2) {
					liftAccel = -102400;
					dragAccel = -40960;
				} else if (dy > Entity.world.tileHeight * 3) {
					liftAccel = 204800;
					dragAccel = 40960;
				} else {
					liftAccel = 204800;
					dragAccel = 0;
				}
				if (speedX == 0 && dragAccel == 0) {
					if (elapsed >= 1000) {
						subState = 1;
						elapsed -= 1000;
						liftAccel = 409600;
						dragAccel = 81920;
						if (dx > 0) {
							accelX = 409600;
							speedX = 81920;
						} else {
							accelX = -409600;
							speedX = -81920;
						}
					}
				} else {
					elapsed = 0;
				}
			}
			// When activate's emerge sequence 6 finishes, the actor starts hovering and its stun
			// is lifted.
			if (subState == 2) {
				if (anim.frame == 6 && anim.finished) {
					subState = 0;
					stunTime = 0;
					return;
				}
			} else {
				// Trail puffs spawn every other frame using params[0]'s animation. A change of
				// facing plays the turn sequence 2 or 3 once before idling on 0 or 1.
				if (GameScreen.frame_id % 2 == 0) {
					Entity fx;
					(fx = new Entity(Entity.world.actorAnims[params[0]], (byte) 7)).drawMode = 2;
					fx.velY = -20480;
					fx.placeAt(anim.getX() + GameScreen.randomOffset(anim.getWidth() / 2),
							anim.getTop() + GameScreen.randomInt(anim.getHeight() / 2), 3);
					fx.effect = true;
					Entity.world.addEntity(fx);
				}
				if (dx > 0) {
					if (facing == 0) {
						setAnimation(3, 1, false);
					}
					facing = 1;
				} else if (dx < 0) {
					if (facing == 1) {
						setAnimation(2, 1, false);
					}
					facing = 0;
				}
				if (anim.finished) {
					setAnimation(0 + facing, 0, false);
				}
			}
		}
	}

	/**
	 * With params[2] at -1 this is a plain walker. Otherwise it stays 60 to 84 pixels from the
	 * player, backing off when closer and approaching when farther. Every 2000 ms it winds up, and
	 * at the end spits params[2] from the facing point of sequence 4 + facing with an arcing
	 * velocity.
	 */
	private void updateSpitter(int time) {
		if (params[2] == -1) {
			updateWalker(time, params[0]);
		} else {
			accelX = 204800;
			speedX = 0;
			int dx = Entity.world.player.getX() - getX();
			if (anim.frame == 2 + facing) {
				if (anim.finished) {
					setAnimation(4 + facing, 1, true);
					short[] offset = anim.getPoint(0 + facing);
					int px = offset[0] + anim.x;
					int py = offset[1] + anim.y;
					Entity bolt = Entity.world.createActor(params[2], px, py, 3);
					bolt.setAnimation(0 + facing, 0, false);
					bolt.velY = -102400;
					bolt.liftAccel = 196608;
					bolt.dragAccel = 262144;
					if (facing == 0) {
						bolt.velX = -81920;
					} else if (facing == 1) {
						bolt.velX = 81920;
					}
				}
			} else {
				// Steering is reconsidered only while idling on sequence 0 + facing, or once the
				// current sequence has finished. Facing then turns toward the player's side.
				if (anim.frame == 0 + facing || anim.finished) {
					if (Math.abs(dx) >= 84) {
						if (dx <= 0) {
							accelX = -204800;
							speedX = -40960;
						} else {
							accelX = 204800;
							speedX = 40960;
						}
					} else if (Math.abs(dx) <= 60) {
						if (dx > 0) {
							accelX = -204800;
							speedX = -40960;
						} else {
							accelX = 204800;
							speedX = 40960;
						}
					}
					if (dx > 0) {
						facing = 1;
					} else {
						facing = 0;
					}
					setAnimation(0 + facing, 0, false);
				}
				elapsed += time;
				if (elapsed >= 2000) {
					elapsed -= 2000;
					setAnimation(2 + facing, 1, true);
				}
			}
		}
		// Trail puffs spawn every other frame using params[1]'s animation, in every state.
		if (params[1] != -1) {
			if (GameScreen.frame_id % 2 == 0) {
				Entity fx;
				(fx = new Entity(Entity.world.actorAnims[params[1]], (byte) 7)).drawMode = -1;
				fx.velY = -20480;
				fx.placeAt(anim.getX() + GameScreen.randomOffset(anim.getWidth() / 4),
						anim.getBottom() - GameScreen.randomInt(anim.getHeight() / 2), 3);
				fx.effect = true;
				Entity.world.addEntity(fx);
			}
		}
	}

	/**
	 * Bursts once onScreen is set or velX is 0: the actor is removed with onHidden(false) and
	 * shows the burst effect. If it has a trail animation, it also throws four rising puffs. Until
	 * then it trails every other frame.
	 */
	private void updateBurst() {
		if (onScreen || velX == 0) {
			onHidden(false);
			Animation fxAnim;
			if (params[1] != -1) {
				fxAnim = Entity.world.actorAnims[params[1]];
			} else {
				fxAnim = Entity.world.sprites[3];
			}
			Entity fx;
			(fx = new Entity(fxAnim, (byte) 7)).drawMode = -1;
			fx.placeAt(anim.getX(), anim.getY(), 3);
			fx.effect = true;
			Entity.world.addEntity(fx);
			if (params[0] != -1) {
				int i = 0;
				while (i < 4) {
					(fx = new Entity(Entity.world.actorAnims[params[0]],
							(byte) 7)).velY = -20480 - GameScreen.randomInt(40960);
					fx.placeAt(anim.getX() + GameScreen.randomOffset(anim.getWidth()),
							anim.getBottom() - GameScreen.randomInt(anim.getHeight() / 4),
							33);
					fx.effect = true;
					Entity.world.addEntity(fx);
					i++;
				}
				return;
			}
		} else if (params[0] != -1) {
			if (GameScreen.frame_id % 2 == 0) {
				Entity fx;
				(fx = new Entity(Entity.world.actorAnims[params[0]], (byte) 7)).drawMode = -1;
				fx.velY = -20480;
				fx.placeAt(anim.getX() + GameScreen.randomOffset(anim.getWidth() / 2),
						anim.getY() + GameScreen.randomOffset(anim.getHeight() / 2), 3);
				fx.effect = true;
				Entity.world.addEntity(fx);
			}
		}
	}

	/**
	 * subState 0 waits params[3] ms after the trigger, then heads out (2) from the start, or back
	 * (3) from anywhere else. subState 1 is a finished one-way trip that onSteppedOn re-arms. Each
	 * axis snaps onto its target: once posX reaches or passes it, posX is set to the target and
	 * velX becomes 0.
	 */
	private void updatePlatform(int time) {
		if (subState == 0) {
			if (params[5] == 1) {
				elapsed += time;
				if (elapsed >= params[3]) {
					if (posX == params[7] && super.posY == params[8]) {
						subState = 2;
					} else {
						subState = 3;
					}
				}
			}
		} else if (subState == 2 || subState == 3) {
			int dx = params[0];
			int dy = params[1];
			int tx = params[7];
			int ty = params[8];
			if (subState == 3) {
				dx = -dx;
				dy = -dy;
			} else {
				tx += dx;
				ty += dy;
			}
			if (dx > 0) {
				if (posX >= tx) {
					posX = tx;
					velX = 0;
				} else {
					velX = params[2];
				}
			} else if (dx < 0) {
				if (posX <= tx) {
					posX = tx;
					velX = 0;
				} else {
					velX = -params[2];
				}
			}
			if (dy > 0) {
				if (super.posY >= ty) {
					super.posY = ty;
					velY = 0;
				} else {
					velY = params[2];
				}
			} else if (dy < 0) {
				if (super.posY <= ty) {
					super.posY = ty;
					velY = 0;
				} else {
					velY = -params[2];
				}
			}
			setPosition(posX, super.posY);
			if (velX == 0 && velY == 0) {
				elapsed = 0;
				// A stop at the end of a one-way trip, or an untriggered platform, records the
				// slot position and flips spawnVariant; any other stop returns to waiting.
				if (params[4] == 1 || params[5] == 0) {
					if (params[4] == 1) {
						subState = 1;
					}
					Entity.world.spawnX[slot] = (short) anim.getX();
					Entity.world.spawnY[slot] = (short) anim.getY();
					if (Entity.world.spawnVariant[slot] == 0) {
						Entity.world.spawnVariant[slot] = 1;
					} else {
						Entity.world.spawnVariant[slot] = 0;
					}
				} else {
					subState = 0;
				}
				if (params[5] == 0 && anim.frames.length > 1) {
					setAnimation(1, 0, true);
				}
			}
		}
		// params[9] latches while the player stands on the platform and clears once the player is
		// airborne, so only the first touch counts in onSteppedOn.
		if (!Entity.world.player.collidedWithOther) {
			params[9] = 0;
		}
	}

	/**
	 * Spawns dust every fourth frame at random spots over the lower half of a defeated actor.
	 */
	private void emitDefeatSmoke() {
		if (GameScreen.frame_id % 4 == 0) {
			Entity dust;
			(dust = spawnEntity(Entity.world.sprites[2],
					anim.getX() + GameScreen.randomOffset(anim.getWidth() / 4),
					anim.getBottom() - GameScreen.randomInt(anim.getHeight() / 2), 33, 0, 0)).drawMode = 2;
		}
	}

	/**
	 * subState 0 is dormant until activate. subState 1 pauses, then runs pattern params[3]: 0 is a
	 * three-shot volley (subStates 2 and 3), 1 a dash (4), and 2 a rush that also sets the
	 * vertical pair (5). After the rush comes a hold of 1000 + randomInt(1000) ms (6). At half
	 * health or less, pauses halve and volleys and dashes intensify.
	 */
	private void updateStrike(int time) {
		if (health == 0) {
			emitDefeatSmoke();
			return;
		}
		// subState 7 means defeated. It is set in activate and the actor stays frozen.
		if (subState == 7) {
			return;
		}
		elapsed += time;
		int dx = Entity.world.player.getX() - getX();
		if (subState == 1) {
			int delay = 2000;
			if (isLowHealth()) {
				delay = 1000;
			}
			if (params[3] == 0) {
				if (elapsed >= delay) {
					elapsed = 0;
					params[2] = 0;
					setAnimation(2 + facing, 1, true);
					subState = 2;
				}
			} else if (params[3] == 1) {
				if (elapsed >= delay) {
					elapsed = 0;
					accelX = 204800;
					if (isLowHealth()) {
						speedX = 122880;
					} else {
						speedX = 81920;
					}
					if (facing == 0) {
						speedX = -speedX;
					}
					subState = 4;
				}
			} else if (params[3] == 2) {
				if (elapsed >= delay) {
					elapsed = 0;
					accelX = 204800;
					liftAccel = 204800;
					speedX = 102400;
					dragAccel = 163840;
					if (facing == 0) {
						speedX = -speedX;
					}
					subState = 5;
				}
			}
		} else if (subState == 4) {
			if (elapsed >= 3000 || hasWallAhead()) {
				speedX = 0;
				params[3] = 0;
				if (GameScreen.randomInt(2) == 1) {
					params[3] = 2;
				}
				subState = 1;
				elapsed = 0;
				if (facing == 0) {
					facing = 1;
				} else {
					facing = 0;
				}
			}
		} else if (subState == 2) {
			if (anim.finished) {
				setAnimation(4 + facing, 1, true);
				int count = 1;
				if (isLowHealth()) {
					count = 2;
				}
				for (int i = 0; i < count; i++) {
					short[] offset = anim.getPoint(0 + facing);
					int px = anim.x + offset[0];
					int py = anim.y + offset[1];
					Actor proj;
					(proj = Entity.world.createActor(params[0], px, py, 0)).setAnimation(0 + facing, 0, true);
					proj.animState = 5;
					int angle = aimAt(Entity.world.player);
					if (params[2] == 1) {
						angle -= 15;
					} else if (params[2] == 2) {
						angle += 15;
					}
					proj.setVelocityPolar(122880, angle + i * 10);
				}
				subState = 3;
			}
		} else if (subState == 3) {
			if (anim.finished) {
				params[2] += 1;
				if (params[2] < 3) {
					setAnimation(2 + facing, 1, true);
					subState = 2;
				} else {
					elapsed = 0;
					params[3] = 2;
					if (GameScreen.randomInt(2) == 1) {
						params[3] = 1;
					}
					subState = 1;
				}
			}
		} else if (subState == 5) {
			if (elapsed >= 2500 || hasWallAhead()) {
				dragAccel = -61440;
				speedX = 0;
				elapsed = 0;
				subState = 6;
				params[4] = GameScreen.randomInt(1000) + 1000;
			}
		} else if (subState == 6) {
			if (elapsed >= params[4]) {
				speedX = 0;
				dragAccel = 0;
				elapsed = 0;
				params[3] = 0;
				if (GameScreen.randomInt(2) == 1) {
					params[3] = 1;
				}
				subState = 1;
				if (facing == 0) {
					facing = 1;
				} else {
					facing = 0;
				}
			}
		}
		// Outside the volley states, the idle sequence follows the player's side rather than
		// facing.
		if (subState != 3) {
			if (subState != 2) {
				if (dx > 0) {
					setAnimation(1, 0, false);
				} else {
					setAnimation(0, 0, false);
				}
			}
		}
		if (onScreen) {
			if (velX < 0) {
				spawnEntity(Entity.world.sprites[1],
						anim.getX() + GameScreen.randomInt(getWidth() / 2),
						anim.getBottom(), 4, 40960, -40960);
			} else if (velX > 0) {
				spawnEntity(Entity.world.sprites[1],
						anim.getX() - GameScreen.randomInt(getWidth() / 2),
						anim.getBottom(), 8, -40960, -40960);
			}
		}
	}

	/**
	 * True when the tile beyond the leading edge, at centre height, fails hasTileFlag(...,0).
	 */
	private boolean hasWallAhead() {
		int tx;
		int ty;
		int tile;
		ty = anim.getY() / Entity.world.tileHeight;
		if (facing == 0) {
			tx = anim.getLeft() / Entity.world.tileWidth - 1;
			tile = Entity.world.getTile(tx, ty);
			if (!Entity.world.hasTileFlag(tile, (byte) 0)) {
				return true;
			}
			return false;
		} else {
			tx = anim.getRight() / Entity.world.tileWidth + 1;
			tile = Entity.world.getTile(tx, ty);
			if (!Entity.world.hasTileFlag(tile, (byte) 0)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Y is negated because screen y grows downward, so positive angles point up. The >> 10
	 * rescales the product with Level.cos or Level.sin.
	 */
	private void setVelocityPolar(int speed, int degrees) {
		velX = speed * Level.cos(degrees) >> 10;
		velY = -speed * Level.sin(degrees) >> 10;
	}

	/**
	 * Aiming angle for setVelocityPolar, computed by Level.angleBetween from both actors' centres.
	 */
	private int aimAt(Actor target) {
		return Level.angleBetween(target.anim.getX(), anim.getY(), anim.getX(), target.anim.getY());
	}

	private void aimAndSetVelocity(int speed, Actor target) {
		int angle = aimAt(target);
		setVelocityPolar(speed, angle);
	}

	/**
	 * States: 0 dormant; 1 wait, then start a burst of params[2] shots (2, or 4 at low health); 5
	 * wind up and fire; 4 recover between shots; 2 dash after the last shot; 3 pause 2000 ms, then
	 * face the player again.
	 */
	private void updateBolt(int time) {
		if (health == 0) {
			emitDefeatSmoke();
			return;
		}
		elapsed += time;
		speedX = 0;
		accelX = 204800;
		if (subState == 1) {
			int count = 2;
			int delay = 2000;
			if (isLowHealth()) {
				count = 4;
				delay = 1000;
			}
			if (elapsed >= delay) {
				elapsed -= delay;
				params[2] = count;
				setAnimation(2 + facing, 1, true);
				subState = 5;
			}
		} else if (subState == 4) {
			if (anim.finished) {
				int delay = 800;
				if (isLowHealth()) {
					delay = 0;
				}
				if (elapsed >= delay) {
					params[2] -= 1;
					if (params[2] > 0) {
						elapsed = 0;
						subState = 5;
						setAnimation(2 + facing, 1, true);
					} else {
						setAnimation(0 + facing, 0, true);
					}
				}
			}
			int delay = 2000;
			if (isLowHealth()) {
				delay = 1000;
			}
			if (elapsed >= delay) {
				elapsed -= delay;
				setAnimation(6 + facing, 0, true);
				subState = 2;
			}
		} else if (subState == 5) {
			if (anim.finished) {
				setAnimation(4 + facing, 1, true);
				short[] offset = anim.getPoint(0 + facing);
				int px = anim.x + offset[0];
				int py = anim.y + offset[1];
				Actor proj = Entity.world.createActor(params[0], px, py, 0);
				// At low health, even remaining counts place the shot at floor level flying
				// straight, and odd counts aim at the player. Otherwise the first shot of the pair
				// is re-anchored by its bottom (32) and the second by its top (16), so they fly at
				// different heights.
				if (isLowHealth()) {
					((Entity) proj).velX = 122880;
					if ((params[2] & 1) == 0) {
						proj.placeAt(proj.anim.x, anim.getBottom() - 1, 32);
						if (facing == 0) {
							((Entity) proj).velX = -((Entity) proj).velX;
						}
					} else {
						proj.aimAndSetVelocity(122880, Entity.world.player);
					}
				} else {
					((Entity) proj).velX = 81920;
					if (params[2] == 2) {
						proj.placeAt(proj.anim.x, proj.anim.getY(), 32);
					} else if (params[2] == 1) {
						proj.placeAt(proj.anim.x, proj.anim.getY(), 16);
					}
					if (facing == 0) {
						((Entity) proj).velX = -((Entity) proj).velX;
					}
				}
				proj.setAnimation(0 + facing, 0, true);
				elapsed = 0;
				subState = 4;
			}
		} else if (subState == 2) {
			if (isLowHealth()) {
				speedX = 153600;
			} else {
				speedX = 102400;
			}
			if (facing == 0) {
				speedX = -speedX;
			}
			if (elapsed >= 3000 || hasWallAhead()) {
				elapsed = Math.max(elapsed - 3000, 0);
				setAnimation(0 + facing, 0, true);
				subState = 3;
			}
		} else if (subState == 3) {
			accelX = 102400;
			if (elapsed >= 2000) {
				elapsed -= 2000;
				if (Entity.world.player.getX() > getX()) {
					facing = 1;
				} else {
					facing = 0;
				}
				setAnimation(0 + facing, 0, true);
				subState = 1;
			}
		}
		// Dust trails whenever the actor moves horizontally, even in the air.
		if (velX < 0) {
			spawnEntity(Entity.world.sprites[1],
					anim.getX() + GameScreen.randomInt(getWidth() / 2),
					anim.getBottom(), 4, 40960, -40960);
		} else if (velX > 0) {
			spawnEntity(Entity.world.sprites[1],
					anim.getX() - GameScreen.randomInt(getWidth() / 2),
					anim.getBottom(), 8, -40960, -40960);
		}
	}

	/**
	 * subState 1 faces the player for a delay, then either summons (2) or relocates (3). It
	 * relocates once 8000 ms have passed since the last relocation, tracked in params[8], or after
	 * two hits, counted in params[7] by hit.
	 */
	private void updateSummoner(int time) {
		if (health == 0) {
			emitDefeatSmoke();
		} else {
			elapsed += time;
			params[8] += time;
			if (subState == 1) {
				int delay = 2000;
				if (isLowHealth()) {
					delay = 1000;
				}
				if (elapsed < delay) {
					if (Entity.world.player.getX() < getX()) {
						facing = 0;
					} else {
						facing = 1;
					}
					setAnimation(0 + facing, 0, false);
				} else {
					speedX = 0;
					if (params[8] < 8000 && params[7] < 2) {
						elapsed = 0;
						subState = 2;
						setAnimation(6 + facing, 1, true);
					} else {
						params[7] = 0;
						subState = 3;
						setAnimation(2 + facing, 1, true);
						params[8] = 0;
					}
				}
			} else if (subState == 2) {
				if (anim.frame == 6 + facing) {
					if (anim.finished) {
						setAnimation(8 + facing, 1, true);
						short[] offset = anim.getPoint(0 + facing);
						int p = 2;
						int cnt;
						// Normally it spawns the aimed projectile params[2]. When bucket 3 holds
						// fewer than five entries, a randomOffset(3) roll can pick from
						// params[3..6] instead. params[5] and params[6] can be picked only when
						// the tile below the spawn point passes flag 3 and has property 2 equal to
						// 0.
						if ((cnt = Entity.world.entityBuckets[3].size()
								- 1) < 4 && GameScreen.randomOffset(3) != 0) {
							int ttx = (anim.x + offset[0]) / Entity.world.tileWidth;
							int tty = (anim.getBottom() + 1) / Entity.world.tileHeight;
							int tt = Entity.world.getTile(ttx, tty);
							if (!Entity.world.hasTileFlag(tt, (byte) 3) || Entity.world.getTileProperty(tt,
									(byte) 2) != 0) {
								p = 3 + GameScreen.randomInt(2);
							} else {
								p = 3 + GameScreen.randomInt(4);
							}
						}
						Actor spawn = Entity.world.createActor(params[p], anim.x, anim.y, 0);
						// Ids 5 and 6 are placed standing on the floor. Ids 3 and 4 are sent
						// horizontally in the facing direction at 122880.
						if (p == 5 || p == 6) {
							spawn.placeAt(anim.x + offset[0], anim.getBottom(), 1);
						} else {
							spawn.placeAt(anim.x + offset[0], anim.y + offset[1], 3);
							if (p == 2) {
								int angle = spawn.aimAt(Entity.world.player);
								spawn.setVelocityPolar(122880, angle);
								spawn.animState = 5;
								spawn.setAnimation(0, 0, true);
								// At low health a second aimed projectile spawns one
								// projectile-height higher, 10 degrees further round.
								if (isLowHealth()) {
									Actor dup = Entity.world.createActor(params[p], anim.x + offset[0],
											anim.y + offset[1] - spawn.getHeight(), 3);
									dup.setVelocityPolar(122880, angle + 10);
									dup.animState = 5;
									dup.setAnimation(0, 0, true);
								}
							} else if (facing == 0) {
								((Entity) spawn).velX = -122880;
							} else {
								((Entity) spawn).velX = 122880;
							}
						}
					}
				} else if (anim.finished) {
					subState = 1;
					elapsed = 0;
					if (GameScreen.randomInt(2) == 0) {
						accelX = 102400;
						if (isLowHealth()) {
							speedX = 81920;
						} else {
							speedX = 40960;
						}
						if (GameScreen.randomInt(2) == 0) {
							speedX = -speedX;
						}
					}
				}
			} else if (subState == 3) {
				if (anim.frame == 2 + facing) {
					if (anim.finished) {
						int dir = GameScreen.randomInt(DIRECTIONS.length);
						int dx = (params[0] + DIRECTIONS[dir][0]) * Entity.world.tileWidth
								+ Entity.world.tileWidth / 2;
						int dy = (params[1] + DIRECTIONS[dir][1]) * Entity.world.tileHeight;
						placeAt(dx, dy, 32);
						setAnimation(4 + facing, 1, true);
					}
				} else {
					if (anim.finished) {
						elapsed = 0;
						subState = 1;
						setAnimation(0 + facing, 0, false);
						params[7] = 0;
						params[8] = 0;
					}
				}
			}
		}
	}

	/**
	 * Half health or less, using integer division; for example, with maxHealth 15 it is true from
	 * health 7 down.
	 */
	private boolean isLowHealth() {
		if (health <= maxHealth / 2) {
			return true;
		}
		return false;
	}

	/**
	 * subState 0: touching an onScreen player clears its animState bit 1, walks it in this actor's
	 * facing direction and posts event 12. subState 1: once fadeTime reaches 1200 and the player
	 * is two tiles past, the linked actor is spawned and the player is placed two tiles from it.
	 * The camera then snaps and event 11 is posted.
	 */
	private void updateHook() {
		if (params[0] == -1) {
			return;
		}
		if (subState == 1) {
			if (Entity.world.fadeTime >= 1200) {
				if (facing == 0
						&& Entity.world.player.anim.getX() <= anim.getLeft() - 2 * Entity.world.tileWidth
						|| facing == 1 && Entity.world.player.anim.getX()
						>= anim.getRight() + 2 * Entity.world.tileWidth) {
					Actor actor;
					// spawnActor must resolve params[0]; the result is used without a null check.
					if ((actor = Entity.world.spawnActor(params[0])).facing == 0) {
						Entity.world.player.placeAt(actor.anim.x - 2 * Entity.world.tileWidth,
								actor.anim.y, 0);
						Actor player = Entity.world.player;
						player.params[14] = 8;
					} else {
						Entity.world.player.placeAt(actor.anim.x + 2 * Entity.world.tileWidth,
								actor.anim.y, 0);
						Actor player = Entity.world.player;
						player.params[14] = 4;
					}
					Entity.world.moveCamera(0, true);
					Entity.world.addEvent(new Event(new byte[]{11}, -1));
					subState = 0;
					actor.subState = 2;
				}
			}
		} else if (subState == 2) {
			if (facing == 0 && Entity.world.player.anim.getLeft() > anim.getRight()
					|| facing == 1 && Entity.world.player.anim.getRight() < anim.getLeft()) {
				Actor player = Entity.world.player;
				player.params[14] = 0;
				Entity.world.player.animState |= 1;
				subState = 0;
				return;
			}
		} else if (anim.overlaps(Entity.world.player.anim)) {
			if (Entity.world.player.onScreen) {
				Entity.world.player.animState &= ~1;
				if (facing == 0) {
					Actor player = Entity.world.player;
					player.params[14] = 4;
				} else if (facing == 1) {
					Actor player = Entity.world.player;
					player.params[14] = 8;
				}
				Entity.world.addEvent(new Event(new byte[]{12}, -1));
				subState = 1;
			}
		}
	}

	/**
	 * subState 0 triggers on a fresh overlap (params[1] holds last tick's overlap) while the
	 * player moves or faces toward this actor. It then starts a cutscene and walks the player in.
	 * At this actor's x the player stops and input is disabled (3). After sequence 1, event 12 is
	 * posted (4). Once fadeTime reaches 1200, the player moves to the linked actor.
	 */
	private void updateGrapple() {
		if (subState == 1) {
			if (Entity.world.player.facing == 0
					&& Entity.world.player.anim.x <= anim.x
					|| Entity.world.player.facing == 1 && Entity.world.player.anim.x >= anim.x) {
				Entity.world.inputEnabled = false;
				Actor player = Entity.world.player;
				player.params[14] = 0;
				((Entity) Entity.world.player).velX = 0;
				Entity.world.player.placeAt(anim.x, Entity.world.player.anim.y, 0);
				setAnimation(1, 1, true);
				subState = 3;
				return;
			}
		} else if (subState == 3) {
			if (anim.finished) {
				Entity.world.addEvent(new Event(new byte[]{12}, -1));
				subState = 4;
				return;
			}
		} else if (subState == 4) {
			if (Entity.world.fadeTime >= 1200) {
				Actor actor = null;
				// A slot in state 1 is live, so the actor is searched for in actors by slot;
				// otherwise it is looked up by id.
				if (Entity.world.spawnState[params[0]] == 1) {
					int cnt = Entity.world.actors.size();
					int i = 0;
					while (true) {
						Actor actor2;
						if (i >= cnt) {
							break;
						}
						if ((actor2 = (Actor) Entity.world.actors.elementAt(i)).slot
								== params[0]) {
							actor = actor2;
							break;
						}
						i++;
					}
				} else {
					actor = Entity.world.spawnActor(params[0]);
				}
				// Setting the linked actor's params[1] to 1 makes its subState 0 treat the
				// player's arrival as an existing overlap, so the player is not sent straight
				// back.
				actor.setAnimation(2, 1, true);
				actor.params[1] = 1;
				Entity.world.player.placeAt(actor.anim.x, actor.anim.y, 0);
				Entity.world.moveCamera(0, true);
				Entity.world.addEvent(new Event(new byte[]{11}, -1));
				subState = 0;
				actor.subState = 2;
				return;
			}
		} else if (subState == 2) {
			if (anim.finished) {
				Entity.world.cutscene = false;
				Entity.world.inputEnabled = true;
				GameScreen.releaseKey(16);
				GameScreen.releaseKey(1);
				GameScreen.releaseKey(32768);
				subState = 0;
				return;
			}
		} else {
			if (params[0] == -1) {
				return;
			}
			boolean flag;
			if ((flag = (Entity.world.player.onScreen && anim.overlaps(Entity.world.player.anim)))
					&& params[1] == 0) {
				if (Entity.world.player.anim.getX() >= anim.getX() && (((Entity) Entity.world.player).velX
						<= 0 || Entity.world.player.facing == 0)) {
					Actor player = Entity.world.player;
					player.params[14] = 4;
					Entity.world.cutscene = true;
					subState = 1;
				} else if (Entity.world.player.anim.getX() <= anim.getX()
						&& (((Entity) Entity.world.player).velX >= 0
						|| Entity.world.player.facing == 1)) {
					Actor player = Entity.world.player;
					player.params[14] = 8;
					Entity.world.cutscene = true;
					subState = 1;
				}
			}
			params[1] = flag ? 1 : 0;
		}
	}

	/**
	 * While gravity is negative, the actor clings and wanders. When the player is within a tile
	 * horizontally and below it, gravity and dragAccel flip sign and it drops. After the drop it
	 * hops at the player while onScreen is set, and otherwise picks air sequences by velY.
	 */
	private void updateDive(int time) {
		accelX = 409600;
		int dx = Entity.world.player.getX() - getX();
		if (gravity < 0) {
			if (Math.abs(dx) <= Entity.world.tileWidth
					&& Entity.world.player.getY() - getY() > 0) {
				gravity = -gravity;
				dragAccel = -dragAccel;
				speedX = 0;
				velX = 0;
				return;
			}
			elapsed += time;
			int ty = (anim.getTop() - 1) / Entity.world.tileHeight;
			int tl = anim.getLeft() / Entity.world.tileWidth;
			int tr = anim.getRight() / Entity.world.tileWidth;
			// ty is the row just above its top. A tile there passing flag 0 above the left edge
			// sends it right, and above the right edge sends it left. Otherwise, every 2000 ms it
			// heads toward the player.
			if (Entity.world.hasTileFlag(Entity.world.getTile(tl, ty), (byte) 0)) {
				speedX = 20480;
				elapsed = 0;
			} else if (Entity.world.hasTileFlag(Entity.world.getTile(tr, ty), (byte) 0)) {
				speedX = -20480;
				elapsed = 0;
			} else if (elapsed >= 2000) {
				elapsed = 0;
				if (dx > 0) {
					speedX = 20480;
				} else if (dx < 0) {
					speedX = -20480;
				}
			}
			setAnimation(1, 0, false);
			return;
		}
		// Every 2000 ms of params[0], it either walks toward the player (sequence 0) or plays
		// sequence 2. When sequence 2 ends, it leaps with velY -153600 and 61440 sideways toward
		// the player.
		if (onScreen) {
			params[0] += time;
			if (anim.frame == 2) {
				if (anim.finished) {
					if (dx > 0) {
						velX = 61440;
					} else if (dx < 0) {
						velX = -61440;
					}
					velY = -153600;
					dragAccel = 262144;
					speedX = velX;
				}
			} else {
				if (params[0] >= 2000) {
					params[0] -= 2000;
					if (GameScreen.randomInt(2) == 0) {
						if (dx > 0) {
							speedX = 20480;
						} else {
							speedX = -20480;
						}
						setAnimation(0, -1, false);
						return;
					}
					setAnimation(2, 1, false);
					return;
				}
				if (anim.frame != 0) {
					velX = 0;
					speedX = 0;
					setAnimation(0, -1, false);
				}
			}
		} else {
			params[0] = 0;
			if (anim.frame != 2 || anim.finished) {
				if (Math.abs(velY) < 40960) {
					setAnimation(5, -1, false);
				} else if (velY < 0) {
					setAnimation(3, -1, false);
				} else if (velY > 0) {
					setAnimation(4, -1, false);
				}
			}
		}
	}

	/**
	 * Walks like kind 7 until 2000 ms have built up with the player within four tiles. It then
	 * faces the player, winds up, and throws params[1] in an arc. elapsed keeps growing while the
	 * player is far away, so the throw comes as soon as the player gets close.
	 */
	private void updateLunge(int time) {
		if (subState == 1) {
			if (anim.finished) {
				if (anim.frame == 2 + facing) {
					short[] offset = anim.getPoint(0 + facing);
					int px = anim.x + offset[0];
					int py = anim.y + offset[1];
					Entity proj;
					(proj = Entity.world.createActor(params[1], px, py, 0)).setAnimation(0 + facing, 0, true);
					if (facing == 0) {
						proj.velX = -102400;
					} else if (facing == 1) {
						proj.velX = 102400;
					}
					proj.velY = -40960;
					proj.gravity = 98304;
					proj.dragAccel = 262144;
					setAnimation(4 + facing, 1, true);
					return;
				}
				if (facing == 0) {
					speedX = -params[0];
				} else {
					speedX = params[0];
				}
				setAnimation(0 + facing, 0, true);
				elapsed = 0;
				subState = 0;
			}
		} else {
			elapsed += time;
			int dx = Entity.world.player.getX() - getX();
			if (elapsed >= 2000 && Math.abs(dx) <= Entity.world.tileWidth * 4) {
				elapsed -= 2000;
				if (dx > 0) {
					facing = 1;
				} else {
					facing = 0;
				}
				speedX = 0;
				setAnimation(2 + facing, 1, true);
				elapsed = 0;
				subState = 1;
			} else {
				updateWalker(time, params[0]);
			}
		}
	}

	/**
	 * In subState 0 it keeps the player between two and four tile heights below and closes to
	 * within three tiles horizontally. After 2000 ms without leaving that band, it swoops (1)
	 * until level with the player or 1500 ms pass, then rests for 2000 ms (2).
	 */
	private void updateHover(int time) {
		if (subState == 1) {
			elapsed += time;
			if (getY() >= Entity.world.player.getY() || elapsed >= 1500) {
				elapsed = 0;
				dragAccel = 0;
				speedX = 0;
				setAnimation(0 + facing, 0, false);
				elapsed = 0;
				subState = 2;
			}
		} else if (subState == 2) {
			elapsed += time;
			if (elapsed >= 2000) {
				elapsed -= 2000;
				subState = 0;
			}
		} else {
			int dy = Entity.world.player.getY() - getY();
			liftAccel = 102400;
			if (dy >= Entity.world.tileHeight * 4) {
				dragAccel = 61440;
				elapsed = 0;
			} else if (dy <= Entity.world.tileHeight * 2) {
				dragAccel = -61440;
				elapsed = 0;
			} else {
				dragAccel = 0;
			}
			int dx = Entity.world.player.getX() - getX();
			accelX = 102400;
			if (dx >= Entity.world.tileWidth * 3) {
				speedX = 40960;
			} else if (dx <= -Entity.world.tileWidth * 3) {
				speedX = -40960;
			} else {
				speedX = 0;
			}
			if (dx > 0) {
				facing = 1;
			} else {
				facing = 0;
			}
			elapsed += time;
			if (elapsed >= 2000) {
				elapsed -= 2000;
				accelX = 204800;
				speedX = 102400;
				if (facing == 0) {
					speedX = -speedX;
				}
				liftAccel = 204800;
				dragAccel = 102400;
				setAnimation(2 + facing, 1, true);
				subState = 1;
			} else {
				setAnimation(0 + facing, 0, false);
			}
		}
	}

	/**
	 * Fires once per params[1] ms cycle, in an 800 ms window starting at params[0]. It is timed by
	 * the shared Level.animTick, so hazards with equal settings fire together.
	 */
	private void updateHazard(int time) {
		int alarm = Level.animTick % params[1];
		int end = params[0] + 800;
		int pos = alarm;
		// Shifting pos up by a period lets the window wrap past the end of the cycle. For example,
		// with start 1500 and period 2000, tick 3600 gives pos 1600 and tick 4100 gives pos 2100,
		// both inside 1500..2299. Tick 2300 gives pos 2300, which is outside.
		if (alarm < params[0]) {
			pos += params[1];
		}
		// Fires only on entering the window (params[3], the last pos, was outside it) or when one
		// tick spanned a whole period.
		if (pos >= params[0] && pos < end
				&& (time >= params[1] || params[3] < params[0] || params[3] >= end)) {
			int y = anim.getBottom();
			int x = anim.getX();
			int tx = x / Entity.world.tileWidth;
			// Each segment lives for the rest of the window; for example, pos 1600 with start 1500
			// gives 700 ms.
			int dur = 800 - (pos - params[0]);
			// Segments are stacked downward one tile at a time until a tile passes hasTileFlag(...,3).
			while (true) {
				int tile = Entity.world.getTile(tx, y / Entity.world.tileHeight);
				if (Entity.world.hasTileFlag(tile, (byte) 3)) {
					int i = 0;
					while (i < 2) {
						spawnEntity(Entity.world.sprites[1],
								x + GameScreen.randomOffset(getWidth() / 2), y, 4,
								GameScreen.randomOffset(40960), -GameScreen.randomInt(40960));
						i++;
					}
					setAnimation(1, 0, true);
					break;
				}
				Entity seg;
				(seg = Entity.world.createActor(params[2], x, y, 17)).setAnimation(0, 0, true);
				seg.timeout = dur;
				y += Entity.world.tileHeight;
			}
		} else if (anim.frame == 1 && (pos < params[0] || pos >= end)) {
			setAnimation(0, 0, false);
		}
		params[3] = pos;
	}

	/**
	 * Drifts toward the player, stopping within two tiles horizontally. Every 3000 ms it plays
	 * sequence 1. At the end of that sequence it throws three params[0] actors with random spread
	 * and random starting frames, then plays sequence 2 and falls back to sequence 0.
	 */
	private void updateCharge(int time) {
		elapsed += time;
		accelX = 102400;
		liftAccel = 102400;
		int dx = Entity.world.player.getX() - getX();
		int dy = Entity.world.player.getY() - getY();
		int dist = Entity.world.tileWidth * 2;
		if (dx >= dist) {
			speedX = 40960;
		} else if (dx <= -dist) {
			speedX = -40960;
		} else {
			speedX = 0;
		}
		// dragAccel is +40960 when the player is at least two tile heights below, and -40960
		// otherwise.
		if (dy >= Entity.world.tileHeight * 2) {
			dragAccel = 40960;
		} else if (dy <= Entity.world.tileHeight * 2) {
			dragAccel = -40960;
		} else {
			dragAccel = 0;
		}
		if (anim.frame == 1) {
			if (anim.finished) {
				if (params[0] != -1) {
					int count = 3;
					int i = 0;
					while (i < count) {
						int px = anim.getLeft() + GameScreen.randomInt(anim.getWidth());
						int py = anim.getBottom() - GameScreen.randomInt(anim.getHeight() / 2);
						Entity proj;
						(proj = Entity.world.createActor(params[0], px, py, 33)).velX
								= GameScreen.randomOffset(81920);
						proj.velY = -81920 - GameScreen.randomInt(40960);
						proj.animState = 0;
						proj.gravity = 102400;
						proj.dragAccel = 81920;
						proj.setAnimation(0, 0, true);
						proj.anim.setTime(GameScreen.randomInt(proj.anim.getDuration()));
						i++;
					}
				}
				setAnimation(2, 1, true);
				return;
			}
		} else if (elapsed >= 3000) {
			elapsed -= 3000;
			setAnimation(1, 1, true);
		} else {
			if (anim.finished) {
				setAnimation(0, 0, false);
			}
		}
	}

	/**
	 * Kind 32 is the split-off piece of a kind 31. Its power stays 0 until its stunTime runs out,
	 * then takes params[0], so new pieces do no damage at first. Every 2000 ms it is re-aimed at
	 * the player at 122880.
	 */
	private void updateSpin(int time) {
		elapsed += time;
		liftAccel = 102400;
		accelX = 102400;
		if (power == 0 && stunTime <= 0) {
			power = params[0];
		}
		if (elapsed >= 2000) {
			elapsed -= 2000;
			aimAndSetVelocity(122880, Entity.world.player);
			speedX = 0;
			dragAccel = 0;
		}
		setAnimation(3, 0, false);
	}

	/**
	 * subState 1 moves up until only its lowest tile row remains below params[0], emptying the
	 * sideTileId tiles it leaves. subState 2, set by deactivate, falls until its top reaches
	 * params[0], filling empty tiles it enters with sideTileId, then lands with an impact. Dust
	 * rises from the line every other frame while it moves.
	 */
	private void updateDrop() {
		if ((GameScreen.frame_id & 1) == 0) {
			if (subState == 1 || subState == 2) {
				spawnEntity(Entity.world.sprites[1],
						anim.getX() + GameScreen.randomOffset(getWidth() / 2), params[0], 17,
						GameScreen.randomOffset(40960), GameScreen.randomInt(40960));
			}
		}
		if (subState == 1) {
			if (anim.getBottom() < params[0] + Entity.world.tileHeight) {
				placeAt(anim.x, params[0] + Entity.world.tileHeight - 1, 32);
				velY = 0;
				subState = 0;
				return;
			}
			int ty = anim.getBottom() / Entity.world.tileHeight;
			int tx = anim.getX() / Entity.world.tileWidth;
			if (Entity.world.getTile(tx, ty) == Level.sideTileId) {
				Entity.world.setTile(Level.emptyTileId, tx, ty);
			}
		} else if (subState == 2) {
			if (anim.getTop() >= params[0]) {
				placeAt(anim.x, params[0], 16);
				velY = 0;
				spawnImpact();
				Event evt = new Event(new byte[]{6, 1, 1, 0, 4, 4}, -1);
				Entity.world.addEvent(evt);
				subState = 0;
			}
			int ty = anim.getBottom() / Entity.world.tileHeight;
			int tx = anim.getX() / Entity.world.tileWidth;
			if (Entity.world.getTile(tx, ty) == Level.emptyTileId) {
				Entity.world.setTile(Level.sideTileId, tx, ty);
			}
		}
	}

	/**
	 * subState 1, entered from onSteppedOn, calls activate once params[1] ms have passed. In
	 * subState 2, the first tick with onScreen set stops its vertical motion, removes its contact
	 * power and gives it a 3000 ms blinking timeout.
	 */
	private void updateRise(int time) {
		if (subState == 1) {
			elapsed += time;
			if (elapsed >= params[1]) {
				activate();
			}
		} else if (subState == 2) {
			if (onScreen) {
				gravity = 0;
				dragAccel = 0;
				power = 0;
				timeout = 3000;
				blinkOnExpiry = true;
				subState = 3;
				spawnImpact();
			}
		}
	}

	/**
	 * Four dust puffs at its bottom, plus an event built from the same bytes used in updateDrop
	 * and activate.
	 */
	private void spawnImpact() {
		int i = 0;
		while (i < 4) {
			spawnEntity(Entity.world.sprites[1], anim.getX() + GameScreen.randomOffset(getWidth() / 2),
					anim.getBottom(), 33, GameScreen.randomOffset(40960), -GameScreen.randomInt(81920));
			i++;
		}
		Event evt = new Event(new byte[]{6, 1, 1, 0, 4, 4}, -1);
		Entity.world.addEvent(evt);
	}

	/**
	 * Handles a hit or trigger per kind. In all cases a slot is marked in spawnFlag afterwards.
	 */
	public final void activate() {
		// Wakes only from dormancy: it shows itself, plays emerge sequence 6 and scatters dust.
		// With params[2] set, it also writes that tile id into the map cell at its centre, which
		// is row-major (ty * mapCols + tx).
		if (kind == 10) {
			if (subState == 2) {
				anim.visible = true;
				setAnimation(6, 1, true);
				Event evt = new Event(new byte[]{6, 1, 1, 0, 4, 4}, -1);
				Entity.world.addEvent(evt);
				Entity dust;
				(dust = new Entity(Entity.world.sprites[3],
						(byte) 7)).drawMode = -1;
				dust.placeAt(anim.getX(), anim.getY(), 3);
				dust.effect = true;
				Entity.world.addEntity(dust);
				if (params[3] == -1) {
					spawnDust(Entity.world.sprites[6], 4);
				} else {
					spawnDust(Entity.world.actorAnims[params[3]], 4);
				}
				if (params[2] != -1) {
					int tx = getX() / Entity.world.tileWidth;
					int ty = getY() / Entity.world.tileHeight;
					Entity.world.tileMap[ty * Entity.world.mapCols + tx] = (byte) params[2];
				}
				elapsed = 0;
			}
		} else if (kind == 19) {
			params[5] = 1;
			setAnimation(0, 0, false);
		} else if (kind == 28) {
			if (subState == 0) {
				health = maxHealth;
				subState = 1;
			} else if (health == 0) {
				subState = 7;
				health = -1;
				setAnimation(6, 0, true);
			}
		} else if (kind == 18) {
			if (subState == 0) {
				elapsed = 0;
				health = maxHealth;
				subState = 1;
			} else if (health == 0) {
				onHidden(true);
			}
		} else if (kind == 35) {
			if (subState == 0) {
				elapsed = 0;
				params[8] = 0;
				health = maxHealth;
				subState = 1;
			}
		} else if (kind == 21) {
			if (subState != 1) {
				subState = 1;
				setAnimation(1, 1, true);
				// The actor is taken off activeEntities while it is active; deactivate puts it back.
				Entity.world.activeEntities.removeElement(this);
			}
		} else if (kind == 16) {
			if (params[0] != -1) {
				Entity.world.activateLevelSpawns(params[0]);
			}
			flags[0] = true;
			if (anim.frames.length > 1) {
				setAnimation(1, 1, true);
			}
		} else if (kind == 20) {
			if (params[1] > 0) {
				subState = 2;
				phase = 0;
				setAnimation(1, 1, true);
			} else {
				Entity dust = new Entity(anim, (byte) 7);
				dust.placeAt(anim.x, anim.y, 0);
				dust.setAnimation(1, 1, true);
				dust.effect = true;
				Entity.world.addEntity(dust);
				onHidden(true);
			}
		} else if (kind == 30 || kind == 17 || kind == 27) {
			if (kind == 27) {
				Actor dup;
				(dup = new Actor(anim, (byte) -1, (byte) 5,
						false, null, false, anim.x, anim.y, 0)).setAnimation(1, 1, true);
				dup.power = params[3];
				dup.health = -1;
				dup.effect = true;
				dup.drawMode = -1;
				Entity.world.addEntity(dup);
			} else {
				if (anim.frames.length > 1) {
					Actor dup;
					(dup = new Actor(anim, (byte) -1, (byte) 7,
							false, null, false, anim.x, anim.y, 0)).setAnimation(1, 1, true);
					if (kind == 30) {
						dup.effect = true;
					} else if (kind == 17) {
						dup.timeout = 5000;
						dup.blinkOnExpiry = true;
					}
					dup.drawMode = -1;
					Entity.world.addEntity(dup);
				}
				Entity.world.playSound(7);
			}
			onHidden(true);
			if (params[0] != -1) {
				Actor spawned = Entity.world.createActor(params[0], anim.x, anim.y, 0);
				if (spawned.kind == 13) {
					if (spawned.anim.frames.length > 1) {
						spawned.setAnimation(1, 1, true);
						spawned.animState = 0;
					} else {
						spawned.dragAccel = 262144;
						spawned.velY = -122880;
						spawned.liftAccel = 196608;
						spawned.animState = 7;
					}
				}
			}
			if (params[3] > 0) {
				spawnLoot(params[3]);
			}
			if (params[1] != -1) {
				spawnDust(Entity.world.actorAnims[params[1]], 3);
			}
		}
		if (slot != -1) {
			Entity.world.spawnFlag[slot] = true;
		}
	}

	/**
	 * Reverses activate for kinds that can be released. The slot flag is cleared to match.
	 */
	public final void deactivate() {
		if (kind == 19) {
			params[5] = 0;
		} else if (kind == 21) {
			subState = 2;
			setAnimation(2, 1, true);
			// The contains check keeps the actor from being added twice.
			if (!Entity.world.activeEntities.contains(this)) {
				Entity.world.activeEntities.addElement(this);
			}
		} else if (kind == 16) {
			flags[0] = false;
			if (anim.frames.length > 2) {
				setAnimation(2, 1, true);
			}
		} else if (kind == 33) {
			// A falling kind 33 is not restarted. Otherwise it starts falling at velY 40960, and
			// updateDrop stops it at params[0].
			if (subState != 2) {
				velY = 40960;
				subState = 2;
			}
		}
		if (slot != -1) {
			Entity.world.spawnFlag[slot] = false;
		}
	}

	/**
	 * Only the player counts. Kind 19's params[9] is set on every touch, so a one-way platform
	 * re-arms only on a touch made after updatePlatform last cleared it.
	 */
	public final void onSteppedOn(Entity e) {
		if (e != Entity.world.player) {
			return;
		}
		if (kind == 19) {
			if (params[4] == 1) {
				if (params[5] == 1) {
					if (subState == 1) {
						if (params[9] == 0) {
							elapsed = 0;
							subState = 0;
						}
					}
				}
			}
			params[9] = 1;
			return;
		} else if (kind == 20) {
			if (subState == 0) {
				elapsed = 0;
				subState = 1;
				if (anim.frames.length > 2) {
					setAnimation(2, 0, true);
					return;
				}
				return;
			}
		} else if (kind == 34) {
			if (subState == 0 && params[1] >= 0) {
				setAnimation(1, 0, true);
				elapsed = 0;
				subState = 1;
				return;
			}
		}
	}

	/**
	 * Spawns count debris pieces with random upward and sideways speeds, random positions over the
	 * sprite and random start times, so they do not animate in step. Each lives about 1500 ms,
	 * varied by randomOffset(500).
	 */
	private void spawnDust(Animation a, int count) {
		int i = 0;
		while (i < count) {
			Entity dust;
			(dust = new Entity(a, (byte) 7)).velY = -81920 - GameScreen.randomInt(40960);
			dust.velX = GameScreen.randomOffset(40960);
			dust.placeAt(anim.getLeft() + GameScreen.randomInt(anim.getWidth()),
					anim.getTop() + GameScreen.randomInt(anim.getHeight()), 3);
			dust.animState = 0;
			dust.timeout = 1500 + GameScreen.randomOffset(500);
			dust.gravity = 196608;
			dust.dragAccel = 262144;
			dust.setAnimation(0, 0, false);
			dust.anim.setTime(GameScreen.randomInt(dust.anim.getDuration()));
			Entity.world.addEntity(dust);
			i++;
		}
	}

	/**
	 * Called with an entity e that overlaps this actor. Types 1, 2 and 4 ignore contact. A kind 13
	 * e is collected by this actor. Otherwise breakables break, kind 33 crushes, and other actors
	 * with power deal damage.
	 */
	public final void onHit(Entity e) {
		if (type == 4 || type == 1 || type == 2) {
			return;
		}
		if (e instanceof Actor) {
			Actor overlap;
			// A pickup can be collected only at rest (subState 0) or as dropped loot (subState 3),
			// and not by a defeated collector.
			if ((overlap = (Actor) e).kind == 13) {
				if (overlap.subState != 0) {
					if (overlap.subState != 3) {
						return;
					}
				}
				if (health == 0) {
					return;
				}
				// Healing is capped at stat 2 and skipped for a collector with health -1. The
				// amount floats up as text in either case.
				int coins = overlap.params[1];
				if (overlap.params[2] > 0) {
					if (health != -1) {
						int maxLife = Entity.world.getStat(2, 0);
						health += overlap.params[2];
						if (health > maxLife) {
							health = maxLife;
						}
					}
					Actor dup;
					(dup = new Actor(null, (byte) 12, (byte) 7, false,
							null, false, overlap.anim.getX(), overlap.anim.getBottom(),
							0)).text = String.valueOf(overlap.params[2]);
					Entity.world.addEntity(dup);
				}
				if (overlap.params[3] != -1 || overlap.params[5] != -1) {
					int option;
					if (overlap.params[3] != -1) {
						if ((option = overlap.params[3]) <= 2) {
							int level = overlap.params[4];
							// A pickup whose rank is not above the currently held one becomes its
							// coin value; with none of its category held it is always granted.
							if (Entity.world.upgradeLevels[option][0] != -1
									&& Entity.world.upgradeValues[option][level]
									<= Entity.world.upgradeValues[option][Entity.world.upgradeLevels[option][0]]) {
								coins = Entity.world.upgradeCosts[option][level];
							}
						}
					}
					// A pickup that pays no coins (a granted upgrade or a spawn trigger) floats up
					// for 1500 ms in subState 1 with input disabled. afterUpdate finishes it when
					// 500 ms remain.
					if (coins <= 0) {
						overlap.animState = 0;
						overlap.timeout = 1500;
						overlap.velY = -102400;
						overlap.dragAccel = 0;
						overlap.liftAccel = 102400;
						overlap.subState = 1;
						Entity.world.cutscene = true;
						Entity.world.inputEnabled = false;
					}
				}
				if (coins > 0) {
					Entity.world.addMoney(coins);
					Actor dup;
					(dup = new Actor(null, (byte) 12, (byte) 7, false,
							null, false, overlap.anim.getX(), overlap.anim.getBottom(),
							0)).text = new StringBuffer().append("$")
							.append(coins).toString();
					Entity.world.addEntity(dup);
				}
				Animation fxAnimation;
				if (overlap.params[0] != -1) {
					fxAnimation = Entity.world.actorAnims[overlap.params[0]];
				} else {
					fxAnimation = Entity.world.sprites[8];
				}
				Entity dust;
				(dust = new Entity(fxAnimation, (byte) 7)).placeAt(overlap.anim.getX(),
						overlap.anim.getY(), 3);
				dust.velY = -20480;
				dust.effect = true;
				Entity.world.addEntity(dust);
				// A floating pickup stays alive until afterUpdate finishes it; any other pickup is
				// removed now.
				if (overlap.subState != 1) {
					overlap.onHidden(true);
				}
				Entity.world.playSound(8);
			} else {
				// A breakable breaks on any contact, whatever the other actor's power. Setting
				// health to 0 makes that happen only once.
				if (kind == 17 || kind == 30 || kind == 27) {
					if (health > 0) {
						activate();
						spawnHitSpark(overlap);
					}
					health = 0;
					return;
				}
				// A kind 33 hurts only while falling, and only when the centres are within half a
				// tile horizontally.
				if (overlap.kind == 33) {
					if (overlap.subState == 2 && stunTime <= 0
							&& Math.abs(getX() - overlap.getX()) < Entity.world.tileWidth / 2) {
						int power = overlap.power;
						if (power > 0) {
							takeDamage(power);
							knockback(overlap);
						}
					}
				} else {
					int power;
					if (stunTime <= 0 && (power = overlap.power) > 0) {
						// A kind 11 projectile pops on contact with a target that is not stunned.
						if (overlap.kind == 11) {
							Entity dust;
							(dust = new Entity(Entity.world.sprites[3],
									(byte) 7)).placeAt(overlap.anim.getX(), overlap.anim.getY(), 3);
							dust.effect = true;
							Entity.world.addEntity(dust);
							overlap.onHidden(true);
						}
						// Type 3 actors take the hit with stun. A power above stat 0, the
						// companion's first-step power, gives the big knockback; for example, with
						// stat 0 at 10 the second combo step (power 15) hits harder. Other types
						// take contact damage only when this actor is the player and no cutscene
						// is running.
						if (type == 3) {
							takeDamage(power);
							if (overlap.power > Entity.world.getStat(0, 0)) {
								hit(true, true);
							} else {
								hit(true, false);
							}
							spawnHitSpark(overlap);
						} else if (!Entity.world.cutscene) {
							if (this == Entity.world.player) {
								takeDamage(power);
								knockback(overlap);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Pushes a living actor away from the source at 81920 and gives it 1000 ms of blinking and
	 * damage immunity.
	 */
	private void knockback(Actor actor) {
		if (health > 0) {
			cooldown = 1000;
			stunTime = 1000;
			if (actor.getX() < getX()) {
				velX = 81920;
			} else {
				velX = -81920;
			}
		}
	}

	/**
	 * The spark appears on the side of this actor's hitbox facing the player, at the source's
	 * height.
	 */
	private void spawnHitSpark(Actor actor) {
		Entity dust = new Entity(Entity.world.sprites[3], (byte) 7);
		if (Entity.world.player.posX < posX) {
			dust.placeAt(anim.x + anim.getBoxX(), actor.anim.getY(), 3);
		} else {
			dust.placeAt(anim.x + anim.getBoxX() + anim.getBoxWidth(), actor.anim.getY(), 3);
		}
		dust.effect = true;
		Entity.world.addEntity(dust);
	}

	/**
	 * Nearest y to ref within a's vertical span. For example, with top 100 and bottom 140, ref 90
	 * gives 100, ref 150 gives 140 and ref 120 gives 120.
	 */
	private static int clampToSpanY(Actor a, int ref) {
		int bottom = a.anim.getBottom();
		int top = a.anim.getTop();
		if (bottom <= ref) {
			return bottom;
		}
		if (top >= ref) {
			return top;
		}
		return ref;
	}

	/**
	 * True when the target lies within 45 degrees of horizontal from the muzzle, the facing point
	 * of the current sequence. For example, dx 40 with dy 30 passes, but dx 20 with dy 30 does
	 * not. The muzzle is written to params[2] and params[3].
	 */
	private boolean isReachable(Actor actor) {
		short[] offset = anim.getPoint(0 + facing);
		params[2] = anim.x + offset[0];
		params[3] = anim.y + offset[1];
		int dx = Math.abs(actor.getX() - params[2]);
		int dy = Math.abs(clampToSpanY(actor, params[3]) - params[3]);
		if (dx >= dy) {
			return true;
		}
		return false;
	}

	/**
	 * Instant shot from the muzzle. With no target, it aims level at the edge of the view in the
	 * facing direction. A tile on the line ends the shot there and nothing is damaged; otherwise
	 * the target takes stat 1 damage.
	 */
	private void fireShot(Actor actor) {
		int ty;
		int tx;
		short[] offset = anim.getPoint(0 + facing);
		params[2] = anim.x + offset[0];
		params[3] = anim.y + offset[1];
		if (actor == null) {
			ty = params[3];
			tx = Entity.world.camX;
			if (facing == 1) {
				tx += Entity.world.worldViewW;
			}
		} else {
			ty = clampToSpanY(actor, params[3]);
			tx = actor.anim.getX();
		}
		params[4] = tx;
		params[5] = ty;
		int[] hit;
		if ((hit = traceLine(params[2], params[3], params[4], params[5])) != null) {
			params[4] = hit[0];
			params[5] = hit[1];
		} else if (actor != null) {
			actor.takeDamage(Entity.world.getStat(1, 0));
			actor.hit(false, false);
		}
		Entity.world.flashTimer = 1;
		Entity.world.flashPhase = GameScreen.randomInt(5);
		int group = Entity.world.upgradeLevels[1][0];
		int tier = Entity.world.upgradeEffects[1][group][0];
		// Recovery shrinks with the weapon's tier; for example, tier 3 gives 800 - 300 = 500 ms.
		// params[8] = 2 locks steering until it ends.
		params[0] = 800 - 100 * tier;
		params[8] = 2;
		setAnimation(20 + facing, 1, true);
		Entity fx = new Entity(Entity.world.sprites[5], (byte) 7);
		// The muzzle effect has two sequences per effect value, chosen by facing. An index past
		// the sprite's sequences falls back to 0.
		int fxIndex = Entity.world.upgradeEffects[1][group][1] * 2;
		if (fxIndex >= fx.anim.frames.length) {
			fxIndex = 0;
		}
		fx.setAnimation(fxIndex + facing, 1, false);
		fx.effect = true;
		fx.placeAt(anim.x, anim.y, 0);
		Entity.world.addEntity(fx);
		// The impact effect and sound play only when the line hit a tile or there was a target.
		if (hit != null || actor != null) {
			(fx = new Entity(Entity.world.sprites[3], (byte) 7)).placeAt(params[4], params[5], 3);
			fx.effect = true;
			Entity.world.addEntity(fx);
			Entity.world.playSound(6);
		}
	}

	/**
	 * Step 1 (params[10] == 1) uses player sequence 18 + facing, and the other steps use 12 +
	 * (tier-1)*2 + facing. The companion plays (tier-1)*4 + step*2 + facing; for example, tier 2,
	 * step 1, facing right gives 7.
	 */
	private void startComboStep() {
		params[8] = 1;
		int group = Entity.world.upgradeLevels[0][0];
		int tier = Entity.world.upgradeEffects[0][group][0];
		if (params[10] == 1) {
			setAnimation(18 + facing, 1, true);
		} else {
			setAnimation(12 + (tier - 1) * 2 + facing, 1, true);
		}
		int num = (tier - 1) * 4 + params[10] * 2 + facing;
		Level.companion.setAnimation(num, 1, true);
		// The step lasts as long as the companion animation's sequence.
		params[0] = Level.companion.anim.getSequenceDuration(num);
		// Each step adds half of stat 0: with stat 0 at 10, step 0 has power 10 and step 1 has
		// power 15.
		int hp = Entity.world.getStat(0, 0);
		Level.companion.power = hp + params[10] * (hp >> 1);
		Level.companion.anim.visible = true;
		Entity.world.addEntity(Level.companion);
		// Steps after the first push the player forward at 122880 while onScreen is set.
		if (params[10] > 0 && onScreen) {
			if (facing == 0) {
				velX = -122880;
			} else {
				velX = 122880;
			}
		}
		++params[10];
		Entity.world.playSound(5);
	}

	/**
	 * Only living actors lose health, clamped at 0. A floating number (params[0] = 1) appears only
	 * when the actor survives.
	 */
	private void takeDamage(int power) {
		if (health > 0) {
			health -= power;
			if (health < 0) {
				health = 0;
			}
			if (health > 0) {
				Actor dup;
				(dup = new Actor(null, (byte) 12, (byte) 7, false,
						null, false, anim.getLeft() + anim.getWidth() / 2, anim.getY(),
						0)).text = String.valueOf(power);
				dup.params[0] = 1;
				Entity.world.addEntity(dup);
				return;
			}
		}
	}

	/**
	 * The 500 ms stun always applies. Unless health is -1, the actor is then knocked away from the
	 * player (kinds 18 and 28 are not; kind 35 counts the hit instead). It also blinks for 600 ms,
	 * gets per-kind resets, and calls onKilled at zero health.
	 */
	private void hit(boolean stun, boolean big) {
		stunTime = 500;
		if (health == -1) {
			return;
		}
		if (kind == 35) {
			params[7]++;
		} else if (kind != 18 && kind != 28) {
			if (big) {
				velX = 153600;
			} else {
				velX = 81920;
			}
			if (Entity.world.player.posX > posX) {
				velX = -velX;
			}
		}
		cooldown = 600;
		// Kind 10 is knocked out of dormancy or a lunge back into hovering. Kind 15 restarts its
		// fire timer. Kind 24, after its drop and while not onScreen, keeps half the knockback as
		// its target speed.
		if (kind == 10) {
			subState = 0;
		} else if (kind == 15) {
			elapsed = 0;
		} else if (kind == 24) {
			if (gravity > 0) {
				if (!onScreen) {
					speedX = velX / 2;
				}
			}
		}
		Entity.world.playSound(7);
		if (health == 0) {
			onKilled(stun);
		}
	}

	/**
	 * Kind 10 slides to a stop while falling, with no contact power, and updateShooter bursts it
	 * later. Kinds 28, 18 and 35 freeze, lose their power and stun the player for 100000 ms. Every
	 * other kind is removed with a puff and a reward.
	 */
	private void onKilled(boolean stun) {
		if (kind == 10) {
			gravity = 393216;
			if (velX > 0) {
				accelX = -204800;
			} else if (velX < 0) {
				accelX = 204800;
			} else {
				accelX = 0;
			}
			speedX = 0;
			velY = 0;
			dragAccel = 262144;
			animState = 7;
			power = 0;
			stunTime = 10000;
			setAnimation(4 + facing, 0, true);
			return;
		}
		if (kind != 28 && kind != 18 && kind != 35) {
			// A kind 31 not killed by a stun hit splits into randomInt(2) + 2 kind 32 pieces flung
			// in random directions; fireShot passes stun as false. Each piece has half the
			// parent's power and maxHealth.
			if (kind == 31 && !stun) {
				int i = 0;
				int max = GameScreen.randomInt(2) + 2;
				while (i < max) {
					Actor spawn;
					(spawn = new Actor(anim, (byte) 32, (byte) 3, false,
							null, false, anim.getX() + GameScreen.randomOffset(anim.getWidth() / 2),
							anim.getY() + GameScreen.randomOffset(anim.getHeight() / 2), 3)).tierIndex
							= tierIndex;
					spawn.cooldown = 1000;
					spawn.stunTime = 1000;
					spawn.maxHealth = maxHealth / 2;
					spawn.health = maxHealth;
					spawn.params[0] = power / 2;
					spawn.animState = 5;
					((Entity) spawn).speedX = 0;
					spawn.dragAccel = 0;
					spawn.setVelocityPolar(122880, GameScreen.randomInt(360));
					spawn.setAnimation(3, 0, true);
					Entity.world.addEntity(spawn);
					i++;
				}
			}
			onHidden(true);
			spawnDeathPuff();
			awardKillReward();
			return;
		}
		speedX = 0;
		dragAccel = 0;
		power = 0;
		setAnimation(0 + facing, 0, true);
		Entity.world.player.stunTime = 100000;
	}

	/**
	 * Pays maxHealth * 10 in money and rolls randomInt(amount / 4) for loot, which spawns when the
	 * roll reaches dropTable[0]. For example, maxHealth 8 pays 80 and rolls with 20.
	 */
	private void awardKillReward() {
		int amount = maxHealth * 10;
		int chance;
		if ((chance = GameScreen.randomInt(amount / 4)) >= Level.dropTable[0]) {
			spawnLoot(chance);
		}
		Entity.world.addMoney(amount);
		Actor dup;
		(dup = new Actor(null, (byte) 12, (byte) 7, false,
				null, false, anim.getLeft() + anim.getWidth() / 2, anim.getY(),
				0)).text = new StringBuffer().append('$').append(String.valueOf(amount)).toString();
		Entity.world.addEntity(dup);
	}

	// Splits the amount into coins of each denomination, largest first
	private void spawnLoot(int chance) {
		int[] amounts = new int[Level.dropTable.length];
		int remaining = chance;
		int table = Level.dropTable.length - 1;
		// For example, with denominations 1, 5 and 10, an amount of 27 becomes two 10s, one 5 and
		// two 1s.
		while (table >= 0) {
			amounts[table] = remaining / Level.dropTable[table];
			remaining %= Level.dropTable[table];
			--table;
		}
		table = 0;
		while (table < Level.dropTable.length) {
			// Each coin is a kind 13 pickup whose params[1] takes the denomination from data[3],
			// with no heal, upgrade or spawn group. subState 3 makes it collectable at once; it
			// pops up and blinks out after 5000 ms.
			byte[] data = {-1, 0, 0, Level.dropTable[table], -1, -1, -1};
			int j = 0;
			while (j < amounts[table]) {
				Actor spawn;
				(spawn = new Actor(Entity.world.effectAnims[table], (byte) 13, (byte) 2,
						false, data, false, anim.getX(),
						anim.y + anim.getBoxY() + anim.getBoxHeight(), 33))
						.subState = 3;
				spawn.velY = -(GameScreen.randomInt(81920) + 81920);
				((Entity) spawn).velX = GameScreen.randomOffset(40960);
				((Entity) spawn).gravity = 196608;
				spawn.animState = 7;
				spawn.timeout = 5000;
				spawn.blinkOnExpiry = true;
				Entity.world.addEntity(spawn);
				j++;
			}
			table++;
		}
	}

	private void spawnDeathPuff() {
		spawnEntity(Entity.world.sprites[2],
				anim.getLeft() + getWidth() / 2, anim.getBottom(), 33, 0, 0);
		Entity.world.playSound(9);
	}

	/**
	 * Creates a fire-and-forget effect particle on layer 7. index is the placeAt anchor; the
	 * values used in this class equal Graphics anchor constants or sums of them, such as 33 for
	 * HCENTER | BOTTOM.
	 */
	private static Entity spawnEntity(Animation a, int x, int y,
									  int index, int xVel, int yVel) {
		Entity ent;
		(ent = new Entity(a, (byte) 7)).placeAt(x, y, index);
		ent.velX = xVel;
		ent.velY = yVel;
		ent.effect = true;
		Entity.world.addEntity(ent);
		return ent;
	}

	/**
	 * Records the slot's fate: 2 when the actor is gone for good, 0 when it may respawn.
	 * updateGrapple reads 1 as a live slot.
	 */
	public final void onHidden(boolean gone) {
		super.onHidden(gone);
		if (slot >= 0) {
			if (gone) {
				Entity.world.spawnState[slot] = 2;
				return;
			}
			Entity.world.spawnState[slot] = 0;
		}
	}

	/**
	 * Kind 12 draws only its text. Other kinds skip drawing on odd frames while cooldown is
	 * positive, and add kind-specific pieces. Awake kinds 28, 18 and 35 also draw a named health
	 * bar at the bottom of the view, even on blink frames.
	 */
	public final void paint(Graphics g, int dx, int dy) {
		if (kind == 12) {
			Entity.world.drawText(g, text, params[0],
					Level.toScreenX(posX >> 10) + dx,
					Level.toScreenY(super.posY >> 10) + dy, 3);
			return;
		}
		if (cooldown <= 0 || (GameScreen.frame_id & 1) == 0) {
			if (kind == 16) {
				if (!flags[0]) {
					if (params[0] != -1 && params[1] != -1) {
						Entity.world.sprites[10].paint(g, Level.toScreenX(anim.x) + dx,
								Level.toScreenY(anim.getTop()) + dy);
					}
				}
			} else if (kind == 19 || kind == 34) {
				Animation fx;
				if (kind == 19) {
					fx = Entity.world.actorAnims[params[6]];
				} else {
					fx = Entity.world.actorAnims[params[0]];
				}
				int ty = anim.getTop();
				int height = fx.getHeight();
				int tx = anim.x / Entity.world.tileWidth;
				// Stack the segment upwards until it reaches an open tile
				while (ty > Entity.world.camY) {
					int rx = Level.toScreenX(anim.x) + dx;
					int ry = Level.toScreenY(ty) + dy;
					ty -= height;
					int cy = ty / Entity.world.tileHeight;
					// A tile failing flag 0 ends the chain. That last piece is clipped to below
					// the tile, so it does not draw over it.
					boolean flag = !Entity.world.hasTileFlag(Entity.world.getTile(tx, cy), (byte) 0);
					if (flag) {
						GameScreen.saveClip(g);
						int clipY = Level.toScreenY((cy + 1) * Entity.world.tileHeight) + dy;
						int clipH = ry - clipY;
						g.clipRect(0, clipY, GameCanvas.screenWidth, clipH);
					}
					fx.paint(g, rx, ry);
					if (flag) {
						GameScreen.restoreClip(g);
						break;
					}
				}
			} else if (kind == 33) {
				GameScreen.saveClip(g);
				int clipY = Level.toScreenY(params[0]) + dy;
				int clipH = GameCanvas.screenHeight;
				g.clipRect(0, clipY, GameCanvas.screenWidth, clipH);
			}
			super.paint(g, dx, dy);
			if (kind == 33) {
				GameScreen.restoreClip(g);
			}
		}
		if (kind == 28 || kind == 18 || kind == 35) {
			if (subState != 0) {
				// A defeated kind 28 (subState 7) no longer shows the bar.
				if (kind != 28 || subState != 7) {
					// The bar spans the view width minus two scaled pixels on each side, is at
					// least 4 pixels tall, and sits one text line above the bottom.
					int barPad = Level.scaleX(2);
					int barX = barPad;
					int barW = Entity.world.viewW - barPad - barPad;
					int barH = Math.max(barPad + barPad, 4);
					int barY = Entity.world.viewH
							- FontRenderer.lineHeights[0] - barPad - barH;
					Level.drawHealthBar(g, health, maxHealth, barX, barY, barW, barH, 0);
					String name = null;
					if (kind == 28) {
						name = GameScreen.getText(218);
					} else if (kind == 18) {
						name = GameScreen.getText(219);
					} else if (kind == 35) {
						name = GameScreen.getText(220);
					}
					FontRenderer.draw(3, g, name, barX, barY - barPad, 36);
				}
			}
		}
	}
}
