import javax.microedition.lcdui.Graphics;

public class Entity {
	public static final byte COL_MODE_NONE = 0;
	public static final byte COL_MODE_HORIZONTAL = 1;   // horizontal collisions with tiles
	public static final byte COL_MODE_VERTICAL = 2;     // vertical collisions with tiles
	public static final byte COL_MODE_ACTOR = 4;        // collisions with actors

	static final byte TYPE_DAMAGE_BOX = 3;
	static final byte TYPE_HIT_BOX = 4;
	static final byte TYPE_ENV = 7;
	
	public static Level world;
	public boolean onScreen = true;
	public int posX, posY, prevX, prevY, velX, velY;
	public int gravity = 0;
	public int accelX, liftAccel, speedX, dragAccel = 262144;
	public byte animState;
	public int slopeValue = 0;
	public boolean collidedWithOther = false;
	public Animation anim;
	public boolean effect = false;
	public int timeout = 0;
	public boolean dirty = false;
	public int drawMode = 0;
	public byte type = TYPE_ENV;

	// collision lookup table
	public static final boolean[][] collisionTable =
	{
			{false, false,  true, true,  true,  true,  false,  false },
			{false, false, false, true, false,  true,   true,  false },
			{true, false, false, false, false, false,  false,  false },
			{true, true, false, false, false,  true,   false,  false },
			{true, false, false, false, false,  true,  false,  false },
			{true, false, false,  true, false, false,  true,   false },
			{false, true, false, false, false, false,  false,  false },
			{false, false, false, false, false, false, false,  false }
	};

	public Entity(Animation p, byte type) {
		if (p != null) {
			anim = new Animation(p);
		}
		this.type = type;
	}
	
	public final int getWidth() {
		return anim.getBoxWidth();
	}
	
	public final int getHeight() {
		return anim.getBoxHeight();
	}
	
	public final void setPosition(int X, int Y) {
		posX = X;
		posY = Y;

		if (anim != null) {
			anim.x = posX>>10;
			anim.y = posY>>10;
		}
	}

