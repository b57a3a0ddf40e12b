import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in-process, headless, stops its thread and drives the one Game
 * update by update.
 */
final class Play {
    static Game game;

    static Game start() throws Exception {
        if (game == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            game = Game.instance();
            game.stop();
            Thread.sleep(300);
        }
        return game;
    }

    /**
     * From the title, fire starts a new game; updates run until map 0 is loaded.
     */
    static Game newGame() throws Exception {
        start();
        Game.clearKeys();
        game.setScreen(4, 0, null);
        step(10);
        fire();
        step(20);
        return game;
    }

    static void step(int updates) {
        for (int i = 0; i < updates; i++) {
            game.update();
        }
    }

    /**
     * The colour at (x, y) of the game painted at the canvas's size.
     */
    static int pixel(int x, int y) {
        Image image = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * The MIDlet paused as the emulator pauses it when its window is hidden.
     */
    static void pauseApp() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    /**
     * The MIDlet started again as when its window shows, its thread then stopped.
     */
    static void startApp() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
        game.stop();
        Thread.sleep(300);
    }

    /**
     * A tap of fire.
     */
    static void fire() {
        tap(game.getKeyCode(Game.FIRE));
    }

    static void press(int gameAction) {
        game.keyPressed(game.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        game.keyReleased(game.getKeyCode(gameAction));
    }

    /**
     * A press and release between two updates, as a quick tap gives.
     */
    static void tap(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        step(1);
    }
}
