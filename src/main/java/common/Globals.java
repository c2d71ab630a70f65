/*
 * The state every screen shares: the screen and font sizes, the texts of the current language,
 * text drawing, the sound slots, the one stored record (settings, progress and high scores) and
 * the maths helpers. init fills it from the canvas before any screen is built.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import main.GameCanvas;

public final class Globals implements Runnable {

    //------------------------------------------------------------------------// Tamaños
    public static int screenWidth, screenHeight, canvasWidth, canvasHeight, centerX, centerY;
    /**
     * margin is the menu's centre x and menuY its centre y; textMargin and padding are a few
     * pixels around text.
     */
    public static int margin, menuY, textMargin = 4, padding = 2;
    public static int fontHeight, charWidth, rowSpacing;
    private static Font font;

    //------------------------------------------------------------------------// Recursos
    /**
     * The index at the head of IMGZ: each sheet's name and its absolute offset in IMGZ.
     */
    public static int resourceCount;
    public static String[] resourceNames;
    public static int[] resourceOffsets;
    /**
     * The number of languages shipped, TEXT0 to TEXT(languageCount - 1).
     */
    public static int languageCount;
    public static int language;
    private static String[] texts;

    //------------------------------------------------------------------------// Datos guardados
    public static boolean firstLaunch, soundEnabled, vibrateOn, hasSaveGame, saveNeeded;
    public static int mode, level, difficulty, score, healthUpgrades;
    public static byte savedLives;
    public static String[][] highScores;

    //------------------------------------------------------------------------// Estado compartido
    public static String appVersion;
    public static int loadStep, loadStepCount, record, levelIndex;
    public static boolean newScore, newRecord, replayMode;

    private static final Player[] players = new Player[11];
    private static final Random random = new Random();
    private GameCanvas canvas;

    /**
     * Built for the first-launch "sound on" choice, which runs it on a thread of its own.
     */
    public Globals(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        soundEnabled = true;
        applySettings(false);
        canvas.setState(64);
    }

    //------------------------------------------------------------------------// Iniciar
    public static void init(GameCanvas canvas) {
        canvasWidth = screenWidth = canvas.getWidth();
        canvasHeight = screenHeight = canvas.getHeight();
        margin = centerX = screenWidth >> 1;
        menuY = centerY = screenHeight >> 1;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        charWidth = font.charWidth('W');
        rowSpacing = fontHeight + 1;

        try {
            DataInputStream is = new DataInputStream(Globals.class.getResourceAsStream("/IMGZ"));
            resourceCount = is.readUnsignedByte();
            resourceNames = new String[resourceCount];
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceNames[i] = is.readUTF();
                resourceOffsets[i] = is.readInt();
            }
            is.close();
        } catch (Exception e) { }

        languageCount = 0;
        while (Globals.class.getResourceAsStream("/TEXT" + languageCount) != null) {
            languageCount++;
        }

        applySettings(true);
        selectLanguage(language);
    }

    //------------------------------------------------------------------------// Textos
    public static String getText(int id) {
        return texts[id];
    }

    /**
     * Makes language i current and loads its texts, one a line.
     */
    public static void selectLanguage(int i) {
        language = i;
        try {
            InputStream is = Globals.class.getResourceAsStream("/TEXT" + i);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) >= 0) {
                bytes.write(b);
            }
            is.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            texts = new String[131];
            int start = 0;
            for (int n = 0; n < texts.length; n++) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                texts[n] = all.substring(Math.min(start, end), end);
                start = end + 1;
            }
        } catch (Exception e) { }
    }

    //------------------------------------------------------------------------// Dibujo
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    public static void clearScreen(Graphics g, int colour) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(colour);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Anchor bits: & 3 is 0 left, 1 centre, 2 right; 8 puts y at the text's bottom, else its top.
     */
    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(0xffffff);
        int h = (anchor & 3) == 1 ? Graphics.HCENTER : (anchor & 3) == 2 ? Graphics.RIGHT : Graphics.LEFT;
        g.drawString(s, x, y, h | ((anchor & 8) != 0 ? Graphics.BOTTOM : Graphics.TOP));
    }

    /**
     * Wraps text into width w, on spaces and '\n', and draws its first shown characters row by
     * row from y, left (anchor 0) or centred in w (1). Rows scroll up so the last one shown stays
     * inside height h. Returns true once shown has passed the text's end by about two seconds of
     * reveal.
     */
    public static boolean drawTextBox(Graphics g, String text, int x, int y, int w, int h, int shown, int anchor) {
        int len = text.length(), rows = 0, start = 0, space = -1;
        int[] from = new int[len + 1], to = new int[len + 1];

        for (int i = 0; i <= len; i++) {
            char c = i < len ? text.charAt(i) : '\n';
            if (c != '\n' && (i == start || font.substringWidth(text, start, i - start + 1) <= w)) {
                if (c == ' ') {
                    space = i;
                }
                continue;
            }
            // A row ends at the newline, at the last space that fits, or, for a word wider than
            // the box, at this character.
            int end = c == '\n' ? i : space > start ? space : i;
            from[rows] = start;
            to[rows++] = end;
            start = end < i || c == '\n' ? end + 1 : end;
            i = c == '\n' ? i : start - 1;
            space = -1;
        }

        int last = 0;
        while (last + 1 < rows && from[last + 1] < shown) {
            last++;
        }
        int first = Math.max(0, last + 1 - Math.max(1, h / rowSpacing));
        for (int r = first; r <= last; r++) {
            int n = Math.min(to[r], shown) - from[r];
            if (n > 0) {
                drawString(g, text.substring(from[r], from[r] + n), anchor == 1 ? x + (w >> 1) : x,
                        y + (r - first) * rowSpacing, anchor);
            }
        }
        // The screens reveal about ten characters a second, so 20 more is a pause of two seconds.
        return shown > len + 20;
    }

    //------------------------------------------------------------------------// Sonido
    public static void loadSound(int id, int a, int b) {
        try {
            players[id] = Manager.createPlayer(Globals.class.getResourceAsStream("/SND" + id), "audio/midi");
            players[id].realize();
        } catch (Exception e) { }
    }

    public static void playSound(int id, boolean loop) {
        if (!soundEnabled) {
            return;
        }
        if (players[id] == null) {
            loadSound(id, 0, 0);
        }
        try {
            players[id].stop();
            players[id].setMediaTime(0);
            players[id].setLoopCount(loop ? -1 : 1);
            players[id].start();
        } catch (Exception e) { }
    }

    public static boolean isSlotUsed(int id) {
        return players[id] != null;
    }

    public static void unloadSlot(int id) {
        try {
            players[id].stop();
            players[id].close();
        } catch (Exception e) { }
        players[id] = null;
    }

    public static void stopSound() {
        for (int i = 0; i < players.length; i++) {
            try {
                players[i].stop();
            } catch (Exception e) { }
        }
    }

    public static void releaseSounds() {
        for (int i = 0; i < players.length; i++) {
            unloadSlot(i);
        }
    }

    //------------------------------------------------------------------------// Guardar y cargar
    /**
     * Reads (load true) or writes the one stored record. With no record, firstLaunch is set and
     * the defaults stay: sound on, level 1, difficulty 0, 3 lives, score 0.
     */
    public static void applySettings(boolean load) {
        try {
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            if (load) {
                firstLaunch = rs.getNumRecords() == 0;
                if (firstLaunch) {
                    soundEnabled = true;
                    level = 1;
                    difficulty = 0;
                    savedLives = 3;
                    score = 0;
                    highScores = new String[][] {
                            {"ANA", "5000"}, {"LUIS", "4000"}, {"PABLO", "3000"}, {"MARTA", "2000"}, {"DIEGO", "1000"}
                    };
                } else {
                    DataInputStream is = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    soundEnabled = is.readBoolean();
                    language = is.readInt();
                    mode = is.readInt();
                    vibrateOn = is.readBoolean();
                    level = is.readInt();
                    difficulty = is.readInt();
                    savedLives = is.readByte();
                    score = is.readInt();
                    healthUpgrades = is.readInt();
                    hasSaveGame = is.readBoolean();
                    highScores = new String[5][2];
                    for (int i = 0; i < 5; i++) {
                        highScores[i][0] = is.readUTF();
                        highScores[i][1] = is.readUTF();
                    }
                }
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream os = new DataOutputStream(bytes);
                os.writeBoolean(soundEnabled);
                os.writeInt(language);
                os.writeInt(mode);
                os.writeBoolean(vibrateOn);
                os.writeInt(level);
                os.writeInt(difficulty);
                os.writeByte(savedLives);
                os.writeInt(score);
                os.writeInt(healthUpgrades);
                os.writeBoolean(hasSaveGame);
                for (int i = 0; i < 5; i++) {
                    os.writeUTF(highScores[i][0]);
                    os.writeUTF(highScores[i][1]);
                }
                byte[] data = bytes.toByteArray();
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) { }
    }

    /**
     * Puts {name, scores[0]} into its place in the table, the fifth row dropping out, and stores
     * the record.
     */
    public static void saveScore(String name, int[] scores, boolean load) {
        int row = 5;
        while (row > 0 && scores[0] > Integer.parseInt(highScores[row - 1][1])) {
            row--;
        }
        if (row < 5) {
            for (int i = 4; i > row; i--) {
                highScores[i] = highScores[i - 1];
            }
            highScores[row] = new String[] {name, String.valueOf(scores[0])};
        }
        applySettings(load);
    }

    public static void update() {
        if (saveNeeded) {
            saveNeeded = false;
            applySettings(false);
        }
    }

    public static void setMode(int m) {
        mode = m;
    }

    //------------------------------------------------------------------------// Matemáticas
    public static int random(int n) {
        return random.nextInt(n);
    }

    public static void seedRandom(long seed) {
        random.setSeed(seed);
    }

    public static int isqrt(long n) {
        if (n <= 0) {
            return 0;
        }
        long x = (long) Math.sqrt((double) n);
        while (x * x > n) {
            x--;
        }
        while ((x + 1) * (x + 1) <= n) {
            x++;
        }
        return (int) x;
    }

    /**
     * Returns {dx, dy} scaled to length len, times 1024; {0, 0} for a zero vector.
     */
    public static int[] scaleVector(int dx, int dy, int len) {
        long mag = isqrt(((long) dx * dx + (long) dy * dy) << 20);
        if (mag == 0) {
            return new int[] {0, 0};
        }
        return new int[] {(int) ((long) dx * len * 1048576L / mag), (int) ((long) dy * len * 1048576L / mag)};
    }

    public static int[] perpendicular(int dx, int dy) {
        return new int[] {-dy, dx};
    }
}
