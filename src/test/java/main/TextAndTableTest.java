/*
 * Draws the text box into a 176×220 offscreen image and judges it by which pixel rows hold white,
 * the text colour. It also drives the name-entry screen (state 67) with key presses and checks how
 * `saveScore` orders the five-row high-score table. The menu is reached once before the cases run,
 * and the screen-size case restores 176×220 after changing it.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import common.Globals;

/** The text box's reveal, the name entry's slots and the high-score table's order. */
public class TextAndTableTest extends GameTest {

    @BeforeClass
    public static void menu() throws Exception {
        toMenu();
    }

    /**
     * Matches the screen size that the size case puts back.
     */
    static Image image = Image.createImage(176, 220);

    /** Which pixel rows of the image hold white, the colour of text. */
    static boolean[] textRows() {
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        boolean[] rows = new boolean[220];
        for (int i = 0; i < rgb.length; i++) {
            // Dividing the pixel index by the width 176 gives its row; the mask drops alpha so
            // that only pure white counts.
            rows[i / 176] |= (rgb[i] & 0xffffff) == 0xffffff;
        }
        return rows;
    }

    static int lastTextRow() {
        boolean[] rows = textRows();
        int last = -1;
        for (int y = 0; y < rows.length; y++) {
            // Keeps the lowest row that holds text, or -1 when none does.
            last = rows[y] ? y : last;
        }
        return last;
    }

    static boolean box(String text, int h, int shown) {
        Graphics g = image.getGraphics();
        Globals.clearScreen(g, 0);
        // Draws at (4,10), 80 wide and `h` high, with `shown` characters revealed, and returns the
        // box's done flag.
        return Globals.drawTextBox(g, text, 4, 10, 80, h, shown, 0);
    }

    @Test
    public void textBoxRevealsWrapsScrollsAndEndsAfterAPause() {
        String text = "one two three four five six seven eight nine ten eleven twelve";
        assertFalse(box(text, 200, 0));
        assertEquals("nothing shown yet", -1, lastTextRow());

        assertFalse(box(text, 200, 3));
        int oneRow = lastTextRow();
        assertTrue(oneRow >= 10 && oneRow < 10 + Globals.rowSpacing);

        // The box reports done only once the count passes the text's length by more than 20, which
        // gives a pause after the last character.
        assertFalse("the pause after the last character", box(text, 200, text.length() + 20));
        int allRows = lastTextRow();
        assertTrue("wrapped into several rows", allRows > 10 + 2 * Globals.rowSpacing);
        assertTrue(box(text, 200, text.length() + 21));

        box(text, Globals.rowSpacing, text.length());
        assertTrue("scrolled: the last row stays inside the box", lastTextRow() < 10 + Globals.rowSpacing);

        // The 12 characters cover the whole of "first", the newline and "second".
        box("first\nsecond", 200, 12);
        assertTrue("a newline starts a row", lastTextRow() >= 10 + Globals.rowSpacing);
    }

    @Test
    public void newScreenSizeSetsTheViewWidthByTheWidth() {
        canvas.sizeChanged(240, 320);
        assertEquals(240, Globals.canvasWidth);
        assertEquals(320, Globals.canvasHeight);
        // At 240 wide the margin is 120; the size is then set back so that other cases keep the
        // 176×220 layout.
        assertEquals(120, Globals.margin);
        canvas.sizeChanged(176, 220);
    }

    @Test
    public void nameSlotsAndLettersWrapAndTheLastSlotSaves() throws Exception {
        Globals.newScore = true;
        Globals.score = 99999;
        canvas.setState(67);
        assertEquals(67, canvas.stateId);
        // The six slots wrap from 0 to 5. Symbols wrap from the space up to 37, and two downs take
        // slot 5 past the space to the letter that ends up last in "A    A".
        press(LEFT);
        assertEquals("from the first slot to the last", 5, field(canvas, "cursor"));
        press(UP);
        assertEquals("from the space to the last symbol", 37, ((int[]) field(canvas, "code"))[5]);
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        assertEquals("and back to the first slot", 0, field(canvas, "cursor"));
        press(DOWN);
        // Each fire moves on a slot, and fire on slot 5 saves the name and opens the table (state
        // 68).
        for (int i = 0; i < 5; i++) {
            press(FIRE);
        }
        assertEquals(5, field(canvas, "cursor"));
        press(FIRE);
        waitFor("the table", () -> canvas.stateId == 68);
        assertArrayEquals(new String[] {"A    A", "99999"}, Globals.highScores[0]);
    }

    @Test
    public void scoresGoInOrderAndTheFifthRowDropsOut() {
        Globals.highScores = new String[][] {{"A", "500"}, {"B", "400"}, {"C", "300"}, {"D", "200"}, {"E", "100"}};
        // 300 ties with C and goes below it, pushing E out. 900 takes the top, and 50 is below
        // every row, so the table is unchanged and NEW stays fifth.
        Globals.saveScore("NEW", new int[] {300}, false);
        assertArrayEquals(new String[] {"NEW", "300"}, Globals.highScores[3]);
        assertEquals("a tie goes below", "C", Globals.highScores[2][0]);
        assertEquals("D", Globals.highScores[4][0]);

        Globals.saveScore("TOP", new int[] {900}, false);
        assertEquals("TOP", Globals.highScores[0][0]);
        assertEquals("A", Globals.highScores[1][0]);

        Globals.saveScore("LOW", new int[] {50}, false);
        assertEquals("NEW", Globals.highScores[4][0]);
    }
}
