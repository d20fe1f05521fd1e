import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The high-score tables, one per game mode.
 *
 * Each mode's table (names and scores, best first) lives in a record store of its own,
 * "rtbl_hs0" .. "rtbl_hs3", and that store is the authority. levelScores[mode] is the
 * best score of the mode, saved again by SmsPurchaseCanvas in "rtbl_game"; it always
 * mirrors row 0 of the mode's table. When the table holds less than levelScores says
 * (its store was lost while "rtbl_game" was kept), the known best score is put back
 * into the table under the default name, so neither copy loses it.
 */
public final class HighScores {
    public static final int ROWS = 5;
    /** Best score of each mode: row 0 of the mode's table. */
    public static int[] levelScores = new int[4];
    /** The name entry of the menu's screen 9; its text names the next inserted row. */
    public static final NameEntry entry = new NameEntry();
    /** The mode whose table is loaded in names and scores, -1 before any. */
    public static int level = -1;
    public static String[] names = new String[ROWS];
    public static int[] scores = new int[ROWS];

    /** Loads the table of a mode and brings levelScores[mode] in line with it. */
    public static void selectLevel(int mode) {
        level = mode;
        // Cleared first, so a missing or short record leaves empty rows ("" and 0) rather than
        // another mode's rows.
        for (int i = 0; i < ROWS; i++) {
            names[i] = "";
            scores[i] = 0;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName(mode), true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                int rows = in.readInt();
                // Rows stored beyond ROWS are not read.
                for (int i = 0; i < rows && i < ROWS; i++) {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
                in.close();
            }
        } catch (Exception e) {
        } finally {
            Menu.closeStore(store);
        }
        // Must come before levelScores is copied from scores[0]; otherwise the smaller table value
        // would overwrite the known best.
        if (levelScores[mode] > scores[0]) {
            place(levelScores[mode], GameResources.getString("NONAME"));
            save();
        }
        levelScores[mode] = scores[0];
    }

    /** True when the score earns a row in the loaded table. */
    public static boolean qualifies(int score) {
        // Strictly above the last row: with 100 last, 100 earns nothing and 101 does.
        return score > 0 && score > scores[ROWS - 1];
    }

    /** Puts the score into the mode's table under the entered name: its row, or -1 when it earns none. */
    public static int insertScore(int score, int mode) {
        if (mode != level) {
            selectLevel(mode);
        }
        if (!qualifies(score)) {
            return -1;
        }
        String name = entry.text;
        if (name == null || name.length() == 0) {
            name = GameResources.getString("NONAME");
        }
        // row is 0-based; Menu.highlightRow counts from 1.
        int row = place(score, name);
        save();
        levelScores[mode] = scores[0];
        return row;
    }

    // below every row with at least the same score; the last row drops out
    private static int place(int score, String name) {
        int row = 0;
        // Ties go below: in 500, 400, 400, 300, 200 a new 400 takes row 3 and 200 drops out.
        while (row < ROWS && scores[row] >= score) {
            row++;
        }
        if (row >= ROWS) {
            return -1;
        }
        for (int i = ROWS - 1; i > row; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[row] = name;
        scores[row] = score;
        return row;
    }

    private static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Always ROWS rows, empty ones included, so selectLevel reads back the same count.
            out.writeInt(ROWS);
            for (int i = 0; i < ROWS; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            out.close();
            // The store name comes from level, so names and scores must hold that mode's table.
            Menu.writeRecord(storeName(level), bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    private static String storeName(int mode) {
        return "rtbl_hs" + mode;
    }

}
