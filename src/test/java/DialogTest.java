/*
 * Checks talks, menus and scripts through whole games driven by Play. Scripts are arrays of short
 * rows whose first value picks an operation, and a row of -1 ends the script. npcWithScript puts a
 * test script into Game.scripts[0], the script of object 1, and parks the player at x 150, just
 * outside the object's box; walkIn moves him to 190 and runs one update so the script starts.
 * Tests then answer dialogs with Play.fire and down and check Game.scriptVars, the current dialog
 * and the script's step.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DialogTest {
    /**
     * A new game with the NPC's script (object 1) replaced, the player just outside its box.
     */
    static Actor npcWithScript(short[][] script) throws Exception {
        Play.newGame();
        Game.scripts[0] = script;
        // At x 150 the player is outside object 1's box, so the new script does not start until
        // walkIn.
        Actor.player.posX = 150;
        Actor.player.posY = Actor.player.groundY = 220;
        return Game.actorsById[1];
    }

    static void walkIn() {
        Actor.player.posX = 190;
        Play.step(1);
    }

    static void down() {
        // Taps the key code for DOWN, which moves a dialog's selection one option down.
        Play.tap(Play.game.getKeyCode(Canvas.DOWN));
    }

    @Test
    public void theNpcOffersItsMenuAndTalksWithItsPortrait() throws Exception {
        Play.newGame();
        Actor npc = Game.actorsById[1];
        Actor.player.posX = 190;
        Actor.player.posY = Actor.player.groundY = 220;
        Play.step(1);
        Dialog menu = Play.game.currentDialog();
        // Walking into the object opens a seven-option menu titled with texts[1]; firing picks the
        // first option, a talk titled with texts[0].
        assertEquals(Game.texts[1], menu.title);
        assertEquals(7, menu.options.length);
        Play.fire();
        Play.step(1);
        Dialog talk = Play.game.currentDialog();
        assertEquals(Game.texts[0], talk.title);
        assertSame(npc, Actor.speaker);
        assertSame(Game.leadActor, talk.portrait);
        Play.fire();
        assertNull(Play.game.currentDialog());
        assertNull(Actor.speaker);
        // Two more updates after the talk closes let the object's script finish.
        Play.step(2);
        assertFalse(npc.scriptRunning);
    }

    @Test
    public void afterADialogThePlayerStandsAndAPauseUnderItEnds() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        player.posX = 150;
        player.posY = player.groundY = 220;
        Play.press(Canvas.RIGHT);
        // Walking right into the object opens a dialog; the loop stops on the first update that
        // shows one.
        for (int i = 0; i < 20 && Play.game.currentDialog() == null; i++) {
            Play.step(1);
        }
        Play.release(Canvas.RIGHT);
        Play.step(1);
        Play.pauseApp();
        // UP and fire answer the pause menu; afterwards the player must stand still and the game
        // must not be paused, yet still walk when LEFT is pressed.
        Play.tap(Play.game.getKeyCode(Canvas.UP));
        Play.fire();
        int x = player.posX;
        Play.step(10);
        assertEquals(x, player.posX);
        assertFalse(Play.game.paused);
        Play.press(Canvas.LEFT);
        Play.step(3);
        Play.release(Canvas.LEFT);
        assertTrue(player.posX < x);
    }

    @Test
    public void anArrowHeldThroughATalkOrPressedAgainAfterAPauseWalksOnAndOneLetGoWhileHiddenStops() throws Exception {
        // The script only opens one talk, so after it closes the held arrow must keep the player
        // walking.
        npcWithScript(new short[][]{{11, 0, 8, 0, 0}, {-1}});
        Actor player = Actor.player;
        Play.press(Canvas.RIGHT);
        for (int i = 0; i < 20 && Play.game.currentDialog() == null; i++) {
            Play.step(1);
        }
        Play.fire();
        int x = player.posX;
        Play.step(3);
        assertTrue(player.posX > x);
        // Let go while hidden, the release never reaches the game.
        Play.pauseApp();
        Play.startApp();
        // After the resume a menu is up, and tap(-7) closes it.
        assertEquals(Dialog.MENU, Play.game.currentDialog().kind);
        Play.tap(-7);
        x = player.posX;
        Play.step(5);
        assertEquals(x, player.posX);
        // Pressed again after the resume, the emulator sends a repeat: he walks on.
        Play.press(Canvas.LEFT);
        Play.step(2);
        Play.pauseApp();
        Play.startApp();
        Play.game.keyRepeated(Play.game.getKeyCode(Canvas.LEFT));
        Play.tap(-7);
        x = player.posX;
        Play.step(3);
        Play.release(Canvas.LEFT);
        assertTrue(player.posX < x);
    }

    @Test
    public void aPoseSetAfterATalkStays() throws Exception {
        // Row 34 sets the player's pose after the talk; three updates later frame 1 must still
        // show.
        npcWithScript(new short[][]{{11, 0, 8, 0, 0}, {34, 0, 1}, {-1}});
        walkIn();
        Play.fire();
        Play.step(3);
        assertEquals(1, Actor.player.getAnimFrame());
    }

    @Test
    public void aScriptTalksAsksAndBranchesOnTheAnswer() throws Exception {
        // After the opening talk, row 13 asks a two-option question and row 3 branches on var 20;
        // choosing the second option must leave var 20 at 0 and var 21 at 2.
        npcWithScript(new short[][]{{11, 0, 8, 0, 0}, {13, 20}, {3, 20, 4, 0, 1, 0, 4}, {2, 21, 0, 0, 1}, {4, 5},
                {2, 21, 0, 0, 2}, {-1}});
        walkIn();
        // The first dialog is the talk, which has no options.
        assertNull(Play.game.currentDialog().options);
        Play.fire();
        Play.step(1);
        assertEquals(2, Play.game.currentDialog().options.length);
        down();
        Play.fire();
        Play.step(1);
        assertEquals(0, Game.scriptVars[20]);
        assertEquals(2, Game.scriptVars[21]);
    }

    @Test
    public void eachDialogOpWaitsAndResumes() throws Exception {
        // Rows in order: a portrait talk with texts[8] as its second line, a one-option prompt, a
        // three-option choice stored in var 24, op 69, op 0 with 2, another talk and a write of 9
        // to var 25.
        Actor npc = npcWithScript(new short[][]{{24, 4, 8, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0}, {25, 11, 0, 0},
                {15, 2, 3, 4, -1, -1, -1, 24}, {69, 0}, {0, 2}, {11, -1, 8, 0, 0}, {2, 25, 0, 0, 9}, {-1}});
        // Object 2 runs op 26 on every update once its flag 8 is off.
        Game.scripts[1] = new short[][]{{26}, {-1}};
        walkIn();
        Dialog portrait = Play.game.currentDialog();
        assertEquals(4, portrait.portrait.spriteType);
        assertEquals(Game.texts[8], portrait.lines[1]);
        Play.fire();
        Play.step(1);
        assertEquals(1, Play.game.currentDialog().options.length);
        Play.fire();
        Play.step(1);
        assertEquals(3, Play.game.currentDialog().options.length);
        down();
        Play.fire();
        Play.step(1);
        assertEquals(1, Game.scriptVars[24]);
        // Op 0 with 2 waits through its calls seeing 0 and 1, the banner's box showing meanwhile;
        // the talk that follows is closed in the same update by object 2's op 26.
        Play.step(1);
        assertNull(Play.game.currentDialog());
        // The script stops at step 4 until object 2's flag 8 is cleared, then reaches step 6 and
        // finally writes var 25.
        assertEquals(4, npc.scriptStep);
        assertEquals(0x182038, Play.pixel(2, 30));
        Game.actorsById[2].setFlag(8, false);
        Play.step(1);
        assertNull(Play.game.currentDialog());
        assertEquals(6, npc.scriptStep);
        Play.step(1);
        assertEquals(9, Game.scriptVars[25]);
    }

    @Test
    public void aMenuWithHolesReturnsSlotNumbers() throws Exception {
        // The -1 entries are holes, so three options show with texts[3] selected; moving down once
        // stores 5 in var 26, a slot number rather than the option's position.
        npcWithScript(new short[][]{{17, 26, 2, 1, 2, -1, 3, -1, -1, 4, -1, -1, -1, -1, 0}, {-1}});
        walkIn();
        Dialog menu = Play.game.currentDialog();
        assertEquals(3, menu.options.length);
        assertEquals(Game.texts[3], menu.options[menu.selected]);
        down();
        Play.fire();
        assertEquals(5, Game.scriptVars[26]);
    }

    @Test
    public void thePromptOfAVariableOfMinusOneWritesNothing() throws Exception {
        npcWithScript(new short[][]{{62, 28, 1, 1}, {-1}});
        // The variables are copied before the prompt so the check after firing can prove none
        // changed.
        short[] before = (short[]) Game.scriptVars.clone();
        walkIn();
        assertEquals(1, Play.game.currentDialog().options.length);
        Play.fire();
        assertArrayEquals(before, Game.scriptVars);
        // Items 27 and 28 together must count 26 after the prompt.
        assertEquals(26, Game.itemCounts[28] + Game.itemCounts[27]);
    }

    @Test
    public void aCalledScriptReturnsAfterTheCall() throws Exception {
        // Row 10 runs script 2, which writes 5 to var 23; only after it returns does the caller
        // write 7 to var 22.
        Actor npc = npcWithScript(new short[][]{{10, 2}, {2, 22, 0, 0, 7}, {-1}});
        Game.scripts[1] = new short[][]{{2, 23, 0, 0, 5}, {-1}};
        walkIn();
        Play.step(3);
        assertEquals(5, Game.scriptVars[23]);
        assertEquals(7, Game.scriptVars[22]);
        assertFalse(npc.scriptRunning);
        // Once both scripts end, the object has stopped running and its call stack is empty.
        assertTrue(npc.scriptStack.empty());
    }
}
