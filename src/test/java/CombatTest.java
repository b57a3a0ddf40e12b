/*
 * Drives whole games through Play to check combat: hits and combos, enemy behaviour, death and the
 * return to the title, boss bullets and the boss bar, loot and experience, levelling and the combo
 * timer. Most tests start a fresh game with Play.newGame, move actors by setting posX, posY and
 * groundY directly, then call Play.step to run updates and inspect Game and Actor state. The
 * spawned helper finds actors created during play by their sprite type, searching only from an
 * index past the fixed ones. Tests rely on shared static state in Game, so each one first resets
 * it with a new game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CombatTest {
    /**
     * Puts the player just left of enemy 3 (table B, at 470, 250), facing it.
     */
    private static Actor faceFirstEnemy() throws Exception {
        // A new game comes first so that Actor.player and Game.actorsById hold the fresh objects
        // this setup then moves.
        Play.newGame();
        Actor player = Actor.player;
        player.posX = 440;
        player.posY = player.groundY = 250;
        return Game.actorsById[3];
    }

    /**
     * Returns the first non-null actor with the given sprite type at an index of at least from, or
     * null when none exists, so passing Game.fixedObjectCount or an owner's id plus one skips the
     * actors that were there before.
     */
    private static Actor spawned(int type, int from) {
        for (int i = from; i < Game.actorCount; i++) {
            if (Game.actorsById[i] != null && Game.actorsById[i].spriteType == type) {
                return Game.actorsById[i];
            }
        }
        return null;
    }

    @Test
    public void fireRunsTheComboAndHurtsTheEnemy() throws Exception {
        Actor enemy = faceFirstEnemy();
        // The huge hp keeps the enemy alive through all 120 updates so the whole combo can play
        // out.
        enemy.hp = enemy.maxHp = 1000000;
        // Every hit is a critical, a third stronger.
        Game.critical = 1000;
        Play.press(Canvas.FIRE);
        String states = "";
        int damage = -1;
        boolean staggered = false;
        for (int i = 0; i < 120; i++) {
            int before = enemy.hp;
            Play.step(1);
            states += "," + Actor.player.animState;
            // Any of these enemy states counts as a stagger for this test.
            staggered |= enemy.animState >= 15 || enemy.animState == 3 || enemy.animState == 5;
            // Only the first hit that lowers hp is checked: it must leave a number actor whose hp
            // equals the damage, plus an actor of type 1, and a running combo.
            if (damage < 0 && enemy.hp < before) {
                damage = before - enemy.hp;
                Actor number = spawned(2, Game.fixedObjectCount);
                assertEquals(damage, number.hp);
                assertTrue(number.targeted);
                assertNotNull(spawned(1, Game.fixedObjectCount));
                assertTrue(Game.combo > 0);
            }
        }
        Play.release(Canvas.FIRE);
        // The player's states must pass through 9, 10, 11, 12, 13 and then 14 in order, each held
        // for one update or more.
        assertTrue(states, states.matches(".*,9(,9)*,10(,10)*,11(,11)*,12(,12)*,13(,13)*,14.*"));
        int power = Game.attackPower;
        // Damage must lie within ten percent of attack power, raised by a third for the critical:
        // with power 100 that is (100 - 10) * 4 / 3 = 120 up to (100 + 10) * 4 / 3 = 146.
        assertTrue(damage >= (power - power / 10) * 4 / 3 && damage <= (power + power / 10) * 4 / 3);
        assertTrue(staggered);
    }

    @Test
    public void enemyWaitsApproachesAttacksAndGoesHome() throws Exception {
        Actor enemy = faceFirstEnemy();
        Actor player = Actor.player;
        // At x 80 the player is far enough away that the enemy stays on its spot for 40 updates.
        player.posX = 80;
        Play.step(40);
        assertEquals(470, enemy.posX);
        // Moving closer makes the enemy approach; the loop stops at the first hp the player loses,
        // or after 600 updates.
        player.posX = 300;
        int hp = player.hp;
        boolean attacked = false;
        for (int i = 0; i < 600 && player.hp == hp; i++) {
            Play.step(1);
            attacked |= enemy.animState >= 9 && enemy.animState <= 14;
        }
        assertTrue(enemy.posX < 470);
        assertTrue(attacked && player.hp < hp);
        // Sending the player far off lets the enemy walk back to within 16 of its start.
        player.posX = 30;
        player.posY = player.groundY = 360;
        Play.step(400);
        assertTrue(Math.abs(enemy.posX - 470) < 16 && Math.abs(enemy.posY - 250) < 16);
    }

    @Test
    public void playerDiesIntoGameOverAndFireGoesToTheTitle() throws Exception {
        Actor enemy = faceFirstEnemy();
        Actor player = Actor.player;
        Game.itemCounts[27] = 0;
        // With one hp left and no count of item 27, the enemy's next hit ends the game.
        player.hp = 1;
        for (int i = 0; i < 1500 && !Game.gameOver; i++) {
            Play.step(1);
        }
        assertTrue(Game.gameOver);
        assertEquals(0, player.hp);
        // The pixel colour checked here is the one the game-over screen is expected to show at the
        // left edge.
        assertEquals(0x182038, Play.pixel(2, Play.game.getHeight() / 2));
        // Back from a pause no menu opens, and fire goes on as at game over. Right held at the pause
        // and let go while hidden walks no one in the next game.
        Play.press(Game.RIGHT);
        Play.pauseApp();
        Play.startApp();
        assertNull(Play.game.currentDialog());
        Play.fire();
        Play.step(20);
        // The title: no map behind it, and the next fire starts the new game.
        assertEquals(0, Play.pixel(2, 30));
        assertSame(player, Actor.player);
        Play.fire();
        Play.step(20);
        assertFalse(Game.gameOver);
        assertNotSame(player, Actor.player);
        int x = Actor.player.posX;
        Play.step(5);
        assertEquals(x, Actor.player.posX);
    }

    @Test
    public void eachBossFiresItsOwnBullets() throws Exception {
        Play.newGame();
        // Each row is boss sprite type, the action forced on it, and the sprite type of the bullet
        // that action must fire; type 42 has two bullet types for action 9, so both rows are
        // checked.
        int[][] expected = {{39, 9, 83}, {39, 10, 85}, {39, 11, 84}, {40, 9, 81}, {40, 10, 81}, {40, 11, 82},
                {41, 9, 79}, {41, 10, 78}, {41, 11, 79}, {42, 9, 71}, {42, 9, 80}, {42, 10, 78}, {42, 11, 86}};
        for (int i = 0; i < expected.length; i++) {
            Play.newGame();
            // Each boss is spawned into a new game and placed at 700, 300 so earlier rows cannot
            // leave bullets behind.
            Actor boss = Game.spawn(expected[i][0], 0, true, null);
            boss.posX = 700;
            boss.posY = boss.groundY = 300;
            boss.revive();
            Play.step(1);
            boss.setAction((byte) expected[i][1]);
            boolean fired = false;
            for (int j = 0; j < 60 && !fired; j++) {
                Play.step(1);
                // Only actors spawned after the boss are searched, and the bullet must name this
                // boss as owner.
                Actor bullet = spawned(expected[i][2], boss.id + 1);
                fired = bullet != null && bullet.owner == boss;
            }
            assertTrue(expected[i][0] + " state " + expected[i][1], fired);
        }
    }

    @Test
    public void theBossHitLastShowsItsBar() throws Exception {
        Play.newGame();
        Actor boss = Game.actorsById[6];
        Actor player = Actor.player;
        player.posX = boss.posX - 30;
        player.posY = player.groundY = boss.posY;
        int barY = Play.game.getHeight() - 28;
        // Before the boss is hit the bar's pixel must not yet be that colour.
        assertTrue(Play.pixel(5, barY) != 0xc040c0);
        Play.press(Canvas.FIRE);
        // A swing misses 1 time in 100, so the loop waits for one that takes hp.
        for (int i = 0; i < 60 && (!boss.bossFocus || boss.hp == boss.maxHp); i++) {
            Play.step(1);
        }
        Play.release(Canvas.FIRE);
        assertTrue(boss.hp < boss.maxHp);
        assertEquals(0xc040c0, Play.pixel(5, barY));
    }

    @Test
    public void defeatDropsLootGivesExperienceAndCounts() throws Exception {
        Actor enemy = faceFirstEnemy();
        Actor loot = null;
        // Loot is not dropped on every kill, so the enemy is revived, reset to its spot and killed
        // up to eight times until an actor of type 7 appears.
        for (int kill = 0; kill < 8 && loot == null; kill++) {
            enemy.revive();
            enemy.posX = 470;
            enemy.posY = enemy.groundY = 250;
            Actor.player.posX = 440;
            Actor.player.posY = Actor.player.groundY = 250;
            enemy.hp = 1;
            Play.press(Canvas.FIRE);
            // Flag 64 is what the test waits on as the sign of the enemy's defeat.
            for (int i = 0; i < 300 && !enemy.hasFlag(64); i++) {
                Play.step(1);
            }
            Play.release(Canvas.FIRE);
            assertTrue(enemy.hasFlag(64));
            // Each kill adds one to the count kept for type 48.
            assertEquals(kill + 1, Game.killCounts[48]);
            loot = spawned(7, Game.fixedObjectCount);
        }
        assertTrue(Game.experience > 0);
        Play.step(20);
        assertEquals(2, loot.animState);
        int gold = Game.gold;
        // The loot's hp field is used as an item id, so pickup must either add gold or raise that
        // item's count by one.
        int held = Game.itemCounts[loot.hp];
        // Old messages are dropped so the first message left is the one from the pickup.
        Play.game.messages.removeAllElements();
        Actor.player.posX = loot.posX;
        Actor.player.posY = Actor.player.groundY = loot.posY;
        Play.step(2);
        assertTrue(Game.gold > gold || Game.itemCounts[loot.hp] == held + 1);
        assertTrue(((String) Play.game.messages.firstElement()).startsWith("\u5f97\u5230"));
    }

    @Test
    public void levelUpRaisesStatsAndKeepsTheHpRatio() throws Exception {
        Actor enemy = faceFirstEnemy();
        Actor player = Actor.player;
        player.hp = player.maxHp / 2;
        // One short of the next level, so any experience from the kill levels the player up.
        Game.experience = Game.nextLevelExp - 1;
        int strength = Game.strength;
        int maxHp = player.maxHp;
        // Knocked down with no hp left, the enemy dies without touching the player.
        enemy.hp = 0;
        enemy.setFlag(4, true);
        enemy.setAction((byte) 3);
        for (int i = 0; i < 150 && player.level == 1; i++) {
            Play.step(1);
        }
        assertEquals(2, player.level);
        assertEquals(2, Game.savedLevel);
        assertEquals(strength + 1, Game.strength);
        assertEquals(2, Game.statPoints);
        assertEquals(1, Game.skillPoints);
        assertTrue(player.maxHp > maxHp);
        // The new hp is half the new maximum plus a further 20 percent of it, within 2 for
        // rounding: with maxHp 200 that is 100 + 40 = 140.
        assertEquals(player.maxHp * 50 / 100 + player.maxHp * 20 / 100, player.hp, 2);
        assertNotNull(spawned(10, Game.fixedObjectCount));
    }

    @Test
    public void experienceCarriesOverAcrossTwoLevels() throws Exception {
        Play.newGame();
        // 100 pays for level 2 and 300 for level 3, so 7 is left over and the next level needs
        // 600.
        Game.experience = 100 + 300 + 7;
        Play.step(2);
        assertEquals(3, Actor.player.level);
        assertEquals(7, Game.experience);
        assertEquals(600, Game.nextLevelExp);
    }

    @Test
    public void comboFallsBackAfterTwoSeconds() throws Exception {
        Play.newGame();
        Game.combo = 5;
        Game.comboTimer = 0;
        // With the timer at 0, the combo holds through 29 updates and is gone after 3 more.
        Play.step(29);
        assertEquals(5, Game.combo);
        Play.step(3);
        assertEquals(0, Game.combo);
    }
}
