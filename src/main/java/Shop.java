public final class Shop {
    public final void open(int mode, Actor caller) {
    }
}
