/*
 * Runs the menu layer as a state machine over static fields. update advances it one tick,
 * handleKeys turns the pressed key bits into moves in the shown menu table or screen and returns a
 * command number for SmsPurchaseCanvas.tick, and paint draws whatever phase and screenId select.
 * Menus nest through parentMenu, which openMenu fills when a menu is entered from the current one,
 * so the back key retraces the path. The options record and HighScores' single-record stores are
 * written through writeRecord and closeStore. A gallery SMS runs on a worker thread that only sets
 * the volatile smsState, which update then acts on in the menu's own tick.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The title screen, the menus and the menu's screens (high scores, name entry, messages,
 * help texts, gallery, board picker), drawn over the falling blocks of Precipitation or,
 * in mode 2, over the game on hold.
 *
 * phase: the mode shown (0 title, 1 main menu, 2 in-game menu), -10 when closed.
 * currentMenu: the menu table shown (index into menuTables) while screenId is -1.
 * screenId: the screen shown over the menu, -1 for none (7 trial ended, 8 high scores,
 * 9 name entry, 10 message, 11 help or about text, 12 gallery, 13 board picker).
 * A menu item's id is the str_<id> of its label and, where SmsPurchaseCanvas.tick
 * handles it, the command handleKeys returns.
 * musicStage: 5 while the menu music belongs on, 4 while a game runs.
 * phrasesOption: the phrases option, 29 when ScrollingText phrases are shown in the game.
 */
public final class Menu {
    /**
     * Key masks are bit sets tested against the pressed keys, and a mask with two bits answers
     * either key. KEY_SELECT includes the KEY_LSK bit, so the left soft key also selects wherever
     * KEY_SELECT is tested.
     */
    private static final int KEY_UP = 2;
    private static final int KEY_DOWN = 128;
    private static final int KEY_LEFT = 8 | 1024;
    private static final int KEY_RIGHT = 32 | 2048;
    private static final int KEY_SELECT = 16 | 0x4000;
    private static final int KEY_LSK = 0x4000;
    private static final int KEY_BACK = 0x8000;
    private static final int KEY_PAGE_UP = 1 | 4;
    private static final int KEY_PAGE_DOWN = 64 | 256;

    /**
     * Indexes into menuTables. MENU_STAGES and MENU_LANGUAGES are null at start and are filled
     * only when their menu opens.
     */
    private static final int MENU_MAIN = 0;
    private static final int MENU_MODES = 1;
    private static final int MENU_GAME = 2;
    private static final int MENU_HELP = 3;
    private static final int MENU_STAGES = 4;
    private static final int MENU_OPTIONS = 5;
    private static final int MENU_LANGUAGES = 6;

    private static final int SCREEN_TRIAL = 7;
    static final int SCREEN_SCORES = 8;
    static final int SCREEN_NAME = 9;
    static final int SCREEN_MESSAGE = 10;
    private static final int SCREEN_TEXT = 11;
    private static final int SCREEN_GALLERY = 12;
    private static final int SCREEN_BOARDS = 13;

    /**
     * The values of musicStage. prepareGame sets STAGE_GAME and playMenuMusic sets STAGE_MENU, so
     * setMode starts the menu music only when it is not already playing.
     */
    static final int STAGE_GAME = 4;
    static final int STAGE_MENU = 5;
    /**
     * Only these two values are ever kept: loadResources maps any saved number other than
     * PHRASES_OFF to PHRASES_ON.
     */
    private static final int PHRASES_OFF = 28;
    static final int PHRASES_ON = 29;
    /** Item ids of the language list (languageItems) and of the stage list. */
    static final int LANGUAGE_ITEM = 200;
    /**
     * Ids from STAGE_ITEM up are a stage number plus 300. Ids from LANGUAGE_ITEM to 299 are a
     * language index plus 200. choose and itemLabel test STAGE_ITEM first, because a stage id also
     * passes the LANGUAGE_ITEM test.
     */
    private static final int STAGE_ITEM = 300;

    /**
     * The states of a gallery SMS send. The worker thread in galleryKeys writes them; update and
     * handleKeys read them.
     */
    private static final int SMS_IDLE = 0;
    private static final int SMS_SENDING = 1;
    private static final int SMS_SENT = 2;
    private static final int SMS_FAILED = 3;

    private static final int COLOR_BACK = 0x1E2C32;
    private static final int COLOR_PANEL = 0x113D5C;
    private static final int COLOR_EDGE = 0x0F666B;
    private static final int COLOR_ITEM = 0xB9CFD6;
    private static final int COLOR_MARK = 0xFFAA02;

    private static final String OPTIONS_STORE = "rtbl_opts";

    /**
     * Each row lists a menu's item ids in display order and is indexed by the MENU_ constants. Row
     * 1 also serves as the mode labels: its index is the game mode for chooseMode, drawScores and
     * the board picker's title.
     */
    public static int[][] menuTables = new int[][]{
            {17, 10, 46, 2, 14, 11, 9, 0},
            {30, 31, 32, 34},
            {35, 46, 2, 54},
            {39, 40, 41},
            null,
            {3, 28},
            null
    };
    /** Language names and their item ids (200 + index), filled by SmsPurchaseCanvas. */
    public static String[] languageNames = null;
    /**
     * Installed as menuTables[MENU_LANGUAGES] only when item 63 is chosen. measureOptions measures
     * languageNames whether or not that menu has been opened.
     */
    public static int[] languageItems = null;
    /**
     * The lines of the message screen, as Strings. drawMessages skips null entries, and
     * messageKeys bounds scrolling by the size.
     */
    public static Vector messages = new Vector();
    /** What confirming the message screen does: 47 replay, 56 send the score online, 58 send it by SMS. */
    public static int pendingKey = -1;
    /** The board BoardPicker picked for mode 3 (1..8). */
    public static int pickedIndex = 1;
    /** The new row of the high-score table, 1-based; 0 for none. */
    public static int highlightRow = 0;
    /** The scrolling text panel. */
    public static HelpScreen textPanel = null;
    public static int phase = -10;
    public static int musicStage = 0;
    public static int currentMenu = MENU_MAIN;
    public static int phrasesOption = PHRASES_ON;
    public static int screenId = -1;
    /**
     * Set by every change the menu makes; cleared at the end of paint.
     */
    public static boolean needsRedraw = true;
    /** Set when a game starts, cleared when the main menu opens: BaseCanvas.paint counts the trial periods while it is true. */
    public static boolean pendingCategory = false;

