/** Keys from a first launch to the table (state 50) with 1 (row 0) or 2 (row 1) players. */
final class PlayTo {
    static int screenId() throws Exception {
        return ((Integer) GameHost.get("screenId")).intValue();
    }

    /** Waits for an int field's value; a roulette on the way stops on a plain score award (2). */
    static boolean waitField(String f, long ms, int v) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && GameHost.running()) {
            if (((Integer) GameHost.get(f)).intValue() == v) {
                return true;
            }
            // States 97-99 are the roulette spin; setting the target on every poll makes any
            // roulette met while waiting stop on award 2.
            if (GameHost.state() >= 97 && GameHost.state() <= 99) {
                GameHost.set("targetSlot", 2);
            }
            Thread.sleep(10);
        }
        return false;
    }

    static int posY0() throws Exception {
        return ((int[]) GameHost.get("posY"))[0];
    }

    /** Waits for the new ball to come to rest on the plunger (mode 8, x 10752). */
    static void toPlunger() throws Exception {
        // Throws rather than returning false, so every caller fails at this step when no ball
        // comes.
        if (!waitField("screenId", 15000, 8)) throw new AssertionError("ball rests on the plunger");
        long t = System.currentTimeMillis() + 3000;
        // Mode 8 can come before the ball settles; this waits up to 3 s more for x 168 and does
        // not fail on timeout.
        while (((int[]) GameHost.get("posX"))[0] != 10752 && System.currentTimeMillis() < t) {
            Thread.sleep(10);
        }
    }

    /**
     * Holds 5 for a full charge (1 s gives launch speed 38400) and waits for the ball to leave the
     * lane; a key press is now and then missed by the host, so the launch is tried once more.
     */
    static boolean launch() throws Exception {
        // 200 * 64 = 12800 is y 200; above it the ball has left the lane. No press is made if it
        // already has, and at most two 1.2 s holds, each longer than the 1 s full charge.
        for (int tries = 0; tries < 2 && posY0() > 200 * 64; tries++) {
            GameHost.hold(GameHost.KEY_5, 1200);
            long end = System.currentTimeMillis() + 3000;
            while (posY0() > 200 * 64 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
        return posY0() < 200 * 64;
    }

    /**
     * Waits for the launched ball to reach the roulette. Now and then a launch takes another way
     * (the 47 saucer) and the ball comes back to the plunger, or it drains and the next ball comes
     * there; it is launched again.
     */
    static boolean toRoulette() throws Exception {
        for (int tries = 0; tries < 3; tries++) {
            // 96 is the roulette opening and 97-99 its spin, so any of them counts as reached.
            if (GameHost.waitState(15000, 96, 97, 98, 99)) {
                return true;
            }
            // Throws if no ball comes back to the plunger within 15 s, which ends the retries.
            toPlunger();
            launch();
        }
        return false;
    }

    /**
     * Waits for the launched ball to reach the roulette and makes the spin stop on the given award;
     * false if the roulette does not come.
     */
    static boolean roulette(int award) throws Exception {
        // Needs a spin state within 2 s; the opening (96) alone is not enough to set the target.
        if (!toRoulette() || !GameHost.waitState(2000, 97, 98, 99)) {
            return false;
        }
        // Set after the spin has started, then 5 is pressed until play (50) resumes or 8 s pass.
        GameHost.set("targetSlot", award);
        Menus.pressUntil(GameHost.KEY_5, 8000, 50);
        // Compared with the award paid, so a spin that ignored targetSlot gives false.
        return ((Integer) GameHost.get("rewardType")).intValue() == award;
    }

    /** A table event (a tile code the collision layer queues), handled as the play loop does. */
    static void event(int tile) throws Exception {
        GameHost.call("handleCommand", new Class[] {int.class, int.class, boolean.class},
                new Object[] {Integer.valueOf(tile), Integer.valueOf(0), Boolean.TRUE});
    }

    static void table(int row) throws Exception {
        if (!GameHost.waitState(20000, 11)) throw new AssertionError("language screen");
        GameHost.key(GameHost.FIRE);
        if (!GameHost.waitState(15000, 14)) throw new AssertionError("sound prompt");
        GameHost.key(GameHost.FIRE);
        if (!GameHost.waitState(5000, 119)) throw new AssertionError("title");
        GameHost.key(GameHost.FIRE);
        if (!GameHost.waitState(5000, 18)) throw new AssertionError("main menu");
        // Row 0 is one player and row 1 two; DOWN is pressed row times.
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
