/*
 * Checks the battle's rules by calling TetrisGame, GameLogic and BattleScene directly, then
 * asserting on the static fields they leave behind. One Phone is started for the whole class.
 * Before each test, the player's board and the computer's ghostBoard are replaced by empty 6 by 11
 * grids, and the match lists, garbage flags and counts are cleared. Every rule works on shared
 * statics, so each test sets any further field it relies on, such as difficulty, wonBattles or
 * tickPeriod, itself.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The battle's rules, called on the game's classes as loaded here; the phone supplies the device. */
public class BattleRulesTest {
    @BeforeClass
    public static void device() throws Exception {
        // The instance is not kept; starting it is enough to have the emulator running before any
        // game class is used.
        new Phone();
    }

    @Before
    public void battleBoards() {
        // All of this state is static and survives between tests, so it is reset each time. Grids
        // are indexed [column][row], six columns by eleven rows, with row 10 at the bottom.
        GameScreen.mode = 21;
        TetrisGame.boardWidth = 6;
        TetrisGame.boardHeight = 11;
        TetrisGame.board = new byte[6][11];
        TetrisGame.ghostBoard = new byte[6][11];
        TetrisGame.pendingMatchCount = 0;
        TetrisGame.clearedMatchCount = 0;
        TetrisGame.hasPendingMatch = false;
        TetrisGame.hasClearedMatch = false;
        TetrisGame.outgoingActive = false;
        TetrisGame.incomingQueued = false;
    }

    @Test
    public void aLandingMatchesItsOwnColourAndConvertsGarbage() {
        byte[][] board = TetrisGame.board;
        // Colour 3 sits in rows 9 and 10 of column 2. Sliding the upper cell with first argument 0
        // works on board and records the landing in pendingMatches; the computer's call further
        // down passes 5 and lands in clearedMatches instead.
        board[2][10] = 3;
        board[2][9] = 3;
        TetrisGame.slideAndMerge(0, (byte) 2, (byte) 9, false, true);
        assertTrue(TetrisGame.hasPendingMatch);
        assertArrayEquals(new byte[] {2, 9, 12, 3}, TetrisGame.pendingMatches[0]);

        // A base colour swaps with its garbage form below; garbage on its own kind vanishes.
        board[4][10] = 5;
        // Here the 1 sits on the 5: after the slide the 5 is at row 9 and the 1 at row 10.
        board[4][9] = 1;
        TetrisGame.slideAndMerge(0, (byte) 4, (byte) 9, false, true);
        assertEquals(5, board[4][9]);
        assertEquals(1, board[4][10]);
        // Two 6s become a 9 above a 2. Neither this nor the swap records a match, so
        // pendingMatchCount is still the single entry from the first landing.
        board[5][10] = 6;
        board[5][9] = 6;
        TetrisGame.slideAndMerge(0, (byte) 5, (byte) 9, false, true);
        assertEquals(9, board[5][9]);
        assertEquals(2, board[5][10]);
        assertEquals(1, TetrisGame.pendingMatchCount);

        // The computer's landings are kept apart from the player's.
        TetrisGame.ghostBoard[0][10] = 4;
        TetrisGame.ghostBoard[0][9] = 4;
        TetrisGame.slideAndMerge(5, (byte) 0, (byte) 9, false, true);
        assertTrue(TetrisGame.hasClearedMatch);
        assertArrayEquals(new byte[] {0, 9, 14, 4}, TetrisGame.clearedMatches[0]);
    }

