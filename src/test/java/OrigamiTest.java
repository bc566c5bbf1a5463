import static org.junit.Assert.*;

import org.junit.Test;

public class OrigamiTest {
    /** The main menu with Origami and Time Attack open in the Quest menu, as a first battle leaves them. */
    static Phone afterFirstBattle(String rms) throws Exception {
        Phone phone = MenuTest.menu(rms);
        boolean[][] unlocked = (boolean[][]) phone.get("MenuCanvas", "menuUnlocked");
        unlocked[5][1] = unlocked[5][2] = true;
        return phone;
    }

    static void waitForMessage(Phone phone, String message) throws Exception {
        for (int i = 0; i < 300 && !message.equals(phone.get("GameScreen", "message")); i++) Thread.sleep(100);
        assertEquals(message, phone.get("GameScreen", "message"));
    }

    @Test
    public void tutorialShowsVictoryAndStartOpensTheShapeGame() throws Exception {
        Phone phone = afterFirstBattle("memory");
        phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals(1, phone.get("MenuCanvas", "screenType"));
        phone.key(Phone.SELECT);
        assertTrue(phone.waitFor("LevelScreen", 5000));
        assertEquals(25, phone.get("GameScreen", "mode"));
        assertEquals(4, ((String[]) phone.get("LevelSetup", "stageNames")).length);
        QuestTest.page(phone, Phone.SELECT, 1);
        waitForMessage(phone, "Victory");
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
        assertTrue(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[2][0]);
    }

    static Phone shapeGame(String rms, int pattern) throws Exception {
        Phone phone = afterFirstBattle(rms);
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
        byte type = (Byte) phone.get("TetrisGame", "targetType");
        byte[][] target = (byte[][]) phone.get("TetrisGame", "targetBoard");
        byte[][] board = (byte[][]) phone.get("TetrisGame", "board");
        int[] shape = ((int[][]) phone.get("GameScreen", "shapes"))[0];
        for (int cell : shape) assertEquals(type, target[cell % 12][cell / 12]);
        // Pattern 1 wants (3,10) and (4,10): the falling pair lands there on two target cells.
        for (int cell : shape) board[cell % 12][cell / 12] = type;
        board[3][10] = board[4][10] = 0;
        board[3][11] = board[4][11] = type;
        board[((Number) phone.get("TetrisGame", "pieceCol1")).intValue()][((Number) phone.get("TetrisGame", "pieceRow1")).intValue()] = type;
        board[((Number) phone.get("TetrisGame", "pieceCol2")).intValue()][((Number) phone.get("TetrisGame", "pieceRow2")).intValue()] = type;
        phone.hold(Phone.DOWN);
        waitForMessage(phone, "Victory");
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "won"));
        assertTrue(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[2][1]);
        phone.key(Phone.SELECT);
        assertEquals(1, phone.get("GameScreen", "shapeIndex"));
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "gameOver"));
    }

    @Test
    public void aBlockedSpawnIsGameOverAndMenuGoesToThePatterns() throws Exception {
        Phone phone = shapeGame("memory", 0);
        phone.hold(Phone.DOWN);
        waitForMessage(phone, "Game Over");
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "won"));
        phone.key(Phone.BACK);
        assertEquals("MenuCanvas", phone.screenName());
        assertEquals(2, phone.get("MenuCanvas", "screenType"));
    }

    static byte[][] settled(Object board) {
        byte[][] copy = new byte[((byte[][]) board).length][];
        for (int c = 0; c < copy.length; c++) {
            copy[c] = ((byte[][]) board)[c].clone();
            copy[c][0] = copy[c][1] = 0;
        }
        return copy;
    }

    /** Right pauses and asks to quit, left moves on to the save question, left again saves. */
    static void quitWithSave(Phone phone) throws Exception {
        phone.key(Phone.BACK);
        assertEquals(Boolean.TRUE, phone.own("quitPrompt"));
        phone.keys(Phone.SELECT, Phone.SELECT);
        assertEquals("MenuCanvas", phone.screenName());
    }

    @Test
    public void quittingWithSaveAndPlaySavedGameRestoreTheShape() throws Exception {
        Phone phone = shapeGame("memory", 1);
        assertEquals(1, phone.get("GameScreen", "shapeIndex"));
        byte type = (Byte) phone.get("TetrisGame", "targetType");
        phone.hold(Phone.DOWN);
        Thread.sleep(3000);
        phone.key(Phone.DOWN);
        int blocks = (Integer) phone.get("TetrisGame", "moveCounter");
        assertTrue(blocks > 1);
        quitWithSave(phone);
        byte[][] saved = settled(phone.get("TetrisGame", "board"));
        assertTrue(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[2][11]);

        phone.set("GameScreen", "shapeIndex", Integer.valueOf(0));
        phone.set("TetrisGame", "targetType", Byte.valueOf((byte) (type % 4 + 1)));
        phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals(2, phone.get("MenuCanvas", "screenType"));
        // Unlocked entries first: 1 Dog, 2 Arrow, Tutorial, Play saved game.
        phone.keys(Phone.UP, Phone.SELECT);
        assertTrue(phone.waitFor("GameScreen", 5000));
        assertArrayEquals(saved, settled(phone.get("TetrisGame", "board")));
        assertEquals(1, phone.get("GameScreen", "shapeIndex"));
        assertEquals(type, phone.get("TetrisGame", "targetType"));
        int resumed = (Integer) phone.get("TetrisGame", "moveCounter");
        assertTrue(resumed == blocks || resumed == blocks - 1);
        byte[][] target = (byte[][]) phone.get("TetrisGame", "targetBoard");
        for (int cell : ((int[][]) phone.get("GameScreen", "shapes"))[1]) assertEquals(type, target[cell % 12][cell / 12]);
    }
}
