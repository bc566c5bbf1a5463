/*
 * Shows a timed full-screen splash, either an image or a page of wrapped intro or ending text,
 * then passes control to the MIDlet's next screen. The constructor loads the first image in image
 * mode, and startThread must then be called to start the timing loop in run. That loop swaps in a
 * second image partway through image mode and finishes when time is up; a key press finishes
 * early. finish guards the hand-over with a synchronized flag, so the timing thread and a key
 * event switch screens only once.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas extends FullCanvas implements Runnable {

    /**
     * Timed full-screen canvas that hands over to the next screen when the
     * time runs out or a key is pressed.
     *
     * Modes (set via mode field):
     *   1 = image screen (/5th.png, later replaced by /mps.png)
     *   2 = intro text
     *   3 = ending text
     */
    private Image image;
    private final MPMIDlet midlet;
    private final Displayable nextScreen;
    private String introText;
    private String[] endingTexts;
    boolean running;
    /** 1=image, 2=intro, 3=ending */
    private int mode;
    boolean introDrawn;
    boolean keyHandled;   // true after the hand-over, to block further keys and a second hand-over

    // Three ending texts, indexed by BattleScene.difficulty
    SplashCanvas(MPMIDlet pMidlet, Displayable next, int splashMode) {
        running = true;
        introText = "Nine players are invited from around the world to a water filled mansion, but only one will leave. Use your skills to defeat the other guests if you want to live!";
        endingTexts = new String[3];
        endingTexts[0] = "You have proven that you have what it takes to beat them, but you still are not the ULTIMATE MINI POCCHA CHAMPION!! ";
        endingTexts[1] = "You really are the master of your domain, but you still are not the ULTIMATE MINI POCCHA CHAMPION!! ";
        endingTexts[2] = "Everyone part the seas and bow your heads, the ULTIMATE MINI POCCHA CHAMPION is here.";
        introDrawn = false;
        keyHandled = false;
        midlet = pMidlet;
        nextScreen = next;
        mode = splashMode;
        if (mode == 1) {
            try {
                image = Image.createImage("/5th.png");
            } catch (IOException ioe) {
                image = null;
            }
        }
    }
    void startThread() {
        new Thread(this).start();
    }

    /**
     * Busy-waits on the clock. Image mode, with a 3000 ms duration, swaps to the second image
     * after 2000 ms and finishes after 6000 ms. Text modes, with 8000 ms, finish after 7000 ms,
     * before the doubled limit applies.
     */
    public void run() {
        long startTime = System.currentTimeMillis();
        int duration = 3000;
        if (mode > 1) {
            duration = 8000;
        }
        while (running) {
            long elapsed = System.currentTimeMillis();
            if (elapsed - startTime > 2 * duration) {
                running = false;
                finish();
            }
            // Text screens end here; image screens switch to the second image
            if (elapsed - startTime > duration - 1000) {
                if (mode > 1) {
                    running = false;
                    finish();
                } else {
                    loadMpsImage();
                }
            }
        }
    }

    /**
     * introDrawn makes the load and the forced repaint happen once, although run calls this method
     * on every pass after the switch time. If loading fails, the earlier image stays.
     */
    private void loadMpsImage() {
        if (!introDrawn) {
            try {
                image = Image.createImage("/mps.png");
            } catch (Exception e) { }
            repaint();
            serviceRepaints();
            introDrawn = true;
        }
    }

    /**
     * The check and set of keyHandled is synchronized, so when the timer and a key press race,
     * only the first caller switches screens; mode is passed on to switchScreen.
     */
    private void finish() {
        synchronized (this) {
            if (keyHandled) return;
            keyHandled = true;
        }
        image = null;
        running = false;
        midlet.switchScreen(nextScreen, mode);
    }

    public void paint(Graphics g) {
        String text = null;
        if (mode == 1) {
            // A null image makes drawImage throw, and the catch leaves that frame undrawn.
            try {
                g.drawImage(image, (getWidth() - image.getWidth()) / 2, (getHeight() - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) { }
        } else {
            if (mode == 2) {
                text = introText;
            } else if (mode == 3) {
                // difficulty selects one of the three ending texts, so it must be 0, 1 or 2.
                text = endingTexts[BattleScene.difficulty];
            }
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setFont(MenuCanvas.loadingFont);
            String[] lines = CreditsCanvas.wrapText(text, getWidth(), MenuCanvas.loadingFont);
            // The text block is 10 px of padding plus font height + 4 per line. For 5 lines of a
            // 12 px font that is 90, so on a 208 px screen the first line starts at (208 - 90) / 2
            // + 10 = 69.
            int boxHeight = 10 + lines.length * (MenuCanvas.loadingFont.getHeight() + 4);
            g.setColor(16777215);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], (getWidth() - MenuCanvas.loadingFont.stringWidth(lines[i])) / 2, (getHeight() - boxHeight) / 2 + 10 + i * (MenuCanvas.loadingFont.getHeight() + 4), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Only the first key press counts; because finish sets keyHandled itself, a press after the
     * timer has finished does nothing.
     */
    public void keyPressed(int keyCode) {
        if (!keyHandled) {
            running = false;
            finish();
            keyHandled = true;
        }
    }
}