    /**
     * Panel geometry computed by layout. The panel spans leftPanelX to rightPanelX, and runs from
     * overlayY (equal to contentTop) down overlayHeight pixels, ending itemGap above bottomY.
     */
    public static int overlayY;
    public static int overlayWidth;
    public static int overlayHeight;
    public static int leftPanelX;
    public static int rightPanelX;
    public static int contentTop;
    public static int itemHeight;
    public static int itemGap;
    public static int bottomY;
    /** Width of the widest menu label. */
    public static int maxOptionWidth;

    /**
     * Saved in the options record. setMode copies it into SoundManager.active each time a mode
     * opens.
     */
    private static boolean soundOn = true;
    /**
     * The selected row of each menu table, kept while moving between menus. parentMenu holds the
     * table that back returns to.
     */
    private static int[] selection = new int[menuTables.length];
    private static int[] parentMenu = new int[menuTables.length];
    /**
     * The first visible row of the drawn list. All menus share it, so openMenu and setMode reset
     * it to 0 and drawList moves it to keep the selection visible.
     */
    private static int listTop = 0;
    /**
     * Decides whether back leaves the score table or answers no on the message screen.
     * drawMessages also receives it as its question flag.
     */
    private static boolean screenClosable = true;
    /**
     * The item id (9, 39, 40 or 41) that opened the text screen. loadBoard derives the help page
     * as textTopic - 38, so 39 gives page 1 and 41 gives page 3.
     */
    private static int textTopic = 0;
    private static int scoreLevel = 0;
    private static int messageTop = 0;
    private static int ticks = 0;
    /**
     * Counts down once per update while a score row flashes. flashPeriod is the length of one
     * flash in ticks.
     */
    private static int flashTicks = 0;
    private static int flashPeriod = 1;
    /**
     * Volatile because the SMS worker thread writes it while the menu tick reads it.
     */
    private static volatile int smsState = SMS_IDLE;
    /** The digit key that typed the last letter of the name, -1 after any other key; its letter and time. */
    private static int typedDigit = -1;
    private static int typedIndex = 0;
    private static long typedAt = 0;

