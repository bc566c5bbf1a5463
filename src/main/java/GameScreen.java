/*
 * Runs a falling-pair puzzle game on a full-screen canvas, in classic, shape and battle modes and
 * their tutorials. A thread started by startGame loops in run: updateGame advances the shared
 * TetrisGame engine, then repaint calls paint, which redraws only the areas whose static redraw
 * flags or cell masks are set. keyPressed turns key codes -6 and -7 into pause, quit, save and
 * round-change steps, and passes other keys to the engine as game actions. resetGame must set up
 * the board before startGame runs. Board, piece and score state is kept in record stores through
 * encodeState, decodeState, readRecord and saveGame, alongside high scores and menu unlocks.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so the engine, the other screens and any later GameScreen instance
 * share it; the few instance fields include the prompt flags, introTicks and inputLocked.
 */
public class GameScreen extends FullCanvas implements Runnable
{
  /**
   * Up to two pending slide animations for the player's board, one row each: blocks-image x
   * offset, pixel x, pixel y and length in cells. placeBlock appends the rows and paint plays and
   * then empties them.
   */
  static int[][] playerSlides = new int[2][4];
  static int playerSlideCount;
  /**
   * The same four-value slide rows for the opponent's board, appended by placeBlock when side is
   * not 0, 1 or 2.
   */
  static int[][] opponentSlides = new int[2][4];
  static int opponentSlideCount;
  boolean reservedFlag;
  boolean idleFlag;
  /**
   * Countdown of 50 ms intro frames while the battle dialog is shown. run plays the begin tune at
   * 28 and sets it back to 30 when the dialog ends, and any key press sets it to 0 to skip the
   * rest.
   */
  int introTicks = 30;
  /**
   * When set, resetGame reads the saved TCells or OCells record and then clears the flag. While
   * either flag is set, resetGame also skips drawing fresh next pieces, because the record
   * supplies them.
   */
  static boolean resumeTCells;
  static boolean resumeOCells;
  static boolean restoring;
  static boolean reservedToggle;
  public static boolean soundOn;
  
  /**
   * Resource paths handed to playMusic, which opens them as MIDI streams.
   */
  public static String winMusic = "/audio/win.mid";
  public static String loseMusic = "/audio/lose.mid";
  public static String titleMusic = "/audio/title.mid";
  public static String beginMusic = "/audio/begin.mid";
  /**
   * The one Player in use; playMusic replaces it with a new one and stopMusic stops and
   * deallocates whichever is current.
   */
  public static Player player;
  /**
   * Set by initSound; when false, playMusic and stopMusic return at once and isMusicPlaying
   * reports false.
   */
  static boolean mediaSupported;
  static RecordStore recordStore;
  static boolean won;
  /**
   * Set only by endRound in battle mode. While it is true, keyPressed reads -6 as continue or
   * fight again and -7 as quit, and paint draws those labels.
   */
  static boolean roundOver;
  /**
   * Two-step quit dialog: -7 during play opens quitPrompt, where -6 moves on to savePrompt and -7
   * resumes. In savePrompt, -6 saves and quits and -7 quits without saving.
   */
  boolean quitPrompt;
  boolean savePrompt;
  
  /**
   * Shown after a battle round when the player chooses Quit; keyPressed then accepts only -6 (save
   * and leave) or -7 (leave without saving).
   */
  static boolean quitSavePrompt;
  /**
   * Set just before the repaint that comes ahead of a round change or the credits.
   */
  static boolean advancing;
  
  /**
   * Portraits are vertical strips of 30-pixel-high faces; playerChar and opponentChar pick the
   * /c<n>.png file.
   */
  static Image playerPortrait;
  static int playerChar;
  static Image opponentPortrait;
  static int opponentChar;
  
  static int portraitX;
  static int portraitY;
  static int opponentPortraitX;
  /**
   * Pixel offset into a portrait strip, 0, 30, 60 or 90. paint moves playerFrame and opponentFrame
   * to the targets it works out from stack height.
   */
  static int playerFrame;
  static int targetPlayerFrame;
  static int opponentFrame;
  static int targetOpponentFrame;
  static int defaultColumns = 9;
  /**
   * Cycles 0, 1, 2 on every second paint and picks the frame of animated cells 5 to 8 in drawCell.
   */
  static int animFrame;
  static boolean blinkPhase;
  /**
   * Tile size in pixels; board, preview and slide positions are all multiples of it.
   */
  static int cellSize = 11;
  static int margin = 4;
  /**
   * Pixel origin of the player's board; resetGame moves it to 8, 64 in every mode it sets up.
   */
  static int boardX = 4;
  static int boardY = 28;
  static int opponentBoardX = 72;
  static int opponentBoardY = 28;
  static boolean gameOver = false;
  static boolean repaintPending = false;
  static boolean paused = false;
  static String message = null;
  /**
   * Target length of a game frame in ms. run sleeps whatever part of it updating and painting did
   * not use, and the constructor sets it to 80.
   */
  static long frameDelay = 70L;
  static long longDelay = 1000L;
  static long shortDelay = 500L;
  
  /**
   * Extra sleep added to one frame after the bonus text appears in classic mode.
   */
  static long bonusDelay = 1000L;
  static boolean bonusPause;
  /**
   * Cell codes: 1 to 4 are the four colours, 5 to 8 their animated forms, 9 stone and 11 to 14
   * alternate forms; drawCell maps each code to a tile column in blocks.png.
   */
  static final byte CELL_RED = 1;
  static final byte CELL_BLUE = 2;
  static final byte CELL_GREEN = 3;
  static final byte CELL_YELLOW = 4;
  static final byte CELL_RED_ANIM = 5;
  static final byte CELL_BLUE_ANIM = 6;
  static final byte CELL_GREEN_ANIM = 7;
  static final byte CELL_YELLOW_ANIM = 8;
  static final byte CELL_STONE = 9;
  static final byte CELL_RED_ALT = 11;
  static final byte CELL_GREEN_ALT = 12;
  static final byte CELL_BLUE_ALT = 13;
  static final byte CELL_YELLOW_ALT = 14;
  static final byte CELL_EMPTY = 0;
  static final byte CELL_NONE = 99;
  
  static int spareCounter = 0;
  /**
   * Mode codes. hideNotify auto-pauses only codes 21 to 23, so the tutorials keep running when
   * hidden.
   */
  static final byte MODE_BATTLE = 21;
  static final byte MODE_SHAPE = 23;
  static final byte MODE_CLASSIC = 22;
  static final byte MODE_QUEST_TUTORIAL = 24;
  static final byte MODE_SHAPE_TUTORIAL = 25;
  static final byte MODE_BATTLE_TUTORIAL = 26;
  static final byte MODE_CLASSIC_TUTORIAL = 27;
  static int mode;
  
  /**
   * Pixel widths computed once from cellSize at class load; for example threeCells is 3 * 11 = 33.
   */
  static int threeCells = 3 * cellSize;
  static int nineCells = 9 * cellSize;
  static int sixCells = 6 * cellSize;
  static int twelveCells = 12 * cellSize;
  static int twentyOneCells = 21 * cellSize;
  static int fifteenCells = 15 * cellSize;
  static int eighteenCells = 18 * cellSize;
  static int twentyFourCells = 24 * cellSize;
  static int thirtyThreeCells = 33 * cellSize;
  static int twentySevenCells = 27 * cellSize;
  static int thirtyCells = 30 * cellSize;
  static int thirtySixCells = 36 * cellSize;
  static int fortyFiveCells = 45 * cellSize;
  static int thirtyNineCells = 39 * cellSize;
  static int fortyTwoCells = 42 * cellSize;
  static int zeroOffset = 0;
  
  static int spareCount;
  static int spareIndex;
  static int spareOffset;
  static int spareValue;
  /**
   * Paints elapsed in the current player slide; paint ends the slide when this reaches 3.
   */
  static int playerSlideFrame;
  static boolean playerSliding;
  static int spareStep;
  static int spareTotal;
  static int spareLimit;
  static int spareMark;
  static int opponentSlideFrame;
  static boolean opponentSliding;
  
  
  static boolean overlayDrawn;
  /**
   * The single engine instance that holds both boards, the falling pairs, score and level.
   * keyPressed writes its moves, the game thread ticks it and paint reads it.
   */
  static TetrisGame engine = new TetrisGame();
  
  
  /**
   * Images are loaded lazily or by loadImages and dropped by releaseImages, so the drawing paths
   * reload them when null.
   */
  static Image blocksImage;
  
  static Image backgroundImage;
  
