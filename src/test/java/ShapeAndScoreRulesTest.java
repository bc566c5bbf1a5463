/*
 * Exercises the game's shape and score rules directly, without key presses: each test sets static
 * fields on TetrisGame and GameScreen, calls one rule method and checks the fields it changed. A
 * Phone is built once before any test runs, so the game's classes run on the simulated device. All
 * this state is static and shared, so a test sees whatever earlier tests left unless it resets it,
 * which is what boards does for the mode and both grids.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Origami's and Time Attack's rules, called on the game's classes as loaded here. */
public class ShapeAndScoreRulesTest {
    /**
     * Runs once before every test in the class; the Phone itself is discarded, and only its
     * construction matters.
     */
    @BeforeClass
    public static void device() throws Exception {
        new Phone();
    }

    /**
     * Resets both grids to an empty 9 by 12 array indexed [column][row], where row 11 is the
     * bottom row and a higher row index lies lower on the board.
     */
    static void boards(int mode) {
        GameScreen.mode = mode;
        TetrisGame.boardWidth = 9;
        TetrisGame.boardHeight = 12;
        TetrisGame.board = new byte[9][12];
        TetrisGame.targetBoard = new byte[9][12];
    }

    @Test
    public void aPatternSetsTheTargetAndTheTutorialIsGreen() {
        boards(25);
        GameScreen.shapeIndex = 0;
        // Set to 1 first, so the check below proves loadPattern overwrites it rather than finding
        // it already 3.
        TetrisGame.targetType = 1;
        GameScreen.loadPattern();
        assertEquals(3, TetrisGame.targetType);
        // 98 is column 2 of row 8, 137 column 5 of row 11.
        assertEquals(3, TetrisGame.targetBoard[2][8]);
        assertEquals(3, TetrisGame.targetBoard[5][11]);
        int cells = 0;
        // Counts every nonzero cell in all columns, so a stray cell beyond the two checked ones
        // would fail the count of ten.
        for (byte[] column : TetrisGame.targetBoard) for (byte cell : column) if (cell != 0) cells++;
        assertEquals(10, cells);
    }

    @Test
    public void settlingRemovesWhatLiesOffTheTargetAndTheTargetIsReachedWhenFull() {
        boards(23);
        TetrisGame.targetType = 2;
        // The target is the bottom two cells of column 0, both 2.
        TetrisGame.targetBoard[0][11] = TetrisGame.targetBoard[0][10] = 2;
        // Column 0 holds a matching 2 at row 11, a mismatching 4 at row 10 and a 1 above the
        // target; column 3 (a 1 over a 2) and column 5 (a 3) lie off the target.
        TetrisGame.board[0][11] = 2;
        TetrisGame.board[0][10] = 4;
        TetrisGame.board[0][9] = 1;
        TetrisGame.board[3][11] = 2;
        TetrisGame.board[3][10] = 1;
        TetrisGame.board[5][11] = 3;
        // Not reached yet, because [0][10] holds 4 where the target wants 2.
        assertFalse(TetrisGame.isTargetReached());
        // One call both removes cells and lets the cells above them fall, as the asserts after it
        // show.
        GameScreen.settleCells();
        // The wrong colour inside the target goes and the red above it drops in; the blue outside
        // the target goes and the red above it drops; other colours outside stay.
        assertEquals(1, TetrisGame.board[0][10]);
        assertEquals(0, TetrisGame.board[0][9]);
        assertEquals(2, TetrisGame.board[0][11]);
        assertEquals(1, TetrisGame.board[3][11]);
        assertEquals(0, TetrisGame.board[3][10]);
        assertEquals(3, TetrisGame.board[5][11]);
        // Still not reached, because the 1 that fell into [0][10] differs from the target's 2.
        assertFalse(TetrisGame.isTargetReached());
        // Matching the last target cell completes it, and the 3 left in column 5 off the target
        // doesn't block that.
        TetrisGame.board[0][10] = 2;
        assertTrue(TetrisGame.isTargetReached());
    }

    @Test
    public void theHighScoreTableKeepsTheFiveBestHighestFirst() {
        // After 30, 10, 50, 20 and 40 the table holds 50, 40, 30, 20, 10; then 35 pushes out 10,
        // and the last 10 is below every kept score, so it's dropped.
        for (int score : new int[] {30, 10, 50, 20, 40, 35, 10}) GameScreen.saveScore(score);
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, GameScreen.loadScores());
        // A single backslash follows each kept score, in the same high-to-low order.
        assertEquals("50\\40\\35\\30\\20\\", GameScreen.scoreString());
    }

    @Test
    public void resolvedLandingsScoreByLevelAndComboAndTheTenthLevelsUp() {
        boards(22);
        // Resolving with no pending matches puts tick in the step that books pendingScore, and
        // linesThisLevel at 9 makes this landing the tenth of level 6.
        TetrisGame.resolvingMatches = true;
        TetrisGame.pendingMatchCount = 0;
        TetrisGame.comboCount = 2;
        TetrisGame.pendingScore = 100;
        TetrisGame.score = 0;
        TetrisGame.level = 6;
        TetrisGame.linesThisLevel = 9;
        TetrisGame.tickPeriod = 15;
        GameScreen.speedLevel = 1;
        GameScreen.startCounter = 0;
        // Wall-clock start, checked after tick returns, so the delays must pass inside the call.
        long start = System.currentTimeMillis();
        TetrisGame.tick();
        // The clear waits shortDelay, and the level up pauses 300 ms more.
        assertTrue(System.currentTimeMillis() - start >= GameScreen.shortDelay + 300);
        // 100 becomes 120 for a combo of 2, and 180 at level 6.
        assertEquals(180, TetrisGame.score);
        assertEquals("Combo", TetrisGame.statusText);
        // Level goes from 6 to 7, the count restarts, and tickPeriod drops from 15 to 14.
        assertEquals(7, TetrisGame.level);
        assertEquals(0, TetrisGame.linesThisLevel);
        assertEquals(14, TetrisGame.tickPeriod);
        assertFalse(TetrisGame.resolvingMatches);
    }

    @Test
    public void aSavedGameKeepsTheScoreLevelAndBlockCount() {
        boards(22);
        // One settled cell away from the pair's cells at (3,2) and (4,2).
        TetrisGame.board[6][11] = 3;
        TetrisGame.pieceCol1 = 3;
        TetrisGame.pieceCol2 = 4;
        TetrisGame.pieceRow1 = TetrisGame.pieceRow2 = 2;
        TetrisGame.score = 1234;
        TetrisGame.level = 4;
        TetrisGame.moveCounter = 17;
        // Score and level are cleared after encoding, so the values after decoding must come from
        // the saved bytes.
        byte[] saved = GameScreen.encodeState(true);
        TetrisGame.score = 0;
        TetrisGame.level = 1;
        GameScreen.decodeState(saved, true);
        assertEquals(1234, TetrisGame.score);
        assertEquals(4, TetrisGame.level);
        // The saved count of 17 is restored as 16.
        assertEquals(16, TetrisGame.moveCounter);
        assertEquals(3, TetrisGame.board[6][11]);
    }
}
