/*
 * Runs the two-player falling-block battle screen: each frame it ticks the game logic and the
 * shared board state, then repaints only the player's changed cells and the opponent's
 * column-slide animation. resetGame sets up a round: it clears every shared flag, fixes the board
 * layout, picks an opponent and their dialogue, and either builds fresh boards or restores two
 * saved board states plus the win flags. The count of battles already won, together with the
 * difficulty, sets how fast the opponent ticks. The win flags are written as one boolean byte each
 * by serializeWins and read back by loadWins.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene extends GameScreen
{
    public BattleScene(int screenId)
    {
        super(screenId);
    }

    void updateGame()
    {
        // A pending repaint takes the whole frame; serviceRepaints blocks until paint has run, so
        // the flag is cleared only after the frame is actually drawn, and no logic tick runs in
        // that frame.
        if (GameScreen.repaintPending)
	    {
	        repaint();
	        serviceRepaints();
	        GameScreen.repaintPending = false;
	    }
        else
        {
	        try
	        {
	            // tickBlocked stops the logic tick, and a pending opponent slide stops the board
	            // update, so the board holds still while the slide animation plays. Any exception
	            // is swallowed so that one bad frame does not end the game loop.
	            if (!GameScreen.tickBlocked)
	            {
	                GameLogic.tick();
	            }
	            if (!GameScreen.opponentSlidePending)
	            {
	                boardState.update();
	            }
	        }
            catch (Exception ex)
            {
            }
	    }
    }

    protected void paint(Graphics graphics)
    {
        // An advancing frame draws nothing; it only clears the flag, so the next paint draws
        // normally.
        if (GameScreen.advancing)
        {
            GameScreen.advancing = false;
        } else
        {
            super.paint(graphics);
            if (!GameScreen.overlayDrawn)
            {
                for (int col = 0; col < GameLogic.boardWidth; col++)
                {
                    for (int row = 0; row < GameLogic.boardHeight; row++)
                    {
                        // A cell is redrawn if it is marked dirty, if the whole ghost board
                        // changed, or if its value is 5 to 8, which are redrawn on every frame.
                        // Each cell drawn has its dirty mark cleared.
                        if ((TetrisGame.ghostRedrawMask[col][row]) || (TetrisGame.ghostChanged) || ((TetrisGame.ghostBoard[col][row] > 4) && (TetrisGame.ghostBoard[col][row] < 9)))
                        {
                            drawCell(graphics, TetrisGame.ghostBoard[col][row], col, row, true, true);
                            TetrisGame.ghostRedrawMask[col][row] = false;
                        }
                    }
                }
                GameLogic.ghostChanged = false;
                if (GameScreen.opponentSliding)
                {
                    // Each slide entry holds the current strip offset, screen x, screen y and
                    // length in cells. The top cell shows row 1 of blocksImage, the middle cells
                    // row 2 and the bottom cell row 3. The image is shifted left by the offset, so
                    // with a cellSize of 10 an offset of 20 shows strip column 2.
                    GameLogic.moveDone = true;
                    for (int i = 0; i < GameScreen.opponentSlideCount; i++)
                    {
                        graphics.setClip(GameScreen.opponentSlides[i][1], GameScreen.opponentSlides[i][2], GameScreen.cellSize, GameScreen.cellSize);
                        graphics.drawImage(GameScreen.blocksImage, GameScreen.opponentSlides[i][1] - GameScreen.opponentSlides[i][0], GameScreen.opponentSlides[i][2] - GameScreen.cellSize, Graphics.TOP | Graphics.LEFT);
                        for (int y = 1; y < GameScreen.opponentSlides[i][3]; y++)
                        {
                            graphics.setClip(GameScreen.opponentSlides[i][1], GameScreen.opponentSlides[i][2] + y * GameScreen.cellSize, GameScreen.cellSize, GameScreen.cellSize);
                            // Only the middle cells wrap the offset at 12 cells of the strip.
                            graphics.drawImage(GameScreen.blocksImage, GameScreen.opponentSlides[i][1] - GameScreen.opponentSlides[i][0] % (12 * GameScreen.cellSize), GameScreen.opponentSlides[i][2] + y * GameScreen.cellSize - GameScreen.cellSize * 2, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.setClip(GameScreen.opponentSlides[i][1], GameScreen.opponentSlides[i][2] + GameScreen.cellSize * GameScreen.opponentSlides[i][3], GameScreen.cellSize, GameScreen.cellSize);
                        graphics.drawImage(GameScreen.blocksImage, GameScreen.opponentSlides[i][1] - GameScreen.opponentSlides[i][0], GameScreen.opponentSlides[i][2] + GameScreen.cellSize * GameScreen.opponentSlides[i][3] - GameScreen.cellSize * 3, Graphics.TOP | Graphics.LEFT);
                        // Moving the offset one cell per frame steps the strip to its next column
                        // on the next paint.
                        GameScreen.opponentSlides[i][0] += GameScreen.cellSize;
                    }
                    GameScreen.opponentSlideFrame++;
                    // After three frames the slide ends. Every cell it covered is marked dirty so
                    // that the normal cell pass paints over the animation.
                    if (GameScreen.opponentSlideFrame == 3)
                    {
                        GameScreen.opponentSliding = false;
                        GameLogic.moveDone = false;
                        GameScreen.opponentSlidePending = false;
                        GameScreen.opponentSlideFrame = 0;
                        for (int i = 0; i < GameScreen.opponentSlideCount; i++)
                        {
                            // The screen position is turned back into board indices, so x =
                            // opponentBoardX + 2 * cellSize gives column 2. Rows b through b +
                            // length are marked, which is the top, middle and bottom cells
                            // together.
                            byte a = (byte)((GameScreen.opponentSlides[i][1] - GameScreen.opponentBoardX) / GameScreen.cellSize);
                            byte b = (byte)((GameScreen.opponentSlides[i][2] - GameScreen.opponentBoardY) / GameScreen.cellSize);

                            for (int y = b; y < b + GameScreen.opponentSlides[i][3] + 1; y++)
                            {
                                GameLogic.ghostRedrawMask[a][y] = true;
                            }
                        }
                        GameScreen.opponentSlideCount = 0;
                    }
                }
                if (alertShown)
                {
                    alertShown = false;
                }
                if (TetrisGame.outgoingActive)
                {
                    // The red warning is clipped to a box two cells wide and three cells high,
                    // placed at column 2, row 3 of the opponent board.
                    graphics.setClip(GameScreen.opponentBoardX + GameScreen.cellSize * 2, GameScreen.opponentBoardY + 3 * GameScreen.cellSize, 2 * GameScreen.cellSize, 3 * GameScreen.cellSize);
                    graphics.setColor(0XFF0000);
                    graphics.setFont(MenuCanvas.menuFont);
                    graphics.drawString(" ! !", GameScreen.opponentBoardX + GameScreen.cellSize * 2, GameScreen.opponentBoardY + 3 * GameScreen.cellSize, Graphics.TOP | Graphics.LEFT);
                }
            }
            // overlayDrawn suppresses the board overlay for only one frame, because it is reset
            // after every non-advancing paint.
            GameScreen.overlayDrawn = false;
        }
    }
    /**
     * Holds three lines per opponent, in this order: intro, win text, lose text. resetGame reads
     * them at index opponentChar * 3 + 0, 1 or 2, so the 27 strings make 9 groups.
     */
    String[] dialogues =
    {
    "I am a princess of the sea, I will make a more elegant splash than you.",
    "Bah! Such an uncultured ruffian is not worth my time anyway.",
    "Clearly my ornate style is too refined for you!",
    "How cute, a mortal wishes to compete. I hope you are ready.",
    "You are evil, I hope I never see you again!",
    "That was a wonderful clash, perhaps next time you will be stronger.",
    "Playing games is much more fun than school. Lets play!",
    "I hate losing. Leave me alone.",
    "I like winning, winning is fun! Can we play again?",
    "So you are throwing down the gauntlet? I love to duel, lets fight!",
    "I must hone my skills more before we duel again.",
    "It was an honour to duel you, but today lady luck was on my side.",
    "You are standing in the way of my mission, I must deal with you now.",
    "My mission is a failure NOOOOOooooo...",
    "Excellent. With you out of the way I can continue my mission.",
    "In the deep of the ocean nobody can hear you scream. Down you go!",
    "Ugh! I must withdraw to the deeps to recover from such a defeat.",
    "Return to the shallows, the water is too deep for you here.",
    "You wish to test your mastery over rain and water? So be it.",
    "Proving your mastery through victory has put mine into doubt.",
    "My mastery remains proven. Yours is yet to be.",
    "I will huff, and puff, and blow your house down!",
    "I suppose you think I am all hot air now.",
    "Maybe my ego is over-inflated, but I knew I would beat you.",
    "I am having a feeding frenzy and you are invited!",
    "Curses. Now I have to find something else to eat!",
    "Ah, another victim. You will make a tasty morsel I am sure."};

    /**
     * Resets all shared round state, then picks or keeps an opponent. It then either allocates
     * empty boards or restores them from the saved record. Last, it sets the opponent speed.
     */
    void resetGame()
    {
        MenuCanvas.menuUnlocked[MenuCanvas.modeMenuId][1] = true;
        MenuCanvas.menuUnlocked[MenuCanvas.modeMenuId][2] = true;
        saveSettings();
        // Starting both slide frames at 2 rather than 0 leaves them one step from the end value of
        // 3 that paint checks for.
        GameScreen.playerSlideFrame = 2;
        GameScreen.opponentSlideFrame = 2;
        GameScreen.playerSliding = false;
        GameScreen.opponentSliding = false;
        GameScreen.opponentSlidePending = false;
        GameScreen.tickBlocked = false;
        GameLogic.inTransit = false;
        GameLogic.moveDone = false;
        GameScreen.gameOver = false;
        GameScreen.paused = false;
        GameScreen.message = null;
        TetrisGame.pieceSpawnPending = true;
        GameLogic.spawnPending = true;
        TetrisGame.incomingQueued = false;
        TetrisGame.garbageFalling = false;
        TetrisGame.outgoingActive = false;
        GameScreen.redrawPortraits = true;
        TetrisGame.incomingLocked = false;
        GameScreen.repaintPending = false;
        TetrisGame.pendingGarbageCells = null;
        TetrisGame.outgoingCells = null;
        TetrisGame.deferredScore = 0;
        TetrisGame.pendingIncomingLines = 0;
        TetrisGame.resolvingMatches = false;
        GameLogic.clearPending = false;
        TetrisGame.hasPendingMatch = false;
        TetrisGame.hasClearedMatch = false;
        GameScreen.won = false;
        GameScreen.redrawBackground = true;
        // These slot arrays are sized with the board width that holds at this point, before the
        // width is set to 6 below.
        GameLogic.slotValues = new int[TetrisGame.boardWidth];
        GameLogic.slotFill = new int[TetrisGame.boardWidth];
        TetrisGame.pendingMatchCount = 0;
        TetrisGame.clearedMatchCount = 0;
        GameScreen.opponentSlideCount = 0;
        GameScreen.playerSlideCount = 0;
        GameScreen.boardX = 13;
        GameScreen.boardY = 64;
        GameScreen.opponentBoardX = 97;
        GameScreen.opponentBoardY = 64;
        TetrisGame.boardWidth = 6;
        TetrisGame.boardHeight = 11;
        GameScreen.portraitX = 13;
        GameScreen.portraitY = 15;
        GameScreen.opponentPortraitX = 117;
        if (!GameScreen.restoring)
        {
            // When roundOver is set, the previous opponent and portrait are kept.
            if (!GameScreen.roundOver)
            {
                int next;

                // pick a random opponent other than the player
                do
                {
                    // The modulo by battleCount - 1 gives 0 to 7, and the loop rejects the
                    // player's own character. If the portrait fails to load, the previous image
                    // stays.
                    next = Math.abs(TetrisGame.random.nextInt() % (battleCount - 1));
                } while (next == GameScreen.playerChar);
                GameScreen.opponentChar = next;
                try
                {
                    GameScreen.opponentPortrait = Image.createImage("/c" + next + ".png");
                } catch (Exception e)
                {
                }
            }
            // The board arrays are allocated only on a fresh start and only after the dimensions
            // are fixed at 6 by 11. When restoring, they are not allocated here.
            TetrisGame.ghostBoard = new byte[TetrisGame.boardWidth][TetrisGame.boardHeight];
            TetrisGame.board = new byte[TetrisGame.boardWidth][TetrisGame.boardHeight];
            // The win flags survive between rounds unless they were never set or have been marked
            // stale.
            if ((wonBattles == null) || wonBattlesStale)
            {
                wonBattles = new boolean[battleCount];
                wonBattlesStale = false;
            }
        }
        TetrisGame.ghostRedrawMask = new boolean[TetrisGame.boardWidth][TetrisGame.boardHeight];
        TetrisGame.redrawMask = new boolean[TetrisGame.boardWidth][TetrisGame.boardHeight];
        GameLogic.selfQueueIndex = 0;
        GameLogic.opponentQueueIndex = 0;
        // The piece queue and both read positions are emptied before the four opening pieces are
        // drawn. Two pieces are drawn with each flag value.
        GameLogic.pieceQueue.removeAllElements();
        GameLogic.pieceA = GameLogic.nextPieceType(false);
        GameLogic.pieceB = GameLogic.nextPieceType(false);
        GameLogic.pieceTypeA = GameLogic.nextPieceType(true);
        GameLogic.pieceTypeB = GameLogic.nextPieceType(true);
        if (GameScreen.restoring)
        {
            // saved record: two board states followed by the win flags
            byte[] store = GameScreen.readRecord("QChar");
            // Each state block is boardHeight * boardHeight + 7 bytes, so a height of 11 gives
            // 128. The previous state is at 0, the current state at 128, and the win bytes at 256.
            // This copy takes battleCount * 4 bytes, but loadWins reads only the first battleCount
            // of them.
            byte[] wons = new byte[battleCount * 4];
            System.arraycopy(store, 2 * (GameLogic.boardHeight * GameLogic.boardHeight + 7), wons, 0, wons.length);
            loadWins(wons);
            byte[] prev = new byte[GameLogic.boardHeight * GameLogic.boardHeight + 7];
            System.arraycopy(store, 0, prev, 0, prev.length);
            GameScreen.decodeState(prev, true);
            byte[] cur = new byte[GameLogic.boardHeight * GameLogic.boardHeight + 7];
            System.arraycopy(store, GameLogic.boardHeight * GameLogic.boardHeight + 7, cur, 0, cur.length);
            GameScreen.decodeState(cur, false);
        }
        if (GameScreen.mode == GameScreen.MODE_BATTLE)
        {
            // This dialogue is chosen only in battle mode. In other modes the texts already set
            // are kept.
            GameScreen.helpText = dialogues[GameScreen.opponentChar * 3];
            GameScreen.winText = dialogues[GameScreen.opponentChar * 3 + 1];
            GameScreen.loseText = dialogues[GameScreen.opponentChar * 3 + 2];
        }
        GameScreen.dialogText = GameScreen.helpText;
        if (GameScreen.restoring)
        {
            GameScreen.restoring = false;
        }
        // Starting from 10 and subtracting each unwon battle gives 1 plus the number of wins when
        // there are 9 battles. So 4 wins gives 5, which moves the opponent to the faster tier.
        int won = 10;
        for (int i = 0; i < wonBattles.length; i++)
        {
            if (!wonBattles[i])
            {
                won--;
            }
        }
        // The opponent tick period is a share of the player's tickPeriod. Difficulty 0 gives 100%
        // or 90%, 1 gives 70% or 60%, and 2 gives 40% or 30%. Integer math multiplies first, so a
        // period of 500 at 7/10 gives 350. Any other difficulty value leaves the period unchanged.
        if (difficulty == 0)
        {
            if (won < 5)
            {
                GameLogic.opponentTickPeriod = TetrisGame.tickPeriod;
            } else
            {
                GameLogic.opponentTickPeriod = TetrisGame.tickPeriod * 9 / 10;
            }
        }
        if (difficulty == 1)
        {
            if (won < 5)
            {
                GameLogic.opponentTickPeriod = TetrisGame.tickPeriod * 7 / 10;
            } else
            {
                GameLogic.opponentTickPeriod = TetrisGame.tickPeriod * 6 / 10;
            }
        }
        if (difficulty == 2)
        {
            if (won < 5)
            {
                GameLogic.opponentTickPeriod = TetrisGame.tickPeriod * 4 / 10;
            } else
            {
                GameLogic.opponentTickPeriod = TetrisGame.tickPeriod * 3 / 10;
            }
        }
        TetrisGame.needsRedraw = true;
        TetrisGame.ghostChanged = true;
    }

    /**
     * A single logic instance, shared by every battle screen and advanced by updateGame.
     */
    static GameLogic boardState = new GameLogic();
    /**
     * One flag per opponent, saved and restored with serializeWins and loadWins, and counted in
     * resetGame to pick the speed tier.
     */
    static boolean[] wonBattles;
    static int battleCount = 9;
    static boolean alertShown;
    static int difficulty;
    /**
     * Setting this makes the next resetGame allocate a new, all-false set of win flags.
     */
    static boolean wonBattlesStale;

    /**
     * Writes one byte per flag, 1 or 0, so 9 flags give 9 bytes. Returns null if writing fails.
     */
    static byte[] serializeWins()
    {
        byte[] wons = null;
        try
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            for (int i = 0; i < wonBattles.length; i++)
            {
                dos.writeBoolean(wonBattles[i]);
            }
            dos.flush();
            wons = os.toByteArray();
        } catch (Exception ex)
        {
        }
        return wons;
    }

    /**
     * Always allocates a new array of battleCount flags first, so old flags are dropped even if
     * reading fails. Any nonzero byte reads as true. A short input throws inside the loop, the
     * exception is swallowed, and the unread flags stay false.
     */
    static void loadWins(byte[] wons)
    {
        try
        {
            wonBattles = new boolean[battleCount];
            ByteArrayInputStream bais = new ByteArrayInputStream(wons);
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < wonBattles.length; i++)
            {
                wonBattles[i] = dis.readBoolean();
            }
            bais.reset();
            bais.close();
            dis.close();
        } catch (Exception ex)
        {
        }
    }
}
