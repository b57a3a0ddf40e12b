/**
 * The shop (Game.instance().shop): buys at an item's price and sells held items for half.
 */
public final class Shop {
    /**
     * Mode 0 buys from every item with a price, 1 sells held items. Closing resumes caller.
     */
    public final void open(int mode, Actor caller) {
        Game.showTrade(Game.instance(), mode == 0, 0, null, caller, null);
    }

    /**
     * One more of item for its price. Without the gold, or with 99 held, it says so and nothing
     * changes.
     */
    public final void buy(Item item) {
        if (Game.gold < item.price) {
            Game.instance().showMessage("\u91d1\u94b1\u4e0d\u8db3", false, true);
        } else if (Game.addItem(item.id, 1, false)) {
            Game.gold -= item.price;
        } else {
            Game.instance().showMessage(new StringBuffer().append(item.name).append("\u8fc7\u591a").toString(), false,
                    true);
        }
    }

    /**
     * One held item for half its price.
     */
    public final void sell(Item item) {
        if (Game.itemCounts[item.id] > 0) {
            Game.removeItem(item.id, 1);
            Game.addGold(item.price / 2);
        }
    }
}
