/*
 * Starts the application. The constructor restores the sound setting from the "Sound" record and
 * builds the main menu. startApp shows a splash leading to that menu on first start, or restores
 * the current screen on resume. destroyApp stops music and saves only while a game is running, and
 * switchScreen changes screens with side effects that depend on the id.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MPMIDlet
extends MIDlet
{
    public static MenuCanvas menu;
	public static GameScreen game;
	public static CreditsCanvas credits;

   public MPMIDlet()
   {
   		instance = this;
		GameScreen.initSound();	
		if(GameScreen.readRecord("Sound")[0] == 1)
				GameScreen.soundOn = true;
			
		else 
			GameScreen.soundOn = false;
		
	    menu = new MenuCanvas(MenuCanvas.mainMenuId);
		menu.updateControls();		
   }

   public void startApp()
   {
	Displayable cur = Display.getDisplay(this).getCurrent(); 
   	
   		if (cur == null)
   		{
   			SplashCanvas sc = new SplashCanvas(this,menu,1); 
			Display.getDisplay(this).setCurrent(sc);
			sc.startThread();
   		}
   		else 
   			Display.getDisplay(this).setCurrent(cur);
   }

	public void pauseApp() {}

	public void destroyApp(boolean un)
	{
		if (!GameScreen.gameOver) {
			GameScreen.stopMusic();
			GameScreen.saveGame();
		}
	}

	public static MPMIDlet instance;
	public static void shutdown()
	{
	    // destroyApp runs first so the save happens before notifyDestroyed.
	    instance.destroyApp(true);
	    instance.notifyDestroyed();
	    instance = null;
	}	

	void switchScreen(Displayable sc, int id) {
		if (id == 2) {
			game.startGame();
		}
		if (id == 3)
			GameScreen.playMusic(GameScreen.titleMusic, -1, 0xFF);

		Display.getDisplay(this).setCurrent(sc);
	}
}
