import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone (here MicroEmulator) starts. It makes the one GameScreen, which runs the
 * game loop on its own thread; an interruption asks that loop for the pause screen.
 */
public class GameMidlet extends MIDlet
{
    protected void startApp()
    {
        if(GameScreen.instance == null)
            new GameScreen(this);
        else
            GameScreen.display.setCurrent(GameScreen.instance);
    }

    protected void pauseApp()
    {
        GameScreen.request_pause = true;
    }

    /**
     * Keeps the settings (record 0) for the next start. GameScreen calls this itself once its loop
     * ends, outside any try, so it declares no exception.
     */
    public void destroyApp(boolean unconditional)
    {
        if(GameScreen.instance != null)
            GameScreen.instance.saveRecord(0);
    }
}
