/*
 * Checks the twenty bundled puzzles: each has exactly one solution, equal to the stored one, and
 * each gives fewer digits than the fewest of every earlier group of four levels. A backtracking
 * solver counts solutions, stopping at two.
 */
package z.playw.sudoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.game.ResourceLoader;

public class PuzzleTest {
    @Test
    public void eachPuzzleHasOneSolutionAndHarderOnesGiveFewerDigits() {
        int fewestBefore = 82, fewest = 82;
        for (int level = 0; level < 20; level++) {
            if (level % 4 == 0) {
                // At levels 0, 4, 8, 12 and 16 the minimum so far becomes the bar; the start value
                // of 82 lets the first group pass with any count.
                fewestBefore = fewest;
            }
            byte[] data = ResourceLoader.getInstance().getBytes(level + ".dat");
            int[] grid = new int[81], solution = new int[81], found = new int[81];
            int givens = 0;
            for (int i = 0; i < 81; i++) {
                solution[i] = data[i] & 0x7F;
                // A negative byte has its top bit set, marking a given; the low seven bits hold
                // the digit.
                if (data[i] < 0) {
                    grid[i] = solution[i];
                    givens++;
                }
            }
            assertEquals(1, solve(grid, found));
            assertArrayEquals(solution, found);
            assertTrue(givens < fewestBefore);
            fewest = Math.min(fewest, givens);
        }
    }

    /** Counts the solutions up to two and keeps the first in found. */
    private static int solve(int[] grid, int[] found) {
        int open = 0;
        while (open < 81 && grid[open] != 0) {
            open++;
        }
        if (open == 81) {
            System.arraycopy(grid, 0, found, 0, 81);
            return 1;
        }
        int count = 0;
        for (int digit = 1; digit <= 9 && count < 2; digit++) {
            if (fits(grid, open, digit)) {
                grid[open] = digit;
                // Only the first solution lands in found, and the cell is reset afterwards so grid
                // is unchanged on return.
                count += solve(grid, count == 0 ? found : new int[81]);
                grid[open] = 0;
            }
        }
        return count;
    }

    private static boolean fits(int[] grid, int at, int digit) {
        // Box is the box's top-left index: at 40, row 4 and column 4 give 27 + 3 = 30.
        int row = at / 9, col = at % 9, box = row / 3 * 27 + col / 3 * 3;
        for (int i = 0; i < 9; i++) {
            if (grid[row * 9 + i] == digit || grid[i * 9 + col] == digit || grid[box + i / 3 * 9 + i % 3] == digit) {
                return false;
            }
        }
        return true;
    }
}
