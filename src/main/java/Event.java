import javax.microedition.lcdui.Graphics;

/*
 * One step of a level script. Groups in levelN.dat hold a list of steps that Level runs one after
 * another; Actor also builds single steps (a wipe or a shake) with step index -1. Byte 0 of the
 * data is the step type. A step that finishes at once does its work in the constructor and sets
 * status 1; any other step does its work in update and sets status 1 when it is done, and
 * status 2 lets the chain go on while the step keeps running.
 */
public class Event
{
	/**
	 * The level the steps act on; set and cleared by Level.
	 */
	public static Level world;

	/**
	 * 1 = finished, 2 = the chain goes on while this step runs, anything else = running.
	 */
	public int status;

	/**
	 * The group's steps and this step's index in them; Level sets steps and group, which stay
	 * null and -1 for single steps.
	 */
	public byte[][] steps;
	public int stepIndex;
	public byte group = -1;

	private byte[] data;

	/**
	 * Set by the first update, after which the step only waits.
	 */
	private boolean started;

	/**
	 * EXIT, CONTROL and BOUNDS act here. The others act in update, which runs after enterLevel's
	 * camera and fade resets, so a step of the start group is not undone by them.
	 */
	public Event( byte[] data, int stepIndex )
	{
		this.data = data;
		this.stepIndex = stepIndex;

		switch ( data[0] )
		{
			case 1:
				// EXIT: Level completes the stage once the screen fade reaches 800.
				world.state = 3;
				GameScreen.fade_mode = 0;
				GameScreen.fade_val = 0;
				status = 1;
				break;

			case 2:
				// CONTROL: player keys on or off.
				world.inputEnabled = data[1] != 0;
				status = 1;
				break;

			case 6:
				// SHAKE: byte 1 set means the chain does not wait for it; bytes 2 and 3 are not read.
				if ( data[1] == 1 ) status = 2;
				break;

			case 9:
				// BOUNDS: left, top, right, bottom in tiles.
				world.setMapBounds( data[1] & 0xFF, data[2] & 0xFF, data[3] & 0xFF, data[4] & 0xFF );
				status = 1;
				break;

			case 3: case 4: case 5: case 7: case 8: case 11: case 12:
				break;

			default:
				status = 1;
		}
	}

	public void update( int frameMsec )
	{
		switch ( data[0] )
		{
			case 3:
				// LOOK: x, y in world units (x -1 follows cameraTarget again) and a speed cap
				// (-1 none); done once the camera has stopped.
				if ( !started )
				{
					world.focusX = readShort( 1 );
					world.focusY = readShort( 3 );
					world.camSpeedLimit = readShort( 5 );
					started = true;
				}
				else if ( world.camSettled ) status = 1;
				break;

			case 4:
				// FOLLOW: the camera follows this actor.
				world.cameraTarget = findActor( data[1] );
				world.focusX = -1;
				world.focusY = -1;
				status = 1;
				break;

			case 5:
				// SAY: text id (-1 = the slot's pendingText), portrait (-1 = none), speaker marked
				// with the speech sprite; done when the text box has been read. Select or fire
				// closes it; the keys are then dropped, as when the pause screen closes, so a fire
				// key still held does not also swing the sword.
				if ( !started )
				{
					int id = readShort( 1 );
					String text = id == -1 ? world.pendingText : GameScreen.getText( id );
					byte[] portrait = data[3] == -1 ? null : world.portraits[ data[3] ];
					world.speechMenu = MenuScreen.create( text, portrait, GameCanvas.screenWidth, GameCanvas.screenHeight / 3, 0, 15, true, false );
					// At the bottom: the level HUD is drawn over the top of the screen after it.
					world.speechMenu.setAnchor( 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT );
					world.markedEntity = findActor( data[4] );
					started = true;
				}
				else if ( world.speechMenu.done )
				{
					world.speechMenu = null;
					world.markedEntity = null;
					GameScreen.clearKeys();
					status = 1;
				}
				break;

			case 6:
				// SHAKE: amount in world units for the given number of updates.
				if ( !started )
				{
					world.shakeAmount = data[4];
					world.shakeFrames = data[5];
					started = true;
				}
				else if ( world.shakeFrames-- <= 0 )
				{
					world.shakeFrames = 0;
					world.shakeAmount = 0;
					world.shakeX = 0;
					world.shakeY = 0;
					status = 1;
				}
				break;

			case 7:
				// ACTOR: 0 triggers the actor of a spawn point, 1 releases it. Done here rather
				// than in the constructor because groups can start inside the entity loops.
				Actor a = findActor( data[1] );
				if ( a != null )
				{
					if ( data[2] == 0 ) a.activate();
					else a.deactivate();
				}
				status = 1;
				break;

			case 8:
				// ITEM: waits until this frame's upgrade append is category, value.
				if ( world.lastSlot == data[1] && world.lastSlotValue == data[2] ) status = 1;
				break;

			case 11:
				// UNCOVER: the wipe shrinks over 1200 ms, then is switched off in the same update
				// so no full-screen frame is drawn.
				if ( !started )
				{
					world.fadeMode = 1;
					world.fadeTime = 0;
					started = true;
				}
				world.fadeTime += frameMsec;
				if ( world.fadeTime >= 1200 )
				{
					world.fadeMode = -1;
					status = 1;
				}
				break;

			case 12:
				// COVER: the wipe grows over 1200 ms and then holds the screen black.
				if ( !started )
				{
					world.fadeMode = 0;
					world.fadeTime = 0;
					started = true;
				}
				world.fadeTime += frameMsec;
				if ( world.fadeTime >= 1200 )
				{
					world.fadeTime = 1200;
					status = 1;
				}
				break;
		}
	}

	private int readShort( int i )
	{
		return ( short )( data[i] << 8 | data[ i + 1 ] & 0xFF );
	}

	/**
	 * Actor reference: -1 the player, -2 nobody, n >= 0 the actor of spawn point n. A live
	 * point's actor is searched in actors by slot, an unused point spawns it now, and a point
	 * whose actor is gone gives null.
	 */
	private static Actor findActor( int ref )
	{
		if ( ref == -1 ) return world.player;
		if ( ref < 0 ) return null;
		if ( world.spawnState[ ref ] == 0 ) return world.spawnActor( ref );
		if ( world.spawnState[ ref ] == 1 )
		{
			for ( int i = 0; i < world.actors.size(); ++i )
			{
				Actor a = ( Actor ) world.actors.elementAt( i );
				if ( a.slot == ref ) return a;
			}
		}
		return null;
	}
}