    @Test
    public void garbageCancelsAgainstTheOtherQueueAndTheRestIsQueued() {
        // Nothing is incoming, so all 10 cells go out.
        TetrisGame.queueGarbage(10, true);
        assertTrue(TetrisGame.outgoingActive);
        assertEquals(10, TetrisGame.outgoingCells.length);
        // 4 incoming cells cancel 4 of the 10 outgoing, so 6 remain and nothing is queued for the
        // player.
        TetrisGame.queueGarbage(4, false);
        assertEquals(6, TetrisGame.outgoingCells.length);
        assertFalse(TetrisGame.incomingQueued);
        // 6 more cancel the rest exactly, leaving both queues empty.
        TetrisGame.queueGarbage(6, false);
        assertFalse(TetrisGame.outgoingActive);
        assertFalse(TetrisGame.incomingQueued);

        // With nothing outgoing, 30 incoming cells are queued, and pendingGarbageCells holds 24 of
        // them.
        TetrisGame.queueGarbage(30, false);
        assertTrue(TetrisGame.incomingQueued);
        assertEquals(24, TetrisGame.pendingGarbageCells.length);
        // 11 outgoing cells cancel 11 of the 24, leaving 13 = 6 + 6 + 1.
        TetrisGame.queueGarbage(11, true);
        assertEquals(13, TetrisGame.pendingGarbageCells.length);
        int[] slots = TetrisGame.pendingGarbageSlots;
        // Two whole rows, then one cell of the third row.
        for (int c = 0; c < 6; c++) {
            assertEquals(c, slots[c]);
            assertEquals(11 + c, slots[6 + c]);
        }
        // The lone cell may take any of the six slots from 22 to 27, so only the range is checked.
        assertTrue(slots[12] >= 22 && slots[12] < 28);
        // 20 outgoing against 13 queued: all 13 cancel and the other 7 are sent.
        TetrisGame.queueGarbage(20, true);
        assertFalse(TetrisGame.incomingQueued);
        assertEquals(7, TetrisGame.outgoingCells.length);
    }

    @Test
    public void shapesScoreMoreAndAttack() {
        // scorePiece gets its board as an argument, so TetrisGame.board stays 6 by 11 while width
        // and height are set to this grid's 9 by 12.
        GameScreen.mode = 22;
        TetrisGame.boardWidth = 9;
        TetrisGame.boardHeight = 12;
        byte[][] board = new byte[9][12];
        // A plus of five cells centred on (4, 6).
        board[4][5] = board[3][6] = board[4][6] = board[5][6] = board[4][7] = 11;
        // pendingAttack is zeroed, so the plus alone accounts for the 2 asserted below.
        TetrisGame.pendingAttack = 0;
        assertEquals(7, TetrisGame.scorePiece(new byte[] {4, 6, 11, 1}, board, true));
        assertEquals(150, TetrisGame.lastPieceBonus);
        assertEquals("+ Shape", TetrisGame.statusText);
        assertEquals(2, TetrisGame.pendingAttack);

        board = new byte[9][12];
        board[0][10] = board[1][10] = board[0][11] = board[1][11] = 13;
        // Four cells of 13 in the bottom-left corner, scored with false as the last argument, give
        // 5 points, a bonus of 85 and "Square".
        assertEquals(5, TetrisGame.scorePiece(new byte[] {0, 11, 13, 2}, board, false));
        assertEquals("Square", TetrisGame.statusText);
        assertEquals(85, TetrisGame.lastPieceBonus);

        board = new byte[9][12];
        board[0][11] = board[1][11] = board[2][11] = 12;
        // statusText is cleared first, so the null afterwards shows that three in a row sets no
        // text; pendingAttack is still the 2 from the plus.
        TetrisGame.statusText = null;
        assertEquals(3, TetrisGame.scorePiece(new byte[] {0, 11, 12, 3}, board, true));
        assertNull(TetrisGame.statusText);
        assertEquals(2, TetrisGame.pendingAttack);
    }

    @Test
    public void exactColourRulesApplyAboveRookieOnly() {
        // The same instance is asked three times, and each chooseMove overwrites moveFrom and
        // moveTo.
        GameLogic computer = new GameLogic();
        // slotFill is zeroed and pieces 2 and 3 stand over bottom cells 3 and 2 in columns 0 and
        // 1. Only difficulty changes between the first two calls, and it moves the target from
        // column 2 to column 0.
        GameLogic.slotFill = new int[6];
        GameLogic.pieceA = 2;
        GameLogic.pieceB = 3;
        TetrisGame.ghostBoard[0][10] = 3;
        TetrisGame.ghostBoard[1][10] = 2;
        BattleScene.difficulty = 0;
        computer.chooseMove();
        assertEquals(1, computer.moveFrom);
        assertEquals(2, computer.moveTo);
        BattleScene.difficulty = 1;
        computer.chooseMove();
        assertEquals(1, computer.moveFrom);
        assertEquals(0, computer.moveTo);
        // Emptied columns count as empty again, so the default, the last empty pair, holds.
        TetrisGame.ghostBoard[0][10] = 0;
        TetrisGame.ghostBoard[1][10] = 0;
        computer.chooseMove();
        assertEquals(4, computer.moveFrom);
        assertEquals(5, computer.moveTo);
    }

