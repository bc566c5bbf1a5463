/*
 * Drives the main menu of the running MIDlet with key presses through a Phone, reading MenuCanvas,
 * GameScreen and the current screen's fields by reflection. menu starts a phone and waits for
 * MenuCanvas, and row turns the raw cursor into a row of the menu now shown. Tests on the file
 * record store start a second phone afterwards. The Phone constructor destroys the running MIDlet
 * first, so what that MIDlet saved is what the second start reads.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    /**
     * A new Phone closes any earlier one, and the emulator starts on its own thread, so the menu
     * is awaited for up to 15 seconds.
     */
    static Phone menu(String rms) throws Exception {
        Phone phone = new Phone(rms);
        assertTrue(phone.waitFor("MenuCanvas", 15000));
        return phone;
    }

    static int row(Phone phone) throws Exception {
        // The cursor is not kept in range, so it is reduced modulo the current menu's length in a
        // way that also maps negatives: a cursor of -1 over 5 items gives ((-1 % 5) + 5) % 5 = 4.
        int cursor = (Integer) phone.get("MenuCanvas", "cursor");
        int length = ((String[][]) phone.get("MenuCanvas", "menuItems"))[(Integer) phone.get("MenuCanvas", "screenType")].length;
        return ((cursor % length) + length) % length;
    }

    @Test
    public void cursorMovesOverUnlockedEntriesOnly() throws Exception {
        Phone phone = menu("memory");
        phone.keys(Phone.DOWN, Phone.DOWN);
        assertEquals(2, row(phone));
        // Three presses up from row 2 end on row 4, so the cursor wrapped past the top.
        phone.keys(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(4, row(phone));
        phone.keys(Phone.DOWN, Phone.SELECT);
        // The Quest menu has only Quest unlocked, so the cursor stays on it.
        assertEquals(5, phone.get("MenuCanvas", "screenType"));
        // Neither key moves off row 0 when it is the only selectable entry.
        phone.key(Phone.DOWN);
        assertEquals(0, row(phone));
        phone.key(Phone.UP);
        assertEquals(0, row(phone));
    }

    @Test
    public void exitAsksAndYesEndsTheMidletWithTheSettingsSaved() throws Exception {
        Phone phone = menu("file");
        // The first BACK opens the quit question; the second closes it and stays on the main menu.
        phone.key(Phone.BACK);
        assertEquals(Boolean.TRUE, phone.own("confirmingQuit"));
        phone.key(Phone.BACK);
        assertEquals(Boolean.FALSE, phone.own("confirmingQuit"));
        assertEquals(0, phone.get("MenuCanvas", "screenType"));
        // Sound is switched off and the quit confirmed. After the 500 ms wait the MIDlet must be
        // gone, and a second start from the file store must see sound still off.
        phone.set("GameScreen", "soundOn", Boolean.FALSE);
        phone.keys(Phone.BACK, Phone.SELECT);
        Thread.sleep(500);
        assertTrue(phone.destroyed());
        phone = menu("file");
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "soundOn"));
    }

    @Test
    public void controlsShowTheKeysAndItsTutorialComesBack() throws Exception {
        Phone phone = menu("memory");
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals("CreditsCanvas", phone.screenName());
        // The credits screen shows the very string held in MenuCanvas.controlsText, with its lines
        // separated by backslashes.
        assertSame(phone.get("MenuCanvas", "controlsText"), phone.own("text"));
        assertEquals("4 - Left\\6 - Right\\5 - Rotate\\8 - Drop", phone.own("text"));
        phone.key(Phone.BACK);
        assertEquals("MenuCanvas", phone.screenName());
        assertEquals(0, phone.get("MenuCanvas", "screenType"));
        // The fourth key reaches the controls screen, whose SELECT leads to the tutorial with
        // bonusSkip set.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT);
        assertTrue(phone.waitFor("LevelScreen", 5000));
        assertEquals(24, phone.get("GameScreen", "mode"));
        assertEquals(Boolean.TRUE, phone.get("LevelScreen", "bonusSkip"));
        // Twelve presses with 150 ms gaps page through the tutorial, which ends on the controls
        // screen again.
        for (int page = 0; page < 12; page++) {
            phone.key(Phone.SELECT);
            Thread.sleep(150);
        }
        assertTrue(phone.waitFor("CreditsCanvas", 5000));
        assertSame(phone.get("MenuCanvas", "controlsText"), phone.own("text"));
    }

    @Test
    public void creditsStepToTheNextLineAndSkipMusicWithoutMidi() throws Exception {
        Phone phone = menu("memory");
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals("credits", phone.own("text"));
        waitForNextLine(phone, 0);
        assertEquals(1, phone.own("lineIndex"));
        phone.key(Phone.BACK);
        assertEquals("MenuCanvas", phone.screenName());

        phone.set("GameScreen", "mediaSupported", Boolean.FALSE);
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        java.lang.reflect.Field line = phone.screen().getClass().getDeclaredField("lineIndex");
        line.setAccessible(true);
        line.setInt(phone.screen(), 4);
        waitForNextLine(phone, 4);
        assertEquals(6, phone.own("lineIndex"));
    }

    static void waitForNextLine(Phone phone, int line) throws Exception {
        // Polls every 50 ms for up to 10 seconds and returns as soon as lineIndex leaves the given
        // line; callers assert the line reached.
        for (int i = 0; i < 200 && (Integer) phone.own("lineIndex") == line; i++) Thread.sleep(50);
    }

    @Test
    public void optionsToggleSoundAndTheNextStartReadsIt() throws Exception {
        Phone phone = menu("file");
        // Options is one row up from the top and opens screenType 6, where SELECT toggles soundOn.
        phone.keys(Phone.UP, Phone.SELECT);
        assertEquals(6, phone.get("MenuCanvas", "screenType"));
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "soundOn"));
        phone.key(Phone.SELECT);
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "soundOn"));
        // There is no exit in between: the new Phone destroys the running MIDlet, which stores the
        // setting for this start to read.
        phone = menu("file");
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "soundOn"));
        // Toggling back is kept the same way and read by the next start.
        phone.keys(Phone.UP, Phone.SELECT, Phone.SELECT);
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "soundOn"));
        phone = menu("file");
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "soundOn"));
    }

    @Test
    public void quickStartOpensTheTutorialUntilRookieIsUnlocked() throws Exception {
        Phone phone = menu("memory");
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertTrue(phone.waitFor("LevelScreen", 5000));
        // On a fresh store the quick start opens the tutorial.
        assertEquals(24, phone.get("GameScreen", "mode"));

        phone = menu("memory");
        ((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[3][0] = true;
        phone.keys(Phone.DOWN, Phone.SELECT);
        // Only the battle is unlocked, so the quick start is a battle after its intro text.
        assertEquals("SplashCanvas", phone.screenName());
        assertEquals(21, phone.get("GameScreen", "mode"));
        phone.key(Phone.SELECT);
        assertTrue(phone.waitFor("BattleScene", 5000));
    }

    @Test
    public void unlocksAreSavedForTheNextStart() throws Exception {
        Phone phone = menu("file");
        ((boolean[][]) phone.get("MenuCanvas", "menuUnlocked"))[3][0] = true;
        // Starting a battle unlocks Origami and Time Attack in the Quest menu.
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertEquals("SplashCanvas", phone.screenName());
        phone = menu("file");
        boolean[][] unlocked = (boolean[][]) phone.get("MenuCanvas", "menuUnlocked");
        // Opening the Quest menu now finds three selectable entries.
        assertTrue(unlocked[3][0] && unlocked[5][1] && unlocked[5][2]);
        phone.key(Phone.SELECT);
        assertEquals(3, ((Number) phone.get("MenuCanvas", "selectableCount")).intValue());
    }
}
