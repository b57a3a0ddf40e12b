/**
 * One entry of Game.items. Kinds: 0 weapon, 1 armour, 2 helmet, 3 ring (the equipment slot is
 * the kind), 4 potion, 5 to 8 other, 9 gold.
 */
public final class Item {
    public int id;
    public String name;
    public int kind;
    /**
     * 0 when it is not sold.
     */
    public int price;
    /**
     * Attack, defence, hp, mp, critical and evasion. A potion restores its hp and mp.
     */
    public int[] stats;

    public Item(int id, String name, int kind, int price, int[] stats) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.price = price;
        this.stats = stats;
    }
}
