/*
 * Holds the game's shared static resources and settings: bitmap fonts, images, the sound manager
 * and a key-to-string table read from a data file. initialize must run first. It loads fonts,
 * sprites and animation, fills the table through loadStrings, and then reads numeric settings from
 * that table through getInt to choose menu fonts, score offset, orientation image and sound
 * options. The measuring and drawing calls pick one loaded font from a bit-flag argument, and
 * wrapText and drawWrapped build on them to break text into lines and centre it. Two verification
 * methods read application attributes, the string table or a manifest resource, and report through
 * a signed number and a caller-supplied Hashtable.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static and there is no instance state, so all callers share the same fonts,
 * string table and flags.
 */
public final class GameResources {
    public static Image background = null;
    public static Image turismo = null;
    public static boolean turismoShown = false;
    public static boolean textSkin = false;
    /**
     * Becomes true once the LANGUAGES record has been read. From then on loadStrings filters later
     * records by language.
     */
    public static boolean stringsLoaded = false;
    /**
     * Set by loadStrings when no language had been chosen before the language list was read, so
     * index 0 was used.
     */
    public static boolean defaultLanguage = false;
    /**
     * Filled from the comma-separated LANGUAGES record. The chosen entry is compared with the last
     * two characters of each later tag.
     */
    public static String[] languages = null;
    /**
     * -1 means no language is chosen yet, and loadStrings then picks 0. Setting it before
     * loadStrings selects the language whose records are kept.
     */
    public static int languageIndex = -1;
    /**
     * Изображение, не поддерживающее трансформацию.
     */
    public static Image noFlipImage = null;
    /**
     * Ориентация. Если 1, то загружается noFlipImage.
     */
    public static int orientation = 0;
    /**
     * Пути к звуковым ресурсам приложения
     */
    public static String[] resourcePaths = {
            "/res/Down", "/res/Effect", "/res/Rotate", "/res/Vanish", "/res/Bomb",
            "/res/Bonus", "/res/Click", "/res/GameWin", "/res/Lose",
            "/res/Win", "/res/Menu"
    };
    /**
     * Менеджер звуков
     */
    public static SoundManager soundManager = null;
    /**
     * Флаг отключения музыки.
     */
    public static int musicOff = 0;
    /**
     * Флаг отключения реакции на изменение размера экрана (SCHOFF)
     */
    public static int sizeChangeOff = 0;
    /**
     * Смещение для счёта в игровом поле. \n
     * scoreFlip == 1 - заменяется отступом, вычисленным по высоте шрифта
     */
    public static int scoreFlip = 0;
    /**
     * Таблица строковых констант.
     */
    public static Hashtable strings = new Hashtable();
    /**
     * Указывает, используется ли бинарный формат разбора файла.
     */
    public static boolean binaryMode;
    /**
     * Флаги шрифта для меню
     */
    public static int menuFontFlag = GameResources.FONT_FLAG_BIG;
    /**
     * Флаги шрифта для выделенного пункта меню
     */
    public static int selMenuFontFlag = GameResources.FONT_FLAG_SEL_BIG;
    /**
     * Тёмный шрифт для очков
     */
    public static BitmapFont scoreDarkFont = null;
    /**
     * Светлый шрифт для очков
     */
    public static BitmapFont scoreLightFont = null;
    /**
     * Шрифты для текста разных цветов
     */
    public static BitmapFont noselFont;
    public static BitmapFont selFont;
    /**
     * Шрифт для фраз
     */
    public static BitmapFont phraseFont = null;
    /**
     * Шрифты для текста меню
     */
    public static BitmapFont noselMenuFont = null;
    public static BitmapFont selMenuFont = null;
    /**
     * Read from the notSpace setting. When true, wrapText ignores spaces and cuts text only by
     * width.
     */
    public static boolean noSpaceWrap = false;
    /**
     * Bit flags that select a font in stringWidth, fontHeight and drawString. If several bits are
     * set, the first match wins in the order NOSEL, SEL, PHRASE, DARK, menu, selected menu. If
     * nothing matches, the light score font is used.
     */
    static final int FONT_FLAG_DARK = 1;
    public static final int FONT_FLAG_NOSEL = 4;
    public static final int FONT_FLAG_SEL = 8;
    public static final int FONT_FLAG_PHRASE = 16;
    /**
     * The BIG values are only the defaults of menuFontFlag and selMenuFontFlag. initialize
     * replaces them with NOSEL and SEL unless HFM is 1.
     */
    private static final int FONT_FLAG_BIG = 32;
    private static final int FONT_FLAG_SEL_BIG = 64;
    /**
     * Tag of the record that lists languages, followed by the tag prefixes that loadStrings stores
     * unchanged instead of filtering them by language.
     */
    public static String languagesKey = "LANGUAGES";
    public static String languagePrefix = "LNG_";
    public static String languageNamePrefix = "LNG_N_";