  static Image overlayImage;
  /**
   * Dirty flags: paint redraws the matching area while a flag is set, and clears most of them
   * afterwards.
   */
  public static boolean redrawBackground = true;
  static boolean redrawPortraits = true;
  static boolean redrawLevel = true;
  static boolean redrawScore = true;
  static boolean showBonus = false;
  static boolean redrawNext = true;
  static boolean redrawBlocks = true;
  static boolean resetRequested;
  /**
   * paint sets this after drawing the bonus text, so the next paint draws the background back over
   * that area.
   */
  static boolean clearBonus;
  /**
   * While true, updateGame skips engine.tick, which holds the game still until the player's slide
   * animation ends.
   */
  static boolean tickBlocked;
  static boolean opponentSlidePending;
  /**
   * Row of shapes in use. keyPressed advances it modulo 10 after a won shape round, so 9 wraps to
   * 0.
   */
  static int shapeIndex;
  // each entry is row * boardHeight + column of a target cell
  static int[][] shapes; static {
	  // Ten target patterns. loadPattern splits each value with % and / boardHeight, so with a
	  // height of 12 the value 98 becomes column 2, row 8, and 138 becomes column 6, row 11.
	  int[][] table = 
	  {
			  { 98, 109, 110, 114, 122, 123, 124, 125, 134, 137 }, 
			  { 87, 98, 99, 109, 110, 111, 112, 113, 114, 122, 123, 135 }, 
			  { 88, 89, 97, 99, 100, 101, 102, 110, 111, 112, 113, 114, 115, 121, 123, 124, 125, 126, 136, 137 }, 
			  { 86, 87, 89, 98, 99, 101, 102, 112, 122, 123, 125, 126, 135, 137, 138 }, 
			  { 96, 100, 102, 103, 108, 109, 111, 112, 114, 116, 120, 122, 124, 126, 127, 132, 136, 138 }, 
			  { 74, 77, 85, 86, 88, 89, 90, 98, 99, 100, 101, 111, 112, 113, 124, 135, 136 }, 
			  { 88, 99, 101, 110, 112, 114, 123, 125, 136 }, 
			  { 86, 87, 97, 98, 99, 100, 101, 102, 109, 111, 112, 113, 114, 121, 123, 126, 135, 138 }, 
			  { 64, 75, 77, 88, 98, 99, 100, 101, 102, 112, 123, 125, 134, 138 }, 
			  { 27, 38, 39, 51, 52, 62, 63, 64, 75, 76, 86, 87, 88, 89, 98, 99, 100, 101, 112, 113, 124, 126, 127, 134, 135, 136 }
	  };
	  shapes = table;
  };
  /**
   * Largest column and row seen by loadPattern. drawPreview uses shapeMaxY to place the preview so
   * the pattern's lowest row sits near the bottom of the box.
   */
  static int shapeMaxX;
  static int shapeMaxY;
  /**
   * Set when a key starts a transition, so repeated presses cannot start it again; startGame and
   * togglePause clear it.
   */
  boolean inputLocked;

  static boolean resumed;
  
  /**
   * Reset by the constructor; speedLevel starts at 1.
   */
  static int startCounter;
  static int speedLevel;
  /**
   * Navigation requests that run reads once its loop ends. The first set flag in run's order picks
   * the next screen and is then cleared.
   */
  static boolean openLevels, openHelp, openClassic, openControls, openBattle, openShape;
  
  /**
   * Colour filled into empty target cells in shape mode; it is chosen together with the background
   * image.
   */
  static int highlightColor;
  static boolean openShapeMenu, openBattleMenu, openClassicMenu;
  /**
   * Battle end-of-round texts that endRound copies into dialogText.
   */
  static String loseText;
  static String winText;
  static String spareText;
  static String helpText;
  static String dialogText;
  static Thread thread;
  
  /**
   * Sets the default portrait position, mode and timings. In every mode but battle it resets the
   * board and starts the game thread at once; battle setup is left to the caller, as run does by
   * calling resetGame on a new BattleScene. Exceptions during setup are dropped.
   */
  public GameScreen(int mode) {
    MPMIDlet.menu = null;
    portraitX = 34;
    portraitY = 16;
    this.inputLocked = false;
    
    GameScreen.mode = mode;
    redrawBackground = true;
    // blocks.png is loaded only when no earlier screen left it in memory.
    if (blocksImage == null) try {
        blocksImage = Image.createImage("/blocks.png");
      } catch (Exception e) {
      }
    try {
        frameDelay = 80L;
        // Starting engine tick period; resetGame sets it to 15 for the classic modes.
        TetrisGame.tickPeriod = 10;
        startCounter = 0;
        speedLevel = 1;
        if (GameScreen.mode != GameScreen.MODE_BATTLE) {
          resetGame();
          startGame();
        }
      } catch (Exception e) {
      }
  }
  
  /**
   * Clears the round result, stops any tune and starts a new thread running run. resetGame must
   * already have set up the board.
   */
  public void startGame() {
    won = false;
    roundOver = false;
    stopMusic();
    thread = new Thread(this);
    thread.start();
    this.inputLocked = false;
  }
  
  /**
   * Resuming clears the pending moves so a key held while paused does not act, and marks every
   * area for redraw because the pause text covered the screen. Pausing sets paused, which ends
   * run's loop after its current frame, and paints the Paused text at once.
   */
  public void togglePause() {
      if (paused) {
        message = null;
        paused = false;
        engine.pendingMove = 0;
        engine.forcedMove = 0;
        redrawBackground = true;
        engine.needsRedraw = true;
        engine.ghostChanged = true;
        redrawPortraits = true;
        redrawScore = true;
        redrawLevel = true;
        if (mode == MODE_BATTLE) {
          resumed = true;
          BattleScene.alertShown = true;
        }
        // run leaves its loop once paused is set, so resuming needs a fresh thread.
        new Thread(this).start();
        this.inputLocked = false;
      } else {
        paused = true;
        message = "Paused";
        repaint();
        serviceRepaints();
        this.inputLocked = false;
      }
  }
  
  /**
   * The checks run in a fixed order: the post-round save prompt, the battle intro, the classic and
   * shape game-over screens, then the soft-key prompts. Only after all of these do game actions
   * reach the engine.
   */
  public void keyPressed(int keyCode) {
    if (quitSavePrompt) {
      if ((keyCode != -6) && (keyCode != -7)) {
        return;
      }
      // Picking the next opponent before saving means saveGame records the opponent of the coming
      // round, because encodeState writes opponentChar.
      if (won) pickOpponent();
      // Saving happens only while inputLocked is clear, and the press then sets it, so -6 saves at
      // most once; -7 leaves without saving.
      if ((keyCode == -6) && (!this.inputLocked)) saveGame();
      this.inputLocked = true;
      this.savePrompt = false;
      roundOver = false;
      quitSavePrompt = false;
      dialogText = null;
      releaseImages();
      stopMusic();
      MPMIDlet.menu = new MenuCanvas(MenuCanvas.mainMenuId);
      Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
      return;
    }
    // During the battle intro any key sets introTicks to 0, so run leaves the intro on its next
    // pass.
    if ((dialogText != null) && (!roundOver)) {
      introTicks = 0;
      return;
    }
    // Classic game over shows only a Menu label, so only -6 acts.
    if ((gameOver) && (mode == MODE_CLASSIC) && (!this.inputLocked)) {
      if (keyCode == -6) {
        this.inputLocked = true;
        releaseImages();
        stopMusic();
        MPMIDlet.menu = new MenuCanvas(MenuCanvas.mainMenuId);
        Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
      }
      return;
    }
    // After a shape round, -6 starts the next shape after a win, or the same shape again after a
    // loss; -7 returns to the shape menu.
    if (mode == MODE_SHAPE && gameOver) {
        if ((!this.inputLocked) && (keyCode == -6)) {
            this.inputLocked = true;
            if (won) {
              shapeIndex = ((shapeIndex + 1) % 10);
            }
            redrawBackground = true;
            resetGame();
            startGame();
            return;
        }
        if ((!this.inputLocked) && (keyCode == -7)) {
            this.inputLocked = true;
            releaseImages();
            gameOver = true;
            stopMusic();
            MPMIDlet.menu = new MenuCanvas(MenuCanvas.shapeMenuId);
            Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
            return;
        }
      }
      if (((keyCode == -6) || (keyCode == -7)) && (!this.inputLocked)) {
        // -6 after a battle round means continue after a win and fight again after a loss.
        if ((keyCode == -6) && (roundOver)) {
          this.inputLocked = true;
          // opponentChar 8 is the one pickOpponent assigns once two or fewer battles remain unwon.
          // Beating it unlocks the next difficulty entry and runs the credits behind a splash
          // screen instead of another round.
          if ((opponentChar == 8) && (won)) {
            advancing = true;
            repaint();
            serviceRepaints();
            this.quitPrompt = false;
            roundOver = false;
            this.inputLocked = true;
            releaseImages();
            gameOver = true;
            dialogText = null;
            won = false;
            MenuCanvas.menuUnlocked[MenuCanvas.difficultyMenuId][(BattleScene.difficulty + 1)] = true;
            saveSettings();
            stopMusic();
            MPMIDlet.credits = new CreditsCanvas("credits", 0);
            SplashCanvas splash = new SplashCanvas(MPMIDlet.instance, MPMIDlet.credits, 3);
            Display.getDisplay(MPMIDlet.instance).setCurrent(splash);
            splash.startThread();
            return;
          }
          // A win brings a new opponent; a loss keeps the same one for the rematch.
          advancing = true;
          repaint();
          serviceRepaints();
            if (won) {
              pickOpponent();
            }
            resetGame();
            startGame();
          
        } else if (keyCode == -6) {
          // -6 on the quit prompt moves to the save prompt, and -6 on the save prompt saves and
          // leaves; otherwise -6 toggles pause.
          if (this.quitPrompt) {
            this.quitPrompt = false;
            this.savePrompt = true;
            repaint();
            serviceRepaints();
          } else if (this.savePrompt) {
            this.inputLocked = true;
            this.savePrompt = false;
            roundOver = false;
            releaseImages();
            gameOver = true;
            saveGame();
            stopMusic();
            MPMIDlet.menu = new MenuCanvas(MenuCanvas.mainMenuId);
            Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
          } else {
            togglePause();
          }
        } else if (roundOver) {
          // No Quit label is drawn after the final win, so -7 is ignored there.
          if ((opponentChar == 8) && (won)) {
            return;
          }
          // -7 after a battle round asks whether to save before leaving.
          this.savePrompt = false;
          quitSavePrompt = true;
          dialogText = "Save progress of current game up to this round?";
          repaint();
          serviceRepaints();
        } else if (this.quitPrompt) {
          this.quitPrompt = false;
          togglePause();
        } else if (this.savePrompt) {
          this.inputLocked = true;
          this.savePrompt = false;
          releaseImages();
          gameOver = true;
          stopMusic();
          MPMIDlet.menu = new MenuCanvas(MenuCanvas.mainMenuId);
          Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
        } else {
          paused = true;
          this.quitPrompt = true;
          repaint();
          serviceRepaints();
        }
      } else if (this.inputLocked) {
          return;
      } else {
          // Any other key becomes a game action in both fields. keyReleased clears only
          // pendingMove, so forcedMove keeps the last pressed action.
          engine.pendingMove = getGameAction(keyCode);
          engine.forcedMove = getGameAction(keyCode);
      }
  }
  
