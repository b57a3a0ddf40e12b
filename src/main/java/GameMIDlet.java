import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the one Game, shows it and runs its thread.
 */
public final class GameMIDlet extends MIDlet {
    private Game game;

    protected final void startApp() {
        if (game == null) {
            game = new Game();
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected final void pauseApp() {
        game.pause();
    }

    protected final void destroyApp(boolean unconditional) {
        game.stop();
    }
}
