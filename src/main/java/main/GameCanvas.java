/*
 * Runs a full-screen MIDP canvas that drives the whole game. One thread in run steps the logic,
 * calls Globals.update and forces a synchronous repaint about every 50 ms. paint dispatches on
 * stateId to the GameScene, the MenuScreen, or paintState for the screens whose id has bit 0x40
 * set. setState is the single place screens change: it creates or drops logic and menu and resets
 * per-screen fields. keyPressed maps raw key codes to game actions and routes them by the same
 * stateId. frameDue is a handshake so paint draws only when run asked for it, and hidden stops
 * both ticking and drawing.
 */
package main;

import common.Globals;
import common.MainMIDlet;
import common.MenuScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//------------------------------------------------------------------------//
// GameCanvas : Rico un canvas
//------------------------------------------------------------------------
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    //------------------------------------------------------------------------// Objetos del juego
    Thread thread = null;
    public Display display;
    public final MainMIDlet midlet;
    public GameScene logic;
    public MenuScreen menu;
    /**
     * Milliseconds since the previous loop pass. It is clamped to 256 before reaching the logic,
     * and it also scales the band slide and text reveal speeds.
     */
    public int frameDelta = 1;
    /**
     * pause sets hidden and showNotify clears it; setting exiting ends the loop in run.
     */
    public boolean hidden, exiting;
    /**
     * run sets this before each repaint; paint, setState, showNotify and the end of every loop
     * pass clear it.
     */
    private boolean frameDue;

    //------------------------------------------------------------------------//
    // Cadenas de texto mostradas en las diferentes estados del juego
    public String leftLabel, rightLabel;
    /**
     * Credits text built by the constructor and shown by state 66.
     */
    private static String creditsText;
    //------------------------------------------------------------------------// Objetos para el GameState
    private Image logo;
    /**
     * timer marks when the logo first appeared or when state 128 was entered; lastFrameTime is the
     * time of the previous loop pass.
     */
    private long timer, lastFrameTime;
    /**
     * textProgress counts how far the text box has been revealed. It is -1 once the text is
     * finished and 4096 after a skip key. pendingScroll is set by keys on the text screens and
     * reset on release.
     */
    private int     pendingScroll, textProgress;
    public int      stateId;
    /**
     * While true, both key handlers return immediately; every setState clears it.
     */
    public boolean  locked = false;
    /**
     * slideX is how far right the bottom band is drawn; paintHud first grows slideTarget to the
     * screen width and only then shrinks slideX to zero.
     */
    private int     slideX, slideTarget;
    //------------------------------------------------------------------------// Objetos para la interfaz
    public int      gap = 1, bandHeight, bandStripe, bottomY;
    //------------------------------------------------------------------------// Objetos para el teclado
    private int     cursor = 0, lastKey, code[] = new int[6];
    private String  text;
    /**
     * While true, the text box keeps revealing on its own; -50 toggles it.
     */
    private boolean autoReveal;

    //------------------------------------------------------------------------//
    // Inicializar el canvas
    //------------------------------------------------------------------------
    public GameCanvas( final MainMIDlet midlet ) {
        
        super();
        // Full-screen mode is requested before Globals.init, so the sizes it picks up should
        // already be the full-screen ones.
        setFullScreenMode( true );
        
        this.midlet = midlet;
        
        // If the property read throws, appVersion keeps whatever value it already had.
        try {
            Globals.appVersion = this.midlet.getAppProperty("MIDlet-Version");
        } catch (Exception e) {  }

        String nl = "\n";
        // Built once per construction with the version inlined; lines are separated by "\n" for
        // the text box to break on.
        creditsText = new StringBuffer().append("Great Legends:").append(nl)
                .append("Billy the Kid 2").append(nl).append("v")
                .append(Globals.appVersion).append(nl)
                .append("contact@studio.example").append(nl)
                .append("studio.example").append(nl).append(nl)
                .append(nl).append(nl)

                .append("PRODUCER ").append(nl).append("Ana Torres").append(nl).append(nl)
                .append("LEAD PROGRAMMER ").append(nl).append("Luis Romero").append(nl).append(nl)
                .append("PROGRAMMER ").append(nl).append("Pablo Ortega").append(nl).append(nl)
                .append("LEAD DESIGNER ").append(nl).append("Marta Rios").append(nl).append(nl)
                .append("ART DIRECTOR ").append(nl).append("Diego Salas").append(nl).append(nl)
                .append("PORTINGS ").append(nl).append("Sofia Vega").append(nl).append(nl)
                .append("COMPOSER ").append(nl).append("Raul Medina").append(nl).append(nl)
                .append("EXECUTIVE").append(nl).append("PRODUCER ")
                .append(nl).append("Elena Castro").append(nl).append(nl).toString();

        try {
            // A missing or non-numeric property makes parseInt throw, and the catch falls back to
            // 0; negative values are also clamped to 0.
            Globals.language = Integer.parseInt(this.midlet.getAppProperty("MIDlet-DefaultLang"));
            if (Globals.language < 0) {Globals.language = 0;}
        } catch (Exception e) { Globals.language = 0; }

        // This runs before the band sizes are computed because those read Globals.fontHeight.
        Globals.init( this );

        // Calcular el tamaño de la banda de los menúes
        bandHeight = (Globals.fontHeight << 1) - (Globals.fontHeight >> 1) - (Globals.fontHeight >> 2);
        // bandHeight above is 2h − h/2 − h/4 done with shifts; for fontHeight 16 it is 32 − 8 − 4
        // = 20. The stripe is then 14, and with gap 1 bottomY is 35, which is exactly band plus
        // stripe plus gap.
        bandStripe = Globals.fontHeight - 2;

        // Calcular el tamaño de la parte inferior de la pantalla
        bottomY = gap + bandHeight + bandStripe;

        // Textos de los botones
        leftLabel  = Globals.getText(40);
        rightLabel = Globals.getText(21);

        // The first launch opens state 70 with the first option preselected; later launches go to
        // state 64.
        if (Globals.firstLaunch) {
            cursor = 0;
            setState(70);
        } else {
            setState( 64 );
        }
    }

    //------------------------------------------------------------------------//
    // Terminar el juego
    //------------------------------------------------------------------------
    public final void exit() {

        // Globals is shut down and saved first, and exiting is set before destroyApp so the loop
        // in run stops.
        Globals.releaseSounds();
        Globals.applySettings( false );
        exiting = true;
        midlet.destroyApp( false );
    }

    //------------------------------------------------------------------------//
    // Esta clase no usa Commands
    //------------------------------------------------------------------------
    public final void commandAction( Command cmd, Displayable d ) {
    }

    //------------------------------------------------------------------------//
    // Si cambia el tamaño, refrescar el tamaño de la pantalla
    //------------------------------------------------------------------------
    protected final void sizeChanged( int w, int h ) {
        // Example: 240 wide by 320 high gives centerX 120 and centerY 160, and the menu anchor
        // moves to that same point.
        Globals.canvasWidth = Globals.screenWidth = w;
        Globals.canvasHeight = Globals.screenHeight = h;
        Globals.centerY = Globals.screenHeight >> 1;
        Globals.centerX = Globals.screenWidth >> 1;
        Globals.margin = Globals.centerX;
        Globals.menuY = Globals.centerY;
    }

    //------------------------------------------------------------------------//
    // Mostrar el juego
    //------------------------------------------------------------------------
    public final void showNotify() {

        hidden = false;

        // The loop thread is created only once; later shows reuse the one still running.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }

        // Restarting the clock keeps the time spent hidden out of the next frameDelta.
        lastFrameTime = System.currentTimeMillis();

        // Music is restarted on return only while the menu state 32 is showing.
        if ( Globals.soundEnabled && stateId == 32 )
            Globals.playSound( 1, true );

        frameDue = false;
    }

    //------------------------------------------------------------------------//
    // Ocultar el juego
    //------------------------------------------------------------------------
    protected final void hideNotify() {

        // pause calls hideNotify again; because pause has already set hidden, that second call
        // skips pause, which ends the recursion.
        if ( !hidden ) pause();
        // Clearing the key bits stops keys held at hide time from staying pressed.
        GameScene.keys = 0;
    }

    //------------------------------------------------------------------------//
    // Pausar el juego
    //------------------------------------------------------------------------
    public final void pause() {

        hidden = true;
        // Only when the scene is in state 0 is it switched to state 1; any other scene state is
        // left alone.
        if (logic != null && GameScene.state == 0) {
            logic.setState((byte) 1);
        }
        Globals.stopSound();
        hideNotify();
    }

    //------------------------------------------------------------------------//
    // Ciclo principal
    //------------------------------------------------------------------------
    public final void run() {
        while (!exiting) {
            // The time is read twice, so the few microseconds between the reads are dropped from
            // the next delta.
            frameDelta = (int) (System.currentTimeMillis() - lastFrameTime);
            lastFrameTime = System.currentTimeMillis();

            if (!frameDue) {      
                // The logic advances only while visible, in state 16, and with a scene present.
                if (!hidden && stateId == 16 && logic != null) {
                    // Clamping stops one long stall from making a huge step; a 1 s stall still
                    // ticks with 256.
                    if (frameDelta > 256) {
                        frameDelta = 256;
                    }                    
                    logic.tick(frameDelta);
                }
                Globals.update();
                frameDue = true;
                // repaint followed by serviceRepaints makes paint run before this pass continues,
                // while frameDue is still true so paint actually draws.
                repaint();
                serviceRepaints();
            }
            Thread.yield();
            // Cleared here as well, so the next pass draws again even if paint returned early.
            frameDue = false;

            try {
                // Paces passes to about 50 ms: a 20 ms delta sleeps 30 ms. A delta of 0 or of 45
                // ms and more sleeps only 5 ms.
                if (frameDelta > 0 && frameDelta < 45) {
                    Thread.sleep(50 - frameDelta);
                } else {
                    Thread.sleep(5);
                }
            } catch (InterruptedException ie) {
            }
        }
    }

    //------------------------------------------------------------------------//
    // Dibujar el juego
    //------------------------------------------------------------------------
    public final void paint(Graphics g) {

        // While hidden nothing is drawn, and frameDue stays set until run clears it.
        if (hidden) {
            return;
        }

        try {

            if (frameDue) {

                // State 128 draws nothing and moves to state 16 on its first painted frame.
                if (stateId == 128) {
                    setState(16);
                } else if (stateId == 16) {
                    // Exceptions from the scene's render are swallowed, so that frame is simply
                    // left incomplete.
                    try{
                        logic.render(g);
                    }catch(Exception e){}
                } else if (stateId == 32) {
                    menu.paint(g);
                } else if ((stateId & 0x40) != 0) {
                    paintState(g);
                }

                frameDue = false;
            }
        } catch (Exception e) { }        
    }

    //------------------------------------------------------------------------//
    // Asignar el estado del juego
    //------------------------------------------------------------------------
    public final void setState( int state ) {

        // Entering state 16 releases sound slot 1, the menu image and any old logic. References
        // are dropped before collecting so the old objects can be reclaimed before the new
        // GameScene is allocated, and that scene then starts in its state 13.
        if ( state == 16 ) {
            
            Globals.unloadSlot( 1 );
            if( menu!=null)
            {
                menu.releaseImage();
                menu = null;
            }
            logic = null;
            
            System.gc();
            System.gc();
            System.gc();

            logic = new GameScene(this);
            logic.setState((byte) 13);
            
        } else if (state == 32) {

            // Starts the band slide-in that paintHud animates from the right edge.
            slideX = Globals.screenWidth;
            slideTarget = 0;
            Globals.setMode( 0 );

            logic = null;
            System.gc();

            try {

                // An existing menu is reused and only rebuilt; if construction throws, menu may
                // stay null.
                if (menu == null) {
                    menu = new MenuScreen(this);
                } else {
                    menu.buildMenu();
                }
                
            } catch (Exception e) { }

            // Music starts only if slot 1 is not already in use, so returning to the menu does not
            // restart a running track.
            if ( !Globals.isSlotUsed( 1 )  && Globals.soundEnabled ) {
                Globals.loadSound(1, 0, 0);
                Globals.playSound( 1, true );
            }

            leftLabel = Globals.getText(40);
            rightLabel = Globals.getText(20);

        } else if (state == 67 || state == 68) {

            // Sin puntaje nuevo que entre en la tabla se muestra la tabla directamente
            if (!Globals.newScore || Globals.score <= Integer.parseInt( Globals.highScores[4][1])) {
                // Name entry (67) is kept only for a flagged new score that beats the fifth table
                // entry. A score of 500 against a fifth entry of 600 goes straight to the table
                // (68).
                state = 68;
            }

            // stateId still holds the previous state here, because it is assigned only at the end.
            // Coins are subtracted from the score, floored at zero, unless the table is entered
            // from the menu.
            if ( state == 68 && stateId != 32 ) {
                Globals.score -= GameScene.coins;
                if (Globals.score < 0) {
                    Globals.score = 0;
                }
                GameScene.coins = 0;
            }

            // The flag is cleared so a later call shows the table directly.
            Globals.newScore = false;
            cursor = 0;

            // Coming from a game, the logic is dropped and the band slide-in starts.
            if (logic != null) {
                logic = null;
                System.gc();
                slideX = Globals.screenWidth;
                slideTarget = 0;
            }

            if (menu == null) {
                menu = new MenuScreen(this);
            }
            
            if ( !Globals.isSlotUsed( 1 ) && Globals.soundEnabled ) {
                Globals.loadSound(1, 0, 0);
                Globals.playSound( 1, true );
            }

            rightLabel = Globals.getText(41);
            leftLabel = Globals.getText(40);
            
        } else if ( state == 128 ) {
            timer = System.currentTimeMillis();
        } else if ( (state & 0x40 ) != 0 ) {
            
            // The logo state plays slot 0 once, without looping, when sound is on.
            if ( state == 64 ) {

                if ( Globals.soundEnabled ) {
                    Globals.loadSound(0, 0, 0);
                    Globals.playSound( 0, false );
                }
            } else {

            if (state != 70) {
                if (menu == null) {
                    menu = new MenuScreen(this);
                }

                
                // State 65 shows text 97, state 66 the credits, and any other id gets null, which
                // paintState skips.
                text = state == 65 ? Globals.getText(97) : state == 66 ? creditsText : null;
             
                leftLabel = Globals.getText(48);
                rightLabel = Globals.getText(41);

                textProgress = 0;
                // The text begins revealing by itself.
                autoReveal = true;
                
            }

            // slideX 0 makes paintHud skip the slide, so on these screens the band starts already
            // in place.
            slideX = 0;
            slideTarget = Globals.screenWidth;
            pendingScroll = 0;
            textProgress = 0;
            }
        }

        // The shared tail for every state resets the frame clock, the last key, the key lock and
        // the draw handshake.
        lastFrameTime = System.currentTimeMillis();
        stateId = state;
        lastKey = 0;
        locked = false;
        frameDue = false;
    }

    //------------------------------------------------------------------------//
    // Funcion para dibujar todos los estados
    //------------------------------------------------------------------------
    private void paintState( Graphics g ) {

                // Text box top: a quarter of the height plus 13, so 93 on a 320 pixel screen.
                int top = (Globals.screenHeight >> 2) + 13;
                int cy ;

        if (stateId == 64) {
            Globals.clearScreen(g, 0);
            // The logo is loaded on the first painted frame and the 3 s timer starts then. After
            // that the logo is released and the menu opens with the band sliding in.
            if (logo == null) {
                logo = Globals.loadImage("LOGO");
                timer = System.currentTimeMillis();
            }
            g.drawImage(logo, Globals.centerX - (logo.getWidth() >> 1), Globals.centerY - (logo.getHeight() >> 1), 0);
            if (System.currentTimeMillis() - timer > 3000) {
                logo = null;
                slideX = Globals.screenWidth;
                slideTarget = 0;
                setState(32);
            }
            return;

        } else if (stateId == 66 || stateId == 65) {

            g.drawImage(menu.background, 0, 0, 0);

            if (text != null && textProgress >= 0) {

                if (autoReveal) {
                    // While FIRE or DOWN is held the reveal grows by frameDelta/8 instead of
                    // frameDelta/32, with at least 1 per frame; at 50 ms that is 6 rather than 1.
                    if (lastKey == Canvas.FIRE || lastKey == Canvas.DOWN) {
                        textProgress += (frameDelta >> 3 > 0 ? frameDelta >> 3 : 1);
                    } else {
                        textProgress += frameDelta >> 5 > 0 ? frameDelta >> 5 : 1;
                    }
                }

                // Half of textProgress is passed as the reveal amount. When drawTextBox returns
                // true the menu is rebuilt and stateId is set to 32 directly, skipping setState's
                // resets, and -1 stops further drawing.
                if (Globals.drawTextBox(g, text, (Globals.screenWidth >> 4) - Globals.textMargin, top,
                        Globals.screenWidth - (Globals.screenWidth >> 3) + (Globals.textMargin << 1), Globals.screenHeight - (top + bottomY), textProgress >> 1, 1)) {
                    menu.buildMenu();
                    stateId = 32;
                    textProgress = -1;
                }
            }

            paintHud( g, 3 );

        } else if (stateId == 67) {
            
                int s, sep;

                sep = Globals.charWidth << 1;
                // Slots are spaced at twice the digit spacing around centerX, from slot offset -2
                // to 3. With charWidth 8, sep is 16, and cursor 0 puts the marker at centerX −
                // 33.
                s = Globals.centerX + (sep * (cursor - 2)) - 1;
                cy = Globals.centerY + 3;

                Globals.clearScreen(g, 0);
                Globals.drawString(g, Globals.getText(9), Globals.centerX, Globals.screenHeight >> 4, 1);
                Globals.drawString(g, Globals.getText(46), Globals.centerX, Globals.fontHeight / 2 + Globals.screenHeight / 3, 1);

                for (int i = 0; i < 6; i++) {
                        String chr = String.valueOf(charset[code[i]]);
                    // Index 0 is a space in charset, so it is shown as an underscore to keep empty
                    // slots visible.
                    if ( code[i]==0 ) {chr="_"; }
                    Globals.drawString(g, chr, Globals.centerX + (sep * (i - 2)), cy, 1);
                }
                
                g.setColor(0xdd0011);
                // The clip is reset to the full screen before drawing the cursor triangles in raw
                // graphics.
                g.setClip( 0, 0, Globals.screenWidth, Globals.screenHeight );
                
                // One triangle sits just above the character row and one below it, both centered
                // on the selected slot.
                g.fillTriangle(s, (cy - 1) - (sep >> 1), s - sep / 3, cy - 1, s + sep / 3, cy - 1);
                g.fillTriangle(s, 1 + (Globals.screenHeight >> 1) + sep + (sep >> 1), s - sep / 3, 1 + (Globals.screenHeight >> 1) + sep, s + sep / 3, 1 + (Globals.screenHeight >> 1) + sep);
                Globals.drawString(g, Globals.getText(58) + ": " + Globals.score, Globals.centerX,
                        (Globals.screenHeight >> 1) + (Globals.fontHeight * 3), 1);
                
                paintHud( g, 1 );
                
        } else if (stateId == 68) {
               // The separator line sits one row spacing below the header row at a quarter of the
               // height.
               int top2 = (Globals.screenHeight >> 2) + Globals.rowSpacing;
               Globals.clearScreen( g, 0 );
               g.setColor(0xffffff);
               g.setClip( 0, 0, Globals.screenWidth, Globals.screenHeight );
               g.drawLine( 0, top2, Globals.screenWidth, top2 );
               cy = Globals.screenHeight >> 2;
               Globals.drawString( g, Globals.getText(51), Globals.centerX, Globals.screenHeight >> 4, 1 );
               Globals.drawString( g, Globals.getText(50),   Globals.screenWidth  >> 5, cy, 0 );
               Globals.drawString( g, Globals.getText(58),   Globals.screenWidth - (Globals.screenWidth >> 5), cy,
                                 2 );

               cy += Globals.fontHeight/2;

            // Five rows, with the name in column 0 of highScores and the score text in column 1,
            // left- and right-aligned.
            for( int i = 0; i < 5; i++ ) {
                   cy += Globals.rowSpacing;
                   Globals.drawString( g, Globals.highScores[i][0], Globals.screenWidth  >> 5, cy, 0 );
                   Globals.drawString( g, Globals.highScores[i][1], Globals.screenWidth - (Globals.screenWidth >> 5), cy, 2 );
               }
               paintHud( g, 2 );              
               
           } else if (stateId == 69) {
        	   Globals.clearScreen( g, 0 );
               Globals.drawTextBox( g, Globals.getText(130), Globals.centerX >> 3, Globals.fontHeight, Globals.screenWidth - (Globals.centerX >> 2), Globals.centerY, Globals.rowSpacing * 3, 1 );
               paintHud( g, 2 );
           } else if (stateId == 70) {
            // The two options are drawn with angle brackets around the one under cursor.
            if (Globals.firstLaunch) {
                
                // lastKey FIRE (which -50 is also converted to) confirms on the next painted
                // frame.
                if (lastKey != Canvas.FIRE) {
                    Globals.clearScreen(g, 0);                                                        
                    Globals.drawString(g, (cursor==0?"<":"")+Globals.getText(81)+(cursor==0?">":""), Globals.margin, Globals.menuY - 10, 1 );
                    Globals.drawString(g, (cursor==1?"<":"")+Globals.getText(82)+(cursor==1?">":""), Globals.margin, Globals.menuY + 10, 1 );
                    paintHud( g, 1 );  

                } else {
                    if (lastKey == Canvas.FIRE) {
                        // Clearing firstLaunch makes this choice run once. Option 0 starts a
                        // thread with a Globals built on this canvas; option 1 turns sound off and
                        // opens the logo.
                        Globals.firstLaunch = false;
                        if (cursor==0) {
                            new Thread(new Globals(this)).start();
                        } else {
                            Globals.soundEnabled = false;
                            setState(64);
                        }
                    }
                }
            }
        } else {
            // Any other bit-0x40 state draws only the HUD with the right label.
            paintHud( g, 2 );
        }
        
    }
    
    /**
     * Name entry alphabet of 38 symbols; code values index it, and index 0 is the space.
     */
    public char charset[] = {
            ' ', 'A', 'B', 'C', 'D', 'E',
            'F', 'G', 'H', 'I', 'J', 'K',
            'L', 'M', 'N', 'O', 'P', 'Q',
            'R', 'S', 'T', 'U', 'V', 'W',
            'X', 'Y', 'Z', '0', '1', '2',
            '3', '4', '5', '6', '7', '8',
            '9', '!'
        };
       
    //------------------------------------------------------------------------//
    // Dibujar la HUD
    //------------------------------------------------------------------------
    public final void paintHud( Graphics g, int ui ) {

        // The slide runs in two phases. First slideTarget grows toward the width, then slideX
        // shrinks to 0. With width 240 and delta 50, slideTarget goes from 0 to 3 + (240·50 >> 8)
        // = 49, and later slideX goes from 240 to 191.
        if (slideX != 0) {
            
            if (slideTarget < Globals.screenWidth) {
                slideTarget += 3 + ((Globals.screenWidth - slideTarget) * frameDelta >> 8);
            } else if (slideX > 0) {
                slideX += -3 - ((slideX * frameDelta >> 8));
            }

            // When the band arrives, the menu is activated and slideX is pinned at 0.
            if (slideX<=0) {
                if (menu != null) {
                    menu.active = true;
                }
                slideX = 0;
            }
        }

        paintFloor( g );

        // The black band is skipped on the score, name entry, game and text screens, and otherwise
        // drawn shifted right by slideX.
        if ( stateId != 68 && stateId !=67 && stateId != 16 && stateId != 66 && stateId != 65) {
            g.setClip( 0, 0, Globals.screenWidth, Globals.screenHeight );
            int cy = Globals.screenHeight - bottomY + gap;
            g.setColor( 0 );
            g.fillRect( slideX, cy, Globals.screenWidth, bandHeight );
        }        
        
        // ui is a bitmask: 1 draws the left label, 2 the right one, and 3 both.
        if ( leftLabel != null && (ui & 1) != 0 ) {
            Globals.drawString(   g,
                                leftLabel,
                                Globals.screenWidth >> 5,
                                Globals.screenHeight - Globals.fontHeight + 1,
                                0);
        }

        if (rightLabel != null && (ui & 2) != 0) {
            Globals.drawString(   g,
                                rightLabel,
                                Globals.screenWidth - (Globals.screenWidth >> 5),
                                Globals.screenHeight - Globals.fontHeight + 1,
                                2);
        }        
    }

    //------------------------------------------------------------------------//
    // Pintar el floor de la Hud
    //------------------------------------------------------------------------
    public final void paintFloor( Graphics g ) {
        g.setClip( 0, 0, Globals.screenWidth, Globals.screenHeight );
        // The red stripe starts just below the band. With height 320 and the sizes from the
        // constructor it starts at 306 and, being 14 high, ends at the bottom edge.
        int cy = Globals.screenHeight - bottomY + gap + bandHeight;
        g.setColor( 0xAD2622 );
        g.fillRect( 0, cy, Globals.screenWidth, bandStripe );
    }
    
    //------------------------------------------------------------------------//
    // Manejo de teclas
    //------------------------------------------------------------------------
    
    protected final void keyPressed( int key ) {

        // Keys are ignored while hidden or locked.
        if ( hidden || locked ) {return;}
        
        // Number keys become game actions; -7, -11 and -51 all become -51, and -6 and -50 become
        // -50. * and # pass unchanged, and anything else goes through getGameAction, which may
        // give 0.
        switch (key) {
            case Canvas.KEY_NUM2: key = Canvas.UP;
                break;
            case Canvas.KEY_NUM4: key = Canvas.LEFT;
                break;
            case Canvas.KEY_NUM5: key = Canvas.FIRE;
                break;
            case Canvas.KEY_NUM6: key = Canvas.RIGHT;
                break;
            case Canvas.KEY_NUM8: key = Canvas.DOWN;
                break;
            case -7: 
            case -11: 
            case -51: key = -51;
                break;
            case -50: 
            case -6: key = -50;
                break;
            case Canvas.KEY_STAR: 
                key = Canvas.KEY_STAR;
                break;
            case Canvas.KEY_POUND: key = Canvas.KEY_POUND;
                break;
            default: key = this.getGameAction(key);
        }

        // During play every key goes to the scene.
        if (logic != null && stateId == 16) {
            logic.pressKey(key);
        } else {
            
            if (stateId == 67) {
                // LEFT and RIGHT move across the six slots and wrap at both ends.
                if (key == Canvas.LEFT) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = code.length - 1;
                    }
                } else if (key == Canvas.RIGHT) {
                    cursor++;
                    if (cursor >= code.length) {
                        cursor = 0;
                    }
                } else if (key == Canvas.DOWN) {
                    // DOWN steps the slot's character forward and UP steps it back, both wrapping
                    // through all 38 symbols.
                    code[cursor]++;
                    if (code[cursor] >= charset.length) {
                        code[cursor] = 0;
                    }
                } else if (key == Canvas.UP) {
                    code[cursor]--;
                    if (code[cursor] < 0) {
                        code[cursor] = charset.length - 1;
                    }
                } else if (key == Canvas.FIRE && cursor < code.length - 1) {
                    cursor++;
                } else if (key == -50||(key == Canvas.FIRE && cursor >= code.length - 1)) {

                    // All six symbols are kept, spaces included: codes {1,2,3,0,0,0} give "ABC
                    // ".
                    StringBuffer name = new StringBuffer();
                    for (int i = 0; i < 6; i++) {
                        name.append(charset[code[i]]);
                    }

                    // The score is saved as a one-element array, and then the table is shown.
                    Globals.saveScore( name.toString(), new int[] {Globals.score}, false );
                    setState(68);

                    
                }
            } else if (stateId == 70) {

                if (key == Canvas.UP) {
                    cursor--;
                } else if (key == Canvas.DOWN) {
                    cursor++;
                } else if (key == -50) {
                    // -50 is turned into FIRE so the lastKey stored at the end is FIRE, which
                    // paintState treats as confirmation.
                    key = Canvas.FIRE;
                }
                // Masking wraps the choice between 0 and 1: -1 becomes 1 and 2 becomes 0.
                cursor &= 0x1;
                
            } else if (stateId == 68) {
                
                if (key == -51) {
                    setState(32);
                    // A pending record flag sends the player through the credits screen 66 after
                    // the menu state is set.
                    if (Globals.newRecord) {
                        Globals.newRecord = false;
                        setState(66);
                    }
                    menu.active = true;
                }
                
            } else if (stateId == 69) {
                
                if (key == -51) {
                    setState(32);
                } 

            } else if ( menu != null && stateId == 32 ) {
                // The menu screen handles its own keys.
                menu.handleKey( key );
            } else if ( menu != null && ( stateId & 0x40 ) != 0 ) {
                
                // On the text screens UP sets pendingScroll to -1, DOWN and FIRE increase it, -51
                // jumps the reveal to 4096, and -50 toggles auto-reveal and switches the left
                // label between texts 48 and 95.
                if ( key == Canvas.UP ) {
                    pendingScroll = -1;
                } else if ( key == Canvas.DOWN ) {
                    pendingScroll++;
                } else if ( key == -51 ) {
                    textProgress = 4096;
                } else if ( key == Canvas.FIRE ) {
                    pendingScroll++;
                } else if ( key == -50 ) {
                    autoReveal = !autoReveal;
                    lastKey = 0;
                    leftLabel = Globals.getText(autoReveal?48:95);
                }
            }
        }
        // The mapped key is kept for paintState's speed and confirmation checks.
        lastKey = key;
    }