  /**
   * Draws a random start index. While more than two battles remain unwon, it steps forward
   * cyclically to the first index that is unwon and is not the player's own character; otherwise
   * it chooses the final opponent 8. The modulus battleCount - 1 keeps the last index out of the
   * random pick, so with a battleCount of 9 the draw covers 0 to 7.
   */
  void pickOpponent()
  {
    int i = Math.abs(engine.random.nextInt()) % (BattleScene.battleCount - 1);
    int j = 0;
    // j counts the battles not yet won.
    for (int k = 0; k < BattleScene.wonBattles.length; k++) {
        if (!BattleScene.wonBattles[k]) j++;
      }
      if (j > 2) {
        // Each step wraps with the same modulus, so the search stays inside the random range.
        while (BattleScene.wonBattles[i] || (playerChar == i)) {
          i = (i + 1) % (BattleScene.battleCount - 1);
        }
        opponentChar = i;
        try
        {
          opponentPortrait = Image.createImage("/c" + i + ".png");
        }
        catch (Exception e)
        {
        }
      }
      else {
          opponentChar = 8;
        try {
            opponentPortrait = Image.createImage("/c8.png");
          } catch (Exception e) {
          } }
  }
  
  /**
   * Only LEFT, RIGHT and DOWN releases matter. pendingMove is cleared only when it still holds the
   * released action, so releasing an old key after pressing a new one leaves the new move in
   * place.
   */
  public synchronized void keyReleased(int keyCode)
  {
      int action = getGameAction(keyCode);
      switch (action) {
        case LEFT: case RIGHT: case DOWN: 
          break;
        default: return;
      }
      if (engine.pendingMove == action) engine.pendingMove = 0;
  }
  

  // side 0, 1 or 2 animates on the player's board, any other value on the opponent's
  static void placeBlock(int frameX, int originX, int originY, int col, int row, int length, int side)
  {
    // A slide of zero cells has nothing to draw.
    if (length == 0) return;
    if ((side != 1) && (side != 2) && (side != 0)) {
      opponentSlidePending = true;
      opponentSliding = true;
      opponentSlides[opponentSlideCount][0] = frameX;
      // A start offset outside 192 to 240 clears the engine's in-range flag for that board.
      if ((frameX < 192) || (frameX > 240)) {
          engine.opponentSlideInRange = false;
        }
        // Pixel origin of the slide's top cell; for example, column 2 on a board at x 8 gives 8 +
        // 2 * 11 = 30.
        opponentSlides[opponentSlideCount][1] = (originX + col * cellSize);
        opponentSlides[opponentSlideCount][2] = (originY + row * cellSize);
        // Marks the start cell dirty so the normal cell pass redraws it later.
        engine.ghostRedrawMask[col][row] = true;
        opponentSlides[opponentSlideCount][3] = length;
        // Each new slide restarts the shared frame count, so all pending slides on a board finish
        // together.
        opponentSlideFrame = 0;
        opponentSlideCount += 1; } else {
      // tickBlocked holds the engine until paint has played the slide for three frames.
      tickBlocked = true;
      playerSliding = true;
      playerSlides[playerSlideCount][0] = frameX;
      if ((frameX < 192) || (frameX > 240)) {
          engine.playerSlideInRange = false;
        }
        playerSlides[playerSlideCount][1] = (originX + col * cellSize);
        playerSlides[playerSlideCount][2] = (originY + row * cellSize);
        engine.redrawMask[col][row] = true;
        playerSlides[playerSlideCount][3] = length;
        playerSlideFrame = 0;
      playerSlideCount += 1;
      }
  }
  
  /**
   * Draws only what changed: each section checks its dirty flag or mode, clips to its area,
   * repaints the background and overlay beneath to erase old text, then draws. Overlays such as
   * messages, dialogs and prompts come last so they sit on top.
   */
  protected void paint(Graphics g) {
      Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      g.setFont(font);
      int textHeight = font.getHeight();
      
      // A full background draw happens only on request, since it covers the whole screen.
      if (redrawBackground) {
        drawBackground(g, font);
        redrawBackground = false;
      }
      
      // Text is centred in a 55-pixel column starting at x 113, at x = 113 + (55 - width) / 2; a
      // 35-pixel string starts at 123.
      if ((redrawLevel) && ((mode == MODE_CLASSIC) || (mode == MODE_CLASSIC_TUTORIAL))) {
        String levelStr = "Level " + engine.level;
        int levelWidth = font.stringWidth(levelStr);
        g.setClip(113 + (55 - levelWidth) / 2, 68 + 2, levelWidth, textHeight);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString(levelStr, 113 + (55 - levelWidth) / 2, 68 + 2, Graphics.TOP | Graphics.LEFT);
      redrawLevel = false;
      }
      if ((redrawScore) && ((mode == MODE_CLASSIC) || (mode == MODE_CLASSIC_TUTORIAL))) {
        String scoreLabel = "Score";
        int scoreLabelW = font.stringWidth(scoreLabel);
        g.setClip(113 + (55 - scoreLabelW) / 2, 88 + 2, scoreLabelW, textHeight);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString(scoreLabel, 113 + (55 - scoreLabelW) / 2, 88 + 2, Graphics.TOP | Graphics.LEFT);
        
        String scoreValue = "" + engine.score;
        int scoreValueW = font.stringWidth(scoreValue);
        // The score value's clip spans the whole 50-pixel field, so a shorter new score also wipes
        // out the digits of a longer old one.
        g.setClip(113 + 2, 108 + 2, 50, textHeight);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString(scoreValue, 113 + (55 - scoreValueW) / 2, 108 + 2, Graphics.TOP | Graphics.LEFT);
        redrawScore = false;
      }
      if ((redrawBlocks) && ((mode == MODE_SHAPE) || (mode == MODE_SHAPE_TUTORIAL))) {
        g.setColor(0);

        String blocksStr = "Blocks";
        g.drawString(blocksStr, 113 + (55 - font.stringWidth(blocksStr)) / 2, 133 + 2, Graphics.TOP | Graphics.LEFT);
        
        String moveStr = "" + engine.moveCounter + "";
        int moveStrW = font.stringWidth(moveStr);
        
        // The clip is 10 pixels wider than the count, so leftover digits are erased when the count
        // shrinks.
        g.setClip(113 + (55 - moveStrW - 10) / 2, 148 + 2, moveStrW + 10, textHeight);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + engine.moveCounter, 113 + (55 - moveStrW) / 2, 148 + 2, Graphics.TOP | Graphics.LEFT);
      }
      // Erases the bonus area one paint after it was drawn, because the bonus section below sets
      // clearBonus.
      if (clearBonus) {
        g.setClip(115, 130, 50, 3 * textHeight);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        clearBonus = false;
      }
      if ((showBonus) && ((mode == MODE_CLASSIC) || (mode == MODE_CLASSIC_TUTORIAL) || (mode == MODE_QUEST_TUTORIAL))) {
        String bonusStr = " Bonus !!";
        int bonusW = font.stringWidth(bonusStr);
        g.setClip(113 + (55 - bonusW) / 2, 128 + 2, bonusW, textHeight);
        g.drawString(bonusStr, 113 + (55 - bonusW) / 2, 128 + 2, Graphics.TOP | Graphics.LEFT);
        
        String statusStr = engine.statusText;
        int statusW = font.stringWidth(statusStr);
        g.setClip(113 + (55 - statusW) / 2, 148 + 2, statusW, textHeight);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString(statusStr, 113 + (55 - statusW) / 2, 148 + 2, Graphics.TOP | Graphics.LEFT);
        clearBonus = true;
        showBonus = false;
        // In classic mode, bonusPause makes run add bonusDelay to the next sleep.
        if (mode == MODE_CLASSIC) bonusPause = true;
      }
      // the portrait frame shows how close each stack is to the top
      targetPlayerFrame = 0;
      // Checked outside the intro dialog in battle, and always in classic and shape. A filled row
      // 3 gives frame 60, and a filled row 1 gives 90 and ends the scan. The falling pair's own
      // cells are ignored, so a piece passing through does not count; for example, a settled cell
      // at column 4, row 1 yields 90 whatever lies in later columns.
      if (((dialogText == null) && (mode == MODE_BATTLE)) || (mode == MODE_CLASSIC) || (mode == MODE_SHAPE)) {
        for (int col = 0; col < engine.boardWidth; col++) {
          if ((engine.board[col][3] != 0) && ((engine.pieceCol1 != col) || (engine.pieceRow1 != 3)) && ((engine.pieceCol2 != col) || (engine.pieceRow2 != 3))) {
            targetPlayerFrame = 60;
          }
          if ((engine.board[col][1] != 0) && ((engine.pieceCol1 != col) || (engine.pieceRow1 != 1)) && ((engine.pieceCol2 != col) || (engine.pieceRow2 != 1))) {
            targetPlayerFrame = 90;
            break;
          }
        }
        // An exception while scanning the opponent board is dropped, which leaves the value
        // reached so far.
        try {
          targetOpponentFrame = 0;
          for (int col2 = 0; col2 < engine.boardWidth; col2++) {
            if ((engine.ghostBoard[col2][3] != 0) && ((engine.ghostCol1 != col2) || (engine.ghostRow1 != 3)) && ((engine.ghostCol2 != col2) || (engine.ghostRow2 != 3))) {
              targetOpponentFrame = 60;
            }
            if ((engine.ghostBoard[col2][1] != 0) && ((engine.ghostCol1 != col2) || (engine.ghostRow1 != 1)) && ((engine.ghostCol2 != col2) || (engine.ghostRow2 != 1))) {
                targetOpponentFrame = 90;
              break;
            }
          }
        } catch (Exception e) {}
      }
      // When redrawPortraits forces a draw, the current frames are kept, so the faces endRound
      // just set are shown rather than the computed targets.
      if ((redrawPortraits) || (playerFrame != targetPlayerFrame) || (opponentFrame != targetOpponentFrame)) {
        if (!redrawPortraits) {
            playerFrame = targetPlayerFrame;
            opponentFrame = targetOpponentFrame;
        }
        drawPortrait(g, playerPortrait, portraitX, portraitY, playerFrame);
        if ((mode == MODE_BATTLE) || (mode == MODE_BATTLE_TUTORIAL)) {
          drawPortrait(g, opponentPortrait, opponentPortraitX, portraitY, opponentFrame);
        }
        redrawPortraits = false;
      }
      // A cell is redrawn when it is marked dirty, on a full redraw, or when it holds animated
      // codes 5 to 8, which must be drawn every paint to animate.
      for (int x = 0; x < engine.boardWidth; x++)
      {
        for (int y = 0; y < engine.boardHeight; y++)
        {
          if (engine.redrawMask[x][y] || engine.needsRedraw || (engine.board[x][y] > 4 && engine.board[x][y] < 9))
          {
            drawCell(g, engine.board[x][y], x, y, true, false);
            engine.redrawMask[x][y] = false;
          }
        }
      }

