import javax.microedition.lcdui.Graphics;

/**
 * One open dialog, drawn over the map; the newest takes the keys. Without options it is text
 * paged by fire. With options, up and down choose and fire confirms; screens other than CHOICE
 * also close with the right soft key. Closing resumes the caller's script with endScript.
 */
public final class Dialog {
    /**
     * Fire writes the chosen option's value into scriptVars[var] (none when var is -1) and
     * closes.
     */
    public static final int CHOICE = 0;
    /**
     * The in-game menu: status, items, back. The world is paused while it is open.
     */
    public static final int MENU = 1;
    /**
     * Fire on a stat spends a stat point on it, on an unlearned skill a skill point.
     */
    public static final int STATUS = 2;
    /**
     * Fire uses a potion or wears a piece; # on a potion makes it the # shortcut.
     */
    public static final int ITEMS = 3;
    /**
     * Fire buys or sells one of the item (the shop and op 20).
     */
    public static final int TRADE = 4;
    /**
     * Fire moves one of a held item into storage, or of a stored one back.
     */
    public static final int STORAGE = 5;
    /**
     * Fire raises a worn piece's level for gold.
     */
    public static final int FORGE = 6;
    /**
     * A yes or no offer to buy paid feature var; yes asks the billing service.
     */
    public static final int UNLOCK = 7;
    private static final int PAGE = 4;

    public int kind;
    public String title;
    public String[] lines = new String[0];
    public String[] options;
    /**
     * Per option: its slot, stat, item id or piece, as the kind reads it.
     */
    public int[] values;
    public int selected;
    public int var = -1;
    public Actor caller;
    public Actor portrait;
    public boolean buying;
    /**
     * The ids a trade offers, 0 and -1 empty; null for the shop's own.
     */
    public short[] goods;
    /**
     * The arrows held when it opened.
     */
    int heldArrows;
    private int page;
    private ObjectList labels;
    private ObjectList numbers;

    public Dialog(int kind, String title, Actor caller) {
        this.kind = kind;
        this.title = title;
        this.caller = caller;
    }