protected final void keyReleased( int key ) {
        
        if ( hidden || locked ) {return;}
        
        // When the device gives no game action, the number keys 2, 4, 5, 6 and 8 are mapped the way
        // keyPressed maps them.
        int gameKey = getGameAction( key );
        
        if ( gameKey == 0 ) {
            
            switch( key ) {
                case Canvas.KEY_NUM2: gameKey = Canvas.UP;
                break;
                case Canvas.KEY_NUM4: gameKey = Canvas.LEFT;
                break;
                case Canvas.KEY_NUM5: gameKey = Canvas.FIRE;
                break;                
                case Canvas.KEY_NUM6: gameKey = Canvas.RIGHT;
                break;
                case Canvas.KEY_NUM8: gameKey = Canvas.DOWN;
                break;
                default:
            }
        }
        // Clearing lastKey ends the faster text reveal as soon as the key is released.
        lastKey = 0;
        if ( stateId == 16 ) {
            GameScene.releaseKey( gameKey );
        } else if ( (stateId & 0x40) != 0 && (gameKey == Canvas.UP || gameKey == Canvas.DOWN || gameKey == Canvas.FIRE) ) {
            // On bit-0x40 screens, releasing UP, DOWN or FIRE resets pendingScroll.
            pendingScroll = 0;
        }        
    }
}
