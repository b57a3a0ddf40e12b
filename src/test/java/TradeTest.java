/*
 * Checks the NPC's shop, storage and forge rows, trade dialogs opened by script ops, selling, and
 * the forge's rising price. select moves the cursor until the selected row's value matches, so
 * rows are found by value rather than by position. npcMenu enters the NPC's box again and picks a
 * menu slot. back leaves a dialog with the right soft key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TradeTest {
    /**
     * Moves the cursor down to the row of value.
     */
    private static void select(int value) {
        Dialog dialog = Play.game.currentDialog();
        // Bounded by the option count, so a missing value ends in the assert failing instead of
        // endless taps.
        for (int i = 0; i < dialog.options.length && dialog.values[dialog.selected] != value; i++) {
            Play.tap(Play.game.getKeyCode(Canvas.DOWN));
        }
        assertEquals(value, dialog.values[dialog.selected]);
    }

    /**
     * Walks into the NPC's box and picks slot from its menu.
     */
    private static Dialog npcMenu(int slot) {
        // x 150 lies outside the box and 190 inside. The return enters it anew and opens the menu.
        Actor.player.posX = 150;
        Actor.player.posY = Actor.player.groundY = 220;
        Play.step(1);
        Actor.player.posX = 190;
        Play.step(1);
        select(slot);
        Play.fire();
        Play.step(1);
        return Play.game.currentDialog();
    }

    private static void back() {
        // -7 is the right soft key. The two updates let the dialog close, or step back to the one
        // before.
        Play.tap(-7);
        Play.step(2);
    }

    @Test
    public void theNpcsShopStorageAndForge() throws Exception {
        Play.newGame();
        Actor npc = Game.actorsById[1];
        Game.gold = 100;
        // Slot 2 is the shop. Item 27 costs 30, so 100 gold leaves 70 and the count goes from 25
        // to 26.
        npcMenu(2);
        select(27);
        Play.fire();
        assertEquals(70, Game.gold);
        assertEquals(26, Game.itemCounts[27]);
        select(2);
        Play.fire();
        assertEquals(0, Game.itemCounts[2]);
        assertEquals("\u91d1\u94b1\u4e0d\u8db3", Play.game.messages.lastElement());
        // At 99 held, the purchase is refused without charging, and the message is the item name
        // plus the asserted suffix.
        Game.itemCounts[27] = 99;
        select(27);
        Play.fire();
        assertEquals(70, Game.gold);
        assertEquals(Game.items[27].name + "\u8fc7\u591a", Play.game.messages.lastElement());
        back();
        assertNull(Play.game.currentDialog());
        assertFalse(npc.scriptRunning);
        // Slot 3 is storage. Rows with values below items.length store the item. Rows at
        // items.length plus an id take it back.
        npcMenu(3);
        select(27);
        Play.fire();
        assertEquals(98, Game.itemCounts[27]);
        assertEquals(1, Game.stored[27]);
        select(Game.items.length + 27);
        Play.fire();
        assertEquals(99, Game.itemCounts[27]);
        assertEquals(0, Game.stored[27]);
        back();
        Game.gold = 1000;
        int bonus = Game.currentWeapon().bonusDamage();
        int power = Game.attackPower;
        // Slot 4 is the forge. Its first level costs 100 and adds 3 attack power.
        npcMenu(4);
        Play.fire();
        assertEquals(900, Game.gold);
        assertEquals(1, Game.currentWeapon().level);
        assertTrue(Game.currentWeapon().bonusDamage() > bonus);
        assertEquals(power + 3, Game.attackPower);
        back();
        assertFalse(npc.scriptRunning);
    }

    @Test
    public void scriptsSellTradeGiveTakeWearAndTakeOff() throws Exception {
        // Op 20 at index 0, with 2, -1 and 28 in entries 3 to 5, makes the buy list whose values
        // are asserted as 2, 28, -1.
        short[] trade = new short[44];
        trade[0] = 20;
        trade[3] = 2;
        trade[4] = -1;
        trade[5] = 28;
        DialogTest.npcWithScript(new short[][]{{14}, trade, {62, 28, 2, 0}, {63, 27, 5, 0}, {64, 1, 19, 1}, {71, 5},
                {72, 2}, {-1}});
        // Selling item 27 adds 15, and buying item 28 then costs 40, so 50 becomes 65 and then 25.
        Game.gold = 50;
        DialogTest.walkIn();
        assertEquals(Dialog.TRADE, Play.game.currentDialog().kind);
        select(27);
        Play.fire();
        assertEquals(65, Game.gold);
        assertEquals(24, Game.itemCounts[27]);
        back();
        Dialog list = Play.game.currentDialog();
        assertArrayEquals(new int[]{2, 28, -1}, list.values);
        select(28);
        Play.fire();
        assertEquals(25, Game.gold);
        back();
        // Once the trade ends, the give, take, wear and take-off ops run, and their results are
        // asserted.
        Play.step(1);
        assertEquals(3, Game.itemCounts[28]);
        assertEquals(19, Game.itemCounts[27]);
        assertEquals(19, Game.currentWeapon().item.id);
        assertEquals(1, Game.itemCounts[1]);
        assertEquals(5, Game.equipment[1].item.id);
        assertNull(Game.equipment[2]);
        assertEquals(1, Game.itemCounts[11]);
    }

    @Test
    public void sellingTheLastOneLeavesNoneToSell() throws Exception {
        Play.newGame();
        Game.addItem(2, 1, false);
        // A new game has 0 gold, so one sale pays 200. The second call finds none left and pays
        // nothing.
        Play.game.shop.sell(Game.items[2]);
        Play.game.shop.sell(Game.items[2]);
        assertEquals(200, Game.gold);
        assertEquals(0, Game.itemCounts[2]);
        // The sell list built afterwards has no row for item 2.
        Game.showTrade(Play.game, false, 0, null, null, null);
        for (int value : Play.game.currentDialog().values) {
            assertTrue(value != 2);
        }
    }

    @Test
    public void forgePriceRisesWithLevel() throws Exception {
        Play.newGame();
        // 100 for the first level and 200 for the second leave nothing for the third's 300.
        Game.gold = 300;
        Game.openForge(null);
        // The third fire meets the 300 price with 0 gold left, and the asserted message appears.
        Play.fire();
        Play.fire();
        Play.fire();
        assertEquals(2, Game.currentWeapon().level);
        assertEquals(0, Game.gold);
        assertEquals("\u91d1\u94b1\u4e0d\u8db3", Play.game.messages.lastElement());
    }
}