    /**
     * Keeps the options that are not null, each with its slot number as its value, and selects
     * the one of slot selected.
     */
    public final void setOptions(String[] slots, int selected) {
        labels = new ObjectList();
        numbers = new ObjectList();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                if (i == selected) {
                    this.selected = numbers.size;
                }
                row(slots[i], i);
            }
        }
        finish();
    }

    private void row(String label, int value) {
        labels.add(label);
        numbers.add(new Integer(value));
    }

    private void finish() {
        options = new String[labels.size];
        labels.copyInto(options);
        values = new int[numbers.size];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((Integer) numbers.get(i)).intValue();
        }
        selected = Math.min(selected, options.length - 1);
    }

    /**
     * Rebuilds the rows of the screens that show the game's state. A back row (-1) ends each.
     */
    public final void refresh() {
        if (kind == CHOICE || kind == UNLOCK) {
            return;
        }
        labels = new ObjectList();
        numbers = new ObjectList();
        Actor player = Actor.player;
        String gold = new StringBuffer().append("\u91d1\u94b1 ").append(Game.gold).toString();
        if (kind == MENU) {
            row("\u72b6\u6001", 0);
            row("\u7269\u54c1", 1);
        } else if (kind == STATUS) {
            lines = new String[]{new StringBuffer().append("\u7b49\u7ea7 ").append(player.level)
                    .append("  \u7ecf\u9a8c ").append(Game.experience).append('/').append(Game.nextLevelExp).toString(),
                    new StringBuffer().append("\u751f\u547d ").append(player.hp).append('/').append(player.maxHp)
                            .append("  \u9b54\u6cd5 ").append(player.mp).append('/').append(player.maxMp).toString(),
                    gold, new StringBuffer().append("\u5c5e\u6027\u70b9 ").append(Game.statPoints)
                            .append("  \u6280\u80fd\u70b9 ").append(Game.skillPoints).toString()};
            String[] stats = {"\u529b\u91cf", "\u4f53\u529b", "\u654f\u6377", "\u66b4\u51fb", "\u95ea\u907f"};
            for (int i = 0; i < 5; i++) {
                row(new StringBuffer().append(stats[i]).append(' ').append(stat(i, 0)).toString(), i);
            }
            for (int i = 0; i < 5; i++) {
                row(new StringBuffer().append(Game.skillNames[i]).append(' ').append(Game.skillCosts[i]).append(' ')
                        .append(Game.skillsLearned[i] ? "\u5df2\u5b66" : "\u672a\u5b66").toString(), 5 + i);
            }
        } else if (kind == ITEMS) {
            StringBuffer worn = new StringBuffer();
            for (int i = 0; i < Game.equipment.length; i++) {
                if (Game.equipment[i] != null) {
                    worn.append('[').append(Game.equipment[i].item.name).append(']');
                }
            }
            lines = new String[]{gold, worn.toString()};
            for (int id = 0; id < Game.items.length; id++) {
                if (Game.itemCounts[id] > 0) {
                    row(new StringBuffer().append(Game.items[id].name).append(" x").append(Game.itemCounts[id])
                            .append(Game.shortcuts[1] == id ? " [#]" : "").toString(), id);
                }
            }
        } else if (kind == TRADE) {
            lines = new String[]{gold};
            for (int i = 0; i < (goods != null ? goods.length : Game.items.length); i++) {
                Item item = Game.items[goods != null ? Math.max(0, goods[i]) : i];
                boolean offered = goods != null ? item.id > 0 : item.price > 0;
                if (offered && buying) {
                    row(new StringBuffer().append(item.name).append(' ').append(item.price).toString(), item.id);
                } else if (offered && Game.itemCounts[item.id] > 0) {
                    row(new StringBuffer().append(item.name).append(" x").append(Game.itemCounts[item.id]).append(' ')
                            .append(item.price / 2).toString(), item.id);
                }
            }
        } else if (kind == STORAGE) {
            for (int id = 0; id < Game.items.length; id++) {
                if (Game.itemCounts[id] > 0) {
                    row(new StringBuffer().append("\u5b58\u5165 ").append(Game.items[id].name).append(" x")
                            .append(Game.itemCounts[id]).toString(), id);
                }
            }
            for (int id = 0; id < Game.items.length; id++) {
                if (Game.stored[id] > 0) {
                    row(new StringBuffer().append("\u53d6\u51fa ").append(Game.items[id].name).append(" x")
                            .append(Game.stored[id]).toString(), Game.items.length + id);
                }
            }
        } else if (kind == FORGE) {
            lines = new String[]{gold};
            for (int slot = 0; slot < Game.equipment.length; slot++) {
                Equipment piece = Game.equipment[slot];
                if (piece != null) {
                    row(new StringBuffer().append(piece.item.name).append(" +").append(piece.level).append(' ')
                            .append(Game.forgePrice(piece)).toString(), slot);
                }
            }
        }
        row("\u8fd4\u56de", -1);
        finish();
    }

    /**
     * Stat index 0 to 4 (strength, vitality, agility, critical, evasion) raised by add.
     */
    private static int stat(int index, int add) {
        switch (index) {
            case 0:
                return Game.strength += add;
            case 1:
                return Game.vitality += add;
            case 2:
                return Game.agility += add;
            case 3:
                return Game.critical += add;
            default:
                return Game.evasion += add;
        }
    }

    public final void update() {
        if (options == null) {
            if (Game.isKeyPressed(16)) {
                page += PAGE;
                if (page >= lines.length) {
                    close();
                }
            }
        } else if (Game.isKeyPressed(4)) {
            selected = (selected + options.length - 1) % options.length;
        } else if (Game.isKeyPressed(8)) {
            selected = (selected + 1) % options.length;
        } else if (Game.isKeyPressed(16)) {
            confirm(values[selected]);
        } else if (Game.isKeyPressed(64) && kind != CHOICE && kind != UNLOCK) {
            close();
        } else if (Game.isKeyPressed(8192) && kind == ITEMS && values[selected] >= 0
                && Game.items[values[selected]].kind == 4) {
            Game.shortcuts[1] = (short) values[selected];
            refresh();
        }
    }

    private void confirm(int value) {
        if (kind == UNLOCK) {
            close();
            if (value == 1) {
                Game.instance().purchase(var);
            }
            return;
        }
        if (kind == CHOICE) {
            if (var != -1) {
                Game.scriptVars[var] = (short) value;
            }
            close();
            return;
        }
        if (value == -1) {
            close();
            return;
        }
        if (kind == MENU) {
            Game.instance().open(new Dialog(value == 0 ? STATUS : ITEMS, null, null));
        } else if (kind == STATUS && value < 5 && Game.statPoints > 0) {
            Game.statPoints--;
            stat(value, 1);
            Game.updatePlayerStats();
        } else if (kind == STATUS && value >= 5 && !Game.skillsLearned[value - 5] && Game.skillPoints > 0) {
            Game.skillPoints--;
            Game.skillsLearned[value - 5] = true;
        } else if (kind == ITEMS && Game.items[value].kind == 4) {
            Game.useItem(Game.items[value]);
        } else if (kind == ITEMS && Game.items[value].kind <= 3) {
            Game.wear(Game.items[value]);
        } else if (kind == TRADE && buying) {
            Game.instance().shop.buy(Game.items[value]);
        } else if (kind == TRADE) {
            Game.instance().shop.sell(Game.items[value]);
        } else if (kind == STORAGE && value < Game.items.length && Game.stored[value] < 99) {
            Game.removeItem(value, 1);
            Game.stored[value]++;
        } else if (kind == STORAGE && value >= Game.items.length && Game.addItem(value - Game.items.length, 1, false)) {
            Game.stored[value - Game.items.length]--;
        } else if (kind == FORGE && Game.gold < Game.forgePrice(Game.equipment[value])) {
            Game.instance().showMessage("\u91d1\u94b1\u4e0d\u8db3", false, true);
        } else if (kind == FORGE) {
            Game.gold -= Game.forgePrice(Game.equipment[value]);
            Game.equipment[value].level++;
            Game.updatePlayerStats();
        }
        refresh();
    }

    /**
     * Closing unpauses the world (the menu's pause, or the MIDlet's that came while a dialog was
     * open), closing a talk clears Actor.speaker, the arrows let go while it was open are released,
     * and the caller's script goes on.
     */
    public final void close() {
        Game.instance().dialogs.removeElement(this);
        Game.instance().paused = false;
        if (portrait == Game.leadActor) {
            Actor.speaker = null;
        }
        Game.clearKeys();
        Game.releaseArrows(heldArrows);
        if (caller != null) {
            caller.endScript();
        }
    }

    /**
     * Text at the bottom with the portrait above its left end; options in a box in the middle,
     * scrolled to keep the selection in view.
     */
    public final void paint(Graphics graphics, int width, int height) {
        int lineHeight = graphics.getFont().getHeight() + 2;
        int shown = options == null ? Math.min(PAGE, lines.length - page) : lines.length;
        int rows = options == null ? 0 : Math.min(options.length, (height - 16) / lineHeight - shown - 1);
        int boxHeight = ((title != null ? 1 : 0) + shown + rows) * lineHeight + 8;
        int top = options == null ? height - boxHeight : (height - boxHeight) / 2;
        if (portrait != null) {
            portrait.drawAt(graphics, 4, top - 50, false, false);
        }
        Game.box(graphics, 0, top, width, boxHeight);
        int y = top + 4;
        if (title != null) {
            graphics.setColor(0xffe080);
            graphics.drawString(title, 6, y, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            y += lineHeight;
        }
        for (int i = 0; i < shown; i++, y += lineHeight) {
            graphics.drawString(lines[page + i], 6, y, Graphics.TOP | Graphics.LEFT);
        }
        int first = Math.max(0, Math.min(selected - rows / 2, (options == null ? 0 : options.length) - rows));
        for (int i = first; i < first + rows; i++, y += lineHeight) {
            graphics.drawString(new StringBuffer().append(i == selected ? "> " : "  ").append(options[i]).toString(), 6,
                    y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
