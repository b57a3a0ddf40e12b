/**
 * The piece worn in one slot, with its forge level.
 */
public final class Equipment {
    public Item item;
    public int level;

    public Equipment(Item item) {
        this.item = item;
    }

    /**
     * 30 more damage per forge level.
     */
    public final int bonusDamage() {
        return level * 30;
    }
}
