// Computer opponent: picks a target column for each falling pair and steers it there.
public class GameLogic extends TetrisGame
{
    /**
     * Set when a new pair should be placed on the next tick that is not resolving matches. It is
     * set after a chain ends, after a pair lands and after falling garbage settles, and cleared
     * once a pair or the outgoing garbage has been placed.
     */
    static boolean spawnPending;
    /**
     * Set by the scoring pass at the end of update when matches were found; the next update then
     * clears those matches instead of moving the pair.
     */
    static boolean clearPending;
    /**
     * Gates the first slideAndMerge call when a pair lands; it is set to true at spawn and again
     * after every landing.
     */
    static boolean mergeLeadPiece;

    /**
     * Sizes the per-column top-type table that chooseMove fills; the array is static, so a new
     * instance replaces the one shared with earlier instances.
     */
    public GameLogic()
    {
        slotValues = new int[boardWidth];
    }

    /**
     * Runs one opponent tick. A tick either clears the matches found on the previous tick or, when
     * none are pending, spawns, steers and drops the pair. Either way, matches recorded during the
     * tick are scored at the end and flag the next tick to clear them, so a chain unfolds one link
     * per tick.
     */
    void update()
    {
        if(clearPending)
        {
            // Reset before clearing, so it is true afterwards only if clearing recorded a
            // follow-up match; that is how the end of the chain is detected below.
            hasClearedMatch = false;
            // A new pair is requested now unless outgoing garbage is still settling;
            // collapseBlocks requests it once the garbage has settled.
            if(!incomingLocked)
                spawnPending = true;
            int count = clearedMatchCount;
            clearedMatchCount = 0;
            // The types are read first, since clearing records new matches over these entries.
            byte[] types = new byte[count];
            for(int m = 0; m < count; m++)
                types[m] = clearedMatches[m][2];
            for(int m = 0; m < count; m++)
                TetrisGame.clearCellType(types[m], ghostBoard, false);

            // No follow-up match, so the chain is over and its score is finalised and sent.
            if(!hasClearedMatch)
            {
                // Integer scaling by chain length: two links give x1.2, three x1.4, four x1.8, and
                // any other length is unscaled. For a pending score of 10 and three links, 10 * 7
                // / 5 = 14.
                if(opponentComboCount == 2)
                    opponentPendingScore = (opponentPendingScore * 6) / 5;
                else
                if(opponentComboCount == 3)
                    opponentPendingScore = (opponentPendingScore * 7) / 5;
                else
                if(opponentComboCount == 4)
                    opponentPendingScore = (opponentPendingScore * 9) / 5;
                // Each link beyond the first adds one to pendingBonus, so a three-link chain adds
                // 2, which shiftColumns then applies to ghostBoard.
                if(opponentComboCount > 1)
                {
                    GameScreen.opponentFrame = 20;
                    GameScreen.redrawPortraits = true;
                    GameScreen.showBonus = true;
                    TetrisGame.statusText = "Combo";
                    pendingBonus += opponentComboCount - 1;
                }
                if(pendingBonus > 0)
                {
                    GameScreen.shiftColumns(pendingBonus, ghostBoard);
                    pendingBonus = 0;
                }
                opponentComboCount = 0;
                // Opponent character 8 gets a further x1.5 after the chain scaling, so 14 becomes
                // 21.
                if(GameScreen.opponentChar == 8)
                    opponentPendingScore = (opponentPendingScore * 3) / 2;
                // With no garbage falling, the score is queued at once, plus the length of
                // pendingGarbageCells when incomingQueued is set; otherwise it is held in
                // pendingIncomingLines.
                if(!garbageFalling)
                {
                    if(incomingQueued)
                        opponentPendingScore += pendingGarbageCells.length;
                    queueGarbage(opponentPendingScore, false);
                } else
                {
                    pendingIncomingLines = opponentPendingScore;
                }
                opponentPendingScore = 0;
            }
            // Reset the chain flags so the next tick steers the pair again.
            clearPending = false;
            comboPending = false;
            secondMove = false;
        } else
        {
            // opponentTickPeriod must be positive. The pair drops only on ticks where tickPhase wraps to
            // 0.
            tickPhase = (tickPhase + 1) % opponentTickPeriod;
            if(spawnPending)
            {
                // Cells waiting in outgoingCells are written into ghostBoard before any pair
                // spawns; incomingLocked then makes later ticks run collapseBlocks until they
                // settle.
                if(TetrisGame.outgoingActive)
                {
                    spawnPending = false;
                    incomingLocked = true;
                    BattleScene.alertShown = true;
                    outgoingActive = false;
                    // More than five cells, or garbageRaised being set, adds a 300 ms pause first.
                    if(outgoingCells.length > 5 || garbageRaised)
                    {
                        GameScreen.delay(300L);
                        garbageRaised = false;
                    }
                    for(int idx = 0; idx < outgoingCells.length; idx++)
                    {
                        for(int x = 2; x < 4; x++)
                        {
                            for(int y = 3; y < 7; y++)
                                ghostRedrawMask[x][y] = true;

                        }

                        // Each slot encodes a cell as row * boardHeight + column; with boardHeight
                        // 12, slot 27 is row 2, column 3.
                        int row = outgoingSlots[idx] / boardHeight;
                        int col = outgoingSlots[idx] % boardHeight;
                        // An occupied target cell means the garbage cannot fit, and the round ends
                        // through endRound(true).
                        if(ghostBoard[col][row] != 0)
                        {
                            for(int w = 0; w < boardWidth; w++)
                                ghostRedrawMask[0][w] = true;

                            GameScreen.endRound(true);
                            return;
                        }
                        ghostBoard[col][row] = outgoingCells[idx];
                    }

                    return;
                }
                if(deferredScore != 0)
                {
                    TetrisGame.queueGarbage(deferredScore, true);
                    deferredScore = 0;
                }
                // The pair always starts side by side in row 0, piece A in column 3 and piece B in
                // column 4.
                mergeLeadPiece = true;
                moveDone = false;
                ghostCol1 = 3;
                ghostRow1 = 0;
                ghostCol2 = 4;
                ghostRow2 = 0;
                // Spawn cells already taken: the opponent has lost
                if(ghostBoard[ghostCol1][ghostRow1] != 0 || ghostBoard[ghostCol2][ghostRow2] != 0)
                {
                    GameScreen.endRound(true);
                    return;
                }
                ghostBoard[ghostCol1][ghostRow1] = pieceA;
                ghostBoard[ghostCol2][ghostRow2] = pieceB;
                TetrisGame.markDirtyArea(ghostCol1, ghostRow1, ghostRedrawMask);
                TetrisGame.markDirtyArea(ghostCol1, ghostRow1, ghostRedrawMask);
                // chooseMove scans from row 1 down, so the pair just placed in row 0 does not
                // affect its choice.
                chooseMove();
                // The next pair is drawn only after chooseMove, which reads pieceA and pieceB as
                // the pair just placed.
                pieceA = TetrisGame.nextPieceType(false);
                pieceB = TetrisGame.nextPieceType(false);
                spawnPending = false;
            }
            // While garbage settles, the pair neither moves nor falls.
            if(incomingLocked)
            {
                collapseBlocks();
            } else
            {
                // The old positions are kept so the vacated cells can be marked for redraw below.
                prevCol1 = ghostCol1;
                prevRow1 = ghostRow1;
                prevCol2 = ghostCol2;
                prevRow2 = ghostRow2;
                // Steering runs only while moveDone is false, and moveCursor itself acts only on
                // every second call.
                if(!moveDone)
                    moveCursor();
                // The gravity step runs only on ticks where tickPhase wrapped to 0, so with an
                // opponentTickPeriod of 4 the pair falls on one tick in four.
                if(tickPhase == 0 && !incomingLocked)
                {
                    TetrisGame.moveSegmentRight(false);
                    // When half A did not move, moveSegmentRight is called again for as long as
                    // ghostMovedB stays set, and the same the other way round, so a half still
                    // falling finishes its drop within this tick.
                    if(!ghostMovedA)
                        while(ghostMovedB) 
                            TetrisGame.moveSegmentRight(false);
                    if(!ghostMovedB)
                        while(ghostMovedA) 
                            TetrisGame.moveSegmentRight(false);
                    // Both halves have landed.
                    if(!ghostMovedA && !ghostMovedB)
                    {
                        // With piece A directly above piece B, the code-4 call runs before the
                        // code-3 call; in every other layout the order is reversed. Each call is
                        // followed by a dirty mark on its half.
                        if(ghostCol1 == ghostCol2 && ghostRow1 == ghostRow2 - 1)
                        {
                            if(mergeLeadPiece)
                                TetrisGame.slideAndMerge(4, (byte)0, (byte)0, true, true);
                            mergeLeadPiece = true;
                            secondMove = true;
                            TetrisGame.markDirtyArea(ghostCol2, ghostRow2, ghostRedrawMask);
                            TetrisGame.slideAndMerge(3, (byte)0, (byte)0, true, true);
                            comboPending = true;
                            TetrisGame.markDirtyArea(ghostCol1, ghostRow1, ghostRedrawMask);
                        } else
                        {
                            if(mergeLeadPiece)
                                TetrisGame.slideAndMerge(3, (byte)0, (byte)0, true, true);
                            mergeLeadPiece = true;
                            comboPending = true;
                            TetrisGame.markDirtyArea(ghostCol1, ghostRow1, ghostRedrawMask);
                            TetrisGame.slideAndMerge(4, (byte)0, (byte)0, true, true);
                            secondMove = true;
                            TetrisGame.markDirtyArea(ghostCol2, ghostRow2, ghostRedrawMask);
                        }
                        // The landed pair is done, so a new one is requested unless garbage is
                        // settling.
                        if(!incomingLocked)
                            spawnPending = true;
                    }
                }
                // Old and new cells of each half are both marked, so vacated cells are redrawn
                // empty as well as the occupied ones.
                ghostRedrawMask[ghostCol1][ghostRow1] = true;
                ghostRedrawMask[prevCol1][prevRow1] = true;
                ghostRedrawMask[ghostCol2][ghostRow2] = true;
                ghostRedrawMask[prevCol2][prevRow2] = true;
            }
        }
        // Matches recorded during this tick are scored whichever branch ran. Each match that
        // floodFill accepts adds a link to opponentComboCount and its scorePiece value to the
        // pending score.
        if(hasClearedMatch)
        {
            for(int m = 0; m < clearedMatchCount; m++)
            {
                if(floodFill(clearedMatches[m], true))
                {
                    opponentComboCount++;
                    opponentPendingScore += TetrisGame.scorePiece(clearedMatches[m], ghostBoard, false);
                }
            }

            clearPending = true;
            return;
        }
    }