    @Test
    public void aChainClearsEveryGroupMarkedBeforeIt() {
        // Clearing the first group lands two cells on their own colour; the second group still goes.
        byte[][] marked = {{0, 9, 11, 1}, {4, 10, 12, 3}};
        // Both grids get the same picture, colour 2 above and below a row of 11s in columns 0 and
        // 1, so the player's tick and the computer's update can be checked against the same
        // expectations.
        for (byte[][] grid : new byte[][][] {TetrisGame.board, TetrisGame.ghostBoard}) {
            grid[0][8] = grid[1][8] = grid[0][10] = grid[1][10] = 2;
            grid[0][9] = grid[1][9] = 11;
            grid[4][10] = 12;
        }
        for (int m = 0; m < 2; m++) {
            System.arraycopy(marked[m], 0, TetrisGame.pendingMatches[m], 0, 4);
            System.arraycopy(marked[m], 0, TetrisGame.clearedMatches[m], 0, 4);
        }
        TetrisGame.pendingMatchCount = 2;
        // One tick with resolvingMatches and two pending entries clears the marked groups. The
        // count is 2 afterwards, which matches the two colour-2 landings the clearing causes
        // rather than the two groups it removed.
        TetrisGame.resolvingMatches = true;
        TetrisGame.tick();
        assertEquals(0, TetrisGame.board[4][10]);
        assertEquals(2, TetrisGame.pendingMatchCount);

        TetrisGame.clearedMatchCount = 2;
        // The computer's side is driven by clearPending and BattleScene.boardState.update instead
        // of tick, with the same outcome on ghostBoard.
        GameLogic.clearPending = true;
        BattleScene.boardState.update();
        assertEquals(0, TetrisGame.ghostBoard[4][10]);
        assertEquals(2, TetrisGame.clearedMatchCount);
    }

    @Test
    public void theComputerSpeedsUpWithDifficultyAndWins() {
        // These are periods by difficulty for 3 and 4 won battles. With 3 wins the period is 10 -
        // 3 * difficulty, and a fourth win takes one more off, so difficulty 2 with 4 wins gives
        // 3.
        BattleScene scene = new BattleScene(21);
        int[][] periods = {{10, 9}, {7, 6}, {4, 3}};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            for (int wins = 3; wins <= 4; wins++) {
                BattleScene.difficulty = difficulty;
                BattleScene.wonBattlesStale = false;
                BattleScene.wonBattles = new boolean[9];
                for (int i = 0; i < wins; i++) BattleScene.wonBattles[i] = true;
                // tickPeriod and the win list are set afresh before every resetGame, so no case
                // depends on the one before.
                TetrisGame.tickPeriod = 10;
                scene.resetGame();
                assertEquals(periods[difficulty][wins - 3], GameLogic.opponentTickPeriod);
            }
        }
    }

    @Test
    public void theNextOpponentIsUnbeatenAndNotThePlayerUntilTheLastOne() {
        GameScreen scene = new BattleScene(21);
        // Player 2 with battles 0, 1 and 3 won leaves 2, 4, 5, 6, 7 and 8 unbeaten. Leaving out
        // the player and the last opponent, every one of 20 picks must fall in 4 to 7.
        GameScreen.playerChar = 2;
        BattleScene.wonBattles = new boolean[9];
        BattleScene.wonBattles[0] = BattleScene.wonBattles[1] = BattleScene.wonBattles[3] = true;
        for (int i = 0; i < 20; i++) {
            scene.pickOpponent();
            int next = GameScreen.opponentChar;
            assertTrue(next >= 4 && next < 8);
        }
        // Only 6 and 8 are unbeaten now, and the pick is 8.
        BattleScene.wonBattles = new boolean[] {true, true, true, true, true, true, false, true, false};
        scene.pickOpponent();
        assertEquals(8, GameScreen.opponentChar);
    }
}
