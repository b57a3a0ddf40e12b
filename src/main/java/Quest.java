/**
 * One entry of Game.quests. Scripts read and write the four flags.
 */
public final class Quest {
    public int id;
    public String name;
    public String text;
    public int rewardGold;
    public int rewardExp;
    public boolean accepted;
    public boolean completed;
    public boolean rewarded;
    public boolean tracked;

    public Quest(int id, String name, String text, int rewardGold, int rewardExp) {
        this.id = id;
        this.name = name;
        this.text = text;
        this.rewardGold = rewardGold;
        this.rewardExp = rewardExp;
    }
}
