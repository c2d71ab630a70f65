/*
 * Runs a menu screen whose menus are arrays of text ids, and shows one entry at a time: left and
 * right cycle the entries, fire chooses one, and key -51 goes back. handleKey updates menuIndex
 * and cursor at once and starts an animation through moveDir or slideDir. paint advances that
 * animation, and shownMenu and shownCursor catch up only when the entry is off screen, so the
 * drawn text lags the chosen state. Keys are ignored while either animation runs.
 */
package common;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameCanvas;

public final class MenuScreen {

	// entries of each menu, as text ids
	private int[][] options;
	/**
	 * Indexed by menu: the menu, and the cursor in it, from which each menu was last entered, read
	 * back by key -51.
	 */
	private int[] parentMenus = new int[8];
	private int[] parentCursors = new int[8];
	// title text id of each menu
	private int[] titleIds = {
			22, 23, 24,
			45, 21, 8,
			28, 0
	};
	public int menuIndex;
	public int cursor;
	private GameCanvas game;
	public Image background;
	private boolean exiting;
	private int slideX;
	private int slideY;
	/**
	 * Horizontal slide: -1 left, 1 right, 0 idle.
	 */
	private int slideDir;
	/**
	 * Vertical motion: 1 rising to targetY, -1 falling below the screen, 0 resting.
	 */
	private int moveDir;
	private int shownMenu;
	private int shownCursor;
	/**
	 * Entry chosen in menu 5, applied later as Globals.difficulty.
	 */
	private int savedCursor;
	public int targetY;
	public boolean active = false;

	public MenuScreen(GameCanvas game) {
		this.game = game;
		// Rest line for the entry, placed so the font is centred in the bottom band.
		this.targetY = Globals.screenHeight - game.bottomY + game.gap
				+ (game.bandHeight >> 1) - (Globals.fontHeight >> 1);
		// Going back from menu 0 leads to menu 4, whose entries either exit or return to menu 0.
		this.parentMenus[0] = 4;
		this.slideX = Globals.margin;
		this.background = Globals.loadImage("BACK");
		buildMenu();
	}

	/**
	 * Rebuilds the menus that depend on settings; for example level 5 gives ops[1] = {49, 27, 28}
	 * and ops[6] = 65..69, while level 20 drops 49 and caps ops[6] at 13 entries.
	 */
	public final void buildMenu() {
		int[][] ops = {
				{23, 24, 51, 25, 26},
				{},
				{},
				{},
				{38, 37},
				{11, 12, 13},
				{},
				{94}
		};

		if (Globals.languageCount > 1) {
			// Id 29 when sound is on, 30 when off; handleKey treats either as a toggle.
			ops[2] = new int[]{45, 29 + (Globals.soundEnabled ? 0 : 1)};
		} else {
			ops[2] = new int[]{29 + (Globals.soundEnabled ? 0 : 1)};
		}

		if (Globals.level > 1) {
			if (Globals.level <= 13) {
				ops[1] = new int[]{49, 27, 28};
			} else {
				ops[1] = new int[]{27, 28};
			}
		} else {
			ops[1] = new int[]{27};
		}

		ops[3] = new int[Globals.languageCount];
		for (int i = 0; i < Globals.languageCount; i++) {
			ops[3][i] = 33 + i;
		}

		int lvl = Globals.level > 13 ? 13 : Globals.level;
		ops[6] = new int[lvl];
		for (int i = 0; i < lvl; i++) {
			ops[6][i] = 65 + i;
		}

		options = null;
		options = ops;
		// Starts the entry below the screen so it rises to targetY.
		moveDir = 1;
		slideY = Globals.screenHeight;
		// menuIndex here is already the menu being entered.
		game.rightLabel = Globals.getText(menuIndex == 0 ? 20 : 41);
		game.leftLabel = Globals.getText(menuIndex == 2 ? 80
				: (menuIndex == 3 ? 79 : 78));
	}