	public final void placeAt(int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= (anim.offset[0] + (getWidth() >> 1));
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= (anim.offset[0] + getWidth());
		} else if ((anchor & Graphics.LEFT) != 0) {
			x -= anim.offset[0];
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= (anim.offset[1] + (getHeight() >> 1));
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= (anim.offset[1] + getHeight());
		} else if ((anchor & Graphics.TOP) != 0) {
			y -= anim.offset[1];
		}
		if (anim != null) {
			anim.x = x;
			anim.y = y;
		}
		posX = x << 10;
		posY = y << 10;
		return;
	}

	public void afterUpdate(int delta) {
	}
	
	/**
	 * Damage and hit boxes freeze while world.cutscene is set; every other type keeps moving.
	 */
	public final void update(int delta) {
		if (world.cutscene) {
			if (type == TYPE_DAMAGE_BOX || type == TYPE_HIT_BOX) {
				return;
			}
		}
		if(anim != null) {
			anim.update(delta);
			if(effect) {
				if(anim.finished) {
					onHidden(true);
					return;
				}
			}
		}
		// check for lifetime:
		if (timeout > 0) {
			timeout -= delta;
			if (timeout <= 0) {
				onHidden(true);
				return;
			}
		}
		
		// Bodies with a non-zero gravity accelerate vertically by it.
		if (gravity != 0) {
			liftAccel = gravity;
		}
		
		// point the acceleration towards the maximum velocity:
		if (velX > speedX) {
			if (accelX > 0) {
				accelX = -accelX;
			}
		} else if (velX < speedX) {
			if (accelX < 0) {
				accelX = -accelX;
			}
		}

		if (velY > dragAccel) {
			if (liftAccel > 0) {
				liftAccel = -liftAccel;
			}
		} else if (velY < dragAccel) {
			if (liftAccel < 0) {
				liftAccel = -liftAccel;
			}
		}

		/*
		 * Update x coordinate:
		 */
		int a = 0;
		// Positions are fixed point with 10 fraction bits, velocities are per second and delta is
		// in ms, so this is v*t + a*t*t/2. With velX 102400 (100 px/s) and delta 50, a = 5120,
		// which is 5 px.
		if (accelX != 0 && velX != speedX) {
			a = ((velX + ((accelX * delta) / 2000)) * delta) / 1000;
		} else {
			a = (velX * delta) / 1000;
		}

		int piece = 0;
		if (slopeValue != 0) {
			piece = a / slopeValue;
			// Only upward steps are applied ahead of the move, one extra pixel (1024) high;
			// downward steps are left to gravity and the slope snap.
			if (piece < 0) {
				posY += piece - 1024;
			}
		}

		prevY = posY;
		prevX = posX;
		posX += a;
		
		/*
		 * Update y coordinate:
		 */
		if (liftAccel != 0 && velY != dragAccel) {
			a = ((velY + ((liftAccel * delta) / 2000)) * delta) / 1000;
		} else {
			a = (velY * delta) / 1000;
		}

		posY += a;
		
	 	// Cleared here and set again only when a landing or snap moves the body; the gravity
	 	// step below reads it.
	 	onScreen = false;
	 	collidedWithOther = false;

		if (animState != COL_MODE_NONE) {
			boolean horizontal = ((animState & COL_MODE_HORIZONTAL) != 0);
			boolean vertical = ((animState & COL_MODE_VERTICAL) != 0);
			// Vertical tile mode also implies landing on actors.
			boolean object = ((animState & COL_MODE_ACTOR) != 0 || vertical);

			setPosition(posX, posY);	// copy position values to animation, used for collision detection
			
			// land on top of other actors
			if (object) {
				Actor actor;
				// Every element of world.activeEntities must be an Actor or the cast below throws. Only
				// actors whose previous top was at or below our previous bottom are candidates, so
				// the body lands from above and never from the side.
				int oldLower = prevY + ((anim.getBoxY() + anim.getBoxHeight())<<10);
				for (int i = world.activeEntities.size() - 1; i >= 0; i--) {
					actor = ((Actor) world.activeEntities.elementAt(i));
					if ((vertical || actor.phase == 2) &&! (actor == this) && oldLower <= actor.prevY + (actor.anim.getBoxY()<<10)) {

						if (anim.overlaps(actor.anim)) {   // hit box
							
							// put our lower edge onto the other's upper edge
							posY = ((Entity) actor).posY + ( ( (actor.anim.getBoxY()) - (anim.getBoxY() + anim.getBoxHeight()) ) << 10);
							
							velY = 0;
							int deltaX = actor.posX - actor.prevX;
							// Carry the body along with the actor's horizontal movement this
							// frame.
							posX += deltaX;
							onScreen = true;
							collidedWithOther = true;

							actor.onSteppedOn(this);
	
							break;
						}
					}
				}
			}
			
			// Collision with tiles:
			int xPix = posX >> 10;
			int boxBottom = anim.getBoxY() + anim.getBoxHeight();
			// Subtracting one unit moves a position exactly on a pixel boundary into the pixel
			// above. With prevY 16<<10, boxBottom 16 and tileHeight 16, oldBottom is 31, which is
			// row 1, not row 2.
			int oldBottom = ((prevY - 1) >> 10) + boxBottom;	// old lower edge
			int oldBottomRow = oldBottom / world.tileHeight;
			int newBottom = ((posY - 1) >> 10) + boxBottom;	// new lower edge
			int newBottomRow = newBottom / world.tileHeight;
			int oldTopRow = ((prevY >> 10) + anim.getBoxY()) / world.tileHeight;
			int newTopRow = ((posY >> 10) + anim.getBoxY()) / world.tileHeight;

			// Calculate frame around our new position:
			int boxLeft = anim.getBoxX();
			int boxSpanX = anim.getBoxWidth();
			int left = xPix + boxLeft;
			int right = left + boxSpanX;

			int leftTileIndex = left / world.tileWidth;
			// Division truncates towards zero, so a negative edge is pushed one tile left: left -3
			// with tileWidth 16 gives -1, not 0.
			if (left < 0) {
				leftTileIndex--;
			}
			
			int rightTileIndex = right / world.tileWidth;
	
			/*
			 * Check horizontal collisions:
			 */
			if (horizontal) {
				if (posX > prevX) {   // check RIGHT collision
					for (int y = oldTopRow; y <= oldBottomRow; y++) {
						if (!world.hasTileFlag(world.getTile(rightTileIndex, y), (byte) 0)) {
							// we hit a tile, move back in front of it
							right = rightTileIndex * world.tileWidth - 1;
							rightTileIndex--;
							// Puts the right edge on the last pixel before the tile, minus one
							// unit. With tileWidth 16, rightTileIndex 5, boxLeft 2 and boxSpanX
							// 10, posX>>10 is 67 and the right edge is 79.
							posX = ((right - boxSpanX - boxLeft + 1) << 10) - 1;
							velX = 0;
							speedX = 0;
							break;
						}
					}
				} else if (posX < prevX) {   // check LEFT collision
					boolean toRight = false;
					for (int y = oldTopRow; y <= oldBottomRow && !toRight; y++) {
						if (!world.hasTileFlag(world.getTile(leftTileIndex, y), (byte) 0)) {
							toRight = true;
							left = (leftTileIndex + 1) * world.tileWidth;
							leftTileIndex++;
							posX = left - boxLeft;
							posX <<= 10;
							velX = 0;
							speedX = 0;
						}
					}
				}
			}
			
			// Floor checks stop once the lower edge is at or below mapHeight.
			if (object && newBottom < world.mapHeight) {
				int oldLeft = (prevX >> 10) + boxLeft;
				int oldRight = oldLeft + boxSpanX;

				int slopeVal = 0;
				int detectSlopeX = 0;
				int detectSlopeY = 0;
				int edgeX = 0;
				int oldEdgeX = 0;

				int newTileLeft = world.getTile(leftTileIndex, newBottomRow);
				int newTileRight = world.getTile(rightTileIndex, newBottomRow);
				int oldTileLeft = world.getTile(leftTileIndex, oldBottomRow);
				// The old row is tried before the new one; a positive property 2 counts on the
				// left edge and a negative one on the right edge.
				if (world.getTileProperty(oldTileLeft, (byte) 2) > 0) {
					detectSlopeX = leftTileIndex + world.getTileProperty(oldTileLeft, (byte) 1);
					detectSlopeY = oldBottomRow;
					slopeVal = world.getTileProperty(oldTileLeft, (byte) 2);
					edgeX = left;
					oldEdgeX = oldLeft;
				} else if (world.getTileProperty(newTileLeft, (byte) 2) > 0) {
					detectSlopeX = leftTileIndex + world.getTileProperty(newTileLeft, (byte) 1);
					detectSlopeY = newBottomRow;
					slopeVal = world.getTileProperty(newTileLeft, (byte) 2);
					edgeX = left;
					oldEdgeX = oldLeft;
				} else {
					int oldTileRight = world.getTile(rightTileIndex, oldBottomRow);
					if (world.getTileProperty(oldTileRight, (byte) 2) < 0) {
						detectSlopeX = rightTileIndex + world.getTileProperty(oldTileRight, (byte) 1);
						detectSlopeY = oldBottomRow;
						slopeVal = world.getTileProperty(oldTileRight, (byte) 2);
						edgeX = right;
						oldEdgeX = oldRight;
					} else if (world.getTileProperty(newTileRight, (byte) 2) < 0) {
						detectSlopeX = rightTileIndex + world.getTileProperty(newTileRight, (byte) 1);
						detectSlopeY = newBottomRow;
						slopeVal = world.getTileProperty(newTileRight, (byte) 2);
						edgeX = right;
						oldEdgeX = oldRight;
					}
				}

				if (slopeVal != 0) {
					int onSlope = slopeValue;
					slopeValue = 0;
					if (posY >= prevY) {
						int slopeTileX = detectSlopeX * world.tileWidth;
						int slopeTileY = detectSlopeY * world.tileHeight;
						// The floor line is y = x / slopeVal + floorOffset and passes through
						// the tile at detectSlopeX, detectSlopeY.
						int floorOffset = slopeTileY - slopeTileX / slopeVal;

						int oldFloorY;
						if ((posX - prevX) / slopeVal < 0) {
							oldFloorY = oldEdgeX / slopeVal + floorOffset;
						} else {
							oldFloorY = edgeX / slopeVal + floorOffset;
						}
						// Snap only if the body was on a slope or its old lower edge was on or
						// above the floor, so bodies rising from below pass through.
						if (onSlope != 0 || oldBottom <= oldFloorY) {
							int fixPos = edgeX / slopeVal + floorOffset;
							if (newBottom >= fixPos) {
								posY = (fixPos - boxBottom) << 10;
								onScreen = true;
								velY = 0;
								slopeValue = slopeVal;
							}
						}
					}
				} else {
					if (oldBottomRow < newBottomRow) {
						// moved down into a new tile row
						if (vertical) {
							if (world.hasTileFlag(newTileLeft, (byte) 3)) {
								posY = (newBottomRow * world.tileHeight - boxBottom) << 10;
								velY = 0;
								onScreen = true;
							} else if (world.hasTileFlag(newTileRight, (byte) 3)) {
								posY = (newBottomRow * world.tileHeight - boxBottom) << 10;
								velY = 0;
								onScreen = true;
							}
						} else if (!world.hasTileFlag(newTileLeft, (byte) 0)) {
							posY = (newBottomRow * world.tileHeight - boxBottom) << 10;
							velY = 0;
							onScreen = true;
						} else if (!world.hasTileFlag(newTileRight, (byte) 0)) {
							posY = (newBottomRow * world.tileHeight - boxBottom) << 10;
							velY = 0;
							onScreen = true;
						}
					} else if (oldTopRow > newTopRow) {
						// moved up into a new tile row, check for a blocking tile above
						if (!world.hasTileFlag(world.getTile(leftTileIndex, newTopRow), (byte) 0)) {
							// Puts the top edge just under the blocking row.
							posY = ((newTopRow + 1) * world.tileHeight - anim.getBoxY()) << 10;
							velY = 0;
						} else if (!world.hasTileFlag(world.getTile(rightTileIndex, newTopRow), (byte) 0)) {
							posY = ((newTopRow + 1) * world.tileHeight - anim.getBoxY()) << 10;
							velY = 0;
						}
					}
					slopeValue = 0;
				}
			}
		}
		// Syncs the animation with all corrections before velocities change.
		setPosition(posX, posY);	// copy position values to animation, used for collision detection

		if (gravity != 0) {
			if (onScreen) {
				// Adds 92160 (90 px/s) after a landing zeroed velY, so the body keeps pressing
				// into the floor.
				velY += 92160;
			}
		}


		if (liftAccel != 0) {
			velY += liftAccel * delta / 1000;

			if ((liftAccel > 0 && velY >= dragAccel) || (liftAccel < 0 && velY <= dragAccel)) {
				velY = dragAccel;
			}
		}
		
		if (accelX != 0) {
			velX += accelX * delta / 1000;

			if ((accelX > 0 && velX >= speedX) || (accelX < 0 && velX <= speedX)) {
				velX = speedX;
			}
		}

		afterUpdate(delta);
	}

	public final void setAnimation( int animId, int frame, boolean force )  {
	    // An animId of -1 is ignored; playback restarts only when forced or when the animation or
	    // frame differs.
	    if( anim !=null && animId!=-1 && ( force || animId != anim.frame || anim.loopMode != frame ) ) {
		anim.setFrame( animId, frame );
	    }
	}
    
	public void paint(Graphics g, int x, int y) {
		if(anim!=null) {
			anim.draw(g, x , y, true);
		}
	}

	public void onHidden(boolean animated) {
		// animated is not used here.
		world.removeEntity( this );
	}
}