    /**
     * Returns true whenever it completes. A failure to read Strings is only printed, so the later
     * getInt calls fall back to their defaults and getStringById returns str_ placeholders.
     */
    public static boolean initialize() {
        scoreDarkFont = BitmapFont.load("/fonts/score_dark/font_", 1);
        scoreLightFont = BitmapFont.load("/fonts/score_light/font_", 1);
        noselFont = BitmapFont.load("/fonts/nosel/font_", 3);
        selFont = BitmapFont.load("/fonts/sel/font_", 3);
        phraseFont = BitmapFont.load("/fonts/phrase/font_", 2);
        SpriteBank.load();
        Animation.load("/res/anim.ani");
        try {
            loadStrings("Strings");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Slots 1 to 9 get the texts str_19 to str_27; slot 0 is left untouched.
        for (int i = 1; i < 10; i++) {
            KeyState.letters[i] = getStringById(18 + i);
        }
        sizeChangeOff = getInt("SCHOFF", 0);
        scoreFlip = getInt("SFF", 0);
        if (scoreFlip == 1) {
            // Clears the lowest bit of 40 minus the font height, which gives an even offset: a
            // height of 13 gives 27, which becomes 26.
            scoreFlip = ((40 - fontHeight(FONT_FLAG_NOSEL)) >> 1) << 1;
        }
        orientation = getInt("ORIENT", 0);
        if (orientation == 1) {
            // loadImage returns null if neither the .png nor the .jpg exists, so noFlipImage can
            // stay null even when ORIENT is 1.
            noFlipImage = loadImage("/res/noflip");
        }
        textSkin = getInt("TSKN", 0) == 1;
        int hfm = getInt("HFM", 0);
        // With HFM 1 the BIG flags are kept and separate menu fonts are loaded. Otherwise the menu
        // fonts alias the plain ones and the menu flags equal NOSEL and SEL, so the earlier NOSEL
        // and SEL checks in the font dispatch already catch them.
        if (hfm == 1) {
            noselMenuFont = BitmapFont.load("/fonts/noselmenu/font_", 3);
            selMenuFont = BitmapFont.load("/fonts/selmenu/font_", 3);
        } else {
            noselMenuFont = noselFont;
            selMenuFont = selFont;
            menuFontFlag = FONT_FLAG_NOSEL;
            selMenuFontFlag = FONT_FLAG_SEL;
        }
        BitmapFont.useSystemFont = getInt("defaultFont", 0) == 1;
        noSpaceWrap = getInt("notSpace", 0) == 1;
        // Recolouring runs after the menu fonts are assigned, so both aliased and separately
        // loaded menu fonts are covered. With aliasing, the same object simply gets the same
        // colour twice.
        if (BitmapFont.useSystemFont) {
            scoreDarkFont.textColor = BitmapFont.darkColor;
            scoreLightFont.textColor = BitmapFont.brightColor;
            noselFont.textColor = BitmapFont.darkColor;
            selFont.textColor = BitmapFont.brightColor;
            phraseFont.textColor = BitmapFont.brightColor;
            noselMenuFont.textColor = BitmapFont.darkColor;
            selMenuFont.textColor = BitmapFont.brightColor;
        }
        int smType = getInt("SMTYPE", 0);
        musicOff = getInt("MusicOff", 0);
        // The manager receives the sound paths and the SMTYPE value. Its priority comes from
        // SOUND_PRIORITY, and getString returns the key itself if that record is absent.
        soundManager = new SoundManager(resourcePaths, smType);
        soundManager.setPriority(getString("SOUND_PRIORITY"));
        // Sound starts inactive, and musicOff is only stored here.
        SoundManager.active = false;
        return true;
    }

    /**
     * Получить ширину строки в шрифте
     * @param s       текст
     * @param fontFlag  флаги шрифта
     * @return ширина
     */
    public static int stringWidth(String s, int fontFlag) {
        // Example: flag 20 (NOSEL plus PHRASE) measures with noselFont because NOSEL is tested
        // first, while flag 0 or 2 matches nothing and uses scoreLightFont.
        if ((fontFlag & FONT_FLAG_NOSEL) != 0) {
            return noselFont.stringWidth(s);
        } else {
            if ((fontFlag & FONT_FLAG_SEL) != 0) {
                return selFont.stringWidth(s);
            } else {
                if ((fontFlag & FONT_FLAG_PHRASE) != 0) {
                    return phraseFont.stringWidth(s);
                } else {
                    if ((fontFlag & FONT_FLAG_DARK) != 0) {
                        return scoreDarkFont.stringWidth(s);
                    } else {
                        if ((fontFlag & menuFontFlag) != 0) {
                            return noselMenuFont.stringWidth(s);
                        } else {
                            if ((fontFlag & selMenuFontFlag) != 0) {
                                return selMenuFont.stringWidth(s);
                            } else {
                                return scoreLightFont.stringWidth(s);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same flag order as stringWidth, so a given flag measures, sizes and draws with the
     * same font.
     */
    public static int fontHeight(int fontFlag) {
        if ((fontFlag & FONT_FLAG_NOSEL) != 0) {
            return noselFont.getHeight();
        } else {
            if ((fontFlag & FONT_FLAG_SEL) != 0) {
                return selFont.getHeight();
            } else {
                if ((fontFlag & FONT_FLAG_PHRASE) != 0) {
                    return phraseFont.getHeight();
                } else {
                    if ((fontFlag & FONT_FLAG_DARK) != 0) {
                        return scoreDarkFont.getHeight();
                    } else {
                        if ((fontFlag & menuFontFlag) != 0) {
                            return noselMenuFont.getHeight();
                        } else {
                            if ((fontFlag & selMenuFontFlag) != 0) {
                                return selMenuFont.getHeight();
                            } else {
                                return scoreLightFont.getHeight();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A negative id means no text and measures as 0, instead of looking up a str_ key.
     */
    public static int stringIdWidth(int id, int fontFlag) {
        if (id >= 0) {
            return stringWidth(getStringById(id), fontFlag);
        }
        return 0;
    }

    /**
     * A negative id draws nothing.
     */
    public static void drawStringById(Graphics g, int id, int x, int y, int anchor, int fontFlag) {
        if (id >= 0) {
            drawString(g, getStringById(id), x, y, anchor, fontFlag);
        }
    }

    /**
     * Uses the same priority chain as stringWidth and fontHeight.
     */
    public static void drawString(Graphics g, String s, int x, int y, int anchor, int fontFlag) {
        if ((fontFlag & FONT_FLAG_NOSEL) != 0) {
            noselFont.drawString(g, s, x, y, anchor);
        } else {
            if ((fontFlag & FONT_FLAG_SEL) != 0) {
                selFont.drawString(g, s, x, y, anchor);
            } else {
                if ((fontFlag & FONT_FLAG_PHRASE) != 0) {
                    phraseFont.drawString(g, s, x, y, anchor);
                } else {
                    if ((fontFlag & FONT_FLAG_DARK) != 0) {
                        scoreDarkFont.drawString(g, s, x, y, anchor);
                    } else {
                        if ((fontFlag & menuFontFlag) != 0) {
                            noselMenuFont.drawString(g, s, x, y, anchor);
                        } else {
                            if ((fontFlag & selMenuFontFlag) != 0) {
                                selMenuFont.drawString(g, s, x, y, anchor);
                            } else {
                                scoreLightFont.drawString(g, s, x, y, anchor);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void drawWrapped(Graphics g, String s, int fontFlag, int maxWidth) {
        Vector strings = new Vector();
        wrapText(strings, s, fontFlag, maxWidth);
        int count = strings.size();
        if (count > 0) {
            int fontHeight = fontHeight(fontFlag);
            // The block is centred vertically: with a screen height of 320 and three lines of
            // height 20, drawing starts at (320 - 60) >> 1 = 130, and each line is centred at half
            // the screen width.
            int y = BaseCanvas.screenHeight - (count * fontHeight);
            y >>= 1;
            // Рисовать начиная с y, с интервалом fontHeight.
            Enumeration enm = strings.elements();
            while (enm.hasMoreElements()) {
                String tmp = (String)enm.nextElement();
                if (tmp != null) {
                    drawString(g, tmp, BaseCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP, fontFlag);
                    y += fontHeight;
                } else {
                    // "разрывной" - половина высоты строки
                    y += fontHeight >> 1;
                }
            }
        }
    }

    /**
     * "Перенос слов". \n
     *
     * @param strs     результат - Vector{String}
     * @param s        разрываемая строка
     * @param fontFlag флаги шрифта
     * @param maxWidth ширина окна, куда вписываем текст (пиксели)
     */
    public static void wrapText(Vector strs, String s, int fontFlag, int maxWidth) {
        // A non-positive width means 85 percent of the screen, so a 240-pixel screen gives 204.
        if (maxWidth <= 0) {
            maxWidth = BaseCanvas.screenWidth * 85 / 100;        // по умолчанию 85%
        }
        boolean last = false;
        int fromIndex = 0, index;
        String str = "";
        int strLen = 0, nextLen = 0;
        // Each pass takes the text from fromIndex up to the next space as one word and either
        // appends it to the current line or starts a new line. The loop ends after the piece that
        // reaches the end of s.
        while (!last) {
            index = s.indexOf(' ', fromIndex);
            // With noSpaceWrap the whole remainder is a single piece, so lines break only through
            // the character cutting below.
            if (noSpaceWrap) {
                index = -1;
            }
            if (index == -1) {
                index = s.length();
                last = true;
            }
            String next = s.substring(fromIndex, index);
            // strLen is 0 for an empty current line, so the first word of a line is measured
            // without a leading space.
            if (strLen == 0) {
                nextLen = strLen + stringWidth(next, fontFlag);
            } else {
                nextLen = strLen + stringWidth(" " + next, fontFlag);
            }
            if (nextLen <= maxWidth) {
                // добавить слово
                if (strLen == 0) {
                    str += next;
                } else {
                    str += " " + next;
                }
                strLen = nextLen;
                if (last) {
                    // последняя строка
                    strs.addElement(str);
                }
            } else {
                // The current line is added only if it has visible width, so empty lines are never
                // produced here.
                if (stringWidth(str, fontFlag) > 0) {
                    strs.addElement(str);
                }
                // A word wider than maxWidth by itself is shortened one character at a time from
                // its end until it fits. last is cleared because the cut-off characters still have
                // to be processed in later passes.
                if ((nextLen = stringWidth(next, fontFlag)) > maxWidth) {
                    // найти, насколько крупно надо порезать
                    do {
                        index--;
                        nextLen = stringWidth((next = s.substring(fromIndex, index)), fontFlag);
                        last = false;
                    } while (nextLen > maxWidth);
                    // уменьшить индекс для выезжающих символов
                    index--;
                }
                // The word that did not fit opens the new line, and if it was the final piece it
                // is added immediately.
                str = next;
                strLen = stringWidth(str, fontFlag);
                if (last) {
                    strs.addElement(str);
                }
            }
            fromIndex = index + 1;
        }
    }

    /**
     * Получить фоновое изображение
     *
     * @param B номер фона
     * @return фоновое изображение
     */
    public static final Image getBackImage(int B) {
        // For B = 2 this tries /res/back2.png, then /res/back2.jpg, and may return null.
        return loadImage("/res/back" + B);
    }

    /**
     * Загрузить изображение (сначала .png, затем .jpg)
     *
     * @param path путь без расширения
     * @return загруженное изображение или null
     */
    public static final Image loadImage(String path) {
        Image im = null;
        try {
            im = Image.createImage(path + ".png");
        } catch (Exception e) {
            // Any exception from the .png attempt, not only a missing file, leads to the .jpg
            // attempt. A second failure is ignored and null is returned.
            try {
                im = Image.createImage(path + ".jpg");
            } catch (Exception e2) {
            }
        }
        return im;
    }

    /**
     * Загрузить текстовые данные
     *
     * @param s путь к файлу
     */
    public static void loadStrings(String s) throws IOException {
        // Records are always read here in binary mode, each one a single readUTF string of the
        // form TAG: value.
        InputStream reader = ResourceUtil.openResource(s + ".dat");
        binaryMode = true;
        DataInputStream in = new DataInputStream(reader);
        String languageArray = null;
        String currentLanguage = null;

        try {
            String tmp = null;
            // In binary mode readLine does not return null, so the loop ends when readUTF throws
            // EOFException at the end of the stream, which is caught below.
            while ((tmp = readLine(in, binaryMode)) != null) {
                int separator = tmp.indexOf(':');
                int len = tmp.length();
                // Records without a colon are skipped.
                if (separator > -1) {
                    String tag = tmp.substring(0, separator);
                    // Only the first LANGUAGES record sets the list. Records that come before it
                    // are stored without any language filtering.
                    if (!stringsLoaded && languagesKey.equals(tag)) {
                        // прочитан список языков
                        stringsLoaded = true;
                        // The value starts two characters after the colon, skipping the colon and
                        // the single character after it.
                        languageArray = tmp.substring(separator + 2, len);
                        languages = split(languageArray, ',');
                        if (languageIndex == -1) {
                            defaultLanguage = true;
                            languageIndex = 0;
                        }
                        currentLanguage = languages[languageIndex];
                    } else {
                        // прочитана запись
                        if (stringsLoaded) {
                            // The last two characters of the tag count as a language suffix if
                            // they occur anywhere in the language list text.
                            String key = tag.substring(tag.length() - 2);
                            if (languageArray.indexOf(key) > -1) {
                                // если у ключа есть язык, добавлять только в текущем
                                if (tag.indexOf(languageNamePrefix) > -1 || tag.indexOf(languagePrefix) > -1) {
                                    // имена языков и тп грузятся как есть
                                    strings.put(tag, tmp.substring(separator + 2, len));
                                } else if (key.equals(currentLanguage)) {
                                    // A language record is stored under its tag minus the last
                                    // three characters. With current language EN, str_5_EN is
                                    // stored as str_5 and str_5_RU is dropped.
                                    strings.put(tag.substring(0, tag.length() - 3), tmp.substring(separator + 2, len));
                                }
                            } else {
                                // иначе - класть как есть
                                strings.put(tag, tmp.substring(separator + 2, len));
                            }
                        } else {
                            // язык пока не определен - грузить как есть
                            strings.put(tag, tmp.substring(separator + 2, len));
                        }
                    }
                }
            }
        } catch (EOFException e) {
        }
        // Closing the stream and requesting collection happen only after a normal end or
        // EOFException. Any other exception skips them and propagates to the caller.
        in.close();
        System.gc();
    }

    /**
     * In text mode, bytes up to a carriage return form the line, each byte cast directly to a
     * char, and the next byte is skipped as the line feed.
     */
    public static final String readLine(DataInputStream in, boolean binary) throws IOException {
        if (binary) {
            return in.readUTF();
        }
        StringBuffer line = new StringBuffer();
        try {
            byte b;
            while ((b = in.readByte()) != '\r') {
                line.append((char)b);
            }
            // skip '\n'
            in.readByte();
        } catch (Exception e) {
        }
        // Any exception, including end of stream, just ends the line. An empty line yields null,
        // so a blank line also ends a caller's read loop.
        if (line.length() > 0) {
            return line.toString();
        } else {
            return null;
        }
    }

    /**
     * Задать строковое значение
     *
     * @param key   ключ
     * @param value значение
     */
    public static final void putString(String key, String value) {
        // Replaces any existing value, including ones loaded by loadStrings. A null key or value
        // makes Hashtable.put throw NullPointerException.
        strings.put(key, value);
    }

    /**
     * Получить строку по ключу. Если ключ не найден, то ключ возвращается как результат.
     *
     * @param key ключ
     * @return строковое значение
     */
    public static final String getString(String key) {
        // Passing the key as its own fallback means a missing entry is shown as its key name.
        return getStringOr(key, key);
    }

    /**
     * Получить строку по ключу или другую строку.
     *
     * @param key ключ
     * @param or  строка, если ключ не найден
     * @return строковое значение
     */
    public static final String getStringOr(String key, String or) {
        String s = (String)strings.get(key);
        if (s == null) {
            s = or;
        }
        return s;
    }

    /**
     * Получить строку по ключу. Если ключ не найден, то ключ возвращается в формате "str_<ключ>".
     *
     * @param id ключ в числовом представлении
     * @return строковое значение
     */
    public static final String getStringById(int id) {
        // loadStrings stores language records under such str_<id> keys after stripping their
        // language suffix.
        String s = (String)strings.get("str_" + id);
        if (s == null) {
            s = "str_" + id;
        }
        return s;
    }

    /**
     * Получить строку как целое
     *
     * @param key          ключ
     * @param defaultValue значение, если строка не найдена
     * @return значение
     */
    public static final int getInt(String key, int defaultValue) {
        String s = (String)strings.get(key);
        int res = defaultValue;
        if (s != null) {
            try {
                // A value that is not a plain decimal integer, such as 1.0, leaves defaultValue.
                // initialize reads all its numeric settings this way.
                res = Integer.parseInt(s);
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Разделить строку с помощью разделителя
     *
     * @param str строка для деления
     * @param c   разделитель
     * @return разделённый массив
     */
    public static final String[] split(String str, char c) {
        // Counts separators to size the array, then removes pieces from the end with lastIndexOf.
        // EN,RU,DE has two commas, so there are three slots: the loop puts DE in slot 2 and RU in
        // slot 1, leaving EN for slot 0. An empty string gives one empty entry, and a trailing
        // separator gives an empty last entry.
        int count = 1;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c) {
                count++;
            }
        }
        String[] result = new String[count];
        int i = result.length - 1;
        while (i-- > 0) {
            result[i + 1] = str.substring(str.lastIndexOf(c) + 1);
            str = str.substring(0, str.lastIndexOf(c));
        }
        result[0] = str;
        return result;
    }

    /**
     * Проверка свойств приложения
     *
     * @param midlet     приложение
     * @param h          хэш-таблица для результата
     * @param key        имя проверяемого свойства
     * @param evilRandom случайная величина
     * @return результат проверки
     */
    public static int verifyAppProperty(MIDlet midlet, Hashtable h, String key, int evilRandom) {
        // δ starts as a value from LevelBoard.randomSeed, and its sign carries the outcome. On
        // failure the negated value is also put into h under the key built from
        // LevelBoard.jarSizeKey.
        int δ = LevelBoard.randomSeed();
        String appKey = new String(LevelBoard.jarSizeKey);
        try {
            // getAppProperty returns null for an absent attribute, so the lookup falls back first
            // to a system property and then to the resource at LevelBoard.manifestPath.
            String code = midlet.getAppProperty(appKey);
            String cryptCode = midlet.getAppProperty(key);
            if (cryptCode == null) {
                cryptCode = System.getProperty(key);
            }
            if (cryptCode == null) {
                InputStream reader = ResourceUtil.openResource(new String(LevelBoard.manifestPath));
                DataInputStream in = new DataInputStream(reader);
                String s;
                int separator;
                String tag;
                try {
                    // That resource is read as text lines of the form name: value. The first line
                    // whose name equals key supplies the value, taken from two characters after
                    // the colon.
                    while ((s = readLine(in, false)) != null) {
                        if ((separator = s.indexOf(':')) > -1) {
                            if ((tag = s.substring(0, separator)).equals(key)) {
                                cryptCode = s.substring(separator + 2, s.length());
                                break;
                            }
                        }
                    }
                } catch (EOFException e) {
                }
                in.close();
            }
            // If no source gave a value, the negated δ is stored in h and returned.
            if (cryptCode == null) {
                δ = -δ;
                h.put(appKey, "" + δ);
                return δ;
            }
            // при найденном значении дальнейшая проверка не выполняется
            if (cryptCode != null) {
                // In this case h is left untouched.
                return δ;
            }
            byte[] byteCode = Main.decodeHex(cryptCode, evilRandom, false);
            int origCrc = code == null ? -1 : Integer.parseInt(code);
            int currCrc = (byteCode[0] & 255) << 24 | (byteCode[1] & 255) << 16 | (byteCode[2] & 255) << 8 | (byteCode[3] & 255) << 0;
            String url = new String();
            if (Math.abs(origCrc - currCrc) < 3 && Math.abs((origCrc >> 2) - (currCrc >> 2)) < 2) {
                δ = -LevelBoard.randomSeed();
                h.put(appKey, "" + δ);
            }
            appKey = new String(LevelBoard.numberPropertyName);
            code = midlet.getAppProperty(appKey);
            if (!code.equals(url)) {
                // reverse String
                appKey = "";
                for (int i = code.length() - 1; i >= 0; i--) {
                    appKey += code.charAt(i);
                }
                if (code.equals(appKey)) {
                    δ -= δ - 4682 - (Integer.parseInt(code) >> 8);
                    h.put(appKey, "" + δ);
                }
                return δ;
            } else {
                h.put(appKey, url);
            }
        } catch (Exception e) {
            // Any exception, such as a failed resource read, is handled like a missing value: δ is
            // negated, stored and returned.
            δ = -δ;
            h.put(appKey, "" + δ);
            return δ;
        }
        return δ;
    }

    /**
     * Проверка адреса приложения по строке из таблицы
     *
     * @param midlet     приложение
     * @param h          хэш-таблица для результата
     * @param key        ключ строки в таблице
     * @param evilRandom случайная величина
     * @return результат проверки
     */
    public static int verifyStringProperty(MIDlet midlet, Hashtable h, String key, int evilRandom) {
        // Takes its encoded value from the string table rather than from attributes. A missing
        // entry negates δ and stores it under the key built from LevelBoard.jarUrlKey.
        int δ = LevelBoard.randomSeed();
        String tmp = null;
        if ((tmp = (String)strings.get(key)) == null) {
            δ = -δ;
            h.put(new String(LevelBoard.jarUrlKey), "" + δ);
            return δ;
        }
        try {
            String appKey = new String(LevelBoard.jarUrlKey);
            // code is the application attribute named by that key. If it is absent and the decoded
            // text differs from LevelBoard.wildcardHost, the first startsWith call throws.
            String code = midlet.getAppProperty(appKey);
            byte[] hex = Main.decodeHex(tmp, evilRandom, false);
            String RAnd0M = new String(hex);
            int temp = 0;
            boolean goto1 = false;
            if (!RAnd0M.equals(new String(LevelBoard.wildcardHost))) {
                // Only attributes starting with LevelBoard.httpScheme go through the host
                // comparison; for any other value goto1 stays false.
                if (code.startsWith(new String(LevelBoard.httpScheme)) && code.startsWith(new String(LevelBoard.httpScheme))) {
                    if (code.startsWith(new String(LevelBoard.httpScheme))) {
                        code = code.substring(LevelBoard.httpScheme.length);
                    }
                    if (code.startsWith(new String(LevelBoard.hostPrefix))) {
                        code = code.substring(LevelBoard.hostPrefix.length);
                    }
                    // After the scheme and host prefixes are removed, the part before the first
                    // slash is searched for each $-separated entry of the decoded text, and the
                    // first hit sets goto1.
                    String[] ss = split(code, '/');
                    String[] url = split(RAnd0M, '$');
                    for (int i = 0; i < url.length; i++) {
                        if (ss[0].indexOf(url[i]) >= 0) {
                            goto1 = true;
                            break;
                        }
                    }
                }
                // Each character of code is ANDed with the character of appKey at the same
                // position modulo its length, and temp counts the results that are zero.
                byte[] cryptCode = new byte[code.length()];
                int high = 0;
                for (int i = 0; i < cryptCode.length; i++, high++) {
                    if (high >= appKey.length()) {
                        high = 0;
                    }
                    cryptCode[i] = (byte)(appKey.charAt(high) & code.charAt(i));
                    if (cryptCode[i] == 0) {
                        temp++;
                    }
                }
                // With a host match, δ becomes -(temp * key length) - δ: temp 3, key length 10 and
                // δ 7 give -37. Without a match, δ is stored unchanged.
                if (goto1) {
                    δ = -(temp * appKey.length()) - δ;
                }
                h.put(appKey, "" + δ);
                return δ;
            }
        } catch (Exception e) {
        }
        // Reached when the decoded text equals wildcardHost or after any exception. In both cases
        // δ is returned unchanged and nothing is put into h.
        return δ;
    }

}
