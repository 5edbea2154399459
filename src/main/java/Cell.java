/*
 * Builds the board for a GameScreen as a grid of Cell objects, marks a given number of mines on
 * random interior walkable tiles outside the block around the player, then counts each interior
 * cell's adjacent mines. A board is rejected if any count exceeds five, and placeTraps keeps
 * regenerating until one is accepted. Each attempt replaces fGs.cells, and it reads
 * GameScreen.level and fGs.player, so both must be set first. drawCell then picks a legend icon
 * from a cell's count, or a fixed icon for a mine.
 */
import javax.microedition.lcdui.Graphics;

public class Cell {

    boolean mine;
    boolean flagged;
    int neighborCount;
    public int value = 0;
    public int hint = 0;
    byte trapType = 0;

    /**
     * Returns false as soon as an interior cell has more than five mine neighbours. At least
     * iNumMines eligible interior tiles must exist, since the while loop only ends once every mine
     * is placed.
     */
    static final boolean placeMines(GameScreen fGs, int iNumCols, int iNumRows, int iNumMines) {
        int x;
        int y;

        // if our array exists already, destroy it before
        // creating new
        fGs.cells = null;
        fGs.cells = new Cell[iNumCols][iNumRows];

        // create a new array
        for (x = 0; x < iNumCols; x++) {
            for (y = 0; y < iNumRows; y++) {
                fGs.cells[x][y] = new Cell();
            }
        }

        // loop until we place all mines
        while (iNumMines > 0) {
            // For a non-negative draw this keeps x in 1..iNumCols-2, off the border; with 10
            // columns a draw of 17 gives 17 % 8 + 1 = 2.
            x = Resources.random() % (iNumCols - 2) + 1;
            y = Resources.random() % (iNumRows - 2) + 1;
            if (isFarFromStart(fGs, x, y)) {
                if (!fGs.cells[x][y].mine) {
                    fGs.cells[x][y].mine = true;
                    // Trap kind is one of the five TYPE_ values, 0 to 4.
                    fGs.cells[x][y].trapType = (byte) (Resources.random() % 5);
                    iNumMines--;
                }
            }
        }

        // Border cells are skipped so every x±1, y±1 lookup stays in bounds; border cells keep a
        // count of 0.
        for (x = 1; x < iNumCols - 1; x++) {
            for (y = 1; y < iNumRows - 1; y++) {
                if (fGs.cells[x - 1][y - 1].mine) {
                    fGs.cells[x][y].neighborCount++;
                }
                if (fGs.cells[x - 1][y].mine) {
                    fGs.cells[x][y].neighborCount++;
                }
                if (fGs.cells[x - 1][y + 1].mine) {
                    fGs.cells[x][y].neighborCount++;
                }
                if (fGs.cells[x + 1][y - 1].mine) {
                    fGs.cells[x][y].neighborCount++;
                }
                if (fGs.cells[x + 1][y].mine) {
                    fGs.cells[x][y].neighborCount++;
                }
                if (fGs.cells[x + 1][y + 1].mine) {
                    fGs.cells[x][y].neighborCount++;
                }
                if (fGs.cells[x][y - 1].mine) {
                    fGs.cells[x][y].neighborCount++;
                }
                if (fGs.cells[x][y + 1].mine) {
                    fGs.cells[x][y].neighborCount++;
                }

                // reject boards where a cell has too many neighbouring mines
                if (fGs.cells[x][y].neighborCount > 5) {
                    return false;
                }
            }
        }
        return true;
    }

    // a mine may only go on a free tile that is not within two tiles of the player
    static boolean isFarFromStart(GameScreen fGs, int x, int y) {
        if (GameScreen.level.isWalkable(x, y)) {
            // The test is true when both offsets are within two, so a player at (5,5) blocks x
            // 3..7 and y 3..7, a 5 by 5 square.
            if (!(x < fGs.player.tileX - 2 || x > fGs.player.tileX + 2 || y < fGs.player.tileY - 2 || y > fGs.player.tileY + 2)) {
                return false;
            }
            return true;
        }
        return false;
    }

    // regenerates the board until no cell has too many neighbouring mines
    static final void placeTraps(GameScreen fGs, int iNumCols, int iNumRows, int iNumMines) {
        // With no mines, fGs.cells is left as it was, not rebuilt.
        if (iNumMines == 0) {
            return;
        }
        while (true) {
            if (placeMines(fGs, iNumCols, iNumRows, iNumMines)) {
                break;
            }
            placeMines(fGs, iNumCols, iNumRows, iNumMines);
        }
    }

    public static final byte
            TYPE_ZERO = 0,
            TYPE_ONE = 1,
            TYPE_TWO = 2,
            TYPE_THREE = 3,
            TYPE_FOUR = 4;

    /**
     * Reads cells[i][j] rather than this cell; accepted boards have counts 0 to 5, which stay
     * below the mine icon at index 6.
     */
    void drawCell(Graphics g, int x, int y, int i, int j, Cell[][] cells, GameScreen fGs) {
        if (!cells[i][j].mine) {
            g.drawImage(GameScreen.legendIcons[cells[i][j].neighborCount], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(GameScreen.legendIcons[6], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    Cell() {
        mine = false;
        flagged = false;
    }

}
