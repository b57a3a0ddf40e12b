/*
 * Drives the shared Game through Play's key taps and updates to check skills, potions, equipment
 * and the status screen, reading Game and Actor static fields directly. Each test begins with
 * Play.newGame, so it starts on map 0 from the title. Menus are walked by key sequences, so the
 * count of down taps and fires before each assert depends on the order of rows in each dialog.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ItemsTest {
    /**
     * A tap of this key code opens the menu and pauses the game, as
     * theMenuPausesAndTheStatusScreenSpendsPoints checks.
     */
    private static final int SOFT_LEFT = -6;
    /**
     * Two taps of this key code back out of a submenu to no dialog and unpause.
     */
    private static final int SOFT_RIGHT = -7;

    /**
     * Each Play.tap is a press, a release and one update, so this moves the cursor times rows and
     * also advances the game times updates.
     */
    private static void down(int times) {
        for (int i = 0; i < times; i++) {
            Play.tap(Play.game.getKeyCode(Canvas.DOWN));
        }
    }

    /**
     * Scans from the highest slot down to fixedObjectCount, so the first match is the
     * latest-placed actor of that sprite type. Slots below fixedObjectCount are skipped. Returns
     * null when none match, and the caller then throws on the field access.
     */
    private static Actor newest(int type) {
        for (int i = Game.actorCount - 1; i >= Game.fixedObjectCount; i--) {
            if (Game.actorsById[i] != null && Game.actorsById[i].spriteType == type) {
                return Game.actorsById[i];
            }
        }
        return null;
    }

    @Test
    public void aLevelUpsSkillPointLearnsASkillThatItsKeyStarts() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        // Reaching the threshold makes the next update level up and grant the single skill point
        // asserted.
        Game.experience = Game.nextLevelExp;
        Play.step(1);
        assertEquals(1, Game.skillPoints);
        // Menu, first row, five rows down and fire: this sequence ends with skill 0 learned and
        // the point spent.
        Play.tap(SOFT_LEFT);
        Play.fire();
        down(5);
        Play.fire();
        assertTrue(Game.skillsLearned[0]);
        assertEquals(0, Game.skillPoints);
        Play.tap(SOFT_RIGHT);
        Play.tap(SOFT_RIGHT);
        assertNull(Play.game.currentDialog());
        // The summon asserted later carries the same flag 1 and appears to the player's left.
        player.setFlag(1, true);
        // Kept so that the cast's cost shows as a drop in mp.
        int mp = player.mp;
        Play.tap(Canvas.KEY_NUM1);
        Play.step(1);
        assertEquals(17, player.animState);
        assertTrue(player.mp < mp);
        // Ten updates let the cast place an actor of sprite type 74, which newest finds in the
        // highest slot.
        Play.step(10);
        Actor summon = newest(74);
        assertTrue(summon.hasFlag(1) && summon.posX < player.posX);
        int x = summon.posX;
        Play.step(3);
        assertTrue(summon.posX < x);
    }

    @Test
    public void skillKeysDoNothingUnlearnedOrWithoutMp() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        Game.useShortcut(128);
        Play.step(1);
        assertEquals(0, player.animState);
        Game.skillsLearned[0] = true;
        // One point short of the cost. After one update mp equals the cost, so the refused cast
        // spent nothing.
        player.mp = Game.skillCosts[0] - 1;
        Game.useShortcut(128);
        Play.step(1);
        assertEquals(0, player.animState);
        assertEquals(Game.skillCosts[0], player.mp);
    }

    @Test
    public void potionsByStarHashTheItemsScreenAndByThemselves() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        // Half hp leaves room for the 250 heal to show in full.
        player.hp = player.maxHp / 2;
        Play.tap(Canvas.KEY_STAR);
        assertEquals(24, Game.itemCounts[27]);
        assertEquals(player.maxHp / 2 + 250, player.hp);
        // Shortcut 1 is still empty here, so this tap uses nothing and the count stays 24.
        Play.tap(Canvas.KEY_POUND);
        assertEquals(24, Game.itemCounts[27]);
        Play.tap(SOFT_LEFT);
        down(1);
        Play.fire();
        // On the items screen the pound key binds the selected row, item 27, to shortcut 1, and
        // fire then uses it.
        Play.tap(Canvas.KEY_POUND);
        assertEquals(27, Game.shortcuts[1]);
        player.hp = 1;
        Play.fire();
        assertEquals(23, Game.itemCounts[27]);
        assertEquals(251, player.hp);
        Play.tap(SOFT_RIGHT);
        Play.tap(SOFT_RIGHT);
        Play.tap(Canvas.KEY_POUND);
        assertEquals(22, Game.itemCounts[27]);
        // One below a quarter of max hp. A single update uses a potion by itself, bringing hp to
        // at least the quarter.
        player.hp = player.maxHp / 4 - 1;
        Play.step(1);
        assertEquals(21, Game.itemCounts[27]);
        assertTrue(player.hp >= player.maxHp / 4);
    }

    @Test
    public void wearingAPieceOnTheItemsScreenChangesStatsAndDamage() throws Exception {
        Play.newGame();
        Game.addItem(2, 1, false);
        int power = Game.attackPower;
        Play.tap(SOFT_LEFT);
        down(1);
        // The first fire opens the items screen; the second wears the selected item.
        Play.fire();
        // Item 2 stands before item 27.
        Play.fire();
        assertEquals(2, Game.currentWeapon().item.id);
        assertEquals(1, Game.itemCounts[1]);
        assertEquals(0, Game.itemCounts[2]);
        // Item 2 adds 80, and the replaced item 1 took its 30 away, which is why item 1 returns to
        // the inventory.
        assertEquals(power + 80 - 30, Game.attackPower);
        assertEquals(Game.attackPower, Actor.player.attackPower);
        // A forged weapon adds 30 a level to a hit that lands.
        Play.tap(SOFT_RIGHT);
        Play.tap(SOFT_RIGHT);
        Game.currentWeapon().level = 2;
        // A huge hp keeps the target alive, so the first hit can be measured as maxHp minus hp.
        Actor enemy = Game.actorsById[3];
        enemy.hp = enemy.maxHp = 100000;
        Actor.player.posX = 440;
        Actor.player.posY = Actor.player.groundY = 250;
        Play.press(Canvas.FIRE);
        // Fire is held for up to 30 updates, until the first hit lands.
        for (int i = 0; i < 30 && enemy.hp == enemy.maxHp; i++) {
            Play.step(1);
        }
        Play.release(Canvas.FIRE);
        // The least damage is attackPower less a tenth of it, plus 30 for each forge level. With
        // power 100 at level 2 that is 100 - 10 + 60 = 150.
        assertTrue(enemy.maxHp - enemy.hp >= Game.attackPower - Game.attackPower / 10 + 60);
    }

    @Test
    public void theMenuPausesAndTheStatusScreenSpendsPoints() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        Actor enemy = Game.actorsById[3];
        player.posX = 400;
        player.posY = player.groundY = 250;
        Play.tap(SOFT_LEFT);
        assertTrue(Play.game.paused);
        // While paused, 60 updates leave actor 3 at x 470.
        Play.step(60);
        assertEquals(470, enemy.posX);
        Play.fire();
        Dialog status = Play.game.currentDialog();
        assertTrue(status.lines[0].indexOf(String.valueOf(player.level)) > 0);
        assertTrue(status.lines[1].indexOf(player.hp + "/" + player.maxHp) > 0);
        // Two points: fire spends one on the first row and raises strength, then down and fire
        // spends one on vitality. Each point gives +40 attack and +30 max hp.
        Game.statPoints = 2;
        int maxHp = player.maxHp;
        int power = Game.attackPower;
        Play.fire();
        down(1);
        Play.fire();
        assertEquals(6, Game.strength);
        assertEquals(6, Game.vitality);
        assertEquals(0, Game.statPoints);
        assertEquals(power + 40, Game.attackPower);
        assertEquals(maxHp + 30, player.maxHp);
        // With no points left, fire changes nothing.
        Play.fire();
        assertEquals(6, Game.vitality);
        Play.tap(SOFT_RIGHT);
        Play.tap(SOFT_RIGHT);
        assertFalse(Play.game.paused);
    }

    @Test
    public void aReplacedPieceGoesBackAndWornPiecesSum() throws Exception {
        Play.newGame();
        // Wearing at once puts item 5 in slot 1, and the piece it replaced, item 10, goes back to
        // the inventory.
        Game.addItem(5, 1, true);
        assertEquals(5, Game.equipment[1].item.id);
        assertEquals(1, Game.itemCounts[10]);
        int[] sum = Game.equipmentStats(Game.equipment);
        // Item 1, 5, 11 and 15 are worn.
        assertArrayEquals(new int[]{30, 12, 100, 0, 5, 5}, sum);
    }
}
