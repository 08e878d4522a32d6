import javax.microedition.lcdui.Canvas;

/**
 * The canvas GameCanvas draws on. GameCanvas handles the soft-key codes and draws its own soft-key
 * labels, and it reads getWidth() while its fields initialize, so full-screen mode is set here,
 * before any of that.
 */
public abstract class GameCanvasBase extends Canvas {

    protected GameCanvasBase() {
        setFullScreenMode(true);
    }
}
