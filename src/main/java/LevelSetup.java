/**
 * Plays short scripted demonstrations on the shared game boards by writing cell codes straight
 * into TetrisGame.board and TetrisGame.ghostBoard, one step per call to tick. The static stage
 * picks a script (odd values 1 to 11 have one), GameScreen.mode picks a variant inside several
 * stages, and the static step records how far the script has run. Each tick raises redraw flags
 * and applies the writes for the current step. These writes also set preview, score, level, bonus
 * and battle flags on TetrisGame, GameScreen and BattleScene, and then step advances. When step
 * reaches 34 the boards are wiped, unless a battle script beyond stage 8 is playing, step returns
 * to 0, and every second wrap sets a pending flag on HelpScreen in battle mode or on LevelScreen
 * otherwise.
 */
public class LevelSetup extends TetrisGame {
    /**
     * Counts how many times step has wrapped at 34. tick resets it to 0 as soon as it reaches 2,
     * so between ticks it holds only 0 or 1.
     */
    static byte cycleCount;
    /**
     * Sizes stageNames and sets the threshold 6 * 2 - 4 = 8 that tick compares stage against to
     * single out the late battle stages 9 and 11.
     */
    static int stageCount = 6;
    static String[] stageNames = new String[stageCount];
    /**
     * Script selector read by tick's switch. Only 1, 3, 5, 7, 9 and 11 have cases; any other value
     * reaches the empty default, so the board is left alone while step still advances and wraps.
     */
    static int stage;
    /**
     * Index into the current script. It runs 0 to 33 and is reset to 0 on reaching 34. The battle
     * variant of stage 1 also jumps it forward from 12.
     */
    static int step;

    /**
     * Only stage is reset here. step and cycleCount are static and keep whatever an earlier run
     * left in them.
     */
    public LevelSetup() {
        stage = 0;
    }