	public final void releaseImage() {
		background = null;
		System.gc();
	}

	public final void handleKey(int key) {
		if (slideDir != 0 || moveDir != 0) {
			return;
		}

		if (key == Canvas.LEFT && options[menuIndex].length > 1) {
			slideDir = -1;
			// Left wraps: from cursor 0 it goes to the last entry, e.g. length 3 gives 2.
			cursor = (cursor > 0 ? cursor : options[menuIndex].length) - 1;
		} else if (key == Canvas.RIGHT && options[menuIndex].length > 1) {
			slideDir = 1;
			cursor = (cursor == options[menuIndex].length - 1 ? 0 : cursor + 1);
		} else if (key == Canvas.FIRE || key == -50) {
			int item = options[menuIndex][cursor];
			int prevMenu = menuIndex;
			int prevCursor = cursor;
			// Without progress, item 23 skips menu 1 and goes straight to difficulty choice.
			if (item == 27 || (Globals.level <= 1 && item == 23)) {
				menuIndex = 5;
			} else if (item == 94 || exiting) {
				exiting = false;
				Globals.replayMode = false;
				Globals.record = 0;
				Globals.score = 0;
				Globals.difficulty = savedCursor;
				// Lives follow difficulty, e.g. difficulty 2 gives 1.
				Globals.savedLives = (byte) (3 - Globals.difficulty);
				Globals.levelIndex = 1;
				Globals.hasSaveGame = false;
				Globals.level = 1;
				game.setState(128);
				Globals.applySettings(false);
			} else if (item == 23) {
				menuIndex = 1;
			} else if (item == 24) {
				menuIndex = 2;
			} else if (item == 45) {
				menuIndex = 3;
			} else if (item == 29 || item == 30) {
				Globals.soundEnabled = !Globals.soundEnabled;
				Globals.applySettings(false);
				if (Globals.soundEnabled) {
					Globals.loadSound(1, 0, 0);
					Globals.playSound(1, true);
				} else {
					Globals.unloadSlot(1);
				}
			} else if (item == 31 || item == 32) {
				Globals.vibrateOn = !Globals.vibrateOn;
				Globals.applySettings(false);
			} else if (item == 96) {
				switch (Globals.mode) {
				case 0:
					Globals.mode = 1;
					break;
				case 1:
					Globals.mode = 2;
					break;
				case 2:
					Globals.mode = 0;
					break;
				}
				Globals.applySettings(false);
			} else if (menuIndex == 5) {
				// The cursor here becomes the difficulty applied when the game starts.
				savedCursor = cursor;
				if (Globals.level <= 1) {
					// nothing to pick a stage from: start right away
					exiting = true;
					cursor = 0;
					shownCursor = 0;
					// The nested call takes the branch for exiting, whatever the item, and sets
					// moveDir itself, so this call returns.
					handleKey(-50);
					return;
				}
				menuIndex = 7;
			} else if (item == 37) {
				game.exit();
			} else if (item == 38) {
				menuIndex = 0;
			} else if (item == 51) {
				game.setState(68);
			} else if (item == 26) {
				game.setState(66);
			} else if (item == 25) {
				game.setState(65);
			} else if (item >= 33 && item < 33 + Globals.languageCount) {
				// Language index is the id minus 33, then the nested -51 call returns to the
				// parent menu.
				Globals.selectLanguage(item - 33);
				System.gc();
				Globals.applySettings(false);
				handleKey(-51);
				return;
			} else if (item == 49) {
				Globals.applySettings(false);
				Globals.replayMode = false;
				Globals.levelIndex = Globals.level;
				Globals.applySettings(true);
				game.setState(128);
			} else if (menuIndex == 6) {
				Globals.replayMode = true;
				// Cursor 0 replays stage 1.
				Globals.levelIndex = shownCursor + 1;
				game.setState(128);
			} else if (item == 28) {
				menuIndex = 6;
			}
			// Parents are recorded only when the menu changes, so toggles keep the current
			// history.
			if (prevMenu != menuIndex) {
				cursor = 0;
				parentMenus[menuIndex] = prevMenu;
				parentCursors[menuIndex] = prevCursor;
			}
			moveDir = -1;
		} else if (key == -51) {
			// The cursor is read before menuIndex changes, since both use the current menu as
			// index.
			cursor = parentCursors[menuIndex];
			menuIndex = parentMenus[menuIndex];
			moveDir = -1;
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
		g.drawImage(background, 0, 0, 0);

		if (active) {
			if (moveDir != 0) {
				// Easing: each frame moves by the remaining distance times frameDelta/128, plus 1
				// so the motion never stalls at zero.
				slideY += moveDir > 0 ? -((slideY - targetY) * game.frameDelta >> 7) - 1
						: ((Globals.screenHeight - slideY) * game.frameDelta >> 7) + 1;
				// Example: frameDelta 32 and 100 pixels left moves by 26.
				if (moveDir > 0 && slideY < targetY) {
					slideY = targetY;
					moveDir = 0;
				}
				// Once fully below the screen, the menus are rebuilt and the shown state catches
				// up, then the entry rises again.
				if (moveDir < 0 && slideY > Globals.screenHeight) {
					moveDir = 1;
					buildMenu();
					shownMenu = menuIndex;
					shownCursor = cursor;
				}
			}

			if (slideDir > 0) {
				// Going right, the entry leaves past -margin, reappears at three margins with the
				// new text, then eases back to margin.
				if (slideX <= Globals.margin) {
					int step = ((Globals.margin - slideX) * game.frameDelta >> 7) + 1;
					slideX -= step > 0 ? step : 1;
					if (slideX < -Globals.margin) {
						shownCursor = cursor;
						slideX = Globals.margin * 3;
					}
				} else {
					int step = ((slideX - Globals.margin) * game.frameDelta >> 7) + 1;
					slideX -= step > 0 ? step : 1;
					if (slideX <= Globals.margin) {
						slideX = Globals.margin;
						slideDir = 0;
					}
				}
			} else if (slideDir < 0) {
				// Mirror of the right slide: it leaves past screenWidth and reappears at -margin.
				if (slideX >= Globals.margin) {
					int step = ((Globals.margin - (Globals.screenWidth - slideX)) * game.frameDelta >> 7) + 1;
					slideX += step > 0 ? step : 1;
					if (slideX > Globals.screenWidth) {
						shownCursor = cursor;
						slideX = -Globals.margin;
					}
				} else {
					int step = ((Globals.margin - slideX) * game.frameDelta >> 7) + 1;
					slideX += step > 0 ? step : 1;
					if (slideX >= Globals.margin) {
						slideX = Globals.margin;
						slideDir = 0;
					}
				}
			}
		}

		// Drawn after the background and before the menu text.
		game.paintHud(g, 3);

		if (active) {
			Globals.drawString(g, Globals.getText(titleIds[shownMenu]), Globals.margin,
					Globals.screenHeight - game.bottomY - Globals.fontHeight, 1);
			Globals.drawString(g, Globals.getText(options[shownMenu][shownCursor]), slideX, slideY, 1);
			// Arrows show only when resting and the menu has more than one entry; each sits half
			// the text width plus two paddings from the centre.
			if (slideDir == 0 && moveDir == 0 && options[menuIndex].length > 1) {
				int offset = (Globals.getText(options[shownMenu][shownCursor]).length() * Globals.charWidth >> 1)
						+ (Globals.padding << 1);
				Globals.drawString(g, "< ", Math.max(0, slideX - offset), slideY, 0);
				Globals.drawString(g, " >", Math.min(Globals.screenWidth, slideX + offset), slideY, 2);
			}
		}
	}
}
