/** Keys from a first launch to the table (state 50) with 1 (row 0) or 2 (row 1) players. */
final class PlayTo {
    static int screenId() throws Exception {
        return ((Integer) GameHost.get("screenId")).intValue();
    }

    static boolean waitField(String f, long ms, int v) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && GameHost.running()) {
            if (((Integer) GameHost.get(f)).intValue() == v) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    static void table(int row) throws Exception {
        if (!GameHost.waitState(20000, 11)) throw new AssertionError("language screen");
        GameHost.key(GameHost.FIRE);
        if (!GameHost.waitState(15000, 14)) throw new AssertionError("sound prompt");
        GameHost.key(GameHost.FIRE);
        if (!GameHost.waitState(5000, 119)) throw new AssertionError("title");
        GameHost.key(GameHost.FIRE);
        if (!GameHost.waitState(5000, 18)) throw new AssertionError("main menu");
        for (int k = 0; k < row; k++) {
            GameHost.key(GameHost.DOWN);
        }
        GameHost.key(GameHost.FIRE);
        if (!GameHost.waitState(10000, 43, 44)) throw new AssertionError("table view");
        GameHost.key(GameHost.FIRE);
        if (!GameHost.waitState(5000, 45, 46)) throw new AssertionError("attract");
        Thread.sleep(500);
        GameHost.key(GameHost.FIRE);
        if (!GameHost.waitState(8000, 50)) throw new AssertionError("play");
    }
}