    /**
     * Moves outgoing garbage cells down by at most one row per call, walking the slots from last
     * to first. A cell drops when the cell below it is empty, and its slot grows by boardHeight,
     * which is one row down in the slot encoding; otherwise it goes to slideAndMerge with code 5.
     * A call that moves nothing unlocks play and requests the next pair.
     */
    void collapseBlocks()
    {
        GameScreen.opponentFrame = 90;
        GameScreen.playerFrame = 30;
        GameScreen.redrawPortraits = true;
        boolean collapsed = false;
        try
        {
            for(int k = outgoingCells.length - 1; k >= 0; k--)
            {
                int row = outgoingSlots[k] / boardHeight;
                int col = outgoingSlots[k] % boardHeight;
                // The row is clamped at the bottom, so a cell on the last row tests its own
                // occupied cell and does not move.
                if(ghostBoard[col][Math.min(boardHeight - 1, row + 1)] == 0)
                {
                    ghostBoard[col][row] = 0;
                    ghostBoard[col][row + 1] = outgoingCells[k];
                    ghostRedrawMask[col][row] = true;
                    ghostRedrawMask[col][row + 1] = true;
                    outgoingSlots[k] += boardHeight;
                    collapsed = true;
                    continue;
                }
                // With more cells than boardWidth, an inner loop checks cell k against each cell
                // from index boardWidth on, and slideAndMerge code 5 runs for k while nothing has
                // moved in this call.
                if(outgoingCells.length > boardWidth)
                {
                    for(int o = boardWidth; o < outgoingCells.length; o++)
                    {
                        int row2 = outgoingSlots[o] / boardHeight;
                        int col2 = outgoingSlots[o] % boardHeight;
                        if(outgoingSlots[k] == outgoingSlots[o] + boardHeight && ghostBoard[col2][Math.min(boardHeight - 1, row2 + 1)] == 0)
                        {
                            ghostBoard[col][row] = 0;
                            ghostBoard[col][row + 1] = outgoingCells[k];
                            ghostRedrawMask[col][row] = true;
                            ghostRedrawMask[col][row + 1] = true;
                            outgoingSlots[k] += boardHeight;
                            collapsed = true;
                        }
                        if(!collapsed)
                            TetrisGame.slideAndMerge(5, (byte)col, (byte)row, false, false);
                    }

                } else
                {
                    TetrisGame.slideAndMerge(5, (byte)col, (byte)row, false, false);
                }
            }

            // Nothing fell in this call, so the garbage has settled: the slot arrays are dropped,
            // ghostChanged is set and a new pair is requested.
            if(!collapsed)
            {
                incomingLocked = false;
                outgoingCells = null;
                ghostChanged = true;
                outgoingSlots = null;
                spawnPending = true;
                return;
            }
        }
        catch(Exception ex) { }
    }

