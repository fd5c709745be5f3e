import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas GameScreen draws on, with what the game asks of the phone: its screen
 * size, key codes turned into the game's key bits, media commands by number, vibration and a
 * translucent fill.
 */
public abstract class GameCanvas extends Canvas
{
    public static int screenWidth;
    public static int screenHeight;

    /** Texts are shown as read, with the system fonts; true would upper-case them and load bitmap fonts. */
    public static boolean uppercase;

    /** Names for the %K0 ... %K7 markers: jump, down, left, right, sword, gun, left and right soft key. */
    public static String keyLabels[] = { "2", "8", "4", "6", "5", "0", "left soft key", "right soft key" };

    public GameCanvas()
    {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public void paint(Graphics g)
    {
    }

    protected void hideNotify()
    {
        GameScreen.request_pause = true;
    }

    /**
     * Key bits: 1 up (jump), 2 down, 4 left, 8 right, 16 fire, 32 key 0, 64 left soft key
     * (select), 128 right soft key (back), 256 and 512 the other left and right keys (1 and 3),
     * 32768 the other jump key (#). Unknown keys give 0.
     */
    public int mapKey(int keyCode)
    {
        switch(keyCode)
        {
        case KEY_NUM2: return 1;
        case KEY_NUM8: return 2;
        case KEY_NUM4: return 4;
        case KEY_NUM6: return 8;
        case KEY_NUM5: return 16;
        case KEY_NUM0: return 32;
        case -6: return 64;
        case -7: return 128;
        case KEY_NUM1: return 256;
        case KEY_NUM3: return 512;
        case KEY_POUND: return 32768;
        }
        int gameAction;
        try
        {
            gameAction = getGameAction(keyCode);
        }
        catch(Exception _ex)
        {
            return 0;
        }
        switch(gameAction)
        {
        case UP: return 1;
        case DOWN: return 2;
        case LEFT: return 4;
        case RIGHT: return 8;
        case FIRE: return 16;
        }
        return 0;
    }

    public void vibrate(int ms)
    {
        GameScreen.display.vibrate(ms);
    }

    /** Media commands: 0 make the players, 1 stop the music, 2 restart the looping track (1 when it plays), 7 free every player, 8 the volume. */
    public static int action(int code)
    {
        switch(code)
        {
        case 0:
            GameScreen.initSound();
            break;
        case 1:
            GameScreen.stopMusic();
            break;
        case 2:
            return GameScreen.ensureLoopPlaying() ? 1 : 0;
        case 7:
            GameScreen.releaseAllMedia();
            break;
        case 8:
            return GameScreen.getVolume();
        }
        return 0;
    }

    /** Media commands on sound id arg: 3 play, 4 set the volume to arg, 5 load, 6 free. */
    public static int action(int code, int arg)
    {
        switch(code)
        {
        case 3:
            GameScreen.playSound(arg);
            break;
        case 4:
            GameScreen.setVolume(arg);
            break;
        case 5:
            GameScreen.loadMedia(arg);
            break;
        case 6:
            GameScreen.releaseMedia(arg);
            break;
        }
        return 0;
    }

    /**
     * 0 opens the URL s with the platform, ending the game when the platform needs that first; 1
     * is told the language code of a text table just read, which needs nothing more here.
     */
    public static void action(int code, String s) throws Exception
    {
        if(code == 0 && GameScreen.midlet.platformRequest(s))
            GameScreen.stopRunning();
    }

    /** Fills a rectangle with an ARGB colour whose top byte is the opacity. */
    public static void fillAlphaRect(Graphics g, int argb, int x, int y, int w, int h)
    {
        // A translucent image row drawn once per line: drawImage blends it with what is on
        // screen. (drawRGB here neither blends nor clips; it writes the pixels as they are.)
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = right - x;
        h = bottom - y;
        if(w <= 0 || h <= 0)
            return;
        int row[] = new int[w];
        for(int i = 0; i < w; i++)
            row[i] = argb;
        Image line = Image.createRGBImage(row, w, 1, true);
        for(int j = 0; j < h; j++)
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
    }
}
