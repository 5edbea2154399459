/*
 * Moves and draws one unit on an isometric tile map, converting between tile coordinates and map
 * pixels and keeping a road mark on the level under its current tile. updateWalk is the per-tick
 * input step: it flags cells of game.cells under the unit, reads the direction keys, and spreads
 * each tile step over three ticks through move. Walking animations and effect animations share
 * moveFrames and pathStep. draw shows frameIndex from the unit's own sheet, while drawMoving plays
 * cellFrame on GameScreen.deadSprite and changes game.state when its table ends. The GameScreen
 * reference and turnPending are static, so every unit shares them.
 */
import javax.microedition.lcdui.Graphics;

public class GridUnit {
    /**
     * Each idle table ends with its third frame three times, so a table stepped through with
     * advanceFrame holds that frame for three ticks before wrapping to index 0.
     */
    public static final byte[] idleFramesDown = { 3, 4, 5, 5, 5 };
    public static final byte[] idleFramesUp = { 9, 10, 11, 11, 11 };
    public static final byte[] idleFramesLeft = { 6, 7, 8, 8, 8 };
    public static final byte[] idleFramesRight = { 0, 1, 2, 2, 2 };
    public static final byte[] cursorFrames = { 0, 1, 2, 3 };
    /**
     * In each of the four walking tables index 1 and index 3 hold the same frame, so a four-tick
     * cycle returns to it between the other two; updateWalk shows moveFrames[1] when no key is
     * held.
     */
    public static final byte[] dirFramesLeft = { 1, 0, 2, 0 };
    public static final byte[] dirFramesDown = { 10, 9, 11, 9 };
    public static final byte[] dirFramesUp = { 7, 6, 8, 6 };
    public static final byte[] dirFramesRight;
    /**
     * Direction codes kept in dir; 0, the default for a new unit, matches none of them.
     */
    static final byte DIR_RIGHT = 2;
    static final byte DIR_UP = 3;
    static final byte DIR_DOWN = 4;
    static final byte DIR_LEFT = 1;
    public static final byte[] hitFrames;
    public static final byte[] bounceFrames;
    public static final byte[] sweepFrames;
    public static final byte[] pulseFrames;
    public static final byte[] waveFrames;
    public static final byte[] blinkFrames;
    public static final byte[] attackFrames;
    /**
     * Tile coordinates of the cell under the unit; they index game.cells as [tileX][tileY].
     */
    int tileX;
    /**
     * Tile that last got a road mark, so move can clear it when the unit crosses into another
     * tile.
     */
    int prevTileX;
    long lastTick;
    long moveTimer;
    byte dir;
    /**
     * Static, so one flag serves every unit: raised while no direction key is held, it makes the
     * next press of the direction already playing restart its table at step 0 instead of advancing
     * it.
     */
    static boolean turnPending;
    /**
     * Frame of spriteSheet drawn by draw; cellFrame is the frame of GameScreen.deadSprite drawn by
     * drawMoving.
     */
    byte frameIndex;
    byte cellFrame;
    static GameScreen game;
    /**
     * Ticks left in the current tile step: updateWalk sets it to 3 and lowers it by one per tick,
     * so 0 means no step is under way.
     */
    byte turnsLeft;
    /**
     * Subtracted from the pixel position to get the sprite's top-left corner when drawing.
     */
    int offsetX;
    int offsetY;
    /**
     * True while a direction key is held toward a tile that isWalkable rejects; the unit then
     * animates in place without moving.
     */
    boolean waiting;
    boolean flipped;
    boolean visible;
    Sprite spriteSheet;
    Level map;
    /**
     * Frame table now playing, either a walking table or an effect table; pathStep is the index of
     * the next entry to show.
     */
    byte[] moveFrames;
    byte pathStep;
    byte prevDir;
    int tileY;
    int prevTileY;
    /**
     * State 2 hides the unit in draw.
     */
    byte state;
    /**
     * Map-pixel anchor of the unit; setCell derives it from the tile and move changes it in steps.
     */
    int pixelX;
    int pixelY;

