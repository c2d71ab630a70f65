/*
 * Holds one map section's three byte layers and its cell offset, and draws single cells through
 * sprite sets shared by every instance. load reads a group id, the offset and the size, then three
 * layers of rows × columns bytes. drawTile and drawLayer subtract the offset from world cell
 * coordinates, clamp negatives to zero, and draw the stored frame index when it is positive. The
 * static game and tilesets must be assigned before any drawing.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import common.SpriteSet;

import javax.microedition.lcdui.Graphics;

//------------------------------------------------------------------------// MAPA
//------------------------------------------------------------------------
public final class Tilemap {

   /**
    * Read for hoverGroup and blngSprites while drawing.
    */
   public static GameScene game;

   /**
    * Indexed by layer number, so drawTile needs one set for each layer it is asked to draw.
    */
   public static     SpriteSet[]    tilesets;
    public     int offsetX = 0, offsetY = 0;
    private    int columns = 0, rows = 0;
    public      byte  [][][]    layers = null;
    public      int group = -1;

    //------------------------------------------------------------------------// Construir el mapa
    //------------------------------------------------------------------------
    public Tilemap() {
    }

    //------------------------------------------------------------------------// Cargar el mapa
    //------------------------------------------------------------------------
    public final void load(DataInputStream is) {

        try {

            // Every header value is one unsigned byte, so offsets and sizes run from 0 to 255.
            group = is.readUnsignedByte();

            offsetX = is.readUnsignedByte();
            offsetY = is.readUnsignedByte();
            columns = is.readUnsignedByte();
            rows = is.readUnsignedByte();

            // Indexed [layer][row][column]. Bytes are read signed, so stored values 128–255 become
            // negative and are never drawn. A failed read leaves the rest zero.
            layers = new byte[3][rows][columns];

            for (int i = 0; i < 3; i++) {
                for (int y = 0; y < rows; y++) {
                    for (int x = 0; x < columns; x++) {
                        layers[i][y][x] = is.readByte();
                    }
                }
            }

        } catch (IOException e) {
        }
    }

    //------------------------------------------------------------------------// Dibujo de tile
    //------------------------------------------------------------------------
    public final void drawTile( Graphics g, int layer, int dx, int dy, int cx, int cy ) {

        cx -= offsetX;
        cy -= offsetY;        

        // Unless this map's group equals game.hoverGroup, only cells in column 0 or in the last
        // row are drawn; for example, with 10 rows a cell at column 3, row 9 still draws.
        if ( game.hoverGroup != group && cx!=0 && cy < (rows - 1) ) return;

        // Negative coordinates clamp to the first column or row, so cells left of or above the map
        // repeat its edge.
        if (cx < 0) {
            cx = 0;
        }
        if (cy < 0) {
            cy = 0;
        }

        // Coordinates past the map's size throw here and are swallowed, so that cell is skipped.
        try {

            byte index = layers[layer][cy][cx];

            // Zero and negative values mean an empty cell; a positive value is a frame of the
            // layer's sprite set.
            if (index > 0 ) tilesets[layer].draw(g, dx, dy, index);

        } catch (Exception e) {
        }
    }

    //------------------------------------------------------------------------// Dibuja la capa
    //------------------------------------------------------------------------
    public final void drawLayer( Graphics g, int dx, int dy, int cx, int cy ) {

        // Same translation and clamping as drawTile, but without the group filter or a try, so
        // out-of-range cells throw to the caller.
        cx -= offsetX;
        cy -= offsetY;

        if (cx < 0) {
            cx = 0;
        }
        if (cy < 0) {
            cy = 0;
        }

        byte index = layers[2][cy][cx];

        // Only layer 2 is read here, and it is drawn with the scene's own sprite set when one is
        // loaded.
        if (index > 0 && game.blngSprites != null ) game.blngSprites.draw(g, dx, dy, index );

    }
}
