/*
 * Starts the game as a MIDlet. The first start creates the canvas and a game thread, and later
 * starts only resume the canvas. The thread runs roughly 40 ms ticks: it refreshes and ticks the
 * canvas while it is shown, latches key releases, and sleeps for the rest of the tick. The loop
 * ends when gameThread is replaced or cleared, or when the canvas state reaches 99. Before
 * looping, it pads the first cheat-code slot and rewrites the SMS strings in the shared
 * GameResources table to match the subscriber's number prefix.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

    public static boolean gamePaused = false;
    public static boolean isRunning = false;
    public static boolean enableDebugInfo = false;
    public static boolean pollingEnabled = true;
    public static boolean jitteredTiming = true;
    public static boolean forceSteadyRate = true;
    private static boolean appDestroyed = false;
    public static boolean optionEnabled = true;
    public static boolean optionAltEnabled = false;
    public static boolean optionExtraEnabled = false;
    /**
     * Lower bound on each loop sleep, so the thread yields even when a tick overruns.
     */
    public static long minSleepMs = 1L;
    public static Main instance;
    public SmsPurchaseCanvas gameCanvas;
    private static boolean firstLaunch = true;
    /**
     * The run loop compares itself against this on every pass, so setting it to null or to another
     * thread stops the loop.
     */
    public volatile Thread gameThread;
    public static String appVersion;
    public long lastSleepMs = 0L;
    public static boolean gateValidated = false;
    public static boolean animateRotation = false;
    public static boolean flEnabled = true;
    public static boolean h320Mode = false;
    public static boolean cheatsAllowed = false;
    public static boolean cheatBorder = false;
    public static boolean yloEnabled = false;
    public static boolean moreGamesShown = false;
    public static boolean cheatsOn = false;
    public static boolean enabledG = false;
    public static boolean enabledH = false;
    public static boolean enabledI = false;
    public static boolean altMode = false;
    public static boolean forceRedraw = false;
    /**
     * Slot 0 starts empty, and run pads it with spaces up to the longest code's length.
     */
    public static String[] cheatCodes = { "", "3179", "79", "191919", "113377" };

    public void startApp() {
        if (firstLaunch) {
            appVersion = getAppProperty("MIDlet-Version");
            if (appVersion == null) appVersion = "1.0";

            instance = this;
            gameCanvas = new SmsPurchaseCanvas();
            Display.getDisplay(this).setCurrent(gameCanvas);

            gameThread = new Thread(this);
            gameThread.start();
            firstLaunch = false;
        } else {
            // Later calls, such as after a pause, reuse the existing canvas and thread.
            gameCanvas.onResume();
        }
    }

    public static void safeSleep(long millis) {
        try {
            // Sleeps only while gameThread is set, so once destroyApp clears it the call returns
            // at once. An interruption just ends the sleep early.
            if (instance.gameThread != null) Thread.sleep(millis);
        } catch (InterruptedException ignored) {}
    }

    public void pauseApp() {
        pauseGame();
        notifyPaused();
    }

    public static void pauseGame() {
        // Already paused: returning here keeps previousState from being overwritten with 3, which
        // would lose the state to return to.
        if (BaseCanvas.state == 3) return;
        BaseCanvas.previousState = BaseCanvas.state;
        BaseCanvas.state = 3;
        if (GameResources.soundManager != null) GameResources.soundManager.pause();
        KeyState.resetKeys();
    }

    public void destroyApp(boolean unconditional) {
        appDestroyed = true;
        if (GameResources.soundManager != null) {
            GameResources.soundManager.pause();
            GameResources.soundManager.release();
        }
        // Clearing the thread makes the run loop's condition fail on its next check.
        gameThread = null;
        GameResources.soundManager = null;
        System.gc();
        notifyDestroyed();
    }

    public static void gcPause() {
        System.gc();
        try { Thread.sleep(50L); } catch (InterruptedException ignored) {}
    }

    public void run() {
        Thread self = Thread.currentThread();
        gameCanvas.initialize();

        int maxCodeLength = 0;
        // Starts at 1 so the padding slot is not measured; with the codes shown, the longest has
        // six characters, so slot 0 becomes six spaces.
        for (int i = 1; i < cheatCodes.length; i++) {
            if (cheatCodes[i].length() > maxCodeLength) maxCodeLength = cheatCodes[i].length();
        }
        for (int i = 0; i < maxCodeLength; i++) cheatCodes[0] = cheatCodes[0] + " ";

        String mpSuffix = getAppProperty("HC-MP-suffix");
        // The suffix gets a leading space when the property exists, so it can be appended directly
        // to a message.
        if (mpSuffix != null) mpSuffix = " " + mpSuffix; else mpSuffix = "";

        configureSms("GAL_SMS_NUM", "GAL_SMS_MSG", "GAL_SMS_PR", mpSuffix);

        long lastTickStart = System.currentTimeMillis();
        int halfStepToggle = 0;

        while (self == gameThread && BaseCanvas.state != 99) {
            if (gameCanvas.isShown()) {
                lastTickStart = System.currentTimeMillis();
                // When true, every pass refreshes; when false, only every second pass does, while
                // frameCount and tick still advance on each pass.
                if (forceSteadyRate) {
                    BaseCanvas.refresh();
                } else {
                    if (halfStepToggle == 0) {
                        BaseCanvas.refresh();
                        halfStepToggle++;
                    } else {
                        halfStepToggle = 0;
                    }
                }
                BaseCanvas.frameCount++;
                gameCanvas.tick(BaseCanvas.frameCount);
            }
            // On a release, the current keys become the previous keys and are cleared, at most
            // once per pass.
            if (KeyState.released) {
                KeyState.prevKeys = KeyState.keys;
                KeyState.keys = 0;
                KeyState.released = false;
            }
            // The sleep is 40 ms minus the time this pass has taken; 12 ms of work leaves 28 ms,
            // and work of 39 ms or more still sleeps minSleepMs.
            lastSleepMs = 40L - (System.currentTimeMillis() - lastTickStart);
            if (lastSleepMs < minSleepMs) lastSleepMs = minSleepMs;
            safeSleep(lastSleepMs);
            // Measured again after sleeping: below -3000 means the pass ran more than three
            // seconds past its tick, for example while the thread was held. If that happens
            // outside state 1 and while LevelBoard.gameState is 4 to 6, the canvas session flag is
            // set.
            lastSleepMs = 40L - (System.currentTimeMillis() - lastTickStart);
            if (pollingEnabled && (lastSleepMs < -3000L) && BaseCanvas.state != 1
                    && LevelBoard.gameState >= 4 && LevelBoard.gameState < 7) {
                SmsPurchaseCanvas.sessionActive = true;
            }
        }
        // When the loop ends by state 99 rather than through destroyApp, the app destroys itself
        // here.
        if (!appDestroyed) destroyApp(false);
    }

    /**
     * Digits map to 0 to 9 and letters of either case to 10 upward, so 'b' gives 11 and 'G' gives
     * 16; any other character gives 0.
     */
    public static int hexDigitValue(int ch) {
        if (ch >= '0' && ch <= '9') return ch - '0';
        if (ch >= 'A' && ch <= 'Z') return ch - 'A' + 10;
        if (ch >= 'a' && ch <= 'z') return ch - 'a' + 10;
        return 0;
    }

    // Decodes a hex string, XOR-ing each byte with the key; optionally prefixes a two-byte length.
    public static byte[] decodeHex(String hex, int xorKey, boolean prependLength) {
        // The input needs an even length, because each pass reads charAt(pos + 1); an odd length
        // throws StringIndexOutOfBoundsException on the last pass.
        int outLen = (hex.length() >> 1) + (prependLength ? 2 : 0);
        byte[] out = new byte[outLen];
        int idx = 0;
        if (prependLength) {
            // The prefix counts decoded bytes only, in big-endian order and masked to 16 bits; 600
            // characters give 300 = 0x012C, stored as 0x01 then 0x2C.
            int raw = (hex.length() >> 1) & 0xFFFF;
            out[idx++] = (byte)((raw >> 8) & 0xFF);
            out[idx++] = (byte)(raw & 0xFF);
        }
        int pos = 0;
        while (pos < hex.length()) {
            int hi = hexDigitValue(hex.charAt(pos));
            int lo = hexDigitValue(hex.charAt(pos + 1));
            // The high digit fills the upper nibble and the low digit is masked to the lower one
            // before the XOR; "4A" with key 0x0F gives 0x45. The cast keeps only the low 8 bits of
            // the key's effect.
            out[idx] = (byte)((((hi << 4) & 0xF0) | (lo & 0x0F)) ^ xorKey);
            pos += 2;
            idx++;
        }
        return out;
    }

    /**
     * Decodes the string-table entry under key and compares it with the application property whose
     * name comes from LevelBoard.midletVendorKey. Results are written into props under that name.
     * A random seed from LevelBoard is returned as is, except on the catch path, which returns it
     * negated.
     */
    public static int checkAppKeys(MIDlet midlet, Hashtable props, String key, int xorKey) {
        int pinResult = LevelBoard.randomSeed();
        String hex = null;
        try {
            String primaryName = new String(LevelBoard.midletVendorKey);
            String expected = midlet.getAppProperty(primaryName);
            hex = (String) GameResources.strings.get(key);
            String decoded = new String(decodeHex(hex, xorKey, false));

            if (expected.equals(decoded)) {
                props.put(primaryName, "" + pinResult);
                String versionCheck = midlet.getAppProperty(new String(LevelBoard.midletCldcKey));
                if (versionCheck.equals("1.1")) props.put(primaryName, "1.1");
                else props.put(primaryName, "1.0");
                String minorVersion = midlet.getAppProperty(new String(LevelBoard.midletMidpKey));
                if (minorVersion.equals("1.0")) props.put(primaryName, "1.0");
                else props.put(primaryName, "2.0");
            } else {
                // On a mismatch, the decoded text is compared with a second property, and only a
                // match there records the negated seed.
                String altCheck = midlet.getAppProperty(new String(LevelBoard.midletVersionKey));
                if (altCheck.equals(decoded)) props.put(primaryName, "" + -pinResult);
            }
        } catch (Exception ex) {
            // A null hex means the failure came before, or from, the table lookup (an absent entry
            // makes decodeHex throw), so the negated seed is stored and returned; later failures
            // fall through to the plain seed.
            if (hex == null) {
                props.put(new String(LevelBoard.midletVendorKey), "" + -pinResult);
                return -pinResult;
            }
        }
        return pinResult;
    }

    public static int checkLocaleKeys(MIDlet midlet, Hashtable props, String key, int xorKey) {
        String locale = null;
        int pinResult = LevelBoard.randomSeed();
        String hex = null;
        try {
            String sysLocale = System.getProperty(new String(LevelBoard.platformKey));
            String appLocale = midlet.getAppProperty(new String(LevelBoard.microEditionVersionKey));
            // The system property named by LevelBoard.platformKey takes priority, and the
            // application property is the fallback.
            if (sysLocale != null) locale = sysLocale; else locale = appLocale;

            hex = (String) GameResources.strings.get(key);
            if (hex != null) return pinResult;

            String encoded = new String(decodeHex(hex, xorKey, false));
            // Entries are separated by '@'. The first loop treats every part except the last as a
            // prefix of the locale; the second requires an exact match with any part.
            String[] parts = GameResources.split(encoded, '@');

            boolean matched = false;
            for (int i = 0; i < parts.length - 1; i++) {
                if (locale.startsWith(parts[i])) { matched = true; break; }
            }
            if (!matched) {
                for (int i = 0; i < parts.length; i++) {
                    if (parts[i].equals(locale)) { matched = true; break; }
                }
            }

            if (matched) {
                pinResult = matched ? -pinResult : pinResult;
                props.put(new String(LevelBoard.platformKey), "" + pinResult);
            }

            String defaultLocale = midlet.getAppProperty(new String(LevelBoard.microEditionSdkKey));
            // When the locale equals the property named by microEditionSdkKey, a fresh seed is
            // returned and the final put is skipped.
            if (locale.equals(defaultLocale)) {
                return LevelBoard.randomSeed();
            }
            props.put(appLocale, "" + pinResult);
        } catch (Exception ex) {
            if (hex == null) {
                props.put(new String(LevelBoard.platformKey), "" + -pinResult);
                return -pinResult;
            }
        }
        return pinResult;
    }

    // Picks the SMS number, message and price whose entry matches the subscriber's number prefix.
    private static void configureSms(String smsNumKey, String smsMsgKey, String smsPrKey, String mpSuffix) {
        String allowedNumbers = GameResources.getStringOr("SMSC", null);
        // With no SMSC prefix list, the only change is appending the suffix to the message, if
        // there is one.
        if (allowedNumbers == null) {
            String weirdMode = GameResources.getStringOr(smsMsgKey, null);
            if (weirdMode != null) {
                GameResources.strings.put(smsMsgKey, weirdMode + mpSuffix);
            }
            return;
        }
        String subscriberNumber = null;
        // Any Throwable from the platform lookup is swallowed, so the SMSDC default can still be
        // tried.
        try { subscriberNumber = ResourceUtil.getSystemProperty(); } catch (Throwable ignored) {}

        if (subscriberNumber == null) {
            subscriberNumber = GameResources.getStringOr("SMSDC", null);
            if (subscriberNumber == null) {
                // With no number from either source, the SMS number is blanked.
                GameResources.strings.put(smsNumKey, "");
                return;
            }
        }

        // A leading '+' is dropped, so "+4412" is compared as "4412".
        if (subscriberNumber.startsWith("+")) {
            subscriberNumber = subscriberNumber.substring(1);
        }

        // Nothing changes when no numbers are configured under smsNumKey.
        if (GameResources.getStringOr(smsNumKey, "").length() == 0) return;

        // The four '|' lists are parallel: entry i of SMSC pairs with entry i of the number,
        // message and price lists.
        String[] smsCNumbers = GameResources.split(GameResources.getStringOr(smsNumKey, ""), '|');
        String[] smsCMsgs = GameResources.split(GameResources.getStringOr(smsMsgKey, ""), '|');
        String[] smscList = GameResources.split(allowedNumbers, '|');
        String[] smscPrices = GameResources.split(GameResources.getStringOr(smsPrKey, ""), '|');

        boolean matched = false;
        int matchIndex = 0;
        // The first matching prefix wins; subscriber "44123" against SMSC "33|44" stops at index
        // 1.
        for (matchIndex = 0; matchIndex < smscList.length; matchIndex++) {
            if (subscriberNumber.startsWith(smscList[matchIndex])) { matched = true; break; }
        }
        if (!matched) {
            // When the subscriber's own number matches nothing, the SMSDC default number is tried
            // against the same prefixes.
            String defaultNumber = GameResources.getStringOr("SMSDC", null);
            if (defaultNumber != null) {
                for (matchIndex = 0; matchIndex < smscList.length; matchIndex++) {
                    if (defaultNumber.startsWith(smscList[matchIndex])) { matched = true; break; }
                }
            }
        }
        if (matched) {
            // Each of the three value lists needs an entry at the matched index, or
            // ArrayIndexOutOfBoundsException is thrown.
            GameResources.strings.put(smsNumKey, smsCNumbers[matchIndex]);
            GameResources.strings.put(smsMsgKey, smsCMsgs[matchIndex] + mpSuffix);
            GameResources.strings.put(smsPrKey, smscPrices[matchIndex]);
        } else {
            GameResources.strings.put(smsNumKey, "");
        }
    }
}
