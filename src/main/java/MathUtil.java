public final class MathUtil {
    /**
     * The length of (dx, dy) rounded down, so (3, 4) gives 5.
     */
    public static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }
}