      engine.needsRedraw = false;
      
      // ANIMACAO DE TRANSICAO
      if (playerSliding) {
        engine.inTransit = true;
        int i = 0;
        while (i < playerSlideCount) {
          g.setClip(playerSlides[i][1], playerSlides[i][2], cellSize, cellSize);
          g.drawImage(blocksImage, playerSlides[i][1] - playerSlides[i][0], playerSlides[i][2] - cellSize, Graphics.TOP | Graphics.LEFT);
          
          for (int j = 1; j < playerSlides[i][3]; j++) {
            g.setClip(playerSlides[i][1], playerSlides[i][2] + j * cellSize, cellSize, cellSize);
            g.drawImage(blocksImage, playerSlides[i][1] - playerSlides[i][0] % (12 * cellSize), playerSlides[i][2] + j * cellSize - cellSize * 2, Graphics.TOP | Graphics.LEFT);
          }
          g.setClip(playerSlides[i][1], playerSlides[i][2] + cellSize * playerSlides[i][3], cellSize, cellSize);
          g.drawImage(blocksImage, playerSlides[i][1] - playerSlides[i][0], playerSlides[i][2] + cellSize * playerSlides[i][3] - cellSize * 3, Graphics.TOP | Graphics.LEFT);
          
          playerSlides[i][0] += cellSize;
          i++;
        }
        playerSlideFrame += 1;
        // After three paints the slide ends, the engine is released and the slide's cells are
        // marked dirty. repaintPending makes the next updateGame repaint without ticking.
        if (playerSlideFrame == 3) {
          playerSliding = false;
          tickBlocked = false;
          engine.inTransit = false;
          repaintPending = true;
          playerSlideFrame = 0;
          for (int k = 0; k < playerSlideCount; k++) {
            // Converts the pixel position back to a board cell, for example (30 - 8) / 11 = 2; the
            // marked span covers the slide's length plus one cell.
            byte x = (byte)((playerSlides[k][1] - boardX) / cellSize);
            byte sy = (byte)((playerSlides[k][2] - boardY) / cellSize);
            for (int y = sy; y < sy + playerSlides[k][3] + 1; y++) {
              engine.redrawMask[x][y] = true;
            }
          }
          playerSlideCount = 0;
        }
      }
      
