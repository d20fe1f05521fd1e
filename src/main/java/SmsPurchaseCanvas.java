/*
 * Runs the game's top-level canvas. It plays the start-up splash images, loads configuration and
 * the saved progress record, and builds the menus. After that, every frame goes through tick,
 * which updates the menus or the level board, and drawScreen, which paints whatever
 * BaseCanvas.state selects. States 102 to 110 form a chain of purchase screens that send SMS
 * messages on background threads and move one screen on per successful send. Progress for the four
 * modes lives in parallel static arrays indexed by currentMode; saveGame writes them to record 1
 * of the rtbl_game store and initialize reads them back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Acts as its own command listener, so the soft-key Commands that initialize adds in command mode
 * come back as ordinary key presses.
 */
public final class SmsPurchaseCanvas extends BaseCanvas implements CommandListener {

    /**
     * Shared generator behind randomInRange.
     */
    public static Random rng = new Random();
    /**
     * Both Commands are labelled with a single space. initialize adds them only in command mode,
     * and commandAction tells them apart by command type alone.
     */
    public static Command okCommand = new Command(" ", Command.OK, 1);
    public static Command screenCommand = new Command(" ", Command.SCREEN, 2);
    /**
     * Set from INV_CMLDR. It swaps which soft key each Command reports.
     */
    public static boolean invertSoftKeys = false;
    /**
     * True while play is paused under the in-game menu. tick sets it on board result -2 or when
     * the screen turns to landscape; command 35 and returnToMenu clear it. drawScreen and tick
     * both branch on it.
     */
    public static boolean sessionActive = false;
    /**
     * Last stage number for each mode, indexed by currentMode. Mode 3 has a single stage.
     */
    public static final int[] maxStages = new int[]{28, 40, 40, 1};
    /**
     * Running score per mode. Each cleared stage adds to it, and returnToMenu clears it after
     * recording it.
     */
    public static int[] scores = new int[4];
    public static int[] extraPoints = new int[4];
    /**
     * Highest stage reached per mode. It stays 0 until a stage starts, and startStage only ever
     * raises it.
     */
    public static int[] bestStage = new int[4];
    /**
     * Stage in progress per mode, counting from 1, so stage rows are read at index currentStage -
     * 1.
     */
    public static int[] currentStage = new int[]{1, 1, 1, 1};
    /**
     * Index from 0 to 3 into every per-mode array and into maxStages.
     */
    public static int currentMode = 0;
    public static int totalPoints = 0;
    public static String playerTag = "PLAYER";
    /**
     * Filled by finishMode from configuration just before the SMS message screen is built.
     */
    public static String smsNumber = null;
    public static String smsPort = null;
    public static boolean smsEnabled = false;
    public static boolean galleryEnabled = true;
    public static boolean wjEnabled = false;
    /**
     * Text of the current purchase screen. It is rebuilt on each paint of states 102 to 108, and
     * state 110 shows it unchanged.
     */
    public String pendingMessage = null;
    public String statusText = null;
    /**
     * Holds 0 while a purchase screen waits for keys and 1 while a send thread runs. The send
     * threads write it and drawScreen reads it.
     */
    public int sendState = 0;

    /**
     * Returns -10, which matches none of the board results or menu commands that tick compares
     * against. Only real results can cause a transition.
     */
    private static int noCommand() {
        return -10;
    }

    /**
     * Returns a value in the inclusive range min..max, or min itself without touching the
     * generator when min is not below max. Otherwise it draws once, uses that draw to choose how
     * many further draws to discard (3 to 7), and reduces the last draw. Example: min 2 and max 5
     * give a span of 4, so a final draw of 13 yields 13 % 4 + 2 = 3.
     */
    public static int randomInRange(int min, int max) {
        if (min >= max) {
            return min;
        } else {
            int value;
            int skips;
            value = rng.nextInt();

            // discard a few values before picking one
            for (skips = Math.abs(value) % 5 + 3; skips > 0; --skips) {
                value = rng.nextInt();
            }

            // The span is max - min + 1 so that max itself can be returned.
            return Math.abs(value) % (max - min + 1) + min;
        }
    }

    /**
     * Turns the two soft-key Commands into the key codes the rest of the game already handles. OK
     * normally becomes the left soft key and SCREEN the right one, and invertSoftKeys swaps them.
     * Any other command type is ignored.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        int key;
        if (cmd.getCommandType() == Command.OK) {
            key = invertSoftKeys ? KeyState.rightSoftKey
                    : KeyState.leftSoftKey;
        } else {
            if (cmd.getCommandType() != Command.SCREEN) {
                return;
            }

            key = invertSoftKeys ? KeyState.leftSoftKey
                    : KeyState.rightSoftKey;
        }

        // Going through keyPressed gives command-driven devices the same input path as devices
        // that report soft keys directly.
        this.keyPressed(key);
    }

    /**
     * Runs once at start-up and returns true when done. It shows the splash images in turn, then
     * loads configuration, saved progress, check results and menu tables. It leaves the canvas in
     * state 0 with the menu in mode 0. The whole call blocks for several seconds because each
     * splash is held by sleeping.
     */
    public final boolean initialize() {
        super.initScreenSize();
        sessionActive = false;
        KeyState.resetKeys();
        LevelBoard.dirty = true;
        // A negative magicValue means the trial is still running. tick replaces it with the
        // current time once a trial counter runs out.
        LevelBoard.magicValue = -57685L;
        // State 101 makes drawScreen paint splashImage centred on a white background.
        BaseCanvas.state = 101;

        try {
            // Each splash step follows the same pattern. It loads the image, presents and holds it
            // while it exists, and swallows any failure so a missing resource only skips that
            // step. It then clears splashImage so no later paint shows a stale image.
            BaseCanvas.splashImage = GameResources.loadImage("/res/prov");
            if (BaseCanvas.splashImage != null) {
                BaseCanvas.state = 101;
                BaseCanvas.present();
                // Held for two seconds; the p0 image below is held for one second and the final
                // splash for five.
                Main.safeSleep(2000L);
            }
        } catch (Exception e) {
        }

        BaseCanvas.splashImage = null;

        try {
            BaseCanvas.splashImage = GameResources.loadImage("/res/log0");
            if (BaseCanvas.splashImage != null) {
                BaseCanvas.present();
                Main.safeSleep(2000L);
            }
        } catch (Exception e) {
        }

        BaseCanvas.splashImage = null;

        try {
            BaseCanvas.splashImage = GameResources.loadImage("/res/log1");
            if (BaseCanvas.splashImage != null) {
                BaseCanvas.present();
                Main.safeSleep(2000L);
            }
        } catch (Exception e) {
        }

        BaseCanvas.splashImage = null;

        try {
            BaseCanvas.splashImage = GameResources.loadImage("/res/log2");
            if (BaseCanvas.splashImage != null) {
                BaseCanvas.present();
                Main.safeSleep(2000L);
            }
        } catch (Exception e) {
        }

        BaseCanvas.splashImage = null;

        try {
            BaseCanvas.splashImage = GameResources.loadImage("/res/p0");
            if (BaseCanvas.splashImage != null) {
                BaseCanvas.present();
                Main.safeSleep(1000L);
            }
        } catch (Exception e) {
        }

        BaseCanvas.splashImage = null;

        try {
            BaseCanvas.splashImage = GameResources.loadImage("/res/splash");
            if (BaseCanvas.splashImage != null) {
                try {
                    // The extra image is tried only when the final splash exists. drawScreen draws
                    // it only when turismoShown is set and the image is non-null.
                    GameResources.turismo = GameResources.loadImage("/res/turismo");
                    GameResources.turismoShown = true;
                } catch (Exception e) {
                }

                BaseCanvas.present();
                Main.safeSleep(5000L);
            }
        } catch (Exception e) {
        }

        // With the last splash cleared, state 101 paints nothing until the state changes below.
        BaseCanvas.splashImage = null;
        // Menu resources and the configuration table are loaded before any getInt below, since
        // every flag that follows reads from GameResources.
        Menu.loadResources();
        GameResources.initialize();
        // Soft-key codes default to -6 and -7 unless configured otherwise; the secondary codes
        // default to 0.
        KeyState.leftSoftKey = GameResources.getInt("LSK1", -6);
        KeyState.leftSoftKey2 = GameResources.getInt("LSK2", 0);
        KeyState.rightSoftKey = GameResources.getInt("RSK1", -7);
        KeyState.rightSoftKey2 = GameResources.getInt("RSK2", 0);
        // These four flags are opt-outs: a configured value of exactly 1 turns the feature off,
        // and any other value, including the default 0, leaves it on.
        Main.pollingEnabled = GameResources.getInt("NOTPA", 0) != 1;
        Main.forceSteadyRate = GameResources.getInt("NOTSNST", 0) != 1;
        Main.animateRotation = GameResources.getInt("NOTDRAW", 0) != 1;
        Main.flEnabled = GameResources.getInt("FLOFF", 0) != 1;
        // Lower bound on frame sleep in milliseconds, defaulting to 1.
        Main.minSleepMs = GameResources.getInt("DEFSLP", 1);
        // These flags are opt-ins, on only when the configured value is exactly 1.
        Main.h320Mode = GameResources.getInt("H320", 0) == 1;
        GameResources.getInt("LGKP265", 0);
        Main.cheatsAllowed = GameResources.getInt("CHEAT", 0) == 1;
        Main.cheatBorder = GameResources.getInt("RBO", 0) == 1;
        Main.yloEnabled = GameResources.getInt("YLO", 0) == 1;
        // In command mode the soft keys arrive as Commands instead of raw key codes. The codes are
        // pinned to -6 and -7 to match what commandAction passes to keyPressed, and INV_CMLDR may
        // swap the sides.
        if (GameResources.getInt("CMLDR", 0) == 1) {
            invertSoftKeys = GameResources.getInt("INV_CMLDR", 0) == 1;
            KeyState.leftSoftKey = -6;
            KeyState.rightSoftKey = -7;
            this.addCommand(okCommand);
            this.addCommand(screenCommand);
            this.setCommandListener(this);
        }

        // Defaults for every mode are set before the saved record is read. If the store is empty,
        // or reading fails before these fields, play starts at stage 1 with no best stage.
        for (int i = 0; i <= 3; ++i) {
            bestStage[i] = 0;
            currentStage[i] = 1;
        }

        // The off-screen board image is created here unless orientation 1 is configured and the
        // screen is currently wider than tall. In that case tick creates it once the device turns
        // back to portrait.
        if (GameResources.orientation != 1 || BaseCanvas.screenWidth <= BaseCanvas.screenHeight) {
            LevelBoard.boardImage = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            ScrollingText.init();
            LevelBoard.screenHeight = BaseCanvas.screenHeight;
            LevelBoard.screenWidth = BaseCanvas.screenWidth;
        }

        RecordStore store = null;
        ByteArrayInputStream input = null;
        DataInputStream data = null;

        try {
            // Opening with create set to true means a first run creates an empty store, and the
            // record read is skipped.
            store = RecordStore.openRecordStore("rtbl_game", true);
            if (store.getNumRecords() != 0) {
                // Record 1 holds totalPoints followed by five ints per mode: bestStage,
                // currentStage, scores, extraPoints and the level score. That is 1 + 4 × 5 = 21
                // ints, or 84 bytes. saveGame writes the same order, so the two must change
                // together.
                input = new ByteArrayInputStream(store.getRecord(1));
                data = new DataInputStream(input);
                totalPoints = data.readInt();

                // If the record is shorter than expected, the read throws and the exception is
                // swallowed. Fields already read keep their loaded values and the rest keep what
                // they held before.
                for (int i = 0; i <= 3; ++i) {
                    bestStage[i] = data.readInt();
                    currentStage[i] = data.readInt();
                    scores[i] = data.readInt();
                    extraPoints[i] = data.readInt();
                    HighScores.levelScores[i] = data.readInt();
                }
            }
        } catch (Exception e) {
        } finally {
            // Cleanup closes the store first, then the streams, and ignores any failure.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }

                if (data != null) {
                    data.close();
                }

                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }

        }

