/*
 * Follows the Quest side through a Phone: the tutorials that lead into the first battle, battle
 * rounds and their dialogue lines, pausing, saving and restoring, the ending after opponent 8 and
 * the difficulty menu. battle brings a phone to a running BattleScene with the opponent's opening
 * line held up. closeLine lets the round start, and loseRound fills the player's board until the
 * round ends lost. Tests combine these, then read GameScreen, BattleScene and the current screen's
 * fields by reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuestTest {
    /**
     * Each press is followed by 150 ms so the screen can turn the page before the next key.
     */
    static void page(Phone phone, int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            phone.key(key);
            Thread.sleep(150);
        }
    }

    @Test
    public void tutorialsLeadIntoTheBattle() throws Exception {
        Phone phone = MenuTest.menu("memory");
        // Two SELECTs open menu 1; the third starts the tutorial in mode 24 with six pages of
        // text.
        phone.keys(Phone.SELECT, Phone.SELECT);
        assertEquals(1, phone.get("MenuCanvas", "screenType"));
        phone.key(Phone.SELECT);
        assertTrue(phone.waitFor("LevelScreen", 5000));
        assertEquals(24, phone.get("GameScreen", "mode"));
        String[] pages = (String[]) phone.get("LevelSetup", "stageNames");
        assertEquals(6, pages.length);
        for (String text : pages) assertNotNull(text);
        // Two runs of the 34-step board animation page on by themselves.
        phone.key(Phone.SELECT);
        // Polls every 100 ms for up to 10 seconds and stops as soon as the stage has left 1.
        for (int i = 0; i < 100 && (Integer) phone.get("LevelSetup", "stage") == 1; i++) Thread.sleep(100);
        assertEquals(2, phone.get("LevelSetup", "stage"));
        // Ten more pages end the first tutorial and open HelpScreen in mode 26.
        page(phone, Phone.SELECT, 10);
        assertTrue(phone.waitFor("HelpScreen", 5000));
        assertEquals(26, phone.get("GameScreen", "mode"));
        // stageNames is read again because the new tutorial has its own four pages.
        pages = (String[]) phone.get("LevelSetup", "stageNames");
        assertEquals(4, pages.length);
        assertNotNull(pages[3]);
        // Back from the first page of the battle tutorial: the last page of tutorial 24.
        page(phone, Phone.BACK, 1);
        assertTrue(phone.waitFor("LevelScreen", 5000));
        assertEquals(10, phone.get("LevelSetup", "stage"));
        // Two pages on from stage 10 bring back the battle tutorial, and six more reach its stage
        // 6.
        page(phone, Phone.SELECT, 2);
        assertTrue(phone.waitFor("HelpScreen", 5000));
        page(phone, Phone.SELECT, 6);
        assertEquals(6, phone.get("LevelSetup", "stage"));
        // The next page ends it at the battle's splash screen and has unlocked entry [3][0], the
        // same one battle sets by hand.
        page(phone, Phone.SELECT, 1);
        assertTrue(phone.waitFor("SplashCanvas", 5000));
        assertTrue(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[3][0]);
        phone.key(Phone.SELECT);
        assertTrue(phone.waitFor("BattleScene", 5000));
    }

    /**
     * A battle from the main menu's Quick start, Rookie unlocked, past its intro text. The
     * opponent's opening line, which goes by itself after 30 frames, is held up until a key.
     */
    static Phone battle(String rms) throws Exception {
        Phone phone = MenuTest.menu(rms);
        ((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[3][0] = true;
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertEquals("SplashCanvas", phone.screenName());
        // The scene waiting behind the splash is reached through its nextScreen field, so
        // introTicks can be set before the battle is shown.
        Object scene = phone.own("nextScreen");
        java.lang.reflect.Field ticks = Phone.findField(scene.getClass(), "introTicks");
        ticks.setAccessible(true);
        ticks.setInt(scene, Integer.MAX_VALUE);
        phone.key(Phone.SELECT);
        assertTrue(phone.waitFor("BattleScene", 5000));
        return phone;
    }

    /** A key closes the opponent's opening line; the round goes on once the line is gone. */
    static void closeLine(Phone phone) throws Exception {
        phone.key(Phone.SELECT);
        // Allows up to 5 seconds for the line to go.
        for (int i = 0; i < 100 && phone.get("GameScreen", "dialogText") != null; i++) Thread.sleep(50);
        assertNull(phone.get("GameScreen", "dialogText"));
    }

    /** The player's board fills up, so the falling pair lands and the next has no room. */
    static void loseRound(Phone phone) throws Exception {
        phone.fill("board");
        // Polls every 100 ms for up to 30 seconds for the round to end.
        for (int i = 0; i < 300 && !(Boolean) phone.get("GameScreen", "roundOver"); i++) Thread.sleep(100);
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "roundOver"));
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "won"));
    }

    @Test
    public void aLostRoundShowsTheLoseLineAndFightAgainStartsTheNext() throws Exception {
        Phone phone = battle("memory");
        // The player's board lies below the portraits.
        assertEquals(64, phone.get("GameScreen", "boardY"));
        assertEquals(15, phone.get("GameScreen", "portraitY"));
        int opponent = (Integer) phone.get("GameScreen", "opponentChar");
        String[] lines = (String[]) phone.own("dialogues");
        assertEquals(lines[opponent * 3], phone.get("GameScreen", "dialogText"));
        closeLine(phone);
        loseRound(phone);
        assertEquals(lines[opponent * 3 + 2], phone.get("GameScreen", "dialogText"));
        // SELECT after the loss starts another round against the same opponent; at most the two
        // cells of a new pair are on the cleared board.
        phone.key(Phone.SELECT);
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "roundOver"));
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "gameOver"));
        assertEquals(opponent, phone.get("GameScreen", "opponentChar"));
        byte[][] board = (byte[][]) phone.get("TetrisGame", "board");
        int filled = 0;
        for (byte[] column : board) for (byte cell : column) if (cell != 0) filled++;
        assertTrue(filled <= 2);
    }

    @Test
    public void quittingAfterARoundSavesAndPlaySavedGameRestoresIt() throws Exception {
        Phone phone = battle("memory");
        closeLine(phone);
        boolean[] won = (boolean[]) phone.get("BattleScene", "wonBattles");
        // Battles 2 and 5 are marked won in the live array so the restore can be checked against
        // them.
        won[2] = true;
        won[5] = true;
        int opponent = (Integer) phone.get("GameScreen", "opponentChar");
        loseRound(phone);
        // BACK after a finished round asks about saving; SELECT saves and returns to the menu with
        // entry [3][4] unlocked.
        phone.key(Phone.BACK);
        assertEquals("Save progress of current game up to this round?", phone.get("GameScreen", "dialogText"));
        phone.key(Phone.SELECT);
        assertEquals("MenuCanvas", phone.screenName());
        assertTrue(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[3][4]);

        // Wins, opponent and difficulty are overwritten. (opponent + 1) % 8 differs from any
        // non-negative opponent, so the restored value must come from the save.
        phone.set("BattleScene", "wonBattles", new boolean[9]);
        phone.set("GameScreen", "opponentChar", Integer.valueOf((opponent + 1) % 8));
        phone.set("BattleScene", "difficulty", Integer.valueOf(2));
        phone.keys(Phone.SELECT, Phone.SELECT);
        assertEquals(3, phone.get("MenuCanvas", "screenType"));
        // Menu 3 is opened, and its last entry, reached by one UP from the top, restores the saved
        // battle.
        phone.keys(Phone.UP, Phone.SELECT);
        assertTrue(phone.waitFor("BattleScene", 5000));
        won = (boolean[]) phone.get("BattleScene", "wonBattles");
        assertTrue(won[2] && won[5] && !won[0]);
        assertEquals(opponent, phone.get("GameScreen", "opponentChar"));
        // difficulty comes back as 0, its value during the saved battle, and restoring is off
        // again once the battle runs.
        assertEquals(0, phone.get("BattleScene", "difficulty"));
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "restoring"));
    }

    @Test
    public void theRightKeyPausesAndAsksAndLeftSavesOnTheWayOut() throws Exception {
        Phone phone = battle("memory");
        closeLine(phone);
        // BACK pauses with the quit question, and BACK again answers no and resumes; 300 ms later
        // the round is still going.
        phone.key(Phone.BACK);
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "paused"));
        assertEquals(Boolean.TRUE, phone.own("quitPrompt"));
        phone.key(Phone.BACK);
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "paused"));
        assertEquals(Boolean.FALSE, phone.own("quitPrompt"));
        Thread.sleep(300);
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "gameOver"));
        // Another screen shown over the battle pauses it, and SELECT resumes.
        phone.hideAndShow();
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "paused"));
        phone.key(Phone.SELECT);
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "paused"));

        // BACK then SELECT leads past the quit question to the save question, and SELECT there
        // saves and goes to the main menu.
        phone.keys(Phone.BACK, Phone.SELECT);
        assertEquals(Boolean.TRUE, phone.own("savePrompt"));
        phone.key(Phone.SELECT);
        assertEquals("MenuCanvas", phone.screenName());
        assertEquals(0, phone.get("MenuCanvas", "screenType"));
        assertTrue(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[3][4]);
    }

    @Test
    public void beatingOpponentEightUnlocksTheNextDifficultyAndShowsTheEnding() throws Exception {
        Phone phone = battle("memory");
        // This is set before the opening line closes, so the round is fought against opponent 8.
        phone.set("GameScreen", "opponentChar", Integer.valueOf(8));
        closeLine(phone);
        // The computer's board fills up, so its falling pair lands and its next has no room.
        phone.fill("ghostBoard");
        for (int i = 0; i < 300 && !(Boolean) phone.get("GameScreen", "roundOver"); i++) Thread.sleep(100);
        // The win shows winText. SELECT then goes to a splash screen, unlocks [3][1] and leads on
        // to the credits within 10 seconds.
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "won"));
        assertEquals(phone.get("GameScreen", "winText"), phone.get("GameScreen", "dialogText"));
        phone.key(Phone.SELECT);
        assertEquals("SplashCanvas", phone.screenName());
        assertTrue(((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[3][1]);
        assertTrue(phone.waitFor("CreditsCanvas", 10000));
        assertEquals("credits", phone.own("text"));
    }

    @Test
    public void theDifficultyMenuSetsTheComputersSpeed() throws Exception {
        // These are the periods expected for difficulty 0, 1 and 2 on a fresh store. They are
        // three apart, as BattleRulesTest finds for three wins.
        int[] periods = {10, 7, 4};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            Phone phone = MenuTest.menu("memory");
            boolean[][] unlocked = (boolean[][]) phone.get("MenuCanvas", "menuUnlocked");
            // The first three difficulty entries are unlocked, and DOWN moves the cursor to the
            // wanted one.
            unlocked[3][0] = unlocked[3][1] = unlocked[3][2] = true;
            phone.keys(Phone.SELECT, Phone.SELECT);
            assertEquals(3, phone.get("MenuCanvas", "screenType"));
            for (int i = 0; i < difficulty; i++) phone.key(Phone.DOWN);
            phone.keys(Phone.SELECT, Phone.SELECT);
            assertEquals("SplashCanvas", phone.screenName());
            // Both values are read while the splash screen is up, so choosing the entry has
            // already set them.
            assertEquals(difficulty, phone.get("BattleScene", "difficulty"));
            assertEquals(periods[difficulty], phone.get("GameLogic", "opponentTickPeriod"));
        }
    }
}