      // blinkPhase flips every paint and animFrame advances only when blinkPhase was true, giving
      // 0, 0, 1, 1, 2, 2, 0.
      if (blinkPhase) animFrame = ((animFrame + 1) % 3);
      blinkPhase = (!blinkPhase);
      // Next-piece preview sits at pixel 129, 32, or at 77, 30 in the battle modes; the second
      // piece is one cell to the right.
      if (redrawNext) {
        int i = 129;
        int j = 32;
        if ((mode == MODE_BATTLE) || (mode == MODE_BATTLE_TUTORIAL)) {
          i = 77;
          j = 30;
        }
        drawCell(g, engine.pieceTypeA, i, j, false, false);
        drawCell(g, engine.pieceTypeB, i + cellSize, j, false, false);
      }
      // Red warning text drawn over the player's board while an incoming drop is queued.
      if (engine.incomingQueued) {
        g.setClip(boardX + cellSize * 2, boardY + 3 * cellSize, 2 * cellSize, 3 * cellSize);
        g.setColor(16711680);
        g.setFont(MenuCanvas.menuFont);
        g.drawString(" ! !", boardX + cellSize * 2, boardY + 3 * cellSize, Graphics.TOP | Graphics.LEFT);
      }
      // Centred large red message such as Paused, Victory or Game Over; after a classic game over,
      // the Menu label for -6 is added.
      if (message != null) {
        g.setClip(0, 0, getWidth(), getHeight());
        font=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(font);
        g.setColor(16711680);
        g.drawString(message, 0 + (getWidth() - font.stringWidth(message)) / 2, 0 + getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        overlayDrawn = true;
        
        if ((gameOver) && (mode == MODE_CLASSIC)) {
          CreditsCanvas.drawButtonLabels(g, MenuCanvas.loadingFont, "Menu", "", getWidth(), getHeight());
        }
      }
      // Full-screen blue dialog for the battle intro and round results, with both portraits, both
      // names and the dialog text.
      if (dialogText != null) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0, 0, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Before a round both faces are neutral; after it, the frames endRound set are kept.
        if (!roundOver) {
            playerFrame = 0;
            opponentFrame = 0;
          }
        drawPortrait(g, playerPortrait, portraitX, portraitY, playerFrame);
        drawPortrait(g, opponentPortrait, opponentPortraitX, portraitY, opponentFrame);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        if (!roundOver) {
          // The round number is 10 minus the unwon battles. Two unwon gives 8, which is shown as
          // FINAL ROUND, matching pickOpponent's choice of the final opponent.
          int k = 10; int i = 0;
          while (i < BattleScene.wonBattles.length) {
            if (!BattleScene.wonBattles[i]) {
                k--;
              } i++;
          }
        
        String str = "ROUND " + k;
        if (k == 8) {
            str = "FINAL ROUND";
          }
          g.setFont(MenuCanvas.menuFont);
          g.drawString(str, (getWidth() - MenuCanvas.menuFont.stringWidth(str)) / 2, 170, Graphics.TOP | Graphics.LEFT);
        } 

        g.setFont(MenuCanvas.loadingFont);
        g.drawString("vs.", (getWidth() - MenuCanvas.loadingFont.stringWidth("vs.")) / 2, 0 + 15, Graphics.TOP | Graphics.LEFT);
        
        g.drawString(MenuCanvas.menuItems[MenuCanvas.characterMenuId][playerChar], portraitX - 5, portraitY + 35, Graphics.TOP | Graphics.LEFT);
        // An opponentChar beyond the character names falls back to a fixed name.
        try {
            g.drawString(MenuCanvas.menuItems[MenuCanvas.characterMenuId][opponentChar], getWidth() - 4, portraitY + 35, Graphics.TOP | Graphics.RIGHT);
          } catch (Exception e) {
            g.drawString("Thrasher", getWidth() - 4, portraitY + 35, Graphics.TOP | Graphics.RIGHT);
          }
          CreditsCanvas.drawDialog(g, dialogText, MenuCanvas.loadingFont, getWidth() + 8, getHeight() + 10);
          // Flags a full redraw so the board comes back once the dialog is gone.
          redrawBackground = true;
        redrawPortraits = true;
        overlayDrawn = true;
      }
      if (quitSavePrompt) {
        g.setColor(16777215);
        g.drawString("Yes", 0, getHeight() - font.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawString("No", getWidth(), getHeight() - font.getHeight(), Graphics.TOP | Graphics.RIGHT);
      }
      if ((roundOver) && (!quitSavePrompt)) {
        g.setColor(16777215);
        if (won) {
          g.drawString("Continue", 0, getHeight() - font.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else {
          g.drawString("Fight again", 0, getHeight() - font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // Quit is left out after beating the final opponent, matching keyPressed.
        if ((!won) || (opponentChar != 8)) {
          g.drawString("Quit", getWidth(), getHeight() - font.getHeight(), Graphics.TOP | Graphics.RIGHT);
        }
      }
      // Quit or save prompt; in battle mode the save question says up to this round.
      if ((this.quitPrompt) || (this.savePrompt)) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setFont(MenuCanvas.loadingFont);
        g.setColor(16777215);
        String str = "Do you want to quit to the game menu?";
        if (this.savePrompt) {
          str = "Save progress of current game?";
          if (mode == MODE_BATTLE) str = "Save progress of current game up to this round?";
        }
        CreditsCanvas.drawDialog(g, str, MenuCanvas.loadingFont, getWidth(), getHeight());
        CreditsCanvas.drawButtonLabels(g, MenuCanvas.loadingFont, "Yes", "No", getWidth(), getHeight());
        overlayDrawn = true;
      }
      // Labels for -6 and -7 after a shape round.
      if ((mode == MODE_SHAPE) && (gameOver)) {
        g.setFont(MenuCanvas.loadingFont);
        if (won) {
          CreditsCanvas.drawButtonLabels(g, MenuCanvas.loadingFont, "Next shape", "Menu", getWidth(), getHeight());
        } else {
          CreditsCanvas.drawButtonLabels(g, MenuCanvas.loadingFont, "Try again", "Menu", getWidth(), getHeight());
        }
    }
  }
  
  /**
   * Loads a random background on first use, then draws it and the mode's overlay; the shape modes
   * also get the double-framed preview box.
   */
  void drawBackground(Graphics g, Font font) {
      font.getHeight();
      if (backgroundImage == null) {
        // Math.abs of a value mod 4 gives 0 to 3, so type is 1 to 4. Type 2 is folded into 1,
        // which leaves back1, back3 or back4.
        int type = Math.abs(engine.random.nextInt() % 4) + 1;
        if (type == 2) type = 1;
        if ((type == 1) || (type == 4)) {
          highlightColor = 12312063;
        } else if (type == 2) {
          highlightColor = 12320699;
        } else if (type == 3) {
          highlightColor = 14535935;
        }
        String f = "/back" + type + ".png";
        try {
          backgroundImage = Image.createImage(f);
        } catch (Exception e) {
        }
      }
      g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      
        // Battle modes use back6.png as the overlay and the other modes use back5.png; each is
        // loaded once and kept until releaseImages.
        switch (mode) {
      case MODE_BATTLE: 
      case MODE_BATTLE_TUTORIAL: 
        if (overlayImage == null) {
            try {
                overlayImage = Image.createImage("/back6.png");
              } catch (Exception e) {
              }
          }
        g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
      case MODE_CLASSIC: 
      case MODE_SHAPE: 
      case MODE_QUEST_TUTORIAL: 
      case MODE_SHAPE_TUTORIAL: 
      case MODE_CLASSIC_TUTORIAL: 
        if (overlayImage == null) {
            try {
                overlayImage = Image.createImage("/back5.png");
              } catch (Exception e) {
              }
          }
        g.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
      default:
        break;
      }
      // Two nested rectangles frame the 50 by 65 preview box at 115, 67.
      if ((mode == MODE_SHAPE) || (mode == MODE_SHAPE_TUTORIAL)) {
        g.setColor(0);
        g.drawRect(115, 67, 50, 65);
        g.drawRect(115 + 1, 67 + 1, 50 - 2, 65 - 2);
        drawPreview(g);
      }
  }
  
  /**
   * Puts every counter, flag and board back to a fresh round for the current mode, then restores a
   * saved game if one is requested. The player portrait is chosen at random only when none is
   * loaded.
   */
  void resetGame() {
      if (playerPortrait == null) {
          playerChar = Math.abs(engine.random.nextInt() % (BattleScene.battleCount - 1));
        try
        {
          playerPortrait = Image.createImage("/c" + playerChar + ".png");
        }
        catch (Exception e)
        {
        }
      }
      if (blocksImage == null) try {
          blocksImage = Image.createImage("/blocks.png");
        } catch (Exception e) {
        }
      // Every mode uses this board origin.
      boardX = 8;
      boardY = 64;
      gameOver = false;
      paused = false;
      message = null;
      // A frame count of 2 and emptied slide lists mean no slide animation carries over.
      playerSlideFrame = 2;
      engine.pendingMatchCount = 0;
      playerSlideCount = 0;
      playerSliding = false;
      tickBlocked = false;
      engine.inTransit = false;
      engine.pieceSpawnPending = true;
      GameLogic.spawnPending = true;
      repaintPending = false;
      engine.incomingQueued = false;
      engine.garbageFalling = false;
      engine.moveCounter = 0;
      redrawPortraits = true;
      redrawLevel = true;
      redrawScore = true;
      showBonus = false;
      redrawNext = true;
      redrawBlocks = true;
      engine.needsRedraw = true;
      engine.score = 0;
      engine.lastPieceBonus = 0;
      engine.pendingScore = 0;
      engine.level = 1;
      engine.linesThisLevel = 0;
      // Resumed games take their next pieces from the record through decodeState.
      if ((!resumeTCells) && (!resumeOCells)) {
          engine.pieceTypeA = engine.nextPieceType(true);
          engine.pieceTypeB = engine.nextPieceType(true);
        }

      switch (mode) {
        case MODE_CLASSIC: 
        case MODE_QUEST_TUTORIAL: 
        case MODE_CLASSIC_TUTORIAL: 
          portraitX = 34;
          portraitY = 16;
          engine.boardWidth = 9;
          engine.boardHeight = 12;
          TetrisGame.tickPeriod = 15;
          break;
        case MODE_SHAPE: 
        case MODE_SHAPE_TUTORIAL: 
          // Shape mode picks a random target colour from 1 to 4; a restored record or the tutorial
          // may replace it.
          engine.targetType = (byte)(Math.abs(engine.random.nextInt()) % 4 + 1);
          engine.boardWidth = 9;
          engine.boardHeight = 12;
          break;
        default:
          break;
      }
      // The arrays are sized from the mode's 9 by 12 board; battle mode keeps the engine's current
      // dimensions.
      engine.board = new byte[engine.boardWidth][engine.boardHeight];
      engine.targetBoard = new byte[engine.boardWidth][engine.boardHeight];
      engine.redrawMask = new boolean[engine.boardWidth][engine.boardHeight];
      
      // OCells is decoded before loadPattern, so the restored targetType and shapeIndex pick and
      // colour the pattern.
      if (resumeOCells) {
          decodeState(readRecord("OCells"), true);
          resumeOCells = false;
        }
      if ((mode == MODE_SHAPE) || (mode == MODE_SHAPE_TUTORIAL)) loadPattern();
      
      if (resumeTCells) {
          decodeState(readRecord("TCells"), true);
          resumeTCells = false;
      } 
  }
  
  /**
   * Marks every cell of the current pattern in targetBoard with targetType and tracks the furthest
   * column and row; the shape tutorial always uses colour 3.
   */
  static void loadPattern()
  {
    if (mode == MODE_SHAPE_TUTORIAL) { engine.targetType = 3; }
      for (int k = 0; k < shapes[shapeIndex].length; k++) {
        int x = shapes[shapeIndex][k] % engine.boardHeight;
        int y = shapes[shapeIndex][k] / engine.boardHeight;
        if (shapeMaxX < x) shapeMaxX = x;
        if (shapeMaxY < y) shapeMaxY = y;
        engine.targetBoard[x][y] = engine.targetType;
      }
  }
  

  /**
   * Draws the target pattern in 5-pixel squares inside the preview box. startY moves down by
   * (boardHeight - shapeMaxY) squares: with a height of 12 and shapeMaxY 11 it becomes 60 + 5 =
   * 65, and row 11 lands at 120.
   */
  void drawPreview(Graphics g)
  {
      int blockSize = 5;
      int startX = 119;
      int startY = 60;
      startY += (engine.boardHeight - shapeMaxY) * blockSize;
      int color = 0;
      // The colour follows targetType, whose values 1 to 4 match CELL_RED, CELL_BLUE, CELL_GREEN
      // and CELL_YELLOW.
      switch (engine.targetType) {
        case 1: color = 16711680; break;
        case 2: color = 3355647; break;
        case 3: color = 40960; break;
        case 4: color = 16776960; break;
        default: break;
      }
      g.setColor(color);
      int m = 0; while (m < engine.boardWidth) {
        int j = 0;
        while (j < engine.boardHeight) {
          if (engine.targetBoard[m][j] == engine.targetType) {
              g.fillRect(startX + m * blockSize, startY + blockSize * j, blockSize, blockSize);
            }
            j++;
        }
        m++;
      }
  }
  
  /**
   * Returns a buffer sized for the named record and filled from its store. When the store cannot
   * be opened or read, it returns the zeroed buffer, with Sound defaulting to on. Names are
   * compared with ==, so callers must pass the same string literals; any other name gives null.
   */
  public static byte[] readRecord(String recordName) {
      byte[] data = null;
      int i;
      int j;
      // A cell record holds boardHeight squared cells plus 7 trailer bytes, which is 151 bytes for
      // a height of 12.
      if (recordName == "TCells") {
          data = new byte[engine.boardHeight * engine.boardHeight + 7];
        } else if (recordName == "OCells") {
          data = new byte[engine.boardHeight * engine.boardHeight + 7];
        } else if (recordName == "Menus") {
          i = 0;
          for (j = 0; j < MenuCanvas.menuItems.length; j++) {
            i+= MenuCanvas.menuItems[j].length;
            }
          data = new byte[i];
        } else if (recordName == "QChar") {
          data = new byte[2 * (engine.boardHeight * engine.boardHeight + 7) + BattleScene.battleCount * 4];
        } else if (recordName == "Sound") {
          data = new byte[1];
        }
        try {
          RecordStore store = RecordStore.openRecordStore(recordName, false);
          // Each record is read into the same buffer, so the last record overwrites earlier ones.
          i = 1; while (i <= store.getNumRecords()) {
              store.getRecord(i, data, 0);
              i++; }
          store.closeRecordStore();
          return data;
        } catch (Exception e) {}
        // Reached on any failure, including a store that does not exist yet, since it is opened
        // without creating it.
        MenuCanvas.menuLoaded = true;
        if (recordName == "Sound") data[0] = 1;
          return data;
  }

  
  /**
   * Clips to one 46 by 30 face and shifts the strip up by startImgY so that face shows. The quest
   * tutorial always shows the first face, and a won shape round shows the second.
   */
  void drawPortrait(Graphics g, Image img, int x, int y, int startImgY) {
      int w = 46;
      int h = 30;
      if (mode == MODE_QUEST_TUTORIAL) startImgY = 0;
      if ((mode == MODE_SHAPE) && (won)) startImgY = 30;
      g.setClip(x, y, w, h);
      g.drawImage(img, x, y - startImgY, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * A pending repaint uses up a whole frame without ticking, which gives one frame of pure drawing
   * after a slide ends or a round finishes. Otherwise the engine ticks unless a slide holds it,
   * and exceptions from tick are dropped.
   */
  void updateGame()
  {
    if (repaintPending)
    {
        repaint();
        serviceRepaints();
        repaintPending = false;
        return;
    } 
    try
    {
        if (!tickBlocked)
        {
           engine.tick();
        }
    }
    catch (Exception e) {}
  }
  
  /**
   * With boardCell and not opponentCell, x and y are player-board cells. With opponentCell they are opponent-board
   * cells. With neither they are pixel positions, as used for the next-piece preview.
   */
  void drawCell(Graphics g, int color, int x, int y, boolean boardCell, boolean opponentCell) {
      int cellX;
      int cellY;
      int cellIndex = 0;
      if ((boardCell) && (!opponentCell)) {
          // In battle mode, animated player cells are skipped on paints where blinkPhase is false,
          // unless garbage is falling or a full redraw is due, and subject to a check against the
          // falling pair's columns and rows.
          if ((color > 4) && (color < 9) && (!blinkPhase) && (((x != engine.pieceCol1) && (y != engine.pieceRow1)) || ((x != engine.pieceCol2) && (y != engine.pieceRow2))) && (!engine.garbageFalling) && (mode == MODE_BATTLE) && (!engine.needsRedraw)) {
              return;
        }
          
        cellX = boardX + cellSize * x;
        cellY = boardY + cellSize * y;
        } else {
            cellX = x;
            cellY = y;
        }
      // Opponent cells use the opponent origin and skip animated cells on the other blink phase,
      // under similar conditions.
      if (opponentCell) {
          if ((color > 4) && (color < 9) && blinkPhase && (((x != engine.ghostCol1) && (y != engine.ghostRow1)) || ((x != engine.ghostCol2) && (y != engine.ghostRow2))) && (!engine.incomingLocked) && (engine.tickCounter != 0) && (mode == MODE_BATTLE) && (!engine.ghostChanged)) {
              return;
          }
          cellX = opponentBoardX + cellSize * x;
          cellY = opponentBoardY + cellSize * y;
      }
      // Clipping to one tile and painting the background first erases whatever the tile showed
      // before.
      g.setClip(cellX, cellY, cellSize, cellSize);
      g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // cellIndex is the tile's x offset in blocks.png, and drawing the image shifted left by it
      // shows that tile inside the clip. For example, code 2 gives 9 * 11 = 99, and code 6 with
      // animFrame 2 gives 6 * 11 + 22 = 88.
      switch (color) {
      // Empty cells stay as background, except target cells in shape mode, which get
      // highlightColor.
      case 0: 
          if (((boardCell) && (mode == MODE_SHAPE)) || (mode == MODE_SHAPE_TUTORIAL)) {
              if (engine.targetBoard[x][y] == engine.targetType) {
                  g.setColor(highlightColor);
                  g.fillRect(cellX, cellY, cellSize, cellSize);
              } 
          }
          return;
      case 9: 
          cellIndex = 0;
          break;
      case 1: 
          cellIndex = 4 * cellSize;
          break;
      case 11: 
          cellIndex = 5 * cellSize;
          break;
      case 2: 
          cellIndex = 9 * cellSize;
          break;
      case 13: 
          cellIndex = 10 * cellSize;
          break;
      case 3: 
          cellIndex = 14 * cellSize;
          break;
      case 12: 
          cellIndex = 15 * cellSize;
          break;
      case 4: 
          cellIndex = 19 * cellSize;
          break;
      case 14: 
          cellIndex = 20 * cellSize;
          break;
      case 5: 
          cellIndex = cellSize + cellSize * animFrame;
          break;
      case 6: 
          cellIndex = 6 * cellSize + cellSize * animFrame;
          break;
      case 7: 
          cellIndex = 11 * cellSize + cellSize * animFrame;
          break;
      case 8: 
          cellIndex = 16 * cellSize + cellSize * animFrame;
          break;
      // Unknown codes keep offset 0, the stone tile.
      default: 
          break;
      }

      g.drawImage(blocksImage, cellX - cellIndex, cellY, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Acts on every cell where board and target disagree about the target colour: either a target
   * cell without that colour, or that colour outside the pattern. The cells above shift down one
   * row, which deletes that cell, and row 0 is cleared. Each coloured non-stone cell above then
   * runs slideAndMerge, unless the removed cell was in the bottom row. Example: with targetType 3,
   * a colour 1 at target cell (2, 8) moves rows 0 to 7 of column 2 down to rows 1 to 8.
   */
  static void settleCells() {
      int col = 0;
      while (col < engine.boardWidth) {
          int row = 0;
          while (row < engine.boardHeight) {
              if (engine.targetBoard[col][row] == engine.targetType
                      && engine.board[col][row] != engine.targetType) {
                  int k = row;
                  while (k > 0) {
                      engine.board[col][k] = engine.board[col][(k - 1)];
                    k--;
                    }
                    engine.board[col][0] = 0;
                    if (row + 1 < engine.boardHeight) {
                      k = row;
                      while (k > 0) {
                          if ((engine.board[col][k] != 0) && (engine.board[col][k] != 9))
                              engine.slideAndMerge(0, (byte)col, (byte)k, false, true);
                      k--;
                      }
                  }
              } else if ((engine.board[col][row] == engine.targetType)
                      && (engine.targetBoard[col][row] != engine.targetType)) {
                  int k = row;
                  while (k > 0) {
                      engine.board[col][k] = engine.board[col][(k - 1)];
                    k--;
                    }
                    engine.board[col][0] = 0;
                    if (row + 1 < engine.boardHeight) {
                      k = row;
                      while (k > 0) {
                          if ((engine.board[col][k] != 0) && (engine.board[col][k] != 9))
                              engine.slideAndMerge(0, (byte)col, (byte)k, false, true);
                      k--;
                      }
                  }
              }
            row++;
        }
      col++;
    }
      // Any cell may have moved, so a full redraw is requested.
      engine.needsRedraw = true;
  }
  
  // clears the topmost stone cell, count times
  static void shiftColumns(int count, byte[][] cells)
  {
    // Each pass finds the stone with the smallest row, with the lowest column winning ties, clears
    // it and marks it dirty; when no stones are left, a pass changes nothing.
    int n = 0;
    while (n < count)
    {
      int topRow = engine.boardHeight;
      int topCol = 0;
      for (int col = 0; col < engine.boardWidth; col++) {
          for (int row = 0; row < engine.boardHeight; row++) {
              if ((cells[col][row] == 9) && (topRow > row)) {
                  topRow = row;
                  topCol = col;
                }
            }
          }
      if (topRow < engine.boardHeight) {
          cells[topCol][topRow] = 0;
          engine.redrawMask[topCol][topRow] = true;
          try
          {
              // ghostRedrawMask is marked too, and a failure there is ignored.
              engine.ghostRedrawMask[topCol][topRow] = true;
          }
          catch (Exception e) {}
        }
      n++;
    }
  }
  
  /**
   * Sleeps the calling thread; an interrupt just ends the sleep early.
   */
  static void delay(long ms)
  {
    try {
      Thread.sleep(ms);
    } catch (Exception e) {
    }
  }
  
  /**
   * Called when the canvas leaves the screen. Music stops only while MPMIDlet.menu is null, as the
   * constructor leaves it, and play in modes 21 to 23 is paused if it is not already.
   */
  protected void hideNotify() {
      if (MPMIDlet.menu == null) stopMusic();
      if ((mode > 20) && (mode < 24) && (!paused)) {
        togglePause();
      }
  }
  
  /**
   * Preloads the background, blocks and overlay images while a menu is on screen, setting its
   * loadPercent to 0, 20, 40 and 60 as it goes. If the current screen is not a MenuCanvas, the
   * cast fails, menu stays null and no progress is drawn. A failed image load stops the loads
   * after it.
   */
  public static void loadImages(int targetMode) {
      MenuCanvas menu;
      try {
          menu = (MenuCanvas)Display.getDisplay(MPMIDlet.instance).getCurrent();
      } catch (Exception e) {
          menu = null;
      }
      if (menu != null) {
          MenuCanvas.loadPercent = 0;
          menu.repaint();
          menu.serviceRepaints();
      }
      try {
          int i = Math.abs(engine.random.nextInt() % 4) + 1;
          // Here type 2 is folded into 3, so back1, back3 or back4 is used.
          if (i == 2) i = 3;
          if ((i == 1) || (i == 4)) {
              highlightColor = 12312063;
          } else if (i == 2) {
              highlightColor = 11206570;
          } else if (i == 3) {
              highlightColor = 14535935;
          }
          String str = "/back" + i + ".png";
          
          backgroundImage = Image.createImage(str);
          if (menu != null) {
              MenuCanvas.loadPercent = 20;
              menu.repaint();
              menu.serviceRepaints();
          }
          blocksImage = Image.createImage("/blocks.png");
          if (menu != null) {
              MenuCanvas.loadPercent = 40;
              menu.repaint();
              menu.serviceRepaints();
          }

          // The overlay follows the mode about to start.
          str = "/back5.png";
          if ((targetMode == MODE_BATTLE) || (targetMode == MODE_BATTLE_TUTORIAL)) {
              str = "/back6.png";
          }
          overlayImage = Image.createImage(str);
          if (menu != null) {
              MenuCanvas.loadPercent = 60;
              menu.repaint();
              menu.serviceRepaints();
          }
      }
      catch (Exception e) {}
  }
  
  /**
   * Drops the shared images so the next screen reloads them; the player portrait is kept.
   */
  public static void releaseImages()
  {
    blocksImage = null;
    opponentPortrait = null;
    overlayImage = null;
    backgroundImage = null;
  }
  
  /**
   * Ends the current round. A classic game saves its score, and the result sets the portrait
   * faces. A battle win marks the opponent beaten and shows the win dialog; a shape win unlocks
   * the next shape. All slide state is cleared, and repaintPending makes the next frame repaint
   * the final board.
   */
  public static void endRound(boolean newBool)
  {
    gameOver = true;
    if (mode == MODE_CLASSIC) {
        saveScore(engine.score);
        MenuCanvas.menuUnlocked[MenuCanvas.classicMenuId][1] = true;
        saveSettings();
    }
    won = newBool;
    // A win shows face 30 for the player and 90 for the opponent; a loss swaps them.
    if (newBool) {
        playerFrame = 30;
        opponentFrame = 90;
        redrawPortraits = true;
        if (mode == MODE_BATTLE) {
          roundOver = true;
          dialogText = winText;
          BattleScene.wonBattles[opponentChar] = true;
        }
        else if (mode == MODE_SHAPE)
        {
          // Unlocks the menu entry after the current shape and saves it at once.
          MenuCanvas.menuUnlocked[MenuCanvas.shapeMenuId][(shapeIndex + 1)] = true;
          saveSettings();
          message = "Victory";
          playMusic(winMusic, 1, 250);
          playerFrame = 30;
          
          // Short pause on the calling thread before the portraits are redrawn.
          delay(600L);
          redrawPortraits = true;
        }
        else
        {
          message = "You won";
        }
      }
      else {
        opponentFrame = 30;
        playerFrame = 90;
        redrawPortraits = true;
        if (mode == MODE_BATTLE) {
          roundOver = true;
          dialogText = loseText;
        }
        else if (mode == MODE_SHAPE)
        {
          message = "Game Over";
          playMusic(loseMusic, 1, 250);
        }
        else
        {
          message = "Game Over";
          playMusic(loseMusic, 1, 250);
        }
      }
      // Stopping every slide and unblocking ticks keeps any animation from carrying into the next
      // round.
      playerSlideFrame = 2;
      opponentSlideFrame = 2;
      opponentSliding = false;
      playerSliding = false;
      tickBlocked = false;
      opponentSlidePending = false;
      engine.inTransit = false;
      GameLogic.moveDone = false;
      engine.needsRedraw = true;
      engine.ghostChanged = true;
      repaintPending = true;
  }
  
  /**
   * While the battle intro dialog is up, the loop repaints every 50 ms for introTicks frames;
   * otherwise it ticks, paints and sleeps out the rest of frameDelay. When gameOver or paused ends
   * the loop, battle mode plays the result tune, and any set open flag switches to its screen.
   */
  public void run()
  {
      while((!gameOver) && (!paused)) {
          try {
          // 30 intro frames of 50 ms last about 1.5 seconds; the begin tune starts on the third
          // frame.
          if ((dialogText != null) && (introTicks > 0)) {
              repaint();
              serviceRepaints();
              Thread.sleep(50L);
              if (introTicks == 28) {
                  playMusic(beginMusic, 1, 250);
                }
                introTicks-=1;
            } else {
              // Leaving the intro stops its tune and clears the dialog before normal frames begin.
              stopMusic();
              dialogText = null;
              introTicks = 30;
              long l1 = System.currentTimeMillis();
              updateGame();
              repaint();
              serviceRepaints();
              long l2 = System.currentTimeMillis();
              
              // Sleep time is the frame period minus the time spent: with 80 ms and 30 ms of work
              // it sleeps 50 ms, or 1050 ms when a bonus pause is due.
              l1 = frameDelay + l1 - l2;
              if (bonusPause) {
                l1 += bonusDelay;
                bonusPause = false;
              }
              if (l1 > 0L) Thread.sleep(l1);
            }
        }
          catch (Exception e) {}
        }
      // Battle result music is played here, after the loop, rather than in endRound.
      if ((mode == MODE_BATTLE) && (gameOver)) { 
          if (won) {
              playMusic(winMusic, 1, 250);
            }   else {
                playMusic(loseMusic, 1, 250);
            }
        }
      if (openLevels) {
          releaseImages();
        MPMIDlet.game = new LevelScreen(MODE_QUEST_TUTORIAL);
          Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.game);
          // Starts the level screen at stage (stageCount - 1) * 2 and empties the old board.
          LevelSetup.stage = ((LevelSetup.stageCount - 1) * 2);
        
        openLevels = false;
          int i = 0;while (i < engine.boardWidth) {
            int j = 0;
            while (j < engine.boardHeight) {
              engine.board[i][j] = 0;
              j++;
            }
            i++;
          }
        openHelp = false;
      } else if (openClassic) {
          MenuCanvas.menuUnlocked[MenuCanvas.classicMenuId][0] = true;
          saveSettings();
          releaseImages();
        MPMIDlet.game = new GameScreen(MODE_CLASSIC);
          Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.game);
          openLevels = false;
          openHelp = false;
        openClassic = false;
      } else if (openHelp) {
          releaseImages();
        MPMIDlet.game = new HelpScreen();
          Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.game);
          openLevels = false;
          openHelp = false;
      } else if (openBattle) {
          MenuCanvas.menuUnlocked[MenuCanvas.difficultyMenuId][0] = true;
          saveSettings();
          releaseImages();
        MPMIDlet.game = new BattleScene(MODE_BATTLE);
          // The new battle scene is reset before its splash screen is shown.
          BattleScene.wonBattlesStale = true;
          MPMIDlet.game.resetGame();
        SplashCanvas splash = new SplashCanvas(MPMIDlet.instance, MPMIDlet.game, 2);
          Display.getDisplay(MPMIDlet.instance).setCurrent(splash);
        openBattle = false;
      } else if (openShape) {
          MenuCanvas.menuUnlocked[MenuCanvas.shapeMenuId][0] = true;
          saveSettings();
          releaseImages();
        MPMIDlet.game = new GameScreen(MODE_SHAPE);
          Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.game);
          openShape = false;
      } else if (openBattleMenu) {
          releaseImages();
        MPMIDlet.menu = new MenuCanvas(MenuCanvas.difficultyMenuId);
          Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
        openBattleMenu = false;
      } else if (openControls) {
          releaseImages();
          Display.getDisplay(MPMIDlet.instance).setCurrent(new CreditsCanvas(MenuCanvas.controlsText, 0));
          openControls = false;
      } else if (openShapeMenu) {
          releaseImages();
        MPMIDlet.menu = new MenuCanvas(MenuCanvas.shapeMenuId);
          Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
        openShapeMenu = false;
      } else if (openClassicMenu) {
          releaseImages();
        MPMIDlet.menu = new MenuCanvas(MenuCanvas.classicMenuId);
          Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.menu);
        openClassicMenu = false;
      }
  }

  /**
   * Keeps a top-five list: a score above the lowest one replaces it and bubbles up. For example,
   * 50, 40, 30, 20, 10 with 35 becomes 50, 40, 35, 30, 20.
   */
  public static void saveScore(int score)
  {
    int[] scores = loadScores();
    int j = 4;
    if (score > scores[4]) {
        scores[4] = score;
        // j stops at 1, so the comparison never reaches index -1.
        while (scores[j] > scores[(j - 1)]) {
            int swap = scores[j];
            scores[j] = scores[(j - 1)];
            scores[(j - 1)] = swap;
          j--;if (j < 1) break;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("MPHS", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 5; i++) out.writeInt(scores[i]);
            out.flush();
            byte[] data = bytes.toByteArray();
            // A new 20-byte record is added each time; loadScores keeps the last record it reads.
            store.addRecord(data, 0, data.length);
            bytes.reset();
            bytes.close();
            out.close();
            store.closeRecordStore();
          }
          catch (Exception e) {} } }
  /**
   * Reads each record of the score store into a 100-byte buffer and parses five ints from it; the
   * stream wraps that buffer, so reset rereads the new contents. The last record wins, and with no
   * records or on failure all five scores are 0.
   */
  public static int[] loadScores() { byte[] data = new byte[100];
    int[] scores = new int[5];
    try
    {
      RecordStore store = RecordStore.openRecordStore("MPHS", true);
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      int i = 1; while (i <= store.getNumRecords()) {
          store.getRecord(i, data, 0);
          int j = 0; while (j < 5) {
          scores[j] = in.readInt();
            j++;
          }
          bytes.reset();
          i++; }
          bytes.close();
          in.close();
          store.closeRecordStore();
          return scores;
    }
    catch (Exception e) {}
    return scores;
  }
  
  /**
   * Five scores, each followed by a backslash, for example 50\40\35\30\20\.
   */
  public static String scoreString() { String str = "";
    int[] scores = loadScores();
    int j = 0; while (j < 5) { str = str + scores[j] + "\\"; j++; }
    return str;
  }
  
  /**
   * Failures, such as a missing store, are ignored.
   */
  public static void deleteSaveRecord(String recordName) {
    try {
        RecordStore.deleteRecordStore(recordName);
      } catch (Exception e) {
      }
  }
  
  /**
   * Writes the menu unlocks and the sound setting, each as record 1 of its own store. setRecord
   * fails while record 1 does not exist yet, and the record is then added instead.
   */
  public static void saveSettings() {
      try {
          recordStore = RecordStore.openRecordStore("Menus", true);
          byte[] menuIdx = MenuCanvas.encodeUnlocks();
          try
          {
              recordStore.setRecord(1, menuIdx, 0, menuIdx.length);
          }
          catch (Exception e)
          {
              recordStore.addRecord(menuIdx, 0, menuIdx.length);
          }
          recordStore.closeRecordStore();
      }
      catch (Exception e)
      {
      }
      try {
          recordStore = RecordStore.openRecordStore("Sound", true);
          byte[] soundData = { 1 };
          // Sound is stored as 1 for on and 0 for off.
          if (!soundOn) soundData[0] = 0;
          try
          {
              recordStore.setRecord(1, soundData, 0, soundData.length);
          }
          catch (Exception e)
          {
              recordStore.addRecord(soundData, 0, soundData.length);
          }
          recordStore.closeRecordStore();
      }
      catch (Exception e)
      {
      }
  }

  /**
   * Saves the current game as one record in a store per mode, deleting the old store first so the
   * new record is the only one. Battle stores the player's board, the opponent's board and the
   * battle wins; classic and shape store the player's board only. Each save unlocks a menu entry,
   * and settings are written again at the end.
   */
  public static void saveGame()
  {
    switch (mode) {
    case MODE_BATTLE: 
      try {
        deleteSaveRecord("QChar");
        recordStore = RecordStore.openRecordStore("QChar", true);
        
        byte[] wins = BattleScene.serializeWins();
        byte[] ownState = encodeState(true);
        byte[] opponentState = encodeState(false);
        // Both board states have the same length, so the opponent's state starts at
        // ownState.length and the wins start at twice that.
        byte[] record = new byte[2 * ownState.length + wins.length];
        System.arraycopy(ownState, 0, record, 0, ownState.length);
        System.arraycopy(opponentState, 0, record, ownState.length, opponentState.length);
        System.arraycopy(wins, 0, record, 2 * ownState.length, wins.length);
        recordStore.addRecord(record, 0, record.length);
        recordStore.closeRecordStore();
        MenuCanvas.menuUnlocked[MenuCanvas.difficultyMenuId][4] = true;
        saveSettings();
      }
      catch (Exception e) {}
      break;
    case MODE_CLASSIC: 
      try
      {
        deleteSaveRecord("TCells");
        recordStore = RecordStore.openRecordStore("TCells", true);
        byte[] record = encodeState(true);
        recordStore.addRecord(record, 0, record.length);
        recordStore.closeRecordStore();
        MenuCanvas.menuUnlocked[MenuCanvas.classicMenuId][3] = true;
        saveSettings();
      }
      catch (Exception e) {}
      break;
    case MODE_SHAPE: 
      try {
        deleteSaveRecord("OCells");
        recordStore = RecordStore.openRecordStore("OCells", true);
        byte[] record = encodeState(true);
        recordStore.addRecord(record, 0, record.length);
        recordStore.closeRecordStore();
        MenuCanvas.menuUnlocked[MenuCanvas.shapeMenuId][11] = true;
        saveSettings();
      }
      catch (Exception e) {}
      break;
    default:
      break;
    }
    saveSettings();
  }
  
  // cells row by row, then portrait, target type, shape, level or difficulty, score and block count
  static byte[] encodeState(boolean own)
  {
    // With 9 columns in a 12-wide row, the last three slots of each row stay 0; the whole record
    // is 151 bytes.
    byte[] data = new byte[engine.boardHeight * engine.boardHeight + 7];
    byte[][] cells;
    byte portrait;
    // This writes into the live board: the falling pair is moved into row 0 and cleared from its
    // place, so in the shown callers saving comes just before leaving the game.
    if (own) {
      cells = engine.board;
      // next and falling pieces are kept in top-row cells
      cells[0][0] = engine.pieceTypeA;
      cells[1][0] = engine.pieceTypeB;
      cells[3][0] = cells[engine.pieceCol1][engine.pieceRow1];
      cells[4][0] = cells[engine.pieceCol2][engine.pieceRow2];
      cells[engine.pieceCol1][engine.pieceRow1] = 0;
      cells[engine.pieceCol2][engine.pieceRow2] = 0;
      portrait = (byte)playerChar; } else {
      cells = engine.ghostBoard;
      cells[0][0] = GameLogic.pieceA;
      cells[1][0] = GameLogic.pieceB;
      cells[3][0] = cells[engine.ghostCol1][engine.ghostRow1];
      cells[4][0] = cells[engine.ghostCol2][engine.ghostRow2];
      cells[engine.ghostCol1][engine.ghostRow1] = 0;
      cells[engine.ghostCol2][engine.ghostRow2] = 0;
      portrait = (byte)opponentChar;
    }
    int col = 0;
    while (col < engine.boardWidth) {
        int row = 0;
        while (row < engine.boardHeight) {
            data[(row * engine.boardHeight + col)] = cells[col][row];
            row++;
        }
      col++;
    }
    data[(engine.boardHeight * engine.boardHeight)] = portrait;
    data[(engine.boardHeight * engine.boardHeight + 1)] = engine.targetType;
    data[(engine.boardHeight * engine.boardHeight + 2)] = (byte)shapeIndex;
    if (own) {
        data[(engine.boardHeight * engine.boardHeight + 3)] = (byte)engine.level;
    }
    else {
        data[(engine.boardHeight * engine.boardHeight + 3)] = (byte)BattleScene.difficulty;
    }
    // The score is split into hundreds and remainder; for example, 1234 becomes 12 and 34.
    data[(engine.boardHeight * engine.boardHeight + 4)] = (byte)(engine.score / 100);
    data[(engine.boardHeight * engine.boardHeight + 5)] = (byte)(engine.score % 100);
    // moveCounter is stored as one byte; decodeState subtracts 1 when reading it back.
    data[(engine.boardHeight * engine.boardHeight + 6)] = (byte)engine.moveCounter;
    return data;
  }
  
  /**
   * Rebuilds a board from a record. Cells go into a new array, with columns past boardWidth
   * skipped. Outside battle mode that array replaces the engine's board and the row-0 slots are
   * unpacked into pieces; in battle mode the freshly allocated board stays empty here. The trailer
   * restores the portrait, plus score, level, target, shape and move count for the player, or
   * difficulty for the opponent.
   */
  static void decodeState(byte[] data, boolean own) {
      byte[][] cells = new byte[engine.boardWidth][engine.boardHeight];
      if (own) { engine.board = new byte[engine.boardWidth][engine.boardHeight]; }
      else { engine.ghostBoard = new byte[engine.boardWidth][engine.boardHeight]; }
      int i = 0; while (i < data.length - 7) {
          int row = i / engine.boardHeight;
          // For example, i 26 with a height of 12 is row 2, column 2.
          int col = i % engine.boardHeight;
          if (col < engine.boardWidth) cells[col][row] = data[i];
          i++;
      }
      if (own) {
          if (mode != MODE_BATTLE) {
              engine.board = cells;
              engine.pieceQueue.removeAllElements();
              engine.selfQueueIndex = 0;
              engine.opponentQueueIndex = 0;
              // The values saved from pieceTypeA and pieceTypeB go into the cleared queue, and the
              // saved falling-pair cells from [3][0] and [4][0] become pieceTypeA and pieceTypeB.
              engine.pieceQueue.addElement(new Byte(engine.board[0][0]));
              engine.board[0][0] = 0;
              engine.pieceQueue.addElement(new Byte(engine.board[1][0]));
              engine.board[1][0] = 0;
              
              engine.pieceTypeA = engine.board[3][0];
              engine.board[3][0] = 0;
              engine.pieceTypeB = engine.board[4][0];
              engine.board[4][0] = 0;
          }
          playerChar = data[(data.length - 7)];
          try {
              playerPortrait = Image.createImage("/c" + playerChar + ".png");
          } catch (Exception e) {
          }
          engine.moveCounter = (data[(data.length - 1)] - 1);
          // Reverses encodeState's split: 12 and 34 give 1234.
          engine.score = (data[(data.length - 3)] * 100 + data[(data.length - 2)]);
          engine.level = data[(data.length - 4)];
          engine.targetType = data[(data.length - 6)];
          shapeIndex = data[(data.length - 5)];
      } else {
          if (mode != MODE_BATTLE) {
              engine.ghostBoard = cells;
              // The opponent's pieces are appended to the queue without clearing it first.
              engine.pieceQueue.addElement(new Byte(engine.ghostBoard[0][0]));
              engine.ghostBoard[0][0] = 0;
              engine.pieceQueue.addElement(new Byte(engine.ghostBoard[1][0]));
              engine.ghostBoard[1][0] = 0;
              GameLogic.pieceA = engine.ghostBoard[3][0];
              engine.ghostBoard[3][0] = 0;
              GameLogic.pieceB = engine.ghostBoard[4][0];
              engine.ghostBoard[4][0] = 0;
          }
          BattleScene.difficulty = data[(data.length - 4)];
          opponentChar = data[(data.length - 7)];
          try {
              opponentPortrait = Image.createImage("/c" + opponentChar + ".png");
          } catch (Exception e) {
          }
        }
    }
  
  /**
   * Probes for the media API by class name. If it is found, sound is enabled and main menu entry 4
   * is unlocked; otherwise every music call returns at once.
   */
  public static void initSound() {
      try {
          Class.forName("javax.microedition.media.Manager");
          mediaSupported = true;
          soundOn = true;
          MenuCanvas.menuUnlocked[MenuCanvas.mainMenuId][4] = true;
        } catch (Exception e) {
          mediaSupported = false;
        }
    }
  
  /**
   * Does nothing while media is unsupported or sound is off. Otherwise it opens the resource as
   * MIDI, prepares it and starts it with the given loop count; errors are dropped.
   */
  public static void playMusic(String path, int loopCount, int volume) {
      if ((!mediaSupported) || (!soundOn)) return;
      try {
          player = Manager.createPlayer(new Object().getClass().getResourceAsStream(path), "audio/midi");
          player.realize();
          player.prefetch();
          player.setLoopCount(loopCount);
          player.start();
      }
      catch (Exception e) {}
  }
  
  /**
   * Stops and frees the current player; the player reference itself is kept.
   */
  public static void stopMusic() {
      if ((!mediaSupported) || (player == null)) return;
      try {
          player.stop();
          player.deallocate();
      }
      catch (Exception e) {}
  }
  
  public static final boolean isMusicPlaying() {
      if (mediaSupported) try {
          // 400 is Player.STARTED, so only a running tune counts.
          if ((player != null) && (player.getState() == 400)) {
            return true;
          }
          return false;
      } catch (Exception e) {

          return false; }
      return false;
  }
}
