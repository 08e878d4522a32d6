import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the one GameCanvas, whose own thread then runs the game,
 * and ends itself through quit when the game is over.
 */
public final class GameMidlet extends MIDlet {

    static GameMidlet instance;
    static GameCanvas canvas;
    /**
     * Handed to SoundPlayer.init, which reads the sound resources through it.
     */
    static MIDlet context;

    public GameMidlet() {
        instance = this;
        context = this;
    }

    /**
     * The host calls this again when the MIDlet resumes, but GameCanvas.startApp starts the game
     * thread and may run only once, so the canvas is created and started on the first call alone.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.startApp();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SoundPlayer.stop();
    }

    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