        System.gc();
        Menu.textPanel = new HelpScreen();
        // The size passed to the four checks is a third of the screen width, or a third of the ESW
        // width when that is positive and differs from the real width. Example: a 240-pixel screen
        // gives 80, but ESW 176 gives 58.
        int checkSize = BaseCanvas.screenWidth / 3;
        int configuredWidth;
        if ((configuredWidth = GameResources.getInt("ESW", -1)) > 0 && BaseCanvas.screenWidth != configuredWidth) {
            checkSize = configuredWidth / 3;
        }

        // Each check stores its result in randomCodes, and the loop below treats only negative
        // results as passing.
        LevelBoard.randomCodes[0] = Main.checkAppKeys(Main.instance, GameResources.strings, "DVV", checkSize);
        LevelBoard.randomCodes[1] = Main.checkLocaleKeys(Main.instance, GameResources.strings, "MPE", checkSize);
        LevelBoard.randomCodes[2] = GameResources.verifyAppProperty(Main.instance, GameResources.strings, "HJS", checkSize);
        LevelBoard.randomCodes[3] = GameResources.verifyStringProperty(Main.instance, GameResources.strings, "DSU", checkSize);
        // gmgEnabled takes the WJ flag alone. wjEnabled additionally needs SE set to 1 and all
        // four codes negative.
        BaseCanvas.gmgEnabled = wjEnabled = GameResources.getInt("WJ", 0) == 1;
        wjEnabled &= GameResources.getInt("SE", 0) == 1;

        for (int i = 0; i < 4; ++i) {
            wjEnabled &= LevelBoard.randomCodes[i] < 0;
        }

        // The non-short-circuit & evaluates the DMGU lookup even when gmgEnabled is false. The
        // entry shows only when the feature is enabled and the URL string is non-empty.
        Main.moreGamesShown = BaseCanvas.gmgEnabled & GameResources.getString("DMGU").length() > 0;
        // From here on wjEnabled depends only on SE, which counts as on when it is absent.
        wjEnabled = GameResources.getInt("SE", 1) == 1;
        // When gmgPlayerX is 1, the more-games setting can be overridden: first by a bundled
        // settings file, then by application or system properties. Visibility is recomputed at the
        // end.
        if (GameResources.getInt("gmgPlayerX", 0) == 1) {
            try {
                DataInputStream settings = new DataInputStream(ResourceUtil.openResource("/GMG/GMG_settings.txt"));

                String line;
                try {
                    // Lines are read as key, colon, one space, value, so the value starts two
                    // characters after the colon. Example: "GMG-Mode: Off" gives key GMG-Mode and
                    // value Off. Lines without a colon are skipped.
                    while ((line = GameResources.readLine(settings, false)) != null) {
                        int colon;
                        if ((colon = line.indexOf(':')) > -1) {
                            String key = line.substring(0, colon);
                            if (key.equals("GMG-Mode")) {
                                String value = line.substring(colon + 2, line.length());
                                // Values other than On or Off leave the flag unchanged.
                                if (value.equals("Off")) {
                                    BaseCanvas.gmgEnabled = false;
                                } else if (value.equals("On")) {
                                    BaseCanvas.gmgEnabled = true;
                                }
                            }

                            if (key.equals("GMG-URL")) {
                                String value = line.substring(colon + 2, line.length());
                                // A URL from the file replaces the DMGU string that the visibility
                                // check and the menu read.
                                GameResources.strings.put("DMGU", value);
                            }
                        }
                    }
                } catch (EOFException e) {
                }

                settings.close();
            } catch (Exception e) {
            }

            String property;
            // The property is looked up in the application descriptor first, then in system
            // properties. Because it is applied after the file, a property that is set overrides
            // the file's choice.
            if ((property = Main.instance.getAppProperty("GMG-Mode")) == null) {
                property = System.getProperty("GMG-Mode");
            }

            if (property != null) {
                if (property.equals("Off")) {
                    BaseCanvas.gmgEnabled = false;
                } else if (property.equals("On")) {
                    // Turning the feature on by property also needs a URL from the same two
                    // sources. Without one, the earlier setting stays.
                    if ((property = Main.instance.getAppProperty("GMG-URL")) == null) {
                        property = System.getProperty("GMG-URL");
                    }

                    if (property != null) {
                        BaseCanvas.gmgEnabled = true;
                        GameResources.strings.put("DMGU", property);
                    }
                }
            }

            // Recomputed with the same rule as before, since either the flag or the URL may have
            // changed above.
            Main.moreGamesShown = BaseCanvas.gmgEnabled & GameResources.getString("DMGU").length() > 0;
        }

        // SMS features need both device support and a non-zero SMS configuration value.
        if (SmsSender.isSupported() && GameResources.getInt("SMS", 0) != 0) {
            smsEnabled = true;
        }

        String[] entry = null;

        try {
            // When parseServerEntry returns an array, its first four items become the server
            // title, text, link and extra fields. serverEntryLoaded then makes tick show that
            // title and text when the trial ends. An exception leaves entry null and the fields
            // untouched.
            entry = Menu.parseServerEntry(GameResources.getString("SSE"), 252, smsEnabled);
        } catch (Exception e) {
        }

