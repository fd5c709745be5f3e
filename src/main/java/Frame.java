/*
 * Wraps an Image as a drawable frame: a source region plus a Sprite transform, loaded from bytes,
 * a resource id or a resource name, or derived from another frame. Derived frames share the
 * parent's Image and only change the region or transform. paint uses drawRegion whenever a region
 * or transform applies, and plain drawImage otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Frame {

	private Image image;
	private int transform = Sprite.TRANS_NONE;
	private int regionX;
	private int regionY;
	public short width;
	public short height;

	public boolean transformed;

	public Frame(byte[] data) throws Exception {
		loadImage(data);
	}

	public Frame(int c) throws Exception {
		loadImage(GameScreen.getResourceData(c));
	}

	public Frame(String c) throws Exception {
		loadImage(GameScreen.getResourceByName(c));
	}

	/**
	 * width and height hold the displayed size, so axis-swapping transforms (values 4 to 7)
	 * exchange them.
	 */
	public Frame(Frame frame, int t) {
		image = frame.image;
		transform = t;
		regionX = frame.regionX;
		regionY = frame.regionY;

		transformed = frame.transformed;
		// transforms from TRANS_MIRROR_ROT270 upwards swap width and height
		if (t >= Sprite.TRANS_MIRROR_ROT270) {
			width = frame.height;
			height = frame.width;
		} else {
			width = frame.width;
			height = frame.height;
		}
	}

	private void loadImage(byte[] input) throws Exception {
		try {
			image = Image.createImage(input, 0, input.length);
			width = (short) image.getWidth();
			height = (short) image.getHeight();
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Offsets add to the parent's region, so nested cuts stay relative to the full image;
	 * transform stays TRANS_NONE.
	 */
	public Frame(Frame frame, int dx, int dy, int dw, int dh) {
		width = (short) dw;
		height = (short) dh;
		image = frame.image;
		regionX = frame.regionX + dx;
		regionY = frame.regionY + dy;

		if (regionX != 0 || regionY != 0 || width != frame.width || height != frame.height) {
			transformed = true;
		}
	}

	public final Frame[] splitColumns(int columns) {
		return splitGrid(width / columns, height);
	}

	/**
	 * Cells fill row by row and leftover pixels are dropped: width 100 split into 3 columns gives
	 * w 33, 3 cells, and the last pixel column is unused. A zero w or h throws
	 * ArithmeticException.
	 */
	private Frame[] splitGrid(int w, int h) {
		int columns = width / w;
		int rows = height / h;
		Frame[] result = new Frame[rows * columns];

		for (int i = 0, y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				result[i++] = new Frame(this, x * w, y * h, w, h);
			}
		}

		return result;
	}

	public final void paint(Graphics g, int x, int y, int anchor) {
		if (transformed || transform != Sprite.TRANS_NONE) {
			if (transform >= Sprite.TRANS_MIRROR_ROT270) {
				// drawRegion takes the source size, so the swapped displayed size is swapped back.
				g.drawRegion(image, regionX, regionY, height, width, transform, x, y, anchor);
			} else {
				g.drawRegion(image, regionX, regionY, width, height, transform, x, y, anchor);
			}
		} else {
			g.drawImage(image, x, y, anchor);
		}
	}

	public final void paint(Graphics g, int x, int y) {
		if (transformed || transform != Sprite.TRANS_NONE) {
			if (transform >= Sprite.TRANS_MIRROR_ROT270) {
				g.drawRegion(image, regionX, regionY, height, width, transform, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawRegion(image, regionX, regionY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			// In MIDP an anchor of 0 means TOP | LEFT, matching the other branches.
			g.drawImage(image, x, y, 0);
		}
	}
}
