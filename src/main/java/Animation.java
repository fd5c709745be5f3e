import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite animation: sequences of timed steps over the frames of the sheet "name", a collision
 * box per sequence and a set of action points, read from "name.anim". The loaded data is shared
 * by every instance of the same name and by copies; position and playback belong to each
 * instance.
 */
public class Animation {

	/** Loaded animations by name (plus "#" for world units); copies take their arrays. */
	private static Hashtable cache = new Hashtable();

	private String key;
	private Frame[] images;
	private int hotX, hotY;
	private short[][] points;
	private short[][] boxes;
	private short[][] times;

	/** Per sequence, the sheet frame of each step; its length is the sequence count. */
	public byte[][] frames;

	public int x, y;
	/** Current sequence. */
	public int frame;
	/** 1 plays the sequence once and holds its last step; 0 and -1 loop. */
	public int loopMode;
	/** Set when the current sequence reaches the end of its last step, in every loop mode. */
	public boolean finished;
	/** False hides the sprite and Actor does not target it. */
	public boolean visible = true;
	/** Collision box offset of the current sequence, {getBoxX(), getBoxY()}. */
	public int[] offset = new int[2];

	private int time;

	private static final short[] NO_POINT = new short[2];

	/**
	 * Box and action points stay in pixels, as the map and shop use them.
	 */
	public Animation(String name) throws Exception {
		this(name, false);
	}

	/**
	 * With worldUnits set, box and action points are converted from the file's pixels to world
	 * units (24 per 32 pixels), as level sprites need. Drawing always uses pixels.
	 */
	public Animation(String name, boolean worldUnits) throws Exception {
		key = worldUnits ? name + "#" : name;
		Animation loaded = (Animation) cache.get(key);
		if (loaded != null) {
			share(loaded);
		} else {
			load(name, worldUnits);
			cache.put(key, this);
		}
		setFrame(0, 0);
	}

	/**
	 * Shares src's data; starts at src's position and sequence with its own playback.
	 */
	public Animation(Animation src) {
		share(src);
		x = src.x;
		y = src.y;
		setFrame(src.frame, src.loopMode);
	}

	private void share(Animation src) {
		key = src.key;
		images = src.images;
		hotX = src.hotX;
		hotY = src.hotY;
		points = src.points;
		boxes = src.boxes;
		times = src.times;
		frames = src.frames;
	}

	private void load(String name, boolean worldUnits) throws Exception {
		DataInputStream in = new DataInputStream(GameScreen.openResource(name + ".anim"));
		int count = in.readUnsignedByte();
		hotX = in.readShort();
		hotY = in.readShort();
		points = new short[in.readUnsignedByte()][];
		for (int i = 0; i < points.length; i++) {
			points[i] = new short[] { toUnits(in.readShort(), worldUnits), toUnits(in.readShort(), worldUnits) };
		}
		boxes = new short[count][4];
		frames = new byte[count][];
		times = new short[count][];
		for (int s = 0; s < count; s++) {
			for (int i = 0; i < 4; i++) {
				boxes[s][i] = toUnits(in.readShort(), worldUnits);
			}
			int steps = in.readUnsignedByte();
			frames[s] = new byte[steps];
			times[s] = new short[steps];
			for (int i = 0; i < steps; i++) {
				frames[s][i] = (byte) in.readUnsignedByte();
				times[s][i] = in.readShort();
			}
		}
		in.close();
		images = loadFrames(name);
	}

	// toWorldX and toWorldY scale alike.
	private static short toUnits(short v, boolean worldUnits) {
		return worldUnits ? (short) Level.toWorldX(v) : v;
	}

	public static Frame[] loadFrames(String name) throws Exception {
		return GameScreen.loadSpriteSheet(name);
	}

	public static void releaseAll() {
		cache.clear();
	}

	/**
	 * Drops this name from the cache; instances already made keep working.
	 */
	public void release() {
		cache.remove(key);
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setFrame(int seq, int loopMode) {
		frame = seq;
		this.loopMode = loopMode;
		time = 0;
		finished = false;
		offset[0] = boxes[seq][0];
		offset[1] = boxes[seq][1];
	}

	public void update(int ms) {
		int length = getDuration();
		time += ms;
		if (time >= length) {
			finished = true;
			if (loopMode == 1) {
				time = length;
			} else {
				time = length > 0 ? time % length : 0;
			}
		}
	}

	/**
	 * Length of the current sequence in ms.
	 */
	public int getDuration() {
		return getSequenceDuration(frame);
	}

	/**
	 * Moves playback to t ms into the current sequence.
	 */
	public void setTime(int t) {
		time = t;
	}

	/**
	 * Length of sequence seq in ms.
	 */
	public int getSequenceDuration(int seq) {
		int length = 0;
		for (int i = 0; i < times[seq].length; i++) {
			length += times[seq][i];
		}
		return length;
	}

	/**
	 * Action point i as {dx, dy} from x, y; {0, 0} if the file has no such point.
	 */
	public short[] getPoint(int i) {
		return i < points.length ? points[i] : NO_POINT;
	}

	public int getBoxX() {
		return boxes[frame][0];
	}

	public int getBoxY() {
		return boxes[frame][1];
	}

	public int getBoxWidth() {
		return boxes[frame][2];
	}

	public int getBoxHeight() {
		return boxes[frame][3];
	}

	// Width and height are the box size: callers pair them with the box edges, e.g.
	// getLeft() + getWidth() / 2 is the centre.
	public int getWidth() {
		return getBoxWidth();
	}

	public int getHeight() {
		return getBoxHeight();
	}

	public int getLeft() {
		return x + getBoxX();
	}

	public int getRight() {
		return getLeft() + getBoxWidth();
	}

	public int getTop() {
		return y + getBoxY();
	}

	public int getBottom() {
		return getTop() + getBoxHeight();
	}

	/**
	 * Box centre.
	 */
	public int getX() {
		return getLeft() + getBoxWidth() / 2;
	}

	public int getY() {
		return getTop() + getBoxHeight() / 2;
	}

	/**
	 * Bottom of the box relative to y.
	 */
	public int getBaseline() {
		return getBoxY() + getBoxHeight();
	}

	public boolean overlaps(Animation o) {
		return getLeft() < o.getRight() && o.getLeft() < getRight()
				&& getTop() < o.getBottom() && o.getTop() < getBottom();
	}

	/**
	 * Draws the current step with the hot spot at (x + dx, y + dy), unscaled.
	 */
	public void paint(Graphics g, int dx, int dy) {
		byte[] steps = frames[frame];
		if (!visible || steps.length == 0) {
			return;
		}
		int i = 0;
		int end = times[frame][0];
		while (i < steps.length - 1 && time >= end) {
			end += times[frame][++i];
		}
		images[steps[i] & 0xFF].paint(g, x + dx - hotX, y + dy - hotY);
	}

	/**
	 * With toScreen set, x and y are world units and are scaled to pixels before dx, dy (the
	 * screen offset) are added.
	 */
	public void draw(Graphics g, int dx, int dy, boolean toScreen) {
		if (toScreen) {
			dx += Level.toScreenX(x) - x;
			dy += Level.toScreenY(y) - y;
		}
		paint(g, dx, dy);
	}

	/**
	 * Draws sheet frame i with the hot spot at x, y. The flag is not used.
	 */
	public void paintFrame(Graphics g, int i, int x, int y, boolean flag) {
		images[i].paint(g, x - hotX, y - hotY);
	}
}
