/**
 * A list that grows as objects are added. size is the number held.
 */
public final class ObjectList {
    public int size;
    private Object[] items = new Object[8];

    public final void add(Object item) {
        if (size == items.length) {
            Object[] grown = new Object[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }

    public final Object get(int index) {
        return items[index];
    }

    /**
     * Compares by identity. -1 when absent.
     */
    public final int indexOf(Object item) {
        for (int i = 0; i < size; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }

    /**
     * Copies the held objects into target from index 0. target must hold size entries.
     */
    public final void copyInto(Object[] target) {
        System.arraycopy(items, 0, target, 0, size);
    }
}
