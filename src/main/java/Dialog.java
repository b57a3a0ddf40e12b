public final class Dialog {
    public final void close() {
    }
}
