/*
 * Exercises the game with JUnit through the Play helper. Each test first calls Play.newGame or
 * Play.start, then drives the game with key presses, releases and fixed update steps. It then
 * reads the static state of Game and Actor. The expected numbers match the data MakeData writes,
 * chiefly map 0 and the player's sprite 36.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WorldTest {
    @Test
    public void newGameLoadsMapZeroWithItsObjects() throws Exception {
        Game game = Play.newGame();
        assertEquals(0, Game.currentMap);
        assertEquals(8, Game.fixedObjectCount);
        // These are the positions of map 0's eight objects as MakeData lists them; object 2 is
        // written all zero, hence 0, 0.
        int[][] placed = {{80, 270}, {220, 220}, {0, 0}, {470, 250}, {640, 320}, {820, 240}, {1120, 280}, {1400, 280}};
        for (int i = 0; i < placed.length; i++) {
            assertEquals(i, Game.actorsById[i].id);
            assertEquals(placed[i][0], Game.actorsById[i].posX);
            assertEquals(placed[i][1], Game.actorsById[i].posY);
        }
        assertSame(Actor.player, Game.actorsById[0]);
        // Object 6 is the only object of map 0 written with flag 0x100, and it must be the first
        // entry of the bosses list.
        assertSame(Game.actorsById[6], Game.bosses.get(0));
        assertEquals(1, Game.equipment[0].item.id);
        assertEquals(10, Game.equipment[1].item.id);
        assertEquals(11, Game.equipment[2].item.id);
        assertEquals(15, Game.equipment[3].item.id);
        assertEquals(25, Game.itemCounts[27]);
        assertEquals(Actor.player.maxHp, Actor.player.hp);
        // Painting a fresh game onto a 240 by 320 image only checks that drawing throws nothing.
        game.paint(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void directionKeysWalkAndReleaseStands() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        int startX = player.posX;
        Play.press(Canvas.RIGHT);
        Play.step(5);
        assertTrue(player.posX > startX);
        assertEquals(1, player.getAnimFrame());
        assertFalse(player.hasFlag(1));
        Play.release(Canvas.RIGHT);
        Play.step(2);
        assertEquals(0, player.getAnimFrame());
        // Walking left with key 4 turns flag 1 on, where walking right left it off.
        Play.game.keyPressed(Canvas.KEY_NUM4);
        Play.step(3);
        assertTrue(player.hasFlag(1));
        Play.game.keyReleased(Canvas.KEY_NUM4);
        int startY = player.posY;
        Play.game.keyPressed(Canvas.KEY_NUM8);
        Play.step(3);
        assertTrue(player.posY > startY);
        Play.game.keyReleased(Canvas.KEY_NUM8);
        Play.step(2);
        assertEquals(0, player.getAnimFrame());
    }

    @Test
    public void aHotkeyWhileWalkingReleasesNoArrow() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        Play.press(Canvas.RIGHT);
        Play.step(3);
        Play.tap(Canvas.KEY_STAR);
        // The position is read after the star tap, so walking right must carry on past the hotkey.
        int x = player.posX;
        Play.step(3);
        Play.release(Canvas.RIGHT);
        assertTrue(player.posX > x);
    }

    @Test
    public void boundsBlockedCellsAndBodiesStopThePlayer() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        Play.press(Canvas.UP);
        Play.step(60);
        Play.release(Canvas.UP);
        assertTrue(player.posY >= Game.boundTop);
        assertEquals(player.posY, player.groundY);
        // The rocks fill cells 8 and 9 of rows 13 and 14, from x 192.
        player.posX = 160;
        player.posY = player.groundY = 330;
        Play.press(Canvas.RIGHT);
        Play.step(20);
        Play.release(Canvas.RIGHT);
        assertTrue(player.posX < 192);
        // The NPC's body stands at 220, 220.
        player.posX = 200;
        player.posY = player.groundY = 220;
        Play.press(Canvas.RIGHT);
        Play.step(10);
        Play.release(Canvas.RIGHT);
        assertTrue(player.posX <= 216);
    }

    @Test
    public void cameraFollowsThePlayer() throws Exception {
        Play.newGame();
        Play.press(Canvas.RIGHT);
        Play.step(20);
        Play.release(Canvas.RIGHT);
        Play.step(20);
        // After twenty idle updates, the camera centre, its left edge plus half the view width,
        // may be at most 4 px off the player.
        int centre = Game.cameraX() + Game.viewWidth() / 2;
        assertTrue(Math.abs(centre - Actor.player.posX) <= 4);
    }

    @Test
    public void spawnsFollowTheObjectsAndFreeTheirSlotsWhenDone() throws Exception {
        Play.newGame();
        Actor first = Game.spawn(1, 7, false, Actor.player);
        Actor second = Game.spawn(1, 7, false, Actor.player);
        assertEquals(8, first.id);
        assertEquals(9, second.id);
        // The count is the eight fixed objects plus the two spawns.
        assertEquals(10, Game.actorCount);
        assertTrue(Game.activeCount > 0 && contains(Game.activeActors, Game.activeCount, second));
        first.setFlag(64, true);
        // Flag 64 drops an actor from the active list at once, but its slot is freed only by the
        // next update, as the count after step shows.
        assertFalse(contains(Game.activeActors, Game.activeCount, first));
        second.setFlag(64, true);
        Play.step(1);
        assertEquals(8, Game.actorCount);
    }

    private static boolean contains(Actor[] list, int count, Actor actor) {
        for (int i = 0; i < count; i++) {
            if (list[i] == actor) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tileAtReadsBlockedOpenAndOutside() throws Exception {
        Play.newGame();
        // Column 8, row 13 is a rock cell, so it reads blocked; the +5 keeps the point inside that
        // cell.
        assertEquals(-1, Game.tileAt(8 * 24 + 5, 13 * 24 + 5, 1, false, false));
        // Column 5, row 12 is open road, and its blocked byte is 0.
        assertEquals(0, Game.tileAt(5 * 24, 12 * 24, 1, false, false));
        // Points left of zero or beyond mapWidth read as blocked, -1.
        assertEquals(-1, Game.tileAt(-3, 200, 1, false, false));
        assertEquals(-1, Game.tileAt(Game.mapWidth + 1, 200, 1, false, false));
    }

    @Test
    public void advanceLoopsOrStaysOnTheLastStep() throws Exception {
        Play.start();
        SpriteSet walk = Game.loadSprite(36);
        // Action 1 of the player: frame 1 for 3 updates, then frame 0 for 3.
        int[] anim = {1, 1, 0, 0};
        for (int i = 0; i < 5; i++) {
            assertFalse(walk.advance(anim, true));
        }
        // After five updates the walk is in its second step, showing frame 0.
        assertEquals(0, anim[0]);
        // The sixth update ends the action; with looping it returns true and restarts at step 0,
        // frame 1.
        assertTrue(walk.advance(anim, true));
        assertEquals(0, anim[2]);
        assertEquals(1, anim[0]);
        anim = new int[]{1, 1, 0, 0};
        for (int i = 0; i < 5; i++) {
            walk.advance(anim, false);
        }
        // Without looping, every further update reports the end, and element 2 stays on the last
        // step, 1.
        assertTrue(walk.advance(anim, false));
        assertTrue(walk.advance(anim, false));
        assertEquals(1, anim[2]);
    }

    @Test
    public void keysArePressedHeldAndReleasedPerUpdate() throws Exception {
        Play.newGame();
        Play.game.keyPressed(Canvas.KEY_NUM1);
        Play.step(1);
        // KEY_NUM1 maps to bit 128: it reads pressed only on the first update after the press, and
        // down until the release.
        assertTrue(Game.isKeyPressed(128) && Game.isKeyDown(128));
        Play.step(1);
        assertFalse(Game.isKeyPressed(128));
        assertTrue(Game.isKeyDown(128));
        Play.game.keyReleased(Canvas.KEY_NUM1);
        Play.step(1);
        assertTrue(Game.isKeyReleased(128));
        assertFalse(Game.isKeyDown(128));
        Play.tap(Canvas.KEY_NUM3);
        // A tap within one update shows pressed, down and released together; clearKeys then wipes
        // the held state.
        assertTrue(Game.isKeyPressed(256) && Game.isKeyDown(256) && Game.isKeyReleased(256));
        Game.clearKeys();
        assertFalse(Game.isKeyDown(256));
    }
}
