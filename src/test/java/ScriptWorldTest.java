/*
 * Runs script ops through NPC scripts that DialogTest.npcWithScript installs and DialogTest.walkIn
 * enters. The tests check map changes, cutscenes, spawning, tiles, the fade and the HUD, and
 * isometric collisions. Each test reads Game's static state, or pixels from Play.pixel, after a
 * set number of updates. A map change gives Actor.player a new object that keeps level, hp and at
 * least the mp.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScriptWorldTest {
    @Test
    public void theGatesChangeMapKeepingThePlayer() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        player.level = 3;
        player.hp = 321;
        player.mp = 45;
        // This point on map 0 is the gate. Thirty updates move the game to map 1, with the player
        // at (224, 128).
        player.posX = 1380;
        player.posY = player.groundY = 280;
        Play.step(30);
        assertEquals(1, Game.currentMap);
        assertTrue(Game.isometric);
        Actor arrived = Actor.player;
        assertNotSame(player, arrived);
        assertEquals(224, arrived.posX);
        assertEquals(128, arrived.posY);
        assertFalse(arrived.hasFlag(1));
        assertEquals(3, arrived.level);
        assertEquals(321, arrived.hp);
        assertTrue(arrived.mp >= 45);
        // x 160 on map 1 leads back to map 0, and the fade starts within two updates.
        arrived.posX = 160;
        // Hidden during the fade, the game comes back to the next map with its menu open and its
        // world still.
        Play.step(2);
        // Pausing and restarting the MIDlet mid-fade reopens the game behind the menu, paused.
        Play.pauseApp();
        Play.startApp();
        Play.step(30);
        assertEquals(0, Game.currentMap);
        assertEquals(Dialog.MENU, Play.game.currentDialog().kind);
        assertTrue(Play.game.paused);
        // The right soft key closes the menu. The player stands at map 0's entry, (1330, 270).
        Play.tap(-7);
        assertFalse(Play.game.paused);
        assertEquals(1330, Actor.player.posX);
        assertEquals(270, Actor.player.posY);
        assertTrue(Actor.player.hasFlag(1));
    }

    @Test
    public void theSameMapReturnsThePlayerToTheEntry() throws Exception {
        // With -1 coordinates, op 50 to the current map puts the player back at its entry, x 1330.
        // The second call gives 500 and 300, and the player lands there.
        DialogTest.npcWithScript(new short[][]{{50, 1, 0, 0, 1, -1, -1, 1}, {-1}});
        DialogTest.walkIn();
        Play.step(2);
        assertEquals(0, Game.currentMap);
        assertEquals(1330, Actor.player.posX);
        assertTrue(Actor.player.hasFlag(1));
        DialogTest.npcWithScript(new short[][]{{50, 1, 0, -1, 0, 500, 300, 0}, {-1}});
        DialogTest.walkIn();
        Play.step(2);
        assertEquals(500, Actor.player.posX);
        assertEquals(300, Actor.player.posY);
    }

    @Test
    public void highMapIdsGoToTheTitleAndOp21ToTheEnding() throws Exception {
        // A map id of 5 leads to the title, which holds no actors. Fire then starts a new game
        // with 8 actors on map 0.
        DialogTest.npcWithScript(new short[][]{{50, 1, 0, 5, 0, -1, -1, 0}, {-1}});
        DialogTest.walkIn();
        assertEquals(0, Game.actorCount);
        Play.step(2);
        Play.fire();
        Play.step(20);
        assertEquals(0, Game.currentMap);
        assertEquals(8, Game.actorCount);
        // Op 21 leads to the ending.
        DialogTest.npcWithScript(new short[][]{{21}, {-1}});
        DialogTest.walkIn();
        // Hidden during the fade, no menu opens, there or in the next game.
        Play.step(2);
        Play.pauseApp();
        Play.startApp();
        Play.step(18);
        Actor player = Actor.player;
        // The ending: no map behind it, and fire there goes to the title, which starts no game.
        assertEquals(0, Play.pixel(2, 30));
        Play.fire();
        Play.step(20);
        // The first fire only reaches the title, so the player object is unchanged. The second
        // fire starts a new game.
        assertSame(player, Actor.player);
        Play.fire();
        Play.step(20);
        assertNotSame(player, Actor.player);
        assertNull(Play.game.currentDialog());
    }

    @Test
    public void cutscenesLockInputUntilOp74OrTheirEndAndTheScriptGoesOn() throws Exception {
        Actor npc = DialogTest.npcWithScript(new short[][]{{44}, {52, 3, 0}, {0, 3}, {74}, {0, 3}, {49}, {48}, {45},
                {2, 30, 0, 0, 1}, {-1}});
        Game.scripts[1] = new short[][]{{22, 1}, {-1}};
        Actor player = Actor.player;
        DialogTest.walkIn();
        // Op 52 fixes the camera on actor 3: cameraX is its x minus half the view width.
        assertTrue(Game.cutscene && Game.inputLocked && Game.cameraLocked);
        assertEquals(Game.actorsById[3].posX - Game.viewWidth() / 2, Game.cameraX());
        Play.press(Canvas.FIRE);
        // Fire is held, but input is locked, so the player's animState stays 0 until op 74 unlocks
        // it.
        Play.step(2);
        assertEquals(0, player.animState);
        Play.step(3);
        assertFalse(Game.inputLocked);
        assertEquals(9, player.animState);
        Play.release(Canvas.FIRE);
        Play.step(20);
        assertFalse(Game.cutscene || Game.inputLocked || Game.cameraLocked);
        assertEquals(1, Game.scriptVars[30]);
        assertFalse(npc.scriptRunning);
        // Once the cutscene ends, the camera follows the player again, staying within 60 of
        // centred.
        Play.press(Canvas.RIGHT);
        int x = player.posX;
        Play.step(3);
        Play.release(Canvas.RIGHT);
        assertTrue(player.posX > x);
        assertTrue(Math.abs(Game.cameraX() + Game.viewWidth() / 2 - player.posX) < 60);
        // Clearing flag 8 on actor 2 runs scripts[1], and within two updates the game is in a
        // cutscene again.
        Game.actorsById[2].setFlag(8, false);
        Play.step(2);
        assertTrue(Game.cutscene);
    }

    @Test
    public void aScriptsPressIsATapForThePlayerAndNotForALaterTalk() throws Exception {
        // The press from op 1 with 4 acts as one tap for the player, giving animState 9.
        DialogTest.npcWithScript(new short[][]{{1, 4, 0}, {-1}});
        DialogTest.walkIn();
        Play.step(2);
        assertEquals(9, Actor.player.animState);
        // A one-update press moves the player nowhere over five updates.
        DialogTest.npcWithScript(new short[][]{{1, 1, 0}, {-1}});
        DialogTest.walkIn();
        int x = Actor.player.posX;
        Play.step(5);
        assertEquals(x, Actor.player.posX);
        // The press from op 1 is not taken as the fire that would close op 11's dialog, so the
        // dialog stays open.
        DialogTest.npcWithScript(new short[][]{{1, 4, 0}, {11, 0, 8, 0, 0}, {-1}});
        DialogTest.walkIn();
        Play.step(2);
        assertNotNull(Play.game.currentDialog());
    }

    @Test
    public void aFinishedCutsceneLeavesTheNextOneAlone() throws Exception {
        DialogTest.npcWithScript(new short[][]{{44}, {45}, {-1}});
        // The first script's op 45 has already ended its cutscene, so this one, started by
        // clearing flag 8, keeps its own locks.
        Game.scripts[1] = new short[][]{{44}, {52, 3, 0}, {0, 20}, {-1}};
        DialogTest.walkIn();
        Play.step(1);
        assertFalse(Game.cutscene);
        Game.actorsById[2].setFlag(8, false);
        Play.step(5);
        assertTrue(Game.cutscene && Game.inputLocked && Game.cameraLocked);
    }

    @Test
    public void op38NamesTheNewestSpawnThoughALowerSlotFreed() throws Exception {
        // Op 38 stores the latest spawn's id in var 1, even after a lower slot was freed between
        // the two spawns.
        DialogTest.npcWithScript(new short[][]{{77, 0, 0, 0}, {37, -1, 48, 700, 260}, {77, 0, 0, 1},
                {37, -1, 46, 600, 260}, {38}, {-1}});
        DialogTest.walkIn();
        Play.step(60);
        assertEquals(46, Game.actorsById[Game.scriptVars[1]].spriteType);
    }

    @Test
    public void effectsSpawnedOnAndOnKeepTheIdsSmall() throws Exception {
        // The spawn loop runs for 300 updates. Freed slots are reused and ids compacted, so every
        // slot i holds the actor whose id is i.
        DialogTest.npcWithScript(new short[][]{{77, 0, 0, 0}, {38}, {0, 1}, {4, -1}, {-1}});
        DialogTest.walkIn();
        Play.step(300);
        assertTrue(Game.scriptVars[1] < 40 && Game.actorCount < 40);
        for (int i = 0; i < Game.actorCount; i++) {
            assertEquals(i, Game.actorsById[i].id);
        }
    }

    @Test
    public void fadeHudTilesAndTriggeredScripts() throws Exception {
        // Index 12 * 60 + 2 and the point (2 * 24 + 1, 12 * 24 + 1) both name column 2, row 12, as
        // setTile and tileAt are used here.
        DialogTest.npcWithScript(new short[][]{{55, 0}, {43, 12 * 60 + 2, -1}, {0, 1}, {58, 1, 1}, {-1}});
        Game.scripts[1] = new short[][]{{22, 1}, {-1}};
        assertEquals(0, Game.tileAt(2 * 24 + 1, 12 * 24 + 1, 1, false, false));
        // The HUD's hp bar is drawn in this colour at (5, 5) before the scene.
        assertEquals(0xe03030, Play.pixel(5, 5));
        Game.actorsById[2].setFlag(8, false);
        Play.step(2);
        Game.actorsById[2].setFlag(8, true);
        assertEquals(-1, Game.tileAt(2 * 24 + 1, 12 * 24 + 1, 1, false, false));
        // The HUD's hp bar is gone; then the fade blacks out the view.
        assertTrue(Play.pixel(5, 5) != 0xe03030);
        assertTrue(Play.pixel(80, 100) != 0);
        Play.step(1);
        assertEquals(0, Play.pixel(80, 100));
        Game.setTile(12 * 60 + 2, 0);
        assertEquals(0, Game.tileAt(2 * 24 + 1, 12 * 24 + 1, 1, false, false));
    }

    @Test
    public void actorOpsMoveSpawnFlagAnimateHealAndTest() throws Exception {
        Actor npc = DialogTest.npcWithScript(new short[][]{{35, 3, 600, 300}, {36, 3, 0, 1}, {39, 3, 0, 40},
                {34, 5, 1}, {37, -1, 48, 700, 260}, {38}, {70, 0, 41}, {75}, {76, 6}, {32, 4, 0}, {53, 4, 42},
                {33, 4}, {53, 4, 43}, {54, 44}, {66, 9, 1}, {67, 6, 9, 1}, {65, 3, 0}, {40, 5, 1, 10, 860, 240, 1},
                {40, 5, 1, 10, 865, 240, 1}, {40, 5, 1, 1, 868, 243, 1}, {77, 1, 1, 1}, {41, 4, 1}, {2, 45, 0, 0, 1}, {-1}});
        Actor player = Actor.player;
        player.hp = player.maxHp / 2;
        // At hp 1, the heal to full on actor 6 is plain to see.
        Game.actorsById[6].hp = 1;
        DialogTest.walkIn();
        Actor enemy = Game.actorsById[3];
        assertEquals(600, enemy.posX);
        assertEquals(300, enemy.posY);
        assertEquals(1, Game.scriptVars[40]);
        assertEquals(1, Game.actorsById[5].getAnimFrame());
        Actor spawned = Game.actorsById[Game.scriptVars[1]];
        assertEquals(48, spawned.spriteType);
        assertEquals(700, spawned.posX);
        assertEquals(50, Game.scriptVars[41]);
        assertEquals(player.maxHp, player.hp);
        assertEquals(Game.actorsById[6].maxHp, Game.actorsById[6].hp);
        assertEquals(0, Game.scriptVars[42]);
        assertEquals(0, Game.scriptVars[43]);
        assertEquals(0, Game.scriptVars[44]);
        Play.step(1);
        assertEquals(9, player.animState);
        assertEquals(9, Game.actorsById[6].animState);
        assertTrue(Game.actorsById[5].moving);
        // The script's last op sets var 45, so the loop waits for the end of the walks.
        for (int i = 0; i < 60 && Game.scriptVars[45] == 0; i++) {
            Play.step(1);
        }
        // A gap under the speed, and a diagonal at speed 1, are still closed.
        assertEquals(868, Game.actorsById[5].posX);
        assertEquals(243, Game.actorsById[5].posY);
        assertEquals(1, Game.scriptVars[45]);
        assertFalse(npc.scriptRunning);
    }

    @Test
    public void theMarkerMeetsTheGoal() throws Exception {
        // Op 60 writes 1 into var 46 while the marker is at the goal (1400, 280), and 0 into var
        // 47 once it is moved to (0, 0).
        DialogTest.npcWithScript(new short[][]{{61, 1400, 280}, {60, 46}, {61, 0, 0}, {60, 47}, {-1}});
        DialogTest.walkIn();
        assertEquals(1, Game.scriptVars[46]);
        assertEquals(0, Game.scriptVars[47]);
    }

    @Test
    public void aMapIsEnteredWithTheCameraOnThePlayerAndIsometricCellsAndBodiesCollide() throws Exception {
        DialogTest.npcWithScript(new short[][]{{52, 3, 0}, {50, 1, 0, 1, 0, -1, -1, 0}, {-1}});
        DialogTest.walkIn();
        for (int i = 0; i < 30 && Game.currentMap != 1; i++) {
            Play.step(1);
        }
        // On entering map 1, the camera is centred on the player.
        assertEquals(Actor.player.posX, Game.cameraX() + Game.viewWidth() / 2);
        Play.step(1);
        assertTrue(Game.isometric);
        assertFalse(Game.cameraLocked);
        // Cell (c, r) is the diamond around (384 + (c - r) * 32, (c + r + 1) * 16): (4, 8) is a rock.
        assertEquals(-1, Game.tileAt(384 - 4 * 32, 13 * 16, 1, true, false));
        assertEquals(0, Game.tileAt(384, 13 * 16, 1, true, false));
        assertEquals(-1, Game.tileAt(20, 20, 1, true, false));
        Actor player = Actor.player;
        Actor enemy = Game.actorsById[4];
        // Flag 8 on actor 4 is set before the approach. Walking right for 12 updates from 40 to
        // its left leaves the player short of its x.
        enemy.setFlag(8, true);
        player.posX = enemy.posX - 40;
        player.posY = player.groundY = enemy.posY;
        Play.press(Canvas.RIGHT);
        Play.step(12);
        Play.release(Canvas.RIGHT);
        assertTrue(player.posX < enemy.posX);
    }
}
