/*
 * Shows a full-screen page that is either a credits sequence or a centred block of wrapped text,
 * and holds static drawing and loading helpers used by other screens. The text passed in picks the
 * mode by reference: the "credits" literal makes showNotify start a thread that steps a counter,
 * changes the credit line at each peak and repaints, and paint draws that line. Any other text is
 * drawn wrapped, with a Back label and, on the controls page, a Tutorial label. A handled key
 * press sets stopped to end the thread and switches to a MenuCanvas or a tutorial LevelScreen.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class CreditsCanvas extends FullCanvas implements Runnable {

  /**
   * Set just before leaving for the menu so hideNotify keeps the music playing across the switch.
   */
  protected boolean exiting;

  /**
   * Set by the first handled key press so later presses are ignored while the screen changes.
   */
  boolean busy;

  /**
   * Both the page content and the mode switch; paint, showNotify and keyPressed compare it by
   * reference with the "credits" literal and MenuCanvas.controlsText.
   */
  String text;

  int nextScreen;

  /**
   * Once stopped is true, run exits after its current sleep.
   */
  boolean paused, stopped;

  Thread scroller;

  String[] creditLines = {"\\Director\\Dana Whitfield", "Executive Producer\\Owen Marsh", "Code\\Lena Brooks", "Design\\Dana Whitfield\\Owen Marsh", "Art\\Pixelworks\\Studio\\Marco Hale", "Music\\Ray T Collins", "Quality Assurance\\Owen Marsh", "An\\Original Concept\\by\\Dana Whitfield", "Mini Poccha\u2122\\is a product of\\Example Games Inc.\\Copyright \u00a9 2004\\All Rights Reserved", "Visit\\www.games.example\\for more games"};
  /**
   * lineCount matches the ten entries of creditLines; frameDelay is set to 300 on every frame, so
   * its starting value has no effect.
   */
  int lineCount = 10, lineIndex, scrollOffset, frameDelay = 200, scrollStep = 64;

  CreditsCanvas(String text, int nextScreen) {

    this.text = text;
    this.nextScreen = nextScreen;

    busy = false;

    // The background is a shared static, loaded only if no other screen has set it; a failed load
    // leaves it null.
    if (GameScreen.backgroundImage == null) {
      try {
	GameScreen.backgroundImage = Image.createImage("/back4.png");
      } catch (Exception e) {}
    }
  }

  protected void hideNotify () {

    if (!exiting) GameScreen.stopMusic();
  }

  protected void showNotify () {

    // Reference comparison: the thread starts only when the caller passes the literal "credits"
    // itself, not an equal string built at run time.
    // A scroll thread that still runs from before a hide goes on, so no second one starts.
    if (text == "credits" && (scroller == null || !scroller.isAlive())) {
      scroller = new Thread(this);
      scroller.start();
    }

    // Title music starts only if nothing is playing, so it is not restarted when it is already on.
    if (!GameScreen.isMusicPlaying()) GameScreen.playMusic(GameScreen.titleMusic, -1, 250);
  }

  public void run() {

    while (!stopped) {

      // Step a counter up and down; each time it peaks, move on to the next credit line
      frameDelay = 300;
      scrollOffset += scrollStep;

      // With step 64 from 0 the counter runs 64, 128, 192, 256; at 256 it is held at 255, the line
      // advances and the step becomes -64, giving 191, 127, 63, -1 and back up, so each later line
      // stays for eight frames of 300 ms.
      if (scrollOffset == 256) {
	scrollOffset = 255;
	lineIndex = (lineIndex + 1) % lineCount;
	// Entry 5, the music credit, is skipped when media is not supported; the index becomes 6,
	// still below lineCount.
	if (lineIndex == 5 && !GameScreen.mediaSupported) lineIndex++;
	scrollStep = -scrollStep;
      }

      if (scrollOffset == -1) {
	frameDelay = 300;
	scrollOffset = 0;
	scrollStep = - scrollStep;
      }

      repaint();
      // Forcing the paint before the sleep makes each frame visible for the full delay.
      serviceRepaints();

      try {
	Thread.sleep(frameDelay);
      } catch (Exception e) {}
    }
  }

  /**
   * Splits s into lines no wider than width, breaking at a backslash marker or at the last space
   * before the width is passed; one pass counts the lines to size the array, and a second pass
   * with the same rules fills it.
   */
  protected static String[] wrapText (String s, int width, Font font) {

    int totalWidth = 0, totalLines = 1, startPos = 0;

    for (int j = 0; j < s.length(); j++) {
      totalWidth += font.stringWidth(s.charAt(j) +"");

      // Requiring j > startPos stops a marker at a line start from breaking again; it stays in the
      // line and is stripped later.
      if (j > startPos) {
	if (totalWidth > width || s.charAt(j) == '\\') {
	  // Stepping back lets the loop's j++ return to the overflowing character or marker, so it
	  // opens the next line.
	  j--;

	  // For a width break, go back to the last space after the line start so words stay whole;
	  // with no space the word is cut.
	  if (s.charAt(j+1) != '\\') {
	    for (int i = j-1; i > startPos; i--) {
	      if (s.charAt(i) == ' ') {
		j = i;
		break;
	      }
	    }
	  }

	  startPos = j + 1;
	  totalLines++;
	  totalWidth = 0;
	}
      }

    }

    String[] lines = new String[totalLines];
    int line = 0, pos = 0;

    totalWidth = 0;
    for (int j = 0; j < s.length(); j++) {
      totalWidth += font.stringWidth(s.charAt(j) +"");

      if (j > pos) {
	if (totalWidth > width || s.charAt(j) == '\\') {
	  j--;

	  if (s.charAt(j+1) != '\\') {
	    for (int i2 = j-1; i2 > pos; i2--) {
	      if (s.charAt(i2) == ' ') {
		j = i2;
		break;
	      }
	    }
	  }

	  // For "\Director\Name" the first break comes at the second marker, giving "\Director",
	  // stripped to "Director"; the rest starts with the marker and is stripped the same way.
	  lines[line] = s.substring(pos, j+1).trim();

	  // Remove a leading line-break marker
	  if (lines[line].charAt(0) == '\\') lines[line] = lines[line].substring(1, lines[line].length()).trim();

	  pos = j + 1;
	  line++;
	  totalWidth = 0;
	}
      }

    }

    lines[line] = s.substring(pos, s.length()).trim();

    // Remove a leading line-break marker
    if (lines[line].charAt(0) == '\\') lines[line] = lines[line].substring(1, lines[line].length()).trim();

    return lines;
  }

  public void paint (Graphics g) {

    if (text == "credits") {
      g.setFont(MenuCanvas.menuFont);
      // Draw the current credit line
      g.drawImage(GameScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      String[] lines = wrapText(creditLines[lineIndex], getWidth(), MenuCanvas.menuFont);

      for (int i = 0; i < lines.length; i++) {
	// Each line takes the font height plus 4 and the block is centred: with height 208, font
	// height 16 and 3 lines the top is (208 - 60) / 2 = 74, then 94 and 114.
	g.drawString(lines[i], (getWidth() - MenuCanvas.menuFont.stringWidth(lines[i]))/2, (getHeight() - lines.length * (MenuCanvas.menuFont.getHeight() + 4))/2 + i * (MenuCanvas.menuFont.getHeight() + 4), Graphics.TOP | Graphics.LEFT);
      }
      return;
    }

    // Loading
    if (GameScreen.advancing) {

      Font lgFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      g.setFont(lgFont);
      // Only a strip at the bottom is drawn, clipped to the banner, so the rest of the screen
      // keeps what the previous paint left.
      g.setClip(0, getHeight() - lgFont.getHeight() - 3, getWidth(), lgFont.getHeight() + 3);

      g.setColor(255, 255, 255);
      g.fillRect((getWidth() - lgFont.stringWidth("Loading")) / 2, getHeight() - lgFont.getHeight() - 2, lgFont.stringWidth("Loading") + 3, lgFont.getHeight() + 2);
      g.setColor(0);
      g.drawRect((getWidth() - lgFont.stringWidth("Loading")) / 2, getHeight() - lgFont.getHeight() - 3, lgFont.stringWidth("Loading") + 3, lgFont.getHeight() + 3);

      // Show 'Loading' text
      g.drawString("Loading", (getWidth() - lgFont.stringWidth("Loading")) / 2 + 2, getHeight() - lgFont.getHeight(), Graphics.TOP | Graphics.LEFT);

      // Clearing the flag makes the next paint draw the normal page again.
      GameScreen.advancing = false;

      return;
    }

    g.drawImage(GameScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

    Font lFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    g.setFont(lFont);
    String[] lines = wrapText(text, getWidth(), lFont);

    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], (getWidth() - lFont.stringWidth(lines[i]))/2, (getHeight() - lines.length * (lFont.getHeight() + 4))/2 + i * (lFont.getHeight() + 4), Graphics.TOP | Graphics.LEFT);
    }

    g.drawString("Back", getWidth(), getHeight() - lFont.getHeight() - 4, Graphics.TOP | Graphics.RIGHT);

    // The Tutorial label appears only on the controls page, matching the tutorial branch in
    // keyPressed.
    if (text == MenuCanvas.controlsText) g.drawString("Tutorial", 0, getHeight() - lFont.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawDialog (Graphics g, String dialog, Font lFont, int width, int height) {
    // The clip is reset to the whole area because an earlier paint may have narrowed it.
    g.setClip(0, 0, width, height);

    String[] lines = wrapText(dialog, width - 8, lFont);

    g.setColor(0xFFFFFF);
    g.setFont(lFont);
    int posX = 3;
    // When GameScreen.dialogText is set the box moves from x 3 to the left edge.
    if (GameScreen.dialogText != null) posX = 0;
    g.fillRect(posX, (height - lines.length * (lFont.getHeight() + 4))/2 - 3, width - 6, lines.length * (lFont.getHeight() + 4));

    g.setColor(0);
    g.drawRect(posX - 1, (height - lines.length * (lFont.getHeight() + 4))/2 - 4, width - 5, 1 + lines.length * (lFont.getHeight() + 4));

    // Draw text
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], (width - lFont.stringWidth(lines[i]))/2, (height - lines.length * (lFont.getHeight() + 4))/2 + i * (lFont.getHeight() + 4), Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * adjust is the bottom edge of the label boxes; an empty label draws nothing on its side.
   */
  public static void drawButtonLabels (Graphics g, Font lFont, String left, String right, int width, int adjust) {

    g.setColor(0xFFFFFF);
    g.setFont(lFont);
    if (left.length() > 0) g.fillRect(0, adjust - lFont.getHeight() - 2, lFont.stringWidth(left) + 3, lFont.getHeight() + 2);

    if (right.length() > 0) g.fillRect(width - lFont.stringWidth(right) - 2, adjust - lFont.getHeight() - 2, lFont.stringWidth(right) + 3, lFont.getHeight() + 2);

    g.setColor(0);
    if (left.length() > 0) g.drawRect(0, adjust - lFont.getHeight() - 3, lFont.stringWidth(left) + 3, lFont.getHeight() + 3);
    if (right.length() > 0) g.drawRect(width - lFont.stringWidth(right) - 3, adjust - lFont.getHeight() - 3, lFont.stringWidth(right) + 3, lFont.getHeight() + 3);

    if (left.length() > 0) g.drawString(left, 1, adjust - lFont.getHeight(), Graphics.TOP | Graphics.LEFT);
    if (right.length() > 0) g.drawString(right, width, adjust - lFont.getHeight(), Graphics.TOP | Graphics.RIGHT);

  }

  static void loadTextResource(String file) {

    try {
      // getClass on a String gives String.class, so the path is resolved through that class; a
      // leading slash makes it absolute.
      InputStream is = file.getClass().getResourceAsStream(file);
      // At most 1800 bytes are read, so longer files are cut off.
      byte[] buffer = new byte[1800];
      int len = 0, got;
      while (len < buffer.length && (got = is.read(buffer, len, buffer.length - len)) > 0) len += got;
      byte[] temp = new byte[len];
      System.arraycopy(buffer, 0, temp, 0, len);
      String fileText = new String(temp);

      String data = "";
      int stringIndex = 0, opponent = GameScreen.opponentChar;

      for (int i = 0; i < len; i++) {

	if (fileText.charAt(i) == '\n' || fileText.charAt(i) == '\r') {

	  // Only the first of a run of line-break characters ends an entry, so CRLF endings and blank
	  // lines add no empty entries; text is stored only when a line break follows it.
	  if (fileText.charAt(i-1) != '\n' && fileText.charAt(i-1) != '\r') {

	    // For these files entry n goes to LevelSetup.stageNames[n]; names are compared by
	    // reference, so callers must pass these same literals.
	    if (file == "/d.txt") LevelSetup.stageNames[stringIndex] = data;

	    else if (file == "/a.txt") LevelSetup.stageNames[stringIndex] = data;

	    else if (file == "/e.txt") LevelSetup.stageNames[stringIndex] = data;

	    else if (file == "/c.txt") LevelSetup.stageNames[stringIndex] = data;

	    else if (file == "/b.txt") {
	      // b.txt holds three entries per opponent: for opponent 2, entries 6, 7 and 8 become the
	      // help, win and lose text.
	      if (opponent * 3 == stringIndex) GameScreen.helpText = data;
	      else if (opponent * 3 + 1 == stringIndex) GameScreen.winText = data;
	      else if (opponent * 3 + 2 == stringIndex) GameScreen.loseText = data;
	    }

	    stringIndex++;
	    data = "";
	  }

	} else data += fileText.charAt(i);

      }

      is.close();
      is = null;

      buffer = null;
      fileText = null;

    } catch (Exception e) {}
  }

  public void keyPressed(int keyCode) {

    // Key -7 returns to the menu: exiting keeps the music on, stopped ends any credits thread, and
    // busy blocks repeats.
    if (keyCode == -7 && !busy) {

      exiting = true;
      busy = true;
      stopped = true;

      Display.getDisplay(MPMIDlet.instance).setCurrent( new MenuCanvas(nextScreen) );
    }

    if (keyCode == -6 && !busy) {

      // Start the tutorial level from the controls screen
      if (text == MenuCanvas.controlsText) {
	busy = true;
	GameScreen.backgroundImage = null;
	MenuCanvas.portraitImages = null;
	LevelScreen.bonusSkip = true;
	// Setting advancing and forcing a paint shows the Loading banner before the level is built.
	GameScreen.advancing = true;
	repaint();
	serviceRepaints();
	MPMIDlet.game = new LevelScreen(GameScreen.MODE_QUEST_TUTORIAL);
	Display.getDisplay(MPMIDlet.instance).setCurrent(MPMIDlet.game);
      } else {
	// On any page but the controls page, key -6 also returns to the menu.
	exiting = true;
	busy = true;
	stopped = true;
	Display.getDisplay(MPMIDlet.instance).setCurrent( new MenuCanvas(nextScreen) );
      }
    }

  }
}
