/*
 * Plays Time Attack through the simulated phone's keys, starting from the state that
 * OrigamiTest.afterFirstBattle reaches with the string it's given. The game helper unlocks the
 * first Time Attack entry directly, walks the menus to a new game and returns once GameScreen runs
 * in mode 22. The tests then read and write the game's static fields through the phone to set up a
 * tenth landing, a game over or a quit with save. They check the level and speed, the high-score
 * table and the restored game. Each key sequence relies on the screen and cursor that the previous
 * steps left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TimeAttackTest {
    @Test
    public void tutorialUnlocksTimeAttackAndStartsTheGame() throws Exception {
        Phone phone = OrigamiTest.afterFirstBattle("memory");
        // Reaches a LevelScreen in mode 27 with four stage names before the tutorial is unlocked.
        phone.keys(Phone.SELECT, Phone.UP, Phone.SELECT, Phone.SELECT);
        assertTrue(phone.waitFor("LevelScreen", 5000));
        assertEquals(27, phone.get("GameScreen", "mode"));
        assertEquals(4, ((String[]) phone.get("LevelSetup", "stageNames")).length);
        // Five pages forward put the stage at 6, and one BACK leaves for the Time Attack menu,
        // screenType 4.
        QuestTest.page(phone, Phone.SELECT, 5);
        assertEquals(6, phone.get("LevelSetup", "stage"));
        QuestTest.page(phone, Phone.BACK, 1);
        assertTrue(phone.waitFor("MenuCanvas", 5000));
        assertEquals(4, phone.get("MenuCanvas", "screenType"));
        // Still locked, so paging partway and leaving unlocks nothing; only going through to Start
        // does, as checked once the game opens.
        assertFalse(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[4][0]);

        // The Time Attack menu's Tutorial entry, then Start on its last page.
        phone.keys(Phone.SELECT, Phone.SELECT);
        assertTrue(phone.waitFor("LevelScreen", 5000));
        // Six pages reach the last one, where SELECT starts the game.
        QuestTest.page(phone, Phone.SELECT, 6);
        assertTrue(phone.waitFor("GameScreen", 5000));
        assertEquals(22, phone.get("GameScreen", "mode"));
        assertTrue(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[4][0]);
    }

    /**
     * Shared start for the later tests: it unlocks menuUnlocked[4][0] by hand instead of playing
     * the tutorial, then asserts each screen on the way, so a failed navigation stops the test at
     * that point.
     */
    static Phone game(String rms) throws Exception {
        Phone phone = OrigamiTest.afterFirstBattle(rms);
        ((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[4][0] = true;
        phone.keys(Phone.SELECT, Phone.UP, Phone.SELECT);
        assertEquals(4, phone.get("MenuCanvas", "screenType"));
        phone.keys(Phone.SELECT, Phone.SELECT);
        assertTrue(phone.waitFor("GameScreen", 5000));
        assertEquals(22, phone.get("GameScreen", "mode"));
        return phone;
    }

    @Test
    public void theTenthResolvedLandingRaisesTheLevelAndTheSpeed() throws Exception {
        Phone phone = game("memory");
        assertEquals(15, phone.get("TetrisGame", "tickPeriod"));
        OrigamiTest.pauseWithPair(phone);
        // Nine landings already this level, so the next resolved one is the tenth; the value is
        // passed as a Byte.
        phone.set("TetrisGame", "linesThisLevel", Byte.valueOf((byte) 9));
        // The falling pair lands on two blocks of its own colour.
        byte[][] board = (byte[][]) phone.get("TetrisGame", "board");
        board[3][11] = board[4][11] = 2;
        board[((Number) phone.get("TetrisGame", "pieceCol1")).intValue()][((Number) phone.get("TetrisGame", "pieceRow1")).intValue()] = 2;
        board[((Number) phone.get("TetrisGame", "pieceCol2")).intValue()][((Number) phone.get("TetrisGame", "pieceRow2")).intValue()] = 2;
        phone.key(Phone.SELECT);
        phone.hold(Phone.DOWN);
        // Polls up to 100 times, 100 ms apart, about ten seconds in all, until tickPeriod leaves
        // 15 at the level up.
        for (int i = 0; i < 100 && (Integer) phone.get("TetrisGame", "tickPeriod") == 15; i++) Thread.sleep(100);
        assertEquals(2, phone.get("TetrisGame", "level"));
        assertEquals(14, phone.get("TetrisGame", "tickPeriod"));
        // Here the landing's status reads Square, not the Combo of the direct tick test.
        assertEquals("Square", phone.get("TetrisGame", "statusText"));
        assertTrue((Integer) phone.get("TetrisGame", "score") > 0);
    }

    @Test
    public void gameOverEntersTheScoreInTheHighScores() throws Exception {
        Phone phone = game("memory");
        // Score is set before the board is filled, so the game over records it.
        phone.set("TetrisGame", "score", Integer.valueOf(40));
        phone.fill("board");
        OrigamiTest.waitForMessage(phone, "Game Over");
        // Read after the message, so the comparison uses the score as the game over left it.
        int first = (Integer) phone.get("TetrisGame", "score");
        phone.key(Phone.SELECT);
        assertEquals("MenuCanvas", phone.screenName());
        assertEquals(0, phone.get("MenuCanvas", "screenType"));

        phone.keys(Phone.SELECT, Phone.UP, Phone.SELECT);
        // The High Scores entry, [4][1], is open after the first game over.
        assertTrue(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[4][1]);
        phone.keys(Phone.SELECT, Phone.SELECT);
        assertTrue(phone.waitFor("GameScreen", 5000));
        // 35 above the first score, so it sorts ahead of it.
        phone.set("TetrisGame", "score", Integer.valueOf(first + 35));
        phone.fill("board");
        OrigamiTest.waitForMessage(phone, "Game Over");
        int second = (Integer) phone.get("TetrisGame", "score");
        phone.key(Phone.SELECT);

        // New Game, High Scores, Tutorial: the second entry.
        phone.keys(Phone.SELECT, Phone.UP, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals("CreditsCanvas", phone.screenName());
        // The two scores, highest first, then three zeros filling the five slots, each followed by
        // a backslash.
        assertEquals(second + "\\" + first + "\\0\\0\\0\\", phone.own("text"));
        phone.key(Phone.BACK);
        assertEquals(4, phone.get("MenuCanvas", "screenType"));
    }

    @Test
    public void quittingWithSaveAndPlaySavedGameRestoreTheGame() throws Exception {
        Phone phone = game("memory");
        // Score and level are set after the quit prompt appears and before the save, so the saved
        // game carries them.
        OrigamiTest.dropAndAskToQuit(phone);
        phone.set("TetrisGame", "score", Integer.valueOf(1234));
        phone.set("TetrisGame", "level", Integer.valueOf(3));
        // The next pair and the block count are read before saving, for comparison with the
        // restored game.
        byte nextA = (Byte) phone.get("TetrisGame", "pieceTypeA");
        byte nextB = (Byte) phone.get("TetrisGame", "pieceTypeB");
        int blocks = (Integer) phone.get("TetrisGame", "moveCounter");
        OrigamiTest.quitWithSave(phone);
        // Settled board cells as saved, kept for comparison after the restore.
        byte[][] saved = OrigamiTest.settled(phone);
        // The Play saved game entry, [4][3], is unlocked by the save.
        assertTrue(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[4][3]);

        // Cleared, so the checks after loading prove the values came from the save.
        phone.set("TetrisGame", "score", Integer.valueOf(0));
        phone.set("TetrisGame", "level", Integer.valueOf(1));
        phone.keys(Phone.SELECT, Phone.UP, Phone.SELECT);
        // New Game, Tutorial, Play saved game.
        phone.keys(Phone.UP, Phone.SELECT);
        assertTrue(phone.waitFor("GameScreen", 5000));
        OrigamiTest.pauseWithPair(phone);
        // Compared once a pair is falling again, using the same settled view as before the save.
        assertArrayEquals(saved, OrigamiTest.settled(phone));
        assertEquals(1234, phone.get("TetrisGame", "score"));
        assertEquals(3, phone.get("TetrisGame", "level"));
        // The count comes back one lower, and the first pair of the restored game counts it up;
        // the saved next pair is the next pair again.
        assertEquals(blocks, phone.get("TetrisGame", "moveCounter"));
        assertEquals(nextA, phone.get("TetrisGame", "pieceTypeA"));
        assertEquals(nextB, phone.get("TetrisGame", "pieceTypeB"));
    }
}
