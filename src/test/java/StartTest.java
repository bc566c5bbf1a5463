/*
 * Boots the game on a simulated phone and checks that the splash screen gives way to the main menu
 * within fifteen seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashHandsOverToTheMainMenu() throws Exception {
        Phone phone = new Phone();
        assertNotNull(phone.midlet);
        assertEquals("MPMIDlet", phone.midlet.getClass().getName());
        assertTrue(phone.waitFor("MenuCanvas", 15000));
        assertEquals(0, phone.get("MenuCanvas", "screenType"));
    }
}
