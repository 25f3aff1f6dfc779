/*
 * Runs one Sudoku session on a MIDP canvas. It loads a puzzle into a 9×9×4 cell array and turns
 * queued key codes into cursor moves, digit entries, note edits and menu actions. When every cell
 * is filled without conflict it shows a timed score tally. runGameLoop drives everything in fixed
 * 20 ms ticks: tick handles keys, flash timers, the clock and particles, and a repaint follows.
 * Board pixels live in the off-screen boardImage, and every method that changes a cell redraws
 * just that cell into boardGraphics through paintCell; paint then copies the image and draws the
 * cursor, status bar, menu or results on top. loadResources must run before any painting, and
 * resetGame before loadLevel, because loadLevel counts emptyCells down from the 81 that resetGame
 * sets.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.sudoku.GameMIDlet;

public final class SudokuScreen extends Screen
{
	public GameMIDlet midlet;
	public TextRenderer smallFont;
	public TextRenderer uiFont;
	public TextRenderer numberFont;
	public Graphics boardGraphics;
	/**
	 * Off-screen copy of the whole board. Cell changes are drawn into it through boardGraphics,
	 * and paint copies it to the screen each frame.
	 */
	public Image boardImage;
	public Image background;
	public Image icons;
	public Image arrowImage;
	// Per cell: value, state (0 empty, 1 given, 2 entered, 3 conflict, 4 revealed), candidate digits, note digits
	public int[][][] cells;
	/**
	 * Full solved grid filled by loadLevel; revealCell copies hint values from it.
	 */
	public int[][] solution;
	/**
	 * Left pixel edge of the grid, chosen to centre nine cells plus 12 px of gaps within the
	 * screen width.
	 */
	public int gridLeft;
	/**
	 * Side of one cell in pixels. Cell (row, col) sits at x = gridLeft + col*(cellSize+1) +
	 * col/3*2 and y = 65 + row*(cellSize+1) + row/3*2, so cells have a 1 px gap and each box
	 * boundary adds 2 px more; every paint call in the class repeats this formula.
	 */
	public int cellSize;
	public int selCol;
	public int selRow;
	/**
	 * Slot selected in the candidate strip while candidateMode is on: -1 is the left arrow
	 * (cancel), 0 to length-1 a digit of candidateText, and candidateText.length() the trailing C
	 * slot that clears the cell.
	 */
	public int editIndex;
	public String candidateText;
	public boolean assistedMode;
	public boolean cursorFixed;
	/**
	 * True while the candidate strip under the selected cell is open; left and right then move
	 * editIndex instead of the cursor.
	 */
	public boolean candidateMode;
	/**
	 * Toggled by action code 0. While true, digit keys add to the cell's notes (index 3) instead
	 * of placing a value, clearCell drops the last note, and cursor and strip outlines turn green.
	 */
	public boolean noteInput;
	public boolean swapKeys;
	/**
	 * Wall-clock start of the current play stretch. elapsedMs is now minus this value plus
	 * resumeMs, so resetting it on leaving the menu keeps paused time off the clock.
	 */
	public long sessionStart;
	public long elapsedMs;
	/**
	 * Cells with no value. Each placement lowers it and each clearing raises it; reaching 0 sets
	 * solvedPending so checkSolved validates the grid.
	 */
	public int emptyCells;
	/**
	 * Ticks left in a conflict flash. When it runs out, updateFlash puts back the cells
	 * recorded in changeLog.
	 */
	public int flashTicks;
	/**
	 * Ticks left in the highlight of the revealed cell (state 4) at lastRow/lastCol.
	 */
	public int highlightTicks;
	public int lastCol;
	public int lastRow;
	/**
	 * 18 ticks of 20 ms, about 360 ms.
	 */
	public int flashDuration;
	// Triplets of row, column and previous state of cells marked as conflicting
	public int[] changeLog;
	public int changeCount;
	public int mistakes;
	public int hintsUsed;
	/**
	 * Step of the score tally, 0 to 12. paintScoreLines shows one more line per step, and 12 means
	 * the tally is done and waits for a key.
	 */
	public int endStage;
	/**
	 * Time the time box or tally began. Tally steps are timed by the total time since this value,
	 * not since the previous step.
	 */
	public long stageStart;
	public String scratchText;
	/**
	 * Elapsed seconds still to be counted into scoreParts[0] during tally step 3.
	 */
	public long bonusSeconds;
	/**
	 * Tally parts: [0] elapsed seconds (half of it is subtracted), [1] mistake penalty, [2] hint
	 * penalty, [3] no-mistake bonus, [4] the deduction applied when assistedMode is on.
	 */
	public int[] scoreParts;
	/**
	 * Set when emptyCells reaches zero; the next check runs checkSolved, which clears it.
	 */
	public boolean solvedPending;
	public boolean musicOn;
	/**
	 * Elapsed milliseconds carried over from before the menu opened or from a loaded save.
	 */
	public long resumeMs;
	/**
	 * Mode: 0 playing, 1 pause menu, 2 finished-time box, 3 score tally.
	 */
	public int screenState;
	public String[] menuItems;
	public int menuIndex;
	public String[] texts;
	public int[] musicIds;
	public long musicStartTime;
	public int textX;
	public boolean correctingCell;
	public int levelIndex;
	public static T9Input keyQueue = new T9Input("0^1^2^3^4^5^6^7^8^9");
	/**
	 * One particle per 10 px of screen width.
	 */
	public final int particleCount;
	/**
	 * Time of the last simulated tick; runGameLoop advances it in 20 ms steps.
	 */
	public static long animTick;
	/**
	 * Four ints per particle: horizontal and vertical position in 1/256 px, speed, and remaining
	 * life, which is also the square size in 1/256 px.
	 */
	public int[] particles;
	public Random rng;
	/**
	 * While true, a particle that expires is left with life -1 and stays idle until spawnParticles
	 * refills it.
	 */
	public boolean particleLoop;
	/**
	 * Total lag the loop has chosen to skip. It is subtracted from the clock so animTick never has
	 * to catch up on it.
	 */
	public long timeDrift = 0;
	public boolean running;
	/**
	 * Value the selected cell held before the latest entry. updateFlash puts it back if the
	 * entry conflicts.
	 */
	public int previousValue;
	public long savedElapsed;
	
	/**
	 * Only sets defaults and the layout; images, fonts and texts come later from loadResources.
	 */
	public SudokuScreen(GameMIDlet midlet)
	{
		running = false;
		cells = new int[9][9][4];
		solution = new int[9][9];
		gridLeft = 0;
		selCol = 0;
		selRow = 0;
		editIndex = -1;
		candidateText = "";
		assistedMode = false;
		cursorFixed = false;
		candidateMode = false;
		noteInput = false;
		swapKeys = false;
		sessionStart = 0;
		elapsedMs = 0;
		emptyCells = 0;
		flashTicks = 0;
		highlightTicks = 0;
		lastCol = 0;
		lastRow = 0;
		flashDuration = 18;
		changeLog = new int[9];
		changeCount = 0;
		mistakes = 0;
		hintsUsed = 0;
		endStage = 0;
		stageStart = 0;
		scratchText = "";
		bonusSeconds = 0;
		solvedPending = false;
		musicOn = false;
		resumeMs = 0;
		screenState = 0;
		menuIndex = 0;
		musicIds = new int[2];
		savedElapsed = 0;
		textX = 12;
		correctingCell = false;
		levelIndex = 0;
		previousValue = 0;
		musicStartTime = 0;
		// For a 176 px wide screen this gives 17 particles, or 68 ints.
		particleCount = Display.screenWidth / 10;
		particles = new int[particleCount * 4];
		rng = new Random();
		particleLoop = true;
		this.midlet = midlet;
		// Example for a 176 px screen: cellSize = 155/9 - 1 = 16, and gridLeft below is (176 -
		// 156) >> 1 = 10.
		cellSize = ((Display.screenWidth - 21) / 9) - 1;
		gridLeft = (Display.screenWidth - (9 * cellSize + 12)) >> 1;
	}

	public final void loadResources()
	{
		String[] files = new String[] { "bigdarkbluefont.nfont", "fondo.png", "smallfont.nfont", "smallfont_reduced.nfont", "fondo_juego.png", "iconos.png", "bArrow.png" };
		// Each resource is released right after its image or font is built from it, so only the
		// built objects stay in memory.
		ResourceLoader.getInstance().preload(files);
		background = ResourceLoader.getInstance().createImage("fondo.png");
		ResourceLoader.getInstance().release("fondo.png");
		smallFont = TextRenderer.create(ResourceLoader.getInstance().getBytes("smallfont.nfont"));
		ResourceLoader.getInstance().release("smallfont.nfont");
		uiFont = midlet.font;
		icons = ResourceLoader.getInstance().createImage("iconos.png");
		ResourceLoader.getInstance().release("iconos.png");
		arrowImage = ResourceLoader.getInstance().createImage("bArrow.png");
		ResourceLoader.getInstance().release("bArrow.png");
		numberFont = TextRenderer.create(ResourceLoader.getInstance().getBytes("bigdarkbluefont.nfont"));
		ResourceLoader.getInstance().release("bigdarkbluefont.nfont");
		boardImage = Image.createImage(Display.screenWidth, Display.screenHeight);
		boardGraphics = boardImage.getGraphics();
		// Must come after the fonts load, since paintCell draws values with numberFont and notes
		// with smallFont into this image.
		paintBoard(boardGraphics);
		paintGrid(boardGraphics);
		musicIds[0] = SoundManager.getInstance().load("game.mid");
		musicIds[1] = SoundManager.getInstance().load("fx.mid");
		Util.loadLines("gameTexts.data");
		// The texts array is indexed by fixed positions throughout the class for menu labels,
		// status text and score lines.
		texts = Util.lines;
		sessionStart = System.currentTimeMillis();
	}

	/**
	 * Opens the pause menu during play, or rebuilds it while already in the menu; in any other
	 * screenState it does nothing.
	 */
	public final void showMenu()
	{
		if (screenState != 0 && screenState != 1)
		{
			return;
		}
		// A first press only closes the candidate strip; a second press opens the menu.
		if (candidateMode)
		{
			candidateMode = false;
			return;
		}
		String pauseLabel = texts[15] + " " + (musicOn ? texts[16] : texts[17]);
		String[] opts;
		// The remove-value and hint entries are offered only when the selected cell is not a
		// given.
		if (cells[selRow][selCol][1] != 1)
		{
			opts = new String[6];
			opts[0] = texts[5];
			opts[1] = texts[6];
			opts[2] = texts[7];
			opts[3] = texts[8];
			opts[4] = pauseLabel;
			opts[5] = texts[9];
		}
		else
		{
			opts = new String[4];
			opts[0] = texts[5];
			opts[1] = texts[6];
			opts[2] = pauseLabel;
			opts[3] = texts[9];
		}
		menuItems = opts;
		menuIndex = 0;
		// Freezes the clock: updateElapsed only runs in state 0, and leaving the menu resets
		// sessionStart so time resumes from this value.
		resumeMs = elapsedMs;
		screenState = 1;
	}

	public final void onLeftSoftKey()
	{
		showMenu();
	}

	public final void onRightSoftKey()
	{
		showMenu();
	}

	/**
	 * Drops references so the objects can be collected. boardImage, numberFont and the cell data
	 * are kept.
	 */
	public final void releaseImages()
	{
		uiFont = null;
		smallFont = null;
		background = null;
		icons = null;
		arrowImage = null;
		texts = null;
		SoundManager.getInstance().release();
		System.gc();
	}

	/**
	 * Returns the digits that fit at (row, col) as one decimal number, digits ascending. If only
	 * 1, 4 and 7 fit, v = 7 gives 7, v = 4 gives 7 + 40 = 47, and v = 1 gives 47 + 100 = 147. The
	 * find methods skip (row, col) itself, so the cell's own value does not exclude anything. The
	 * result is 0 when nothing fits.
	 */
	private int candidateDigits(int row, int col)
	{
		int mask = 0;
		int place = 1;
		for (int v = 9; v > 0; v--)
		{
			if (!findInRow(row, col, v, false, false) && !findInColumn(row, col, v, false, false) && !findInBox(row, col, v, false, false))
			{
				mask += place * v;
				place *= 10;
			}
		}
		if (mask % 10 == 0)
		{
			mask /= 10;
		}
		return mask;
	}

	/**
	 * Recomputes index 2 for every non-given cell. With midlet.autoNotes set, each cell's notes
	 * (index 3) are overwritten with those candidates.
	 */
	private void refreshCandidates()
	{
		for (int r = 0; r < cells.length; r++)
		{
			for (int c = 0; c < cells.length; c++)
			{
				if (cells[r][c][1] != 1)
				{
					cells[r][c][2] = candidateDigits(r, c);
					if (midlet.autoNotes)
					{
						cells[r][c][3] = cells[r][c][2];
					}
				}
			}
		}
	}

	/**
	 * Record layout: one byte for the level, a long for elapsed ms, ints for emptyCells, mistakes
	 * and hintsUsed, one byte for assistedMode, then 81 cells × 4 ints in row order. loadGame reads in
	 * exactly this order, so the two must change together. Failures are only printed.
	 */
	private void saveGame()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// DataOutputStream.write keeps only the low 8 bits, so the level index must stay
			// within 0..255 to read back unchanged.
			dos.write(levelIndex);
			dos.writeLong(elapsedMs);
			dos.writeInt(emptyCells);
			dos.writeInt(mistakes);
			dos.writeInt(hintsUsed);
			dos.write(assistedMode ? 1 : 0);
			for (int r = 0; r < cells.length; r++)
			{
				for (int c = 0; c < cells[r].length; c++)
				{
					for (int f = 0; f < cells[r][c].length; f++)
					{
						dos.writeInt(cells[r][c][f]);
					}
				}
			}
			dos.close();
			bos.close();
			GameMIDlet.saveRecord("sudoku", bos);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * loadLevel first rebuilds solution and marks the givens. The saved cells then overwrite every
	 * cell field, and the saved emptyCells replaces the count loadLevel produced.
	 */
	public final void loadGame()
	{
		DataInputStream dis2;
		try
		{
			dis2 = GameMIDlet.loadRecord("sudoku");
			levelIndex = dis2.read();
			loadLevel(levelIndex);
			savedElapsed = dis2.readLong();
			emptyCells = dis2.readInt();
			mistakes = dis2.readInt();
			hintsUsed = dis2.readInt();
			assistedMode = dis2.read() == 1;
			for (int r = 0; r < cells.length; r++)
			{
				for (int c = 0; c < cells[r].length; c++)
				{
					for (int f = 0; f < cells[r][c].length; f++)
					{
						cells[r][c][f] = dis2.readInt();
					}
				}
			}
			dis2.close();
			// The saved time becomes the base the clock continues from once play starts.
			resumeMs = savedElapsed;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the cell's notes with one digit removed, but with the digit order reversed, because
	 * the kept characters are summed with rising place values from the left. Notes 147 without 4:
	 * '1', ' ', '7' give 1 + 7*10 = 71, and redrawRelated reverses "71" back to 17. A missing
	 * digit still reverses: 147 becomes 741. Empty notes give 0.
	 */
	private int notesWithout(int row, int col, int digit)
	{
		int mask = 0;
		if (cells[row][col][3] != 0)
		{
			char[] chars = String.valueOf(cells[row][col][3]).toCharArray();
			char target = Integer.toString(digit).charAt(0);
			boolean found = false;
			int i;
			for (i = 0; i < chars.length && !found; i++)
			{
				if (chars[i] == target)
				{
					found = true;
					chars[i] = ' ';
				}
			}
			if (i <= chars.length)
			{
				int place = 1;
				for (int i2 = 0; i2 < chars.length; i2++)
				{
					if (chars[i2] != ' ')
					{
						mask += place * Character.digit(chars[i2], 10);
						place *= 10;
					}
				}
				if (mask % 10 == 0)
				{
					mask /= 10;
				}
			}
			else
			{
				mask = cells[row][col][3];
			}
		}
		return mask;
	}

	/**
	 * After a value is placed, removes that digit from the notes of every non-given cell in the
	 * same row, column and box, and repaints each one into the board image. Reversing the string
	 * undoes the reversal done by notesWithout. Cells in both the row and the box are handled
	 * twice; the second pass finds no digit and leaves their notes as they are.
	 */
	private void redrawRelated(int row, int col)
	{
		char[] chars;
		int r;
		int c;
		int i;
		char[] reversed;
		for (r = 0; r < cells.length; r++)
		{
			chars = null;
			if (cells[row][r][1] != 1)
			{
				chars = Integer.toString(notesWithout(row, r, cells[row][col][0])).toCharArray();
			}
			if (chars != null)
			{
				reversed = new char[chars.length];
				for (i = 0; i < chars.length; i++)
				{
					reversed[chars.length - 1 - i] = chars[i];
				}
				cells[row][r][3] = Integer.parseInt(new String(reversed));
			}
			// shade is true for boxes whose index row/3*3 + col/3 is odd, the same checkerboard
			// that paintGrid produces.
			paintCell(boardGraphics, gridLeft + cellSize * r + r + r / 3 * 2, 65 + cellSize * row + row + row / 3 * 2, row, r, false, (row / 3 * 3 + r / 3) % 2 != 0);
		}
		for (r = 0; r < cells.length; r++)
		{
			chars = null;
			if (cells[r][col][1] != 1)
			{
				chars = Integer.toString(notesWithout(r, col, cells[row][col][0])).toCharArray();
			}
			if (chars != null)
			{
				reversed = new char[chars.length];
				for (i = 0; i < chars.length; i++)
				{
					reversed[chars.length - 1 - i] = chars[i];
				}
				cells[r][col][3] = Integer.parseInt(new String(reversed));
			}
			paintCell(boardGraphics, gridLeft + cellSize * col + col + col / 3 * 2, 65 + cellSize * r + r + r / 3 * 2, r, col, false, (r / 3 * 3 + col / 3) % 2 != 0);
		}
		int baseRow = row / 3 * 3;
		int baseCol = col / 3 * 3;
		for (r = baseRow; r < baseRow + 3; r++)
		{
			for (c = baseCol; c < baseCol + 3; c++)
			{
				chars = null;
				if (cells[r][c][1] != 1)
				{
					chars = Integer.toString(notesWithout(r, c, cells[row][col][0])).toCharArray();
				}
				if (chars != null)
				{
					reversed = new char[chars.length];
					for (i = 0; i < chars.length; i++)
					{
						reversed[chars.length - 1 - i] = chars[i];
					}
					cells[r][c][3] = Integer.parseInt(new String(reversed));
				}
				paintCell(boardGraphics, gridLeft + cellSize * c + c + c / 3 * 2, 65 + cellSize * r + r + r / 3 * 2, r, c, false, (r / 3 * 3 + c / 3) % 2 != 0);
			}
		}
	}

	/**
	 * Recomputes index 2 for the non-given cells that share a row, column or box with (row, col),
	 * since only those can change when that cell changes.
	 */
	private void updateRelatedCandidates(int row, int col)
	{
		int r;
		int c;
		for (r = 0; r < cells.length; r++)
		{
			if (cells[row][r][1] != 1)
			{
				cells[row][r][2] = candidateDigits(row, r);
			}
		}
		for (r = 0; r < cells.length; r++)
		{
			if (cells[r][col][1] != 1)
			{
				cells[r][col][2] = candidateDigits(r, col);
			}
		}
		int baseRow = row / 3 * 3;
		int baseCol = col / 3 * 3;
		for (r = baseRow; r < baseRow + 3; r++)
		{
			for (c = baseCol; c < baseCol + 3; c++)
			{
				if (cells[r][c][1] != 1)
				{
					cells[r][c][2] = candidateDigits(r, c);
				}
			}
		}
	}

	/**
	 * Resets counters, timers and modes for a new session but leaves cell contents alone.
	 * emptyCells starts at 81 so loadLevel can count it down once per filled cell.
	 */
	public final void resetGame()
	{
		resumeMs = 0;
		savedElapsed = 0;
		selCol = 0;
		selRow = 0;
		candidateMode = false;
		solvedPending = false;
		noteInput = false;
		editIndex = -1;
		emptyCells = 81;
		sessionStart = System.currentTimeMillis();
		elapsedMs = 0;
		flashTicks = 0;
		highlightTicks = 0;
		changeCount = 0;
		screenState = 0;
		menuIndex = 0;
		candidateText = "";
		cursorFixed = false;
		mistakes = 0;
		hintsUsed = 0;
		spawnParticles();
		musicStartTime = System.currentTimeMillis();
	}

	/**
	 * Looks for needle in the 3×3 box of (row, col), skipping box cells in the same row or column,
	 * which findInRow and findInColumn cover. With doMark, a match not already in conflict (state
	 * 3) is logged in changeLog as row, column and previous state (or -1 when erase is set), then
	 * turned red. It returns at the first match, so each call logs at most one triplet and three
	 * calls fit the nine ints of changeLog.
	 */
	private boolean findInBox(int row, int col, int needle, boolean doMark, boolean erase)
	{
		int baseRow = row / 3 * 3;
		int baseCol = col / 3 * 3;
		for (int r = baseRow; r < baseRow + 3; r++)
		{
			for (int c = baseCol; c < baseCol + 3; c++)
			{
				if (row != r && col != c && cells[r][c][0] == needle)
				{
					if (doMark)
					{
						if (cells[r][c][1] != 3)
						{
							changeLog[changeCount] = r;
							changeLog[changeCount + 1] = c;
							changeLog[changeCount + 2] = erase ? -1 : cells[r][c][1];
							cells[r][c][1] = 3;
							changeCount += 3;
							paintCell(boardGraphics, gridLeft + cellSize * c + c + c / 3 * 2, 65 + cellSize * r + r + r / 3 * 2, r, c, false, false);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same search and marking as findInBox, over the other cells of the row.
	 */
	private boolean findInRow(int row, int col, int needle, boolean doMark, boolean erase)
	{
		for (int c = 0; c < cells[row].length; c++)
		{
			if (c != col && cells[row][c][0] == needle)
			{
				if (doMark)
				{
					if (cells[row][c][1] != 3)
					{
						changeLog[changeCount] = row;
						changeLog[changeCount + 1] = c;
						changeLog[changeCount + 2] = erase ? -1 : cells[row][c][1];
						cells[row][c][1] = 3;
						changeCount += 3;
						paintCell(boardGraphics, gridLeft + cellSize * c + c + c / 3 * 2, 65 + cellSize * row + row + row / 3 * 2, selRow, c, false, false);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Same search and marking as findInBox, over the other cells of the column; a column outside
	 * 0..8 finds nothing.
	 */
	private boolean findInColumn(int row, int col, int needle, boolean doMark, boolean erase)
	{
		if (col >= 0 && col < 9)
		{
			for (int r = 0; r < cells.length; r++)
			{
				if (r != row && cells[r][col][0] == needle)
				{
					if (doMark)
					{
						if (cells[r][col][1] != 3)
						{
							changeLog[changeCount] = r;
							changeLog[changeCount + 1] = col;
							changeLog[changeCount + 2] = erase ? -1 : cells[r][col][1];
							cells[r][col][1] = 3;
							changeCount += 3;
							paintCell(boardGraphics, gridLeft + cellSize * col + col + col / 3 * 2, 65 + cellSize * r + r + r / 3 * 2, r, col, false, false);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With keepHints false, givens (state 1) stay and every other cell is wiped; with true, every
	 * cell, givens included, is wiped. emptyCells becomes 81 minus the givens kept, and the whole
	 * board is redrawn into boardImage.
	 */
	public final void resetBoard(boolean keepHints)
	{
		int kept = 0;
		for (int r = 0; r < cells.length; r++)
		{
			for (int c = 0; c < cells[r].length; c++)
			{
				if (cells[r][c][1] == 1 && !keepHints)
				{
					kept++;
				}
				else
				{
					cells[r][c][0] = 0;
					cells[r][c][1] = 0;
					cells[r][c][2] = 0;
					cells[r][c][3] = 0;
				}
			}
		}
		emptyCells = 81 - kept;
		if (assistedMode || midlet.autoNotes)
		{
			refreshCandidates();
		}
		paintBoard(boardGraphics);
		paintGrid(boardGraphics);
	}

	public final void paint(Graphics g)
	{
		if (screenState != 3)
		{
			Screen.fillScreen(g, 0);
			// Anchor 20 is TOP|LEFT in MIDP Graphics.
			g.drawImage(boardImage, 0, 0, 20);
			paintStatusBar(g);
			paintCursor(g);
			if (screenState == 0)
			{
				paintParticles(g);
			}
			if (screenState == 1)
			{
				paintMenu(g);
			}
			g.drawImage(midlet.hudIcon, 0, 65 - midlet.hudImage.getHeight() - midlet.hudIcon.getHeight() + 10, 20);
			g.drawImage(midlet.hudIcon, Display.screenWidth - midlet.hudIcon.getWidth(), 65 - midlet.hudImage.getHeight() - midlet.hudIcon.getHeight() + 10, 20);
			if (screenState == 2)
			{
				paintTimeBox(g);
			}
		}
		else
		{
			// The results screen replaces the board entirely.
			paintResults(g);
		}
	}

	/**
	 * Draws the results panel, its title, a three-line separator under the title, and then the
	 * score lines.
	 */
	private void paintResults(Graphics g)
	{
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		drawPanel(g, 0, Display.screenWidth - 1, Display.screenHeight - 1);
		uiFont.drawString(g, texts[10].toCharArray(), Display.screenWidth >> 1, 8, 17);
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		Util.drawBevelBox(g, 0, (17 + uiFont.lineHeight), Display.screenWidth, Display.screenHeight - (17 + uiFont.lineHeight), 0xC69A3E, 2);
		g.setColor(0x000000);
		g.fillRect(0, 15 + uiFont.lineHeight, Display.screenWidth, 1);
		g.setColor(0xBD6207);
		g.fillRect(0, 16 + uiFont.lineHeight, Display.screenWidth, 1);
		g.setColor(0x000000);
		g.fillRect(0, 17 + uiFont.lineHeight, Display.screenWidth, 1);
		paintScoreLines(g);
	}

	/**
	 * Draws one line per reached endStage: the label at even steps and the value at the next odd
	 * step, so the lines build up in order.
	 */
	private void paintScoreLines(Graphics g)
	{
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		if (endStage >= 0)
		{
			// Base points are 1000 × (levelStats[level][0] + 1).
			scratchText = "1000 X " + (midlet.levels[levelIndex][0] + 1);
			uiFont.drawString(g, scratchText.toCharArray(), 8, 26, 20);
		}
		if (endStage >= 1)
		{
			scratchText = Integer.toString(1000 * (midlet.levels[levelIndex][0] + 1));
			uiFont.drawString(g, scratchText.toCharArray(), Display.screenWidth - 4, 26, 24);
		}
		if (endStage >= 2)
		{
			scratchText = texts[4] + " = " + formatTime(bonusSeconds, false);
			uiFont.drawString(g, scratchText.toCharArray(), textX, 26 + uiFont.lineHeight + 2, 20);
		}
		if (endStage >= 3)
		{
			// Shows half of the seconds counted so far, negated, matching the time deduction in
			// the total.
			scratchText = Integer.toString((scoreParts[0] >> 1) * -1);
			uiFont.drawString(g, scratchText.toCharArray(), Display.screenWidth - 4, 26 + uiFont.lineHeight + 2, 24);
		}
		if (endStage >= 4)
		{
			scratchText = texts[11] + " " + mistakes + " X " + "10";
			uiFont.drawString(g, scratchText.toCharArray(), textX, 26 + (uiFont.lineHeight + 2) * 2, 20);
		}
		if (endStage >= 5)
		{
			scratchText = Integer.toString(scoreParts[1]);
			uiFont.drawString(g, scratchText.toCharArray(), Display.screenWidth - 4, 26 + (uiFont.lineHeight + 2) * 2, 24);
		}
		if (endStage >= 6)
		{
			scratchText = texts[8] + " " + hintsUsed + " X " + "50";
			uiFont.drawString(g, scratchText.toCharArray(), textX, 26 + (uiFont.lineHeight + 2) * 3, 20);
		}
		if (endStage >= 7)
		{
			scratchText = Integer.toString(scoreParts[2]);
			uiFont.drawString(g, scratchText.toCharArray(), Display.screenWidth - 4, 26 + (uiFont.lineHeight + 2) * 3, 24);
		}
		if (endStage >= 8)
		{
			// With mistakes the no-mistake row is skipped. The tally jumps to step 10 and
			// stageStart moves 1000 ms earlier, so step 10→11 (due after 5500 ms) comes about 500
			// ms after reaching step 8 at 4000 ms, instead of 1500 ms.
			if (mistakes > 0)
			{
				if (endStage == 8)
				{
					endStage = 10;
					scoreParts[3] = 0;
					stageStart -= 1000;
				}
			}
			else
			{
				scratchText = texts[12];
				if (endStage == 8)
				{
					// The line being revealed gets a highlight bar only during its own step.
					g.setColor(0xCCFFFF);
					g.fillRect(12, 25 + (uiFont.lineHeight + 2) * 4, Display.screenWidth - 13, uiFont.lineHeight + 2);
				}
				uiFont.drawString(g, scratchText.toCharArray(), textX, 26 + (uiFont.lineHeight + 2) * 4, 20);
			}
		}
		if (endStage >= 9 && mistakes == 0)
		{
			scratchText = Integer.toString(scoreParts[3]);
			uiFont.drawString(g, scratchText.toCharArray(), Display.screenWidth - 4, 26 + (uiFont.lineHeight + 2) * 4, 24);
		}
		if (endStage >= 10)
		{
			if (!assistedMode)
			{
				if (endStage == 10)
				{
					endStage = 11;
					scoreParts[4] = 0;
					stageStart -= 1000;
				}
			}
			else
			{
				// The assisted-mode row moves up one line when the no-mistake row was skipped.
				int row = mistakes == 0 ? 5 : 4;
				scratchText = texts[13];
				if (endStage == 10)
				{
					g.setColor(0xCCFFFF);
					g.fillRect(12, 25 + (uiFont.lineHeight + 2) * row, Display.screenWidth - 13, uiFont.lineHeight + 2);
				}
				uiFont.drawString(g, scratchText.toCharArray(), textX, 26 + (uiFont.lineHeight + 2) * row, 20);
			}
		}
		if (endStage >= 11 && assistedMode)
		{
			int row = mistakes == 0 ? 5 : 4;
			scratchText = "-" + Integer.toString(Math.abs(scoreParts[4]));
			uiFont.drawString(g, scratchText.toCharArray(), Display.screenWidth - 4, 26 + (uiFont.lineHeight + 2) * row, 24);
		}
		if (endStage > 11)
		{
			// Total = base − seconds/2 + mistake penalty + hint penalty + bonus − note deduction,
			// never below 0; handleKeys stores the same formula.
			int points = 1000 * (midlet.levels[levelIndex][0] + 1) - (scoreParts[0] >> 1) + scoreParts[1] + scoreParts[2] + scoreParts[3] - Math.abs(scoreParts[4]);
			if (points < 0)
			{
				points = 0;
			}
			scratchText = Integer.toString(points);
			g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
			uiFont.drawString(g, texts[14] + " " + scratchText, Display.screenWidth - 2, Display.screenHeight - uiFont.lineHeight - 2, 24);
			g.setClip(6, Display.screenHeight - uiFont.lineHeight - 2, icons.getWidth() >> 1, icons.getHeight());
			g.drawImage(icons, 6, Display.screenHeight - uiFont.lineHeight - 2, 20);
		}
	}

	/**
	 * Runs once per tick during a conflict flash. At expiry the selected cell is settled: after a
	 * hint (correctingCell) it keeps the revealed value as an entry. Otherwise it goes back to
	 * previousValue, or to empty when there was none.
	 */
	private void updateFlash()
	{
		flashTicks--;
		if (flashTicks <= 0)
		{
			if (correctingCell)
			{
				cells[selRow][selCol][1] = 2;
			}
			else if (previousValue > 0)
			{
				cells[selRow][selCol][0] = previousValue;
				cells[selRow][selCol][1] = 2;
			}
			else
			{
				cells[selRow][selCol][0] = 0;
				cells[selRow][selCol][1] = 0;
			}
			paintCell(boardGraphics, gridLeft + cellSize * selCol + selCol + selCol / 3 * 2, 65 + cellSize * selRow + selRow + selRow / 3 * 2, selRow, selCol, false, (selRow / 3 * 3 + selCol / 3) % 2 != 0);
			if (correctingCell)
			{
				updateRelatedCandidates(selRow, selCol);
			}
			boolean changed = false;
			// Puts each logged cell back to its recorded state. A recorded -1 means the cell was
			// erased, so it becomes empty (state 0) and emptyCells grows.
			for (int i = 0; i < changeCount; i += 3)
			{
				if (correctingCell)
				{
					// After a hint, the conflicting cells lose their values, because the revealed
					// value comes from solution and they must be the ones in error.
					cells[changeLog[i]][changeLog[i + 1]][0] = 0;
				}
				if (changeLog[i + 2] == -1)
				{
					emptyCells++;
					changeLog[i + 2] = 0;
					changed = true;
				}
				cells[changeLog[i]][changeLog[i + 1]][1] = changeLog[i + 2];
				paintCell(boardGraphics, gridLeft + cellSize * changeLog[i + 1] + changeLog[i + 1] + changeLog[i + 1] / 3 * 2, 65 + cellSize * changeLog[i] + changeLog[i] + changeLog[i] / 3 * 2, changeLog[i], changeLog[i + 1], false, (changeLog[i] / 3 * 3 + changeLog[i + 1] / 3) % 2 != 0);
				if (correctingCell)
				{
					updateRelatedCandidates(changeLog[i], changeLog[i + 1]);
				}
			}
			// Gives back the empty cell used by a rejected digit entry that had gone into an empty
			// cell, unless an erased cell was already counted above or the entry was a note edit.
			if (!changed && !noteInput && previousValue == 0)
			{
				emptyCells++;
			}
			correctingCell = false;
		}
	}

	/**
	 * Centres the box vertically over the grid, whose height is three box steps minus the 3 px
	 * trailing gap.
	 */
	private void paintTimeBox(Graphics g)
	{
		int boxW = Display.screenWidth - 60;
		int boxH = 6 * uiFont.lineHeight;
		int boxY = 65 + ((3 * cellSize + 5) * 3 - 3 - boxH >> 1);
		drawPanel(g, boxY, boxW, boxH);
		uiFont.drawString(g, texts[3], Display.screenWidth >> 1, boxY + 5, 17);
		uiFont.drawString(g, texts[4], Display.screenWidth >> 1, boxY + 5 + uiFont.lineHeight * 2, 17);
		uiFont.drawString(g, formatTime(elapsedMs, true), Display.screenWidth >> 1, boxY + 5 + uiFont.lineHeight * 3, 17);
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
	}

	// Draws a framed panel centred horizontally
	private static void drawPanel(Graphics g, int y, int width, int height)
	{
		Util.drawBevelBox(g, Display.screenWidth - width >> 1, y, width, height, 0xC69A3E, 2);
	}

	/**
	 * Draws the pause menu over the grid: a title with the level number, a separator, a frame
	 * around the selected item, and the items. itemsY centres the list in the rest of the square
	 * panel.
	 */
	private void paintMenu(Graphics g)
	{
		g.setColor(0xC69A3E);
		int boxSize = 3 * cellSize + 5;
		int menuW = boxSize * 3;
		drawPanel(g, 62, menuW, boxSize * 3 + 3);
		uiFont.drawString(g, texts[0] + " " + (levelIndex + 1), Display.screenWidth >> 1, 70, 17);
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		int itemsY = 70 + uiFont.lineHeight * 2 + (menuW - (5 + uiFont.lineHeight * 2) - menuItems.length * (uiFont.lineHeight + uiFont.lineSpacing) >> 1);
		g.setColor(0x000000);
		g.fillRect(Display.screenWidth - menuW >> 1, 71 + uiFont.lineHeight, menuW, 1);
		g.setColor(0xC69A3E);
		g.fillRect(Display.screenWidth - menuW >> 1, 72 + uiFont.lineHeight, menuW, 1);
		g.setColor(0x000000);
		g.fillRect(Display.screenWidth - menuW >> 1, 73 + uiFont.lineHeight, menuW, 1);
		Util.drawBevelBox(g, (Display.screenWidth - menuW >> 1) + 1, itemsY - 1 + (uiFont.lineHeight + 2) * menuIndex, menuW - 2, uiFont.lineHeight + 2, 0xBD6207, 2);
		for (int i = 0; i < menuItems.length; i++)
		{
			uiFont.drawString(g, menuItems[i], Display.screenWidth >> 1, itemsY + (uiFont.lineHeight + 2) * i, 17);
		}
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
	}

	/**
	 * Formats mm:ss from milliseconds (millis true) or seconds. 125000 ms gives 125 s, so "02:05".
	 * Values of 0 or less give "--:--". Minutes are not capped, so 6000 s gives "100:00".
	 */
	public static String formatTime(long value, boolean millis)
	{
		if (value > 0)
		{
			int total = (int) (millis ? value / 1000 : value);
			int secs = total % 60;
			int mins = total / 60;
			String secText = secs > 9 ? Integer.toString(secs) : "0" + Integer.toString(secs);
			String minText = mins > 9 ? Integer.toString(mins) : "0" + Integer.toString(mins);
			return minText + ":" + secText;
		}
		return "--:--";
	}

	/**
	 * Draws the clock at bottom right and, below the board, either the two soft-key icons (strip
	 * or menu open) or the input-mode label and the arrow sprite.
	 */
	private void paintStatusBar(Graphics g)
	{
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		uiFont.drawString(g, formatTime(elapsedMs, true), Display.screenWidth - 25 - uiFont.charsWidth("0000".toCharArray()), Display.screenHeight - uiFont.lineHeight - 6, 20);
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		if (candidateMode || screenState == 1)
		{
			// The icon image holds two icons side by side. A clip of half its width shows the left
			// icon at the left, and drawing shifted by the full width inside a right-hand clip
			// shows the right icon.
			g.setClip(6, Display.screenHeight - uiFont.lineHeight - 6, icons.getWidth() >> 1, icons.getHeight());
			g.drawImage(icons, 6, Display.screenHeight - uiFont.lineHeight - 6, 20);
			g.setClip(Display.screenWidth - 5 - (icons.getWidth() >> 1), Display.screenHeight - uiFont.lineHeight - 6, icons.getWidth() >> 1, icons.getHeight());
			g.drawImage(icons, Display.screenWidth - 5 - icons.getWidth(), Display.screenHeight - uiFont.lineHeight - 6, 20);
		}
		else
		{
			if (noteInput)
			{
				uiFont.drawString(g, texts[1], 6, Display.screenHeight - uiFont.lineHeight - 6, 20);
			}
			else
			{
				uiFont.drawString(g, texts[2], 6, Display.screenHeight - uiFont.lineHeight - 6, 20);
			}
			// arrowBounds[2] supplies the sprite's offset and size within arrowImage; the clip
			// cuts that part out.
			g.setClip(Display.screenWidth - 18, Display.screenHeight - 8 - 6, MenuScreen.arrowBounds[2][2], MenuScreen.arrowBounds[2][3]);
			g.drawImage(arrowImage, Display.screenWidth - 18 - MenuScreen.arrowBounds[2][0], Display.screenHeight - 8 - 6 - MenuScreen.arrowBounds[2][1], 20);
		}
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
	}

	/**
	 * With the strip open, draws the strip. With cursorFixed, draws the notes popup. Otherwise
	 * draws a 2 px cursor frame: red on a given, green in note input, blue otherwise.
	 */
	private void paintCursor(Graphics g)
	{
		if (candidateMode)
		{
			paintCell(g, gridLeft + cellSize * selCol + selCol + selCol / 3 * 2, 65 + cellSize * selRow + selRow + selRow / 3 * 2, selRow, selCol, true, (selRow / 3 * 3 + selCol / 3) % 2 != 0);
		}
		else if (cursorFixed)
		{
			paintNotesPopup(g, gridLeft + cellSize * selCol + selCol + selCol / 3 * 2, 65 + cellSize * selRow + selRow + selRow / 3 * 2, selRow, selCol);
		}
		if (!cursorFixed)
		{
			if (cells[selRow][selCol][1] == 1)
			{
				g.setColor(0xFF0000);
			}
			else if (noteInput)
			{
				g.setColor(0x00FF00);
			}
			else
			{
				g.setColor(0x0000FF);
			}
			g.drawRect(gridLeft + cellSize * selCol + selCol + selCol / 3 * 2 - 1, 65 + cellSize * selRow + selRow + selRow / 3 * 2 - 1, cellSize + 1, cellSize + 1);
			g.drawRect(gridLeft + cellSize * selCol + selCol + selCol / 3 * 2, 65 + cellSize * selRow + selRow + selRow / 3 * 2, cellSize - 1, cellSize - 1);
		}
	}

	/**
	 * Draws the notes of an empty cell as a popup of three columns by two rows, each slot as wide
	 * as smallFont's "O" plus 1 px, tinted by the selected box's shade. Cells with a value or no
	 * notes get nothing.
	 */
	private void paintNotesPopup(Graphics g, int x, int y, int row, int col)
	{
		char[] chars = String.valueOf(cells[row][col][3]).toCharArray();
		int offX = x + (cellSize - ((smallFont.charsWidth("O".toCharArray()) + 1) * 3) >> 1);
		int offY = y - (cellSize - ((smallFont.lineHeight + 1) << 1) >> 1);
		if (cells[row][col][3] > 0 && cells[row][col][1] == 0)
		{
			if ((selRow / 3 * 3 + selCol / 3) % 2 != 0)
			{
				g.setColor(0xDFBF9F);
			}
			else
			{
				g.setColor(0xFFDD95);
			}
			g.fillRect(offX, offY, (smallFont.charsWidth("O".toCharArray()) + 1) * 3, (smallFont.lineHeight + 1) << 1);
			if (noteInput)
			{
				g.setColor(0x00FF00);
			}
			else
			{
				g.setColor(0x0000FF);
			}
			g.drawRect(offX - 1, offY - 1, (smallFont.charsWidth("O".toCharArray()) + 1) * 3 + 1, ((smallFont.lineHeight + 1) << 1) + 1);
			for (int i = 0; i < chars.length; i++)
			{
				smallFont.drawString(g, String.valueOf(chars[i]), offX + 1 + (smallFont.charsWidth("O".toCharArray()) + 1) * (i % 3), offY + 1 + (smallFont.lineHeight + 1) * (i / 3), 20);
			}
		}
	}

	/**
	 * Draws the backdrop and nine dark squares behind the boxes. Each box step is 3*cellSize + 5
	 * px: three cells, their 1 px gaps, and 2 px between boxes.
	 */
	public final void paintBoard(Graphics g)
	{
		g.drawImage(background, 0, 0, 20);
		midlet.drawFrame(g, 0, 0, Display.screenWidth, Display.screenHeight, true);
		int cellStep = 3 * cellSize + 5;
		for (int i = 0; i < 9; i++)
		{
			g.setColor(0x13455A);
			g.fillRect(gridLeft + i % 3 * cellStep, 65 + i / 3 * cellStep, cellStep - 3, cellStep - 3);
		}
	}

	/**
	 * With strip false, draws a cell into g: a fill by state, an inner border on open cells
	 * (states 0 and 2), then the value if the state is above 0, or else up to six notes. With
	 * strip true, draws the candidate strip for the cell at (x, y) instead.
	 */
	private void paintCell(Graphics g, int x, int y, int row, int col, boolean strip, boolean shade)
	{
		if (!strip)
		{
			if (cells[row][col][1] == 0)
			{
				g.setColor(0xFFE7CE);
			}
			if (cells[row][col][1] == 2)
			{
				g.setColor(0xFFE7CE);
			}
			else if (cells[row][col][1] == 1)
			{
				g.setColor(0xC69D4F);
			}
			else if (cells[row][col][1] == 3)
			{
				g.setColor(0xFF0000);
			}
			else if (cells[row][col][1] == 4)
			{
				g.setColor(0x7D7DED);
			}
			g.fillRect(x, y, cellSize, cellSize);
			if ((cells[row][col][1] == 0) || (cells[row][col][1] == 2))
			{
				if (shade)
				{
					g.setColor(0xD4A97E);
				}
				else
				{
					g.setColor(0xFFCB5E);
				}
				g.drawRect(x + 1, y + 1, cellSize - 2, cellSize - 2);
			}
			if (cells[row][col][1] > 0)
			{
				// Anchor 3 is HCENTER|VCENTER, so the digit is centred in the cell.
				numberFont.drawString(g, String.valueOf(cells[row][col][0]), x + (cellSize >> 1), y + (cellSize >> 1), 3);
			}
			else if (cells[row][col][3] > 0)
			{
				char[] chars = String.valueOf(cells[row][col][3]).toCharArray();
				// The selected cell's notes are left out when cursorFixed is set, since
				// paintNotesPopup draws them in the popup instead.
				if (selCol != col || selRow != row || (!cursorFixed && selCol == col && selRow == row))
				{
					g.setClip(x + 1, y + 2, (smallFont.charsWidth("O".toCharArray()) + 1) * 3, (smallFont.lineHeight + 3) * 2);
					for (int i = 0; i < chars.length; i++)
					{
						// Only the first six note digits fit the three-by-two layout.
						if (i < 6)
						{
							smallFont.drawString(g, String.valueOf(chars[i]), x + 1 + (smallFont.charsWidth("O".toCharArray()) + 1) * (i % 3), y + 2 + (smallFont.lineHeight + 3) * (i / 3), 20);
						}
					}
					g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
				}
			}
		}
		else
		{
			int boxX = 0;
			int boxY = 0;
			char[] chars = candidateText.toCharArray();
			// One slot per candidate plus two more: slot 0 backs the left arrow position
			// (editIndex -1) and the last slot holds C. Nine candidates give 11 slots.
			int boxW = (((candidateText.toCharArray().length + 2) * (smallFont.charsWidth("O".toCharArray()) + 3)));
			boxX = x + (cellSize - boxW >> 1);
			// Keeps the strip on screen: it is pushed right off the left edge, pulled left off the
			// right edge, and flipped above the cell if it would pass the bottom.
			if (boxX < cellSize >> 1)
			{
				boxX = cellSize;
			}
			if (boxX + boxW + (cellSize >> 1) >= Display.screenWidth)
			{
				boxX = Display.screenWidth - boxW - 5 - (cellSize >> 1);
			}
			boxY = y + 4 + cellSize;
			if (boxY + smallFont.lineHeight + 3 > Display.screenHeight)
			{
				boxY = y - 2 - (smallFont.lineHeight + 3);
			}
			g.setColor(0xFF9900);
			g.fillRect(boxX - 1, boxY, (boxW + 1), smallFont.lineHeight + 2);
			g.setColor(0x000000);
			g.drawRect(boxX - 2, boxY - 1, (boxW + 1), smallFont.lineHeight + 3);
			g.setColor(0xC6C433);
			// The highlighted slot is editIndex + 1, so -1 lights the empty first slot and length
			// lights C.
			g.fillRect(boxX - 1 + (smallFont.charsWidth("O".toCharArray()) + 3) * (editIndex + 1), boxY, smallFont.charsWidth("O".toCharArray()) + 3, smallFont.lineHeight + 2);
			if (noteInput)
			{
				g.setColor(0x00FF00);
			}
			else
			{
				g.setColor(0x0000FF);
			}
			g.drawRect(boxX - 2 + (smallFont.charsWidth("O".toCharArray()) + 3) * (editIndex + 1), boxY - 1, smallFont.charsWidth("O".toCharArray()) + 4, smallFont.lineHeight + 3);
			// Each arrow turns grey when editIndex is at that end of the strip.
			if (editIndex == -1)
			{
				g.setColor(0xC0C0C0);
			}
			else
			{
				g.setColor(0x000000);
			}
			drawFilledTriangle(g, boxX - 4, boxY - 2, boxX - 4, boxY - 3 + (smallFont.lineHeight + 6), boxX - 4 - ((smallFont.lineHeight + 6) >> 1), boxY - 2 + ((smallFont.lineHeight + 6) >> 1));
			if (editIndex == chars.length)
			{
				g.setColor(0xC0C0C0);
			}
			else
			{
				g.setColor(0x000000);
			}
			drawFilledTriangle(g, boxX + boxW + 2, boxY, boxX + boxW + 2, boxY - 4 + (smallFont.lineHeight + 6), boxX + boxW + 2 + ((smallFont.lineHeight + 6) >> 1), boxY - 2 + ((smallFont.lineHeight + 6) >> 1));
			for (int i = 0; i < chars.length; i++)
			{
				smallFont.drawString(g, String.valueOf(chars[i]), boxX + (smallFont.charsWidth("O".toCharArray()) + 3) * (i + 1), boxY + 1, 20);
			}
			smallFont.drawString(g, "C", boxX + (smallFont.charsWidth("O".toCharArray()) + 3) * (chars.length + 1), boxY + 1, 20);
		}
	}

	/**
	 * Fills a triangle with vertical-ish line spans. The vertices are first sorted by x with three
	 * compare-and-swap steps, using index 3 as the swap slot. The first loop spans edge 0–1 to
	 * edge 0–2 across the left part; the second spans edge 1–2 to edge 0–2 across the right part.
	 * Each y is i*(2*dy+1)/dx/2, which rounds the edge position. Spans are skipped where dx is 0,
	 * so the strip's arrows, which each have one vertical side, use only one of the two loops.
	 */
	private static void drawFilledTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		int[] xs = new int[4];
		int[] ys = new int[4];
		xs[0] = x1;
		xs[1] = x2;
		xs[2] = x3;
		ys[0] = y1;
		ys[1] = y2;
		ys[2] = y3;
		if (xs[0] > xs[1])
		{
			xs[3] = xs[1];
			ys[3] = ys[1];
			xs[1] = xs[0];
			ys[1] = ys[0];
			xs[0] = xs[3];
			ys[0] = ys[3];
		}
		if (xs[1] > xs[2])
		{
			xs[3] = xs[2];
			ys[3] = ys[2];
			xs[2] = xs[1];
			ys[2] = ys[1];
			xs[1] = xs[3];
			ys[1] = ys[3];
		}
		if (xs[0] > xs[1])
		{
			xs[3] = xs[1];
			ys[3] = ys[1];
			xs[1] = xs[0];
			ys[1] = ys[0];
			xs[0] = xs[3];
			ys[0] = ys[3];
		}
		int p1dx = xs[0];
		int p1dy = ys[0];
		int slope1 = xs[1] - xs[0];
		int dslope1 = 2 * (ys[1] - ys[0]) + 1;
		int p2dx = xs[0];
		int p2dy = ys[0];
		int slope2 = xs[2] - xs[0];
		int dslope2 = 2 * (ys[2] - ys[0]) + 1;
		int p3dx = xs[1];
		int p3dy = ys[1];
		int slope3 = xs[2] - xs[1];
		int dslope3 = 2 * (ys[2] - ys[1]) + 1;
		if (slope1 != 0 && slope2 != 0)
		{
			for (int i = 0; i < slope1; i++)
			{
				g.drawLine(i + p1dx, i * dslope1 / slope1 / 2 + p1dy, i + p2dx, i * dslope2 / slope2 / 2 + p2dy);
			}
		}
		if (slope3 != 0 && slope2 != 0)
		{
			for (int j = 0; j <= slope3; j++)
			{
				g.drawLine(j + p3dx, j * dslope3 / slope3 / 2 + p3dy, j + slope1 + p2dx, (j + slope1) * dslope2 / slope2 / 2 + p2dy);
			}
		}
	}

	/**
	 * Draws all 81 cells and a black line after every third column and row. Trace of shade: it
	 * starts true; row 0 toggles at columns 0, 3 and 6, giving false, true, false and ending
	 * false. Row 1 toggles once at its start and repeats row 0. Row 3 does not toggle at its
	 * start, so its boxes read true, false, true. This matches the odd-box-index rule used
	 * elsewhere.
	 */
	public final void paintGrid(Graphics g)
	{
		boolean shade = true;
		for (int row = 0; row < 9; row++)
		{
			if (row % 3 != 0)
			{
				shade = !shade;
			}
			for (int col = 0; col < 9; col++)
			{
				int cellX = gridLeft + cellSize * col + col + col / 3 * 2;
				int cellY = 65 + cellSize * row + row + row / 3 * 2;
				if (col % 3 == 0)
				{
					shade = !shade;
				}
				paintCell(g, cellX, cellY, row, col, false, shade);
				if (col % 3 == 2)
				{
					g.setColor(0x000000);
					g.fillRect(cellX + cellSize, cellY, 1, cellSize + 1);
				}
				if (row % 3 == 2)
				{
					g.setColor(0x000000);
					g.fillRect(cellX, cellY + cellSize, cellSize + 1, 1);
				}
			}
		}
	}

	/**
	 * Reads 81 bytes from "<level>.dat" in row order. It expects cleared cells and emptyCells at
	 * 81, as resetGame and resetBoard leave them. Read failures are swallowed, which leaves
	 * whatever was filled so far.
	 */
	public final void loadLevel(int level)
	{
		try
		{
			levelIndex = level;
			byte[] data = ResourceLoader.getInstance().getBytes(level + ".dat");
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			for (int row = 0; row < solution.length; row++)
			{
				for (int col = 0; col < solution.length; col++)
				{
					solution[row][col] = dis.readByte();
					// Negative bytes mark the given digits of the puzzle
					if (solution[row][col] < 0)
					{
						// The low 7 bits hold the digit of a given.
						solution[row][col] = solution[row][col] & 0x7F;
						cells[row][col][0] = solution[row][col];
						cells[row][col][1] = 1;
						emptyCells--;
					}
					else if (midlet.showHints)
					{
						// With midlet.showHints, every open cell is pre-filled as an entry from
						// solution, and then two fixed cells are emptied again, so only those need
						// filling.
						cells[row][col][0] = solution[row][col];
						cells[row][col][1] = 2;
						emptyCells--;
					}
				}
			}
			if (midlet.showHints)
			{
				cells[5][5][0] = 0;
				cells[5][5][1] = 0;
				emptyCells++;
				cells[6][6][0] = 0;
				cells[6][6][1] = 0;
				emptyCells++;
			}
			System.gc();
		}
		catch (Exception ignored)
		{
		}
		// Candidates are computed only after the whole grid is read, since they depend on every
		// value.
		if (assistedMode || midlet.autoNotes)
		{
			refreshCandidates();
		}
	}

	/**
	 * Puts the solution digit into the selected cell as revealed (state 4), highlighted for two
	 * flash durations. It then checks it with erase set: any cell it conflicts with is logged to
	 * be wiped when the flash ends, and the hint counts as a mistake. Without a conflict, the
	 * digit is removed from related notes.
	 */
	private void revealCell()
	{
		cells[selRow][selCol][0] = solution[selRow][selCol];
		if (cells[selRow][selCol][1] == 0)
		{
			emptyCells--;
		}
		cells[selRow][selCol][1] = 4;
		lastCol = selCol;
		lastRow = selRow;
		highlightTicks = flashDuration << 1;
		if (assistedMode)
		{
			updateRelatedCandidates(selRow, selCol);
		}
		changeCount = 0;
		if (cells[selRow][selCol][0] > 0)
		{
			checkValue(cells[selRow][selCol][0], true);
		}
		if (cells[selRow][selCol][1] == 3)
		{
			flashTicks = flashDuration;
			mistakes++;
			correctingCell = true;
		}
		else
		{
			redrawRelated(selRow, selCol);
		}
	}

	/**
	 * Uses | rather than ||, so the row, column and box scans all run and each can mark its
	 * conflicting cell, even when an earlier scan already matched.
	 */
	private void checkValue(int val, boolean clear)
	{
		changeCount = 0;
		if (findInRow(selRow, selCol, val, true, clear) | findInColumn(selRow, selCol, val, true, clear) | findInBox(selRow, selCol, val, true, clear))
		{
			cells[selRow][selCol][1] = 3;
		}
	}

	/**
	 * Drains keyQueue. Chars 0 to 6 act as action codes: 0 toggle note input, 1 menu, 2 select, 3
	 * left, 4 right, 5 up, 6 down. '1' to '9' are digit keys; 9 and '0' clear the cell. What each
	 * code does depends on screenState.
	 */
	private void handleKeys()
	{
		for (;;)
		{
			if (!keyQueue.ready)
			{
				break;
			}
			char k = keyQueue.nextChar();
			if (keyQueue.pendingMode == 0)
			{
				switch (screenState)
				{
				case 0:
					// With swapKeys, the 2, 8, 4, 6 and 5 keys are turned into up, down, left,
					// right and select, and the digit-entry branch below is disabled.
					if (swapKeys)
					{
						if (k == '2')
						{
							k = 5;
						}
						else if (k == '8')
						{
							k = 6;
						}
						else if (k == '4')
						{
							k = 3;
						}
						else if (k == '6')
						{
							k = 4;
						}
						else if (k == '5')
						{
							k = 2;
						}
					}
					if (k == 2 || k == 3 || k == 4 || k == 5 || k == 1 || k == 0 || k == 6 || k == 9 || k == 48)
					{
						// Any action, and the clear keys, first finish a running flash at once and
						// end a revealed cell's highlight, so cells are settled before the cursor
						// moves or the cell is cleared.
						if (flashTicks > 0)
						{
							flashTicks = 0;
							updateFlash();
						}
						if (cells[selRow][selCol][1] == 4)
						{
							cells[selRow][selCol][1] = 2;
							highlightTicks = 0;
						}
						cursorFixed = false;
						paintCell(boardGraphics, gridLeft + cellSize * selCol + selCol + selCol / 3 * 2, 65 + cellSize * selRow + selRow + selRow / 3 * 2, selRow, selCol, false, (selRow / 3 * 3 + selCol / 3) % 2 != 0);
					}
					// Inside the strip, action 0 acts as select.
					if (candidateMode && k == 0)
					{
						k = 2;
					}
					switch (k)
					{
					case 0:
						noteInput = !noteInput;
						break;
					case 1:
						if (candidateMode)
						{
							candidateMode = false;
							break;
						}
						String pauseLabel = texts[15] + " " + (musicOn ? texts[16] : texts[17]);
						String[] opts;
						if (cells[selRow][selCol][1] != 1)
						{
							opts = new String[6];
							opts[0] = texts[5];
							opts[1] = texts[6];
							opts[2] = texts[7];
							opts[3] = texts[8];
							opts[4] = pauseLabel;
							opts[5] = texts[9];
						}
						else
						{
							opts = new String[4];
							opts[0] = texts[5];
							opts[1] = texts[6];
							opts[2] = pauseLabel;
							opts[3] = texts[9];
						}
						menuItems = opts;
						menuIndex = 0;
						resumeMs = elapsedMs;
						screenState = 1;
						break;
					case 2:
						if (!candidateMode)
						{
							// Remembered so a conflicting entry can be undone by updateFlash.
							previousValue = cells[selRow][selCol][1] > 0 ? cells[selRow][selCol][0] : 0;
							// The strip opens only on a non-given cell; in note input it also
							// stays closed on a cell holding an entered value.
							if (cells[selRow][selCol][1] != 1 && (noteInput && cells[selRow][selCol][1] != 2 || !noteInput))
							{
								candidateMode = true;
								if (assistedMode)
								{
									candidateText = String.valueOf(cells[selRow][selCol][2]);
									if (cells[selRow][selCol][2] == 0)
									{
										candidateText = "";
									}
								}
								else
								{
									candidateText = "123456789";
								}
								// In note input, digits already in the notes are removed from the
								// offer. With offer "123456789" and notes 37, the strip shows
								// "1245689".
								if (noteInput)
								{
									char[] sr = String.valueOf(cells[selRow][selCol][3]).toCharArray();
									for (int i = 0; i < sr.length; i++)
									{
										candidateText = candidateText.replace(sr[i], ' ');
									}
									sr = candidateText.toCharArray();
									candidateText = "";
									for (int i = 0; i < sr.length; i++)
									{
										if (sr[i] != ' ')
										{
											candidateText = candidateText + sr[i];
										}
									}
								}
							}
							break;
						}
						// Select on the C slot clears the cell; select on the arrow slot just
						// closes the strip.
						if (editIndex >= candidateText.length())
						{
							clearCell();
							editIndex = -1;
							candidateMode = false;
							break;
						}
						if (editIndex == -1)
						{
							candidateMode = false;
							break;
						}
						if (noteInput)
						{
							// Notes are capped at six digits; a notes number of up to five digits
							// can take one more.
							if (String.valueOf(cells[selRow][selCol][3]).length() <= 5)
							{
								confirmNote();
							}
						}
						else
						{
							commitValue();
							// After a value is committed from the strip, it is checked the same
							// way as a typed digit: a conflict flashes and counts a mistake,
							// otherwise the digit is removed from related notes.
							changeCount = 0;
							if (cells[selRow][selCol][0] > 0)
							{
								checkValue(cells[selRow][selCol][0], false);
								if (cells[selRow][selCol][1] == 3)
								{
									flashTicks = flashDuration;
									mistakes++;
								}
								else
								{
									redrawRelated(selRow, selCol);
								}
							}
							if (solvedPending)
							{
								checkSolved();
							}
						}
						paintCell(boardGraphics, gridLeft + cellSize * selCol + selCol + selCol / 3 * 2, 65 + cellSize * selRow + selRow + selRow / 3 * 2, selRow, selCol, false, (selRow / 3 * 3 + selCol / 3) % 2 != 0);
						break;
					case 3:
						if (candidateMode)
						{
							// Moving past either end wraps: -1 goes to the C slot at length, and
							// length + 1 goes back to -1.
							editIndex--;
							if (editIndex < -1)
							{
								editIndex = candidateText.length();
							}
						}
						else
						{
							selCol--;
							if (selCol < 0)
							{
								// The cursor wraps around the grid edges.
								selCol = cells.length - 1;
							}
							spawnParticles();
						}
						break;
					case 4:
						if (candidateMode)
						{
							editIndex++;
							if (editIndex >= candidateText.length() + 1)
							{
								editIndex = -1;
							}
						}
						else
						{
							selCol++;
							if (selCol >= cells.length)
							{
								selCol = 0;
							}
							spawnParticles();
						}
						break;
					case 5:
						if (candidateMode)
						{
							// Up and down close the strip before moving the cursor.
							candidateMode = false;
						}
						selRow--;
						if (selRow < 0)
						{
							selRow = cells.length - 1;
						}
						spawnParticles();
						break;
					case 6:
						if (candidateMode)
						{
							candidateMode = false;
						}
						selRow++;
						if (selRow >= cells.length)
						{
							selRow = 0;
						}
						spawnParticles();
						break;
					case 9:
						clearCell();
						break;
					// 48 is the character '0', which clears the cell like action 9.
					case 48:
						clearCell();
						break;
					default:
						if (!swapKeys && cells[selRow][selCol][1] != 1 && k >= '1' && k <= '9')
						{
							if (flashTicks > 0)
							{
								flashTicks = 0;
								updateFlash();
							}
							if (!noteInput)
							{
								previousValue = cells[selRow][selCol][1] > 0 ? cells[selRow][selCol][0] : 0;
								if (cells[selRow][selCol][0] == 0)
								{
									// Only a cell with no value was counted as empty, so
									// overwriting a value leaves emptyCells unchanged.
									emptyCells--;
								}
								cells[selRow][selCol][0] = Character.digit(k, 10);
								cells[selRow][selCol][1] = 2;
								editIndex = -1;
								if (assistedMode)
								{
									updateRelatedCandidates(selRow, selCol);
								}
								if (emptyCells == 0)
								{
									solvedPending = true;
								}
								changeCount = 0;
								if (cells[selRow][selCol][0] > 0)
								{
									checkValue(cells[selRow][selCol][0], false);
								}
								// A conflicting digit stays visible in red for flashDuration
								// ticks, then updateFlash takes it back out.
								if (cells[selRow][selCol][1] == 3)
								{
									flashTicks = flashDuration;
									mistakes++;
								}
								else
								{
									redrawRelated(selRow, selCol);
								}
								if (solvedPending)
								{
									checkSolved();
								}
							}
							else
							{
								String s;
								// Note input only edits cells without an entered value, up to six
								// notes.
								if (cells[selRow][selCol][1] != 2 && (s = String.valueOf(cells[selRow][selCol][3])).length() <= 5)
								{
									previousValue = cells[selRow][selCol][1] > 0 ? cells[selRow][selCol][0] : 0;
									changeCount = 0;
									// With assistedMode, a note that conflicts is shown as a flashing
									// red value instead of being added.
									if (assistedMode)
									{
										checkValue(Character.digit(k, 10), false);
									}
									if (cells[selRow][selCol][1] == 3)
									{
										cells[selRow][selCol][0] = Character.digit(k, 10);
										flashTicks = flashDuration;
									}
									else if (!containsChar(s, k))
									{
										appendNote(k);
									}
								}
							}
							paintCell(boardGraphics, gridLeft + cellSize * selCol + selCol + selCol / 3 * 2, 65 + cellSize * selRow + selRow + selRow / 3 * 2, selRow, selCol, false, (selRow / 3 * 3 + selCol / 3) % 2 != 0);
						}
						break;
					}
					break;
				case 1:
					switch (k)
					{
					// In the menu, up (5 or '2') and down (6 or '8') move the selection and wrap
					// at both ends.
					case 5:
					case '2':
						menuIndex--;
						if (menuIndex < 0)
						{
							menuIndex = menuItems.length - 1;
						}
						break;
					case 6:
					case '8':
						menuIndex++;
						if (menuIndex >= menuItems.length)
						{
							menuIndex = 0;
						}
						break;
					case 1:
						screenState = 0;
						// Closing the menu restarts the session clock so time spent paused is not
						// counted.
						sessionStart = System.currentTimeMillis();
						break;
					case 0:
					case 2:
					case '5':
						// Menu items are identified by comparing their label text with entries of
						// texts.
						if (menuItems[menuIndex].equals(texts[5]))
						{
							screenState = 0;
							sessionStart = System.currentTimeMillis();
						}
						else if (menuItems[menuIndex].equals(texts[6]))
						{
							// Restart keeps the givens and clears everything else.
							resetBoard(false);
							screenState = 0;
							sessionStart = System.currentTimeMillis();
						}
						else if (menuItems[menuIndex].equals(texts[7]))
						{
							if (cells[selRow][selCol][0] > 0 && cells[selRow][selCol][1] != 1)
							{
								cells[selRow][selCol][0] = 0;
								cells[selRow][selCol][1] = 0;
								emptyCells++;
								if (assistedMode)
								{
									updateRelatedCandidates(selRow, selCol);
								}
							}
							sessionStart = System.currentTimeMillis();
							screenState = 0;
							paintCell(boardGraphics, gridLeft + cellSize * selCol + selCol + selCol / 3 * 2, 65 + cellSize * selRow + selRow + selRow / 3 * 2, selRow, selCol, false, (selRow / 3 * 3 + selCol / 3) % 2 != 0);
						}
						else if (menuItems[menuIndex].equals(texts[8]))
						{
							sessionStart = System.currentTimeMillis();
							screenState = 0;
							revealCell();
							hintsUsed++;
							if (emptyCells == 0)
							{
								solvedPending = true;
							}
							if (solvedPending)
							{
								checkSolved();
							}
						}
						else if (menuItems[menuIndex].equals(texts[15] + " " + texts[16]) || menuItems[menuIndex].equals(texts[15] + " " + texts[17]))
						{
							musicOn = !musicOn;
							menuItems[menuIndex] = texts[15] + " " + (musicOn ? texts[16] : texts[17]);
							if (musicOn)
							{
								SoundManager.getInstance().play(musicIds[0]);
							}
							else
							{
								SoundManager.getInstance().stopAll();
							}
							midlet.setMusic(musicOn);
						}
						else if (menuItems[menuIndex].equals(texts[9]))
						{
							// Exit saves the board for resuming, marks the level's state as 2, and
							// hands control back by setting midlet.state and ending the loop.
							SoundManager.getInstance().stopAll();
							saveGame();
							midlet.saveProgress();
							midlet.levels[levelIndex][1] = 2;
							midlet.saveProgress();
							midlet.state = 1;
							midlet.pending = 0;
							running = false;
						}
						break;
					}
					break;
				case 2:
					// Any key skips the rest of the time box and starts the tally at once.
					screenState = 3;
					if (musicOn)
					{
						SoundManager.getInstance().play(musicIds[1]);
					}
					endStage = 0;
					stageStart = System.currentTimeMillis();
					bonusSeconds = elapsedMs / 1000;
					scoreParts = new int[5];
					break;
				case 3:
					if (endStage < 12)
					{
						SoundManager.getInstance().stopAll();
						bonusSeconds = 0;
						scoreParts[0] = (int) (elapsedMs / 1000);
						scoreParts[1] = -(mistakes * 10);
						scoreParts[2] = -(hintsUsed * 50);
						scoreParts[3] = mistakes == 0 ? 100 : 0;
						// With assistedMode, half of the subtotal is deducted. Example: levelStats 2
						// gives 3000; 300 s minus 150, 2 mistakes −20, 1 hint −50, no bonus gives
						// 2780; the deduction is 1390, leaving 1390.
						scoreParts[4] = assistedMode ? (1000 * (midlet.levels[levelIndex][0] + 1) - (scoreParts[0] >> 1) + scoreParts[1] + scoreParts[2] + scoreParts[3]) / 2 : 0;
						endStage = 12;
					}
					else
					{
						switch (k)
						{
						case 0:
						case 2:
						case '5':
							midlet.saveProgress();
							midlet.levels[levelIndex][1] = 1;
							int totalScore = 1000 * (midlet.levels[levelIndex][0] + 1) - (scoreParts[0] >> 1) + scoreParts[1] + scoreParts[2] + scoreParts[3] - Math.abs(scoreParts[4]);
							if (totalScore < 0)
							{
								totalScore = 0;
							}
							// The level's best time and score are replaced when the score is
							// higher, or when no score is stored and the time is new or faster.
							if (midlet.levels[levelIndex][3] < totalScore || (midlet.levels[levelIndex][3] == 0 && (midlet.levels[levelIndex][2] == 0 || midlet.levels[levelIndex][2] > (int) (elapsedMs / 1000))))
							{
								midlet.levels[levelIndex][2] = (int) (elapsedMs / 1000);
								midlet.levels[levelIndex][3] = totalScore;
							}
							midlet.pending = 0;
							boolean isNewRecord;
							if ((isNewRecord = midlet.isRecord()) && TextDialog.showDialog(midlet.results[0], uiFont, 0xC69A3E, 1, icons, null) == 1)
							{
								// A pending value of 15 is set only when the result is a record
								// and the dialog answer is 1.
								midlet.pending = 15;
							}
							midlet.saveProgress();
							try
							{
								// A finished puzzle no longer needs its resume record.
								GameMIDlet.deleteRecord("sudoku");
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
							running = false;
							SoundManager.getInstance().stopAll();
							midlet.state = 1;
						}
					}
				}
			}
		}
	}

	/**
	 * In note input, drops the last note digit of a cell without an entered value (37 becomes 3).
	 * Otherwise empties a non-given cell that holds a value.
	 */
	private void clearCell()
	{
		if (noteInput)
		{
			if (cells[selRow][selCol][3] > 0)
			{
				if (cells[selRow][selCol][1] != 2)
				{
					cells[selRow][selCol][3] /= 10;
				}
			}
		}
		else
		{
			if (cells[selRow][selCol][0] > 0)
			{
				if (cells[selRow][selCol][1] != 1)
				{
					cells[selRow][selCol][0] = 0;
					cells[selRow][selCol][1] = 0;
					emptyCells++;
					if (assistedMode)
					{
						updateRelatedCandidates(selRow, selCol);
					}
				}
			}
		}
		cursorFixed = false;
		paintCell(boardGraphics, gridLeft + cellSize * selCol + selCol + selCol / 3 * 2, 65 + cellSize * selRow + selRow + selRow / 3 * 2, selRow, selCol, false, (selRow / 3 * 3 + selCol / 3) % 2 != 0);
	}

	/**
	 * The do-while reads index 0 before checking the length, so s must not be empty; the caller
	 * passes String.valueOf of an int, which never is.
	 */
	private static boolean containsChar(String s, char c)
	{
		int i = 0;
		boolean found = false;
		do
		{
			if (s.charAt(i) == c)
			{
				found = true;
			}
			i++;
		}
		while (i < s.length() && !found);
		return found;
	}

	/**
	 * Appends digit c to the notes in typing order, not sorted. Notes 0 plus '5' gives "05", which
	 * parses to 5; notes 37 plus '5' gives 375.
	 */
	private void appendNote(char c)
	{
		String sr = Integer.toString(cells[selRow][selCol][3]);
		char[] sc = sr.toCharArray();
		boolean exists = false;
		for (int i = 0; i < sc.length; i++)
		{
			if (c == sc[i])
			{
				exists = true;
			}
		}
		if (!exists)
		{
			String val = sr + c;
			cells[selRow][selCol][3] = Integer.parseInt(val);
		}
		if (cells[selRow][selCol][3] % 10 == 0)
		{
			cells[selRow][selCol][3] /= 10;
		}
	}

	/**
	 * Applies the digit chosen in the strip to the notes, or, with assistedMode and a conflict, shows
	 * it as a flashing value. Then closes the strip.
	 */
	private void confirmNote()
	{
		if (editIndex > -1)
		{
			char c = candidateText.charAt(editIndex);
			changeCount = 0;
			if (assistedMode)
			{
				checkValue(Character.digit(c, 10), false);
			}
			if (cells[selRow][selCol][1] == 3)
			{
				cells[selRow][selCol][0] = Character.digit(c, 10);
				flashTicks = flashDuration;
			}
			else
			{
				appendNote(c);
			}
		}
		editIndex = -1;
		candidateMode = false;
	}

	/**
	 * Places the strip's chosen digit as an entered value, updating emptyCells when the cell was
	 * empty. With no digit chosen, it empties an entered or marked cell.
	 */
	private void commitValue()
	{
		if (candidateMode)
		{
			if (editIndex > -1)
			{
				char c = candidateText.charAt(editIndex);
				if (cells[selRow][selCol][0] == 0)
				{
					emptyCells--;
				}
				cells[selRow][selCol][0] = Character.digit(c, 10);
				cells[selRow][selCol][1] = 2;
				editIndex = -1;
			}
			else if (cells[selRow][selCol][1] > 1)
			{
				cells[selRow][selCol][0] = 0;
				cells[selRow][selCol][1] = 0;
				emptyCells++;
			}
			if (assistedMode)
			{
				updateRelatedCandidates(selRow, selCol);
			}
			if (emptyCells <= 0)
			{
				solvedPending = true;
			}
			candidateMode = false;
		}
	}

	/**
	 * Ends a revealed cell's highlight once highlightTicks reaches zero and repaints that cell
	 * each tick until then.
	 */
	private void updateRevealHighlight()
	{
		highlightTicks--;
		if (highlightTicks <= 0 && cells[lastRow][lastCol][1] == 4)
		{
			cells[lastRow][lastCol][1] = 2;
		}
		paintCell(boardGraphics, gridLeft + cellSize * lastCol + lastCol + lastCol / 3 * 2, 65 + cellSize * lastRow + lastRow + lastRow / 3 * 2, lastRow, lastCol, false, (lastRow / 3 * 3 + lastCol / 3) % 2 != 0);
	}

	/**
	 * Restarts the game music after 100 s since the last start.
	 */
	private void restartMusic()
	{
		if (System.currentTimeMillis() - musicStartTime > 100000)
		{
			SoundManager.getInstance().play(musicIds[0]);
			musicStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * One 20 ms step. In play it handles keys, flashes, the highlight, the clock and particles. In
	 * the time box it waits 3000 ms before starting the tally. During the tally it advances
	 * endStage.
	 */
	private void tick()
	{
		handleKeys();
		if (screenState == 0)
		{
			if (musicOn)
			{
				restartMusic();
			}
			if (flashTicks > 0)
			{
				updateFlash();
			}
			if (highlightTicks > 0)
			{
				updateRevealHighlight();
			}
			updateElapsed();
			updateParticles();
			return;
		}
		if (screenState == 2)
		{
			if (System.currentTimeMillis() - stageStart > 3000)
			{
				screenState = 3;
				if (musicOn)
				{
					SoundManager.getInstance().play(musicIds[1]);
				}
				endStage = 0;
				stageStart = System.currentTimeMillis();
				bonusSeconds = elapsedMs / 1000;
				scoreParts = new int[5];
			}
		}
		else if (screenState == 3 && endStage < 12)
		{
			// Counts the time into the score at bonusSeconds/100 + 1 per tick. For 250 s that is 3
			// per tick, so about 84 ticks, until bonusSeconds reaches zero.
			if (endStage == 3)
			{
				// Count the elapsed time into the score step by step
				scoreParts[0] = (int) (scoreParts[0] + (bonusSeconds / 100 + 1));
				bonusSeconds -= bonusSeconds / 100 + 1;
				if (bonusSeconds <= 0)
				{
					endStage++;
				}
			}
			else if (System.currentTimeMillis() - stageStart > 500 * (endStage + 1))
			{
				endStage++;
				if (endStage == 2)
				{
					// scoreParts[0] starts from zero here and then fills during step 3.
					scoreParts[0] = 0;
				}
				else if (endStage == 5)
				{
					scoreParts[1] = -(mistakes * 10);
				}
				else if (endStage == 7)
				{
					scoreParts[2] = -(hintsUsed * 50);
				}
				else if (endStage == 9)
				{
					scoreParts[3] = mistakes == 0 ? 100 : 0;
				}
				else if (endStage == 11)
				{
					scoreParts[4] = assistedMode ? (1000 * (midlet.levels[levelIndex][0] + 1) - (scoreParts[0] >> 1) + scoreParts[1] + scoreParts[2] + scoreParts[3]) / 2 : 0;
				}
			}
		}
	}

	private void updateElapsed()
	{
		// Example: 90000 ms carried over and 5000 ms since sessionStart give 95000.
		elapsedMs = System.currentTimeMillis() - sessionStart + resumeMs;
	}

	/**
	 * Marks every non-given cell as valid (state 2) or conflicting (state 3). Only when none
	 * conflict does it stop the music and open the time box.
	 */
	private void checkSolved()
	{
		boolean allFixed = true;
		for (int row = 0; row < cells.length; row++)
		{
			for (int col = 0; col < cells.length; col++)
			{
				if (cells[row][col][1] != 1)
				{
					if (!findInRow(row, col, cells[row][col][0], false, false) && !findInColumn(row, col, cells[row][col][0], false, false) && !findInBox(row, col, cells[row][col][0], false, false))
					{
						cells[row][col][1] = 2;
					}
					else
					{
						cells[row][col][1] = 3;
						allFixed = false;
					}
				}
			}
		}
		solvedPending = false;
		if (allFixed)
		{
			SoundManager.getInstance().stopAll();
			screenState = 2;
			stageStart = System.currentTimeMillis();
		}
	}

	/**
	 * Runs until running goes false. It advances animTick in 20 ms steps, calling tick for each,
	 * then repaints, waits for the paint, and sleeps 10 ms.
	 */
	public final void runGameLoop()
	{
		running = true;
		if (musicOn)
		{
			SoundManager.getInstance().play(musicIds[0]);
		}
		animTick = System.currentTimeMillis();
		timeDrift = 0;
		while (running)
		{
			long now = System.currentTimeMillis() - timeDrift;
			// A gap of more than 1500 ms opens the pause menu instead of playing on.
			if (now - animTick > 1500)
			{
				showMenu();
			}
			// Drop lag beyond 60 ms instead of catching up
			if (now - animTick > 60)
			{
				// Example: 200 ms behind adds 140 ms to timeDrift and sets now to animTick + 60,
				// so three ticks run instead of ten.
				timeDrift += now - animTick - 60;
				now -= now - animTick - 60;
			}
			while (animTick < now && running)
			{
				animTick += 20;
				tick();
			}
			requestRepaint();
			Screen.canvas.serviceRepaints();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
		// A final repaint shows the screen state that ended the loop.
		requestRepaint();
		Screen.canvas.serviceRepaints();
	}

	public final void keyPressed(int k)
	{
		// Keys are only queued here; handleKeys processes them on the next tick.
		keyQueue.press(k);
	}

	public final void keyReleased(int k)
	{
		keyQueue.release(k);
	}

	/**
	 * The remainder takes the sign of nextInt, so the result lies between -bound and bound,
	 * exclusive.
	 */
	private int randomInt(int bound)
	{
		return rng.nextInt() % bound;
	}

	/**
	 * Refills only idle particles (life 0 or less) at the centre of the selected cell, with a full
	 * life of 1280, a 5 px square.
	 */
	private void spawnParticles()
	{
		int cellX = gridLeft + cellSize * selCol + selCol + selCol / 3 * 2 + (cellSize >> 1);
		int cellY = 65 + cellSize * selRow + selRow + selRow / 3 * 2 + (cellSize >> 1);
		for (int i = 0; i < particles.length / 4; i++)
		{
			if (particles[i * 4 + 3] <= 0)
			{
				particles[i * 4 + 0] = cellX << 8;
				particles[i * 4 + 1] = cellY << 8;
				// Speed is 50 plus randomInt(100).
				particles[i * 4 + 2] = randomInt(100) + 50;
				particles[i * 4 + 3] = 256 * 5;
			}
		}
	}

	/**
	 * Moves each live particle once per tick. It also recycles a particle at the selected cell
	 * when its life runs out or it leaves the screen.
	 */
	private void updateParticles()
	{
		int cellX = gridLeft + cellSize * selCol + selCol + selCol / 3 * 2 + (cellSize >> 1);
		int cellY = 65 + cellSize * selRow + selRow + selRow / 3 * 2 + (cellSize >> 1);
		for (int i = 0; i < particles.length / 4; i++)
		{
			if (particles[i * 4 + 3] >= 0)
			{
				// Speed 100 changes the horizontal value by −(400 − 450), about 50/256 px right
				// per tick; speed 150 moves 150/256 px left.
				particles[i * 4 + 0] -= particles[i * 4 + 2] * 4 - 450;
				particles[i * 4 + 1] += particles[i * 4 + 2];
				// Speed 100 costs 12 life per tick, so a fresh particle lasts about 107 ticks.
				particles[i * 4 + 3] -= Math.abs(particles[i * 4 + 2] >> 3);
				if (particles[i * 4 + 3] >> 8 <= 0 || particles[i * 4 + 0] < 0 || particles[i * 4 + 1] > Display.screenHeight << 8)
				{
					particles[i * 4 + 0] = cellX << 8;
					particles[i * 4 + 1] = cellY << 8;
					particles[i * 4 + 3] = 5 * 256;
					if (particleLoop)
					{
						particles[i * 4 + 3] = -1;
					}
				}
			}
		}
	}

	/**
	 * Draws each live particle as a square of life/256 px with a small wobble. The wobble angle is
	 * animTick/5 + i*4 degrees: sine >> 7 gives −8..7 px horizontally and cosine >> 12 gives −1 or
	 * 0 vertically. The colour pulses over 40 steps of animTick/8.
	 */
	private void paintParticles(Graphics g)
	{
		int offx = 0;
		int offy = 0;
		for (int i = 0; i < particles.length / 4; i++)
		{
			if (particles[i * 4 + 3] > 0)
			{
				offx = (int) sinScaled((int) (animTick / 5 + i * 4)) >> 7;
				offy = (int) cosScaled((int) (animTick / 5 + i * 4)) >> 12;
				g.setColor(Util.shade(0xDED322, (int) ((animTick / 8 % 40))));
				int px = particles[i * 4 + 0] >> 8;
				int py = particles[i * 4 + 1] >> 8;
				g.fillRect(px + offx, py + offy, particles[i * 4 + 3] >> 8, particles[i * 4 + 3] >> 8);
			}
		}
	}

	// Sine and cosine for 0..90 degrees, scaled by 1000
	public static final long[] sinTable = new long[] { 0, 17, 34, 52, 69, 87, 104, 121, 139, 156, 173, 190, 207, 224, 241, 258, 275, 292, 309, 325, 342, 358, 374, 390, 406, 422, 438, 453, 469, 484, 499, 515, 529, 544, 559, 573, 587, 601, 615, 629, 642, 656, 669, 681, 694, 707, 719, 731, 743, 754, 766, 777, 788, 798, 809, 819, 829, 838, 848, 857, 866, 874, 882, 891, 898, 906, 913, 920, 927, 933, 939, 945, 951, 956, 961, 965, 970, 974, 978, 981, 984, 987, 990, 992, 994, 996, 997, 998, 999, 999, 1000 };

	/**
	 * Same layout as sinTable, for cosine.
	 */
	public static final long[] cosTable = new long[] { 1000, 999, 999, 998, 997, 996, 994, 992, 990, 987, 984, 981, 978, 974, 970, 965, 961, 956, 951, 945, 939, 933, 927, 920, 913, 906, 898, 891, 882, 874, 866, 857, 848, 838, 829, 819, 809, 798, 788, 777, 766, 754, 743, 731, 719, 707, 694, 681, 669, 656, 642, 629, 615, 601, 587, 573, 559, 544, 529, 515, 500, 484, 469, 453, 438, 422, 406, 390, 374, 358, 342, 325, 309, 292, 275, 258, 241, 224, 207, 190, 173, 156, 139, 121, 104, 87, 69, 52, 34, 17, 0 };

	/**
	 * Folds any angle into 0..90 by symmetry and looks it up. 200° folds to 20° with sign −1,
	 * giving −342.
	 */
	private static long sinScaled(int deg)
	{
		int sign = 1;
		deg = deg % 360;
		if (deg < 0)
			deg += 360;
		if (deg > 90 && deg <= 180)
		{
			deg = 180 - deg;
			sign = 1;
		}
		else if (deg > 180 && deg <= 270)
		{
			deg = deg - 180;
			sign = -1;
		}
		else if (deg > 270 && deg <= 360)
		{
			deg = 360 - deg;
			sign = -1;
		}
		return sign * sinTable[deg];
	}

	/**
	 * Folds like sinScaled with cosine signs. 120° folds to 60° with sign −1, giving −500.
	 */
	private static long cosScaled(int deg)
	{
		int sign = 1;
		deg = deg % 360;
		if (deg < 0)
			deg += 360;
		if (deg > 90 && deg <= 180)
		{
			deg = 180 - deg;
			sign = -1;
		}
		else if (deg > 180 && deg <= 270)
		{
			deg = deg - 180;
			sign = -1;
		}
		else if (deg > 270 && deg <= 360)
		{
			deg = 360 - deg;
			sign = 1;
		}
		return sign * cosTable[deg];
	}
}
