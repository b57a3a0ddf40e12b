/*
 * Checks the quest flow at the map-0 NPC, and script ops that read and write quest flags.
 * askForTheQuest steps the player out of the NPC's box and back in, then picks the second menu
 * row. The tests read the accepted, tracked, completed and rewarded fields of Game.quests[0].
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuestTest {
    /**
     * Leaves the NPC's box and walks back in, choosing the quest from its menu.
     */
    private static Dialog askForTheQuest() {
        // x 150 lies outside the box and 190 inside. One update at each makes the return a new
        // entry, and that entry opens the menu again.
        Actor.player.posX = 150;
        Play.step(1);
        Actor.player.posX = 190;
        Play.step(1);
        Play.tap(Play.game.getKeyCode(Canvas.DOWN));
        Play.fire();
        Play.step(1);
        return Play.game.currentDialog();
    }

    /**
     * The extra update lets the dialog that follows fire appear or close before the asserts.
     */
    private static void fire() {
        Play.fire();
        Play.step(1);
    }

    @Test
    public void theNpcGivesTheQuestAndRewardsItWhenNoMonsterIsLeft() throws Exception {
        Play.newGame();
        Quest quest = Game.quests[0];
        // y 220 puts the player level with the NPC's box, as the other NPC tests also use.
        Actor.player.posY = Actor.player.groundY = 220;
        Dialog accepted = askForTheQuest();
        assertTrue(quest.accepted && quest.tracked);
        assertEquals(quest.name, accepted.lines[0]);
        fire();
        assertNull(Play.game.currentDialog());
        // While monsters remain, asking again gives a two-option report ending in texts[13].
        Dialog report = askForTheQuest();
        assertEquals(2, report.options.length);
        assertEquals(Game.texts[13], report.lines[report.lines.length - 1]);
        fire();
        assertEquals(0, Game.scriptVars[14]);
        assertEquals(Game.texts[9], Play.game.currentDialog().lines[0]);
        fire();
        // Flag 4 on actors 3 to 6 leaves no monster counted, so the next ask completes and rewards
        // the quest.
        for (int id = 3; id <= 6; id++) {
            Game.actorsById[id].setFlag(4, true);
        }
        // Kept so that the reward shows as a difference.
        int gold = Game.gold;
        int experience = Game.experience;
        askForTheQuest();
        fire();
        assertTrue(quest.completed && quest.rewarded && !quest.tracked);
        assertEquals(gold + 200, Game.gold);
        fire();
        // 150 experience from 0 levels up at 100 and carries 50.
        assertEquals(2, Actor.player.level);
        assertEquals(experience + 150 - 100, Game.experience);
        assertEquals(Game.texts[10], askForTheQuest().lines[0]);
    }

    @Test
    public void scriptsReadAndWriteTheQuestFlags() throws Exception {
        DialogTest.npcWithScript(new short[][]{{29, 30}, {2, 31, 0, 0, 1}, {2, 32, 0, 0, -1}, {31, 32, 30, 33},
                {29, 34}, {30, 32, 30, 31}, {28, 0, 35}, {-1}});
        Quest quest = Game.quests[0];
        // Accepted before the walk-in, so the script reads an accepted quest. Its ops then untrack
        // and reward it and write the var results asserted.
        Game.acceptQuest(quest);
        DialogTest.walkIn();
        assertEquals(0, Game.scriptVars[30]);
        assertFalse(quest.tracked);
        assertEquals(-1, Game.scriptVars[34]);
        assertTrue(quest.rewarded);
        assertEquals(-1, Game.scriptVars[35]);
    }

    @Test
    public void findQuestNeedsAcceptedAndNotCompleted() throws Exception {
        Play.newGame();
        Quest quest = Game.quests[0];
        // findQuest returns the quest only between acceptance and completion.
        assertNull(Game.findQuest(0));
        Game.acceptQuest(quest);
        assertSame(quest, Game.findQuest(0));
        quest.completed = true;
        assertNull(Game.findQuest(0));
    }
}
