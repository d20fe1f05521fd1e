/*
 * Turns MIDP key events into a bit set read by the game, with multi-tap and long-press tracking
 * and a digit buffer matched against cheat sequences. keyPressed sets bits in keys; keyReleased
 * and resetKeys copy keys into prevKeys, and tickHold counts ticks and milliseconds since the last
 * press. Together, prevKeys and holdTicks let a second press of a left or right key within 5 ticks
 * set a separate repeat bit instead of the normal one. All state is static and shared by every
 * caller.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyState {
    public static int prevKeys;
    public static int keys;
    public static boolean released;
    /**
     * Ticks since the last press, counted by tickHold; starting at 5 makes the first press count
     * as a fresh one rather than a repeat.
     */
    public static int holdTicks = 5;
    public static String[] letters;
    public static int lastDigit;
    public static int pressCount;
    public static long lastPressTime;
    /**
     * Becomes 1 through tickHold once more than a second passes after the last digit press, and is
     * reset by the next digit press.
     */
    public static byte longPressed;
    public static int leftSoftKey;
    public static int leftSoftKey2;
    public static int rightSoftKey;
    public static int rightSoftKey2;
    public static int keyClear;
    public static int curKey;
    public static int gameAction;
    /** The key of the last press that is not a soft key. */
    public static int lastKey;

    static {
        String[] ss = new String[10];
        ss[0] = "";
        ss[1] = "";
        ss[2] = "ABC";
        ss[3] = "DEF";
        ss[4] = "GHI";
        ss[5] = "JKL";
        ss[6] = "MNO";
        ss[7] = "PQRS";
        ss[8] = "TUV";
        ss[9] = "WXYZ";
        letters = ss;
        lastDigit = -1;
        pressCount = 0;
        lastPressTime = 0L;
        longPressed = 0;
        leftSoftKey = -6;
        leftSoftKey2 = 0;
        rightSoftKey = -7;
        rightSoftKey2 = 0;
        keyClear = -8;
    }

    /**
     * Saves the current bits as prevKeys before clearing, so the repeat test in keyPressed still
     * sees what was held on the last frame.
     */
    public static void resetKeys() {
        prevKeys = keys;
        keys = 0;
        curKey = 0;
        released = false;
        gameAction = 0;
    }

    /**
     * Maps the MIDP number-key codes 48 to 57 to digits 0 to 9; any other key gives 20, which the
     * caller treats as no digit because it is not below 10.
     */
    private static int keyToDigit(int key) {
        if (key == 49) return 1;
        if (key == 50) return 2;
        if (key == 51) return 3;
        if (key == 52) return 4;
        if (key == 53) return 5;
        if (key == 54) return 6;
        if (key == 55) return 7;
        if (key == 56) return 8;
        if (key == 57) return 9;
        if (key == 48) return 0;
        return 20;
    }

    public static void keyPressed(int key, Canvas canvas) {
        int digit;
        if ((digit = keyToDigit(key)) < "0123456789".length()) {
            // Typed digits are appended to a rolling buffer that is matched against code sequences
            Main.cheatCodes[0] = new StringBuffer().append(Main.cheatCodes[0]).append("0123456789".substring(digit, digit + 1)).toString();
            // Dropping the first character keeps the buffer at its starting length, so only the
            // latest digits are compared.
            Main.cheatCodes[0] = Main.cheatCodes[0].substring(1);
            // Sequences are checked only with cheats on and BaseCanvas.state equal to 2:
            // cheatCodes[1] applies level 0, cheatCodes[3] applies level 99, and cheatCodes[2] on
            // both sides of a level number applies that level.
            if (Main.cheatsOn && BaseCanvas.state == 2) {
                if (Main.cheatCodes[0].endsWith(Main.cheatCodes[1])) {
                    // Shifting a space in after a match breaks the tail, so the same sequence
                    // cannot fire again on the next digit.
                    Main.cheatCodes[0] = new StringBuffer().append(Main.cheatCodes[0]).append(" ").toString().substring(1);
                    LevelBoard.applyLevel(0);
                } else if (!Main.cheatCodes[0].endsWith(Main.cheatCodes[3])) {
                    for (int level = 1; level <= SmsPurchaseCanvas.maxStages[SmsPurchaseCanvas.currentMode]; level++) {
                        if (Main.cheatCodes[0].endsWith(new StringBuffer().append(Main.cheatCodes[2]).append(level).append(Main.cheatCodes[2]).toString())) {
                            Main.cheatCodes[0] = new StringBuffer().append(Main.cheatCodes[0]).append(" ").toString().substring(1);
                            LevelBoard.applyLevel(level);
                        }
                    }
                } else {
                    Main.cheatCodes[0] = new StringBuffer().append(Main.cheatCodes[0]).append(" ").toString().substring(1);
                    LevelBoard.applyLevel(99);
                }
            }
            // The last entry toggles cheatsOn; it is tested after the level checks, against the
            // buffer as they left it.
            if (Main.cheatsAllowed && Main.cheatCodes[0].endsWith(Main.cheatCodes[Main.cheatCodes.length - 1])) Main.cheatsOn = !Main.cheatsOn;
        }
        KeyState.curKey = key;
        released = false;
        // The ticks since the previous press are kept before the counter restarts for this press.
        int held = holdTicks;
        holdTicks = 0;
        // Soft keys set a bit of their own and skip multi-tap registration and the game-action
        // lookup; the clear key changes no bits at all.
        if (key != leftSoftKey && key != leftSoftKey2) {
            if (key != rightSoftKey && key != rightSoftKey2) {
                if (key == keyClear) return;
                registerKey(KeyState.curKey);
                gameAction = 0;
                // getGameAction may throw for codes the device does not map; gameAction then stays
                // 0.
                try {
                    gameAction = canvas.getGameAction(key);
                } catch (Exception exception) {
                }
                if (key != 48) {
                    if (key == 42) {
                        keys |= 4096;
                        return;
                    }
                    if (key == 35) {
                        keys |= 8192;
                        return;
                    }
                    if (key == 49) {
                        // Direction-like number keys also clear the bits of the keys opposite
                        // them: key 1 clears the bits set by keys 3 and 6, including the repeat
                        // bit of 6.
                        keys = (keys | 1) & ~2084;
                        return;
                    }
                    if (key == 50 || key == 116) {
                        keys |= 2;
                        return;
                    }
                    if (key == 51) {
                        keys = (keys | 4) & ~1033;
                        return;
                    }
                    if (key == 52 || key == 102) {
                        // Repeat test: if bit 8 is set now or was set at the last release, and
                        // fewer than 5 ticks have passed, the press sets 1024 and clears 8;
                        // otherwise it sets 8. The game action LEFT below takes the same path.
                        if ((keys & 8) == 0 && (prevKeys & 8) == 0 || held >= 5) {
                            keys = (keys | 8) & ~2084;
                            return;
                        }
                        keys = (keys | 1024) & ~2084;
                        keys &= ~8;
                        return;
                    }
                    if (key == 53 || key == 103) {
                        keys |= 16;
                        return;
                    }
                    if (key == 54 || key == 104) {
                        if ((keys & 32) == 0 && (prevKeys & 32) == 0 || held >= 5) {
                            keys = (keys | 32) & ~1033;
                            return;
                        }
                        keys = (keys | 2048) & ~1033;
                        keys &= ~32;
                        return;
                    }
                    if (key == 55) {
                        // Key 7 clears the bits of keys 3 and 6 and both repeat bits; key 9 clears
                        // the bits of keys 4 and 7 and the repeat bit of 4.
                        keys = (keys | 64) & ~3108;
                        return;
                    }
                    if (key == 56 || key == 98) {
                        keys |= 128;
                        return;
                    }
                    if (key == 57) {
                        keys = (keys | 256) & ~1096;
                        return;
                    }
                    // Keys without a number mapping fall back to their MIDP game action: UP, LEFT,
                    // FIRE, RIGHT and DOWN share the bits of keys 2, 4, 5, 6 and 8.
                    if (gameAction == 1) {
                        keys |= 2;
                        return;
                    }
                    if (gameAction == 2) {
                        if ((keys & 8) == 0 && (prevKeys & 8) == 0 || held >= 5) {
                            keys = (keys | 8) & ~2084;
                            return;
                        }
                        keys = (keys | 1024) & ~2084;
                        keys &= ~8;
                        return;
                    }
                    if (gameAction == 8) {
                        keys |= 16;
                        return;
                    }
                    if (gameAction == 5) {
                        if ((keys & 32) == 0 && (prevKeys & 32) == 0 || held >= 5) {
                            keys = (keys | 32) & ~1033;
                            return;
                        }
                        keys = (keys | 2048) & ~1033;
                        keys &= ~32;
                        return;
                    }
                    if (gameAction == 6) {
                        keys |= 128;
                        return;
                    }
                }
                // Key 0, and any key matched by none of the cases above, sets 65536.
                keys |= 65536;
                return;
            }
            keys |= 32768;
            return;
        }
        keys |= 16384;
    }

    /**
     * prevKeys snapshots the bits still set, which the repeat test compares against; keys itself
     * is left for resetKeys to clear.
     */
    public static void keyReleased() {
        prevKeys = keys;
        released = true;
        curKey = 0;
    }

    /**
     * Each call counts one tick; longPressed only steps from 0 to 1, once more than 1000 ms have
     * passed since the last registered press.
     */
    public static void tickHold() {
        holdTicks++;
        long now;
        int elapsed;
        if (longPressed == 0 && (elapsed = (int) ((now = System.currentTimeMillis()) - lastPressTime)) > 1000) longPressed++;
    }

    /**
     * Records the press time and the key for every key that is neither a soft key nor the clear
     * key; the multi-tap part runs only for codes 48 to 57.
     */
    private static void registerKey(int key) {
        long now;
        int elapsed = (int) ((now = System.currentTimeMillis()) - lastPressTime);
        lastPressTime = now;
        lastKey = key;
        int digit;
        // Multi-tap: repeated presses of the same digit within a second cycle through its letters
        if ((digit = key - 48) >= 0 && digit < letters.length) {
            // A new digit restarts at its first letter, and the same digit again within a second
            // wraps after the last letter: five quick presses of 7 give indices 0, 1, 2, 3, 0.
            // Digits 0 and 1 have no letters, so their index always falls back to 0.
            if (digit != lastDigit) {
                pressCount = 0;
                lastDigit = digit;
            } else if (elapsed < 1000) {
                pressCount++;
                if (pressCount >= letters[lastDigit].length()) pressCount = 0;
            } else pressCount = 0;
            longPressed = 0;
        }
    }
}
