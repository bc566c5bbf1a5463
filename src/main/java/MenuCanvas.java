/*
 * Runs every menu screen of the game on one full-screen canvas, with a static screenType choosing
 * which row of the parallel menuItems and menuUnlocked tables to show. The constructor resets the
 * scroll state, calls buildMenu to reload unlock flags and order the entries, and loads images.
 * keyPressed handles the two soft keys: it opens the next MenuCanvas, switches to a game screen,
 * or toggles a setting. The up and down game actions move a cursor and scroll a window, and paint
 * draws that window, the quit prompt or a loading bar. Most state is static, so each new canvas
 * replaces the state of the one before it.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every instance reads and writes the same static menu state, so constructing a new MenuCanvas
 * also changes what an older instance would paint or handle.
 */
class MenuCanvas extends FullCanvas {
	/**
	 * buildMenu tests this flag before decoding the saved unlocks and then sets it back to false,
	 * so the decoding runs on every build.
	 */
	static boolean menuLoaded = false;
	/**
	 * True while the main menu shows the quit prompt; keyPressed and paint both branch on it.
	 */
	boolean confirmingQuit = false;
	/**
	 * Set when a soft key is handled so that a second press cannot act again on this canvas; it is
	 * cleared only where the same screen stays in use (the quit prompt and the sound toggle).
	 */
	boolean keyLocked = false;
	/**
	 * Records that this canvas handled a soft key; hideNotify uses it to decide whether to stop
	 * the music when the canvas is hidden.
	 */
	protected boolean keyHandled;
	/**
	 * These IDs are row indexes into menuItems and menuUnlocked, and they are also stored in
	 * pendingMode.
	 */
	public static final int mainMenuId = 0;
	public static final int characterMenuId = 1;
	public static final int shapeMenuId = 2;
	public static final int difficultyMenuId = 3;
	public static final int classicMenuId = 4;
	public static final int modeMenuId = 5;
	public static final int optionsMenuId = 6;
	static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	static Font loadingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * One row per menu ID. Entries are compared with == against string literals elsewhere, which
	 * works because Java interns identical literals, so the text here must match those literals
	 * exactly.
	 */
	static String[][] menuItems = { {"Start game", "Quick start", "Controls", "Credits", "Options"}, {"Mermaiden", 
			"Kaori", "Heather", "Sir Buggles", "Dawson", "Squish", "Shaman", "Puff Daddy"}, {"1 Dog", "2 Arrow", "3 Fish", 
			"4 Pinwheel", "5 MP", "6 Chicken", "7 Diamond", "8 Elephant", "9 Human", 
			"10 Kangaroo", "Tutorial", "Play saved game"}, 
			{"Rookie", "Veteran", "Hardcore", "Tutorial", "Play saved game"}, 
			{"New Game", "High Scores", "Tutorial", "Play saved game"}, {"Quest", "Origami", "Time Attack"}, 
			{"Sound"}
	};
	/**
	 * Same shape as menuItems: one flag per entry. encodeUnlocks and decodeUnlocks walk it row by
	 * row, so adding or moving an entry changes the saved byte layout.
	 */
	static boolean[][] menuUnlocked = { { true, true, true, true, false }, { true, true, true, true, true, true, true, 
			true }, { false, false, false, false, false, false, false, false, false, 
			false, true, false }, { false, false, false, true, false }, { false, false, true, false }, { true, false, false, }, { true } 
	};
	static String keyLeft = "4";
	static String keyRight = "6";
	static String keyRotate = "5";
	static String keyDrop = "8";
	/**
	 * Lines are joined with a backslash, the same separator the quit prompt passes to
	 * CreditsCanvas.wrapText. The text is built once here from the default keys, so updateControls
	 * has to rebuild it after changing them.
	 */
	static String controlsText = keyLeft + " - Left\\" + keyRight + " - Right\\" + keyRotate + " - Rotate\\" + keyDrop + " - Drop";
	/**
	 * Static, although the constructor assigns it through this.
	 */
	static int screenType;
	static int selected;
	/**
	 * Logical cursor position. It can grow past the item count or fall below zero, so every use
	 * reduces it modulo the row length into 0..length-1.
	 */
	static int cursor;
	/**
	 * Display order of the current menu: unlocked entries first, then locked ones. Positions here
	 * can differ from positions in menuItems.
	 */
	static Vector menuEntries;
	/**
	 * Indexed by display position. Only the first selectableCount slots are true, matching the
	 * unlocked entries that buildMenu puts first.
	 */
	static boolean[] selectable;
	static byte selectableCount;
	static int leftPad = 3;
	static int startY = 2;
	/**
	 * Reset to startY at the start of each paint and advanced by rowHeight for every row drawn.
	 */
	static int currentY = startY;
	static int rowHeight = 32;
	/**
	 * firstVisible and lastVisible bound a half-open window of logical rows to draw. Both slide
	 * together while scrolling and can pass the item count, in which case the rows wrap modulo the
	 * length.
	 */
	static int firstVisible;
	static int lastVisible;
	/**
	 * Loaded only for the character menu and set to null before a game starts.
	 */
	static Image[] portraitImages;
	/**
	 * -1 means paint draws the menu. Any other value is a percentage that paint draws as a loading
	 * bar.
	 */
	public static int loadPercent = -1;
	/**
	 * Menu ID that led to character selection, used by Back on the character menu to return there.
	 */
	static int pendingMode;

