/*
 * Runs the game rules for a two-cell falling pair: a per-frame tick() drives spawning, player
 * moves, gravity, landing, match clearing, chain combos, scoring and the garbage exchanged in
 * battle mode. All state lives in static fields. board holds the player's cells indexed
 * [column][row] with row 0 at the top, and ghostBoard is a second grid, drawn at the opponent
 * board position, driven through the same slide and fill routines. A landing in slideAndMerge
 * records matches; tick flood-fills and scores them, and the next tick removes them with
 * clearCellType, which may record further matches for a chain. queueGarbage cancels incoming and
 * outgoing garbage against each other, and settleGarbage drops incoming cells before the next
 * piece spawns.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class TetrisGame {
   /**
    * Set when one garbage batch cancels against another. The next incoming drop then pauses 300 ms
    * before placing its cells, as it also does for batches over five cells, and the flag is
    * cleared there.
    */
   static boolean garbageRaised;
   boolean busyFlag;
   /**
    * Read positions of the two consumers of pieceQueue. nextPieceType advances one of them and
    * trims the head once both have passed it, so both sides draw the same sequence of types.
    */
   static int selfQueueIndex;
   static int opponentQueueIndex;
   /**
    * Shared list of Byte piece types from 1 to 8, grown on demand by nextPieceType.
    */
   static Vector pieceQueue = new Vector();
   /**
    * boardHeight doubles as the row stride of every packed cell index, col + row * boardHeight,
    * used for garbage slots, flood fills and shape patterns. Because boardWidth is less than
    * boardHeight, index % boardHeight recovers the column and index / boardHeight the row.
    */
   static int boardWidth = 9;
   static int boardHeight = 12;
   /**
    * Moves and gravity treat 0 as free, while slideAndMerge slides only through 9. Values 1 to 4
    * are base types and 5 to 8 their variants (base + 4). Values 11 to 14 mark a matched group
    * awaiting removal, and 99 is a transient visit mark inside collectConnected.
    */
   static byte[][] board;
   /**
    * In shape mode the round is won when every cell marked targetType in targetBoard also holds
    * targetType on board; see isTargetReached.
    */
   static byte[][] targetBoard;
   static byte targetType;

   /**
    * Cells to repaint, set beside each board write and by markDirtyArea.
    */
   static boolean[][] redrawMask;

   static boolean needsRedraw = true;
   /**
    * When true, the next play-phase tick first drops queued garbage or spawns a new pair; it
    * starts true so the first tick spawns.
    */
   static boolean pieceSpawnPending = true;
   static int score;
   /**
    * Points gathered over a chain from lastPieceBonus, scaled by the combo multiplier and, in
    * classic mode, added to score when the chain ends.
    */
   static int pendingScore;
   /**
    * Number of groups scored in the current chain; reset to 0 when the chain ends.
    */
   static int comboCount;
   static int lastPieceBonus;
   static String statusText;
   static int level = 1;
   static Random random = new Random();
   /**
    * Types of the next pair. They are written to the board on spawn and refilled from
    * nextPieceType right after, so between spawns they hold the preview.
    */
   static byte pieceTypeA;
   static byte pieceTypeB;
   /**
    * Cells of the live pair, segment 1 and segment 2, as column and row on board; every move,
    * rotation and drop keeps them in step with board.
    */
   static byte pieceCol1;
   static byte pieceRow1;
   static byte pieceCol2;
   static byte pieceRow2;
   /**
    * Positions before this tick's move, kept only so the vacated cells are marked for redraw.
    */
   static byte prevCol1;
   static byte prevRow1;
   static byte prevCol2;
   static byte prevRow2;
   /**
    * A Canvas key code held by the player. LEFT, RIGHT and DOWN repeat while it is set, and FIRE
    * is cleared after one rotation.
    */
   static int pendingMove;
   static int forcedMove;
   /**
    * Set by moveSegmentRight when the matching segment of the live pair moved down one row in that
    * call.
    */
   static boolean slideFlagA = true;
   static boolean slideFlagB = true;
   static boolean activeFlagA;
   static boolean activeFlagB;
   /**
    * Set by a DOWN move so the next tick runs a gravity step without waiting for tickCounter to
    * wrap.
    */
   static boolean dropRequested;
   /**
    * Set by slideAndMerge for the main-board move types and cleared on spawn; while it is set,
    * tick applies no player moves.
    */
   static boolean inTransit;
   static boolean ghostMovedA;
   static boolean ghostMovedB;



   /**
    * Same layout as board. slideAndMerge types 3 to 5, floodFill with ghost true, clearCellType
    * with useMainBoard false and moveSegmentRight with false act on it.
    */
   static byte[][] ghostBoard;
   static boolean[][] ghostRedrawMask;
   static boolean ghostChanged = false;
   static boolean playerSlideInRange;
   static boolean opponentSlideInRange;
   /**
    * Positions of the pair on ghostBoard, updated by moveSegmentRight(false) and by slideAndMerge
    * types 3 and 4.
    */
   static byte ghostCol1;
   static byte ghostRow1;
   static byte ghostCol2;
   static byte ghostRow2;
   static byte reservedCellCol1;
   static byte reservedCellRow1;
   static byte reservedCellCol2;
   static byte reservedCellRow2;
   /**
    * Matches found on ghostBoard, in the same {column, row, marker, type} layout as
    * pendingMatches; room for ten.
    */
   static byte[][] clearedMatches = new byte[10][4];
   static int clearedMatchCount = 0;
   static boolean reservedFlag = true;
   static int unusedCounter;
   static boolean idleFlag;
   static boolean hasClearedMatch = false;
   static boolean spacerNeeded = true;
   static boolean auxFlag = true;
   static boolean extraFlag;
   static boolean spareFlag;
   /**
    * tickCounter runs from 0 to tickPeriod - 1 and a gravity step happens each time it wraps to 0,
    * so with tickPeriod 10 the pair falls one row every tenth tick. Levelling up lowers
    * tickPeriod.
    */
   static int tickCounter;
   static int tickPeriod = 10;
   /**
    * Half-width of the square markDirtyArea repaints. slideAndMerge sets it to the distance just
    * fallen, and markDirtyArea resets it to 1 after use.
    */
   static int highlightRadius = 1;
   /**
    * True for the tick after matches were flood-filled; that tick removes them instead of moving
    * the pair.
    */
   static boolean resolvingMatches = false;
   static boolean hasPendingMatch = false;
   /**
    * Matches found on board, each row {column, row, marker 11 to 14, original type 1 to 4}, which
    * is the argument layout of floodFill. Ten rows; pendingMatchCount is the number in use.
    */
   static byte[][] pendingMatches = new byte[10][4];
   static int pendingMatchCount = 0;
   static int unusedTally;
   static int moveCounter;
   /**
    * Filled in the static block. Each entry is a sorted list of relative packed indices, col + 12
    * * row measured from the group's top row and leftmost column, the form collectConnected
    * returns.
    */
   static byte[][] plusShapePatterns;

   static byte[][] oShapePatterns;

   static byte[][] uShapePatterns;

   static byte[][] lShapePatterns;

   static byte[][] squareShapePatterns;

   /**
    * Twelve cell types each, copied into garbage batches; a batch over twelve cells repeats the
    * pattern from its start.
    */
   static byte[] outgoingPattern;
   static byte[] garbagePattern;
   /**
    * Sum of scorePiece results over a chain; in battle mode it becomes the outgoing garbage count.
    */
   static int pendingScoreTotal;
   /**
    * Count passed to GameScreen.shiftColumns when a chain ends, built from shape bonuses and chain
    * length.
    */
   static int pendingAttack;
   /**
    * True while pendingGarbageCells waits to be dropped in place of the next spawn.
    */
   static boolean incomingQueued;
   /**
    * Parallel arrays holding each incoming garbage cell's type and packed slot; settleGarbage
    * advances a slot by boardHeight for each row the cell falls.
    */
   static byte[] pendingGarbageCells;
   static int[] pendingGarbageSlots;
   /**
    * While true, each tick runs settleGarbage instead of moving the pair.
    */
   static boolean garbageFalling;
   static int unusedTimer;
   static int deferredScore;
   /**
    * Garbage count handed to queueGarbage as incoming at the next spawn.
    */
   static int pendingIncomingLines;
   /**
    * True while outgoingCells and outgoingSlots hold a batch to send; incoming garbage cancels
    * against it first.
    */
   static boolean outgoingActive;
   static byte[] outgoingCells;
   static int[] outgoingSlots;
   /**
    * When set in battle mode, a finished chain's total goes to deferredScore instead of being
    * queued as outgoing.
    */
   static boolean incomingLocked;
   static boolean skipDrop;
   /**
    * Finished chains in classic mode since the last level-up; ten of them raise the level.
    */
   static byte linesThisLevel;

   public TetrisGame() {
      // tickPeriod is static, so each construction resets the shared gravity period to 10.
      this.tickPeriod = 10;
   }

   /**
    * Advances the game by one frame and is called repeatedly. A resolving tick removes last tick's
    * flood-filled matches, which may chain into new ones. Otherwise it spawns a pair or drops
    * garbage, applies the player's move and, on gravity steps, drops the pair, settling it once
    * both segments stop. Either way, matches recorded during the tick are flood-filled and scored
    * at the end, which sets resolvingMatches for the next tick.
    */
   static void tick() {
      if(resolvingMatches) {
         // Cleared so that only matches produced by this tick's clearing count as the next chain
         // link.
         hasPendingMatch = false;
         // A spawn follows the clear unless garbage is still falling.
         if(!garbageFalling) {
            pieceSpawnPending = true;
         }

         try {
            // Pauses so the marker colours show before the group vanishes.
            Thread.sleep(GameScreen.shortDelay);
         } catch (Exception e) {
            ;
         }

         // The count and types are read before the reset because clearCellType can record new
         // matches into pendingMatches while this loop runs, over entries not yet cleared. Those
         // entries become the next link of the chain.
         int matchCount = pendingMatchCount;
         pendingMatchCount = 0;
         byte[] matchTypes = new byte[matchCount];
         for(int index = 0; index < matchCount; ++index) {
            matchTypes[index] = pendingMatches[index][2];
         }

         for(int index = 0; index < matchCount; ++index) {
            clearCellType(matchTypes[index], board, true);
         }

         // No new match came from the clearing, so the chain is over and multipliers, attack and
         // score are applied once for the whole chain.
         if(!hasPendingMatch) {
            // Integer combo multipliers: a chain of 3 turns pendingScore 100 into 100 * 7 / 5 =
            // 140. Chains of 5 or more get no multiplier.
            if(comboCount == 2) {
               pendingScore = pendingScore * 6 / 5;
               pendingScoreTotal = pendingScoreTotal * 6 / 5;
            } else if(comboCount == 3) {
               pendingScore = pendingScore * 7 / 5;
               pendingScoreTotal = pendingScoreTotal * 7 / 5;
            } else if(comboCount == 4) {
               pendingScoreTotal = pendingScoreTotal * 9 / 5;
               pendingScore = pendingScore * 9 / 5;
            }

            // Each chain link beyond the first adds one attack, so a chain of 3 adds 2.
            if(comboCount > 1) {
               GameScreen.playerFrame = 30;
               GameScreen.redrawPortraits = true;
               GameScreen.showBonus = true;
               statusText = "Combo";
               pendingAttack += comboCount - 1;
            }

            if(pendingAttack > 0) {
               GameScreen.shiftColumns(pendingAttack, board);
               pendingAttack = 0;
            }

            if(GameScreen.mode == GameScreen.MODE_CLASSIC) {
               // Level scaling is pendingScore * (level + 9) / 10: level 1 pays 1x, level 3 turns
               // 150 into 150 * 12 / 10 = 180, and level 11 pays 2x.
               score += pendingScore * (level + 9) / 10;
               // Counts finished chains, not cleared rows.
               ++linesThisLevel;
               if(linesThisLevel == 10) {
                  linesThisLevel = 0;
                  ++level;
                  GameScreen.delay(300L);
                  GameScreen.redrawLevel = true;
                  // A smaller tickPeriod makes gravity steps come more often.
                  tickPeriod -= GameScreen.speedLevel;
                  GameScreen.frameDelay -= GameScreen.startCounter;
               }

               pendingScore = 0;
               lastPieceBonus = 0;
               GameScreen.redrawScore = true;
            }

            comboCount = 0;
            if(!incomingLocked && GameScreen.mode == GameScreen.MODE_BATTLE) {
               // A batch already waiting to go out is folded in: its size is added, and
               // queueGarbage rebuilds the outgoing arrays from the combined count.
               if(outgoingActive) {
                  pendingScoreTotal += outgoingCells.length;
               }

               queueGarbage(pendingScoreTotal, true);
            } else if(GameScreen.mode == GameScreen.MODE_BATTLE) {
               // Held instead of sent while incoming garbage is locked.
               deferredScore = pendingScoreTotal;
            }

            pendingScoreTotal = 0;
         }

         resolvingMatches = false;
         activeFlagA = false;
         activeFlagB = false;
      } else {
         // The counter wraps modulo tickPeriod, and 0 is a gravity step.
         tickCounter = (tickCounter + 1) % tickPeriod;
         if(pieceSpawnPending) {
            skipDrop = false;
            // Queued garbage takes the place of a spawn. It is written into its starting slots now
            // and falls in later ticks through settleGarbage, which sets pieceSpawnPending again
            // when the batch has landed.
            if(incomingQueued) {
               pieceSpawnPending = false;
               garbageFalling = true;
               GameScreen.resetRequested = true;
               incomingQueued = false;
               // Large batches, or ones that followed a cancellation, pause 300 ms first.
               if(pendingGarbageCells.length > 5 || garbageRaised) {
                  GameScreen.delay(300L);
                  garbageRaised = false;
               }

               for(int index = 0; index < pendingGarbageCells.length; ++index) {
                  for(int row = 2; row < 4; ++row) {
                     for(int col = 3; col < 7; ++col) {
                        redrawMask[row][col] = true;
                     }
                  }

                  // A slot packs column + row * boardHeight, so the quotient here is the garbage
                  // row and the remainder its column; board is indexed by the remainder first.
                  int col = pendingGarbageSlots[index] / boardHeight;
                  int row = pendingGarbageSlots[index] % boardHeight;
                  // An occupied start slot means the stack reached the top, and the round ends as
                  // a loss.
                  if(board[row][col] != 0) {
                     for(int k = 0; k < boardWidth; ++k) {
                        redrawMask[0][k] = true;
                     }

                     GameScreen.endRound(false);
                     return;
                  }

                  board[row][col] = pendingGarbageCells[index];
               }

               // Nothing moves this tick; with pieceSpawnPending false and garbageFalling true,
               // the next tick runs settleGarbage.
               return;
            }

            // Incoming lines are queued at spawn time, so they cancel against outgoing garbage and
            // drop before the next pair appears.
            if(pendingIncomingLines != 0) {
               queueGarbage(pendingIncomingLines, false);
               pendingIncomingLines = 0;
            }

            spacerNeeded = true;
            inTransit = false;
            ++moveCounter;
            // In shape mode every tenth spawn is replaced by GameScreen.settleCells. skipDrop
            // blocks player moves until the next spawn clears it.
            if(moveCounter % 10 == 0 && GameScreen.mode == GameScreen.MODE_SHAPE) {
               skipDrop = true;
               GameScreen.settleCells();
               pieceSpawnPending = false;
               return;
            }

            // A new pair starts horizontally on row 0, with segment 1 in column 3 and segment 2 to
            // its right in column 4.
            pieceCol1 = 3;
            pieceRow1 = 0;
            pieceCol2 = 4;
            pieceRow2 = 0;
            // If either spawn cell is occupied, the stack reached the top and the round ends as a
            // loss.
            if(board[pieceCol1][pieceRow1] != 0 || board[pieceCol2][pieceRow2] != 0) {
               GameScreen.endRound(false);
               return;
            }

            board[pieceCol1][pieceRow1] = pieceTypeA;
            board[pieceCol2][pieceRow2] = pieceTypeB;
            redrawMask[pieceCol1][pieceRow1] = true;
            redrawMask[pieceCol2][pieceRow2] = true;
            // The preview types are refilled right after being placed.
            pieceTypeA = nextPieceType(true);
            pieceTypeB = nextPieceType(true);
            pieceSpawnPending = false;
         }

         if(garbageFalling) {
            settleGarbage();
         } else {
            prevCol1 = pieceCol1;
            prevRow1 = pieceRow1;
            prevCol2 = pieceCol2;
            prevRow2 = pieceRow2;
            // Moves never run on a gravity tick or while a segment is sliding. A held pendingMove
            // repeats only on odd ticks, while forcedMove and drop (DOWN) act on any such tick.
            if(!inTransit && !skipDrop && tickCounter != 0 && (forcedMove != 0 || tickCounter % 2 == 1 || pendingMove == Canvas.DOWN)) {
               applyPendingMove();
            }

            // A gravity step runs when the counter wraps or after a DOWN request, and never while
            // garbage is falling.
            if((tickCounter == 0 || dropRequested) && !garbageFalling) {
               dropRequested = false;
               // Moves each free segment down one row. When only one segment stops, the loops
               // below keep stepping the other until it stops too, so a pair split by uneven
               // ground comes apart within one tick. Example: a horizontal pair whose segment 1
               // lands on a stack while column 4 is empty keeps stepping with slideFlagA false
               // until segment 2 reaches the floor.
               moveSegmentRight(true);
               if(!slideFlagA) {
                  while(slideFlagB) {
                     moveSegmentRight(true);
                  }
               }

               if(!slideFlagB) {
                  while(slideFlagA) {
                     moveSegmentRight(true);
                  }
               }

               // Both segments stopped: each goes through slideAndMerge to finish landing and
               // record matches, and the area around it is marked for redraw.
               if(!slideFlagA && !slideFlagB) {
                  // the lower segment is settled first
                  if(pieceCol1 == pieceCol2 && pieceRow1 < pieceRow2) {
                     // Segment 2 is below segment 1 here and segment 1 rests on it, so segment 2
                     // is resolved first and segment 1 sees its settled value when it checks the
                     // cell beneath.
                     if(spacerNeeded) {
                        slideAndMerge(2, (byte)0, (byte)0, true, true);
                     }

                     spacerNeeded = true;
                     activeFlagB = true;
                     markDirtyArea(pieceCol2, pieceRow2, redrawMask);
                     slideAndMerge(1, (byte)0, (byte)0, true, true);
                     activeFlagA = true;
                     markDirtyArea(pieceCol1, pieceRow1, redrawMask);
                  } else {
                     if(spacerNeeded) {
                        slideAndMerge(1, (byte)0, (byte)0, true, true);
                     }

                     spacerNeeded = true;
                     activeFlagA = true;
                     markDirtyArea(pieceCol1, pieceRow1, redrawMask);
                     slideAndMerge(2, (byte)0, (byte)0, true, true);
                     activeFlagB = true;
                     markDirtyArea(pieceCol2, pieceRow2, redrawMask);
                  }

                  // A new pair spawns here only when nothing matched; otherwise the resolving tick
                  // requests the spawn.
                  if(!garbageFalling && !hasPendingMatch) {
                     pieceSpawnPending = true;
                  }
               }
            }

            // Old and new cells of both segments are repainted whether or not anything moved.
            redrawMask[pieceCol1][pieceRow1] = true;
            redrawMask[prevCol1][prevRow1] = true;
            redrawMask[pieceCol2][pieceRow2] = true;
            redrawMask[prevCol2][prevRow2] = true;
         }
      }

      // Matches recorded during this tick, by landing or by clearCellType, are flood-filled into
      // their marker value and scored. floodFill returns false for a record whose cell already
      // carries the marker, so two records in one group count once toward comboCount.
      if(hasPendingMatch) {
         for(int index = 0; index < pendingMatchCount; ++index) {
            if(floodFill(pendingMatches[index], false)) {
               ++comboCount;
               pendingScoreTotal += scorePiece(pendingMatches[index], board, true);
               pendingScore += lastPieceBonus;
            }
         }

         // The next tick then runs the resolving branch.
         resolvingMatches = true;
      }

   }

   /**
    * Queues garbage for this player (outgoing false) or for sending (outgoing true). A new batch
    * first cancels against the opposite queued batch: the larger side keeps its surplus, and equal
    * sizes cancel both. Any remainder is laid out as whole rows of boardWidth cells from row 0,
    * then one partial row at a random column offset.
    */
   static void queueGarbage(int cells, boolean outgoing) {
      // Batches are capped at 24 cells, so two copies of the twelve-entry pattern always cover
      // them.
      if(cells > 24) {
         cells = 24;
      }

      if(!outgoing) {
         // incoming garbage first cancels against queued outgoing garbage
         if(outgoingActive) {
            garbageRaised = true;
            // Incoming smaller than outgoing: the outgoing batch loses its last cells entries and
            // nothing arrives. For example, 10 outgoing against 4 incoming leaves 6 outgoing.
            if(outgoingCells.length > cells) {
               byte[] keptCells = new byte[outgoingCells.length - cells];
               int[] keptSlots = new int[outgoingSlots.length - cells];

               try {
                  System.arraycopy(outgoingCells, 0, keptCells, 0, outgoingCells.length - cells);
                  outgoingCells = keptCells;
                  System.arraycopy(outgoingSlots, 0, keptSlots, 0, outgoingSlots.length - cells);
                  outgoingSlots = keptSlots;
               } catch (Exception e) {
                  ;
               }

               return;
            }

            if(outgoingCells.length == cells) {
               outgoingActive = false;
               BattleScene.alertShown = true;
               return;
            }

            // Incoming larger than outgoing: the outgoing batch is dropped and only the surplus
            // arrives, so 4 outgoing against 10 incoming leaves 6 incoming.
            outgoingActive = false;
            BattleScene.alertShown = true;
            cells -= outgoingCells.length;
         }

         incomingQueued = true;
         GameScreen.resetRequested = true;
         pendingGarbageCells = new byte[cells];
         // Over twelve cells, the pattern is copied whole and then again from its start for the
         // rest.
         if(cells > 12) {
            System.arraycopy(garbagePattern, 0, pendingGarbageCells, 0, 12);
            System.arraycopy(garbagePattern, 0, pendingGarbageCells, 12, cells - 12);
         } else {
            System.arraycopy(garbagePattern, 0, pendingGarbageCells, 0, cells);
         }

         pendingGarbageSlots = new int[cells];

         int rowIndex;
         // Each full row fills columns 0 to boardWidth - 1. With 13 cells, row 0 takes slots 0 to
         // 8 and 4 cells remain for the partial row.
         for(rowIndex = 0; cells >= boardWidth; cells -= boardWidth) {
            for(int c = 0; c < boardWidth; ++c) {
               pendingGarbageSlots[c + rowIndex * boardWidth] = c + rowIndex * boardHeight;
            }

            ++rowIndex;
         }

         if(cells > 0) {
            // The partial row is contiguous and starts at a random column from 0 to boardWidth -
            // cells, so it fits. With 4 cells the offset is 0 to 5, and column 2 of row 1 packs to
            // 2 + 12 = 14.
            int offset = Math.abs(random.nextInt()) % (boardWidth - cells + 1);

            for(int c = 0; c < cells; ++c) {
               pendingGarbageSlots[c + rowIndex * boardWidth] = c + offset + rowIndex * boardHeight;
            }
         }

      } else {
         // outgoing garbage first cancels against queued incoming garbage
         if(incomingQueued) {
            garbageRaised = true;
            if(pendingGarbageCells.length > cells) {
               byte[] keptCells = new byte[pendingGarbageCells.length - cells];
               int[] keptSlots = new int[pendingGarbageSlots.length - cells];

               try {
                  System.arraycopy(pendingGarbageCells, 0, keptCells, 0, pendingGarbageCells.length - cells);
                  pendingGarbageCells = keptCells;
                  System.arraycopy(pendingGarbageSlots, 0, keptSlots, 0, pendingGarbageSlots.length - cells);
                  pendingGarbageSlots = keptSlots;
               } catch (Exception e) {
                  ;
               }

               return;
            }

            if(pendingGarbageCells.length == cells) {
               incomingQueued = false;
               GameScreen.resetRequested = true;
               return;
            }

            incomingQueued = false;
            GameScreen.resetRequested = true;
            cells -= pendingGarbageCells.length;
         }

         // Mirrors the incoming side, cancelling against pendingGarbageCells first.
         outgoingActive = true;
         BattleScene.alertShown = true;
         outgoingCells = new byte[cells];
         if(cells > 12) {
            System.arraycopy(outgoingPattern, 0, outgoingCells, 0, 12);
            System.arraycopy(outgoingPattern, 0, outgoingCells, 12, cells - 12);
         } else {
            System.arraycopy(outgoingPattern, 0, outgoingCells, 0, cells);
         }

         outgoingSlots = new int[cells];

         int rowIndex;
         for(rowIndex = 0; cells >= boardWidth; cells -= boardWidth) {
            for(int c = 0; c < boardWidth; ++c) {
               outgoingSlots[c + rowIndex * boardWidth] = c + rowIndex * boardHeight;
            }

            ++rowIndex;
         }

         if(cells <= 0) {
            return;
         }

         int offset = Math.abs(random.nextInt()) % (boardWidth - cells + 1);

         for(int c = 0; c < cells; ++c) {
            outgoingSlots[c + rowIndex * boardWidth] = c + offset + rowIndex * boardHeight;
         }
      }

   }

   /**
    * One fall step for queued garbage, run each tick while garbageFalling. Cells are visited from
    * the last index, the lowest rows, upward, so a lower cell vacates its place before the one
    * above tries to move. A cell with an empty cell below moves down one row; a blocked cell is
    * passed to slideAndMerge to land. When a whole pass moves nothing, the batch is discarded and
    * a spawn is requested.
    */
   static void settleGarbage() {
      GameScreen.opponentFrame = 30;
      GameScreen.playerFrame = 90;
      GameScreen.redrawPortraits = true;
      boolean moved = false;

      try {
         for(int idx = pendingGarbageCells.length - 1; idx >= 0; --idx) {
            int slotCol = pendingGarbageSlots[idx] / boardHeight;
            int slotRow = pendingGarbageSlots[idx] % boardHeight;
            // The cell below is at row + 1, clamped to the bottom row. On the bottom row the clamp
            // reads the cell itself, which is occupied, so the cell stays.
            if(board[slotRow][Math.min(boardHeight - 1, slotCol + 1)] == 0) {
               board[slotRow][slotCol] = 0;
               board[slotRow][slotCol + 1] = pendingGarbageCells[idx];
               redrawMask[slotRow][slotCol] = true;
               redrawMask[slotRow][slotCol + 1] = true;
               // Advancing the slot by boardHeight moves it down one row in the packed encoding.
               pendingGarbageSlots[idx] += boardHeight;
               moved = true;
            } else {
               // Batches larger than one row also look at the cells from index boardWidth on whose
               // slot lies one row above this one, before this cell is handed to slideAndMerge.
               if(pendingGarbageCells.length > boardWidth) {
                  for(int other = boardWidth; other < pendingGarbageCells.length; ++other) {
                     int otherCol = pendingGarbageSlots[other] / boardHeight;
                     int otherRow = pendingGarbageSlots[other] % boardHeight;
                     if(pendingGarbageSlots[idx] == pendingGarbageSlots[other] + boardHeight && board[otherRow][Math.min(boardHeight - 1, otherCol + 1)] == 0) {
                        board[slotRow][slotCol] = 0;
                        board[slotRow][slotCol + 1] = pendingGarbageCells[idx];
                        redrawMask[slotRow][slotCol] = true;
                        redrawMask[slotRow][slotCol + 1] = true;
                        pendingGarbageSlots[idx] += boardHeight;
                        moved = true;
                     }
                  }

                  if(!moved) {
                     slideAndMerge(0, (byte)slotRow, (byte)slotCol, false, false);
                  }
                  continue;
               }

               slideAndMerge(0, (byte)slotRow, (byte)slotCol, false, false);
            }
         }

         // moved stays false only when no cell moved in the whole pass.
         if(!moved) {
            garbageFalling = false;
            pendingGarbageCells = null;
            pendingGarbageSlots = null;
            needsRedraw = true;
            pieceSpawnPending = true;
         }
      } catch (Exception e) {
         System.out.println("a");
      }

   }

   /**
    * Scores one flood-filled group and returns its size, scaled up if the group's shape is in one
    * of the tables. collectConnected finds the group by the marker in coords[2], so floodFill must
    * run first. lastPieceBonus receives the points, and the shape's attack bonus goes to
    * pendingAttack when isLive, otherwise to GameLogic.pendingBonus.
    */
   static int scorePiece(byte[] coords, byte[][] grid, boolean isLive) {
      int[] cells = collectConnected(coords[0], coords[1], coords[2], grid);
      int attack;
      if(isLive) {
         attack = pendingAttack;
      } else {
         attack = GameLogic.pendingBonus;
      }

      int length = cells.length;
      // Base points for sizes 4 and 5: 4 * 260 / 60 * 4 = 17 * 4 = 68, and 1300 / 65 * 5 = 100.
      lastPieceBonus = length * 260 / ((length + 8) * 10 / 2) * length;
      // Only the first matching table counts, checked in the order plus, O, U, L, square. A 5-cell
      // plus turns 100 points into 150 and size 5 into 7, and adds 2 attack.
      if(matchesShape(0, cells)) {
         lastPieceBonus = lastPieceBonus * 3 / 2;
         length = length * 3 / 2;
         GameScreen.playerFrame = 30;
         GameScreen.redrawPortraits = true;
         GameScreen.showBonus = true;
         statusText = "+ Shape";
         attack += 2;
      } else if(matchesShape(1, cells)) {
         lastPieceBonus = lastPieceBonus * 3 / 2;
         length = length * 3 / 2;
         GameScreen.playerFrame = 30;
         GameScreen.redrawPortraits = true;
         GameScreen.showBonus = true;
         statusText = "O Shape";
         attack += 3;
      } else if(matchesShape(2, cells)) {
         lastPieceBonus = lastPieceBonus * 4 / 3;
         length = length * 4 / 3;
         GameScreen.playerFrame = 30;
         GameScreen.redrawPortraits = true;
         GameScreen.showBonus = true;
         statusText = "U Shape";
         attack += 2;
      } else if(matchesShape(3, cells)) {
         lastPieceBonus = lastPieceBonus * 5 / 4;
         length = length * 5 / 4;
         GameScreen.playerFrame = 30;
         GameScreen.redrawPortraits = true;
         GameScreen.showBonus = true;
         statusText = "L Shape";
         ++attack;
      } else if(matchesShape(4, cells)) {
         GameScreen.playerFrame = 30;
         GameScreen.redrawPortraits = true;
         GameScreen.showBonus = true;
         statusText = "Square";
         // Square attack bonus by cell count: 4 gives 1, 6 gives 2, 8 gives 3, 9 or 10 give 4, 12
         // gives 6, 15 gives 8, 16 gives 9, 20 gives 12 and 25 gives 16. The multiplier is 5/4 up
         // to 8 cells, 3/2 from 9 to 15 and 7/4 from 16.
         int squareBonus = 1;
         if(cells.length == 4) {
            squareBonus = 1;
            lastPieceBonus = lastPieceBonus * 5 / 4;
            length = length * 5 / 4;
         } else if(cells.length == 6) {
            squareBonus = 2;
            lastPieceBonus = lastPieceBonus * 5 / 4;
            length = length * 5 / 4;
         } else if(cells.length == 8) {
            squareBonus = 3;
            lastPieceBonus = lastPieceBonus * 5 / 4;
            length = length * 5 / 4;
         } else if(cells.length > 8 && cells.length < 16) {
            if(cells.length != 9 && cells.length != 10) {
               if(cells.length == 12) {
                  squareBonus = 6;
               } else if(cells.length == 15) {
                  squareBonus = 8;
               }
            } else {
               squareBonus = 4;
            }

            lastPieceBonus = lastPieceBonus * 3 / 2;
            length = length * 3 / 2;
         } else {
            if(cells.length == 16) {
               squareBonus = 9;
            } else if(cells.length == 20) {
               squareBonus = 12;
            } else if(cells.length == 25) {
               squareBonus = 16;
            }

            lastPieceBonus = lastPieceBonus * 7 / 4;
            length = length * 7 / 4;
         }

         attack += squareBonus;
      }

      if(isLive) {
         pendingAttack = attack;
      } else {
         GameLogic.pendingBonus = attack;
      }

      // The scaled size is added to pendingScoreTotal, the outgoing garbage count in battle mode.
      return length;
   }

   /**
    * Reports whether the group's sorted relative indices equal some entry of the chosen table (0
    * plus, 1 O, 2 U, 3 L, 4 square), element by element. Only entries of the same length are
    * compared.
    */
   static boolean matchesShape(int shape, int[] cells) {
      byte[][] patterns = null;
      boolean found = false;
      if(shape == 0) {
         patterns = plusShapePatterns;
      } else if(shape == 1) {
         patterns = oShapePatterns;
      } else if(shape == 2) {
         patterns = uShapePatterns;
      } else if(shape == 3) {
         patterns = lShapePatterns;
      } else if(shape == 4) {
         patterns = squareShapePatterns;
      }

      int rowOffset = 0;

      for(int patternIndex = 0; patternIndex < patterns.length; ++patternIndex) {
         if(patterns[patternIndex].length == cells.length) {
            found = true;
            for(int cellIndex = 0; cellIndex < cells.length; ++cellIndex) {
               // In battle mode each entry's row, entry / 12, is added to the cell before
               // comparing, so a cell in pattern row r must arrive as col + 11 * r.
               if(GameScreen.mode == GameScreen.MODE_BATTLE) {
                  rowOffset = patterns[patternIndex][cellIndex] / 12;
               }

               if(patterns[patternIndex][cellIndex] != cells[cellIndex] + rowOffset) {
                  found = false;
               }
            }
         }

         // found is set only by an entry of equal length and is cleared by any mismatch within it.
         if(found) {
            return true;
         }
      }

      return false;
   }

   /**
    * Lands one cell: slides it down through 9 cells, tells GameScreen where it stopped and reacts
    * to the cell beneath. moveType picks the cell: 1 and 2 are the pair's segments on board, 3 and
    * 4 the ghost pair, and 0 and 5 the given column and row on board and ghostBoard. A same-type
    * cell below records a match when mergeMatches is set, a variant below is converted, and in
    * shape mode a completed target ends the round.
    */
   static void slideAndMerge(int moveType, byte col, byte row, boolean notifyScreen, boolean mergeMatches) {
      byte cellCol = col;
      byte cellRow = row;
      int gridX = GameScreen.boardX;
      int gridY = GameScreen.boardY;
      byte[][] grid = board;
      // Types 0 to 2 act on board and set inTransit; types 3 to 5 act on ghostBoard at the
      // opponent board origin and set GameLogic.moveDone.
      if(moveType != 0) {
         if(moveType == 1) {
            cellCol = pieceCol1;
            cellRow = pieceRow1;
            inTransit = true;
         } else if(moveType == 2) {
            cellCol = pieceCol2;
            cellRow = pieceRow2;
            inTransit = true;
         } else if(moveType == 3) {
            cellCol = ghostCol1;
            cellRow = ghostRow1;
            grid = ghostBoard;
            GameLogic.moveDone = true;
            gridX = GameScreen.opponentBoardX;
            gridY = GameScreen.opponentBoardY;
         } else if(moveType == 4) {
            cellCol = ghostCol2;
            cellRow = ghostRow2;
            grid = ghostBoard;
            GameLogic.moveDone = true;
            gridX = GameScreen.opponentBoardX;
            gridY = GameScreen.opponentBoardY;
         } else if(moveType == 5) {
            cellCol = col;
            cellRow = row;
            gridX = GameScreen.opponentBoardX;
            gridY = GameScreen.opponentBoardY;
            grid = ghostBoard;
            GameLogic.moveDone = true;
         }
      } else {
         inTransit = true;
      }

      // Only a real cell moves; 0 and 9 are left alone.
      if(grid[cellCol][cellRow] != 9 && grid[cellCol][cellRow] != 0) {
         // slide the cell down through empty (9) cells
         int drop;
         // The clamp keeps the read inside the column before the bound check rejects it. The cell
         // ends at cellRow + drop - 1, with drop 1 if it did not move. Example: a cell at row 4
         // above two 9 cells stops at row 6 with drop 3.
         for(drop = 1; grid[cellCol][Math.min(boardHeight - 1, cellRow + drop)] == 9 && cellRow + drop < boardHeight; ++drop) {
            grid[cellCol][cellRow + drop] = grid[cellCol][cellRow + drop - 1];
            grid[cellCol][cellRow + drop - 1] = 9;
         }

         // GameScreen.placeBlock hears of the landing unless the cell below is the variant of this
         // cell's base type (5 for 1 and 5, 6 for 2 and 6, and so on). On the bottom row it always
         // hears.
         switch(grid[cellCol][cellRow + drop - 1]) {
         case 1:
            if((grid[cellCol][Math.min(cellRow + drop, boardHeight - 1)] != 5 && cellRow + drop < boardHeight || cellRow + drop == boardHeight) && notifyScreen) {
               GameScreen.placeBlock(GameScreen.twentyFourCells, gridX, gridY, cellCol, cellRow, drop - 1, moveType);
            }
            break;
         case 2:
            if((grid[cellCol][Math.min(cellRow + drop, boardHeight - 1)] != 6 && cellRow + drop < boardHeight || cellRow + drop == boardHeight) && notifyScreen) {
               GameScreen.placeBlock(GameScreen.thirtyThreeCells, gridX, gridY, cellCol, cellRow, drop - 1, moveType);
            }
            break;
         case 3:
            if((grid[cellCol][Math.min(cellRow + drop, boardHeight - 1)] != 7 && cellRow + drop < boardHeight || cellRow + drop == boardHeight) && notifyScreen) {
               GameScreen.placeBlock(GameScreen.twentySevenCells, gridX, gridY, cellCol, cellRow, drop - 1, moveType);
            }
            break;
         case 4:
            if((grid[cellCol][Math.min(cellRow + drop, boardHeight - 1)] != 8 && cellRow + drop < boardHeight || cellRow + drop == boardHeight) && notifyScreen) {
               GameScreen.placeBlock(GameScreen.thirtyCells, gridX, gridY, cellCol, cellRow, drop - 1, moveType);
            }
            break;
         case 5:
            if((grid[cellCol][Math.min(cellRow + drop, boardHeight - 1)] != 5 && cellRow + drop < boardHeight || cellRow + drop == boardHeight) && notifyScreen) {
               GameScreen.placeBlock(GameScreen.twelveCells, gridX, gridY, cellCol, cellRow, drop - 1, moveType);
            }
            break;
         case 6:
            if((grid[cellCol][Math.min(cellRow + drop, boardHeight - 1)] != 6 && cellRow + drop < boardHeight || cellRow + drop == boardHeight) && notifyScreen) {
               GameScreen.placeBlock(GameScreen.twentyOneCells, gridX, gridY, cellCol, cellRow, drop - 1, moveType);
            }
            break;
         case 7:
            if((grid[cellCol][Math.min(cellRow + drop, boardHeight - 1)] != 7 && cellRow + drop < boardHeight || cellRow + drop == boardHeight) && notifyScreen) {
               GameScreen.placeBlock(GameScreen.fifteenCells, gridX, gridY, cellCol, cellRow, drop - 1, moveType);
            }
            break;
         case 8:
            if((grid[cellCol][Math.min(cellRow + drop, boardHeight - 1)] != 8 && cellRow + drop < boardHeight || cellRow + drop == boardHeight) && notifyScreen) {
               GameScreen.placeBlock(GameScreen.eighteenCells, gridX, gridY, cellCol, cellRow, drop - 1, moveType);
            }
         }

         // The fall distance widens the redraw square that the caller marks next with
         // markDirtyArea.
         highlightRadius = drop;
         if(cellRow + drop < boardHeight) {
            switch(grid[cellCol][cellRow + drop]) {
            case 1:
               // Same base type below: the match is recorded at the landing cell with marker 11,
               // 13, 12 or 14 for types 1 to 4, and floodFill later grows it to the whole group.
               // In shape mode with this type as the target, nothing is recorded; the round ends
               // if the target is complete, and the method returns.
               if(grid[cellCol][cellRow + drop] == grid[cellCol][cellRow + drop - 1]) {
                  if(GameScreen.mode == GameScreen.MODE_SHAPE && targetType == 1) {
                     if(isTargetReached()) {
                        GameScreen.endRound(true);
                     }

                     return;
                  }

                  // Board types record into pendingMatches and ghost types into clearedMatches.
                  if((moveType == 1 || moveType == 2 || moveType == 0) && mergeMatches) {
                     pendingMatches[pendingMatchCount][0] = (byte)cellCol;
                     pendingMatches[pendingMatchCount][1] = (byte)(cellRow + drop - 1);
                     pendingMatches[pendingMatchCount][2] = 11;
                     pendingMatches[pendingMatchCount][3] = 1;
                     ++pendingMatchCount;
                     hasPendingMatch = true;
                  }

                  if((moveType == 3 || moveType == 4 || moveType == 5) && mergeMatches) {
                     clearedMatches[clearedMatchCount][0] = (byte)cellCol;
                     clearedMatches[clearedMatchCount][1] = (byte)(cellRow + drop - 1);
                     clearedMatches[clearedMatchCount][2] = 11;
                     clearedMatches[clearedMatchCount][3] = 1;
                     ++clearedMatchCount;
                     hasClearedMatch = true;
                  }
               }
               break;
            case 2:
               if(grid[cellCol][cellRow + drop] == grid[cellCol][cellRow + drop - 1]) {
                  if(GameScreen.mode == GameScreen.MODE_SHAPE && targetType == 2) {
                     if(isTargetReached()) {
                        GameScreen.endRound(true);
                     }

                     return;
                  }

                  if((moveType == 1 || moveType == 2 || moveType == 0) && mergeMatches) {
                     pendingMatches[pendingMatchCount][0] = (byte)cellCol;
                     pendingMatches[pendingMatchCount][1] = (byte)(cellRow + drop - 1);
                     pendingMatches[pendingMatchCount][2] = 13;
                     pendingMatches[pendingMatchCount][3] = 2;
                     ++pendingMatchCount;
                     hasPendingMatch = true;
                  }

                  if((moveType == 3 || moveType == 4 || moveType == 5) && mergeMatches) {
                     clearedMatches[clearedMatchCount][0] = (byte)cellCol;
                     clearedMatches[clearedMatchCount][1] = (byte)(cellRow + drop - 1);
                     clearedMatches[clearedMatchCount][2] = 13;
                     clearedMatches[clearedMatchCount][3] = 2;
                     ++clearedMatchCount;
                     hasClearedMatch = true;
                  }
               }
               break;
            case 3:
               if(grid[cellCol][cellRow + drop] == grid[cellCol][cellRow + drop - 1]) {
                  if(GameScreen.mode == GameScreen.MODE_SHAPE && targetType == 3) {
                     if(isTargetReached()) {
                        GameScreen.endRound(true);
                     }

                     return;
                  }

                  if((moveType == 1 || moveType == 2 || moveType == 0) && mergeMatches) {
                     pendingMatches[pendingMatchCount][0] = (byte)cellCol;
                     pendingMatches[pendingMatchCount][1] = (byte)(cellRow + drop - 1);
                     pendingMatches[pendingMatchCount][2] = 12;
                     pendingMatches[pendingMatchCount][3] = 3;
                     ++pendingMatchCount;
                     hasPendingMatch = true;
                  }

                  if((moveType == 3 || moveType == 4 || moveType == 5) && mergeMatches) {
                     clearedMatches[clearedMatchCount][0] = (byte)cellCol;
                     clearedMatches[clearedMatchCount][1] = (byte)(cellRow + drop - 1);
                     clearedMatches[clearedMatchCount][2] = 12;
                     clearedMatches[clearedMatchCount][3] = 3;
                     ++clearedMatchCount;
                     hasClearedMatch = true;
                  }
               }
               break;
            case 4:
               if(grid[cellCol][cellRow + drop] == grid[cellCol][cellRow + drop - 1]) {
                  if(GameScreen.mode == GameScreen.MODE_SHAPE && targetType == 4) {
                     if(isTargetReached()) {
                        GameScreen.endRound(true);
                     }

                     return;
                  }

                  if((moveType == 1 || moveType == 2 || moveType == 0) && mergeMatches) {
                     pendingMatches[pendingMatchCount][0] = (byte)cellCol;
                     pendingMatches[pendingMatchCount][1] = (byte)(cellRow + drop - 1);
                     pendingMatches[pendingMatchCount][2] = 14;
                     pendingMatches[pendingMatchCount][3] = 4;
                     ++pendingMatchCount;
                     hasPendingMatch = true;
                  }

                  if((moveType == 3 || moveType == 4 || moveType == 5) && mergeMatches) {
                     clearedMatches[clearedMatchCount][0] = (byte)cellCol;
                     clearedMatches[clearedMatchCount][1] = (byte)(cellRow + drop - 1);
                     clearedMatches[clearedMatchCount][2] = 14;
                     clearedMatches[clearedMatchCount][3] = 4;
                     ++clearedMatchCount;
                     hasClearedMatch = true;
                  }
               }
               break;
            case 5:
               // A falling 5 on a 5 becomes 9 and the one below becomes 1; a falling 1 on a 5
               // becomes 5 and the one below becomes 1. Cases 6 to 8 do the same for types 2 to 4.
               if(grid[cellCol][cellRow + drop - 1] == 5) {
                  grid[cellCol][cellRow + drop - 1] = 9;
                  grid[cellCol][cellRow + drop] = 1;
                  if(notifyScreen) {
                     GameScreen.placeBlock(GameScreen.zeroOffset, gridX, gridY, cellCol, cellRow, drop, moveType);
                  }

                  if(GameScreen.mode == GameScreen.MODE_SHAPE && targetType == 1) {
                     if(isTargetReached()) {
                        GameScreen.endRound(true);
                     }

                     return;
                  }
               } else if(grid[cellCol][cellRow + drop - 1] == 1) {
                  grid[cellCol][cellRow + drop - 1] = 5;
                  grid[cellCol][cellRow + drop] = 1;
                  if(notifyScreen) {
                     GameScreen.placeBlock(GameScreen.thirtySixCells, gridX, gridY, cellCol, cellRow, drop, moveType);
                  }

                  if(GameScreen.mode == GameScreen.MODE_SHAPE && targetType == 1) {
                     if(isTargetReached()) {
                        GameScreen.endRound(true);
                     }

                     return;
                  }
               }
               break;
            case 6:
               if(grid[cellCol][cellRow + drop - 1] == 6) {
                  grid[cellCol][cellRow + drop - 1] = 9;
                  grid[cellCol][cellRow + drop] = 2;
                  if(notifyScreen) {
                     GameScreen.placeBlock(GameScreen.nineCells, gridX, gridY, cellCol, cellRow, drop, moveType);
                  }

                  if(GameScreen.mode == GameScreen.MODE_SHAPE && targetType == 2) {
                     if(isTargetReached()) {
                        GameScreen.endRound(true);
                     }

                     return;
                  }
               } else if(grid[cellCol][cellRow + drop - 1] == 2) {
                  grid[cellCol][cellRow + drop - 1] = 6;
                  grid[cellCol][cellRow + drop] = 2;
                  if(notifyScreen) {
                     GameScreen.placeBlock(GameScreen.fortyFiveCells, gridX, gridY, cellCol, cellRow, drop, moveType);
                  }

                  if(GameScreen.mode == GameScreen.MODE_SHAPE && targetType == 2) {
                     if(isTargetReached()) {
                        GameScreen.endRound(true);
                     }

                     return;
                  }
               }
               break;
            case 7:
               if(grid[cellCol][cellRow + drop - 1] == 7) {
                  grid[cellCol][cellRow + drop - 1] = 9;
                  grid[cellCol][cellRow + drop] = 3;
                  if(notifyScreen) {
                     GameScreen.placeBlock(GameScreen.threeCells, gridX, gridY, cellCol, cellRow, drop, moveType);
                  }

                  if(GameScreen.mode == GameScreen.MODE_SHAPE && targetType == 3) {
                     if(isTargetReached()) {
                        GameScreen.endRound(true);
                     }

                     return;
                  }
               } else if(grid[cellCol][cellRow + drop - 1] == 3) {
                  grid[cellCol][cellRow + drop - 1] = 7;
                  grid[cellCol][cellRow + drop] = 3;
                  if(notifyScreen) {
                     GameScreen.placeBlock(GameScreen.thirtyNineCells, gridX, gridY, cellCol, cellRow, drop, moveType);
                  }

                  if(GameScreen.mode == GameScreen.MODE_SHAPE && targetType == 3) {
                     if(isTargetReached()) {
                        GameScreen.endRound(true);
                     }

                     return;
                  }
               }
               break;
            case 8:
               if(grid[cellCol][cellRow + drop - 1] == 8) {
                  grid[cellCol][cellRow + drop - 1] = 9;
                  grid[cellCol][cellRow + drop] = 4;
                  if(notifyScreen) {
                     GameScreen.placeBlock(GameScreen.sixCells, gridX, gridY, cellCol, cellRow, drop, moveType);
                  }

                  if(GameScreen.mode == GameScreen.MODE_SHAPE && targetType == 4) {
                     if(isTargetReached()) {
                        GameScreen.endRound(true);
                     }

                     return;
                  }
               } else if(grid[cellCol][cellRow + drop - 1] == 4) {
                  grid[cellCol][cellRow + drop - 1] = 8;
                  grid[cellCol][cellRow + drop] = 4;
                  if(notifyScreen) {
                     GameScreen.placeBlock(GameScreen.fortyTwoCells, gridX, gridY, cellCol, cellRow, drop, moveType);
                  }

                  if(GameScreen.mode == GameScreen.MODE_SHAPE && targetType == 4) {
                     if(isTargetReached()) {
                        GameScreen.endRound(true);
                     }

                     return;
                  }
               }
            }
         }

         // A landing that completes the shape target also ends the round here, even without a
         // merge.
         if(GameScreen.mode == GameScreen.MODE_SHAPE && targetType == grid[cellCol][cellRow + drop - 1] && isTargetReached()) {
            GameScreen.endRound(true);
         }

         // Types 0 and 5 track no stored position.
         if(moveType == 1) {
            pieceRow1 = (byte)(cellRow + drop - 1);
         } else if(moveType == 2) {
            pieceRow2 = (byte)(cellRow + drop - 1);
         } else if(moveType == 3) {
            ghostRow1 = (byte)(cellRow + drop - 1);
         } else if(moveType == 4) {
            ghostRow2 = (byte)(cellRow + drop - 1);
         }
      }

   }

   /**
    * Repaints, breadth first, the 4-connected group of value coords[3] that contains the start
    * cell with coords[2], using packed col + row * boardHeight indices. It returns false without
    * change when the start cell already holds the new value, which skips a second record of a
    * group filled earlier.
    */
   static boolean floodFill(byte[] coords, boolean ghost) {
      byte startCol = coords[0];
      byte startRow = coords[1];
      byte newValue = coords[2];
      byte oldValue = coords[3];
      byte[][] grid = board;
      if(ghost) {
         grid = ghostBoard;
      }

      if(grid[startCol][startRow] == newValue) {
         return false;
      } else {
         grid[startCol][startRow] = newValue;
         // A cell gets the new value before it is queued and so never matches the old one again;
         // each cell is queued at most once, and arrays of boardWidth * boardHeight entries
         // suffice.
         int[] queue = new int[boardWidth * boardHeight];
         int[] next = new int[boardWidth * boardHeight];
         int count = 1;
         int nextCount = 1;
         queue[0] = startCol + startRow * boardHeight;

         while(nextCount != 0) {
            nextCount = 0;

            for(int idx = 0; idx < count; ++idx) {
               int col = queue[idx] % boardHeight;
               int row = queue[idx] / boardHeight;
               // Each neighbour is read at an index clamped into the grid first, and the bound
               // test after it rejects the clamped read. At column 0, the left test reads the cell
               // itself, which already holds the new value.
               if(grid[Math.max(0, col - 1)][row] == oldValue && col > 0) {
                  grid[col - 1][row] = newValue;
                  next[nextCount] = col - 1 + row * boardHeight;
                  ++nextCount;
               }

               if(grid[Math.min(boardWidth - 1, col + 1)][row] == oldValue && col < boardWidth - 1) {
                  grid[col + 1][row] = newValue;
                  next[nextCount] = col + 1 + row * boardHeight;
                  ++nextCount;
               }

               if(grid[col][Math.max(0, row - 1)] == oldValue && row > 0) {
                  grid[col][row - 1] = newValue;
                  next[nextCount] = col + (row - 1) * boardHeight;
                  ++nextCount;
               }

               if(grid[col][Math.min(boardHeight - 1, row + 1)] == oldValue && row < boardHeight - 1) {
                  grid[col][row + 1] = newValue;
                  next[nextCount] = col + (row + 1) * boardHeight;
                  ++nextCount;
               }
            }

            // The next level becomes the queue, and the loop ends when a level adds nothing.
            System.arraycopy(next, 0, queue, 0, nextCount);
            count = nextCount;
         }

         if(!ghost) {
            needsRedraw = true;
         } else {
            ghostChanged = true;
         }

         return true;
      }
   }

   /**
    * Every cell of targetBoard holding targetType must hold targetType on board. Other cells are
    * ignored, and a target with no such cell counts as reached.
    */
   static boolean isTargetReached() {
      for(int c = 0; c < boardWidth; ++c) {
         for(int r = 0; r < boardHeight; ++r) {
            if(targetBoard[c][r] == targetType && board[c][r] != targetType) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Returns the packed indices of the 4-connected group of value target that contains the start
    * cell, sorted, without duplicates and relative to the group's top row and leftmost column,
    * which is the form the shape tables use. Visited cells are set to 99 during the search and
    * restored to target afterwards.
    */
   static int[] collectConnected(int startCol, int startRow, byte target, byte[][] grid) {
      int[] order = new int[boardWidth * boardHeight];
      int[] frontier = new int[boardWidth * boardHeight];
      int[] found = new int[boardWidth * boardHeight];
      int frontierCount = 1;
      int nextCount = 1;
      int foundCount = 1;
      // The start cell is not marked 99, so a neighbour can find it again; that duplicate is
      // dropped during the sort.
      order[0] = startCol + startRow * boardHeight;
      found[0] = startCol + startRow * boardHeight;

      // visited cells are temporarily marked with 99
      try {
         while(nextCount != 0) {
            nextCount = 0;

            for(int q = 0; q < frontierCount; ++q) {
               int col = order[q] % boardHeight;
               int row = order[q] / boardHeight;
               // The same clamp-then-bound pattern as in floodFill keeps each neighbour read
               // inside the grid.
               if(grid[Math.max(0, col - 1)][row] == target && col > 0) {
                  grid[col - 1][row] = 99;
                  frontier[nextCount] = col - 1 + row * boardHeight;
                  ++nextCount;
                  found[foundCount] = col - 1 + row * boardHeight;
                  ++foundCount;
               }

               if(grid[Math.min(boardWidth - 1, col + 1)][row] == target && col < boardWidth - 1) {
                  grid[col + 1][row] = 99;
                  frontier[nextCount] = col + 1 + row * boardHeight;
                  ++nextCount;
                  found[foundCount] = col + 1 + row * boardHeight;
                  ++foundCount;
               }

               if(grid[col][Math.max(0, row - 1)] == target && row > 0) {
                  grid[col][row - 1] = 99;
                  frontier[nextCount] = col + (row - 1) * boardHeight;
                  ++nextCount;
                  found[foundCount] = col + (row - 1) * boardHeight;
                  ++foundCount;
               }

               if(grid[col][Math.min(boardHeight - 1, row + 1)] == target && row < boardHeight - 1) {
                  grid[col][row + 1] = 99;
                  frontier[nextCount] = col + (row + 1) * boardHeight;
                  ++nextCount;
                  found[foundCount] = col + (row + 1) * boardHeight;
                  ++foundCount;
               }
            }

            System.arraycopy(frontier, 0, order, 0, nextCount);
            frontierCount = nextCount;
         }
      } catch (Exception e) {
         ;
      }

      // minCol starts at 12, above any column, and ends as the group's leftmost column.
      int minCol = 12;
      int outCount = 0;
      // sort the found cells, drop duplicates and restore their value
      for(int sortPass = 0; sortPass < foundCount - 1; ++sortPass) {
         int minValue = found[sortPass];
         int minIndex = sortPass;

         for(int scan = sortPass + 1; scan < foundCount; ++scan) {
            if(found[scan] < minValue) {
               minValue = found[scan];
               minIndex = scan;
            }
         }

         found[minIndex] = found[sortPass];
         found[sortPass] = minValue;
         if(outCount == 0 || order[Math.max(0, outCount - 1)] != minValue) {
            order[outCount] = minValue;
            ++outCount;
            int cellCol = minValue % boardHeight;
            int cellRow = minValue / boardHeight;
            grid[cellCol][cellRow] = target;
            if(minCol > minValue % boardHeight) {
               minCol = minValue % boardHeight;
            }
         }
      }

      order[outCount] = found[foundCount - 1];
      ++outCount;
      int lastCol = found[foundCount - 1] % boardHeight;
      int lastRow = found[foundCount - 1] / boardHeight;
      grid[lastCol][lastRow] = target;
      int[] result = new int[outCount];
      System.arraycopy(order, 0, result, 0, outCount);
      // order[0] is the smallest index, so its row is the group's top row. Example: cells (3,5),
      // (4,5), (3,6) and (4,6) pack to 63, 64, 75 and 76; with top row 5 and column 3 they become
      // 0, 1, 12 and 13, the first square pattern.
      int baseRow = order[0] / boardHeight;

      // make the cell indices relative to the group's top row and smallest column
      for(int idx = 0; idx < outCount; ++idx) {
         result[idx] = result[idx] - baseRow * boardHeight - minCol;
      }

      return result;
   }

   /**
    * Removes every cell of value type, column by column: the cells above slide down one row and
    * the top becomes 0. If the cell that dropped into the gap equals the cell just below, or that
    * cell is its variant (value + 4), each occupied cell from there up is passed to slideAndMerge
    * with matching on. This records any new match as the next chain link.
    */
   static void clearCellType(int type, byte[][] grid, boolean useMainBoard) {
      for(int col = 0; col < boardWidth; ++col) {
         for(int row = 0; row < boardHeight; ++row) {
            if(grid[col][row] == type) {
               // Scanning goes on at row + 1, which the shift does not touch, so no cell is
               // skipped.
               for(int shift = row; shift > 0; --shift) {
                  grid[col][shift] = grid[col][shift - 1];
               }

               grid[col][0] = 0;
               if(grid[col][Math.min(row + 1, boardHeight - 1)] != type && row + 1 < boardHeight && (grid[col][Math
                     .min(row + 1, boardHeight - 1)] == grid[col][row] || grid[col][Math.min(row + 1, boardHeight - 1)] == grid[col][row] + 4)) {
                  for(int shift = row; shift > 0; --shift) {
                     if(grid[col][shift] != 0 && grid[col][shift] != 9) {
                        // The main board uses slideAndMerge type 0, and ghostBoard uses type 5.
                        if(useMainBoard) {
                           slideAndMerge(0, (byte)col, (byte)shift, false, true);
                        } else {
                           slideAndMerge(5, (byte)col, (byte)shift, false, true);
                        }
                     }
                  }
               }
            }
         }
      }

      // Both grids are flagged for repaint whichever one was cleared.
      needsRedraw = true;
      ghostChanged = true;
   }

   /**
    * Moves each segment of a pair one row down if the cell below is 0. With the flag true it moves
    * the pair on board and reports through slideFlagA and slideFlagB; with false it moves the
    * ghost pair on ghostBoard and reports through ghostMovedA and ghostMovedB. Segment 1 is tried
    * first, so when segment 2 sits directly on top of it, both fall in the same call.
    */
   static void moveSegmentRight(boolean ghost) {
      slideFlagA = false;
      slideFlagB = false;
      ghostMovedA = false;
      ghostMovedB = false;
      byte col1 = pieceCol1;
      byte col2 = pieceCol2;
      byte row1 = pieceRow1;
      byte row2 = pieceRow2;
      byte[][] grid = board;
      if(!ghost) {
         col1 = ghostCol1;
         col2 = ghostCol2;
         row1 = ghostRow1;
         row2 = ghostRow2;
         grid = ghostBoard;
      }

      byte temp;
      if(row1 + 1 < boardHeight && grid[col1][Math.min(boardHeight - 1, row1 + 1)] == 0) {
         temp = grid[col1][row1];
         grid[col1][row1] = 0;
         grid[col1][row1 + 1] = temp;
         if(ghost) {
            ++pieceRow1;
            ++row1;
            slideFlagA = true;
         } else {
            ++ghostRow1;
            ++row1;
            ghostMovedA = true;
         }
      } else if(col1 == col2 && row1 + 1 == row2 && grid[col2][Math.min(boardHeight - 1, row2 + 1)] == 0) {
         temp = grid[col1][row1];
         byte temp2 = grid[col2][row2];
         grid[col1][row1] = 0;
         grid[col1][row1 + 1] = temp;
         grid[col2][row2 + 1] = temp2;
         if(ghost) {
            ++pieceRow1;
            ++pieceRow2;
            slideFlagA = true;
            slideFlagB = true;
         } else {
            ++ghostRow1;
            ++ghostRow2;
            ghostMovedA = true;
            ghostMovedB = true;
         }

         return;
      }

      if(row2 + 1 < boardHeight && grid[col2][Math.min(boardHeight - 1, row2 + 1)] == 0) {
         temp = grid[col2][row2];
         grid[col2][row2] = 0;
         grid[col2][row2 + 1] = temp;
         if(ghost) {
            ++pieceRow2;
            slideFlagB = true;
         } else {
            ++ghostRow2;
            ghostMovedB = true;
         }
      } else if(col1 == col2 && row2 == row1 + 1 && grid[col1][Math.min(boardHeight - 1, row1 + 1)] == 0) {
         temp = grid[col2][row2];
         byte temp2 = grid[col2][row2];
         grid[col2][row2] = 0;
         grid[col2][row2 + 1] = temp;
         grid[col1][row1 + 1] = temp2;
         if(ghost) {
            ++pieceRow2;
            ++pieceRow1;
            slideFlagA = true;
            slideFlagB = true;
         } else {
            ++ghostRow2;
            ++ghostRow1;
            ghostMovedA = true;
            ghostMovedB = true;
         }
      }

   }

   /**
    * forcedMove overrides pendingMove for one call and is then cleared. LEFT and RIGHT shift the
    * piece one column, DOWN requests a drop and FIRE rotates.
    */
   static void applyPendingMove() {
      int move = pendingMove;
      if(forcedMove != 0) {
         move = forcedMove;
         forcedMove = 0;
      }

      byte temp;
      switch(move) {
      case Canvas.LEFT:
         // The move is allowed when both target cells are free, or, for a horizontal pair, when
         // only the leading segment's target is free, since the trailing segment moves into the
         // cell its partner leaves.
         if(pieceCol1 - 1 >= 0 && pieceCol2 - 1 >= 0 && (
               board[pieceCol1 - 1][pieceRow1] == 0 && board[pieceCol2 - 1][pieceRow2] == 0 || 
               board[pieceCol1 - 1][pieceRow1] == 0 && pieceCol2 == pieceCol1 + 1 || 
               board[pieceCol2 - 1][pieceRow1] == 0 && pieceCol1 == pieceCol2 + 1)) {
            temp = board[pieceCol1][pieceRow1];
            byte temp2 = board[pieceCol2][pieceRow2];
            // Both cells are cleared before either is written, so a segment moving into its
            // partner's old cell is not wiped out.
            board[pieceCol1][pieceRow1] = 0;
            board[pieceCol2][pieceRow2] = 0;
            board[pieceCol1 - 1][pieceRow1] = temp;
            board[pieceCol2 - 1][pieceRow2] = temp2;
            --pieceCol1;
            --pieceCol2;
         }
         break;
      case Canvas.RIGHT:
         if(pieceCol1 + 1 < boardWidth && pieceCol2 + 1 < boardWidth && (
               board[pieceCol1 + 1][pieceRow1] == 0 && board[pieceCol2 + 1][pieceRow2] == 0 || 
               board[pieceCol1 + 1][pieceRow1] == 0 && pieceCol2 == pieceCol1 - 1 || 
               board[pieceCol2 + 1][pieceRow1] == 0 && pieceCol1 == pieceCol2 - 1)) {
            temp = board[pieceCol1][pieceRow1];
            byte temp2 = board[pieceCol2][pieceRow2];
            board[pieceCol1][pieceRow1] = 0;
            board[pieceCol2][pieceRow2] = 0;
            board[pieceCol1 + 1][pieceRow1] = temp;
            board[pieceCol2 + 1][pieceRow2] = temp2;
            ++pieceCol1;
            ++pieceCol2;
         }
         break;
      case Canvas.DOWN:
         dropRequested = true;
         break;
      // Relative to segment 1, segment 2 goes from right to below, from below to left, from left
      // to above, and from above back to right. In the second and fourth steps the values swap
      // cells so segment 1 moves too. A rotation whose target cell is filled or off the grid does
      // nothing.
      case Canvas.FIRE:
         // rotate the second segment around the first
         if(pieceRow1 == pieceRow2 && pieceCol1 + 1 == pieceCol2 && pieceRow1 + 1 < boardHeight) {
            if(board[pieceCol1][pieceRow1 + 1] == 0) {
               board[pieceCol1][pieceRow1 + 1] = board[pieceCol2][pieceRow2];
               board[pieceCol2][pieceRow2] = 0;
               ++pieceRow2;
               --pieceCol2;
            }
         } else if(pieceRow1 + 1 == pieceRow2 && pieceCol1 == pieceCol2 && pieceCol1 + 1 < boardWidth) {
            if(board[pieceCol1 + 1][pieceRow1] == 0) {
               temp = board[pieceCol1][pieceRow1];
               byte temp2 = board[pieceCol2][pieceRow2];
               board[pieceCol1][pieceRow1] = temp2;
               board[pieceCol1 + 1][pieceRow1] = temp;
               board[pieceCol2][pieceRow2] = 0;
               --pieceRow2;
               ++pieceCol1;
            }
         } else if(pieceRow1 == pieceRow2 && pieceCol1 - 1 == pieceCol2 && pieceRow2 + 1 < boardHeight) {
            if(board[pieceCol2][pieceRow2 + 1] == 0) {
               board[pieceCol2][pieceRow2 + 1] = board[pieceCol1][pieceRow1];
               board[pieceCol1][pieceRow1] = 0;
               ++pieceRow1;
               --pieceCol1;
            }
         } else if(pieceRow1 - 1 == pieceRow2 && pieceCol1 == pieceCol2 && pieceCol2 + 1 < boardWidth && board[pieceCol2 + 1][pieceRow2] == 0) {
            temp = board[pieceCol1][pieceRow1];
            byte temp2 = board[pieceCol2][pieceRow2];
            board[pieceCol2][pieceRow2] = temp;
            board[pieceCol2 + 1][pieceRow2] = temp2;
            board[pieceCol1][pieceRow1] = 0;
            --pieceRow1;
            ++pieceCol2;
         }

         // Only a rotation clears pendingMove, so FIRE acts once per press while a held LEFT,
         // RIGHT or DOWN keeps repeating.
         pendingMove = 0;
      }

   }

   /**
    * Marks the square of cells within highlightRadius of (col, row), clipped to the grid, then
    * resets the radius to 1. With radius 3 at column 1, columns 0 to 4 are marked.
    */
   static void markDirtyArea(int col, int row, boolean[][] dirty) {
      for(int c = Math.max(0, col - highlightRadius); c < Math.min(boardWidth, col + highlightRadius + 1); ++c) {
         for(int r = Math.max(0, row - highlightRadius); r < Math.min(boardHeight, row + highlightRadius + 1); ++r) {
            dirty[c][r] = true;
         }
      }

      highlightRadius = 1;
   }

   static byte nextPieceType(boolean isSelf) {
      // Grows the queue with random types 1 to 8 (the absolute value of a remainder from -7 to 7,
      // plus 1) until it holds at least two entries past each reader's index.
      while(pieceQueue.size() - 2 < selfQueueIndex || pieceQueue.size() - 2 < opponentQueueIndex) {
         pieceQueue.addElement(new Byte((byte)(Math.abs(random.nextInt() % 8) + 1)));
      }

      // Once both readers, or in shape and classic modes the player alone, have passed the head,
      // it is removed and both indices drop by one. Example: self 3 and opponent 1 become self 2
      // and opponent 0, with the old second entry now first.
      if(selfQueueIndex > 0 && (opponentQueueIndex > 0 || GameScreen.mode == GameScreen.MODE_SHAPE || GameScreen.mode == GameScreen.MODE_CLASSIC)) {
         pieceQueue.removeElementAt(0);
         --selfQueueIndex;
         --opponentQueueIndex;
      }

      // The index is advanced before reading, so it always points just past the type returned.
      if(isSelf) {
         ++selfQueueIndex;
         return ((Byte)pieceQueue.elementAt(selfQueueIndex - 1)).byteValue();
      } else {
         ++opponentQueueIndex;
         return ((Byte)pieceQueue.elementAt(opponentQueueIndex - 1)).byteValue();
      }
   }

   static {
      // Entries are col + 12 * row from the top-left of the shape's bounding box: {1, 12, 13, 14,
      // 25} is a plus centred on column 1, row 1, and {0, 1, 12, 13} is a 2 by 2 square.
      plusShapePatterns = new byte[][]{new byte[]{1, 12, 13, 14, 25}, new byte[]{1, 13, 25, 36, 37, 38, 49}, new byte[]{1, 12, 13, 14, 25, 37}, new byte[]{1, 12, 13, 14, 15, 25}, new byte[]{2, 12, 13, 14, 15, 26}, new byte[]{2, 14, 24, 25, 26, 27, 28, 38, 50}};
      oShapePatterns = new byte[][]{new byte[]{0, 1, 2, 12, 14, 24, 25, 26}, new byte[]{0, 1, 2, 3, 12, 15, 24, 25, 26, 27}, new byte[]{0, 1, 2, 3, 12, 15, 24, 28, 36, 37, 38, 39}, new byte[]{0, 1, 2, 12, 14, 24, 26, 36, 37, 38}};
      uShapePatterns = new byte[][]{new byte[]{0, 2, 12, 13, 14}, new byte[]{0, 1, 12, 24, 25}, new byte[]{0, 1, 2, 12, 14}, new byte[]{0, 1, 13, 24, 25}, new byte[]{0, 2, 12, 14, 24, 25, 26}, new byte[]{0, 1, 2, 14, 24, 25, 26}, new byte[]{0, 1, 2, 12, 14, 24, 26}, new byte[]{0, 1, 2, 12, 24, 25, 26}, new byte[]{0, 2, 12, 14, 24, 26, 36, 37, 38}, new byte[]{0, 3, 12, 15, 24, 25, 26, 27}, new byte[]{0, 3, 12, 15, 24, 25, 26, 27}, new byte[]{0, 1, 2, 14, 26, 36, 37, 38}, new byte[]{0, 1, 2, 12, 24, 36, 37, 38}, new byte[]{0, 1, 2, 3, 12, 15, 24, 27}, new byte[]{0, 3, 12, 15, 24, 27, 36, 37, 38, 39}, new byte[]{0, 1, 2, 3, 15, 27, 36, 37, 38, 39}, new byte[]{0, 1, 2, 3, 12, 24, 36, 37, 38, 39}, new byte[]{0, 1, 2, 3, 12, 15, 24, 27, 36, 39}};
      lShapePatterns = new byte[][]{new byte[]{0, 1, 2, 12}, new byte[]{0, 1, 13, 25}, new byte[]{2, 12, 13, 14}, new byte[]{0, 12, 13, 14}, new byte[]{1, 13, 24, 25}, new byte[]{0, 1, 2, 14}, new byte[]{0, 1, 12, 24}, new byte[]{0, 12, 24, 25}, new byte[]{0, 12, 24, 25, 26}, new byte[]{0, 1, 2, 24, 25}, new byte[]{0, 1, 2, 14, 26}, new byte[]{2, 14, 24, 25, 26}, new byte[]{0, 12, 24, 36, 37, 38}, new byte[]{0, 12, 24, 36, 37, 38, 39}, new byte[]{0, 1, 2, 3, 15, 27, 39}, new byte[]{0, 1, 2, 3, 12, 24, 36}, new byte[]{3, 15, 27, 36, 37, 38, 39}, new byte[]{0, 1, 2, 3, 4, 16, 28, 40, 52}, new byte[]{0, 1, 2, 3, 4, 12, 24, 36, 48}, new byte[]{0, 12, 24, 36, 48, 49, 50, 51, 52}, new byte[]{4, 16, 28, 40, 48, 49, 50, 52}};
      squareShapePatterns = new byte[][]{new byte[]{0, 1, 12, 13}, new byte[]{0, 1, 2, 12, 13, 14, 24, 25, 26}, new byte[]{0, 1, 2, 12, 13, 14}, new byte[]{0, 1, 12, 13, 24, 25}, new byte[]{0, 1, 2, 3, 12, 13, 14, 15}, new byte[]{0, 1, 12, 13, 24, 25, 36, 37}, new byte[]{0, 1, 2, 3, 4, 12, 13, 14, 15, 16}, new byte[]{0, 1, 12, 13, 24, 25, 36, 37, 48, 49}, new byte[]{0, 1, 2, 3, 4, 5, 12, 13, 14, 15, 16, 17}, new byte[]{0, 1, 12, 13, 24, 25, 36, 37, 48, 49, 60, 61}, new byte[]{0, 1, 2, 3, 12, 13, 14, 15, 24, 25, 26, 27}, new byte[]{0, 1, 2, 12, 13, 14, 24, 25, 26, 36, 37, 38}, new byte[]{0, 1, 2, 12, 13, 14, 24, 25, 26, 36, 37, 38, 48, 49, 50}, new byte[]{0, 1, 2, 3, 4, 12, 13, 14, 15, 16, 24, 25, 26, 27, 28}, new byte[]{0, 1, 2, 3, 4, 12, 13, 14, 15, 16, 24, 25, 26, 27, 28, 36, 37, 38, 39, 40}, new byte[]{0, 1, 2, 3, 12, 13, 14, 15, 24, 25, 26, 27, 36, 37, 38, 39}, new byte[]{0, 1, 2, 3, 12, 13, 14, 15, 24, 25, 26, 27, 36, 37, 38, 39, 48, 49, 50, 51}, new byte[]{0, 1, 2, 3, 4, 12, 13, 14, 15, 16, 24, 25, 26, 27, 28, 36, 37, 38, 39, 40, 48, 49, 50, 51, 52}};
      // Both garbage patterns cycle through types 5 to 8 three times.
      outgoingPattern = new byte[]{5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8};
      garbagePattern = new byte[]{5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8};
   }
}