        if (entry != null) {
            LevelBoard.serverEntryLoaded = true;
            LevelBoard.serverTitle = entry[0];
            LevelBoard.serverText = entry[1];
            LevelBoard.serverLink = entry[2];
            LevelBoard.serverExtra = entry[3];
        }

        // The gallery is on unless GALOFF is configured non-zero.
        galleryEnabled = GameResources.getInt("GALOFF", 0) == 0;
        // The full main menu has eight entries, and each hidden feature removes one.
        int itemCount = 8;
        if (!Main.moreGamesShown) {
            --itemCount;
        }

        if (!galleryEnabled) {
            --itemCount;
        }

        // rebuild the main menu without the hidden entries
        if (itemCount < 8) {
            // Entries are written in fixed order with the optional ones skipped, and the table
            // ends with 0. Example: with more games hidden and the gallery shown, the seven
            // entries are 17, 46, 2, 14, 11, 9, 0. With all eight entries the existing table is
            // kept.
            int index = 0;
            Menu.menuTables[0] = null;
            Menu.menuTables[0] = new int[itemCount];
            Menu.menuTables[0][index++] = 17;
            if (Main.moreGamesShown) {
                Menu.menuTables[0][index++] = 10;
            }

            Menu.menuTables[0][index++] = 46;
            Menu.menuTables[0][index++] = 2;
            if (galleryEnabled) {
                Menu.menuTables[0][index++] = 14;
            }

            Menu.menuTables[0][index++] = 11;
            Menu.menuTables[0][index++] = 9;
            Menu.menuTables[0][index] = 0;
        }

        // With the string table loaded, menu 5 gets three fixed items. The language list gets one
        // name and one item id per entry of GameResources.languages, with ids counting up from
        // LANGUAGE_ITEM.
        if (GameResources.stringsLoaded) {
            Menu.menuTables[5] = null;
            Menu.menuTables[5] = new int[3];
            Menu.menuTables[5][0] = 3;
            Menu.menuTables[5][1] = 28;
            Menu.menuTables[5][2] = 63;
            Menu.languageNames = new String[GameResources.languages.length];
            Menu.languageItems = new int[GameResources.languages.length];

            for (int i = 0; i < GameResources.languages.length; ++i) {
                Menu.languageNames[i] = GameResources.getString(GameResources.languageNamePrefix + GameResources.languages[i]);
                Menu.languageItems[i] = Menu.LANGUAGE_ITEM + i;
            }
        }

        if (Main.animateRotation) {
            RotationAnimation.reset();
        }

