/*
 * Drives three tutorials as stages on top of the game screen; the mode passed in picks which one.
 * keyPressed records a pending step forward or back. updateGame applies it with mode-specific
 * skips and exit points, and each exit sets gameOver, finished and one open flag that selects the
 * next screen. paint clears the board on even stages, adds the shape-mode outlines and preview,
 * and draws the current dialog and button labels. Stage data and pending flags are static and
 * shared across instances.
 */
import javax.microedition.lcdui.Graphics;

public class LevelScreen extends GameScreen
	{
		protected void hideNotify()
			{}
			
		static LevelSetup data = new LevelSetup();	

		static boolean pendingLeft=false;
		static boolean pendingRight=false;
		/**
		 * When set, finishing or backing out of the quest tutorial opens the controls screen
		 * instead, and the flag is then cleared.
		 */
		static boolean bonusSkip=false;

		boolean finished;
		
	
		public LevelScreen(int mode)
		{
			super(mode);

			// stageCount sizes stageNames, which paint indexes by stage / 2; stages run from 0 to
			// stageCount*2-1.
			if (mode == MODE_CLASSIC_TUTORIAL)
			{
				data.stageCount = 4;
				data.stageNames = new String[data.stageCount];
				CreditsCanvas.loadTextResource("/e.txt");
			}
			else if (mode == MODE_QUEST_TUTORIAL)
			{
				data.stageCount = 6;
				data.stageNames = new String[data.stageCount];
				CreditsCanvas.loadTextResource("/a.txt");
			}
			else if (mode == MODE_SHAPE_TUTORIAL)
			{
				data.stageCount = 4;
				data.stageNames = new String[data.stageCount];
				CreditsCanvas.loadTextResource("/d.txt");
			}

			GameScreen.dialogText = null;
			data.step = 0;
			data.stage = 0;
			data.cycleCount = 0;

			GameScreen.redrawBackground = true;
			gameOver = false;
			paused = false;
		}

		void updateGame()
		{
		 //clearing the board before advancing

		 	if (pendingLeft)
		{
			pendingLeft = false;
			// The board is cleared before every step forward.
			for (int i = 0; i < engine.boardWidth; i++)
				for (int j = 0; j < engine.boardHeight ; j++) {
					data.board[i][j] = 0;
				}
				engine.needsRedraw=true;
			data.stage++;

			//skipping stage 3 in this mode
			if (data.stage==3 && GameScreen.mode==GameScreen.MODE_CLASSIC_TUTORIAL)
			{
				data.stage++;
			}
				
			// The quest tutorial ends when stage reaches stageCount*2, which is 12, reached from
			// stage 11.
			if (data.stage == data.stageCount * 2 && GameScreen.mode==GameScreen.MODE_QUEST_TUTORIAL)
			{if(bonusSkip==false){
				// Without bonusSkip the stage is held at 11, the Loading strip is painted at once,
				// and openHelp hands over.
				data.stage = data.stageCount * 2 - 1;
				advancing = true;
				repaint();
				serviceRepaints();
				openHelp = true;
				data.stageNames = null;
				gameOver = true;
				openLevels = false;
				pendingLeft = false;
				finished=true;
				return;
			}else{
				// With bonusSkip the controls screen opens instead; this branch does not return,
				// so the redraw flags below are still set.
				data.stageNames = null;
				gameOver = true;
				bonusSkip=false;
				pendingLeft = false;
				finished=true;
			
				openControls = true;
			}
			}

			// Classic mode ends at stage 7. With stage 3 skipped, the stages seen are 0, 1, 2, 4,
			// 5 and 6, and a step from 6 finishes.
			if (data.stage == data.stageCount * 2 - 1 && GameScreen.mode==GameScreen.MODE_CLASSIC_TUTORIAL)
			{
				GameScreen.advancing = true;
				repaint();
				serviceRepaints();
				data.stage = 0;
				openClassic = true;
				data.stageNames = null;
				gameOver = true;
				openLevels = false;
				pendingLeft = false;
				finished=true;			
				return;
			}
			
			// Shape mode doubles steps past 6, so 6 goes to 8, which equals stageCount*2; the
			// block below holds it at 7 and opens the shape game.
			if (GameScreen.mode == GameScreen.MODE_SHAPE_TUTORIAL && data.stage > 6)
				data.stage++;

			if(GameScreen.mode == GameScreen.MODE_SHAPE_TUTORIAL && data.stage == data.stageCount * 2)
			{
				data.stage = data.stageCount * 2 - 1;
				
				overlayImage = null;
				
				try {
						advancing = true;
						repaint();
						serviceRepaints();
						
						data.stageNames = null;
						gameOver = true;
						openShape = true;
						pendingLeft = false;
						finished=true;			
					}
					
					catch(Exception e) {}
					
				return;
			}

			GameScreen.redrawBackground = true;
			data.step = 0;
			GameScreen.redrawPortraits = true;
		}
	
	else	if (pendingRight)
		{
			pendingRight = false;
			for (int i = 0; i < engine.boardWidth; i++)
				for (int j = 0; j < engine.boardHeight ; j++) {
					data.board[i][j] = 0;
					engine.needsRedraw=true;
					}
			// Stepping back moves one stage at a time in every mode.
			data.stage--;
			
			
			// Backing out of stage 0 releases images and opens the menu of the current mode; the
			// quest tutorial opens the controls screen instead when bonusSkip is set.
			if (data.stage < 0) {
				finished=true;
				releaseImages();
				gameOver = true;
				data.stageNames = null;
				
				if(GameScreen.mode==GameScreen.MODE_QUEST_TUTORIAL){
				if(bonusSkip)
					{
						openControls=true;
						bonusSkip=false;
					}
				else
				openBattleMenu = true;
				}
				else if(GameScreen.mode==GameScreen.MODE_CLASSIC_TUTORIAL)
				openClassicMenu = true;

				else openShapeMenu = true;
				data.stage = 0;

				return;
			}

			// In classic mode a step back from stage 6 lands on 5 and exits to the classic menu;
			// execution continues and still sets the redraw flags.
			if(data.stage == (data.stageCount - 1) * 2 - 1 && GameScreen.mode==GameScreen.MODE_CLASSIC_TUTORIAL)
			{
				finished=true;
				releaseImages();
				gameOver = true;
				data.stageNames = null;
				openClassicMenu = true;
			
				data.stage = 0;
			}
			// The stage < 0 case already returned above, so in shape mode only stage 5 exits here,
			// and without releasing images.
			if (GameScreen.mode == GameScreen.MODE_SHAPE_TUTORIAL &&  (data.stage < 0 || data.stage == (data.stageCount - 1) * 2 - 1))
			{
				finished=true;
				gameOver = true;
				openShapeMenu = true;
				data.stage = 0;

			}
			data.step = 0;
			GameScreen.redrawPortraits = true;
			GameScreen.redrawBackground = true;
		}

			 // The tick runs after any stage change unless tickBlocked is set.
			 if (!tickBlocked)
				data.tick();

			// In shape mode at stage 1, any message is cleared while step is below 7.
			if (GameScreen.mode == GameScreen.MODE_SHAPE_TUTORIAL && data.stage == 1 && GameScreen.message != null && data.step < 7)
			{
				GameScreen.message = null;
				GameScreen.redrawBackground = true;
				GameScreen.redrawPortraits = true;
			}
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
			

			// Any exception while drawing is caught and dropped, so that frame ends early and
			// painting continues on the next one.
			try
			{
		
			// Once any open flag is set, the screen stops drawing.
			if (openHelp || openBattleMenu || openClassic || openClassicMenu || openControls||openShape || openShapeMenu) {

			return;
			}

			if (blinkPhase)
			{
				animFrame = (animFrame + 1) % 3;
			
			}
			blinkPhase = !blinkPhase;

			// Even stages show a dialog, so the engine board is emptied before the scene is drawn.
			if (data.stage % 2 == 0)
			{
				for (int i = 0; i < engine.boardWidth; i++)
					for (int j = 0; j < engine.boardHeight; j++)
						engine.board[i][j] = 0;
			}
			
			super.paint(g);
		
			//outline flashing code
			
			if (GameScreen.mode == GameScreen.MODE_SHAPE_TUTORIAL && data.stage==1 ) {

				// The outline flashes by step: a step%4 of 0 shows green (the green block repaints
				// over the red), 2 shows red, and odd steps show none.
				if(data.step%2==0) {
							
				g.setColor(255,0,0);
			
				g.drawRect(115, 67, 50, 65);
				g.drawRect(116, 68, 48, 63);
				}
			}

			if (GameScreen.mode == GameScreen.MODE_SHAPE_TUTORIAL && data.stage==1) {

				if(data.step%4==0) {
				g.setColor(0,255,0);
				
				g.drawRect(115, 67, 50, 65);
				g.drawRect(116, 68, 48, 63);
				}
				}
				 // At stage stageCount - 1, which is 3, shape mode draws the outline and
				 // drawPreview under a 31 by 34 clip at 88,34.
				 if (GameScreen.mode == GameScreen.MODE_SHAPE_TUTORIAL && data.stage == data.stageCount - 1){
								
				//preview box

				g.setClip(88,34,31,34);
				
				g.setColor(0);
			
				g.drawRect(115, 67, 50, 65);
				g.drawRect(116, 68, 48, 63);
				
				drawPreview(g);
		
				}
			
			//attention box
			if((data.stage)%2==0) {
			// The quest tutorial shows MenuCanvas.controlsText at stage 2 instead of its own stage
			// text.
			if(GameScreen.mode==GameScreen.MODE_QUEST_TUTORIAL) {		
			if(data.stage==2)
			CreditsCanvas.drawDialog(g, MenuCanvas.controlsText, MenuCanvas.loadingFont, getWidth(), getHeight());
			else 
			CreditsCanvas.drawDialog(g, data.stageNames[data.stage / 2], MenuCanvas.loadingFont, getWidth(), getHeight());
			}

			else {
			CreditsCanvas.drawDialog(g, data.stageNames[data.stage / 2], MenuCanvas.loadingFont, getWidth(), getHeight());
			}
				
			}
			
			// The clip is reset to the bottom strip, undoing any preview clip, before the labels
			// are drawn.
			g.setClip(0, getHeight() - MenuCanvas.loadingFont.getHeight() - 3, getWidth(), getHeight());
				
				
			// Only the classic and shape modes offer Start and Exit, and only at stage 6.
			if ((data.stage == (data.stageCount - 1) * 2 && GameScreen.mode==GameScreen.MODE_CLASSIC_TUTORIAL) || (GameScreen.mode==GameScreen.MODE_SHAPE_TUTORIAL && data.stage == (data.stageCount - 1) * 2))
				CreditsCanvas.drawButtonLabels(g, MenuCanvas.loadingFont, "Start", "Exit", getWidth(), getHeight());
			
			
			else {
			
				String right = "Back";

				//no back label while the menu entry is locked
				if(GameScreen.mode==GameScreen.MODE_QUEST_TUTORIAL && data.stage==0 && MenuCanvas.menuUnlocked[MenuCanvas.difficultyMenuId][0]==false) {
				// keyPressed ignores the back key under the same condition, so the empty label
				// matches the behaviour.
				right="";
				CreditsCanvas.drawButtonLabels(g, MenuCanvas.loadingFont, "Next", right, getWidth(), getHeight());
				return;
				}
				else if(GameScreen.mode==GameScreen.MODE_CLASSIC_TUTORIAL && data.stage==0 && MenuCanvas.menuUnlocked[MenuCanvas.classicMenuId][0]==false) {
				right="";
				CreditsCanvas.drawButtonLabels(g, MenuCanvas.loadingFont, "Next", right, getWidth(), getHeight());
				return;
				}
				else if(GameScreen.mode==GameScreen.MODE_SHAPE_TUTORIAL && data.stage==0 && MenuCanvas.menuUnlocked[MenuCanvas.shapeMenuId][0]==false) {
				// Shape mode falls through to the shared call below with the empty label.
				right="";
				
			}

			CreditsCanvas.drawButtonLabels(g, MenuCanvas.loadingFont, "Next", right, getWidth(), getHeight());
			}

			}
			
			catch (Exception e)
			{}

	}
		
		public void keyPressed(int keyCode)
		{

			// After an exit, finished blocks any further keys.
			if(!finished)
		{
			if (keyCode == -6)
			{
				pendingLeft = true;
				}

			else if (keyCode == -7)
			{

				// Key -7 requests a step back except at stage 0 while menuUnlocked[...][0] is
				// false for the mode's menu; key -6 always requests a step forward.
				if(GameScreen.mode==GameScreen.MODE_QUEST_TUTORIAL && data.stage==0 && MenuCanvas.menuUnlocked[MenuCanvas.difficultyMenuId][0]==false)
				{}
				else if(GameScreen.mode==GameScreen.MODE_CLASSIC_TUTORIAL && data.stage==0 && MenuCanvas.menuUnlocked[MenuCanvas.classicMenuId][0]==false)
				{}
				else if(GameScreen.mode==GameScreen.MODE_SHAPE_TUTORIAL && data.stage==0 && MenuCanvas.menuUnlocked[MenuCanvas.shapeMenuId][0]==false)
				{
				}

				else{
				pendingRight = true;
				}
			}
		}
	}
	}