	/**
	 * Clears the current game reference, sets the static screen type, opens the scroll window at
	 * the top, builds the entry list, and starts the title music if it is not already playing.
	 */
	public MenuCanvas(final int screenType) {
		MPMIDlet.game = null;
		this.screenType = screenType;
		cursor = 0;
		firstVisible = 0;
		// Shows at most five rows. A menu with three items shows rows 0..2.
		lastVisible = Math.min(5, MenuCanvas.menuItems[screenType].length);
		this.buildMenu();
		if (!GameScreen.isMusicPlaying()) {
			GameScreen.playMusic(GameScreen.titleMusic, -1, 250);
		}
		try {
			// Sets device light 0 to level 100 through the Nokia DeviceControl API.
			DeviceControl.setLights(0, 100);
			// Portraits load once and are reused by later character menus until a game start sets
			// the array to null. Any exception leaves the try silently, so the images after a
			// failed one stay unloaded.
			if (MenuCanvas.portraitImages == null && this.screenType == MenuCanvas.characterMenuId) {
				MenuCanvas.portraitImages = new Image[8];
				for (int i = 0; i < 8; ++i) {
					MenuCanvas.portraitImages[i] = Image.createImage("/c" + i + ".png");
				}
			}
			if (GameScreen.backgroundImage == null) {
				GameScreen.backgroundImage = Image.createImage("/back4.png");
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Reads the "Menus" record, decodes it into menuUnlocked, then rebuilds menuEntries and
	 * selectable for the current screenType. Example with the default difficulty flags
	 * {false,false,false,true,false}: the entries become Tutorial, Rookie, Veteran, Hardcore, Play
	 * saved game, selectable becomes {true,false,false,false,false}, and selectableCount is 1.
	 */
	static void buildMenu() {
		final byte[] savedUnlocks = GameScreen.readRecord("Menus");
		if (!MenuCanvas.menuLoaded) {
			decodeUnlocks(savedUnlocks);
			MenuCanvas.menuLoaded = false;
		}
		MenuCanvas.menuEntries = new Vector();
		// Sized to the full item count, so every display position has a slot even when it is
		// locked.
		MenuCanvas.selectable = new boolean[MenuCanvas.menuItems[MenuCanvas.screenType].length];
		MenuCanvas.selectableCount = 0;
		// unlocked entries come first, so the first selectableCount slots are selectable
		for (int i = 0; i < MenuCanvas.menuItems[MenuCanvas.screenType].length; ++i) {
			if (MenuCanvas.menuUnlocked[MenuCanvas.screenType][i]) {
				MenuCanvas.menuEntries.addElement(MenuCanvas.menuItems[MenuCanvas.screenType][i]);
				MenuCanvas.selectable[MenuCanvas.selectableCount] = true;
				++MenuCanvas.selectableCount;
			}
		}
		// Second pass appends the locked entries after the unlocked ones. They are shown but the
		// cursor skips them.
		for (int j = 0; j < MenuCanvas.menuItems[MenuCanvas.screenType].length; ++j) {
			if (!MenuCanvas.menuUnlocked[MenuCanvas.screenType][j]) {
				MenuCanvas.menuEntries.addElement(MenuCanvas.menuItems[MenuCanvas.screenType][j]);
			}
		}
	}

	/**
	 * The soft keys are handled first: -7 is the key under the right label (Back, Exit or No) and
	 * -6 the key under the left label (Select or Yes). After those, the up and down game actions
	 * move the cursor, and the canvas repaints.
	 */
	public void keyPressed(final int keyCode) {
		if (keyCode == -7 && !this.keyLocked) {
			this.keyLocked = true;
			this.keyHandled = true;
			// Reduces the cursor to a display position. Example: cursor -1 on a five-item menu
			// gives -1 % 5 = -1, and the loop adds 5, giving 4.
			MenuCanvas.selected = MenuCanvas.cursor % MenuCanvas.menuItems[MenuCanvas.screenType].length;
			while (MenuCanvas.selected < 0) {
				MenuCanvas.selected += MenuCanvas.menuItems[MenuCanvas.screenType].length;
			}
			switch (MenuCanvas.screenType) {
				case MenuCanvas.shapeMenuId: {
					MPMIDlet.menu = new MenuCanvas(MenuCanvas.modeMenuId);
					Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
					return;
				}
				case MenuCanvas.modeMenuId: {
					MPMIDlet.menu = new MenuCanvas(MenuCanvas.mainMenuId);
					Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
					return;
				}
				case MenuCanvas.optionsMenuId: {
					MPMIDlet.menu = new MenuCanvas(MenuCanvas.mainMenuId);
					Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
					return;
				}
				case MenuCanvas.characterMenuId: {
					// Back from character selection returns to whichever menu set pendingMode
					// before opening this screen.
					switch (MenuCanvas.pendingMode) {
						case MenuCanvas.classicMenuId: {
							MPMIDlet.menu = new MenuCanvas(MenuCanvas.classicMenuId);
							break;
						}
						case MenuCanvas.difficultyMenuId: {
							MPMIDlet.menu = new MenuCanvas(MenuCanvas.difficultyMenuId);
							break;
						}
						case MenuCanvas.shapeMenuId: {
							MPMIDlet.menu = new MenuCanvas(MenuCanvas.shapeMenuId);
							break;
						}
						case MenuCanvas.modeMenuId: {
							MPMIDlet.menu = new MenuCanvas(MenuCanvas.modeMenuId);
							break;
						}
					}
					Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
					break;
				}
				case MenuCanvas.difficultyMenuId: {
					MPMIDlet.menu = new MenuCanvas(MenuCanvas.modeMenuId);
					Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
					return;
				}
				case MenuCanvas.classicMenuId: {
					MPMIDlet.menu = new MenuCanvas(MenuCanvas.modeMenuId);
					Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
					return;
				}
				case MenuCanvas.mainMenuId: {
					// On the main menu the first right-key press shows the quit prompt and unlocks
					// keys so the next press can answer it. Pressing it again during the prompt
					// rebuilds a fresh main menu, which clears the prompt.
					if (!this.confirmingQuit) {
						this.confirmingQuit = true;
						this.keyLocked = false;
						this.repaint();
						this.serviceRepaints();
						break;
					}
					this.confirmingQuit = false;
					MPMIDlet.menu = new MenuCanvas(MenuCanvas.mainMenuId);
					Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
					return;
				}
			}
		}
		// The left soft key acts on the entry at the cursor. Most branches create the next screen
		// and return, which leaves this canvas locked.
		if (keyCode == -6 && !this.keyLocked) {
			this.keyHandled = true;
			this.keyLocked = true;
			MenuCanvas.selected = MenuCanvas.cursor % MenuCanvas.menuItems[MenuCanvas.screenType].length;
			while (MenuCanvas.selected < 0) {
				MenuCanvas.selected += MenuCanvas.menuItems[MenuCanvas.screenType].length;
			}
			switch (MenuCanvas.screenType) {
				case MenuCanvas.mainMenuId: {
					// While the prompt shows, the left key means Yes and quits.
					if (this.confirmingQuit) {
						MPMIDlet.shutdown();
						return;
					}
					if (MenuCanvas.selected == 0) {
						MPMIDlet.menu = new MenuCanvas(MenuCanvas.modeMenuId);
						Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
						break;
					}
					try {
						if (MenuCanvas.selected == 1) {
							// Quick start goes straight to the quest tutorial until Rookie, the
							// first difficulty entry, is unlocked.
							if (!MenuCanvas.menuUnlocked[MenuCanvas.difficultyMenuId][0]) {
								MenuCanvas.portraitImages = null;
								GameScreen.loadImages(GameScreen.MODE_QUEST_TUTORIAL);
								MPMIDlet.game = new LevelScreen(GameScreen.MODE_QUEST_TUTORIAL);
								MenuCanvas.loadPercent = 100;
								this.repaint();
								this.serviceRepaints();
								MenuCanvas.loadPercent = -1;
								Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.game);
								return;
							}
							// quick start picks a random unlocked mode and a random character
							int randomId = GameScreen.MODE_BATTLE + Math.abs(TetrisGame.random.nextInt()) % 3;
							// abs(nextInt()) % 3 picks one of three consecutive mode numbers
							// starting at MODE_BATTLE. A pick of classic or shape falls back to
							// battle unless that menu's first entry is unlocked.
							if (randomId == GameScreen.MODE_CLASSIC && !MenuCanvas.menuUnlocked[MenuCanvas.classicMenuId][0]) {
								randomId = GameScreen.MODE_BATTLE;
							}
							if (randomId == GameScreen.MODE_SHAPE && !MenuCanvas.menuUnlocked[MenuCanvas.shapeMenuId][0]) {
								randomId = GameScreen.MODE_BATTLE;
							}
							if (randomId == GameScreen.MODE_SHAPE) {
								// The shape check above ensures entry 0 is unlocked, so the count
								// is at least one. The resulting index lies in 0..count-1.
								GameScreen.shapeIndex = Math.abs(TetrisGame.random.nextInt() % this.countUnlocked());
							}
							final int character = Math.abs(TetrisGame.random.nextInt()) % 8;
							MenuCanvas.portraitImages = null;
							GameScreen.playerChar = character;
							try {
								GameScreen.playerPortrait = Image.createImage("/c" + character + ".png");
							}
							catch (Exception ex2) {}
							// Battle starts through a SplashCanvas. Before and after creating it,
							// the loading bar is forced to paint at 80 and then 100 percent.
							if (randomId == GameScreen.MODE_BATTLE) {
								GameScreen.loadImages(GameScreen.MODE_BATTLE);
								MPMIDlet.game = new BattleScene(randomId);
								BattleScene.wonBattlesStale = true;
								MPMIDlet.game.resetGame();
								BattleScene.difficulty = 0;
								// Setting loadPercent and then calling repaint with
								// serviceRepaints paints the bar at once. It is reset to -1 so
								// this canvas draws its menu again if it is shown later.
								MenuCanvas.loadPercent = 80;
								this.repaint();
								this.serviceRepaints();
								final SplashCanvas splashCanvas = new SplashCanvas(MPMIDlet.instance, MPMIDlet.game, 2);
								MenuCanvas.loadPercent = 100;
								this.repaint();
								this.serviceRepaints();
								MenuCanvas.loadPercent = -1;
								Display.getDisplay(MPMIDlet.instance).setCurrent(splashCanvas);
							}
							else {
								GameScreen.loadImages(randomId);
								MPMIDlet.game = new GameScreen(randomId);
								MenuCanvas.loadPercent = 100;
								this.repaint();
								this.serviceRepaints();
								MenuCanvas.loadPercent = -1;
								Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.game);
							}
							return;
						}
					}
					catch (Exception ex) {}
					// Controls shows the key text on a CreditsCanvas; the 0 argument is passed
					// through as given.
					if (MenuCanvas.selected == 2) {
						Display.getDisplay(MPMIDlet.instance).setCurrent(new CreditsCanvas(MenuCanvas.controlsText, 0));
						break;
					}
					if (MenuCanvas.selected == 3) {
						Display.getDisplay(MPMIDlet.instance).setCurrent(new CreditsCanvas("credits", 0));
					}
					// Options opens the options canvas and marks its Sound entry unlocked. The new
					// canvas is built before the flag is set, so that canvas uses the flag's
					// earlier value.
					if (MenuCanvas.selected == 4) {
						MPMIDlet.menu = new MenuCanvas(MenuCanvas.optionsMenuId);
						MenuCanvas.menuUnlocked[MenuCanvas.optionsMenuId][0] = true;
						Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
					}
					break;
				}
				case MenuCanvas.characterMenuId: {
					// The selected position is used directly as the character number and the
					// portrait file name. This holds because every character entry is unlocked, so
					// the display order equals the menuItems order.
					MenuCanvas.portraitImages = null;
					GameScreen.playerChar = MenuCanvas.selected;
					try {
						GameScreen.playerPortrait = Image.createImage("/c" + MenuCanvas.selected + ".png");
					}
					catch (Exception ex3) {}
					// GameScreen.mode was set by the menu that opened character selection, and it
					// decides which game to build here.
					if (GameScreen.mode == GameScreen.MODE_BATTLE) {
						GameScreen.loadImages(GameScreen.MODE_BATTLE);
						MPMIDlet.game = new BattleScene(GameScreen.MODE_BATTLE);
						BattleScene.wonBattlesStale = true;
						MPMIDlet.game.resetGame();
						MenuCanvas.loadPercent = 80;
						this.repaint();
						this.serviceRepaints();
						final SplashCanvas splashCanvas = new SplashCanvas(MPMIDlet.instance, MPMIDlet.game, 2);
						MenuCanvas.loadPercent = 100;
						this.repaint();
						this.serviceRepaints();
						MenuCanvas.loadPercent = -1;
						Display.getDisplay(MPMIDlet.instance).setCurrent(splashCanvas);
						return;
					}
					switch (GameScreen.mode) {
						case GameScreen.MODE_CLASSIC_TUTORIAL: {
							GameScreen.loadImages(GameScreen.MODE_CLASSIC_TUTORIAL);
							MPMIDlet.game = new LevelScreen(GameScreen.MODE_CLASSIC_TUTORIAL);
							break;
						}
						case GameScreen.MODE_QUEST_TUTORIAL: {
							GameScreen.loadImages(GameScreen.MODE_QUEST_TUTORIAL);
							MPMIDlet.game = new LevelScreen(GameScreen.MODE_QUEST_TUTORIAL);
							break;
						}
						case GameScreen.MODE_CLASSIC: {
							GameScreen.loadImages(GameScreen.MODE_CLASSIC);
							MPMIDlet.game = new GameScreen(GameScreen.MODE_CLASSIC);
							break;
						}
						case GameScreen.MODE_SHAPE: {
							GameScreen.loadImages(GameScreen.MODE_SHAPE);
							MPMIDlet.game = new GameScreen(GameScreen.MODE_SHAPE);
							break;
						}
						case GameScreen.MODE_SHAPE_TUTORIAL: {
							GameScreen.loadImages(GameScreen.MODE_SHAPE_TUTORIAL);
							MPMIDlet.game = new LevelScreen(GameScreen.MODE_SHAPE_TUTORIAL);
							break;
						}
					}
					// The other modes skip the splash: the bar is shown at 100 percent and then
					// the game screen is displayed.
					MenuCanvas.loadPercent = 100;
					this.repaint();
					this.serviceRepaints();
					MenuCanvas.loadPercent = -1;
					Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.game);
					break;
				}
				case MenuCanvas.shapeMenuId: {
					// Entries are matched by reference to the literals, not by position, because
					// buildMenu reorders them.
					if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "Tutorial") {
						GameScreen.shapeIndex = 0;
						GameScreen.mode = GameScreen.MODE_SHAPE_TUTORIAL;
						MenuCanvas.pendingMode = MenuCanvas.shapeMenuId;
						MPMIDlet.menu = new MenuCanvas(MenuCanvas.characterMenuId);
						Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
						return;
					}
					if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "Play saved game") {
						MenuCanvas.portraitImages = null;
						GameScreen.resumeOCells = true;
						MPMIDlet.game = new GameScreen(GameScreen.MODE_SHAPE);
						Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.game);
						return;
					}
					// Maps the display entry back to its index in menuItems. Example: if only "3
					// Fish" and Tutorial are unlocked, display position 0 is "3 Fish", which
					// matches i = 2, so shapeIndex becomes 2.
					for (int i = 0; i < MenuCanvas.menuItems[MenuCanvas.screenType].length; ++i) {
						if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == MenuCanvas.menuItems[MenuCanvas.screenType][i]) {
							GameScreen.shapeIndex = i;
						}
					}
					GameScreen.mode = GameScreen.MODE_SHAPE;
					MenuCanvas.pendingMode = MenuCanvas.shapeMenuId;
					MPMIDlet.menu = new MenuCanvas(MenuCanvas.characterMenuId);
					Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
					return;
				}
				case MenuCanvas.difficultyMenuId: {
					// Rookie, Veteran and Hardcore all start battle mode, with difficulty 0, 1 and
					// 2 respectively.
					if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "Rookie" || MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "Veteran" || MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "Hardcore") {
						GameScreen.mode = GameScreen.MODE_BATTLE;
						BattleScene.difficulty = 0;
						if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "Veteran") {
							BattleScene.difficulty = 1;
						}
						else if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "Hardcore") {
							BattleScene.difficulty = 2;
						}
						MenuCanvas.pendingMode = MenuCanvas.difficultyMenuId;
						MPMIDlet.menu = new MenuCanvas(MenuCanvas.characterMenuId);
						Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
						return;
					}
					if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "Tutorial") {
						MenuCanvas.pendingMode = MenuCanvas.difficultyMenuId;
						GameScreen.mode = GameScreen.MODE_QUEST_TUTORIAL;
						MPMIDlet.menu = new MenuCanvas(MenuCanvas.characterMenuId);
						Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
						return;
					}
					if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "Play saved game") {
						MenuCanvas.portraitImages = null;
						try {
							// Flags the battle scene to restore saved state, then builds it.
							// startGame is called only after the display has switched to it.
							GameScreen.restoring = true;
							GameScreen.loadImages(GameScreen.MODE_BATTLE);
							MPMIDlet.game = new BattleScene(GameScreen.MODE_BATTLE);
							MPMIDlet.game.resetGame();
							MenuCanvas.loadPercent = 100;
							this.repaint();
							this.serviceRepaints();
							MenuCanvas.loadPercent = -1;
							Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.game);
							MPMIDlet.game.startGame();
						}
						catch (Exception ex4) {}
						return;
					}
					break;
				}
				case MenuCanvas.classicMenuId: {
					if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "New Game") {
						GameScreen.mode = GameScreen.MODE_CLASSIC;
						MenuCanvas.pendingMode = MenuCanvas.classicMenuId;
						MPMIDlet.menu = new MenuCanvas(MenuCanvas.characterMenuId);
						Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
						return;
					}
					// High Scores has no return, so the Tutorial and saved-game tests below still
					// run, but they do not match the same entry.
					if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "High Scores") {
						Display.getDisplay(MPMIDlet.instance).setCurrent(new CreditsCanvas(GameScreen.scoreString(), 4));
					}
					if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "Tutorial") {
						GameScreen.mode = GameScreen.MODE_CLASSIC_TUTORIAL;
						MenuCanvas.pendingMode = MenuCanvas.classicMenuId;
						MPMIDlet.menu = new MenuCanvas(MenuCanvas.characterMenuId);
						Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
						return;
					}
					if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "Play saved game") {
						MenuCanvas.portraitImages = null;
						GameScreen.resumeTCells = true;
						MPMIDlet.game = new GameScreen(GameScreen.MODE_CLASSIC);
						Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.game);
						return;
					}
					break;
				}
				case MenuCanvas.modeMenuId: {
					// Each mode first sets a tutorial mode. If the mode's sub-menu has its first
					// entry unlocked, that sub-menu opens; otherwise character selection opens
					// with pendingMode set to the mode menu, so Back returns here.
					if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "Quest") {
						GameScreen.mode = GameScreen.MODE_QUEST_TUTORIAL;
						if (MenuCanvas.menuUnlocked[MenuCanvas.difficultyMenuId][0]) {
							MPMIDlet.menu = new MenuCanvas(MenuCanvas.difficultyMenuId);
							Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
						}
						else {
							MenuCanvas.pendingMode = MenuCanvas.modeMenuId;
							MPMIDlet.menu = new MenuCanvas(MenuCanvas.characterMenuId);
							Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
						}
						return;
					}
					if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "Origami") {
						GameScreen.mode = GameScreen.MODE_SHAPE_TUTORIAL;
						if (MenuCanvas.menuUnlocked[MenuCanvas.shapeMenuId][0]) {
							MPMIDlet.menu = new MenuCanvas(MenuCanvas.shapeMenuId);
							Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
						}
						else {
							MenuCanvas.pendingMode = MenuCanvas.modeMenuId;
							MPMIDlet.menu = new MenuCanvas(MenuCanvas.characterMenuId);
							Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
						}
						return;
					}
					if (MenuCanvas.menuEntries.elementAt(MenuCanvas.selected) == "Time Attack") {
						GameScreen.mode = GameScreen.MODE_CLASSIC_TUTORIAL;
						if (MenuCanvas.menuUnlocked[MenuCanvas.classicMenuId][0]) {
							MPMIDlet.menu = new MenuCanvas(MenuCanvas.classicMenuId);
							Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
						}
						else {
							MenuCanvas.pendingMode = MenuCanvas.modeMenuId;
							MPMIDlet.menu = new MenuCanvas(MenuCanvas.characterMenuId);
							Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
						}
						return;
					}
					break;
				}
				case MenuCanvas.optionsMenuId: {
					// Toggles sound, starts or stops the title music to match, saves the setting,
					// and unlocks keys so this screen keeps taking input.
					if (MenuCanvas.selected == 0) {
						if (GameScreen.soundOn) {
							GameScreen.soundOn = false;
							GameScreen.stopMusic();
						}
						else {
							GameScreen.soundOn = true;
							if (!GameScreen.isMusicPlaying()) {
								GameScreen.playMusic(GameScreen.titleMusic, -1, 250);
							}
						}
						GameScreen.saveSettings();
						this.keyLocked = false;
						this.repaint();
						this.serviceRepaints();
					}
					break;
				}
			}
		}
		// Once a soft key has locked this canvas, the up and down navigation below is ignored.
		if (this.keyLocked) {
			return;
		}
		switch (this.getGameAction(keyCode)) {
			case DOWN: {
				int index;
				do {
					++MenuCanvas.cursor;
					// Scrolls only when more than five entries are selectable. Example with eight:
					// firstVisible 0 and cursor 4 moving to 5 gives (5-0) % 8 = 5 > 4, so the
					// window becomes 1..6 and the cursor 5.
					if ((MenuCanvas.cursor - MenuCanvas.firstVisible) % MenuCanvas.selectableCount > 4 && MenuCanvas.selectableCount > 5) {
						++MenuCanvas.firstVisible;
						++MenuCanvas.lastVisible;
						MenuCanvas.cursor = MenuCanvas.lastVisible - 1;
					}
					// The empty loop body only normalises a negative remainder into 0..length-1.
					for (index = MenuCanvas.cursor % MenuCanvas.menuItems[MenuCanvas.screenType].length; index < 0; index += MenuCanvas.menuItems[MenuCanvas.screenType].length) {}
				} while (!MenuCanvas.selectable[index]);
				break;
			}
			case UP: {
				int index;
				do {
					--MenuCanvas.cursor;
					// Moving above the window slides it up by one and keeps the cursor on the new
					// top row.
					if (MenuCanvas.cursor < MenuCanvas.firstVisible && MenuCanvas.selectableCount > 5) {
						--MenuCanvas.firstVisible;
						--MenuCanvas.lastVisible;
						MenuCanvas.cursor = MenuCanvas.firstVisible;
					}
					for (index = MenuCanvas.cursor % MenuCanvas.menuItems[MenuCanvas.screenType].length; index < 0; index += MenuCanvas.menuItems[MenuCanvas.screenType].length) {}
				} while (!MenuCanvas.selectable[index]);
				break;
			}
		}
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Draws the menu window, the quit prompt, or the loading bar, depending on loadPercent and
	 * confirmingQuit.
	 */
	public void paint(final Graphics graphics) {
		if (MenuCanvas.loadPercent == -1) {
			if (!this.confirmingQuit) {
				int textOffset = 0;
				MenuCanvas.currentY = MenuCanvas.startY;
				graphics.drawImage(GameScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				for (int i = MenuCanvas.firstVisible; i < MenuCanvas.lastVisible; ++i) {
					int index;
					for (index = i % MenuCanvas.menuItems[MenuCanvas.screenType].length; index < 0; index += MenuCanvas.menuItems[MenuCanvas.screenType].length) {}
					// selected is recomputed from cursor for each row, so paint keeps it in step
					// with the cursor.
					MenuCanvas.selected = MenuCanvas.cursor % MenuCanvas.menuItems[MenuCanvas.screenType].length;
					while (MenuCanvas.selected < 0) {
						MenuCanvas.selected += MenuCanvas.menuItems[MenuCanvas.screenType].length;
					}
					if (MenuCanvas.selected == index) {
						graphics.setColor(255, 0, 0);
					}
					else if (MenuCanvas.selectable[index]) {
						graphics.setColor(0, 0, 255);
					}
					else {
						graphics.setColor(90, 200, 240);
					}
					if (MenuCanvas.screenType == MenuCanvas.characterMenuId) {
						// character portrait, upper half normal, lower half highlighted
						graphics.setClip(MenuCanvas.leftPad, MenuCanvas.currentY, 46, 30);
						textOffset = 46;
						// The clip is 46 by 30, so drawing the portrait 30 pixels higher shows
						// rows 30..59 of the image instead of rows 0..29.
						if (MenuCanvas.selected == index) {
							graphics.drawImage(MenuCanvas.portraitImages[index], 0, MenuCanvas.currentY - 30, Graphics.TOP | Graphics.LEFT);
						}
						else {
							graphics.drawImage(MenuCanvas.portraitImages[index], 0, MenuCanvas.currentY, Graphics.TOP | Graphics.LEFT);
						}
					}
					graphics.setClip(0, MenuCanvas.currentY, this.getWidth(), MenuCanvas.rowHeight);
					graphics.setFont(MenuCanvas.menuFont);
					// The Sound entry shows its current state, and it is drawn one row lower than
					// its slot, with the clip moved to match.
					if (MenuCanvas.menuEntries.elementAt(index) == "Sound") {
						String soundText = "Sound(on)";
						if (!GameScreen.soundOn) {
							soundText = "Sound(off)";
						}
						graphics.setClip(0, MenuCanvas.currentY + MenuCanvas.rowHeight, this.getWidth(), MenuCanvas.rowHeight);
						graphics.drawString(soundText, MenuCanvas.leftPad + textOffset, MenuCanvas.currentY + MenuCanvas.rowHeight, Graphics.TOP | Graphics.LEFT);
					}
					else {
						graphics.drawString((String)MenuCanvas.menuEntries.elementAt(index), MenuCanvas.leftPad + textOffset, MenuCanvas.currentY, Graphics.TOP | Graphics.LEFT);
					}
					MenuCanvas.currentY += MenuCanvas.rowHeight;
				}
				// The soft-key labels go in a 20-pixel strip at the bottom of the screen. The
				// right label reads Exit only on the main menu.
				graphics.setColor(0, 0, 0);
				graphics.setClip(0, this.getHeight() - 20, this.getWidth(), 20);
				graphics.drawString("Select", 0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
				if (MenuCanvas.screenType == MenuCanvas.mainMenuId) {
					graphics.drawString("Exit", this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
				}
				else {
					graphics.drawString("Back", this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			else {
				graphics.setFont(MenuCanvas.menuFont);
				graphics.setClip(0, 0, this.getWidth(), this.getHeight());
				graphics.drawImage(GameScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				// Wraps the prompt to the screen width minus 8, then centres the lines vertically
				// with 4 pixels between them.
				final String[] wrapText = CreditsCanvas.wrapText("Are you sure\\you want to quit?", this.getWidth() - 8, MenuCanvas.menuFont);
				for (int j = 0; j < wrapText.length; ++j) {
					graphics.drawString(wrapText[j], (this.getWidth() - MenuCanvas.menuFont.stringWidth(wrapText[j])) / 2, (this.getHeight() - wrapText.length * (MenuCanvas.menuFont.getHeight() + 4)) / 2 + j * (MenuCanvas.menuFont.getHeight() + 4), Graphics.TOP | Graphics.LEFT);
				}
				graphics.drawString("Yes", 0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawString("No", this.getWidth(), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		else {
			// Painting the loading bar also stops the music.
			GameScreen.stopMusic();
			final int barHeight = 6;
			// Bar width in pixels. Example: 80 percent on a 128-pixel-wide screen gives 102, and
			// the filled strips are 102 - 7 = 95 pixels wide starting at x = 4.
			final int barWidth = MenuCanvas.loadPercent * this.getWidth() / 100;
			graphics.setClip(0, this.getHeight() - 15, this.getWidth(), 15);
			// Only the bottom 15 pixels are clipped and redrawn. The background is repainted only
			// at 0 percent, so earlier frames stay visible above the bar.
			if (MenuCanvas.loadPercent == 0) {
				graphics.drawImage(GameScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setColor(255, 255, 255);
			graphics.setFont(MenuCanvas.loadingFont);
			graphics.drawString("LOADING", (this.getWidth() - MenuCanvas.loadingFont.stringWidth("loading")) / 2, this.getHeight() - 15, Graphics.TOP | Graphics.LEFT);
			graphics.drawRect(2, this.getHeight() - barHeight - 1, this.getWidth() - 4, barHeight);
			graphics.fillRect(4, this.getHeight() - 5, barWidth - 7, 2);
			graphics.setColor(14548222);
			graphics.fillRect(4, this.getHeight() - 3, barWidth - 7, 2);
		}
	}

	/**
	 * Flattens menuUnlocked row by row into one byte per entry, 1 for unlocked and 0 for locked.
	 * With the current tables that is 5+8+12+5+4+3+1 = 38 bytes.
	 */
	public static byte[] encodeUnlocks() {
		int total = 0;
		for (int i = 0; i < MenuCanvas.menuItems.length; ++i) {
			total += MenuCanvas.menuItems[i].length;
		}
		final byte[] array = new byte[total];
		int index = 0;
		for (int j = 0; j < MenuCanvas.menuUnlocked.length; ++j) {
			for (int k = 0; k < MenuCanvas.menuUnlocked[j].length; ++k) {
				array[index] = (MenuCanvas.menuUnlocked[j][k] ? ((byte)1) : 0);
				++index;
			}
		}
		return array;
	}

	/**
	 * Reads bytes in the same row-by-row order that encodeUnlocks writes, so the array must hold
	 * at least that many bytes. Only a byte equal to 1 counts as unlocked.
	 */
	public static void decodeUnlocks(final byte[] array) {
		int index = 0;
		for (int i = 0; i < MenuCanvas.menuUnlocked.length; ++i) {
			for (int j = 0; j < MenuCanvas.menuUnlocked[i].length; ++j) {
				MenuCanvas.menuUnlocked[i][j] = (array[index] == 1);
				++index;
			}
		}
	}

	/**
	 * Counts unlocked shapes among the first ten shape entries, the numbered ones, leaving out
	 * Tutorial and Play saved game.
	 */
	byte countUnlocked() {
		byte count = 0;
		for (byte i = 0; i < 10; ++i) {
			if (MenuCanvas.menuUnlocked[MenuCanvas.shapeMenuId][i]) {
				++count;
			}
		}
		return count;
	}

	void updateControls() {
		// When the device maps the 2 key to game action LEFT, the controls text is rebuilt for the
		// alternate layout.
		if (this.getGameAction(KEY_NUM2) == LEFT) {
			// Changes the static key names shared by every canvas, so the next Controls screen
			// shows the new layout.
			MenuCanvas.keyLeft = "2";
			MenuCanvas.keyRight = "*";
			MenuCanvas.keyRotate = "#";
			MenuCanvas.keyDrop = "3";
			MenuCanvas.controlsText = MenuCanvas.keyLeft + " - Left\\" + MenuCanvas.keyRight + " - Right\\" + MenuCanvas.keyRotate + " - Rotate\\" + MenuCanvas.keyDrop + " - Drop";
		}
	}

	/**
	 * Stops the music only if the canvas was hidden without a soft-key action on it, so music
	 * keeps playing when the menu itself moves to another screen.
	 */
	protected void hideNotify() {
		if (!this.keyHandled) {
			GameScreen.stopMusic();
		}
	}

	/**
	 * Resumes the title music whenever the canvas is shown and nothing is playing.
	 */
	protected void showNotify() {
		if (!GameScreen.isMusicPlaying()) {
			GameScreen.playMusic(GameScreen.titleMusic, -1, 250);
		}
	}

}