    // Advances the scripted board animation of the current stage by one step.
    static void tick() {
        // Both flags are raised before the switch so every tick repaints. The few branches that
        // draw through GameScreen.placeBlock lower needsRedraw again later in the same tick.
        TetrisGame.needsRedraw = true;
        TetrisGame.ghostChanged = true;
        // Every path inside each case ends in a break, so no case runs on into the next. In case 1
        // the mode checks go quest, battle, shape, then any other mode.
        switch (stage) {
            default: {
                break;
            }
            case 1: {
                // The bottom row and two cells above it are rewritten on every tick of this
                // variant. Any of them overwritten earlier therefore come back at once.
                if (GameScreen.mode == GameScreen.MODE_QUEST_TUTORIAL) {
                    TetrisGame.board[3][11] = 1;
                    TetrisGame.board[4][11] = 2;
                    TetrisGame.board[5][11] = 3;
                    TetrisGame.board[6][11] = 4;
                    TetrisGame.board[7][11] = 5;
                    TetrisGame.board[8][11] = 6;
                    TetrisGame.board[5][10] = 7;
                    TetrisGame.board[6][10] = 9;
                    // Slides a two-cell piece down columns 3 and 4, clearing the row it left. Step
                    // 2 writes row 1 and clears row 0, and step 11 writes row 10 and clears row 9.
                    // Steps 0, 1 and 12 to 33 only refresh the fixed cells.
                    if (step > 1 && step < 12) {
                        TetrisGame.board[3][step - 1] = 8;
                        TetrisGame.board[4][step - 1] = 1;
                        TetrisGame.board[3][step - 2] = 0;
                        TetrisGame.board[4][step - 2] = 0;
                    }
                    break;
                }
                if (GameScreen.mode == GameScreen.MODE_BATTLE_TUTORIAL) {
                    // Steps 0 to 4 drop the player's piece in columns 4 and 5 from row 5 to row 9,
                    // and the ghost piece from row 4 to row 8. Each cell is cleared at its old row
                    // before being written one row lower, so step 0 clears row 4 and fills row 5.
                    if (step < 5) {
                        TetrisGame.board[2][10] = 5;
                        TetrisGame.board[3][10] = 6;
                        TetrisGame.board[4][10] = 1;
                        TetrisGame.board[5][10] = 1;
                        TetrisGame.board[4][4 + step] = 0;
                        TetrisGame.board[4][5 + step] = 1;
                        TetrisGame.board[5][4 + step] = 0;
                        TetrisGame.board[5][5 + step] = 3;
                        TetrisGame.ghostBoard[0][10] = 1;
                        TetrisGame.ghostBoard[1][10] = 7;
                        TetrisGame.ghostBoard[2][10] = 1;
                        TetrisGame.ghostBoard[5][10] = 1;
                        TetrisGame.ghostBoard[4][3 + step] = 0;
                        TetrisGame.ghostBoard[4][4 + step] = 4;
                        TetrisGame.ghostBoard[5][3 + step] = 0;
                        TetrisGame.ghostBoard[5][4 + step] = 7;
                        TetrisGame.pieceTypeA = 5;
                        TetrisGame.pieceTypeB = 4;
                        GameScreen.redrawNext = true;
                    }
                    // At step 5 the landed cells become code 11, and the ghost piece takes its
                    // last one-row move, from rows 8 to 9.
                    if (step == 5) {
                        TetrisGame.board[4][9] = 11;
                        TetrisGame.board[4][10] = 11;
                        TetrisGame.board[5][10] = 11;
                        TetrisGame.ghostBoard[4][8] = 0;
                        TetrisGame.ghostBoard[4][9] = 4;
                        TetrisGame.ghostBoard[5][8] = 0;
                        TetrisGame.ghostBoard[5][9] = 7;
                    }
                    // Step 6 removes the code-11 cells and turns outgoingActive on. At step 7 it
                    // goes off again, while alertShown is set on both steps.
                    if (step == 6) {
                        TetrisGame.board[4][9] = 0;
                        TetrisGame.board[4][10] = 0;
                        TetrisGame.board[5][9] = 0;
                        TetrisGame.board[5][10] = 3;
                        TetrisGame.ghostBoard[4][9] = 0;
                        TetrisGame.ghostBoard[4][10] = 4;
                        TetrisGame.outgoingActive = true;
                        BattleScene.alertShown = true;
                    }
                    // Opens a new drop: a two-cell piece at row 0 of the board and a three-cell
                    // piece at row 0 of the ghost board.
                    if (step == 7) {
                        TetrisGame.outgoingActive = false;
                        BattleScene.alertShown = true;
                        TetrisGame.board[3][0] = 5;
                        TetrisGame.board[4][0] = 4;
                        TetrisGame.ghostBoard[0][0] = 5;
                        TetrisGame.ghostBoard[1][0] = 8;
                        TetrisGame.ghostBoard[2][0] = 7;
                    }
                    // The ghost piece falls two rows per tick while the board piece falls one. At
                    // step 8 the ghost clears row 0 and fills row 2 while the board clears row 0
                    // and fills row 1. At step 11 the ghost goes from 6 to 8 and the board from 3
                    // to 4.
                    if (step > 7 && step < 12) {
                        TetrisGame.ghostBoard[0][-2 + (step - 7) * 2] = 0;
                        TetrisGame.ghostBoard[1][-2 + (step - 7) * 2] = 0;
                        TetrisGame.ghostBoard[2][-2 + (step - 7) * 2] = 0;
                        TetrisGame.ghostBoard[0][(step - 7) * 2] = 5;
                        TetrisGame.ghostBoard[1][(step - 7) * 2] = 8;
                        TetrisGame.ghostBoard[2][(step - 7) * 2] = 7;
                        TetrisGame.board[3][step - 8] = 0;
                        TetrisGame.board[4][step - 8] = 0;
                        TetrisGame.board[3][step - 7] = 5;
                        TetrisGame.board[4][step - 7] = 4;
                        TetrisGame.pieceTypeA = 7;
                        TetrisGame.pieceTypeB = 4;
                        GameScreen.redrawNext = true;
                    }
                    // Step 12 moves the ghost piece from row 8 to row 9, its final resting place.
                    if (step == 12) {
                        TetrisGame.ghostBoard[0][8] = 0;
                        TetrisGame.ghostBoard[1][8] = 0;
                        TetrisGame.ghostBoard[2][8] = 0;
                        TetrisGame.ghostBoard[0][9] = 5;
                        TetrisGame.ghostBoard[1][9] = 8;
                        TetrisGame.ghostBoard[2][9] = 7;
                        // The increment at the end of tick turns 21 into 22, so steps 13 to 21
                        // never run. No branch of this variant matches 22 to 33, so the scene
                        // holds until the wrap. One pass lasts 13 + 12 = 25 ticks.
                        step = 21;
                    }
                    break;
                }
                if (GameScreen.mode == GameScreen.MODE_SHAPE_TUTORIAL) {
                    // Step 0 paints the first entry of GameScreen.shapes, reading indices from the
                    // last down to 1; index 0 is not read. A value v lands at column v %
                    // boardHeight and row v / boardHeight. With a height of 12, v = 25 gives
                    // column 1, row 2.
                    if (step == 0) {
                        for (int j = GameScreen.shapes[0].length - 1; j > 0; --j) {
                            final int x = GameScreen.shapes[0][j] % TetrisGame.boardHeight;
                            final int y = GameScreen.shapes[0][j] / TetrisGame.boardHeight;
                            TetrisGame.board[x][y] = TetrisGame.targetType;
                        }
                        TetrisGame.board[1][11] = 6;
                        TetrisGame.board[1][10] = 5;
                        TetrisGame.board[3][11] = 1;
                        TetrisGame.board[4][11] = 1;
                        TetrisGame.board[6][11] = 8;
                        TetrisGame.board[6][10] = 5;
                    }
                    // Steps 2 to 5 drop a piece in columns 1 and 2 from row 5 to row 8. Its
                    // column-2 cell carries targetType. Steps 1 and 6 change nothing.
                    if (step > 1 && step < 6) {
                        TetrisGame.board[1][2 + step] = 0;
                        TetrisGame.board[2][2 + step] = 0;
                        TetrisGame.board[1][3 + step] = 8;
                        TetrisGame.board[2][3 + step] = TetrisGame.targetType;
                    }
                    // The message set here persists until a stage-3 tick nulls it at the top of
                    // case 3.
                    if (step == 7) {
                        GameScreen.message = "Victory";
                    }
                    break;
                }
                // Used for every mode other than quest, battle and shape. Step 0 lays the bottom
                // row and resets level to 1 and score to 0, raising the matching redraw flags so
                // the panel shows them.
                if (step == 0) {
                    TetrisGame.board[3][11] = 1;
                    TetrisGame.board[4][11] = 2;
                    TetrisGame.board[5][11] = 3;
                    TetrisGame.board[6][11] = 4;
                    TetrisGame.board[7][11] = 4;
                    TetrisGame.level = 1;
                    GameScreen.redrawLevel = true;
                    TetrisGame.score = 0;
                    GameScreen.redrawScore = true;
                }
                // Steps 2 to 6 drop a piece in columns 3 and 4 from row 6 to row 10. Step 2 clears
                // row 5, which is still empty at that point.
                if (step > 1 && step < 7) {
                    TetrisGame.board[3][step + 4] = 1;
                    TetrisGame.board[4][step + 4] = 7;
                    TetrisGame.board[3][step + 3] = 0;
                    TetrisGame.board[4][step + 3] = 0;
                    TetrisGame.pieceTypeA = 4;
                    TetrisGame.pieceTypeB = 4;
                    GameScreen.redrawNext = true;
                }
                // Step 7 marks two cells of column 3 with code 11 and shows a score of 20. Step 8
                // then blanks them.
                if (step == 7) {
                    TetrisGame.board[3][11] = 11;
                    TetrisGame.board[3][10] = 11;
                    TetrisGame.score = 20;
                    GameScreen.redrawScore = true;
                }
                if (step == 8) {
                    TetrisGame.board[3][11] = 0;
                    TetrisGame.board[3][10] = 0;
                }
                // Steps 9 to 12 drop the next piece in columns 6 and 7 from row 7 to row 10,
                // clearing rows 6 to 9 behind it.
                if (step > 8 && step < 13) {
                    TetrisGame.board[6][step - 2] = 4;
                    TetrisGame.board[7][step - 2] = 4;
                    TetrisGame.board[6][step - 3] = 0;
                    TetrisGame.board[7][step - 3] = 0;
                    TetrisGame.pieceTypeA = 1;
                    TetrisGame.pieceTypeB = 7;
                    GameScreen.redrawNext = true;
                }
                // For steps 13 to 19 the 2-by-2 block at columns 6 and 7, rows 10 and 11, shows
                // code 14, score 105 and the Square bonus. Step 20 blanks the block and steps 21
                // to 33 hold.
                if (step > 12 && step < 20) {
                    TetrisGame.board[6][10] = 14;
                    TetrisGame.board[7][11] = 14;
                    TetrisGame.board[6][11] = 14;
                    TetrisGame.board[7][10] = 14;
                    TetrisGame.score = 105;
                    GameScreen.redrawScore = true;
                    TetrisGame.statusText = "Square";
                    GameScreen.showBonus = true;
                }
                if (step == 20) {
                    TetrisGame.board[6][11] = 0;
                    TetrisGame.board[6][10] = 0;
                    TetrisGame.board[7][11] = 0;
                    TetrisGame.board[7][10] = 0;
                    break;
                }
                break;
            }
            case 3: {
                // Runs before the mode checks, so any message left by stage 1 is cleared on every
                // stage-3 tick in every mode.
                GameScreen.message = null;
                if (GameScreen.mode == GameScreen.MODE_SHAPE_TUTORIAL) {
                    // Steps 0 to 4 drop a piece in columns 3 and 4 from row 6 to row 10. The fixed
                    // cells are rewritten each time.
                    if (step < 5) {
                        TetrisGame.board[3][5 + step] = 0;
                        TetrisGame.board[4][5 + step] = 0;
                        TetrisGame.board[3][6 + step] = 7;
                        TetrisGame.board[4][6 + step] = TetrisGame.targetType;
                        TetrisGame.board[4][11] = TetrisGame.targetType;
                        TetrisGame.board[5][11] = 6;
                        TetrisGame.board[6][11] = 1;
                        TetrisGame.board[6][10] = 8;
                        TetrisGame.board[7][11] = 1;
                        TetrisGame.pieceTypeA = 1;
                        TetrisGame.pieceTypeB = 6;
                        GameScreen.redrawNext = true;
                    }
                    // Step 5 moves only the column-3 cell down into row 11, so the piece ends
                    // split across rows 10 and 11.
                    if (step == 5) {
                        TetrisGame.board[3][10] = 0;
                        TetrisGame.board[3][11] = 7;
                    }
                    // Step 6 is deliberately empty, so the board holds still for one tick.
                    if (step == 6) {}
                    // Steps 7 to 11 drop the second piece in columns 7 and 8 from row 6 to row 10,
                    // clearing rows 5 to 9.
                    if (step > 6 && step < 12) {
                        TetrisGame.board[7][-2 + step] = 0;
                        TetrisGame.board[8][-2 + step] = 0;
                        TetrisGame.board[7][-1 + step] = 1;
                        TetrisGame.board[8][-1 + step] = 6;
                        TetrisGame.board[5][11] = 6;
                        TetrisGame.board[6][11] = 1;
                        TetrisGame.board[6][10] = 8;
                        TetrisGame.board[7][11] = 1;
                        TetrisGame.pieceTypeA = 2;
                        TetrisGame.pieceTypeB = 4;
                        GameScreen.redrawNext = true;
                    }
                    // Step 12 settles the column-8 cell into row 11 and marks three cells with
                    // code 11. Step 13 clears them and leaves code 8 at column 6, row 11.
                    if (step == 12) {
                        TetrisGame.board[8][10] = 0;
                        TetrisGame.board[8][11] = 6;
                        TetrisGame.board[6][11] = 11;
                        TetrisGame.board[7][10] = 11;
                        TetrisGame.board[7][11] = 11;
                    }
                    if (step == 13) {
                        TetrisGame.board[6][10] = 0;
                        TetrisGame.board[6][11] = 8;
                        TetrisGame.board[7][10] = 0;
                        TetrisGame.board[7][11] = 0;
                    }
                    break;
                }
                if (GameScreen.mode == GameScreen.MODE_BATTLE_TUTORIAL) {
                    // Steps 0 to 2 move the board piece in columns 4 and 5 from row 7 to row 9,
                    // and the ghost piece from row 8 to row 10, each one row per tick.
                    if (step < 3) {
                        TetrisGame.board[2][10] = 5;
                        TetrisGame.board[3][10] = 6;
                        TetrisGame.board[4][10] = 4;
                        TetrisGame.board[5][10] = 4;
                        TetrisGame.board[4][6 + step] = 0;
                        TetrisGame.board[4][7 + step] = 4;
                        TetrisGame.board[5][6 + step] = 0;
                        TetrisGame.board[5][7 + step] = 4;
                        TetrisGame.ghostBoard[0][9] = 1;
                        TetrisGame.ghostBoard[0][10] = 4;
                        TetrisGame.ghostBoard[1][9] = 5;
                        TetrisGame.ghostBoard[1][10] = 1;
                        TetrisGame.ghostBoard[2][9] = 1;
                        TetrisGame.ghostBoard[2][10] = 7;
                        TetrisGame.ghostBoard[4][7 + step] = 0;
                        TetrisGame.ghostBoard[4][8 + step] = 4;
                        TetrisGame.ghostBoard[5][7 + step] = 0;
                        TetrisGame.ghostBoard[5][8 + step] = 7;
                        TetrisGame.pieceTypeA = 1;
                        TetrisGame.pieceTypeB = 2;
                        GameScreen.redrawNext = true;
                    }
                    // Step 3 raises outgoingActive and paints the 2-by-2 block at columns 4 and 5,
                    // rows 9 and 10, with code 14.
                    if (step == 3) {
                        TetrisGame.outgoingActive = true;
                        BattleScene.alertShown = true;
                        TetrisGame.board[4][9] = 14;
                        TetrisGame.board[4][10] = 14;
                        TetrisGame.board[5][9] = 14;
                        TetrisGame.board[5][10] = 14;
                    }
                    // Step 4 removes that block and places a five-cell row on the ghost board,
                    // columns 0 to 4 of row 0.
                    if (step == 4) {
                        TetrisGame.board[4][9] = 0;
                        TetrisGame.board[4][10] = 0;
                        TetrisGame.board[5][9] = 0;
                        TetrisGame.board[5][10] = 0;
                        TetrisGame.ghostBoard[0][0] = 8;
                        TetrisGame.ghostBoard[1][0] = 5;
                        TetrisGame.ghostBoard[2][0] = 8;
                        TetrisGame.ghostBoard[3][0] = 5;
                        TetrisGame.ghostBoard[4][0] = 8;
                    }
                    // The ghost row falls two rows per tick. At step 5 it clears row 0 and fills
                    // row 2, and at step 8 it clears row 6 and fills row 8. Row 0 is blanked again
                    // on each of these ticks before the move.
                    if (step > 4 && step < 9) {
                        TetrisGame.ghostBoard[0][0] = 0;
                        TetrisGame.ghostBoard[1][0] = 0;
                        TetrisGame.ghostBoard[2][0] = 0;
                        TetrisGame.ghostBoard[3][0] = 0;
                        TetrisGame.ghostBoard[4][0] = 0;
                        TetrisGame.ghostBoard[0][-2 + (step - 4) * 2] = 0;
                        TetrisGame.ghostBoard[1][-2 + (step - 4) * 2] = 0;
                        TetrisGame.ghostBoard[2][-2 + (step - 4) * 2] = 0;
                        TetrisGame.ghostBoard[3][-2 + (step - 4) * 2] = 0;
                        TetrisGame.ghostBoard[4][-2 + (step - 4) * 2] = 0;
                        TetrisGame.ghostBoard[0][(step - 4) * 2] = 8;
                        TetrisGame.ghostBoard[1][(step - 4) * 2] = 5;
                        TetrisGame.ghostBoard[2][(step - 4) * 2] = 8;
                        TetrisGame.ghostBoard[3][(step - 4) * 2] = 5;
                        TetrisGame.ghostBoard[4][(step - 4) * 2] = 8;
                        TetrisGame.outgoingActive = false;
                        BattleScene.alertShown = true;
                    }
                    // Step 9 rearranges a few ghost cells in rows 8 to 10 after the row lands.
                    if (step == 9) {
                        TetrisGame.ghostBoard[1][9] = 1;
                        TetrisGame.ghostBoard[1][8] = 9;
                        TetrisGame.ghostBoard[3][8] = 0;
                        TetrisGame.ghostBoard[3][10] = 5;
                        TetrisGame.ghostBoard[4][8] = 0;
                        TetrisGame.ghostBoard[4][9] = 8;
                    }
                    // Steps 10 to 15 drop a board piece in columns 4 and 5 from row 5 to row 10.
                    // At the same time a ghost piece falls in columns 0 and 1 from row 2 to row 7.
                    if (step >= 10 && step <= 15) {
                        TetrisGame.board[4][-6 + step] = 0;
                        TetrisGame.board[5][-6 + step] = 0;
                        TetrisGame.board[4][-5 + step] = 1;
                        TetrisGame.board[5][-5 + step] = 2;
                        TetrisGame.ghostBoard[0][-9 + step] = 0;
                        TetrisGame.ghostBoard[1][-9 + step] = 0;
                        TetrisGame.ghostBoard[0][-8 + step] = 5;
                        TetrisGame.ghostBoard[1][-8 + step] = 1;
                        TetrisGame.pieceTypeA = 4;
                        TetrisGame.pieceTypeB = 7;
                        GameScreen.redrawNext = true;
                    }
                    // Step 16 queues incomingQueued and sets resetRequested, marking five ghost
                    // cells with code 11.
                    if (step == 16) {
                        TetrisGame.incomingQueued = true;
                        BattleScene.resetRequested = true;
                        TetrisGame.ghostBoard[0][9] = 11;
                        TetrisGame.ghostBoard[1][10] = 11;
                        TetrisGame.ghostBoard[1][9] = 11;
                        TetrisGame.ghostBoard[1][8] = 11;
                        TetrisGame.ghostBoard[1][7] = 9;
                        TetrisGame.ghostBoard[2][9] = 11;
                    }
                    // Step 17 replaces the marked cells with the ghost board's new arrangement.
                    if (step == 17) {
                        TetrisGame.ghostBoard[0][10] = 4;
                        TetrisGame.ghostBoard[1][10] = 9;
                        TetrisGame.ghostBoard[1][9] = 0;
                        TetrisGame.ghostBoard[1][8] = 0;
                        TetrisGame.ghostBoard[1][7] = 0;
                        TetrisGame.ghostBoard[2][9] = 8;
                        TetrisGame.ghostBoard[0][9] = 8;
                        TetrisGame.ghostBoard[0][8] = 5;
                        TetrisGame.ghostBoard[0][7] = 0;
                        TetrisGame.ghostBoard[2][8] = 0;
                    }
                    // Steps 18 to 21 drop a six-cell row across columns 0 to 5, two rows per tick,
                    // with column 0 reaching one row lower. Step 18 fills row 2 plus column 0, row
                    // 3, and clears row 0 plus column 0, row 1. Step 21 fills row 8 and row 9.
                    if (step > 17 && step < 22) {
                        TetrisGame.incomingQueued = false;
                        BattleScene.resetRequested = true;
                        TetrisGame.board[0][-2 + (step - 17) * 2] = 0;
                        TetrisGame.board[1][-2 + (step - 17) * 2] = 0;
                        TetrisGame.board[2][-2 + (step - 17) * 2] = 0;
                        TetrisGame.board[3][-2 + (step - 17) * 2] = 0;
                        TetrisGame.board[4][-2 + (step - 17) * 2] = 0;
                        TetrisGame.board[5][-2 + (step - 17) * 2] = 0;
                        TetrisGame.board[0][-1 + (step - 17) * 2] = 0;
                        TetrisGame.board[0][(step - 17) * 2] = 7;
                        TetrisGame.board[1][(step - 17) * 2] = 6;
                        TetrisGame.board[2][(step - 17) * 2] = 7;
                        TetrisGame.board[3][(step - 17) * 2] = 6;
                        TetrisGame.board[4][(step - 17) * 2] = 7;
                        TetrisGame.board[5][(step - 17) * 2] = 6;
                        TetrisGame.board[0][1 + (step - 17) * 2] = 6;
                    }
                    // Step 22 lays the final shape across rows 8 to 10. Steps 23 to 33 then hold
                    // it.
                    if (step == 22) {
                        TetrisGame.board[2][8] = 0;
                        TetrisGame.board[3][8] = 0;
                        TetrisGame.board[4][8] = 0;
                        TetrisGame.board[5][8] = 0;
                        TetrisGame.board[2][9] = 7;
                        TetrisGame.board[3][9] = 6;
                        TetrisGame.board[4][9] = 7;
                        TetrisGame.board[5][9] = 6;
                        TetrisGame.board[0][8] = 0;
                        TetrisGame.board[0][9] = 7;
                        TetrisGame.board[0][10] = 6;
                        TetrisGame.board[1][8] = 0;
                        TetrisGame.board[1][9] = 0;
                        TetrisGame.board[1][10] = 6;
                        break;
                    }
                    break;
                }
                else {
                    // Steps 0 to 2 drop a vertical pair in columns 3 and 4 from row 1 to row 3,
                    // clearing the row above.
                    if (step < 3) {
                        TetrisGame.board[3][step] = 0;
                        TetrisGame.board[4][step] = 0;
                        TetrisGame.board[3][1 + step] = 1;
                        TetrisGame.board[4][1 + step] = 7;
                    }
                    // Step 3 shifts the pair one column right to columns 4 and 5 on row 4.
                    if (step == 3) {
                        TetrisGame.board[3][step] = 0;
                        TetrisGame.board[4][step] = 0;
                        TetrisGame.board[4][1 + step] = 1;
                        TetrisGame.board[5][1 + step] = 7;
                    }
                    // Step 4 turns the piece upright in column 4, rows 5 and 6.
                    if (step == 4) {
                        TetrisGame.board[4][step] = 0;
                        TetrisGame.board[5][step] = 0;
                        TetrisGame.board[4][1 + step] = 1;
                        TetrisGame.board[4][2 + step] = 7;
                    }
                    // The clear of column 4, row 5 comes before the write of 7 into the same cell,
                    // so the cell ends as 7. The result is 7 in column 4 and 1 in column 5 on row
                    // 5, with row 6 empty.
                    if (step == 5) {
                        TetrisGame.board[4][step] = 0;
                        TetrisGame.board[4][1 + step] = 0;
                        TetrisGame.board[4][step] = 7;
                        TetrisGame.board[5][step] = 1;
                    }
                    if (step > 5 && step < 8) {
                        // The column index is 10 - step, so the pair moves left along row 5. Step
                        // 6 clears columns 4 and 5 and fills 3 and 4, then step 7 clears 3 and 4
                        // and fills 2 and 3. Each clear runs before the overlapping write.
                        TetrisGame.board[5 - step + 5][5] = 0;
                        TetrisGame.board[5 - step + 6][5] = 0;
                        TetrisGame.board[5 - step + 4][5] = 7;
                        TetrisGame.board[5 - step + 5][5] = 1;
                    }
                    // Steps 8 to 13 drop the pair in columns 2 and 3 from row 6 to row 11, with
                    // step 8 first clearing row 5.
                    if (step > 7 && step < 14) {
                        TetrisGame.board[2][step - 3] = 0;
                        TetrisGame.board[3][step - 3] = 0;
                        TetrisGame.board[2][step - 2] = 7;
                        TetrisGame.board[3][step - 2] = 1;
                        break;
                    }
                    break;
                }
            }
            case 5: {
                if (GameScreen.mode == GameScreen.MODE_QUEST_TUTORIAL) {
                    // Steps 0 to 3 drop a piece in columns 3 and 4 from row 7 to row 10. The
                    // bottom cells are repainted every tick.
                    if (step < 4) {
                        TetrisGame.board[3][6 + step] = 0;
                        TetrisGame.board[4][6 + step] = 0;
                        TetrisGame.board[3][7 + step] = 2;
                        TetrisGame.board[4][7 + step] = 7;
                        TetrisGame.board[3][11] = 1;
                        TetrisGame.board[4][11] = 7;
                        TetrisGame.board[5][11] = 4;
                        TetrisGame.board[6][11] = 6;
                        TetrisGame.board[7][11] = 1;
                        TetrisGame.board[7][10] = 8;
                        TetrisGame.board[8][10] = 9;
                        TetrisGame.board[8][11] = 9;
                        TetrisGame.pieceTypeA = 3;
                        TetrisGame.pieceTypeB = 2;
                        GameScreen.redrawNext = true;
                    }
                    if (step == 4) {
                        TetrisGame.needsRedraw = false;
                        TetrisGame.board[4][10] = 9;
                        TetrisGame.board[4][11] = 3;
                        GameScreen.placeBlock(GameScreen.threeCells, GameScreen.boardX, GameScreen.boardY, 4, 10, 1, 0);
                    }
                    // Steps 5 to 8 drop the next piece in columns 5 and 6 from row 7 to row 10,
                    // clearing rows 6 to 9.
                    if (step > 4 && step < 9) {
                        TetrisGame.board[5][1 + step] = 0;
                        TetrisGame.board[6][1 + step] = 0;
                        TetrisGame.board[5][2 + step] = 3;
                        TetrisGame.board[6][2 + step] = 2;
                        TetrisGame.board[3][11] = 1;
                        TetrisGame.board[4][11] = 3;
                        TetrisGame.board[5][11] = 4;
                        TetrisGame.board[6][11] = 6;
                        TetrisGame.pieceTypeA = 7;
                        TetrisGame.pieceTypeB = 4;
                        GameScreen.redrawNext = true;
                    }
                    // Step 9 repeats the step-4 pattern with fortyFiveCells and the indices 6 and
                    // 10.
                    if (step == 9) {
                        TetrisGame.needsRedraw = false;
                        TetrisGame.board[6][10] = 6;
                        TetrisGame.board[6][11] = 2;
                        GameScreen.placeBlock(GameScreen.fortyFiveCells, GameScreen.boardX, GameScreen.boardY, 6, 10, 1, 0);
                    }
                    // Steps 10 to 13 drop the third piece in columns 7 and 8 from row 6 to row 9.
                    if (step > 9 && step < 14) {
                        TetrisGame.board[7][-5 + step] = 0;
                        TetrisGame.board[8][-5 + step] = 0;
                        TetrisGame.board[7][-4 + step] = 7;
                        TetrisGame.board[8][-4 + step] = 4;
                        TetrisGame.board[3][11] = 1;
                        TetrisGame.board[4][11] = 3;
                        TetrisGame.board[5][11] = 4;
                        TetrisGame.board[6][11] = 2;
                        TetrisGame.board[7][11] = 1;
                        TetrisGame.board[7][10] = 8;
                        TetrisGame.board[8][10] = 9;
                        TetrisGame.board[8][11] = 9;
                        TetrisGame.pieceTypeA = 5;
                        TetrisGame.pieceTypeB = 2;
                        GameScreen.redrawNext = true;
                    }
                    // Step 14 repeats the pattern with thirtyCells and the indices 8 and 9. After
                    // that, steps 15 to 33 hold.
                    if (step == 14) {
                        TetrisGame.needsRedraw = false;
                        TetrisGame.board[7][9] = 7;
                        TetrisGame.board[8][9] = 9;
                        TetrisGame.board[8][11] = 4;
                        GameScreen.placeBlock(GameScreen.thirtyCells, GameScreen.boardX, GameScreen.boardY, 8, 9, 2, 0);
                        break;
                    }
                    break;
                }
                if (GameScreen.mode == GameScreen.MODE_BATTLE_TUTORIAL) {
                    // Only step 0 changes anything in this variant. The filled boards then hold
                    // until the wrap at 34 wipes them.
                    if (step == 0) {
                        // Fill both boards with random cells, rerolling a cell that matches the one below it
                        for (int y = TetrisGame.boardHeight - 1; y > 2; --y) {
                            for (int x = 0; x < TetrisGame.boardWidth; ++x) {
                                // Each draw is 1 + |nextInt()| % 9. For example, nextInt 20 gives
                                // 1 + 20 % 9 = 3.
                                TetrisGame.ghostBoard[x][y] = (byte)(1 + Math.abs(TetrisGame.random.nextInt()) % 9);
                                // Math.min keeps y + 1 inside the board on the last row. There the
                                // comparison would test the cell against itself, so the last row
                                // is excluded. On a match, --x makes the loop redo the same column
                                // with a fresh draw, as many times as needed.
                                if (TetrisGame.ghostBoard[x][Math.min(y + 1, TetrisGame.boardHeight - 1)] == TetrisGame.ghostBoard[x][y] && y != TetrisGame.boardHeight - 1) {
                                    --x;
                                }
                            }
                        }
                        // The board's fill stops at row 6, while the ghost fill went up to row 3,
                        // so the player's side starts lower.
                        for (int y = TetrisGame.boardHeight - 1; y > 5; --y) {
                            for (int x = 0; x < TetrisGame.boardWidth; ++x) {
                                TetrisGame.board[x][y] = (byte)(1 + Math.abs(TetrisGame.random.nextInt()) % 9);
                                if (TetrisGame.board[x][Math.min(y + 1, TetrisGame.boardHeight - 1)] == TetrisGame.board[x][y] && y != TetrisGame.boardHeight - 1) {
                                    --x;
                                }
                            }
                        }
                        // These fixed cells are written after the fill and overwrite it where they
                        // overlap, as at column 2, row 3 of the ghost board.
                        TetrisGame.ghostBoard[3][0] = 6;
                        TetrisGame.ghostBoard[3][1] = 2;
                        TetrisGame.ghostBoard[3][2] = 1;
                        TetrisGame.ghostBoard[2][0] = 8;
                        TetrisGame.ghostBoard[2][1] = 3;
                        TetrisGame.ghostBoard[2][3] = 6;
                        TetrisGame.board[3][2] = 2;
                        TetrisGame.board[4][2] = 5;
                        // Portrait frames 30 and 90 are set with a redraw request. The same values
                        // are forced on every tick of the late battle stages below.
                        GameScreen.playerFrame = 30;
                        GameScreen.opponentFrame = 90;
                        GameScreen.redrawPortraits = true;
                        break;
                    }
                    break;
                }
                else if (GameScreen.mode != GameScreen.MODE_SHAPE_TUTORIAL) {
                    // This branch covers any mode that is neither quest, battle nor shape. Step 0
                    // builds the lower stack and sets level 5 and score 1000.
                    if (step == 0) {
                        TetrisGame.board[3][11] = 1;
                        TetrisGame.board[4][11] = 3;
                        TetrisGame.board[5][11] = 4;
                        TetrisGame.board[6][11] = 2;
                        TetrisGame.board[7][11] = 1;
                        TetrisGame.board[7][10] = 8;
                        TetrisGame.board[8][10] = 1;
                        TetrisGame.board[8][11] = 2;
                        TetrisGame.board[3][10] = 5;
                        TetrisGame.board[4][10] = 4;
                        TetrisGame.board[5][10] = 6;
                        TetrisGame.board[6][10] = 7;
                        TetrisGame.board[7][9] = 3;
                        TetrisGame.board[7][8] = 3;
                        TetrisGame.level = 5;
                        GameScreen.redrawLevel = true;
                        TetrisGame.score = 1000;
                        GameScreen.redrawScore = true;
                    }
                    // Steps 2 to 5 drop a vertical pair in columns 4 and 5 two rows per tick,
                    // landing on rows 3, 5, 7 and 9 and clearing rows 1, 3, 5 and 7.
                    if (step > 1 && step < 6) {
                        TetrisGame.board[4][(step - 1) * 2 + 1] = 4;
                        TetrisGame.board[5][(step - 1) * 2 + 1] = 4;
                        TetrisGame.board[4][(step - 1) * 2 - 1] = 0;
                        TetrisGame.board[5][(step - 1) * 2 - 1] = 0;
                        TetrisGame.pieceTypeA = 3;
                        TetrisGame.pieceTypeB = 3;
                        GameScreen.redrawNext = true;
                    }
                    // Step 6 marks three cells with code 14 and raises the score to 1058. Step 7
                    // clears them, and step 8 holds.
                    if (step == 6) {
                        TetrisGame.board[5][9] = 14;
                        TetrisGame.board[4][9] = 14;
                        TetrisGame.board[4][10] = 14;
                        TetrisGame.score = 1058;
                        GameScreen.redrawScore = true;
                    }
                    if (step == 7) {
                        TetrisGame.board[5][9] = 0;
                        TetrisGame.board[4][9] = 0;
                        TetrisGame.board[4][10] = 0;
                    }
                    // Steps 9 to 11 drop a two-cell piece in column 8 two rows per tick. Step 9
                    // fills rows 5 and 4 and clears 3 and 2, while step 11 fills rows 9 and 8 and
                    // clears 7 and 6.
                    if (step > 8 && step < 12) {
                        TetrisGame.board[8][(step - 1) * 2 - 11] = 3;
                        TetrisGame.board[8][(step - 1) * 2 - 12] = 3;
                        TetrisGame.board[8][(step - 1) * 2 - 13] = 0;
                        TetrisGame.board[8][(step - 1) * 2 - 14] = 0;
                        TetrisGame.pieceTypeA = 4;
                        TetrisGame.pieceTypeB = 4;
                        GameScreen.redrawNext = true;
                    }
                    // Steps 12 to 19 show the 2-by-2 block at columns 7 and 8, rows 8 and 9, as
                    // code 12 with score 1177 and the Square bonus. Step 20 clears it.
                    if (step >= 12 && step < 20) {
                        TetrisGame.board[8][8] = 12;
                        TetrisGame.board[7][8] = 12;
                        TetrisGame.board[8][9] = 12;
                        TetrisGame.board[7][9] = 12;
                        TetrisGame.score = 1177;
                        GameScreen.redrawScore = true;
                        TetrisGame.statusText = "Square";
                        GameScreen.showBonus = true;
                    }
                    if (step == 20) {
                        TetrisGame.board[8][8] = 0;
                        TetrisGame.board[7][9] = 0;
                        TetrisGame.board[7][8] = 0;
                        TetrisGame.board[8][9] = 0;
                        break;
                    }
                    break;
                }
                else {
                    // Steps 0 to 4 drop a piece in columns 3 and 4 from row 6 to row 10. They also
                    // keep moveCounter at 9 and ask for the block counter to be redrawn.
                    if (step < 5) {
                        TetrisGame.board[3][5 + step] = 0;
                        TetrisGame.board[4][5 + step] = 0;
                        TetrisGame.board[3][6 + step] = 7;
                        TetrisGame.board[4][6 + step] = 4;
                        TetrisGame.board[2][11] = TetrisGame.targetType;
                        TetrisGame.board[2][10] = TetrisGame.targetType;
                        TetrisGame.board[3][11] = 5;
                        TetrisGame.board[4][11] = 6;
                        TetrisGame.board[5][11] = 6;
                        TetrisGame.board[8][10] = TetrisGame.targetType;
                        TetrisGame.board[8][11] = TetrisGame.targetType;
                        TetrisGame.moveCounter = 9;
                        TetrisGame.pieceTypeA = 4;
                        TetrisGame.pieceTypeB = 1;
                        GameScreen.redrawNext = true;
                        GameScreen.redrawBlocks = true;
                    }
                    // Steps 6 to 10 drop the next piece in columns 6 and 7 from row 7 to row 11,
                    // and bump moveCounter to 10. Step 5 holds.
                    if (step > 5 && step < 11) {
                        TetrisGame.board[6][step] = 0;
                        TetrisGame.board[7][step] = 0;
                        TetrisGame.board[6][1 + step] = 4;
                        TetrisGame.board[7][1 + step] = 1;
                        TetrisGame.pieceTypeA = 2;
                        TetrisGame.pieceTypeB = 3;
                        GameScreen.redrawNext = true;
                        TetrisGame.moveCounter = 10;
                        GameScreen.redrawBlocks = true;
                    }
                    if (step == 11) {
                        // Step 11 hands the board to GameScreen.settleCells. No further writes
                        // follow in this variant.
                        GameScreen.settleCells();
                        break;
                    }
                    break;
                }
            }
            case 7: {
                // Stage 7 has no mode check, so every mode plays this script. Steps 0 to 2 drop a
                // piece in columns 3 and 4 from row 8 to row 10.
                if (step < 3) {
                    TetrisGame.board[3][7 + step] = 0;
                    TetrisGame.board[4][7 + step] = 0;
                    TetrisGame.board[3][8 + step] = 7;
                    TetrisGame.board[4][8 + step] = 4;
                    TetrisGame.board[4][11] = 4;
                    TetrisGame.board[5][11] = 6;
                    TetrisGame.board[6][11] = 1;
                    TetrisGame.board[6][10] = 8;
                    TetrisGame.board[7][11] = 1;
                    TetrisGame.pieceTypeA = 1;
                    TetrisGame.pieceTypeB = 6;
                    GameScreen.redrawNext = true;
                }
                // Step 3 settles the column-3 cell into row 11 and marks column 4, rows 10 and 11,
                // with code 14. Step 4 clears them.
                if (step == 3) {
                    TetrisGame.board[3][10] = 0;
                    TetrisGame.board[3][11] = 7;
                    TetrisGame.board[4][10] = 14;
                    TetrisGame.board[4][11] = 14;
                }
                if (step == 4) {
                    TetrisGame.board[4][10] = 0;
                    TetrisGame.board[4][11] = 0;
                }
                // Steps 5 to 7 drop the next piece in columns 7 and 8 from row 8 to row 10.
                if (step > 4 && step < 8) {
                    TetrisGame.board[7][2 + step] = 0;
                    TetrisGame.board[8][2 + step] = 0;
                    TetrisGame.board[7][3 + step] = 1;
                    TetrisGame.board[8][3 + step] = 6;
                    TetrisGame.pieceTypeA = 7;
                    TetrisGame.pieceTypeB = 4;
                    GameScreen.redrawNext = true;
                }
                // Step 8 settles the column-8 cell and marks three cells with code 11. Step 9
                // clears them, leaving code 8 at column 6, row 11.
                if (step == 8) {
                    TetrisGame.board[8][10] = 0;
                    TetrisGame.board[8][11] = 6;
                    TetrisGame.board[6][11] = 11;
                    TetrisGame.board[7][10] = 11;
                    TetrisGame.board[7][11] = 11;
                }
                if (step == 9) {
                    TetrisGame.board[6][10] = 0;
                    TetrisGame.board[6][11] = 8;
                    TetrisGame.board[7][10] = 0;
                    TetrisGame.board[7][11] = 0;
                    break;
                }
                break;
            }
            case 9: {
                // Steps 0 to 2 drop a piece with column 6 first and column 5 second, from row 8 to
                // row 10, over a prepared bottom.
                if (step < 3) {
                    TetrisGame.board[6][7 + step] = 0;
                    TetrisGame.board[5][7 + step] = 0;
                    TetrisGame.board[6][8 + step] = 7;
                    TetrisGame.board[5][8 + step] = 4;
                    TetrisGame.board[1][11] = 1;
                    TetrisGame.board[1][10] = 9;
                    TetrisGame.board[4][11] = 4;
                    TetrisGame.board[5][11] = 6;
                    TetrisGame.board[3][10] = 4;
                    TetrisGame.board[4][10] = 4;
                    TetrisGame.board[3][11] = 1;
                    TetrisGame.pieceTypeA = 4;
                    TetrisGame.pieceTypeB = 1;
                    GameScreen.redrawNext = true;
                }
                // Steps 3 to 5 drop the column-6 cell into row 11. They also move a second piece
                // in columns 4 and 5 from row 7 to row 9.
                if (step > 2 && step < 6) {
                    TetrisGame.board[6][10] = 0;
                    TetrisGame.board[6][11] = 7;
                    TetrisGame.board[4][3 + step] = 0;
                    TetrisGame.board[5][3 + step] = 0;
                    TetrisGame.board[4][4 + step] = 4;
                    TetrisGame.board[5][4 + step] = 1;
                    TetrisGame.pieceTypeA = 4;
                    TetrisGame.pieceTypeB = 7;
                    GameScreen.redrawNext = true;
                }
                // Steps 6 to 14 show five cells forming a plus around column 4, row 10, as code
                // 14, with the "+ Shape" bonus raised on each tick.
                if (step >= 6 && step < 15) {
                    GameScreen.showBonus = true;
                    TetrisGame.statusText = "+ Shape";
                    TetrisGame.board[4][11] = 14;
                    TetrisGame.board[4][10] = 14;
                    TetrisGame.board[4][9] = 14;
                    TetrisGame.board[3][10] = 14;
                    TetrisGame.board[5][10] = 14;
                }
                // Step 15 clears the plus and leaves a single code-1 cell at column 5, row 10.
                // Steps 16 to 33 hold.
                if (step == 15) {
                    TetrisGame.board[5][9] = 0;
                    TetrisGame.board[4][11] = 0;
                    TetrisGame.board[4][10] = 0;
                    TetrisGame.board[4][9] = 0;
                    TetrisGame.board[3][10] = 0;
                    TetrisGame.board[5][10] = 1;
                    TetrisGame.board[1][10] = 0;
                    break;
                }
                break;
            }
            case 11: {
                // Steps 0 to 4 drop a piece in columns 5 and 6 from row 5 to row 9, over a stack
                // rebuilt each tick.
                if (step < 5) {
                    TetrisGame.board[6][4 + step] = 0;
                    TetrisGame.board[5][4 + step] = 0;
                    TetrisGame.board[6][5 + step] = 7;
                    TetrisGame.board[5][5 + step] = 4;
                    TetrisGame.board[3][10] = 3;
                    TetrisGame.board[3][9] = 5;
                    TetrisGame.board[5][10] = 4;
                    TetrisGame.board[4][8] = 1;
                    TetrisGame.board[4][9] = 4;
                    TetrisGame.board[4][10] = 1;
                    TetrisGame.board[5][11] = 6;
                    TetrisGame.board[4][11] = 3;
                    TetrisGame.board[3][11] = 3;
                    TetrisGame.board[4][7] = 3;
                    TetrisGame.pieceTypeA = 7;
                    TetrisGame.pieceTypeB = 1;
                    GameScreen.redrawNext = true;
                }
                // Step 5 settles column 6 into row 11 and marks three cells with code 14. Steps 6
                // to 9 hold them.
                if (step == 5) {
                    TetrisGame.board[6][9] = 0;
                    TetrisGame.board[6][11] = 7;
                    TetrisGame.board[5][10] = 14;
                    TetrisGame.board[5][9] = 14;
                    TetrisGame.board[4][9] = 14;
                }
                // Step 10 clears the marked cells, shifts the stack in column 4 and marks two
                // cells with code 11.
                if (step == 10) {
                    TetrisGame.board[5][10] = 0;
                    TetrisGame.board[5][9] = 0;
                    TetrisGame.board[4][8] = 3;
                    TetrisGame.board[4][7] = 0;
                    TetrisGame.board[4][9] = 11;
                    TetrisGame.board[4][10] = 11;
                }
                // Step 15 replaces them with a 2-by-2 block of code 12 at columns 3 and 4, rows 10
                // and 11.
                if (step == 15) {
                    TetrisGame.board[4][8] = 0;
                    TetrisGame.board[4][9] = 0;
                    TetrisGame.board[3][11] = 12;
                    TetrisGame.board[3][10] = 12;
                    TetrisGame.board[4][11] = 12;
                    TetrisGame.board[4][10] = 12;
                }
                // Since step is at most 33 inside the switch, this runs for steps 16 to 33. It
                // keeps the Combo bonus up and rewrites the same cleared cells each tick.
                if (step > 15) {
                    GameScreen.showBonus = true;
                    TetrisGame.statusText = "Combo";
                    TetrisGame.board[3][9] = 0;
                    TetrisGame.board[3][11] = 5;
                    TetrisGame.board[3][10] = 0;
                    TetrisGame.board[4][11] = 0;
                    TetrisGame.board[4][10] = 0;
                    break;
                }
                break;
            }
        }
        // stageCount * 2 - 4 is 8, so in battle mode stages 9 and 11 reset the portraits to frames
        // 30 and 90 after every tick's writes.
        if (LevelSetup.stage > LevelSetup.stageCount * 2 - 4 && GameScreen.mode == GameScreen.MODE_BATTLE_TUTORIAL) {
            GameScreen.playerFrame = 30;
            GameScreen.opponentFrame = 90;
            GameScreen.redrawPortraits = true;
        }
        // After 34 steps the animation restarts; every second restart signals the owning screen
        if (++LevelSetup.step == 34) {
            // For battle stages beyond 8 the wipe is skipped, so their final board stays in place
            // into the next pass.
            if (LevelSetup.stage <= LevelSetup.stageCount * 2 - 4 || GameScreen.mode != GameScreen.MODE_BATTLE_TUTORIAL) {
                for (int x2 = 0; x2 < TetrisGame.boardWidth; ++x2) {
                    for (int y = 0; y < TetrisGame.boardHeight; ++y) {
                        TetrisGame.board[x2][y] = 0;
                        // The ghost board is wiped only in battle mode, the one variant family
                        // that draws on it.
                        if (GameScreen.mode == GameScreen.MODE_BATTLE_TUTORIAL) {
                            TetrisGame.ghostBoard[x2][y] = 0;
                        }
                    }
                }
                // Marks both boards for redraw so the wiped cells are repainted.
                TetrisGame.needsRedraw = true;
                TetrisGame.ghostChanged = true;
            }
            // Returning to 0 lets the next tick rerun each script's step-0 setup, such as the
            // stage-5 random fill.
            LevelSetup.step = 0;
            // Most scripts wrap every 34 ticks, so the flag is raised every 68 ticks. The battle
            // stage-1 jump shortens a pass to 25 ticks, making it 50.
            if (++LevelSetup.cycleCount == 2) {
                // Battle mode signals HelpScreen.pendingUp, and every other mode signals
                // LevelScreen.pendingLeft.
                if (GameScreen.mode == GameScreen.MODE_BATTLE_TUTORIAL) {
                    HelpScreen.pendingUp = true;
                }
                else {
                    LevelScreen.pendingLeft = true;
                }
                LevelSetup.cycleCount = 0;
            }
        }
    }
}