    /**
     * Starts with a table of four zeros, so a fresh unit shows frame 0 and differs from every
     * direction table, which makes the first key press in updateWalk switch tables. visible stays
     * false until setVisible(true), so draw shows nothing before that. game is static and is reset
     * from Level.game by each new unit.
     */
    public GridUnit(final Level map, final Sprite spriteSheet, final int offsetX, final int offsetY) {
        this.prevTileX = 0;
        this.prevTileY = 0;
        this.moveFrames = new byte[4];
        this.waiting = false;
        this.map = map;
        GridUnit.game = Level.game;
        this.spriteSheet = spriteSheet;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void draw(final Graphics graphics) {
        if (this.state == 2) {
            return;
        }
        if (!this.visible) {
            return;
        }
        if (this.spriteSheet == null) {
            return;
        }
        // The four checks skip a sprite whose box, starting at (pixelX - offsetX, pixelY -
        // offsetY) with the sheet's width and height, lies wholly outside the 176 by 208 region
        // starting at scrollX, scrollY. With scrollX 100 and offsetX 8, a 16-wide sprite at pixelX
        // 90 ends at 98 and is skipped.
        if (this.pixelX + this.spriteSheet.width - this.offsetX < this.map.scrollX) {
            return;
        }
        if (this.pixelX - this.offsetX > this.map.scrollX + 176) {
            return;
        }
        if (this.pixelY + this.spriteSheet.height - this.offsetY < this.map.scrollY) {
            return;
        }
        if (this.pixelY - this.offsetY > this.map.scrollY + 208) {
            return;
        }
        // Screen position is map pixel minus scroll minus offset.
        this.spriteSheet.drawFrame(graphics, this.pixelX - this.map.scrollX - this.offsetX, this.pixelY - this.map.scrollY - this.offsetY, this.frameIndex, this.flipped);
    }

    public final void drawMoving(final Graphics graphics) {
        // pathStep past the end means the effect sequence has finished. game.state and health
        // then decide whether to hold the last frame in state 11, start state 11, or hand control
        // back.
        if (this.pathStep >= this.moveFrames.length) {
        	// trapsLeft decides where a finished effect returns: above 0 the game goes back to
        	// walking in state 1, otherwise every cell loses its flag and the game moves to state
        	// 3.
        	if(game.trapsLeft > 0) {
        		// Once state 11 is set, each call redraws the last cellFrame, holding the final
        		// frame.
        		if (game.state == 11) {
        			if (dir == DIR_LEFT || dir == DIR_DOWN) {
        				GameScreen.deadSprite.drawFrame(graphics, this.pixelX - this.map.scrollX - 24, this.pixelY - this.map.scrollY - 31, this.cellFrame, this.flipped);	
        			} else {
        				GameScreen.deadSprite.drawFrame(graphics, this.pixelX - this.map.scrollX - 6, this.pixelY - this.map.scrollY - 31, this.cellFrame, this.flipped);
        			}
	                return;
	            } else if(game.health < 0) {
	            	game.state = 11;
                    game.introStep = 0;
                    game.menuSlide = 0;
                    game.waveAmplitude = 10;
                    game.health = 0;
                    game.continueSel = 0;
                    
		            if (dir == DIR_LEFT || dir == DIR_DOWN) {
		            	GameScreen.deadSprite.drawFrame(graphics, this.pixelX - this.map.scrollX - 24, this.pixelY - this.map.scrollY - 31, this.cellFrame, this.flipped);	
	        		} else {
	        			GameScreen.deadSprite.drawFrame(graphics, this.pixelX - this.map.scrollX - 6, this.pixelY - this.map.scrollY - 31, this.cellFrame, this.flipped);
	        		}
	                return;
	            } else {
	            	game.state = 1;
	            	
	            	 // For a dir of 1 to 4, setFrames puts back the matching walking table and
	            	 // resets pathStep to 0, so the frame set next is that table's first entry.
	            	 if (this.dir == DIR_UP) {
		                    this.setFrames(GridUnit.dirFramesUp);
		                }
		                else if (this.dir == DIR_DOWN) {
		                    this.setFrames(GridUnit.dirFramesDown);
		                }
		                else if (this.dir == DIR_LEFT) {
		                    this.setFrames(GridUnit.dirFramesLeft);
		                }
		                else if (this.dir == DIR_RIGHT) {
		                    this.setFrames(GridUnit.dirFramesRight);
		                }
		                this.setFrameIndex(this.moveFrames[this.pathStep]);
		                // This runs only the first time, and only in task mode. flags[6] is set
		                // before the dialog starts, so it cannot repeat. The unit is snapped to
		                // its tile and shown standing.
		                if (!game.flags[6]) {
			            	if(game.taskMode) {
				                game.flags[6] = true;
				                game.showDialog((byte) 10);
				                game.state = 18;
				                this.setCell(this.tileX, this.tileY);
				                this.pathStep = 1;
				                this.frameIndex = this.moveFrames[this.pathStep];
			            	}
			            }
			            return;
	            }
        	
        	} else {
        		if (game.state == 11) {
        			if (dir == DIR_LEFT || dir == DIR_DOWN) {
        				GameScreen.deadSprite.drawFrame(graphics, this.pixelX - this.map.scrollX - 24, this.pixelY - this.map.scrollY - 31, this.cellFrame, this.flipped);	
        			} else {
        				GameScreen.deadSprite.drawFrame(graphics, this.pixelX - this.map.scrollX - 6, this.pixelY - this.map.scrollY - 31, this.cellFrame, this.flipped);
        			}
	                return;
	            } else if(game.health < 0) {
	            	game.state = 11;
                    game.introStep = 0;
                    game.menuSlide = 0;
                    game.waveAmplitude = 10;
                    game.health = 0;
                    game.continueSel = 0;
                    
		            if (dir == DIR_LEFT || dir == DIR_DOWN) {
		            	GameScreen.deadSprite.drawFrame(graphics, this.pixelX - this.map.scrollX - 24, this.pixelY - this.map.scrollY - 31, this.cellFrame, this.flipped);	
	        		} else {
	        			GameScreen.deadSprite.drawFrame(graphics, this.pixelX - this.map.scrollX - 6, this.pixelY - this.map.scrollY - 31, this.cellFrame, this.flipped);
	        		}
	                return;
	            } else {
        		
		        	
		            if (this.dir == DIR_UP) {
		                this.setFrames(GridUnit.dirFramesUp);
		            }
		            else if (this.dir == DIR_DOWN) {
		                this.setFrames(GridUnit.dirFramesDown);
		            }
		            else if (this.dir == DIR_LEFT) {
		                this.setFrames(GridUnit.dirFramesLeft);
		            }
		            else if (this.dir == DIR_RIGHT) {
		                this.setFrames(GridUnit.dirFramesRight);
		            }
		            // Every cell's flagged mark is cleared before the game moves to state 3, and
		            // on this call the unit is drawn from its own sheet with draw.
		            for (int i = 0; i < GameScreen.level.rows; ++i) {
		                for (int j = 0; j < GameScreen.level.cols; ++j) {
		                    game.cells[i][j].flagged = false;
		                }
		            }
		            game.state = 3;
		            this.draw(graphics);
		            return;
	            }
        	}
        }
        // setCellFrame turns an index outside deadSprite into frame 0. A bad table entry shows
        // the first frame and does not throw.
        this.setCellFrame(this.moveFrames[this.pathStep]);
        ++this.pathStep;
        // The effect frame is drawn 24 pixels left of the anchor when facing left or down and 6
        // pixels left otherwise, and 31 pixels above it.
        if (dir == DIR_LEFT || dir == DIR_DOWN) {
        	GameScreen.deadSprite.drawFrame(graphics, this.pixelX - this.map.scrollX - 24, this.pixelY - this.map.scrollY - 31, this.cellFrame, this.flipped);	
		} else {
			GameScreen.deadSprite.drawFrame(graphics, this.pixelX - this.map.scrollX - 6, this.pixelY - this.map.scrollY - 31, this.cellFrame, this.flipped);
		}
    }

    public final void drawMarker(final Graphics graphics) {
        // Draws the cursor at game.cursorActor's position but with this unit's offsets; frame 1 on
        // odd frameCounter values and 0 on even ones, so the cursor alternates each frame.
        GameScreen.cursorSprite.drawFrame(graphics, game.cursorActor.pixelX - this.map.scrollX - this.offsetX, game.cursorActor.pixelY - this.map.scrollY - this.offsetY, (game.frameCounter % 2 != 0) ? 1 : 0, false);
    }

    /**
     * Flags five of the eight cells around the unit: a full row of three on the side given by dir
     * plus the two cells beside the unit. For DIR_LEFT these are (x-1 to x+1, y-1), (x-1, y) and
     * (x+1, y), leaving the row at y+1 alone; dir 0 flags nothing. Indexes are used without range
     * checks, so the unit must stand at least one cell in from every edge of game.cells.
     */
    void markAdjacentCells() {
        final int lowX = this.tileX - 1;
        final int highX = this.tileX + 1;
        final int lowY = this.tileY - 1;
        final int highY = this.tileY + 1;
        if (this.dir == DIR_LEFT) {
            GridUnit.game.cells[this.tileX][lowY].flagged = true;
            GridUnit.game.cells[lowX][lowY].flagged = true;
            GridUnit.game.cells[highX][lowY].flagged = true;
            GridUnit.game.cells[lowX][this.tileY].flagged = true;
            GridUnit.game.cells[highX][this.tileY].flagged = true;
        }
        else if (this.dir == DIR_RIGHT) {
            GridUnit.game.cells[this.tileX][highY].flagged = true;
            GridUnit.game.cells[lowX][highY].flagged = true;
            GridUnit.game.cells[highX][highY].flagged = true;
            GridUnit.game.cells[lowX][this.tileY].flagged = true;
            GridUnit.game.cells[highX][this.tileY].flagged = true;
        }
        else if (this.dir == DIR_UP) {
            GridUnit.game.cells[lowX][this.tileY].flagged = true;
            GridUnit.game.cells[lowX][lowY].flagged = true;
            GridUnit.game.cells[lowX][highY].flagged = true;
            GridUnit.game.cells[this.tileX][lowY].flagged = true;
            GridUnit.game.cells[this.tileX][highY].flagged = true;
        }
        else if (this.dir == DIR_DOWN) {
            GridUnit.game.cells[highX][this.tileY].flagged = true;
            GridUnit.game.cells[highX][lowY].flagged = true;
            GridUnit.game.cells[highX][highY].flagged = true;
            GridUnit.game.cells[this.tileX][lowY].flagged = true;
            GridUnit.game.cells[this.tileX][highY].flagged = true;
        }
    }

    /**
     * Shifts the unit by (n, n2) map pixels and recomputes its tile from the new position.
     */
    public final void move(final int n, final int n2) {
        this.pixelX += n;
        this.pixelY += n2;
        // Inverse of the projection in setCell, done in integer math. With tileWidth 32,
        // tileHeight 16 and originX 0, pixel (32, 40) gives tileX (40 + 16) / 16 = 3 and tileY (40
        // - 16) / 16 = 1. Only a change of tile moves the road mark, so small pixel steps inside
        // one tile leave the map alone.
        this.tileX = (this.pixelY + (this.pixelX - this.map.originX) * this.map.tileHeight / this.map.tileWidth) / this.map.tileHeight;
        this.tileY = (this.pixelY - (this.pixelX - this.map.originX) * this.map.tileHeight / this.map.tileWidth) / this.map.tileHeight;
        if (this.tileX != this.prevTileX || this.tileY != this.prevTileY) {
            this.map.clearRoad(this.prevTileX, this.prevTileY);
            this.map.markRoad(this.tileX, this.tileY);
            this.prevTileX = this.tileX;
            this.prevTileY = this.tileY;
        }
    }

    /**
     * Shows moveFrames[pathStep] and steps pathStep on, wrapping to 0 when it has run past the end
     * or gone negative. With dirFramesLeft {1, 0, 2, 0} and pathStep 3, it shows 0 and sets
     * pathStep 4; the next call wraps and shows 1. A null table leaves everything as is.
     */
    final void advanceFrame() {
        if (this.moveFrames == null) {
            return;
        }
        if (this.pathStep >= this.moveFrames.length || this.pathStep < 0) {
            this.pathStep = 0;
        }
        this.setFrameIndex(this.moveFrames[this.pathStep]);
        ++this.pathStep;
    }

    /**
     * Places the unit on a tile and sets prevTile to the same tile, so the next move does not
     * clear this tile's road mark at once. With tileWidth 32, tileHeight 16 and originX 0, tile
     * (3, 1) gives pixelX 32 * 2 / 2 = 32 and pixelY 16 * 4 / 2 + 8 = 40, which move maps back to
     * (3, 1).
     */
    public final void setCell(final int tileX, final int tileY) {
        this.tileX = tileX;
        this.prevTileX = this.tileX;
        this.tileY = tileY;
        this.prevTileY = this.tileY;
        this.pixelX = this.map.tileWidth * (this.tileX - this.tileY) / 2 + this.map.originX;
        this.pixelY = this.map.tileHeight * (this.tileX + this.tileY) / 2 + this.map.tileHeight / 2;
        this.map.markRoad(tileX, tileY);
    }

    // ends the step under way and snaps the unit to its tile
    public final void stop() {
        this.turnsLeft = 0;
        this.setCell(this.tileX, this.tileY);
    }

    /**
     * Keeps the old dir in prevDir; movement in updateWalk follows moveFrames, not dir.
     */
    void setDirection(final byte dir) {
        this.prevDir = this.dir;
        this.dir = dir;
    }

    /**
     * Any index outside the sheet, negative ones included, becomes frame 0; with frameCount 12, an
     * index of 12 shows frame 0.
     */
    public final void setFrameIndex(final int n) {
        if (n >= 0 && n < this.spriteSheet.frameCount) {
            this.frameIndex = (byte)n;
        }
        else {
            this.frameIndex = 0;
        }
    }

    public final void setCellFrame(final int n) {
        if (n >= 0 && n < GameScreen.deadSprite.frameCount) {
            this.cellFrame = (byte)n;
        }
        else {
            this.cellFrame = 0;
        }
    }

    /**
     * Starts a table from entry 0 and shows that entry at once, without the range check of
     * setFrameIndex; an empty table throws on the read of index 0.
     */
    public final void setFrames(final byte[] moveFrames) {
        this.moveFrames = moveFrames;
        this.pathStep = 0;
        this.frameIndex = this.moveFrames[this.pathStep];
    }

    /**
     * Same as setFrames but sets cellFrame, which drawMoving then steps through on deadSprite.
     */
    public final void setCellFrames(final byte[] moveFrames) {
        this.moveFrames = moveFrames;
        this.pathStep = 0;
        this.cellFrame = this.moveFrames[this.pathStep];
    }

    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }

