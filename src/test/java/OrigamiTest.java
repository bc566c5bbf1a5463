/*
 * Plays the Origami shape game through a Phone running the MIDlet. afterFirstBattle unlocks
 * Origami and Time Attack in the live menu, and shapeGame opens a given pattern from it. Tests
 * then stop the loop with pauseWithPair or dropAndAskToQuit, write a win or a blocked board
 * straight into TetrisGame's arrays and resume. settled snapshots the board without its spawn rows
 * and falling pair, so a saved game can be compared with its restoration.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OrigamiTest {
    /** The main menu with Origami and Time Attack open in the Quest menu, as a first battle leaves them. */
    static Phone afterFirstBattle(String rms) throws Exception {
        Phone phone = MenuTest.menu(rms);
        boolean[][] unlocked = (boolean[][]) phone.get("MenuCanvas", "menuUnlocked");
        // The array is the running menu's own, so writing into it unlocks the entries without
        // playing a battle.
        unlocked[5][1] = unlocked[5][2] = true;
        return phone;
    }

    static void waitForMessage(Phone phone, String message) throws Exception {
        // Polls every 100 ms for up to 30 seconds; the assert afterwards reports the last message
        // if the wanted one never came.
        for (int i = 0; i < 300 && !message.equals(phone.get("GameScreen", "message")); i++) Thread.sleep(100);
        assertEquals(message, phone.get("GameScreen", "message"));
    }

    /** Waits until the falling pair is on the board, then pauses, so the pair holds still. */
    static void pauseWithPair(Phone phone) throws Exception {
        // Waits up to 5 seconds for the pair to spawn, then the pause joins the loop thread. The
        // final check fails if the pause came before the pair.
        for (int i = 0; i < 100 && (Boolean) phone.get("TetrisGame", "pieceSpawnPending"); i++) Thread.sleep(50);
        phone.pause(Phone.SELECT);
        assertEquals(Boolean.FALSE, phone.get("TetrisGame", "pieceSpawnPending"));
    }

    @Test
    public void tutorialShowsVictoryAndStartOpensTheShapeGame() throws Exception {
        Phone phone = afterFirstBattle("memory");
        phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals(1, phone.get("MenuCanvas", "screenType"));
        // This SELECT opens a LevelScreen in mode 25 with four pages.
        phone.key(Phone.SELECT);
        assertTrue(phone.waitFor("LevelScreen", 5000));
        assertEquals(25, phone.get("GameScreen", "mode"));
        assertEquals(4, ((String[]) phone.get("LevelSetup", "stageNames")).length);
        QuestTest.page(phone, Phone.SELECT, 1);
        waitForMessage(phone, "Victory");
        // One page in, the message is Victory. Five more bring the tutorial to stage 6, and BACK
        // leaves for the pattern menu, screenType 2, with pattern 0 still locked.
        QuestTest.page(phone, Phone.SELECT, 5);
        assertEquals(6, phone.get("LevelSetup", "stage"));
        QuestTest.page(phone, Phone.BACK, 1);
        assertTrue(phone.waitFor("MenuCanvas", 5000));
        assertEquals(2, phone.get("MenuCanvas", "screenType"));
        assertFalse(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[2][0]);

        // The pattern menu's Tutorial entry, then Start on its last page.
        phone.keys(Phone.SELECT, Phone.SELECT);
        assertTrue(phone.waitFor("LevelScreen", 5000));
        QuestTest.page(phone, Phone.SELECT, 7);
        assertTrue(phone.waitFor("GameScreen", 5000));
        assertEquals(23, phone.get("GameScreen", "mode"));
        // Starting the game from the tutorial's last page has unlocked pattern 0.
        assertTrue(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[2][0]);
    }

    static Phone shapeGame(String rms, int pattern) throws Exception {
        Phone phone = afterFirstBattle(rms);
        // Patterns 0 through the given one are unlocked, so it is reached by pressing DOWN that
        // many times; for pattern 1 that is two unlocks and one DOWN.
        for (int i = 0; i <= pattern; i++) ((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[2][i] = true;
        phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals(2, phone.get("MenuCanvas", "screenType"));
        for (int i = 0; i < pattern; i++) phone.key(Phone.DOWN);
        phone.keys(Phone.SELECT, Phone.SELECT);
        assertTrue(phone.waitFor("GameScreen", 5000));
        assertEquals(23, phone.get("GameScreen", "mode"));
        return phone;
    }

    @Test
    public void fillingTheTargetWinsAndUnlocksTheNextPattern() throws Exception {
        Phone phone = shapeGame("memory", 0);
        assertEquals(0, phone.get("GameScreen", "shapeIndex"));
        pauseWithPair(phone);
        byte type = (Byte) phone.get("TetrisGame", "targetType");
        byte[][] target = (byte[][]) phone.get("TetrisGame", "targetBoard");
        byte[][] board = (byte[][]) phone.get("TetrisGame", "board");
        int[] shape = ((int[][]) phone.get("GameScreen", "shapes"))[0];
        // Cell numbers hold column + 12 * row, so cell 123 is column 3, row 10.
        for (int cell : shape) assertEquals(type, target[cell % 12][cell / 12]);
        // Pattern 1 wants (3,10) and (4,10): the falling pair lands there on two target cells.
        for (int cell : shape) board[cell % 12][cell / 12] = type;
        // The two target cells at (3,10) and (4,10) are left open with support beneath them in row
        // 11, so only the pair's landing completes the shape.
        board[3][10] = board[4][10] = 0;
        board[3][11] = board[4][11] = type;
        // Both halves of the pair are recoloured to the target type wherever it spawned. The
        // positions are read through Number since only their numeric value is used.
        board[((Number) phone.get("TetrisGame", "pieceCol1")).intValue()][((Number) phone.get("TetrisGame", "pieceRow1")).intValue()] = type;
        board[((Number) phone.get("TetrisGame", "pieceCol2")).intValue()][((Number) phone.get("TetrisGame", "pieceRow2")).intValue()] = type;
        // SELECT resumes the paused game, and DOWN is kept pressed to drop the pair.
        phone.key(Phone.SELECT);
        phone.hold(Phone.DOWN);
        waitForMessage(phone, "Victory");
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "won"));
        assertTrue(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[2][1]);
        // SELECT after the win starts the next pattern, 1, as a running game.
        phone.key(Phone.SELECT);
        assertEquals(1, phone.get("GameScreen", "shapeIndex"));
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "gameOver"));
    }

    @Test
    public void aBlockedSpawnIsGameOverAndMenuGoesToThePatterns() throws Exception {
        Phone phone = shapeGame("memory", 0);
        // A full board of alternating colours leaves the next pair no room, which ends the game
        // without a win.
        phone.fill("board");
        waitForMessage(phone, "Game Over");
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "won"));
        phone.key(Phone.BACK);
        assertEquals("MenuCanvas", phone.screenName());
        assertEquals(2, phone.get("MenuCanvas", "screenType"));
    }

    /** The board without its top two rows, where the pairs spawn, and without the falling pair. */
    static byte[][] settled(Phone phone) throws Exception {
        byte[][] board = (byte[][]) phone.get("TetrisGame", "board");
        // Each column is cloned, so the snapshot keeps its values while the game's board changes.
        byte[][] copy = new byte[board.length][];
        for (int c = 0; c < copy.length; c++) {
            copy[c] = board[c].clone();
            copy[c][0] = copy[c][1] = 0;
        }
        for (String half : new String[] {"1", "2"})
            copy[((Number) phone.get("TetrisGame", "pieceCol" + half)).intValue()][((Number) phone.get("TetrisGame", "pieceRow" + half)).intValue()] = 0;
        return copy;
    }

    /** Some pairs dropped, right pauses and asks to quit, so the game holds still until it is saved. */
    static void dropAndAskToQuit(Phone phone) throws Exception {
        phone.hold(Phone.DOWN);
        // Waits up to 15 seconds for moveCounter to reach 3, then pauses with BACK.
        for (int i = 0; i < 300 && (Integer) phone.get("TetrisGame", "moveCounter") < 3; i++) Thread.sleep(50);
        phone.pause(Phone.BACK);
        assertEquals(Boolean.TRUE, phone.own("quitPrompt"));
    }

    /** Left moves on from the quit question to the save question, left again saves. */
    static void quitWithSave(Phone phone) throws Exception {
        phone.keys(Phone.SELECT, Phone.SELECT);
        assertEquals("MenuCanvas", phone.screenName());
    }

    @Test
    public void quittingWithSaveAndPlaySavedGameRestoreTheShape() throws Exception {
        Phone phone = shapeGame("memory", 1);
        assertEquals(1, phone.get("GameScreen", "shapeIndex"));
        byte type = (Byte) phone.get("TetrisGame", "targetType");
        dropAndAskToQuit(phone);
        int blocks = (Integer) phone.get("TetrisGame", "moveCounter");
        quitWithSave(phone);
        // The board still holds the quit game's state, so the snapshot is taken after returning to
        // the menu.
        byte[][] saved = settled(phone);
        // Saving has unlocked entry 11 of the pattern menu.
        assertTrue(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[2][11]);

        // Shape and target colour are overwritten so the restore must bring back both. type % 4 +
        // 1 never equals a non-negative type: 4 becomes 1 and 2 becomes 3.
        phone.set("GameScreen", "shapeIndex", Integer.valueOf(0));
        phone.set("TetrisGame", "targetType", Byte.valueOf((byte) (type % 4 + 1)));
        phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals(2, phone.get("MenuCanvas", "screenType"));
        // Unlocked entries first: 1 Dog, 2 Arrow, Tutorial, Play saved game.
        phone.keys(Phone.UP, Phone.SELECT);
        assertTrue(phone.waitFor("GameScreen", 5000));
        pauseWithPair(phone);
        // Spawn rows and the falling pair are cleared on both sides, so only the settled cells
        // must match.
        assertArrayEquals(saved, settled(phone));
        assertEquals(1, phone.get("GameScreen", "shapeIndex"));
        assertEquals(type, phone.get("TetrisGame", "targetType"));
        // The count comes back one lower, and the first pair of the restored game counts it up.
        assertEquals(blocks, phone.get("TetrisGame", "moveCounter"));
        byte[][] target = (byte[][]) phone.get("TetrisGame", "targetBoard");
        // The target board is rebuilt for shape 1 in the saved colour.
        for (int cell : ((int[][]) phone.get("GameScreen", "shapes"))[1]) assertEquals(type, target[cell % 12][cell / 12]);
    }
}