    /**
     * Reads the saved options before GameResources loads the strings, so that the
     * strings load in the saved language.
     */
    public static void loadResources() {
        // If the store is empty or reading fails, the fields keep their current values (or
        // whatever was read before the failure). The language then stays empty and languageIndex
        // is left alone.
        String language = "";
        RecordStore store = null;
        try {
            // Opening with create set to true makes the store on first run, so an empty store
            // means no options were ever saved.
            store = RecordStore.openRecordStore(OPTIONS_STORE, true);
            if (store.getNumRecords() > 0) {
                // The record holds a boolean (sound), an int (phrases) and a UTF language code, in
                // the same order saveOptions writes them.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                soundOn = in.readBoolean();
                phrasesOption = in.readInt() == PHRASES_OFF ? PHRASES_OFF : PHRASES_ON;
                language = in.readUTF();
                in.close();
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
        if (language.length() > 0) {
            GameResources.languageIndex = findLanguage(language);
        }
    }

    // index of a language code in the LANGUAGES record of Strings.dat, -1 when absent
    private static int findLanguage(String code) {
        // Scans Strings.dat line by line for the line that starts with the languages key and a
        // colon. The substring skips the key, the colon and one more character. For a key K, the
        // line "K: a,b" gives the codes a and b, and findLanguage("b") returns 1.
        try {
            DataInputStream in = new DataInputStream(ResourceUtil.openResource("Strings.dat"));
            try {
                String line;
                while ((line = GameResources.readLine(in, true)) != null) {
                    if (line.startsWith(GameResources.languagesKey + ":")) {
                        String[] codes = GameResources.split(line.substring(GameResources.languagesKey.length() + 2), ',');
                        for (int i = 0; i < codes.length; i++) {
                            if (codes[i].equals(code)) {
                                return i;
                            }
                        }
                        // Only the first matching line counts: a code missing from it gives -1 at
                        // once, without reading further.
                        return -1;
                    }
                }
            } catch (EOFException e) {
            } finally {
                in.close();
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Writes the record that loadResources reads. The language is stored as its code, or as an
     * empty string while the default language is in use, so the next start keeps the default.
     */
    private static void saveOptions() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundOn);
            out.writeInt(phrasesOption);
            out.writeUTF(GameResources.languages != null && !GameResources.defaultLanguage
                    ? GameResources.languages[GameResources.languageIndex] : "");
            out.close();
            writeRecord(OPTIONS_STORE, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** Writes data as the one record of the record store name. */
    static void writeRecord(String name, byte[] data) {
        // The data always lives in record 1. The first write into a fresh store adds it, because
        // RMS record ids start at 1, and later writes replace it. Failures are swallowed, so a
        // failed write leaves the earlier record in place.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Accepts null, so finally blocks can call it even when opening failed; errors on close are
     * ignored.
     */
    static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** Places the panel and the rows for the screen size and the fonts. */
    public static void layout() {
        // Rows are sized for the tallest of the menu font, the selected-menu font and font flag 8,
        // so the bolder selected row never changes the row height. For example, fontH 16 gives
        // itemGap 4, itemHeight 20 and contentTop 28.
        int w = BaseCanvas.screenWidth;
        int h = BaseCanvas.screenHeight;
        int fontH = Math.max(GameResources.fontHeight(GameResources.menuFontFlag),
                Math.max(GameResources.fontHeight(GameResources.selMenuFontFlag), GameResources.fontHeight(8)));
        itemGap = Math.max(2, fontH >> 2);
        itemHeight = fontH + itemGap;
        contentTop = itemHeight + (itemGap << 1);
        bottomY = h - GameResources.fontHeight(8) - (itemGap << 1);
        // The side margin is a sixteenth of the width, at least 2 pixels. A width of 240 gives
        // leftPanelX 15, rightPanelX 225 and overlayWidth 210.
        leftPanelX = Math.max(2, w >> 4);
        rightPanelX = w - leftPanelX;
        overlayY = contentTop;
        overlayWidth = rightPanelX - leftPanelX;
        overlayHeight = bottomY - itemGap - overlayY;
        // Must run after the geometry is set, because drawList sizes its buttons from
        // maxOptionWidth.
        measureOptions();
        if (textPanel == null) {
            textPanel = new HelpScreen();
        }
        HelpScreen.setLayout(leftPanelX, overlayY, overlayWidth, overlayHeight);
        Precipitation.initCells();
        needsRedraw = true;
    }

    /** Lays out again after a size change, with the open screen. */
    public static void relayout() {
        // The open screen's own layout depends on the new panel, so it is redone after layout: the
        // name entry box, the board picker, or the text panel contents.
        layout();
        if (screenId == SCREEN_NAME) {
            HighScores.entry.layout(overlayWidth, leftPanelX, overlayY, overlayHeight);
        } else if (screenId == SCREEN_BOARDS) {
            BoardPicker.init();
        } else if (screenId == SCREEN_TEXT || screenId == SCREEN_TRIAL) {
            loadBoard();
        }
    }

    /** Reads the shown high-score table again. */
    public static void refresh() {
        HighScores.selectLevel(scoreLevel);
        needsRedraw = true;
    }

    /**
     * Measures every label with the selected-row font, the widest font drawList uses. The stage
     * table is skipped because chooseMode rebuilds it for each mode.
     */
    private static void measureOptions() {
        maxOptionWidth = 0;
        for (int t = 0; t < menuTables.length; t++) {
            if (menuTables[t] != null && t != MENU_STAGES) {
                for (int i = 0; i < menuTables[t].length; i++) {
                    maxOptionWidth = Math.max(maxOptionWidth,
                            GameResources.stringWidth(itemLabel(menuTables[t][i]), GameResources.selMenuFontFlag));
                }
            }
        }
        if (languageNames != null) {
            for (int i = 0; i < languageNames.length; i++) {
                maxOptionWidth = Math.max(maxOptionWidth, GameResources.stringWidth(languageNames[i], GameResources.selMenuFontFlag));
            }
        }
    }

    /** Opens mode 0 (title), 1 (main menu) or 2 (in-game menu). */
    public static void setMode(int mode) {
        // leaveScreen runs first, releasing a board picker or gallery that is still open.
        leaveScreen();
        phase = mode;
        // Mode 2 opens the in-game table and modes 0 and 1 open the main table, each with its
        // selection and scroll back at the top.
        currentMenu = mode == 2 ? MENU_GAME : MENU_MAIN;
        selection[currentMenu] = 0;
        listTop = 0;
        SoundManager.active = soundOn;
        if (mode != 2) {
            // the trial periods count the play, not the time spent in the main menu
            pendingCategory = false;
        }
        // Mode 2 leaves the game's sound as it is. The other modes start the menu music only when
        // musicStage is not already STAGE_MENU, so reopening the menu does not restart a tune
        // already playing.
        if (mode != 2 && musicStage != STAGE_MENU) {
            playMenuMusic();
        }
        needsRedraw = true;
    }

    public static void closeMenu() {
        // phase -10 makes handleKeys ignore keys and makes paint draw nothing.
        leaveScreen();
        phase = -10;
        needsRedraw = true;
    }

    /** Before leaving the application: the options are saved and the sound stops. */
    public static void shutdown() {
        saveOptions();
        musicStage = 0;
        if (GameResources.soundManager != null) {
            GameResources.soundManager.stop();
        }
    }

    /** A game starts: the menu music gives way and the trial periods count. */
    public static void prepareGame() {
        // Stops the sound only when the menu music is the one playing, then marks the game stage
        // so the next setMode restarts the menu music.
        pendingCategory = true;
        if (musicStage == STAGE_MENU && GameResources.soundManager != null) {
            GameResources.soundManager.stop();
        }
        musicStage = STAGE_GAME;
        LevelBoard.dirty = true;
    }

    /** Plays a sound (0 Down .. 9 Win, 10 Menu) when the sound is on. */
    public static void pushKey(int sound, int loops) {
        if (GameResources.soundManager != null) {
            GameResources.soundManager.play(sound, loops);
        }
    }

    private static void playMenuMusic() {
        // With musicOff set to 1, musicStage stays 0, so every later setMode call checks again and
        // returns here.
        if (GameResources.musicOff == 1) {
            musicStage = 0;
            return;
        }
        musicStage = STAGE_MENU;
        pushKey(10, -1);
    }

    /**
     * Flashes the highlighted high-score row: flashes times, each flash lasting period
     * times 10 ticks (0.4 s); the row stays marked afterwards.
     */
    public static void setSelection(int flashes, int period) {
        // A period below 1 counts as 1. Example: setSelection(3, 2) gives flashPeriod 20 and
        // flashTicks 60, which update counts down over 60 ticks.
        flashPeriod = Math.max(1, period) * 10;
        flashTicks = flashes * flashPeriod;
    }

    /**
     * Shows a screen; a closable one is left with the right soft key. The key that ended
     * what came before (a stage, the name entry) is dropped, so it does not answer the screen.
     */
    public static void showScreen(int id, boolean closable) {
        KeyState.resetKeys();
        // leaveScreen first, so a picker or gallery being replaced by another screen is released.
        leaveScreen();
        screenId = id;
        screenClosable = closable;
        messageTop = 0;
        switch (id) {
            case SCREEN_SCORES:
                // The table opens on the mode in SmsPurchaseCanvas.currentMode; scoreKeys can then
                // switch to other modes.
                scoreLevel = SmsPurchaseCanvas.currentMode;
                HighScores.selectLevel(scoreLevel);
                break;
            case SCREEN_NAME:
                HighScores.entry.layout(overlayWidth, leftPanelX, overlayY, overlayHeight);
                break;
            case SCREEN_GALLERY:
                smsState = SMS_IDLE;
                Gallery.init();
                break;
            case SCREEN_BOARDS:
                BoardPicker.init();
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    // releases what the shown screen holds
    private static void leaveScreen() {
        // Only the board picker and the gallery hold resources. Every screen ends with screenId
        // -1, which brings back the current menu table.
        if (screenId == SCREEN_BOARDS) {
            BoardPicker.release();
        } else if (screenId == SCREEN_GALLERY) {
            Gallery.cleanup();
        }
        screenId = -1;
    }

    // fills the text panel for the trial screen or the help topic shown
    private static void loadBoard() {
        // The trial screen shows the server entry if LevelBoard loaded one, and the default text
        // otherwise. Topic 9 is the about text. Topics 39 to 41 are help pages 1 to 3, with the
        // flag true only for 41, the topic whose icons update ticks.
        if (screenId == SCREEN_TRIAL) {
            if (LevelBoard.serverEntryLoaded) {
                textPanel.setMessage(LevelBoard.serverTitle, LevelBoard.serverText);
            } else {
                textPanel.showDefault();
            }
        } else if (textTopic == 9) {
            textPanel.loadAbout();
        } else {
            textPanel.loadHelp(textTopic - 38, textTopic == 41);
        }
    }

    /**
     * The trial-ended entry of the SSE string: title, text, link and extra separated by
     * the character separator; null when it has no title or text, or when its link is
     * an SMS one and SMS is off.
     */
    public static String[] parseServerEntry(String sse, int separator, boolean smsAllowed) {
        // Example with the separator '|': "T|Body|sms:x" gives {T, Body, sms:x, ""}, or null when
        // smsAllowed is false. "T|" gives null because the text is empty. Missing parts become
        // empty strings, and parts past the fourth are ignored.
        if (sse == null || sse.indexOf((char) separator) < 0) {
            return null;
        }
        String[] parts = GameResources.split(sse, (char) separator);
        String[] entry = new String[4];
        for (int i = 0; i < entry.length; i++) {
            entry[i] = i < parts.length ? parts[i].trim() : "";
        }
        if (entry[0].length() == 0 || entry[1].length() == 0) {
            return null;
        }
        if (entry[2].startsWith("sms:") && !smsAllowed) {
            return null;
        }
        return entry;
    }

    /** One tick of the menu; in mode 0, true when a key leaves the title screen. */
    public static boolean update() {
        // Counts every call; paint's blinking prompt is derived from it.
        ticks++;
        // The falling-block background moves outside mode 2, once SpriteBank has frames and frame
        // 7 has a width.
        if (phase != 2 && SpriteBank.frames != null && SpriteBank.frameWidth(7) > 0) {
            Precipitation.update();
        }
        // On the title screen any key leaves. The keys are cleared first so that the same press is
        // not handled again by the main menu.
        if (phase == 0) {
            if (KeyState.keys != 0) {
                KeyState.resetKeys();
                pushKey(6, 1);
                return true;
            }
            return false;
        }
        // Redraws on each tick of a flash, so the highlighted row blinks even without key presses.
        if (flashTicks > 0) {
            flashTicks--;
            needsRedraw = true;
        }
        if (screenId == SCREEN_BOARDS) {
            BoardPicker.tick();
        } else if (screenId == SCREEN_TEXT && textTopic == 41) {
            textPanel.tickIcons();
            needsRedraw = true;
        } else if (screenId == SCREEN_GALLERY && (smsState == SMS_SENT || smsState == SMS_FAILED)) {
            if (smsState == SMS_SENT) {
                SmsPurchaseCanvas.totalPoints = 8;
                SmsPurchaseCanvas.saveGame(false);
                Gallery.cleanup();
                Gallery.init();
            } else {
                Gallery.changePage(10);
            }
            smsState = SMS_IDLE;
            needsRedraw = true;
        }
        return false;
    }

    /** Acts on the pressed keys; returns a command for SmsPurchaseCanvas.tick or -1. */
    public static int handleKeys(int keys) {
        // Keys are ignored while the menu is closed or a gallery SMS is being sent. Every handled
        // press is cleared afterwards, so it is acted on once.
        if (keys == 0 || phase == -10 || smsState == SMS_SENDING) {
            return -1;
        }
        int command = -1;
        switch (screenId) {
            case SCREEN_TRIAL:
                if ((keys & KEY_SELECT) != 0) {
                    // On the trial screen only select answers, returning command 52.
                    command = 52;
                }
                break;
            case SCREEN_SCORES:
                scoreKeys(keys);
                break;
            case SCREEN_NAME:
                // Name entry: the left soft key confirms with command 55, back deletes a letter,
                // digits 2 to 9 multi-tap letters, and any other key goes to the entry. Each path
                // other than a digit resets typedDigit, so the next digit starts a new letter.
                if ((keys & KEY_LSK) != 0) {
                    command = 55;
                } else if ((keys & KEY_BACK) != 0) {
                    typedDigit = -1;
                    HighScores.entry.deleteLast();
                } else if (KeyState.lastKey >= '2' && KeyState.lastKey <= '9') {
                    typeLetter(KeyState.lastKey - '0');
                } else {
                    typedDigit = -1;
                    HighScores.entry.handleKey();
                }
                break;
            case SCREEN_MESSAGE:
                command = messageKeys(keys);
                break;
            case SCREEN_TEXT:
                textKeys(keys);
                break;
            case SCREEN_GALLERY:
                galleryKeys(keys);
                break;
            case SCREEN_BOARDS:
                command = boardKeys(keys);
                break;
            default:
                // With no screen open, the keys move through the current menu table.
                command = menuKeys(keys);
                break;
        }
        KeyState.resetKeys();
        needsRedraw = true;
        return command;
    }

    private static int menuKeys(int keys) {
        int[] items = menuTables[currentMenu];
        int sel = selection[currentMenu];
        // Up and down wrap around. With 4 items, up from row 0 gives (0+4-1)%4 = 3 and down from
        // row 3 gives 0; adding items.length first keeps the result non-negative.
        if ((keys & KEY_UP) != 0) {
            selection[currentMenu] = (sel + items.length - 1) % items.length;
        } else if ((keys & KEY_DOWN) != 0) {
            selection[currentMenu] = (sel + 1) % items.length;
        } else if ((keys & KEY_SELECT) != 0) {
            pushKey(6, 1);
            return choose(items[sel], sel);
        } else if ((keys & KEY_BACK) != 0) {
            // In the in-game menu, back returns command 35, the same command as its item 35. In
            // nested menus it opens the parent without recording it, so the chain set on the way
            // in stays. In the main menu back does nothing.
            if (currentMenu == MENU_GAME) {
                return 35;
            }
            if (currentMenu != MENU_MAIN) {
                openMenu(parentMenu[currentMenu], false);
            }
        } else if ((keys & (KEY_LEFT | KEY_RIGHT)) != 0 && (items[sel] == 3 || items[sel] == 28)) {
            choose(items[sel], sel);
        }
        return -1;
    }

    private static void openMenu(int table, boolean fromCurrent) {
        // fromCurrent records the current table as the parent, so back returns there. Going back
        // passes false so that the recorded chain is not overwritten.
        if (fromCurrent) {
            parentMenu[table] = currentMenu;
        }
        currentMenu = table;
        listTop = 0;
    }

    // the chosen item of the shown menu
    private static int choose(int id, int index) {
        // In the modes menu the row index, not the id, is the game mode. Choosing a stage stores
        // it for the current mode and returns 61. Choosing a language reloads the strings and
        // returns to the menu that opened the list.
        if (currentMenu == MENU_MODES) {
            return chooseMode(index);
        }
        if (id >= STAGE_ITEM) {
            SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] = id - STAGE_ITEM;
            return 61;
        }
        if (id >= LANGUAGE_ITEM) {
            chooseLanguage(id - LANGUAGE_ITEM);
            openMenu(parentMenu[MENU_LANGUAGES], false);
            return -1;
        }
        switch (id) {
            // Items 10, 35 and 54 are passed through unchanged as commands for
            // SmsPurchaseCanvas.tick.
            case 10:
            case 35:
            case 54:
                return id;
            case 17:
                openMenu(MENU_MODES, true);
                break;
            case 46:
                // Options and help always open on their first row, while the modes menu keeps its
                // last selection.
                selection[MENU_OPTIONS] = 0;
                openMenu(MENU_OPTIONS, true);
                break;
            case 2:
                selection[MENU_HELP] = 0;
                openMenu(MENU_HELP, true);
                break;
            case 14:
                showScreen(SCREEN_GALLERY, true);
                break;
            case 11:
                // Opened from the menu, the table marks no new row.
                highlightRow = 0;
                showScreen(SCREEN_SCORES, true);
                break;
            case 9:
            case 39:
            case 40:
            case 41:
                textTopic = id;
                showScreen(SCREEN_TEXT, true);
                loadBoard();
                break;
            case 3:
                // Turning sound off stops it at once. Turning it on outside the game restarts the
                // menu music. The option is saved, and the labels are measured again because the
                // label includes the on or off word.
                soundOn = !soundOn;
                SoundManager.active = soundOn;
                if (!soundOn) {
                    GameResources.soundManager.stop();
                } else if (phase != 2) {
                    playMenuMusic();
                }
                saveOptions();
                measureOptions();
                break;
            case 28:
                phrasesOption = phrasesOption == PHRASES_ON ? PHRASES_OFF : PHRASES_ON;
                saveOptions();
                measureOptions();
                break;
            case 63:
                // The language table is installed only now. It preselects the current language, or
                // row 0 when languageIndex is -1.
                menuTables[MENU_LANGUAGES] = languageItems;
                selection[MENU_LANGUAGES] = Math.max(0, GameResources.languageIndex);
                openMenu(MENU_LANGUAGES, true);
                break;
            case 0:
                // Item 0 saves both the options and the game.
                saveOptions();
                SmsPurchaseCanvas.saveGame(true);
                break;
            default:
                break;
        }
        return -1;
    }

    // mode 3 picks its board, the others their stage when more than one is open
    private static int chooseMode(int level) {
        SmsPurchaseCanvas.currentMode = level;
        if (level == 3) {
            showScreen(SCREEN_BOARDS, true);
            return -1;
        }
        // open is bestStage clamped to 1..maxStages. A bestStage of 0 gives 1 and the single stage
        // starts at once with command 61. A bestStage of 3 out of 5 builds items 301, 302 and 303.
        int open = Math.min(Math.max(SmsPurchaseCanvas.bestStage[level], 1), SmsPurchaseCanvas.maxStages[level]);
        if (open <= 1) {
            SmsPurchaseCanvas.currentStage[level] = 1;
            return 61;
        }
        int[] stages = new int[open];
        for (int i = 0; i < open; i++) {
            stages[i] = STAGE_ITEM + i + 1;
        }
        menuTables[MENU_STAGES] = stages;
        // Selection is a 0-based row, hence the -1, with the current stage clamped into 1..open:
        // current stage 2 selects row 1, item 302.
        selection[MENU_STAGES] = Math.min(Math.max(SmsPurchaseCanvas.currentStage[level], 1), open) - 1;
        openMenu(MENU_STAGES, true);
        return -1;
    }

    // reloads Strings.dat in another language, keeping what the start-up wrote into the table
    private static void chooseLanguage(int index) {
        // Choosing the language already loaded does nothing, unless the strings loaded are still
        // the default ones.
        if (index == GameResources.languageIndex && !GameResources.defaultLanguage) {
            return;
        }
        // Values stored in the string table under the LevelBoard property keys and the four
        // gallery keys are taken out before the reload and put back after it, so their values
        // survive the language change. Keys that had no value are not put back.
        String[] keep = new String[LevelBoard.propertyKeys.length + 4];
        for (int i = 0; i < LevelBoard.propertyKeys.length; i++) {
            keep[i] = LevelBoard.propertyKeys[i];
        }
        keep[keep.length - 4] = "DMGU";
        keep[keep.length - 3] = "GAL_SMS_NUM";
        keep[keep.length - 2] = "GAL_SMS_MSG";
        keep[keep.length - 1] = "GAL_SMS_PR";
        Object[] kept = new Object[keep.length];
        for (int i = 0; i < keep.length; i++) {
            kept[i] = GameResources.strings.get(keep[i]);
        }
        GameResources.languageIndex = index;
        GameResources.stringsLoaded = false;
        try {
            // A failed load is only printed, and the kept values are still restored afterwards.
            GameResources.loadStrings("Strings");
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < keep.length; i++) {
            if (kept[i] != null) {
                GameResources.strings.put(keep[i], kept[i]);
            }
        }
        GameResources.defaultLanguage = false;
        // The multi-tap letters of keys 1 to 9 come from strings 19 to 27 of the new language.
        for (int i = 1; i < 10; i++) {
            KeyState.letters[i] = GameResources.getStringById(18 + i);
        }
        if (LevelBoard.boardImage != null) {
            ScrollingText.init();
        }
        // layout runs measureOptions again, because the labels now have new widths.
        saveOptions();
        layout();
    }

    private static void scoreKeys(int keys) {
        if ((keys & (KEY_LEFT | KEY_RIGHT)) != 0) {
            // Left and right cycle through the four modes. Left adds 3, which modulo 4 steps back
            // one, so from mode 0 left shows 3 and right shows 1.
            scoreLevel = (scoreLevel + ((keys & KEY_LEFT) != 0 ? 3 : 1)) % 4;
            HighScores.selectLevel(scoreLevel);
        } else if ((keys & KEY_SELECT) != 0 || ((keys & KEY_BACK) != 0 && screenClosable)) {
            // Leaving clears highlightRow, so a later visit from the menu marks no row.
            highlightRow = 0;
            leaveScreen();
        }
    }

    // keys 2..9 type their letters as on a phone: the same key again within a second
    // (KeyState's multi-tap time) turns the letter just typed into the next one
    private static void typeLetter(int digit) {
        // Example with the letters "abc" on key 2: the first press appends a. Pressing 2 again
        // within 1000 ms turns it into b, then c, then a again. A later press, or another digit,
        // appends a new letter while the name is shorter than maxLength.
        NameEntry entry = HighScores.entry;
        String letters = KeyState.letters[digit];
        String text = entry.text;
        if (digit == typedDigit && KeyState.lastPressTime - typedAt < 1000 && text.length() > 0) {
            typedIndex = (typedIndex + 1) % letters.length();
            entry.text = text.substring(0, text.length() - 1) + letters.charAt(typedIndex);
        } else if (text.length() < entry.maxLength) {
            typedIndex = 0;
            entry.text = text + letters.charAt(0);
        } else {
            // At full length the new letter is refused, and typedDigit is reset so the next press
            // of the same digit does not change the last letter.
            typedDigit = -1;
            return;
        }
        typedDigit = digit;
        typedAt = KeyState.lastPressTime;
        NameEntry.dirty = true;
    }

    private static int messageKeys(int keys) {
        if ((keys & KEY_UP) != 0) {
            messageTop = Math.max(0, messageTop - 1);
        } else if ((keys & KEY_DOWN) != 0) {
            // Down stops once the last line is in view: with 12 lines and 5 visible rows,
            // messageTop goes no higher than 7.
            messageTop = Math.min(messageTop + 1, Math.max(0, messages.size() - messageRows(8)));
        } else if ((keys & KEY_SELECT) != 0) {
            return answer(true);
        } else if ((keys & KEY_BACK) != 0 && screenClosable) {
            return answer(false);
        }
        return -1;
    }

    // the message screen's question answered
    private static int answer(boolean yes) {
        // pendingKey is consumed before acting, so a later answer falls to the default case. The
        // score used is the mode's saved score plus the score of the game just played.
        int key = pendingKey;
        pendingKey = -1;
        int level = SmsPurchaseCanvas.currentMode;
        int score = SmsPurchaseCanvas.scores[level] + LevelBoard.score;
        switch (key) {
            // Question 47: yes replays through command 61, and no ends the game.
            case 47:
                if (yes) {
                    return 61;
                }
                return finishGame(level, score);
            case 56:
                if (yes) {
                    // The %nn% marker in SCORES_SEND is replaced by the score, so "x?s=%nn%" with
                    // 1500 becomes "x?s=1500". Without the marker the string opens unchanged.
                    // Either answer then returns 54.
                    String url = GameResources.getStringOr("SCORES_SEND", "");
                    int marker = url.indexOf("%nn%");
                    if (marker != -1) {
                        url = url.substring(0, marker) + score + url.substring(marker + "%nn%".length());
                    }
                    BaseCanvas.openUrl(url);
                }
                return 54;
            case 58:
                if (yes) {
                    // The SMS goes to "number:port" on its own thread, with the score as its text.
                    // The game ends whichever answer was given.
                    sendScore(SmsPurchaseCanvas.smsNumber + ":" + SmsPurchaseCanvas.smsPort, String.valueOf(score));
                }
                return finishGame(level, score);
            default:
                // Any other pending key just closes the message screen.
                leaveScreen();
                return -1;
        }
    }

    // a game is over: the name entry when the score earns a row, else the table through command 54
    private static int finishGame(int level, int score) {
        // The mode's table is loaded first, because qualifies compares against its last row. The
        // name screen opens as not closable.
        HighScores.selectLevel(level);
        if (HighScores.qualifies(score)) {
            showScreen(SCREEN_NAME, false);
            return -1;
        }
        return 54;
    }

    /**
     * Runs on a new thread, so the menu tick does not wait for the send; the result of the send is
     * not read.
     */
    private static void sendScore(final String address, final String text) {
        new Thread() {
            public void run() {
                SmsSender.send(address, text);
            }
        }.start();
    }

    private static void textKeys(int keys) {
        // Single-line scrolling is tested before paging, so a press carrying both bits moves one
        // line. Either select or back leaves.
        if ((keys & KEY_DOWN) != 0) {
            textPanel.scrollDown();
        } else if ((keys & KEY_UP) != 0) {
            textPanel.scrollUp();
        } else if ((keys & KEY_PAGE_DOWN) != 0) {
            textPanel.pageDown();
        } else if ((keys & KEY_PAGE_UP) != 0) {
            textPanel.pageUp();
        } else if ((keys & KEY_SELECT) != 0 || (keys & KEY_BACK) != 0) {
            leaveScreen();
        }
    }

    private static void galleryKeys(int keys) {
        if ((keys & KEY_LEFT) != 0) {
            Gallery.changePage(-1);
        } else if ((keys & KEY_RIGHT) != 0) {
            Gallery.changePage(1);
        } else if ((keys & KEY_SELECT) != 0 && !Gallery.hasImage && Gallery.smsState == 1) {
            smsState = SMS_SENDING;
            final String number = GameResources.getStringOr("GAL_SMS_NUM", "");
            final String text = GameResources.getStringOr("GAL_SMS_MSG", "");
            new Thread() {
                public void run() {
                    smsState = SmsSender.send(number, text) ? SMS_SENT : SMS_FAILED;
                }
            }.start();
        } else if ((keys & KEY_BACK) != 0) {
            leaveScreen();
        }
    }

    private static int boardKeys(int keys) {
        if ((keys & KEY_LEFT) != 0) {
            BoardPicker.shiftFrame(-1);
        } else if ((keys & KEY_RIGHT) != 0) {
            BoardPicker.shiftFrame(1);
        } else if ((keys & KEY_SELECT) != 0) {
            // Select stores the picked board, resets mode 3 to stage 1, releases the picker and
            // returns 61.
            pickedIndex = BoardPicker.currentFrame();
            SmsPurchaseCanvas.currentStage[3] = 1;
            leaveScreen();
            return 61;
        } else if ((keys & KEY_BACK) != 0) {
            leaveScreen();
        }
        return -1;
    }

    /** Draws the menu; in mode 2 over the game that SmsPurchaseCanvas has drawn. */
    public static boolean paint(Graphics g) {
        // Returns false while the menu is closed, so the caller knows nothing was drawn.
        if (phase == -10) {
            return false;
        }
        int w = BaseCanvas.screenWidth;
        g.setClip(0, 0, w, BaseCanvas.screenHeight);
        // In mode 2 the game already drawn stays as the background, and the gallery draws its own
        // background.
        if (phase != 2 && screenId != SCREEN_GALLERY) {
            drawBackground(g);
        }
        if (phase == 0) {
            GameResources.drawString(g, appName(), w >> 1, BaseCanvas.screenHeight / 3,
                    Graphics.HCENTER | Graphics.VCENTER, GameResources.selMenuFontFlag);
            // The prompt blinks, shown for 10 ticks and hidden for the next 10.
            if (ticks / 10 % 2 == 0) {
                GameResources.drawString(g, GameResources.getString("PAK"), w >> 1, bottomY,
                        Graphics.HCENTER | Graphics.BOTTOM, 8);
            }
        } else {
            switch (screenId) {
                case SCREEN_TRIAL:
                    drawPanel(g, 1);
                    textPanel.paint(g);
                    drawSoftKeys(g, 52, -1);
                    break;
                case SCREEN_SCORES:
                    drawTitle(g, GameResources.getStringById(11));
                    drawScores(g);
                    drawSoftKeys(g, 8, -1);
                    break;
                case SCREEN_NAME:
                    drawTitle(g, GameResources.getStringById(60));
                    drawPanel(g, 1);
                    // The entry is marked dirty on every paint, because the panel has just been
                    // drawn over its area.
                    NameEntry.dirty = true;
                    HighScores.entry.paint(g);
                    drawSoftKeys(g, 55, 57);
                    break;
                case SCREEN_MESSAGE:
                    // screenClosable doubles as the question flag, choosing between the yes/no
                    // soft keys and back.
                    drawMessages(g, messages, 8, true, screenClosable);
                    break;
                case SCREEN_TEXT:
                    drawTitle(g, GameResources.getStringById(textTopic));
                    drawPanel(g, 1);
                    textPanel.paint(g);
                    drawSoftKeys(g, -1, 1);
                    break;
                case SCREEN_GALLERY:
                    Gallery.draw(g);
                    break;
                case SCREEN_BOARDS:
                    // The board picker is titled with the label of mode 3.
                    drawTitle(g, GameResources.getStringById(menuTables[MENU_MODES][3]));
                    BoardPicker.draw(g);
                    drawSoftKeys(g, 12, 1);
                    break;
                default:
                    drawTitle(g, menuTitle());
                    drawPanel(g, 1);
                    drawList(g, menuTables[currentMenu], selection[currentMenu]);
                    // Right soft key: none in the main menu, str_35 in the in-game menu (matching
                    // the command back returns there), str_1 elsewhere.
                    drawSoftKeys(g, 12, currentMenu == MENU_MAIN ? -1 : (currentMenu == MENU_GAME ? 35 : 1));
                    break;
            }
        }
        needsRedraw = false;
        return true;
    }

    private static String appName() {
        // Falls back from the TITLE string to the MIDlet-Name attribute, then to an empty string,
        // so the callers never draw null.
        String name = GameResources.getStringOr("TITLE", null);
        if (name == null) {
            name = Main.instance.getAppProperty("MIDlet-Name");
        }
        return name == null ? "" : name;
    }

    private static String menuTitle() {
        switch (currentMenu) {
            case MENU_MAIN:
                return appName();
            case MENU_MODES:
                return GameResources.getStringById(17);
            case MENU_GAME:
                return GameResources.getStringById(68);
            case MENU_HELP:
                return GameResources.getStringById(2);
            case MENU_STAGES:
                // The stage menu is titled with the label of the current mode.
                return GameResources.getStringById(menuTables[MENU_MODES][SmsPurchaseCanvas.currentMode]);
            case MENU_OPTIONS:
                return GameResources.getStringById(46);
            default:
                return GameResources.getStringById(63);
        }
    }

    private static String itemLabel(int id) {
        // Stage item 302 reads as str_33, a space and 2. The sound and phrases items show their
        // name plus str_4 or str_5 for on or off.
        if (id >= STAGE_ITEM) {
            return GameResources.getStringById(33) + " " + (id - STAGE_ITEM);
        }
        if (id >= LANGUAGE_ITEM) {
            return languageNames[id - LANGUAGE_ITEM];
        }
        if (id == 3) {
            return GameResources.getStringById(3) + ": " + GameResources.getStringById(soundOn ? 4 : 5);
        }
        if (id == 28) {
            return GameResources.getStringById(28) + ": " + GameResources.getStringById(phrasesOption == PHRASES_ON ? 4 : 5);
        }
        return GameResources.getStringById(id);
    }

    /** The menu background: the falling blocks of Precipitation. */
    public static void drawBackground(Graphics g) {
        g.setColor(COLOR_BACK);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        if (SpriteBank.frames != null) {
            Precipitation.render(g);
        }
    }

    /** The panel behind the menu's rows and texts; style bit 1 fills it. */
    public static void drawPanel(Graphics g, int style) {
        if ((style & 1) != 0) {
            g.setColor(COLOR_PANEL);
            g.fillRect(leftPanelX, overlayY, overlayWidth, overlayHeight);
        }
        // The double edge is always drawn. The -1 and -3 keep both outlines inside the panel,
        // because drawRect covers width + 1 pixels.
        g.setColor(COLOR_EDGE);
        g.drawRect(leftPanelX, overlayY, overlayWidth - 1, overlayHeight - 1);
        g.drawRect(leftPanelX + 1, overlayY + 1, overlayWidth - 3, overlayHeight - 3);
    }

    /**
     * Text lines centred in the panel, from the scrolled-to line; a question gets the
     * soft keys yes and no, other text the soft key back.
     */
    public static void drawMessages(Graphics g, Vector lines, int fontFlag, boolean panel, boolean question) {
        if (panel) {
            drawPanel(g, 1);
        }
        int lineH = GameResources.fontHeight(fontFlag);
        int count = lines == null ? 0 : lines.size();
        // top is clamped again here, so a messageTop left over after the list shrinks still shows
        // the last page. The visible lines are centred vertically: 3 lines of 16 pixels in a
        // 200-pixel panel start at overlayY + 76.
        int top = Math.min(messageTop, Math.max(0, count - messageRows(fontFlag)));
        int shown = Math.min(messageRows(fontFlag), count - top);
        int y = overlayY + ((overlayHeight - shown * lineH) >> 1);
        for (int i = top; i < top + shown; i++) {
            String line = (String) lines.elementAt(i);
            if (line != null) {
                GameResources.drawString(g, line, BaseCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP, fontFlag);
            }
            y += lineH;
        }
        if (question) {
            drawSoftKeys(g, 6, 7);
        } else {
            drawSoftKeys(g, -1, 1);
        }
    }

    private static int messageRows(int fontFlag) {
        // The rows that fit after a margin of itemGap above and below, never fewer than 1.
        return Math.max(1, (overlayHeight - (itemGap << 1)) / GameResources.fontHeight(fontFlag));
    }

    private static void drawTitle(Graphics g, String title) {
        // Centred in the band above the panel, which is contentTop pixels high.
        GameResources.drawString(g, title, BaseCanvas.screenWidth >> 1, contentTop >> 1,
                Graphics.HCENTER | Graphics.VCENTER, GameResources.selMenuFontFlag);
    }

    // the labels of the soft keys, str_<id>; -1 leaves one out
    private static void drawSoftKeys(Graphics g, int leftId, int rightId) {
        // Both labels sit in the bottom corners, itemGap in from the edges, in font 8.
        int y = BaseCanvas.screenHeight - itemGap;
        if (leftId >= 0) {
            GameResources.drawString(g, GameResources.getStringById(leftId), itemGap, y, Graphics.LEFT | Graphics.BOTTOM, 8);
        }
        if (rightId >= 0) {
            GameResources.drawString(g, GameResources.getStringById(rightId), BaseCanvas.screenWidth - itemGap, y,
                    Graphics.RIGHT | Graphics.BOTTOM, 8);
        }
    }

    // the rows of a menu as buttons, scrolled to keep the selected one in view
    private static void drawList(Graphics g, int[] items, int selected) {
        // Example with 5 visible rows: selecting row 6 sets listTop to 2, so rows 2 to 6 show;
        // moving up to row 1 then sets listTop to 1.
        int rows = Math.max(1, (overlayHeight - (itemGap << 1)) / itemHeight);
        if (selected < listTop) {
            listTop = selected;
        } else if (selected >= listTop + rows) {
            listTop = selected - rows + 1;
        }
        int count = Math.min(rows, items.length - listTop);
        int y = overlayY + ((overlayHeight - count * itemHeight) >> 1);
        // The buttons are as wide as the widest label plus four gaps, capped at the panel width
        // less two gaps.
        int buttonW = Math.min(overlayWidth - (itemGap << 1), maxOptionWidth + (itemGap << 2));
        int x = (BaseCanvas.screenWidth - buttonW) >> 1;
        for (int i = listTop; i < listTop + count; i++) {
            boolean on = i == selected;
            // The selected row swaps to the background colour with a mark-coloured outline and the
            // selected font.
            g.setColor(on ? COLOR_BACK : COLOR_ITEM);
            g.fillRect(x, y + 1, buttonW, itemHeight - 2);
            if (on) {
                g.setColor(COLOR_MARK);
                g.drawRect(x, y + 1, buttonW - 1, itemHeight - 3);
            }
            GameResources.drawString(g, itemLabel(items[i]), BaseCanvas.screenWidth >> 1, y + (itemHeight >> 1),
                    Graphics.HCENTER | Graphics.VCENTER, on ? GameResources.selMenuFontFlag : GameResources.menuFontFlag);
            y += itemHeight;
        }
    }

    // the table of the mode shown, with the new row flashing
    private static void drawScores(Graphics g) {
        drawPanel(g, 1);
        int cx = BaseCanvas.screenWidth >> 1;
        int y = overlayY + itemGap;
        // The header names the shown mode between arrows, matching the left and right keys of
        // scoreKeys.
        GameResources.drawString(g, "< " + GameResources.getStringById(menuTables[MENU_MODES][scoreLevel]) + " >", cx, y,
                Graphics.HCENTER | Graphics.TOP, GameResources.selMenuFontFlag);
        y += itemHeight + itemGap;
        int left = leftPanelX + (itemGap << 1);
        int right = rightPanelX - (itemGap << 1);
        // The row shows while flashTicks modulo the period is at least half of it. With a period
        // of 20, counting down from 60, ticks 59 to 50 show it and 49 to 40 hide it, and at 0 it
        // stays shown.
        boolean markShown = flashTicks == 0 || (flashTicks % flashPeriod) * 2 >= flashPeriod;
        for (int row = 0; row < HighScores.ROWS; row++) {
            // Only row highlightRow - 1, and only in the mode just played, is marked, so browsing
            // other modes shows no mark.
            boolean mark = markShown && row == highlightRow - 1 && scoreLevel == SmsPurchaseCanvas.currentMode;
            if (mark) {
                g.setColor(COLOR_ITEM);
                g.fillRect(left - itemGap, y, right - left + (itemGap << 1), itemHeight);
            }
            int font = mark ? 4 : 8;
            // Empty names and zero scores are drawn as "-".
            String name = HighScores.names[row].length() > 0 ? HighScores.names[row] : "-";
            GameResources.drawString(g, (row + 1) + ". " + name, left, y + (itemHeight >> 1),
                    Graphics.LEFT | Graphics.VCENTER, font);
            GameResources.drawString(g, HighScores.scores[row] > 0 ? String.valueOf(HighScores.scores[row]) : "-", right,
                    y + (itemHeight >> 1), Graphics.RIGHT | Graphics.VCENTER, font);
            y += itemHeight;
        }
    }
}
