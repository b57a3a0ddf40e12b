/*
 * Checks saving at the NPC, continuing from the title, restoring the checkpoint after a game over,
 * and op 73's paid unlock. Play starts the emulator with in-memory record stores. The @After
 * method clears the paid state, the unlocked bits and every store, so each test starts with no
 * save.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class SaveTest {
    @After
    public void forget() throws Exception {
        // Runs after every test, so a paid flag, an unlock or a save from one test cannot carry
        // into the next.
        Billing.setPaid(false);
        Play.game.unlocked = 0;
        // Guarded because MIDP returns null instead of an empty array when no store exists.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    @Test
    public void theNpcSavesAndContinueRestoresIt() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        // Each field gets a distinct value, so the reload can be checked field by field against
        // these numbers.
        player.level = 4;
        player.hp = 300;
        player.mp = 40;
        Game.gold = 777;
        Game.experience = 55;
        Game.strength = 9;
        Game.skillsLearned[2] = true;
        Game.itemCounts[28] = 3;
        Game.stored[27] = 2;
        Game.currentWeapon().level = 2;
        Game.shortcuts[1] = 28;
        Game.acceptQuest(Game.quests[0]);
        Game.scriptVars[50] = 1234;
        Game.killCounts[48] = 6;
        // Out to x 150 and back to 190 enters the NPC's box again. Five downs and fire choose the
        // sixth row, and the last fire confirms the save at (190, 220).
        player.posY = player.groundY = 220;
        player.posX = 150;
        Play.step(1);
        player.posX = 190;
        Play.step(1);
        for (int i = 0; i < 5; i++) {
            Play.tap(Play.game.getKeyCode(Canvas.DOWN));
        }
        Play.fire();
        Play.step(1);
        Play.fire();
        // A new game resets gold to 0, showing that what follows comes from the store.
        Play.newGame();
        assertEquals(0, Game.gold);
        Play.game.setScreen(4, 0, null);
        Play.step(10);
        // The second title row continues from the save.
        Play.tap(Play.game.getKeyCode(Canvas.DOWN));
        Play.fire();
        Play.step(20);
        Actor restored = Actor.player;
        assertEquals(0, Game.currentMap);
        assertEquals(190, restored.posX);
        assertEquals(220, restored.posY);
        assertEquals(4, restored.level);
        assertEquals(300, restored.hp);
        // Only a lower bound, since mp can rise during the updates that follow loading.
        assertTrue(restored.mp >= 40);
        assertEquals(777, Game.gold);
        assertEquals(55, Game.experience);
        assertEquals(9, Game.strength);
        assertTrue(Game.skillsLearned[2]);
        assertEquals(3, Game.itemCounts[28]);
        assertEquals(2, Game.stored[27]);
        assertEquals(2, Game.currentWeapon().level);
        assertEquals(28, Game.shortcuts[1]);
        assertTrue(Game.quests[0].accepted);
        assertEquals(1234, Game.scriptVars[50]);
        assertEquals(6, Game.killCounts[48]);
        // With hp 0 and flag 4 on the player, the game-over screen's fire restores the checkpoint,
        // bringing hp back to the saved 300.
        restored.hp = 0;
        restored.setFlag(4, true);
        Game.gameOver = true;
        Play.step(1);
        Play.fire();
        Play.step(20);
        assertFalse(Game.gameOver);
        assertEquals(300, Actor.player.hp);
        // Op 57 ends the scene too, and its script waits on the op after it.
        Actor npc = DialogTest.npcWithScript(new short[][]{{57}, {0, 1}, {-1}});
        DialogTest.walkIn();
        // Step 1 shows the script waiting on the op after 57.
        assertEquals(1, npc.scriptStep);
        Play.step(20);
        // Twenty updates later, gold and x match the save, so the restore came from it.
        assertEquals(777, Game.gold);
        assertEquals(190, Actor.player.posX);
    }

    @Test
    public void restoringWithoutASaveDoesNothing() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        Game.gold = 5;
        // With no store present, the call changes nothing: gold stays 5 and the player object is
        // the same.
        Game.restoreCheckpoint();
        Play.step(20);
        assertEquals(5, Game.gold);
        assertSame(player, Actor.player);
    }

    @Test
    public void theUnlockOffersThePurchaseAndUnpaidKeepsTheScriptWaiting() throws Exception {
        // Op 73 offers the purchase as a two-option dialog. Fire takes the first option, and with
        // Billing unpaid the asserted message appears.
        Actor npc = DialogTest.npcWithScript(new short[][]{{73}, {2, 51, 0, 0, 1}, {-1}});
        DialogTest.walkIn();
        assertEquals(2, Play.game.currentDialog().options.length);
        Play.fire();
        assertEquals("\u8d2d\u4e70\u5931\u8d25", Play.game.messages.lastElement());
        Play.step(30);
        // The script stays waiting on op 73: the var 51 write never runs and unlock bits 1 and 4
        // stay off.
        assertTrue(npc.scriptWaiting);
        assertEquals(0, npc.scriptStep);
        assertEquals(0, Game.scriptVars[51]);
        assertFalse(Play.game.isUnlocked(1));
        assertFalse(Play.game.isUnlocked(4));
    }

    @Test
    public void aRestartWhileWaitingCannotCarryTheScriptPastTheUnlock() throws Exception {
        // Var 60 counts the runs: the first walks actor 5 and waits, a second would skip to op 73.
        Actor npc = DialogTest.npcWithScript(new short[][]{{2, 60, 1, 0, 1}, {3, 60, 4, 0, 1, 0, 2},
                {40, 5, 1, 10, 1100, 240, 1}, {73}, {2, 51, 0, 0, 1}, {-1}});
        // Clearing flag 8 on actor 2 starts scripts[1], which restarts the NPC script while it
        // waits.
        Game.scripts[1] = new short[][]{{0, 4}, {22, 1}, {36, 2, 3, 1}, {-1}};
        Game.actorsById[2].setFlag(8, false);
        DialogTest.walkIn();
        // Any dialog that opens is answered with fire, so only the unlock itself can hold the
        // script.
        for (int i = 0; i < 90; i++) {
            if (Play.game.currentDialog() != null) {
                Play.fire();
            }
            Play.step(1);
        }
        // Step 3 is op 73, and var 51 is still 0.
        assertEquals(3, npc.scriptStep);
        assertEquals(0, Game.scriptVars[51]);
    }

    @Test
    public void aPaidUnlockLetsTheScriptGoOn() throws Exception {
        // Paid, the purchase succeeds: bit 1 unlocks, the script sets var 51 and ends.
        Billing.setPaid(true);
        Actor npc = DialogTest.npcWithScript(new short[][]{{73}, {2, 51, 0, 0, 1}, {-1}});
        DialogTest.walkIn();
        Play.fire();
        Play.step(2);
        assertTrue(Play.game.isUnlocked(1));
        assertEquals(1, Game.scriptVars[51]);
        assertFalse(npc.scriptRunning);
    }
}
