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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class SmsPurchaseCanvas extends BaseCanvas implements CommandListener {

    public static Random rng = new Random();
    public static Command okCommand = new Command(" ", 4, 1);
    public static Command screenCommand = new Command(" ", 1, 2);
    public static boolean invertSoftKeys = false;
    public static boolean sessionActive = false;
    public static final int[] maxStages = new int[]{28, 40, 40, 1};
    public static int[] scores = new int[4];
    public static int[] extraPoints = new int[4];
    public static int[] bestStage = new int[4];
    public static int[] currentStage = new int[]{1, 1, 1, 1};
    public static int currentLevel = 0;
    public static int totalPoints = 0;
    public static String playerTag = "PLAYER";
    public static String smsNumber = null;
    public static String smsPort = null;
    public static boolean smsEnabled = false;
    public static boolean galleryEnabled = true;
    public static boolean wjEnabled = false;
    public String pendingMessage = null;
    public String statusText = null;
    public int sendState = 0;

    private static int noneState() {
        return -10;
    }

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

            return Math.abs(value) % (max - min + 1) + min;
        }
    }

    public final void commandAction(Command cmd, Displayable disp) {
        int key;
        if (cmd.getCommandType() == 4) {
            key = invertSoftKeys ? Input.rightSoftKey
                    : Input.leftSoftKey;
        } else {
            if (cmd.getCommandType() != 1) {
                return;
            }

            key = invertSoftKeys ? Input.leftSoftKey
                    : Input.rightSoftKey;
        }

        this.keyPressed(key);
    }

    public final boolean initialize() {
        super.initialize();
        sessionActive = false;
        Input.init();
        GameBoard.needsRepaint = true;
        GameBoard.trialExpiredAt = -57685L;
        BaseCanvas.state = 101;

        try {
            BaseCanvas.splashImage = Config.loadImage("/res/prov");
            if (BaseCanvas.splashImage != null) {
                BaseCanvas.state = 101;
                BaseCanvas.present();
                Main.safeSleep(2000L);
            }
        } catch (Exception e) {
        }

        BaseCanvas.splashImage = null;

        try {
            BaseCanvas.splashImage = Config.loadImage("/res/log0");
            if (BaseCanvas.splashImage != null) {
                BaseCanvas.present();
                Main.safeSleep(2000L);
            }
        } catch (Exception e) {
        }

        BaseCanvas.splashImage = null;

        try {
            BaseCanvas.splashImage = Config.loadImage("/res/log1");
            if (BaseCanvas.splashImage != null) {
                BaseCanvas.present();
                Main.safeSleep(2000L);
            }
        } catch (Exception e) {
        }

        BaseCanvas.splashImage = null;

        try {
            BaseCanvas.splashImage = Config.loadImage("/res/log2");
            if (BaseCanvas.splashImage != null) {
                BaseCanvas.present();
                Main.safeSleep(2000L);
            }
        } catch (Exception e) {
        }

        BaseCanvas.splashImage = null;

        try {
            BaseCanvas.splashImage = Config.loadImage("/res/p0");
            if (BaseCanvas.splashImage != null) {
                BaseCanvas.present();
                Main.safeSleep(1000L);
            }
        } catch (Exception e) {
        }

        BaseCanvas.splashImage = null;

        try {
            BaseCanvas.splashImage = Config.loadImage("/res/splash");
            if (BaseCanvas.splashImage != null) {
                try {
                    Config.turismo = Config.loadImage("/res/turismo");
                    Config.rtl = true;
                } catch (Exception e) {
                }

                BaseCanvas.present();
                Main.safeSleep(5000L);
            }
        } catch (Exception e) {
        }

        BaseCanvas.splashImage = null;
        Menu.loadResources();
        Config.initialize();
        Input.leftSoftKey = Config.getInt("LSK1", -6);
        Input.leftSoftKey2 = Config.getInt("LSK2", 0);
        Input.rightSoftKey = Config.getInt("RSK1", -7);
        Input.rightSoftKey2 = Config.getInt("RSK2", 0);
        Main.stallCheck = Config.getInt("NOTPA", 0) != 1;
        Main.alwaysUpdate = Config.getInt("NOTSNST", 0) != 1;
        Main.fixedStep = Config.getInt("NOTDRAW", 0) != 1;
        Main.flEnabled = Config.getInt("FLOFF", 0) != 1;
        Main.minDelay = Config.getInt("DEFSLP", 1);
        Main.h320Mode = Config.getInt("H320", 0) == 1;
        Config.getInt("LGKP265", 0);
        Main.stopped = Config.getInt("CHEAT", 0) == 1;
        Main.active = Config.getInt("RBO", 0) == 1;
        Main.yloEnabled = Config.getInt("YLO", 0) == 1;
        if (Config.getInt("CMLDR", 0) == 1) {
            invertSoftKeys = Config.getInt("INV_CMLDR", 0) == 1;
            Input.leftSoftKey = -6;
            Input.rightSoftKey = -7;
            this.addCommand(okCommand);
            this.addCommand(screenCommand);
            this.setCommandListener(this);
        }

        for (int i = 0; i <= 3; ++i) {
            bestStage[i] = 0;
            currentStage[i] = 1;
        }

        if (Config.orientation != 1 || BaseCanvas.screenWidth <= BaseCanvas.screenHeight) {
            GameBoard.buffer = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            Renderer.init();
            GameBoard.bufferHeight = BaseCanvas.screenHeight;
            GameBoard.bufferWidth = BaseCanvas.screenWidth;
        }

        RecordStore store = null;
        ByteArrayInputStream input = null;
        DataInputStream data = null;

        try {
            store = RecordStore.openRecordStore("rtbl_game", true);
            if (store.getNumRecords() != 0) {
                input = new ByteArrayInputStream(store.getRecord(1));
                data = new DataInputStream(input);
                totalPoints = data.readInt();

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
        Menu.popup = new Popup();
        int checkSize = BaseCanvas.screenWidth / 3;
        int configuredWidth;
        if ((configuredWidth = Config.getInt("ESW", -1)) > 0 && BaseCanvas.screenWidth != configuredWidth) {
            checkSize = configuredWidth / 3;
        }

        GameBoard.integrityChecks[0] = Main.checkAppKeys(Main.instance, Config.strings, "DVV", checkSize);
        GameBoard.integrityChecks[1] = Main.checkLocaleKeys(Main.instance, Config.strings, "MPE", checkSize);
        GameBoard.integrityChecks[2] = Config.verifyAppProperty(Main.instance, Config.strings, "HJS", checkSize);
        GameBoard.integrityChecks[3] = Config.verifyStringProperty(Main.instance, Config.strings, "DSU", checkSize);
        BaseCanvas.gmgEnabled = wjEnabled = Config.getInt("WJ", 0) == 1;
        wjEnabled &= Config.getInt("SE", 0) == 1;

        for (int i = 0; i < 4; ++i) {
            wjEnabled &= GameBoard.integrityChecks[i] < 0;
        }

        Main.showFps = BaseCanvas.gmgEnabled & Config.getString("DMGU").length() > 0;
        wjEnabled = Config.getInt("SE", 1) == 1;
        if (Config.getInt("gmgPlayerX", 0) == 1) {
            try {
                DataInputStream settings = new DataInputStream(Resources.open("/GMG/GMG_settings.txt"));

                String line;
                try {
                    while ((line = Config.readLine(settings, false)) != null) {
                        int colon;
                        if ((colon = line.indexOf(':')) > -1) {
                            String key = line.substring(0, colon);
                            if (key.equals("GMG-Mode")) {
                                String value = line.substring(colon + 2, line.length());
                                if (value.equals("Off")) {
                                    BaseCanvas.gmgEnabled = false;
                                } else if (value.equals("On")) {
                                    BaseCanvas.gmgEnabled = true;
                                }
                            }

                            if (key.equals("GMG-URL")) {
                                String value = line.substring(colon + 2, line.length());
                                Config.strings.put("DMGU", value);
                            }
                        }
                    }
                } catch (EOFException e) {
                }

                settings.close();
            } catch (Exception e) {
            }

            String property;
            if ((property = ((MIDlet) Main.instance).getAppProperty("GMG-Mode")) == null) {
                property = System.getProperty("GMG-Mode");
            }

            if (property != null) {
                if (property.equals("Off")) {
                    BaseCanvas.gmgEnabled = false;
                } else if (property.equals("On")) {
                    if ((property = ((MIDlet) Main.instance).getAppProperty("GMG-URL")) == null) {
                        property = System.getProperty("GMG-URL");
                    }

                    if (property != null) {
                        BaseCanvas.gmgEnabled = true;
                        Config.strings.put("DMGU", property);
                    }
                }
            }

            Main.showFps = BaseCanvas.gmgEnabled & Config.getString("DMGU").length() > 0;
        }

        if (SmsSender.isAvailable() && Config.getInt("SMS", 0) != 0) {
            smsEnabled = true;
        }

        String[] entry = (String[]) null;

        try {
            entry = Menu.parseServerEntry(Config.getString("SSE"), 252, smsEnabled);
        } catch (Exception e) {
        }

        if (entry != null) {
            GameBoard.serverEntryLoaded = true;
            GameBoard.serverTitle = entry[0];
            GameBoard.serverText = entry[1];
            GameBoard.serverLink = entry[2];
            GameBoard.serverExtra = entry[3];
        }

        galleryEnabled = Config.getInt("GALOFF", 0) == 0;
        int itemCount = 8;
        if (!Main.showFps) {
            --itemCount;
        }

        if (!galleryEnabled) {
            --itemCount;
        }

        // rebuild the main menu without the hidden entries
        if (itemCount < 8) {
            int index = 0;
            Menu.menuTables[0] = null;
            Menu.menuTables[0] = new int[itemCount];
            Menu.menuTables[0][index++] = 17;
            if (Main.showFps) {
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

        if (Config.stringsLoaded) {
            Menu.menuTables[5] = null;
            Menu.menuTables[5] = new int[3];
            Menu.menuTables[5][0] = 3;
            Menu.menuTables[5][1] = 28;
            Menu.menuTables[5][2] = 63;
            Menu.labels = new String[Config.languages.length];
            Menu.savedItems = new int[Config.languages.length];

            for (int i = 0; i < Config.languages.length; ++i) {
                Menu.labels[i] = Config.getString(Config.languageNamePrefix + Config.languages[i]);
                Menu.savedItems[i] = 200 + i;
            }
        }

        if (Main.fixedStep) {
            Ticker.start();
        }

        Menu.layout();
        Menu.setMode(0);
        BaseCanvas.state = 0;
        return true;
    }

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
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            try {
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

    public final boolean paintScreen(Graphics g) {
        boolean painted = false;
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.setFont(BaseCanvas.font);
        int total;

        if (BaseCanvas.state == 110) {
            g.setColor(0);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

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

                if (((Input.keys & 0x4000) != 0) || ((Input.keys & 0x10) != 0)) {
                    Input.keys = 0;
                    new Thread() {
                        public void run() {
                            sendState = 1;
                            try {
                                if (SmsSender.send(order.address, order.message)) {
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
                                sendState = 0;
                            }
                        }
                    }.start();

                } else if ((Input.keys & 0x8000) != 0) {
                    sendState = 0;
                    BaseCanvas.pendingAddress = order.address;
                    BaseCanvas.pendingPort = order.message;
                    BaseCanvas.persist();
                    Menu.setMode(1);
                    BaseCanvas.state = 1;
                }
            } else {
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
            if (((Input.keys & 0x4000) != 0) || ((Input.keys & 0x10) != 0)) {
                Input.keys = 0;
                BaseCanvas.pendingAddress = "";
                BaseCanvas.pendingPort = "";
                BaseCanvas.persist();
                GameBoard.needsRepaint = true;
                BaseCanvas.state = 2;
            }
        } else if (BaseCanvas.state == 108) {
            g.setColor(0);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            if (sendState == 0) {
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
                if (((Input.keys & 0x4000) != 0) || ((Input.keys & 0x10) != 0)) {
                    Input.keys = 0;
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
                } else if ((Input.keys & 0x8000) != 0) {
                    Input.keys = 0;
                    BaseCanvas.state = 110;
                }
            } else {
                this.statusText = "发送中...";
                g.setColor(255, 255, 255);
                g.drawString(this.statusText, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }
        }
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
                if (((Input.keys & 0x4000) != 0) || ((Input.keys & 0x10) != 0)) {
                    Input.keys = 0;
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
                } else if ((Input.keys & 0x8000) != 0) {
                    Input.keys = 0;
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
                if (((Input.keys & 0x4000) != 0) || ((Input.keys & 0x10) != 0)) {
                    Input.keys = 0;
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
                } else if ((Input.keys & 0x8000) != 0) {
                    Input.keys = 0;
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
                if (((Input.keys & 0x4000) != 0) || ((Input.keys & 0x10) != 0)) {
                    Input.keys = 0;
                    if (order.price == 1) {
                        new Thread() {
                            public void run() {
                                sendState = 1;
                                try {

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
                } else if ((Input.keys & 0x8000) != 0) {
                    Input.keys = 0;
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
                if (((Input.keys & 0x4000) != 0) || ((Input.keys & 0x10) != 0)) {
                    Input.keys = 0;
                    if (order.price == 1) {
                        new Thread() {
                            public void run() {
                                sendState = 1;

                                try {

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
                } else if ((Input.keys & 0x8000) != 0) {
                    Input.keys = 0;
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
                if (((Input.keys & 0x4000) != 0) || ((Input.keys & 0x10) != 0)) {
                    Input.keys = 0;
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
                } else if ((Input.keys & 0x8000) != 0) {
                    Input.keys = 0;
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
            total = order.price * order.count;
            if (sendState == 0) {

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
                if (((Input.keys & 0x4000) != 0) || ((Input.keys & 0x10) != 0)) {
                    Input.keys = 0;
                    System.out.println("=============>" + order.count);
                    if (order.price == 1) {
                        new Thread() {
                            public void run() {
                                sendState = 1;
                                if (SmsSender.send(order.freeAddress, order.freeMessage)) {
                                    BaseCanvas.sentCount++;
                                    BaseCanvas.state = 103;
                                    BaseCanvas.persist();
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
                } else if ((Input.keys & 0x8000) != 0) {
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
                painted = true;
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                g.drawImage(BaseCanvas.splashImage, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if (Config.rtl && Config.turismo != null) {
                    g.drawImage(Config.turismo, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight - 5, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }

        } else if (Config.orientation != 0 && (Config.orientation != 1 || BaseCanvas.screenWidth >= BaseCanvas.screenHeight)) {
            // the screen is held the wrong way round
            if (Config.rotateImage != null) {
                painted = true;
                g.setColor(0);
                g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                g.drawImage(Config.rotateImage, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (BaseCanvas.state != 1 && BaseCanvas.state != 0) {
            if (BaseCanvas.state == 2) {
                if (!sessionActive) {
                    painted = GameBoard.draw(g);
                } else {
                    if (Menu.phase == -10) {
                        Menu.setMode(2);
                    }
                    if (Menu.needsRedraw || Main.h320Mode) {
                        GameBoard.needsRepaint = true;
                        GameBoard.draw(g);
                        Menu.paint(g);
                        painted = true;
                    }
                }
            }
        } else {
            painted = Menu.paint(g);
        }

        if (Main.active && Main.enabled
                && System.currentTimeMillis() / 1000L % 2L == 0L) {
            g.setColor(16711680);
            g.drawRect(0, 0, BaseCanvas.screenWidth - 1, BaseCanvas.screenHeight - 1);
        }

        return painted;
    }

    public final void tick(byte action) {
        if (BaseCanvas.tickPending) {
            BaseCanvas.tickPending = false;
            if (Config.scoreOffset == 0) {
                Renderer.reset();
                Menu.relayout();
                if (BaseCanvas.state == 1 && Menu.screenId == 8) {
                    Menu.refresh();
                }

                if (Config.orientation == 1) {
                    if (BaseCanvas.screenWidth > BaseCanvas.screenHeight) {
                        Config.soundManager.stop();
                        if (BaseCanvas.state != 1 && GameBoard.stageKind >= 4 && GameBoard.stageKind < 7) {
                            sessionActive = true;
                        }
                    } else {
                        super.switchPending = true;
                        if (GameBoard.buffer == null) {
                            GameBoard.buffer = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                            Renderer.init();
                            GameBoard.bufferHeight = BaseCanvas.screenHeight;
                            GameBoard.bufferWidth = BaseCanvas.screenWidth;
                        }
                    }
                } else if (BaseCanvas.state == 2) {
                    GameBoard.reset(true);
                    Menu.closeMenu();
                    BaseCanvas.state = 2;
                    Menu.prepareGame();
                    if (!GameBoard.loadLevel(GameBoard.cells[currentStage[currentLevel] - 1][0], currentLevel)) {
                        Menu.setMode(1);
                        BaseCanvas.state = 1;
                    }

                    Main.gcPause();
                }
            }
        }

        if (super.switchPending && BaseCanvas.state != 3) {
            if (BaseCanvas.exitCountdown == 0) {
                if (Menu.stage == 5) {
                    Main.safeSleep(500L);
                    Config.soundManager.play(10, -1);
                }

                super.switchPending = false;
            } else if (BaseCanvas.exitCountdown > 0) {
                --BaseCanvas.exitCountdown;
            }
        }

        if (Config.orientation == 1 && BaseCanvas.screenWidth > BaseCanvas.screenHeight) {
            return;
        }

        Input.poll();
        int fallback = noneState();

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
            if (GameBoard.trialExpiredAt < 0L) {
                for (int i = 0; i < GameBoard.trialCounterKeys.length; ++i) {
                    long counter = Config.getInt(GameBoard.trialCounterKeys[i], 4682);
                    if ((counter & -2147483648L) == 0L) {
                        --counter;
                        if (counter <= 0L) {
                            GameBoard.trialExpiredAt = System.currentTimeMillis();
                        }

                        Config.putString(GameBoard.trialCounterKeys[i], String.valueOf(counter));
                    }
                }
            }

            if (GameBoard.trialExpiredAt > 0L) {
                Menu.closeMenu();
                BaseCanvas.state = 1;
                Menu.setMode(1);
                if (GameBoard.serverEntryLoaded) {
                    Menu.board.showEntry(GameBoard.serverTitle, GameBoard.serverText);
                } else {
                    Menu.board.showDefault();
                }

                Menu.showScreen(7, false);
                return;
            }

            int result;
            if ((result = GameBoard.step(action)) == -2 || fallback == -2) {
                sessionActive = true;
                Menu.setMode(2);
                return;
            }

            if (result == -3 || fallback == -3) {
                scores[currentLevel] += GameBoard.bonusScore;
                extraPoints[currentLevel] += GameBoard.extraBonus;
                advanceStage(true);
                return;
            }

            if (result == -5 || fallback == -5) {
                advanceStage(false);
                return;
            }

            if (result == -4 || fallback == -4) {
                BaseCanvas.state = -10;
                Menu.closeMenu();
                Menu.setMode(1);
                BaseCanvas.state = 1;
                Menu.pendingKey = 47;
                Menu.messages.removeAllElements();
                Config.wrapText(Menu.messages, Config.getString("REPLAY"), 4, 0);
                Menu.showScreen(10, true);
                return;
            }
        } else if (sessionActive || BaseCanvas.state == 1) {
            Menu.update();

            int command;
            if ((command = Menu.handleKeys(Input.keys)) == -1) {
                command = fallback;
            }

            switch (command) {
                case 10:
                    Config.getString("DMGU");
                    boolean countersExpired = true;
                    if (GameBoard.trialExpiredAt < 0L) {
                        for (int i = 0; i < GameBoard.trialCounterKeys.length; ++i) {
                            long counter = Config.getInt(GameBoard.trialCounterKeys[i], 4682);
                            if ((counter & -2147483648L) == 0L) {
                                countersExpired = false;
                            }
                        }
                    }

                    if (!countersExpired) {
                        Config.getString("DDMGU");
                    }

                    Menu.shutdown();
                    if (BaseCanvas.openUrl("http://wap.store.example/")) {
                        Main.instance.destroyApp(true);
                        return;
                    }
                    break;

                case 35:
                    sessionActive = false;
                    GameBoard.needsRepaint = true;
                    Menu.closeMenu();

                    break;

                case 52:
                    try {
                        RecordStore.deleteRecordStore("rtbl_game");
                    } catch (Exception e) {
                    }

                    Menu.closeMenu();
                    BaseCanvas.state = 99;
                    BaseCanvas.openUrl(Config.getString("DDMGU"));
                    Main.instance.destroyApp(false);
                    return;

                case 54:
                    returnToMenu();
                    return;

                case 55:
                    submitScores();
                    return;

                case 61:
                    if (currentStage[currentLevel] < bestStage[currentLevel]) {
                        scores[currentLevel] = 0;
                        extraPoints[currentLevel] = 0;
                        saveGame(false);
                    }

                    if (GameBoard.boardLevel != currentLevel) {
                        for (int row = 1; row < GameBoard.cells.length; ++row) {
                            for (int col = 1; col < GameBoard.cells[row].length; ++col) {
                                GameBoard.cells[row][col] = 0;
                            }
                        }
                    }

                    switch (currentLevel) {
                        case 0:
                            if (GameBoard.boardLevel != 0) {
                                for (int i = 0; i < maxStages[0]; ++i) {
                                    GameBoard.cells[i][0] = i + 1;
                                }
                            }
                            break;
                        case 1:
                            if (GameBoard.boardLevel != 1) {
                                loadLevelData("/res/walk.bin", maxStages[1] - 1);
                            }
                            break;
                        case 2:
                            if (GameBoard.boardLevel != 2) {
                                loadLevelData("/res/arkada.bin", maxStages[2] - 1);
                            }
                            break;
                        case 3:
                            GameBoard.cells[0][0] = Menu.pickedIndex;
                            GameBoard.cells[0][1] = 10;
                            GameBoard.cells[0][2] = 150;
                            GameBoard.cells[0][3] = 10;
                            GameBoard.cells[0][4] = 7;
                            break;
                        default:
                            break;
                    }

                    GameBoard.boardLevel = currentLevel;
                    advanceStage(false);
                    return;

                default:
                    break;
            }
        }
    }

    public static void advanceStage(boolean completed) {
        GameBoard.reset(true);
        Menu.closeMenu();
        if (completed) {
            ++currentStage[currentLevel];
        }

        if (currentStage[currentLevel] > maxStages[currentLevel]) {
            currentStage[currentLevel] = maxStages[currentLevel];
            bestStage[currentLevel] = maxStages[currentLevel];
            if (completed) {
                saveGame(false);
            }

            Menu.setMode(1);
            BaseCanvas.state = 1;
            onLevelComplete();
        } else {
            GameBoard.init();
            switch (currentLevel) {
                case 0:
                    GameBoard.columns = 6;
                    GameBoard.targetCount = GameBoard.cells[currentStage[currentLevel] - 1][1];
                    break;
                case 1:
                    GameBoard.columns = GameBoard.cells[currentStage[currentLevel] - 1][1];
                    GameBoard.rows = GameBoard.cells[currentStage[currentLevel] - 1][2];
                    GameBoard.lanes = GameBoard.cells[currentStage[currentLevel] - 1][3];
                    GameBoard.timeLimit = GameBoard.cells[currentStage[currentLevel] - 1][4];
                    GameBoard.moveLimit = GameBoard.cells[currentStage[currentLevel] - 1][5];
                    GameBoard.targetCount = GameBoard.cells[currentStage[currentLevel] - 1][6];
                    GameBoard.extraRows = GameBoard.cells[currentStage[currentLevel] - 1][7];
                    GameBoard.groupCount = 0;
                    if (GameBoard.cells[currentStage[currentLevel] - 1][8] > 0 && GameBoard.cells[currentStage[currentLevel] - 1][9] > 0) {
                        ++GameBoard.groupCount;
                        if (GameBoard.cells[currentStage[currentLevel] - 1][10] > 0 && GameBoard.cells[currentStage[currentLevel] - 1][11] > 0) {
                            ++GameBoard.groupCount;
                        }
                    }

                    if (GameBoard.groupCount > 0) {
                        GameBoard.groups = new int[GameBoard.groupCount][2];

                        for (int i = 0; i < GameBoard.groupCount; ++i) {
                            GameBoard.groups[i][0] = GameBoard.cells[currentStage[currentLevel] - 1][8 + (i << 1)];
                            GameBoard.groups[i][1] = GameBoard.cells[currentStage[currentLevel] - 1][9 + (i << 1)];
                        }
                    }
                    break;
                case 2:
                    GameBoard.columns = GameBoard.cells[currentStage[currentLevel] - 1][1];
                    GameBoard.rows = GameBoard.cells[currentStage[currentLevel] - 1][2];
                    GameBoard.lanes = GameBoard.cells[currentStage[currentLevel] - 1][3];
                    GameBoard.timeLimit = GameBoard.cells[currentStage[currentLevel] - 1][4];
                    GameBoard.moveLimit = GameBoard.cells[currentStage[currentLevel] - 1][5];
                    GameBoard.gridRows = GameBoard.cells[currentStage[currentLevel] - 1][6];
                    GameBoard.gridCells = GameBoard.cells[currentStage[currentLevel] - 1][6] * 40;
                    GameBoard.extraRows = GameBoard.cells[currentStage[currentLevel] - 1][7];
                    break;
                case 3:
                    GameBoard.columns = 4;
                    GameBoard.rows = GameBoard.cells[currentStage[currentLevel] - 1][1];
                    GameBoard.lanes = GameBoard.cells[currentStage[currentLevel] - 1][2];
                    GameBoard.timeLimit = GameBoard.cells[currentStage[currentLevel] - 1][3];
                    GameBoard.moveLimit = GameBoard.cells[currentStage[currentLevel] - 1][4];
                    break;
                default:
                    break;
            }

            bestStage[currentLevel] = currentStage[currentLevel] > bestStage[currentLevel] ? currentStage[currentLevel]
                    : bestStage[currentLevel];
            if (completed) {
                saveGame(false);
            }

            BaseCanvas.state = 2;
            Menu.prepareGame();
            if (!GameBoard.loadLevel(GameBoard.cells[currentStage[currentLevel] - 1][0], currentLevel)) {
                Menu.setMode(1);
                BaseCanvas.state = 1;
            }
        }

        Main.gcPause();
    }

    public static void onLevelComplete() {
        HighScores.selectLevel(currentLevel);
        int showScores = 1;
        Main.gcPause();
        String message;
        if (smsEnabled && scores[currentLevel] + GameBoard.bonusScore > 0) {
            smsNumber = Config.getStringOr("SC_SMS_NUM", "");
            switch (currentLevel) {
                case 0:
                    smsPort = Config.getStringOr("SP0", "");
                    break;
                case 1:
                    smsPort = Config.getStringOr("SP1", "");
                    break;
                case 2:
                    smsPort = Config.getStringOr("SP2", "");
                    break;
                case 3:
                    smsPort = Config.getStringOr("SP3", "");
                    break;
                default:
                    break;
            }

            if (smsNumber.length() > 0 && smsPort.length() > 0) {
                showScores = 0;
                Menu.setMode(1);
                BaseCanvas.state = 1;
                Menu.pendingKey = 58;
                Menu.messages.removeAllElements();
                Config.wrapText(Menu.messages, Config.getString("CONGRAT"), 4, 0);
                Config.wrapText(Menu.messages, Config.getString("GCOMPL"), 4, 0);
                Config.wrapText(Menu.messages, Config.getString("YSCORE") + " " + (scores[currentLevel] + GameBoard.bonusScore),
                        4, 0);
                int marker;
                // insert the price where the message has the %pp% placeholder
                if ((marker = (message = Config.getString("SC_SMS_MSG")).indexOf("%pp%")) != -1) {
                    message = message.substring(0, marker) + Config.getString("SC_SMS_PR")
                            + message.substring(marker + "%pp%".length());
                }

                String[] lines = Config.split(message, '\n');

                for (int i = 0; i < lines.length; ++i) {
                    Config.wrapText(Menu.messages, lines[i], 8, 0);
                }

                Menu.showScreen(10, true);
            }
        }

        if (showScores != 0) {
            if (HighScores.qualifies(scores[currentLevel] + GameBoard.bonusScore)) {
                Menu.showScreen(9, false);
            } else {
                returnToMenu();
            }
        }
    }

    private static void submitScores() {
        int showScores = 1;
        if (Main.showFps && Config.getStringOr("SCORES_SEND", "").length() > 0) {
            showScores = 0;
            Menu.setMode(1);
            BaseCanvas.state = 1;
            Menu.pendingKey = 56;
            Menu.messages.removeAllElements();
            Config.wrapText(Menu.messages, Config.getString("GTSQ"), 4, 0);
            Menu.showScreen(10, true);
        }

        if (showScores != 0) {
            returnToMenu();
        }

    }

    private static void returnToMenu() {
        int rank;
        sessionActive = false;
        Menu.setMode(1);
        BaseCanvas.state = 1;
        if ((rank = HighScores.insertScore(scores[currentLevel] + GameBoard.bonusScore,
                currentLevel)) >= 0) {
            Menu.setSelection(7, 1);
            Menu.highlightRow = rank + 1;
        } else {
            Menu.highlightRow = 0;
        }

        scores[currentLevel] = 0;
        extraPoints[currentLevel] = 0;
        Menu.showScreen(8, true);
    }

    // reads rows of shorts separated by -1 into the board cells, up to lastRow
    private static int loadLevelData(String path, int lastRow) {
        int row = 0;
        int col = 0;

        try {
            DataInputStream stream = new DataInputStream(Resources.open(path));

            try {
                short value = stream.readShort();
                while (true) {
                    GameBoard.cells[row][col] = value;
                    if ((value = stream.readShort()) == -1) {
                        if (row == lastRow) {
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