        // Layout runs only after every table above is final. State 0 then hands control to the
        // start-up menu in tick.
        Menu.layout();
        Menu.setMode(0);
        BaseCanvas.state = 0;
        return true;
    }

    /**
     * Writes progress to record 1 of rtbl_game in the layout initialize reads. With exiting set,
     * it first moves to state 99. Any exception is swallowed and the method returns normally.
     */
    public static void saveGame(boolean exiting) {
        if (exiting) {
            BaseCanvas.state = 99;
        }

        RecordStore store = null;
        DataOutputStream data = null;
        ByteArrayOutputStream output = null;

        try {
            store = RecordStore.openRecordStore("rtbl_game", true);
            output = new ByteArrayOutputStream();
            data = new DataOutputStream(output);
            data.writeInt(totalPoints);

            for (int i = 0; i <= 3; ++i) {
                data.writeInt(bestStage[i]);
                data.writeInt(currentStage[i]);
                data.writeInt(scores[i]);
                data.writeInt(extraPoints[i]);
                data.writeInt(HighScores.levelScores[i]);
            }

            byte[] bytes = output.toByteArray();
            // A new store gets its record through addRecord; afterwards record 1 is overwritten,
            // so the store holds a single record.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                // The streams are closed only when the store was opened; any exception during
                // cleanup is ignored.
                if (store != null) {
                    store.closeRecordStore();
                    if (data != null) {
                        data.close();
                    }

                    if (output != null) {
                        output.close();
                    }
                }
            } catch (Exception e) {
            }

            System.gc();
        }

    }

    /**
     * Paints one frame for the current state and returns the painted flag. For purchase states 102
     * to 110 it also reads KeyState.keys and starts send threads, so those screens handle keys
     * during paint. Only the splash, orientation notice, board and menu branches ever set painted
     * to true.
     */
    public final boolean drawScreen(Graphics g) {
        boolean painted = false;
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.setFont(BaseCanvas.font);
        int total;

        // State 110 is the reminder shown after backing out mid-purchase. The previous screen's
        // pendingMessage stays at the top in white, and a white box at the bottom holds a black
        // prompt and two labels.
        if (BaseCanvas.state == 110) {
            g.setColor(0);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            // sendState 1 means a send thread is running. Every purchase screen then shows only
            // the sending text and ignores keys until the thread resets sendState.
            if (sendState == 0) {
                g.setColor(255, 255, 255);
                g.fillRect(0, BaseCanvas.screenHeight - 75, BaseCanvas.screenWidth, 80);

                String[] msgLines = BaseCanvas.wrapLines(this.pendingMessage, BaseCanvas.screenWidth - 4);

                g.setColor(255, 255, 255);
                for (int i = 0; i < msgLines.length; i++) {
                    g.drawString(msgLines[i], 2, 2 + i * BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }

                msgLines = BaseCanvas.wrapLines("您还未完成付费，建议您继续付费", BaseCanvas.screenWidth - 4);

                g.setColor(0);
                for (int i = 0; i < msgLines.length; i++) {
                    g.drawString(msgLines[i], BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight - 70 + i * BaseCanvas.font.getHeight(), Graphics.HCENTER | Graphics.TOP);
                }

                g.drawString("付费", 2, BaseCanvas.screenHeight - BaseCanvas.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                g.drawString("退出", BaseCanvas.screenWidth - BaseCanvas.font.stringWidth("退出") - 2, BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);

                // Either of these two key bits confirms. The key state is cleared first so the
                // same press is not handled again on the next paint.
                if (((KeyState.keys & 0x4000) != 0) || ((KeyState.keys & 0x10) != 0)) {
                    KeyState.keys = 0;
                    // Confirming here sends the order message again and jumps to the screen that
                    // matches how many messages have already been sent.
                    new Thread() {
                        public void run() {
                            sendState = 1;
                            try {
                                if (SmsSender.send(order.address, order.message)) {
                                    // With price 1 the full run is seven messages, and sentCount
                                    // picks the next screen: 0 goes to 103, and each higher count
                                    // one screen further, up to 6 going to 109. Example: sentCount
                                    // 3 sends, moves to 106 and becomes 4, the count that screen
                                    // reports. A count of 7 or more changes neither state nor
                                    // counter.
                                    if (order.price == 1) {
                                        System.out.println("buygame====================================" + BaseCanvas.sentCount);

                                        switch (BaseCanvas.sentCount) {
                                            case 0:
                                                BaseCanvas.state = 103;
                                                BaseCanvas.sentCount++;
                                                BaseCanvas.persist();
                                                sendState = 0;
                                                break;
                                            case 1:
                                                BaseCanvas.state = 104;
                                                BaseCanvas.sentCount++;
                                                BaseCanvas.persist();
                                                sendState = 0;
                                                break;
                                            case 2:
                                                BaseCanvas.state = 105;
                                                BaseCanvas.sentCount++;
                                                BaseCanvas.persist();
                                                sendState = 0;
                                                break;
                                            case 3:
                                                BaseCanvas.state = 106;
                                                BaseCanvas.sentCount++;
                                                BaseCanvas.persist();
                                                sendState = 0;
                                                break;
                                            case 4:
                                                BaseCanvas.state = 107;
                                                BaseCanvas.sentCount++;
                                                BaseCanvas.persist();
                                                sendState = 0;
                                                break;
                                            case 5:
                                                BaseCanvas.state = 108;
                                                BaseCanvas.sentCount++;
                                                BaseCanvas.persist();
                                                sendState = 0;
                                                break;
                                            case 6:
                                                BaseCanvas.state = 109;
                                                BaseCanvas.sentCount++;
                                                BaseCanvas.persist();
                                                sendState = 0;
                                                break;
                                            default:
                                                break;
                                        }

                                    } else {
                                        // Other prices use a three-message run counted by
                                        // altSentCount: 0 goes to 103, 1 to 104 and 2 to 109. The
                                        // counter increments after every successful send, even
                                        // past 2.
                                        switch (BaseCanvas.altSentCount) {
                                            case 0:
                                                BaseCanvas.state = 103;
                                                break;
                                            case 1:
                                                BaseCanvas.state = 104;
                                                break;
                                            case 2:
                                                BaseCanvas.state = 109;
                                                break;
                                            default:
                                                break;
                                        }
                                        BaseCanvas.altSentCount++;
                                        BaseCanvas.persist();
                                        sendState = 0;
                                    }
                                } else {
                                    sendState = 0;
                                }

                            } catch (Exception e) {
                            } finally {
                                // The finally block clears sendState even when the send throws,
                                // which returns the screen to its prompt.
                                sendState = 0;
                            }
                        }
                    }.start();

                } else if ((KeyState.keys & 0x8000) != 0) {
                    // Backing out here stores the order's address and message as pending, persists
                    // them, and returns to the main menu in state 1.
                    sendState = 0;
                    BaseCanvas.pendingAddress = order.address;
                    BaseCanvas.pendingPort = order.message;
                    BaseCanvas.persist();
                    Menu.setMode(1);
                    BaseCanvas.state = 1;
                }
            } else {
                // While the thread runs, statusText is reset and redrawn centred on every paint.
                this.statusText = "发送中...";
                g.setColor(255, 255, 255);
                g.drawString(this.statusText, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (BaseCanvas.state == 109) {
            g.setColor(0);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            String text = "信息发送成功请点确定返回游戏";
            String[] msgLines = BaseCanvas.wrapLines("信息发送成功请点确定返回游戏", BaseCanvas.screenWidth - 4);

            g.setColor(255, 255, 255);
            for (int i = 0; i < msgLines.length; i++) {
                g.drawString(msgLines[i], 2, (BaseCanvas.screenHeight >> 1) - 10 + i * BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            g.drawString("确定", 2, BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
            // Confirming the completion screen clears the pending address and message and persists
            // that. It then marks the board for a full repaint and resumes play in state 2.
            if (((KeyState.keys & 0x4000) != 0) || ((KeyState.keys & 0x10) != 0)) {
                KeyState.keys = 0;
                BaseCanvas.pendingAddress = "";
                BaseCanvas.pendingPort = "";
                BaseCanvas.persist();
                LevelBoard.dirty = true;
                BaseCanvas.state = 2;
            }
        } else if (BaseCanvas.state == 108) {
            g.setColor(0);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            if (sendState == 0) {
                // The total is price times count; example: price 1 and count 6 give 6.
                total = order.price * order.count;
                this.pendingMessage = "您已发送6条短信，还需发送1条短信。\n" + "\n" + order.price + "元/条，合计" + total + "元(不含通信费)，客服电话：010-55501234\n"
                        + order.notice;

                String[] msgLines3 = BaseCanvas.wrapLines(this.pendingMessage, BaseCanvas.screenWidth - 4);
                g.setColor(255, 255, 255);
                for (int i = 0; i < msgLines3.length; i++) {
                    g.drawString(msgLines3[i], 2, 2 + i * BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                g.drawString("点播", 2, BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawString("返回", BaseCanvas.screenWidth - BaseCanvas.font.stringWidth("返回"), BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                // Confirming sends one more order message; on success the count rises and the
                // state moves on to 109.
                if (((KeyState.keys & 0x4000) != 0) || ((KeyState.keys & 0x10) != 0)) {
                    KeyState.keys = 0;
                    new Thread() {
                        public void run() {
                            sendState = 1;
                            try {

                                if (SmsSender.send(order.address, order.message)) {
                                    BaseCanvas.sentCount++;
                                    BaseCanvas.state = 109;
                                    BaseCanvas.persist();
                                    sendState = 0;
                                } else {
                                    sendState = 0;
                                }

                            } catch (Exception e) {
                            } finally {

                                sendState = 0;
                            }
                        }
                    }.start();
                } else if ((KeyState.keys & 0x8000) != 0) {
                    // Backing out of any mid-purchase screen leads to reminder state 110 rather
                    // than leaving the purchase.
                    KeyState.keys = 0;
                    BaseCanvas.state = 110;
                }
            } else {
                this.statusText = "发送中...";
                g.setColor(255, 255, 255);
                g.drawString(this.statusText, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // This if starts a second chain instead of continuing the first, so for states 108, 109
        // and 110 the tests below also run. None of 101 to 107 match then, so only the orientation
        // branch can draw on top of those screens.
        if (BaseCanvas.state == 107) {
            g.setColor(0);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            if (sendState == 0) {

                total = order.price * order.count;
                this.pendingMessage = "您已发送5条短信，还需发送2条短信。\n" + "\n" + order.price + "元/条，合计" + total + "元(不含通信费)，客服电话：010-55501234\n"
                        + order.notice;

                String[] msgLines3 = BaseCanvas.wrapLines(this.pendingMessage, BaseCanvas.screenWidth - 4);
                g.setColor(255, 255, 255);
                for (int i = 0; i < msgLines3.length; i++) {
                    g.drawString(msgLines3[i], 2, 2 + i * BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                g.drawString("点播", 2, BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawString("返回", BaseCanvas.screenWidth - BaseCanvas.font.stringWidth("返回"), BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                // A successful send moves from 107 to 108.
                if (((KeyState.keys & 0x4000) != 0) || ((KeyState.keys & 0x10) != 0)) {
                    KeyState.keys = 0;
                    new Thread() {
                        public void run() {
                            sendState = 1;
                            try {

                                if (SmsSender.send(order.address, order.message)) {
                                    BaseCanvas.sentCount++;
                                    BaseCanvas.state = 108;

                                    BaseCanvas.persist();
                                    sendState = 0;
                                } else {
                                    sendState = 0;
                                }

                            } catch (Exception e) {
                            } finally {

                                sendState = 0;
                            }
                        }
                    }.start();
                } else if ((KeyState.keys & 0x8000) != 0) {
                    KeyState.keys = 0;
                    BaseCanvas.state = 110;
                }
            } else {
                this.statusText = "发送中...";
                g.setColor(255, 255, 255);
                g.drawString(this.statusText, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (BaseCanvas.state == 106) {
            g.setColor(0);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            if (sendState == 0) {

                total = order.price * order.count;
                this.pendingMessage = "您已发送4条短信，还需发送3条短信。\n" + "\n" + order.price + "元/条，合计" + total + "元(不含通信费)，客服电话：010-55501234\n"
                        + order.notice;
                String[] msgLines4 = BaseCanvas.wrapLines(this.pendingMessage, BaseCanvas.screenWidth - 4);
                g.setColor(255, 255, 255);
                for (int i = 0; i < msgLines4.length; i++) {
                    g.drawString(msgLines4[i], 2, 2 + i * BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                g.drawString("点播", 2, BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawString("返回", BaseCanvas.screenWidth - BaseCanvas.font.stringWidth("返回"), BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                // A successful send moves from 106 to 107.
                if (((KeyState.keys & 0x4000) != 0) || ((KeyState.keys & 0x10) != 0)) {
                    KeyState.keys = 0;
                    new Thread() {
                        public void run() {
                            sendState = 1;
                            try {

                                if (SmsSender.send(order.address, order.message)) {
                                    BaseCanvas.sentCount++;
                                    BaseCanvas.state = 107;
                                    BaseCanvas.persist();

                                    sendState = 0;
                                } else {
                                    sendState = 0;
                                }

                            } catch (Exception e) {
                            } finally {

                                sendState = 0;
                            }
                        }
                    }.start();
                } else if ((KeyState.keys & 0x8000) != 0) {
                    KeyState.keys = 0;
                    BaseCanvas.state = 110;
                }
            } else {
                this.statusText = "发送中...";
                g.setColor(255, 255, 255);
                g.drawString(this.statusText, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (BaseCanvas.state == 105) {
            g.setColor(0);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            if (sendState == 0) {

                total = order.price * order.count;
                // Screen 105 sends only in the price-1 run. For other prices it shows the
                // completion text, confirming does nothing, and back still leads to 110.
                if (order.price == 1) {
                    this.pendingMessage = "您已发送3条短信，还需发送4条短信。\n" + "\n" + order.price + "元/条，合计" + total + "元(不含通信费)，客服电话：010-55501234\n"
                            + order.notice;
                } else {
                    this.pendingMessage = "信息发送成功请点确定返回游戏";
                }
                String[] msgLines5 = BaseCanvas.wrapLines(this.pendingMessage, BaseCanvas.screenWidth - 4);
                g.setColor(255, 255, 255);
                for (int i = 0; i < msgLines5.length; i++) {
                    g.drawString(msgLines5[i], 2, 2 + i * BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                g.drawString("点播", 2, BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawString("返回", BaseCanvas.screenWidth - BaseCanvas.font.stringWidth("返回"), BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                if (((KeyState.keys & 0x4000) != 0) || ((KeyState.keys & 0x10) != 0)) {
                    KeyState.keys = 0;
                    if (order.price == 1) {
                        new Thread() {
                            public void run() {
                                sendState = 1;
                                try {

                                    // A successful send moves from 105 to 106.
                                    if (SmsSender.send(order.address, order.message)) {
                                        BaseCanvas.sentCount++;
                                        BaseCanvas.state = 106;
                                        BaseCanvas.persist();
                                        sendState = 0;
                                    } else {
                                        sendState = 0;
                                    }

                                } catch (Exception e) {
                                } finally {

                                    sendState = 0;
                                }
                            }
                        }.start();
                    }
                } else if ((KeyState.keys & 0x8000) != 0) {
                    KeyState.keys = 0;
                    BaseCanvas.state = 110;
                }
            } else {
                this.statusText = "发送中...";
                g.setColor(255, 255, 255);
                g.drawString(this.statusText, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (BaseCanvas.state == 104) {
            g.setColor(0);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            if (sendState == 0) {

                total = order.price * order.count;
                // In the price-1 run this is the third of seven messages. For other prices it is
                // the last of three, and success jumps straight to 109.
                if (order.price == 1) {
                    this.pendingMessage = "您已发送2条短信，还需发送5条短信。\n" + "\n" + order.price + "元/条，合计" + total + "元(不含通信费)，客服电话：010-55501234\n"
                            + order.notice;
                } else {
                    this.pendingMessage = "您已发送2条短信，还需发送1条短信。\n" + "\n" + order.price + "元/条，合计" + total + "元(不含通信费)，客服电话：010-55501234\n"
                            + order.notice;
                }
                String[] msgLines1 = BaseCanvas.wrapLines(this.pendingMessage, BaseCanvas.screenWidth - 4);
                g.setColor(255, 255, 255);
                for (int i = 0; i < msgLines1.length; i++) {
                    g.drawString(msgLines1[i], 2, 2 + i * BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                g.drawString("点播", 2, BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawString("返回", BaseCanvas.screenWidth - BaseCanvas.font.stringWidth("返回"), BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                if (((KeyState.keys & 0x4000) != 0) || ((KeyState.keys & 0x10) != 0)) {
                    KeyState.keys = 0;
                    if (order.price == 1) {
                        new Thread() {
                            public void run() {
                                sendState = 1;

                                try {

                                    // A successful send moves from 104 to 105.
                                    if (SmsSender.send(order.address, order.message)) {
                                        BaseCanvas.sentCount++;
                                        BaseCanvas.state = 105;

                                        BaseCanvas.persist();
                                        sendState = 0;
                                    } else {
                                        sendState = 0;
                                    }

                                } catch (Exception e) {
                                } finally {

                                    sendState = 0;
                                }
                            }
                        }.start();

                    } else {
                        new Thread() {
                            public void run() {
                                sendState = 1;

                                try {

                                    if (SmsSender.send(order.address, order.message)) {
                                        BaseCanvas.altSentCount++;
                                        BaseCanvas.state = 109;

                                        BaseCanvas.persist();
                                        sendState = 0;
                                    } else {
                                        sendState = 0;
                                    }

                                } catch (Exception e) {
                                } finally {

                                    sendState = 0;
                                }
                            }
                        }.start();
                    }
                } else if ((KeyState.keys & 0x8000) != 0) {
                    KeyState.keys = 0;
                    BaseCanvas.state = 110;
                }
            } else {
                this.statusText = "发送中...";
                g.setColor(255, 255, 255);
                g.drawString(this.statusText, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (BaseCanvas.state == 103) {
            g.setColor(0);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            if (sendState == 0) {

                total = order.price * order.count;
                // Price 1 counts the free first message, so it reports one sent and six to go;
                // other prices report one of three sent.
                if (order.price == 1) {
                    this.pendingMessage = "您已发送1条免费短信，还需发送6条短信。\n" + "\n" + order.price + "元/条，合计" + total + "元(不含通信费)，客服电话：010-55501234\n"
                            + order.notice;
                } else {
                    this.pendingMessage = "您已发送1条短信，还需发送2条短信。\n" + "\n" + order.price + "元/条，合计" + total + "元(不含通信费)，客服电话：010-55501234\n"
                            + order.notice;
                }
                String[] msgLines6 = BaseCanvas.wrapLines(this.pendingMessage, BaseCanvas.screenWidth - 4);
                g.setColor(255, 255, 255);
                for (int i = 0; i < msgLines6.length; i++) {
                    g.drawString(msgLines6[i], 2, 2 + i * BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                g.drawString("点播", 2, BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawString("返回", BaseCanvas.screenWidth - BaseCanvas.font.stringWidth("返回"), BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                if (((KeyState.keys & 0x4000) != 0) || ((KeyState.keys & 0x10) != 0)) {
                    KeyState.keys = 0;
                    // Both runs move on to 104; only the counter that increments differs.
                    if (order.price == 1) {
                        new Thread() {
                            public void run() {
                                sendState = 1;

                                try {

                                    if (SmsSender.send(order.address, order.message)) {
                                        BaseCanvas.sentCount++;
                                        BaseCanvas.state = 104;
                                        BaseCanvas.persist();
                                        sendState = 0;
                                    } else {
                                        sendState = 0;
                                    }

                                } catch (Exception e) {
                                } finally {

                                    sendState = 0;
                                }
                            }
                        }.start();
                    } else {
                        new Thread() {
                            public void run() {
                                sendState = 1;

                                try {

                                    if (SmsSender.send(order.address, order.message)) {
                                        BaseCanvas.altSentCount++;
                                        BaseCanvas.state = 104;
                                        BaseCanvas.persist();
                                        sendState = 0;
                                    } else {
                                        sendState = 0;
                                    }

                                } catch (Exception e) {

                                } finally {

                                    sendState = 0;
                                }
                            }
                        }.start();
                    }
                } else if ((KeyState.keys & 0x8000) != 0) {
                    KeyState.keys = 0;
                    BaseCanvas.state = 110;
                }
            } else {
                this.statusText = "发送中...";
                g.setColor(255, 255, 255);
                g.drawString(this.statusText, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }

        } else if (BaseCanvas.state == 102) {
            g.setColor(0);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            // Unlike the other purchase screens, this one computes the total before the sendState
            // check.
            total = order.price * order.count;
            if (sendState == 0) {

                // The opening screen explains the run. With price 1 it announces count paid
                // messages plus one free message, count + 1 in all; for example, count 6 gives
                // seven messages and a total of 6. Other prices need only count messages.
                if (order.price == 1) {
                    this.pendingMessage = "亲爱的用户，购买该款游戏价值6元，本次扣费" + total + "元，“点播”后您将继续游戏。需发"
                            + order.count + "条收费短信，" + order.price + "元/条，共" + (order.count + 1) + "条，" + "合计" + total
                            + "元(不含通信费)，客服电话：010-55501234\n" + "\n" + order.notice + "\n" + "\n"
                            + "您已经发送0条短信，还需发送" + (order.count + 1) + "条短信，第一条免费短信是用来接收免费游戏信息。";
                } else {
                    this.pendingMessage = "亲爱的用户，购买该款游戏价值6元，本次扣费" + total + "元，“点播”后您将继续游戏。需发送"
                            + order.count + "条收费短信，" + order.price + "元/条，合计" + total + "元(不含通信费)，客服电话：010-55501234\n" + "\n"
                            + order.notice + "\n" + "\n" + "您已经发送0条短信，还需发送" + order.count + "条短信。";
                }
                String[] msgLines7 = BaseCanvas.wrapLines(this.pendingMessage, BaseCanvas.screenWidth - 4);
                g.setColor(255, 255, 255);
                for (int i = 0; i < msgLines7.length; i++) {
                    g.drawString(msgLines7[i], 2, 2 + i * BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                g.drawString("点播", 2, BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawString("返回", BaseCanvas.screenWidth - BaseCanvas.font.stringWidth("返回"), BaseCanvas.screenHeight - BaseCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                if (((KeyState.keys & 0x4000) != 0) || ((KeyState.keys & 0x10) != 0)) {
                    KeyState.keys = 0;
                    System.out.println("=============>" + order.count);
                    // With price 1 the first send goes to the order's free address with its free
                    // message rather than the paid ones, and success moves to 103.
                    if (order.price == 1) {
                        new Thread() {
                            public void run() {
                                sendState = 1;
                                if (SmsSender.send(order.freeAddress, order.freeMessage)) {
                                    BaseCanvas.sentCount++;
                                    BaseCanvas.state = 103;
                                    BaseCanvas.persist();
                                    sendState = 0;
                                } else {
                                    // a refused send leaves the screen as the other screens do
                                    sendState = 0;
                                }
                            }
                        }.start();
                    } else {
                        new Thread() {
                            public void run() {
                                sendState = 1;
                                try {

                                    // A successful send moves to 103 and counts in altSentCount.
                                    if (SmsSender.send(order.address, order.message)) {
                                        BaseCanvas.altSentCount++;
                                        BaseCanvas.state = 103;
                                        BaseCanvas.persist();
                                        sendState = 0;
                                    } else {
                                        sendState = 0;
                                    }

                                } catch (Exception e) {
                                } finally {

                                    sendState = 0;
                                }
                            }
                        }.start();
                    }
                } else if ((KeyState.keys & 0x8000) != 0) {
                    // Backing out of the opening screen returns to the menu without storing a
                    // pending order, unlike state 110.
                    Menu.setMode(1);
                    BaseCanvas.state = 1;
                }
            } else {
                this.statusText = "发送中...";
                g.setColor(255, 255, 255);
                g.drawString(this.statusText, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (BaseCanvas.state == 101) {
            if (BaseCanvas.splashImage != null) {
                // Only a set splashImage is drawn. While it is null, nothing is painted and
                // painted stays false.
                painted = true;
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                g.drawImage(BaseCanvas.splashImage, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if (GameResources.turismoShown && GameResources.turismo != null) {
                    // The extra image is centred horizontally with its bottom edge 5 pixels above
                    // the bottom of the screen.
                    g.drawImage(GameResources.turismo, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight - 5, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }

        } else if (GameResources.orientation != 0 && (GameResources.orientation != 1 || BaseCanvas.screenWidth >= BaseCanvas.screenHeight)) {
            // the screen is held the wrong way round
            if (GameResources.noFlipImage != null) {
                // With orientation 1 this branch is taken whenever the screen is at least as wide
                // as tall; any orientation value other than 0 or 1 always takes it. Without the
                // notice image nothing is drawn.
                painted = true;
                g.setColor(0);
                g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                g.drawImage(GameResources.noFlipImage, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (BaseCanvas.state != 1 && BaseCanvas.state != 0) {
            // In state 2 the board paints itself unless a session is paused. While paused, the
            // menu is put into mode 2 if its phase is -10. Board and overlay are then redrawn only
            // when the menu asks for it or h320Mode is set.
            if (BaseCanvas.state == 2) {
                if (!sessionActive) {
                    painted = LevelBoard.paint(g);
                } else {
                    if (Menu.phase == -10) {
                        Menu.setMode(2);
                    }
                    if (Menu.needsRedraw || Main.h320Mode) {
                        LevelBoard.dirty = true;
                        LevelBoard.paint(g);
                        Menu.paint(g);
                        painted = true;
                    }
                }
            }
        } else {
            // States 0 and 1 are menu screens, painted entirely by Menu.
            painted = Menu.paint(g);
        }

        // When cheats are on and the border option is set, a red outline blinks: it is drawn
        // during even seconds of the system clock and skipped during odd ones. 16711680 is
        // 0xFF0000.
        if (Main.cheatBorder && Main.cheatsOn
                && System.currentTimeMillis() / 1000L % 2L == 0L) {
            g.setColor(16711680);
            g.drawRect(0, 0, BaseCanvas.screenWidth - 1, BaseCanvas.screenHeight - 1);
        }

        return painted;
    }

    /**
     * Advances one frame. It handles a pending size change, counts down the music resume, then
     * routes input and game results by BaseCanvas.state and sessionActive. frameNo is passed
     * through to LevelBoard.tick.
     */
    public final void tick(byte frameNo) {
        if (BaseCanvas.sizeChangePending) {
            // The flag is cleared first so each resize is handled once. A non-zero sizeChangeOff
            // ignores the change entirely.
            BaseCanvas.sizeChangePending = false;
            if (GameResources.sizeChangeOff == 0) {
                ScrollingText.reset();
                Menu.relayout();
                if (BaseCanvas.state == 1 && Menu.screenId == Menu.SCREEN_SCORES) {
                    Menu.refresh();
                }

                // Orientation 1 expects portrait. Turning to landscape stops sound and pauses play
                // when outside the menu with the board in game states 4 to 6. Turning back
                // schedules music to resume and creates the board image if initialize skipped it.
                if (GameResources.orientation == 1) {
                    if (BaseCanvas.screenWidth > BaseCanvas.screenHeight) {
                        GameResources.soundManager.stop();
                        if (BaseCanvas.state != 1 && LevelBoard.gameState >= 4 && LevelBoard.gameState < 7) {
                            sessionActive = true;
                        }
                    } else {
                        super.musicResumePending = true;
                        if (LevelBoard.boardImage == null) {
                            LevelBoard.boardImage = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                            ScrollingText.init();
                            LevelBoard.screenHeight = BaseCanvas.screenHeight;
                            LevelBoard.screenWidth = BaseCanvas.screenWidth;
                        }
                    }
                } else if (BaseCanvas.state == 2) {
                    // Under other orientation settings, a resize during play restarts the current
                    // stage so the board is rebuilt at the new size. A failed start falls back to
                    // the menu.
                    LevelBoard.resetBoard(true);
                    Menu.closeMenu();
                    BaseCanvas.state = 2;
                    Menu.prepareGame();
                    if (!LevelBoard.startLevel(LevelBoard.stageTable[currentStage[currentMode] - 1][0], currentMode)) {
                        Menu.setMode(1);
                        BaseCanvas.state = 1;
                    }

                    Main.gcPause();
                }
            }
        }

        // Music resume waits while state is 3. musicResumeDelay counts down one per tick. At 0, if
        // the menu is in its menu music stage, sound 10 is played with -1 after a half-second
        // sleep, and the pending flag is cleared either way. A negative delay neither counts down
        // nor clears the flag.
        if (super.musicResumePending && BaseCanvas.state != 3) {
            if (BaseCanvas.musicResumeDelay == 0) {
                if (Menu.musicStage == Menu.STAGE_MENU) {
                    Main.safeSleep(500L);
                    GameResources.soundManager.play(10, -1);
                }

                super.musicResumePending = false;
            } else if (BaseCanvas.musicResumeDelay > 0) {
                --BaseCanvas.musicResumeDelay;
            }
        }

        // In landscape under orientation 1, input and game logic stop here, so play stays frozen
        // until the device turns back.
        if (GameResources.orientation == 1 && BaseCanvas.screenWidth > BaseCanvas.screenHeight) {
            return;
        }

        KeyState.tickHold();
        int idleCommand = noCommand();

        // State 0 is the start-up menu. When Menu.update reports it finished, the main menu opens
        // in state 1, with a brief -10 state set before closeMenu runs.
        if (BaseCanvas.state == 0) {
            if (Menu.update()) {
                BaseCanvas.state = -10;
                Menu.closeMenu();
                Menu.setMode(1);
                BaseCanvas.state = 1;
                return;
            }
        } else if (!sessionActive && BaseCanvas.state == 2) {
            // count down the trial counters; the trial ends when one reaches zero
            if (LevelBoard.magicValue < 0L) {
                // Each trial counter is read with default 4682. When bit 31 and above are clear (a
                // non-negative value), it is decremented once per play tick and written back as
                // text. When any counter reaches 0 or below, magicValue becomes the current time,
                // which ends the trial. Example: a stored 1 becomes 0 and ends the trial on this
                // tick. Negative counters are never changed.
                for (int i = 0; i < LevelBoard.propertyKeys.length; ++i) {
                    long counter = GameResources.getInt(LevelBoard.propertyKeys[i], 4682);
                    if ((counter & -2147483648L) == 0L) {
                        --counter;
                        if (counter <= 0L) {
                            LevelBoard.magicValue = System.currentTimeMillis();
                        }

                        GameResources.putString(LevelBoard.propertyKeys[i], String.valueOf(counter));
                    }
                }
            }

            // A positive magicValue ends play. The menu opens on screen 7 showing the server title
            // and text parsed in initialize, or the panel's default text when none was loaded.
            if (LevelBoard.magicValue > 0L) {
                Menu.closeMenu();
                BaseCanvas.state = 1;
                Menu.setMode(1);
                if (LevelBoard.serverEntryLoaded) {
                    Menu.textPanel.setMessage(LevelBoard.serverTitle, LevelBoard.serverText);
                } else {
                    Menu.textPanel.showDefault();
                }

                Menu.showScreen(7, false);
                return;
            }

            int result;
            // Board results: -2 sets sessionActive and opens menu mode 2 over the board, -3 means
            // the stage was cleared, -5 restarts the same stage, and -4 shows the REPLAY message.
            // Any other value keeps play going.
            if ((result = LevelBoard.tick(frameNo)) == -2 || idleCommand == -2) {
                sessionActive = true;
                Menu.setMode(2);
                return;
            }

            if (result == -3 || idleCommand == -3) {
                // The stage's score and cleared blocks are added to the mode totals before
                // startStage advances and saves.
                scores[currentMode] += LevelBoard.score;
                extraPoints[currentMode] += LevelBoard.blocksCleared;
                startStage(true);
                return;
            }

            if (result == -5 || idleCommand == -5) {
                startStage(false);
                return;
            }

            if (result == -4 || idleCommand == -4) {
                BaseCanvas.state = -10;
                Menu.closeMenu();
                Menu.setMode(1);
                BaseCanvas.state = 1;
                Menu.pendingKey = 47;
                // The message list is cleared and refilled with the wrapped REPLAY text before the
                // message screen opens.
                Menu.messages.removeAllElements();
                GameResources.wrapText(Menu.messages, GameResources.getString("REPLAY"), 4, 0);
                Menu.showScreen(Menu.SCREEN_MESSAGE, true);
                return;
            }
        } else if (sessionActive || BaseCanvas.state == 1) {
            // Menu keys are mapped to a command. -1 means none and falls back to idleCommand,
            // which matches no case.
            Menu.update();

            int command;
            if ((command = Menu.handleKeys(KeyState.keys)) == -1) {
                command = idleCommand;
            }

            switch (command) {
                // Command 10 shuts the menu down and opens a fixed store address; when openUrl
                // returns true, the app is destroyed at once. Otherwise play continues in the
                // menu.
                case 10:
                    GameResources.getString("DMGU");
                    boolean countersExpired = true;
                    if (LevelBoard.magicValue < 0L) {
                        for (int i = 0; i < LevelBoard.propertyKeys.length; ++i) {
                            long counter = GameResources.getInt(LevelBoard.propertyKeys[i], 4682);
                            if ((counter & -2147483648L) == 0L) {
                                countersExpired = false;
                            }
                        }
                    }

                    if (!countersExpired) {
                        GameResources.getString("DDMGU");
                    }

                    Menu.shutdown();
                    if (BaseCanvas.openUrl("http://wap.store.example/")) {
                        Main.instance.destroyApp(true);
                        return;
                    }
                    break;

                // Command 35 resumes play: the pause flag clears and the board is marked for a
                // full repaint.
                case 35:
                    sessionActive = false;
                    LevelBoard.dirty = true;
                    Menu.closeMenu();

                    break;

                // Command 52 deletes the saved progress store, ignoring failure, then opens the
                // DDMGU URL and exits.
                case 52:
                    try {
                        RecordStore.deleteRecordStore("rtbl_game");
                    } catch (Exception e) {
                    }

                    Menu.closeMenu();
                    BaseCanvas.state = 99;
                    BaseCanvas.openUrl(GameResources.getString("DDMGU"));
                    Main.instance.destroyApp(false);
                    return;

                case 54:
                    returnToMenu();
                    return;

                case 55:
                    submitScores();
                    return;

                // Command 61 starts play in currentMode. Starting below the best stage reached
                // clears that mode's running score and extra points and saves that.
                case 61:
                    if (currentStage[currentMode] < bestStage[currentMode]) {
                        scores[currentMode] = 0;
                        extraPoints[currentMode] = 0;
                        saveGame(false);
                    }

                    // Switching modes zeroes every stage row from column 1 on. Values from the
                    // previous mode's table do not remain in columns the new table does not write.
                    // Column 0 is rewritten below.
                    if (LevelBoard.tableMode != currentMode) {
                        for (int row = 0; row < LevelBoard.stageTable.length; ++row) {
                            for (int col = 1; col < LevelBoard.stageTable[row].length; ++col) {
                                LevelBoard.stageTable[row][col] = 0;
                            }
                        }
                    }

                    switch (currentMode) {
                        case 0:
                            if (LevelBoard.tableMode != 0) {
                                // Mode 0 needs only column 0, filled with stage numbers 1 to 28.
                                // Its goal colour comes from column 1, which the clearing above
                                // leaves at 0 after a switch.
                                for (int i = 0; i < maxStages[0]; ++i) {
                                    LevelBoard.stageTable[i][0] = i + 1;
                                }
                            }
                            break;
                        case 1:
                            if (LevelBoard.tableMode != 1) {
                                // Modes 1 and 2 load up to 40 rows (last row index 39) from their
                                // level files. A table is loaded only when the mode changes, and
                                // tableMode records which one is present.
                                loadLevelData("/res/walk.bin", maxStages[1] - 1);
                            }
                            break;
                        case 2:
                            if (LevelBoard.tableMode != 2) {
                                loadLevelData("/res/arkada.bin", maxStages[2] - 1);
                            }
                            break;
                        case 3:
                            // Mode 3 has one stage, built from the picked menu index with fixed
                            // speed, starting blocks, speed level and danger rows. These fill the
                            // four columns startStage reads for mode 3.
                            LevelBoard.stageTable[0][0] = Menu.pickedIndex;
                            LevelBoard.stageTable[0][1] = 10;
                            LevelBoard.stageTable[0][2] = 150;
                            LevelBoard.stageTable[0][3] = 10;
                            LevelBoard.stageTable[0][4] = 7;
                            break;
                        default:
                            break;
                    }

                    LevelBoard.tableMode = currentMode;
                    startStage(false);
                    return;

                default:
                    break;
            }
        }
    }

    /**
     * Starts the current mode's stage, advancing first when completed is true. Past the last stage
     * it clamps and ends the mode. Otherwise it copies the stage row's columns into LevelBoard,
     * records the best stage, saves after a completion, and starts the level. Example: mode 3 has
     * one stage, so completing it makes currentStage 2, which exceeds 1 and calls finishMode.
     */
    public static void startStage(boolean completed) {
        LevelBoard.resetBoard(true);
        Menu.closeMenu();
        if (completed) {
            ++currentStage[currentMode];
        }

        if (currentStage[currentMode] > maxStages[currentMode]) {
            currentStage[currentMode] = maxStages[currentMode];
            bestStage[currentMode] = maxStages[currentMode];
            // Only a completion saves; restarts and first starts do not.
            if (completed) {
                saveGame(false);
            }

            Menu.setMode(1);
            BaseCanvas.state = 1;
            finishMode();
        } else {
            // Rows are indexed by currentStage - 1 because stages count from 1.
            LevelBoard.resetCounters();
            switch (currentMode) {
                case 0:
                    LevelBoard.colorsInPlay = 6;
                    LevelBoard.goalColor = LevelBoard.stageTable[currentStage[currentMode] - 1][1];
                    break;
                case 1:
                    // Mode 1 row columns hold colours (1), base speed (2), starting blocks (3),
                    // speed level (4), danger rows (5), goal colour (6) and target score (7). Up
                    // to two pairs follow in columns 8-9 and 10-11.
                    LevelBoard.colorsInPlay = LevelBoard.stageTable[currentStage[currentMode] - 1][1];
                    LevelBoard.baseSpeed = LevelBoard.stageTable[currentStage[currentMode] - 1][2];
                    LevelBoard.startBlocks = LevelBoard.stageTable[currentStage[currentMode] - 1][3];
                    LevelBoard.speedLevel = LevelBoard.stageTable[currentStage[currentMode] - 1][4];
                    LevelBoard.dangerRows = LevelBoard.stageTable[currentStage[currentMode] - 1][5];
                    LevelBoard.goalColor = LevelBoard.stageTable[currentStage[currentMode] - 1][6];
                    LevelBoard.targetScore = LevelBoard.stageTable[currentStage[currentMode] - 1][7];
                    LevelBoard.bonusCount = 0;
                    // A pair counts only when both its values are positive, and the second pair is
                    // checked only after the first. Example: columns 8 to 11 holding 3, 2, 0, 5
                    // give bonusCount 1 with bonusCounts[0] = {3, 2}.
                    if (LevelBoard.stageTable[currentStage[currentMode] - 1][8] > 0 && LevelBoard.stageTable[currentStage[currentMode] - 1][9] > 0) {
                        ++LevelBoard.bonusCount;
                        if (LevelBoard.stageTable[currentStage[currentMode] - 1][10] > 0 && LevelBoard.stageTable[currentStage[currentMode] - 1][11] > 0) {
                            ++LevelBoard.bonusCount;
                        }
                    }

                    if (LevelBoard.bonusCount > 0) {
                        // The array is allocated only when there is at least one pair; with none,
                        // bonusCounts keeps whatever it held before.
                        LevelBoard.bonusCounts = new int[LevelBoard.bonusCount][2];

                        for (int i = 0; i < LevelBoard.bonusCount; ++i) {
                            // Pair i lives at columns 8 + 2i and 9 + 2i.
                            LevelBoard.bonusCounts[i][0] = LevelBoard.stageTable[currentStage[currentMode] - 1][8 + (i << 1)];
                            LevelBoard.bonusCounts[i][1] = LevelBoard.stageTable[currentStage[currentMode] - 1][9 + (i << 1)];
                        }
                    }
                    break;
                case 2:
                    LevelBoard.colorsInPlay = LevelBoard.stageTable[currentStage[currentMode] - 1][1];
                    LevelBoard.baseSpeed = LevelBoard.stageTable[currentStage[currentMode] - 1][2];
                    LevelBoard.startBlocks = LevelBoard.stageTable[currentStage[currentMode] - 1][3];
                    LevelBoard.speedLevel = LevelBoard.stageTable[currentStage[currentMode] - 1][4];
                    LevelBoard.dangerRows = LevelBoard.stageTable[currentStage[currentMode] - 1][5];
                    LevelBoard.timeLimitSecs = LevelBoard.stageTable[currentStage[currentMode] - 1][6];
                    // Column 6 is a limit in seconds, and timeLeft holds 40 units per second, so
                    // 90 seconds gives 3600.
                    LevelBoard.timeLeft = LevelBoard.stageTable[currentStage[currentMode] - 1][6] * 40;
                    LevelBoard.targetScore = LevelBoard.stageTable[currentStage[currentMode] - 1][7];
                    break;
                case 3:
                    // Mode 3 fixes four colours and reads columns 1 to 4 for the remaining
                    // settings.
                    LevelBoard.colorsInPlay = 4;
                    LevelBoard.baseSpeed = LevelBoard.stageTable[currentStage[currentMode] - 1][1];
                    LevelBoard.startBlocks = LevelBoard.stageTable[currentStage[currentMode] - 1][2];
                    LevelBoard.speedLevel = LevelBoard.stageTable[currentStage[currentMode] - 1][3];
                    LevelBoard.dangerRows = LevelBoard.stageTable[currentStage[currentMode] - 1][4];
                    break;
                default:
                    break;
            }

            // bestStage only grows.
            bestStage[currentMode] = currentStage[currentMode] > bestStage[currentMode] ? currentStage[currentMode]
                    : bestStage[currentMode];
            if (completed) {
                saveGame(false);
            }

            BaseCanvas.state = 2;
            Menu.prepareGame();
            // Column 0 names the level to start; if startLevel fails, the game falls back to the
            // menu.
            if (!LevelBoard.startLevel(LevelBoard.stageTable[currentStage[currentMode] - 1][0], currentMode)) {
                Menu.setMode(1);
                BaseCanvas.state = 1;
            }
        }

        Main.gcPause();
    }

    /**
     * Ends a finished mode. The SMS message screen is shown only if SMS is enabled, the mode's
     * total score (saved scores plus the current board score) is positive, and both the SMS number
     * and the mode's port are configured. It carries a congratulation, the score and the SMS text.
     * Otherwise name entry opens when the score qualifies for the high score table, or the scores
     * screen opens directly.
     */
    public static void finishMode() {
        HighScores.selectLevel(currentMode);
        int showScores = 1;
        Main.gcPause();
        String message;
        if (smsEnabled && scores[currentMode] + LevelBoard.score > 0) {
            smsNumber = GameResources.getStringOr("SC_SMS_NUM", "");
            switch (currentMode) {
                case 0:
                    smsPort = GameResources.getStringOr("SP0", "");
                    break;
                case 1:
                    smsPort = GameResources.getStringOr("SP1", "");
                    break;
                case 2:
                    smsPort = GameResources.getStringOr("SP2", "");
                    break;
                case 3:
                    smsPort = GameResources.getStringOr("SP3", "");
                    break;
                default:
                    break;
            }

            // Both configured strings must be non-empty.
            if (smsNumber.length() > 0 && smsPort.length() > 0) {
                showScores = 0;
                Menu.setMode(1);
                BaseCanvas.state = 1;
                // pendingKey 58 is stored for the message screen, and showScores is 0 so the high
                // score branch below is skipped.
                Menu.pendingKey = 58;
                Menu.messages.removeAllElements();
                GameResources.wrapText(Menu.messages, GameResources.getString("CONGRAT"), 4, 0);
                GameResources.wrapText(Menu.messages, GameResources.getString("GCOMPL"), 4, 0);
                GameResources.wrapText(Menu.messages, GameResources.getString("YSCORE") + " " + (scores[currentMode] + LevelBoard.score),
                        4, 0);
                int marker;
                // insert the price where the message has the %pp% placeholder
                if ((marker = (message = GameResources.getString("SC_SMS_MSG")).indexOf("%pp%")) != -1) {
                    message = message.substring(0, marker) + GameResources.getString("SC_SMS_PR")
                            + message.substring(marker + "%pp%".length());
                }

                // The SMS text is split on newlines so each part wraps separately; these parts
                // pass 8 to wrapText where the earlier messages pass 4.
                String[] lines = GameResources.split(message, '\n');

                for (int i = 0; i < lines.length; ++i) {
                    GameResources.wrapText(Menu.messages, lines[i], 8, 0);
                }

                Menu.showScreen(Menu.SCREEN_MESSAGE, true);
            }
        }

        if (showScores != 0) {
            if (HighScores.qualifies(scores[currentMode] + LevelBoard.score)) {
                Menu.showScreen(Menu.SCREEN_NAME, false);
            } else {
                returnToMenu();
            }
        }
    }

    /**
     * Handles menu command 55. When the more-games entry is shown and SCORES_SEND is configured, a
     * GTSQ prompt opens with pendingKey 56 instead of the scores screen; otherwise it goes to the
     * scores screen.
     */
    private static void submitScores() {
        int showScores = 1;
        if (Main.moreGamesShown && GameResources.getStringOr("SCORES_SEND", "").length() > 0) {
            showScores = 0;
            Menu.setMode(1);
            BaseCanvas.state = 1;
            Menu.pendingKey = 56;
            Menu.messages.removeAllElements();
            GameResources.wrapText(Menu.messages, GameResources.getString("GTSQ"), 4, 0);
            Menu.showScreen(Menu.SCREEN_MESSAGE, true);
        }

        if (showScores != 0) {
            returnToMenu();
        }

    }

    /**
     * Inserts the run's total into the mode's high score table, opens the scores screen with the
     * new row highlighted, then clears the run totals. highlightRow is rank + 1, so a negative
     * rank gives 0 and no highlight. Example: rank 0 highlights row 1.
     */
    private static void returnToMenu() {
        int rank;
        sessionActive = false;
        Menu.setMode(1);
        BaseCanvas.state = 1;
        if ((rank = HighScores.insertScore(scores[currentMode] + LevelBoard.score,
                currentMode)) >= 0) {
            Menu.setSelection(7, 1);
            Menu.highlightRow = rank + 1;
        } else {
            Menu.highlightRow = 0;
        }

        // The run totals are cleared only after insertScore has read them.
        scores[currentMode] = 0;
        extraPoints[currentMode] = 0;
        Menu.showScreen(Menu.SCREEN_SCORES, true);
    }

    // reads rows of shorts separated by -1 into the board cells, up to lastRow
    private static int loadLevelData(String path, int lastRow) {
        // Returns the row index reached. Example: shorts 5, 2, -1, 7, -1 with lastRow 1 fill row 0
        // with 5, 2 and row 1 with 7, then return 1. A failure to open returns 0, and an early end
        // of data returns the row in progress.
        int row = 0;
        int col = 0;

        try {
            DataInputStream stream = new DataInputStream(ResourceUtil.openResource(path));

            try {
                // The first value of each row is stored without the -1 check, because the read
                // after a terminator goes straight into the next pass of the loop.
                short value = stream.readShort();
                while (true) {
                    LevelBoard.stageTable[row][col] = value;
                    if ((value = stream.readShort()) == -1) {
                        // Reaching lastRow's terminator stops reading even if the file continues.
                        if (row == lastRow) {
                            stream.close();
                            return row;
                        }

                        row++;
                        col = 0;
                        value = stream.readShort();
                    } else {
                        col++;
                    }
                }
            } catch (EOFException e) {
                stream.close();
                return row;
            }
        } catch (IOException e) {
            return row;
        }
    }
}
