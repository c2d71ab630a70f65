/*
 * Loads a sprite sheet's frame rectangles, anchor points and animation sequences from one shared
 * packed resource, then draws single frames by clipping the sheet image. The constructor finds the
 * entry's index by name in Globals.resourceNames and skips to that entry's byte offset in "/IMGZ".
 * It reads the frame table and then the sequence table, and loads the sheet image last. draw and
 * getFrame only index the arrays filled there. Any failure while loading is swallowed, so the
 * arrays and image can stay null and a later draw would throw.
 */
package common;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {

 public   Image image; 
    private     int frameCount, offsetX[], offsetY[], anchorX[], anchorY[];
    public      int frameWidth[], frameHeight[];
    private int	    sequenceCount, sequenceStart[], sequenceLength[], sequenceDelay[], sequenceSpan[];   
    private     boolean sequenceLoops[]; 
    private	    int sequenceFrames[];

    public SpriteSet( String name ) {
    // If no name matches, offset stays -1, the skip at resourceOffsets[-1] throws inside the try,
    // and the catch leaves every table unset.
    int offset = -1;
        
    // There is no break, so when names repeat the last match wins.
    for  (int i = 0; i < Globals.resourceCount; i++)
        if ( Globals.resourceNames[i].equals(name) )
            offset = i;
        
        try {
            
            // The leading slash makes the lookup absolute from the root of the class path, so the
            // class used for the lookup does not matter.
            InputStream resource = new StringBuffer().getClass().getResourceAsStream("/IMGZ");
            DataInputStream is = new DataInputStream(resource);
            is.skipBytes( Globals.resourceOffsets[offset] );

            // 1 = entradas de un byte, otro valor = entradas de dos bytes
            int bytesPerEntry = is.readUnsignedByte();

            // The frame count is one unsigned byte, so a sheet holds at most 255 frames whatever
            // the entry width is.
            frameCount = is.readUnsignedByte();

           offsetX = new int[frameCount];
           offsetY = new int[frameCount];
           frameWidth = new int[frameCount];
           frameHeight = new int[frameCount];
           anchorX = new int[frameCount];
           anchorY = new int[frameCount];
            
            for ( int i = 0; i < frameCount; i++ ) {
                
                if ( bytesPerEntry == 1 ) {
                    offsetX[i] = is.readUnsignedByte();
                    offsetY[i] = is.readUnsignedByte();
                    frameWidth[i] = is.readUnsignedByte();
                    frameHeight[i] = is.readUnsignedByte();
                    // Anchors are stored with a bias of 127: a stored 127 gives 0, 0 gives -127
                    // and 255 gives 128. The two-byte branch applies the same bias.
                    anchorX[i] = is.readUnsignedByte() - 127;
                    anchorY[i] = is.readUnsignedByte() - 127;
                } else	{
                    offsetX[i] = is.readUnsignedShort();
                    offsetY[i] = is.readUnsignedShort();
                    frameWidth[i] = is.readUnsignedShort();
                    frameHeight[i] = is.readUnsignedShort();
                    anchorX[i] = is.readUnsignedShort() - 127;
                    anchorY[i] = is.readUnsignedShort() - 127;
                }
            }
            
            sequenceCount = is.readUnsignedByte();
            // entryCount sizes the flattened frame list that all sequences share; the sum of
            // sequence lengths must not exceed it or the store below throws.
            int entryCount = is.readUnsignedByte();

            sequenceStart    =   new int[  sequenceCount ];
            sequenceLength   =   new int[  sequenceCount ];
            sequenceSpan     =   new int[  sequenceCount ];
            sequenceDelay    =   new int[  sequenceCount ];
            sequenceLoops    =   new boolean[  sequenceCount ];
            sequenceFrames   =   new int[  entryCount ];
            
            int sequenceCursor = 0;

            for (int i = 0; i < sequenceCount; i++) {
                sequenceLength[i] = is.readUnsignedByte();
                // Starts are a running sum of lengths: lengths 3 and 2 give starts 0 and 3.
                sequenceStart[i]  = sequenceCursor;
                sequenceCursor   += sequenceLength[i];

                sequenceLoops[i]  = is.readUnsignedByte() != 0;
                sequenceDelay[i]  = is.readUnsignedByte();
                // After the increment the delay is at least 1, so the division in getFrame never
                // divides by zero, and the span covers every frame: length 4 with a stored delay
                // of 2 gives delay 3 and span 12.
                sequenceDelay[i]++;
                sequenceSpan[i]   = sequenceLength[i] * sequenceDelay[i];

                for (int j = 0; j < sequenceLength[i]; j++)
                    sequenceFrames[(sequenceStart[i] + j)] = is.readUnsignedByte();
            }
            
            is.close();
            
            // The image is loaded separately, by the entry name itself, only after all the tables
            // have been read.
            image = Image.createImage("/" + name);
            
        } catch (Exception e) { System.gc(); }
    }

    //------------------------------------------------------------------------// Dibujar el sprite
    //------------------------------------------------------------------------
    public final void draw( Graphics g, int x, int y, int frame ) {

        // Subtracting the anchor makes (x, y) the frame's anchor point rather than its top-left
        // corner.
        x -= anchorX[frame];
        y -= anchorY[frame];

        // The clip is limited to the frame's rectangle and the whole sheet is drawn shifted back
        // by the frame's offset, so only that frame shows. The clip is left set for the caller.
        g.setClip( x, y, frameWidth[frame], frameHeight[frame] );
        g.drawImage( image, x - offsetX[frame], y - offsetY[frame], 0);
        
    }
    
    //------------------------------------------------------------------------// Tick del frame
    //------------------------------------------------------------------------
    public final int getFrame( int tick, int seq ) {
        // A tick of 0 is treated as 1.
        if ( tick == 0 ) tick++;        
        // A non-looping sequence returns 0 directly instead of an entry from its frame list.
        if ( !sequenceLoops[seq] ) return 0;
        // Only ticks above the span wrap, into 1 to span; a tick equal to the span is kept.
        if ( tick > sequenceSpan[seq]  ) tick = (tick - 1) % sequenceSpan[seq] + 1;
        // Playback counts backward from the span. With span 12 and delay 3, tick 1 gives 11 and
        // entry 11/3 = 3, while tick 12 gives 0 and entry 0.
        tick = sequenceSpan[seq] - tick;

        return sequenceFrames[sequenceStart[seq] + tick / sequenceDelay[seq]];
    }
}