    /**
     * Runs one input tick: in state 1 it first handles the cell underfoot, then, when no step is
     * under way, reads the direction keys, and last moves any step in progress by a few pixels.
     */
    public final void updateWalk() {
        // Set to 1 when advanceFrame already ran this tick, which stops the check below from
        // advancing the frame a second time.
        int advanced = 0;
        if (GridUnit.game.state == 1) {
            // Stepping onto an unflagged mine sets hurtTimer, flags the cell so it fires only
            // once, snaps the unit to the tile and cancels the step, ending the tick.
            if (GridUnit.game.cells[this.tileX][this.tileY].mine && !GridUnit.game.cells[this.tileX][this.tileY].flagged) {
                GridUnit.game.hurtTimer = 1;
                GridUnit.game.cells[this.tileX][this.tileY].flagged = true;
                this.setCell(this.tileX, this.tileY);
                this.turnsLeft = 0;
                return;
            }
            if (!GridUnit.game.cells[this.tileX][this.tileY].mine) {
                GridUnit.game.cells[this.tileX][this.tileY].flagged = true;
            }
            // A cell that is not a mine and has neighborCount 0 also flags five cells around it on
            // the side given by dir.
            if (GridUnit.game.cells[this.tileX][this.tileY].neighborCount == 0 && !GridUnit.game.cells[this.tileX][this.tileY].mine) {
                this.markAdjacentCells();
            }
            else {
                GridUnit.game.cells[this.tileX][this.tileY].flagged = true;
            }
        }

        // Keys 10, 12, 11 and 13 select up, down, left and right, checked in that order so only
        // one applies per tick; up and down change tileX by one, left and right change tileY.
        if (this.turnsLeft == 0) {
            if (GridUnit.game.checkKey((byte)10)) {
                this.setDirection(DIR_UP);
                // A new direction starts its table at step 0; holding the same direction advances
                // it, unless turnPending shows the key was released since, in which case the table
                // restarts.
                if (this.moveFrames != GridUnit.dirFramesUp) {
                    this.setFrames(GridUnit.dirFramesUp);
                }
                else if (!this.waiting) {
                    if (GridUnit.turnPending) {
                        this.setFrames(GridUnit.dirFramesUp);
                    }
                    else {
                        this.advanceFrame();
                        advanced = 1;
                    }
                    GridUnit.turnPending = false;
                }
                // A walkable target starts a three-tick step; otherwise waiting is set and the
                // unit animates in place.
                if (this.map.isWalkable(this.tileX - 1, this.tileY)) {
                    this.turnsLeft = 3;
                }
                else {
                    this.waiting = true;
                }
            }
            else if (GridUnit.game.checkKey((byte)12)) {
                this.setDirection(DIR_DOWN);
                if (this.moveFrames != GridUnit.dirFramesDown) {
                    this.setFrames(GridUnit.dirFramesDown);
                }
                else if (!this.waiting) {
                    if (GridUnit.turnPending) {
                        this.setFrames(GridUnit.dirFramesDown);
                    }
                    else {
                        this.advanceFrame();
                        advanced = 1;
                    }
                    GridUnit.turnPending = false;
                }
                if (this.map.isWalkable(this.tileX + 1, this.tileY)) {
                    this.turnsLeft = 3;
                }
                else {
                    this.waiting = true;
                }
            }
            else if (GridUnit.game.checkKey((byte)11)) {
                this.setDirection(DIR_LEFT);
                if (this.moveFrames != GridUnit.dirFramesLeft) {
                    this.setFrames(GridUnit.dirFramesLeft);
                }
                else if (!this.waiting) {
                    if (GridUnit.turnPending) {
                        this.setFrames(GridUnit.dirFramesLeft);
                    }
                    else {
                        this.advanceFrame();
                        advanced = 1;
                    }
                    GridUnit.turnPending = false;
                }
                if (this.map.isWalkable(this.tileX, this.tileY - 1)) {
                    this.turnsLeft = 3;
                }
                else {
                    this.waiting = true;
                }
            }
            else if (GridUnit.game.checkKey((byte)13)) {
                this.setDirection(DIR_RIGHT);
                if (this.moveFrames != GridUnit.dirFramesRight) {
                    this.setFrames(GridUnit.dirFramesRight);
                }
                else if (!this.waiting) {
                    if (GridUnit.turnPending) {
                        this.setFrames(GridUnit.dirFramesRight);
                    }
                    else {
                        this.advanceFrame();
                        advanced = 1;
                    }
                    GridUnit.turnPending = false;
                }
                if (this.map.isWalkable(this.tileX, this.tileY + 1)) {
                    this.turnsLeft = 3;
                }
                else {
                    this.waiting = true;
                }
            }
            else {
                // With no key held, the unit shows entry 1 of its table, waiting ends, and
                // turnPending is raised for the next press.
                this.waiting = false;
                this.pathStep = 1;
                this.setFrameIndex(this.moveFrames[1]);
                GridUnit.turnPending = true;
            }
        }
        // Frames also advance while waiting, so a blocked unit still plays its walk cycle.
        if ((this.waiting || this.turnsLeft > 0) && advanced == 0) {
            this.advanceFrame();
        }
        int n2 = 0;
        // The step moves 2, 3 then 2 units as turnsLeft goes 3, 2, 1, 7 in all; each unit is 2
        // pixels sideways and 1 up or down, so a full step up shifts the unit by (-14, -7).
        if (this.turnsLeft > 0) {
            switch (this.turnsLeft) {
                default: {
                    break;
                }
                case 3: {
                    n2 = 2;
                    break;
                }
                case 1: {
                    n2 = 2;
                    break;
                }
                case 2: {
                    n2 = 3;
                    break;
                }
            }
            --this.turnsLeft;
            if (n2 > 0) {
                // Direction of travel comes from which walking table is playing, not from dir.
                if (this.moveFrames == GridUnit.dirFramesUp) {
                    this.move(-n2 << 1, -n2);
                }
                else if (this.moveFrames == GridUnit.dirFramesDown) {
                    this.move(n2 << 1, n2);
                }
                else if (this.moveFrames == GridUnit.dirFramesLeft) {
                    this.move(n2 << 1, -n2);
                }
                else if (this.moveFrames == GridUnit.dirFramesRight) {
                    this.move(-n2 << 1, n2);
                }
            }
        }
        else if (!this.waiting) {
            // Standing and not blocked, pathStep is set to 1 so the next advance shows entry 1.
            this.pathStep = 1;
        }
    }