    /**
     * Picks a landing spot for the pair just spawned. It sets moveFrom as piece A's target column
     * and moveTo as piece B's, and, when the two are equal, flipped, where true puts piece A below
     * piece B. Rules are tried in order and the first hit returns. The exact-type rules run only
     * at nonzero difficulty; the later rules count a piece as matching when its type equals the
     * column's top type, that type plus 4, or that type minus 4.
     */
    void chooseMove()
    {
        int bestCol = 0;
        for(int c = 0; c < boardWidth; c++)
            slotFill[c] = boardHeight - 1;

        // Record the top filled row and top piece type of each column
        for(int c = 0; c < boardWidth; c++)
        {
            slotValues[c] = 0;
            // Rows are scanned from 1 because the new pair sits in row 0. Cells holding 9 set
            // slotFill but not slotValues, and the scan carries on below them.
            for(int r = 1; r < boardHeight; r++)
                if(ghostBoard[c][r] == 0)
                {
                    // A column whose scan reaches an empty bottom row becomes bestCol. Otherwise
                    // bestCol moves to the column whose first filled row lies lowest, so for first
                    // filled rows 5, 8 and 3 it ends on the column with 8.
                    if(r == boardHeight - 1)
                        bestCol = c;
                } else
                {
                    if(slotFill[c] == boardHeight - 1)
                    {
                        slotFill[c] = r;
                        if(slotFill[bestCol] < slotFill[c])
                            bestCol = c;
                    }
                    if(ghostBoard[c][r] != 9)
                    {
                        slotValues[c] = ghostBoard[c][r];
                        break;
                    }
                }
        }
        // Fallback if no later rule returns: the last pair of adjacent columns with no top type,
        // with piece A in the left one. If there is none, moveFrom and moveTo keep the values from
        // the previous pair.
        for(int c = 0; c < boardWidth - 1; c++)
            if(slotValues[c] == 0 && slotValues[c + 1] == 0)
            {
                moveFrom = c;
                moveTo = c + 1;
            }

        if(BattleScene.difficulty != 0)
        {
            // Both pieces match neighbouring tops exactly, in either order.
            for(int c = 0; c < boardWidth - 1; c++)
                if(pieceA == slotValues[c] && pieceB == slotValues[c + 1])
                {
                    moveFrom = c;
                    moveTo = c + 1;
                    return;
                }
                else
                if(pieceA == slotValues[c + 1] && pieceB == slotValues[c])
                {
                    moveFrom = c + 1;
                    moveTo = c;
                    return;
                }

            // One piece matches a top exactly and the neighbouring column has no top type, so the
            // other piece goes there.
            for(int c = 0; c < boardWidth - 1; c++)
                if(pieceA == slotValues[c] && slotValues[c + 1] == 0)
                {
                    moveFrom = c;
                    moveTo = c + 1;
                    return;
                }
                else
                if(pieceA == slotValues[c + 1] && slotValues[c] == 0)
                {
                    moveFrom = c + 1;
                    moveTo = c;
                    return;
                }
                else
                if(pieceB == slotValues[c] && slotValues[c + 1] == 0)
                {
                    moveFrom = c + 1;
                    moveTo = c;
                    return;
                }
                else
                if(pieceB == slotValues[c + 1] && slotValues[c] == 0)
                {
                    moveFrom = c;
                    moveTo = c + 1;
                    return;
                }

            // Stack vertically on the first column whose top matches a piece, with that piece at
            // the bottom. If that column's first filled row is above row 4 and the piece type is
            // above 4, the pair goes to bestCol instead, with the higher of the two types at the
            // bottom.
            for(int c = 0; c < boardWidth; c++)
                if(pieceA == slotValues[c])
                {
                    if(slotFill[c] < 4 && pieceA > 4)
                    {
                        moveFrom = bestCol;
                        moveTo = bestCol;
                        flipped = pieceA > pieceB;
                    } else
                    {
                        moveFrom = c;
                        moveTo = c;
                        flipped = true;
                    }
                    return;
                }
                else
                if(pieceB == slotValues[c])
                {
                    if(slotFill[c] < 4 && pieceB > 4)
                    {
                        moveFrom = bestCol;
                        moveTo = bestCol;
                        flipped = pieceB > pieceA;
                    } else
                    {
                        moveFrom = c;
                        moveTo = c;
                        flipped = false;
                    }
                    return;
                }

        }
        // Loose rules, reached at every difficulty when nothing returned above. First, one piece
        // beside a column with no top type; for example, a top type of 2 accepts pieces 2 and 6.
        int c = 0;
        do
        {
            if(c >= boardWidth - 1)
                break;
            if((pieceA == slotValues[c] + 4 || pieceA == slotValues[c] || pieceA == slotValues[c] - 4) && slotValues[c] != 0 && slotValues[c + 1] == 0)
            {
                moveFrom = c;
                moveTo = c + 1;
                return;
            }
            if((pieceA == slotValues[c + 1] + 4 || pieceA == slotValues[c + 1] || pieceA == slotValues[c + 1] - 4) && slotValues[c + 1] != 0 && slotValues[c] == 0)
            {
                moveFrom = c + 1;
                moveTo = c;
                return;
            }
            if((pieceB == slotValues[c] + 4 || pieceB == slotValues[c] || pieceB == slotValues[c] - 4) && slotValues[c] != 0 && slotValues[c + 1] == 0)
            {
                moveFrom = c + 1;
                moveTo = c;
                return;
            }
            if((pieceB == slotValues[c + 1] + 4 || pieceB == slotValues[c + 1] || pieceB == slotValues[c + 1] - 4) && slotValues[c + 1] != 0 && slotValues[c] == 0)
            {
                moveFrom = c;
                moveTo = c + 1;
                return;
            }
            c++;
        } while(true);
        // Both pieces loosely match neighbouring tops, in either order.
        int c2 = 0;
        do
        {
            if(c2 >= boardWidth - 1)
                break;
            if((pieceA == slotValues[c2] || pieceA == slotValues[c2] + 4 || pieceA == slotValues[c2] - 4) && slotValues[c2] != 0 && slotValues[c2 + 1] != 0 && (pieceB == slotValues[c2 + 1] || pieceB == slotValues[c2 + 1] + 4 || pieceB == slotValues[c2 + 1] - 4))
            {
                moveFrom = c2;
                moveTo = c2 + 1;
                return;
            }
            if((pieceA == slotValues[c2 + 1] || pieceA == slotValues[c2 + 1] + 4 || pieceA == slotValues[c2 + 1] - 4) && slotValues[c2] != 0 && slotValues[c2 + 1] != 0 && (pieceB == slotValues[c2] || pieceB == slotValues[c2] + 4 || pieceB == slotValues[c2] - 4))
            {
                moveFrom = c2 + 1;
                moveTo = c2;
                return;
            }
            c2++;
        } while(true);
        // Only piece A is tested here: it matches loosely, and piece B goes on a neighbouring
        // column whose top type is below 4.
        int c3 = 0;
        do
        {
            if(c3 >= boardWidth - 1)
                break;
            if((pieceA == slotValues[c3] || pieceA == slotValues[c3] + 4 || pieceA == slotValues[c3] - 4) && slotValues[c3] != 0 && slotValues[c3 + 1] != 0 && slotValues[c3 + 1] < 4)
            {
                moveFrom = c3;
                moveTo = c3 + 1;
                return;
            }
            if((pieceA == slotValues[c3 + 1] || pieceA == slotValues[c3 + 1] + 4 || pieceA == slotValues[c3 + 1] - 4) && slotValues[c3] != 0 && slotValues[c3 + 1] != 0 && slotValues[c3] < 4)
            {
                moveFrom = c3 + 1;
                moveTo = c3;
                return;
            }
            c3++;
        } while(true);
        // Vertical loose match; here the bestCol detour depends only on the column's first filled
        // row being above row 4, not on the piece type.
        for(int c4 = 0; c4 < boardWidth; c4++)
        {
            if(slotValues[c4] != 0 && (pieceA == slotValues[c4] + 4 || pieceA == slotValues[c4] || pieceA == slotValues[c4] - 4))
            {
                if(slotFill[c4] < 4)
                {
                    moveFrom = bestCol;
                    moveTo = bestCol;
                    flipped = pieceA > pieceB;
                } else
                {
                    moveFrom = c4;
                    moveTo = c4;
                    flipped = true;
                }
                return;
            }
            if(slotValues[c4] != 0 && (pieceB == slotValues[c4] + 4 || pieceB == slotValues[c4] || pieceB == slotValues[c4] - 4))
            {
                if(slotFill[c4] < 4)
                {
                    moveFrom = bestCol;
                    moveTo = bestCol;
                    flipped = pieceB > pieceA;
                } else
                {
                    moveFrom = c4;
                    moveTo = c4;
                    flipped = false;
                }
                return;
            }
        }

    }

