/*
 * Runs a four-stage tutorial on top of the battle scene, moved forward or back by two keys.
 * keyPressed only records a request in pendingUp or pendingDown. updateGame consumes that request
 * on the game loop: it clears the boards, steps data.stage, and at either end raises a leaving
 * flag (openBattle, openLevels or openBattleMenu) together with gameOver. paint draws the scene,
 * the dialog text of even stages and the button labels. data and the pending flags are static, so
 * the constructor resets them each time.
 */
import javax.microedition.lcdui.Graphics;

public class HelpScreen extends BattleScene
	{
		protected void hideNotify()
			{}
			
		static LevelSetup data = new LevelSetup();		

		static boolean pendingUp=false;
		static boolean pendingDown=false;

		/**
		 * Set once the screen is leaving; keyPressed then ignores every key.
		 */
		boolean finished3;

	
		public HelpScreen()
		{
			super(MODE_BATTLE_TUTORIAL);

			engine.needsRedraw=true;
			engine.ghostChanged=true;

			GameScreen.gameOver = false;
			GameScreen.paused = false;

			data.stage=0;
			data.step=0;
			data.cycleCount=0;

			pendingDown = false;
			pendingUp = false;

				// Four stages give stage values 0 to 7, and paint reads stageNames[stage / 2] on
				// even stages, so the array needs stageCount entries.
				data.stageCount = 4;
				data.stageNames = new String[data.stageCount];
				CreditsCanvas.loadTextResource("/c.txt");

			GameScreen.dialogText = null;
			GameScreen.message = null;
		}

		protected void paint(Graphics g)
		{
			 if (advancing)
			{
				g.setFont(MenuCanvas.loadingFont);
				g.setClip(0, getHeight() - MenuCanvas.loadingFont.getHeight() - 3, getWidth(), 3 + MenuCanvas.loadingFont.getHeight());
				g.setColor(255, 255, 255);
				g.fillRect((getWidth() - MenuCanvas.loadingFont.stringWidth("Loading")) / 2, getHeight() - MenuCanvas.loadingFont.getHeight() - 2, MenuCanvas.loadingFont.stringWidth("Loading") + 3, MenuCanvas.loadingFont.getHeight() + 2);
				g.setColor(0);
				g.drawRect((getWidth() - MenuCanvas.loadingFont.stringWidth("Loading")) / 2, getHeight() - MenuCanvas.loadingFont.getHeight() - 3, MenuCanvas.loadingFont.stringWidth("Loading") + 3, MenuCanvas.loadingFont.getHeight() + 3);
				g.drawString("Loading", (getWidth() - MenuCanvas.loadingFont.stringWidth("Loading")) / 2 + 2, getHeight() - MenuCanvas.loadingFont.getHeight(), Graphics.TOP | Graphics.LEFT);
				advancing = false;
				return;
			} 
			
			// Once a leaving flag is set, nothing more is drawn over the screen.
			if (openLevels || openBattle || LevelScreen.openBattleMenu) {

			return;
			}

			// blinkPhase flips on every paint, so animFrame advances every second paint and cycles
			// 0, 1, 2.
			if (blinkPhase)
			{
				animFrame = (animFrame + 1) % 3;
			
			}
			blinkPhase = !blinkPhase;

			
			super.paint(g);
			

			if (data.stage % 2 == 0)
				CreditsCanvas.drawDialog(g, data.stageNames[data.stage / 2], MenuCanvas.loadingFont, getWidth(), getHeight());
			
			g.setClip(0, getHeight() - MenuCanvas.loadingFont.getHeight() - 3, getWidth(), getHeight());
				
				
			// Stage 6 is the last dialog, so it offers Start and Exit instead of Next and Back.
			if (data.stage == (data.stageCount - 1) * 2)
				CreditsCanvas.drawButtonLabels(g, MenuCanvas.loadingFont, "Start", "Exit", getWidth(), getHeight());
			
			
			else {
				CreditsCanvas.drawButtonLabels(g, MenuCanvas.loadingFont, "Next", "Back", getWidth(), getHeight());
			}
	}
		
		public void keyPressed(int keyCode)
		{

			if(!finished3)
		{
			// Key -6 requests a step forward and -7 a step back; the move itself happens in
			// updateGame.
			if (keyCode == -6)
				pendingUp = true;
			else if (keyCode == -7)
			{
				pendingDown = true;
				
			}	
		}
	}

	void updateGame()
		{

		if(pendingUp)
		{
			// Boards are cleared only while stage is below stageCount*2-4, that is 4.
			if(data.stage<data.stageCount*2-4)
			{
				for (int i = 0; i < data.boardWidth; i++)
					for (int j = 0; j < data.boardHeight ; j++) {
						data.board[i][j] = 0;
						data.ghostBoard[i][j] = 0;
						engine.needsRedraw=true;
						engine.ghostChanged=true;
						}
			}
			
			
			data.outgoingActive=false;
			
			data.stage++;
			
			// Past 6 a second increment is made: from 6 the stage becomes 7, then 8, which equals
			// stageCount*2 and ends the tutorial below.
			if(data.stage>6)
				data.stage++;
				
			if(data.stage == data.stageCount * 2)
			{
				// Stage is held at 7, and the advancing frame is painted at once so the Loading
				// strip shows before openBattle hands over.
				data.stage = data.stageCount * 2 - 1;

				advancing = true;
				repaint();
				serviceRepaints();
				
				data.stageNames = null;

				openBattle = true;
				pendingUp = false;
				finished3=true;
				gameOver = true;
				data.stageNames = null;
			}

			pendingUp = false;
			GameScreen.redrawBackground = true;
			data.step = 0;
			GameScreen.redrawPortraits = true;
		}
	

	if(pendingDown){
		for (int i = 0; i < data.boardWidth; i++)
					for (int j = 0; j < data.boardHeight ; j++) {
						data.board[i][j] = 0;
						data.ghostBoard[i][j] = 0;
						engine.needsRedraw=true;
						engine.ghostChanged=true;
						}
					data.outgoingActive=false;
			
			data.stage--;
			
			// Above 2 the step back is doubled, so 6 becomes 4 and 4 becomes 2, while 2 becomes 1
			// and 1 becomes 0.
			if(data.stage>2)
				data.stage--;

		
			// Stepping back from stage 0 leaves for the level screen and clears its openHelp flag.
			if (data.stage < 0) {
				GameScreen.overlayImage = null;
				openLevels = true;
				GameScreen.backgroundImage = null;
				gameOver = true;
				finished3=true;
				pendingDown = false;
				data.stageNames = null;
				LevelScreen.openHelp=false;

				return;
			}
			
			else if(data.stage ==(data.stageCount-2)*2){
				
				// Reaching stage 4 this way, as from stage 6, leaves for the battle menu and
				// resets stage to 0.
				gameOver = true;
				
				openBattleMenu = true;
		
				data.stage = 0;
				return;
			}
			
				pendingDown = false;
				data.step = 0;
				GameScreen.redrawPortraits = true;
				GameScreen.redrawBackground = true;
			}
			
			 // Unless tickBlocked is set, the shared data advances one tick on every update, after
			 // any stage change.
			 if (!tickBlocked)
				data.tick();			
		}

}