    /**
     * Free movement for one tick: the frame advances on every call, and a held direction key moves
     * the unit 7 units at once, (±14, ±7) pixels, with no three-tick step and no change to
     * turnsLeft, dir or the frame table. The target tile is checked with isInterior instead of
     * isWalkable.
     */
    public final void steerTowardTarget() {
        final int n = 7;
        this.advanceFrame();
        if (GridUnit.game.checkKey((byte)10)) {
            if (this.map.isInterior(this.tileX - 1, this.tileY)) {
                this.move(-n << 1, -n);
            }
        }
        else if (GridUnit.game.checkKey((byte)12)) {
            if (this.map.isInterior(this.tileX + 1, this.tileY)) {
                this.move(n << 1, n);
            }
        }
        else if (GridUnit.game.checkKey((byte)11)) {
            if (this.map.isInterior(this.tileX, this.tileY - 1)) {
                this.move(n << 1, -n);
            }
        }
        else if (GridUnit.game.checkKey((byte)13) && this.map.isInterior(this.tileX, this.tileY + 1)) {
            this.move(-n << 1, n);
        }
    }

    static {
        dirFramesRight = new byte[] { 4, 3, 5, 3 };
        GridUnit.turnPending = false;
        hitFrames = new byte[] { 1, 2, 3 };
        // These tables are stepped one entry per call, so a repeated entry holds its frame for an
        // extra call; bounceFrames shows each of frames 0 to 3 for two calls.
        bounceFrames = new byte[] { 0, 0, 1, 1, 2, 2, 3, 3 };
        sweepFrames = new byte[] { 0, 0, 1, 1, 2, 2, 1, 1, 0 };
        pulseFrames = new byte[] { 0, 0, 0, 1, 1, 2, 2, 2 };
        waveFrames = new byte[] { 0, 0, 1, 1, 0, 0, 1, 1, 2, 2, 2, 2 };
        blinkFrames = new byte[] { 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1 };
        attackFrames = new byte[] { 8, 9, 8, 12, 12 };
    }
}
