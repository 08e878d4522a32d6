import static org.junit.Assert.fail;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's Headless host, as the emulator does, and plays it through
 * GameCanvas.keyPressed and keyReleased with the key codes of the emulator's default device. Each
 * test class runs in a JVM of its own, since the game keeps its state in statics.
 */
abstract class GameDriver {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int STAR = 42;
    static final int POUND = 35;

    interface Condition {
        boolean holds();
    }

    static GameCanvas canvas() {
        return GameMidlet.canvas;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void startMidlet() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        waitFor("the canvas", () -> GameMidlet.canvas != null);
    }

    static void tap(int code) {
        canvas().keyPressed(code);
        sleep(30);
        canvas().keyReleased(code);
    }

    /** Starts the MIDlet, passes the logo and answers the sound prompt with the given key. */
    static void reachTitleMenu(int soundAnswer) {
        startMidlet();
        waitFor("the logo in place", () -> canvas().logoY == 1);
        tap('5');
        waitFor("the sound prompt", () -> canvas().promptText != null);
        tap(soundAnswer);
        waitFor("the title menu", () -> GameCanvas.menuScreen && GameUi.labels != null);
    }

    /** A menu key, sent once the menu is still and held until the menu has taken it. */
    static void menuKey(int code) {
        waitFor("a still menu", () -> GameUi.animCount == 0);
        canvas().keyPressed(code);
        waitFor("the menu to take the key", () -> GameUi.pendingKey == 0);
        canvas().keyReleased(code);
    }

    /** Moves the menu selection onto the entry with this item id and selects it. */
    static void choose(int item) {
        waitFor("item " + item + " in the menu", () -> position(item) >= 0);
        while (GameUi.menuSelect != position(item)) {
            menuKey('8');
        }
        menuKey('5');
    }

    static int position(int item) {
        byte[][] menu = GameUi.menuData;
        if (menu == null) {
            return -1;
        }
        byte[] level = menu[GameUi.menuLevel];
        for (int i = 4; i < level.length; i++) {
            if (level[i] == item) {
                return i - 4;
            }
        }
        return -1;
    }

    /** From the title menu: New game, Start, and a key at the level intro. */
    static void startNewGame() {
        choose(1);
        choose(6);
        passLevelIntro();
    }

    static void passLevelIntro() {
        waitFor("the level intro", () -> GameCanvas.levelIntro && canvas().showingLevelTitle);
        tap('5');
        waitFor("play", () -> GameCanvas.inGame);
    }

    static void pause(int key) {
        tap(key);
        waitFor("the pause menu", () -> GameCanvas.menuOpen && GameUi.menuData != null);
    }

    /** Waits out the game-over screen's first second, then a key opens name entry. */
    static void gameOverToNameEntry() {
        waitFor("game over", () -> canvas().lives <= 0);
        sleep(1100);
        tap('5');
        waitFor("name entry", () -> canvas().enteringName && GameUi.charRows != null);
    }

    static void aim(int cursor) {
        while (canvas().cursor != cursor) {
            int before = canvas().cursor;
            tap(before < cursor ? '6' : '4');
            waitFor("the aim to move", () -> canvas().cursor != before);
        }
    }

    /** The aim position whose shot point lands in each of the four target slots. */
    static final int[] AIM_AT_SLOT = {1, 5, 10, 14};

    /** Aims at the first waiting target and shoots until it is hit or gone; false if none waits. */
    static boolean shootWaitingTarget() {
        GameCanvas game = canvas();
        for (int i = 0; i < 4 && GameCanvas.inGame; i++) {
            int slot = game.targetSlot == null ? -1 : game.targetSlot[i];
            if (slot >= 0 && game.hitState[i] >= 0 && !game.flying[i]) {
                aim(AIM_AT_SLOT[slot]);
                game.keyPressed('5');
                int target = i;
                waitFor("the shot to end", () -> !GameCanvas.inGame || game.hitState == null
                        || game.hitState[target] < 0 || game.power <= 3);
                game.keyReleased('5');
                return true;
            }
        }
        return false;
    }

    /** Waits until a text screen shows and its key loop runs (which starts by dropping keys). */
    static void waitForTextScreen(String what, Condition condition) {
        waitFor(what, () -> GameCanvas.overlayPending && GameUi.textChars != null
                && Math.abs(GameUi.scrollStep) > 1 && condition.holds());
    }

    /** Shoots at the waiting targets until one more point is scored. */
    static void scoreAHit() {
        int score = canvas().score;
        long end = System.currentTimeMillis() + 60000;
        while (canvas().score == score) {
            if (System.currentTimeMillis() > end || !GameCanvas.inGame) {
                fail("no hit scored: score " + score + ", lives " + canvas().lives + ", level "
                        + canvas().level + ", in game " + GameCanvas.inGame);
            }
            if (!shootWaitingTarget()) {
                sleep(20);
            }
        }
    }

    static boolean midletEnded() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet) && !canvas().gameThread.isAlive();
    }
}