    /**
     * Steers the pair one step toward the layout chooseMove set, with piece A at ghostCol1,
     * ghostRow1 ending in column moveFrom. If moveFrom is greater than moveTo, the pair ends
     * horizontal with A on the right. If they are equal, it ends vertical, with A below when
     * flipped is set. If moveFrom is smaller, A stays on the left. Each acting call makes at most
     * one rotation or one sideways shift, and rotations are tried first.
     */
    void moveCursor()
    {
        // Only acts on every second call
        toggle = !toggle;
        if(toggle)
            return;
        // Rotation from horizontal with A on the left to vertical: B moves into the cell under A,
        // which must be empty and above the last row.
        if((moveFrom > moveTo || moveFrom == moveTo) && ghostCol1 < ghostCol2 && ghostBoard[ghostCol1][Math.min(boardHeight - 1, ghostRow1 + 1)] == 0 && ghostRow1 + 1 < boardHeight - 1)
        {
            ghostBoard[ghostCol1][ghostRow1 + 1] = ghostBoard[ghostCol2][ghostRow2];
            ghostBoard[ghostCol2][ghostRow2] = 0;
            ghostCol2--;
            ghostRow2++;
            return;
        }
        // Vertical with A above B to horizontal with B on the left: A moves one column right and B
        // rises into A's old cell.
        if((moveFrom > moveTo || moveFrom == moveTo && flipped) && ghostCol1 == ghostCol2 && ghostRow1 < ghostRow2 && ghostBoard[Math.min(boardWidth - 1, ghostCol1 + 1)][ghostRow1] == 0)
        {
            ghostBoard[ghostCol1 + 1][ghostRow1] = ghostBoard[ghostCol1][ghostRow1];
            ghostBoard[ghostCol1][ghostRow1] = ghostBoard[ghostCol2][ghostRow2];
            ghostBoard[ghostCol2][ghostRow2] = 0;
            ghostCol1++;
            ghostRow2--;
            return;
        }
        // For a flipped vertical target, once B is left of A, A drops under B, leaving A below.
        if(flipped && moveFrom == moveTo && ghostCol1 > ghostCol2 && ghostBoard[ghostCol2][Math.min(boardHeight - 1, ghostRow2 + 1)] == 0)
        {
            ghostBoard[ghostCol2][ghostRow2 + 1] = ghostBoard[ghostCol1][ghostRow1];
            ghostBoard[ghostCol1][ghostRow1] = 0;
            ghostCol1--;
            ghostRow1++;
            return;
        }
        // The shift left needs both destination cells free, or only the leading half's destination
        // free when the other half moves into the cell it leaves.
        if(moveFrom < ghostCol1)
        {
            if((ghostBoard[Math.max(0, ghostCol1 - 1)][ghostRow1] == 0 && ghostBoard[Math.max(0, ghostCol2 - 1)][ghostRow2] == 0) || (ghostBoard[Math.max(0, ghostCol1 - 1)][ghostRow1] == 0 && ghostCol2 == ghostCol1 + 1) || (ghostBoard[Math.max(0, ghostCol2 - 1)][ghostRow2] == 0 && ghostCol1 == ghostCol2 + 1))
            {
                byte typeA = ghostBoard[ghostCol1][ghostRow1];
                byte typeB = ghostBoard[ghostCol2][ghostRow2];
                ghostBoard[ghostCol1][ghostRow1] = 0;
                ghostBoard[ghostCol2][ghostRow2] = 0;
                ghostBoard[Math.max(0, ghostCol1 - 1)][ghostRow1] = typeA;
                ghostBoard[Math.max(0, ghostCol2 - 1)][ghostRow2] = typeB;
                ghostCol1--;
                ghostCol2--;
                return;
            }
        } else
        if(moveFrom > ghostCol1 && ((ghostBoard[Math.min(boardWidth - 1, ghostCol1 + 1)][ghostRow1] == 0 && ghostBoard[Math.min(boardWidth - 1, ghostCol2 + 1)][ghostRow2] == 0) || (ghostBoard[Math.min(boardWidth - 1, ghostCol1 + 1)][ghostRow1] == 0 && ghostCol2 == ghostCol1 - 1) || (ghostBoard[Math.min(boardWidth - 1, ghostCol2 + 1)][ghostRow2] == 0 && ghostCol1 == ghostCol2 - 1)))
        {
            // Mirror of the left shift: both halves move one column right under the same free-cell
            // rule.
            byte typeA = ghostBoard[ghostCol1][ghostRow1];
            byte typeB = ghostBoard[ghostCol2][ghostRow2];
            ghostBoard[ghostCol1][ghostRow1] = 0;
            ghostBoard[ghostCol2][ghostRow2] = 0;
            ghostBoard[Math.min(boardWidth - 1, ghostCol1 + 1)][ghostRow1] = typeA;
            ghostBoard[Math.min(boardWidth - 1, ghostCol2 + 1)][ghostRow2] = typeB;
            ghostCol1++;
            ghostCol2++;
            return;
        }
    }

    /**
     * Types of the pair chooseMove plans for; update places them at spawn and then draws the next
     * two.
     */
    static byte pieceA = 1;
    static byte pieceB = 4;
    /**
     * Per column, the topmost cell type below row 0 that is not 9, or 0 when there is none;
     * chooseMove fills it.
     */
    static int[] slotValues;
    /**
     * Target column for piece A; moveTo is piece B's, and their order picks the layout, as
     * moveCursor shows.
     */
    int moveFrom;
    int spareIndex;
    int moveTo;
    int lastIndex;
    /**
     * Per column, the first filled row found from row 1, or boardHeight - 1 when there is none; a
     * smaller value means a taller stack.
     */
    static int[] slotFill;
    boolean flipped;
    /**
     * Flipped on every moveCursor call, so moveCursor acts only on every second call.
     */
    static boolean toggle;
    static boolean moveDone;
    static boolean comboPending;
    static boolean secondMove;
    /**
     * Links in the current chain; it is reset when the chain ends.
     */
    static int opponentComboCount;
    static int pendingBonus;
    /**
     * Score gathered over the current chain, scaled and sent as garbage when the chain ends.
     */
    static int opponentPendingScore;
    static int tickPhase;
    static int opponentTickPeriod;
    static int stepCounter;



}
