/*
 * Runs the board rules on one game screen shared by every test of the class and started once in
 * start(). Each board test begins with resetGame, and one that ends the game sets state back, so
 * tests do not see each other's board.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The board rules that play rests on, run on the started MIDlet's idle game screen.
 */
public class RulesTest
{
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Phone.start(176, 208).game;
    }

    @Test
    public void onlyAGroupOfThreeOrMoreIsKept()
    {
        game.resetGame();
        // A ball landed in (3, 0); a piece of its colour still flies just below it in (3, 1).
        Piece flying = new Piece(3 * 16, 16, 128, 1);
        Piece landed = new Piece(3 * 16, 0, 128, -1);
        landed.placed = true;
        game.activePieces = new Piece[] {landed, flying};
        game.activePieceCount = 2;
        game.grid[3][0] = 1;
        game.hitColumn = 3;
        game.hitRow = 0;
        game.collectGroup();
        // One ball alone queues no cells, leaves (3, 1) empty and keeps the flying piece's colour
        // 1.
        assertEquals(0, game.cellQueue.size());
        assertEquals(-1, game.grid[3][1]);
        assertEquals(1, flying.color);

        // With (2, 0) filled, the landed ball, its neighbour and the flying piece below make
        // three, so the piece joins the group: it is marked placed and its colour set to -1.
        game.grid[2][0] = 1;
        game.collectGroup();
        assertEquals(3, game.cellQueue.size());
        assertTrue(flying.placed);
        assertEquals(-1, flying.color);
    }

    @Test
    public void compactColumnsClosesTheGaps()
    {
        game.resetGame();
        game.grid[0][0] = 2;
        game.grid[0][2] = 3;
        game.grid[1][3] = 1;
        game.compactColumns();
        assertEquals(2, game.grid[0][0]);
        assertEquals(3, game.grid[0][1]);
        assertEquals(-1, game.grid[0][2]);
        assertEquals(1, game.grid[1][0]);
        assertEquals(-1, game.grid[1][3]);
    }

    @Test
    public void pushNewRowEndsTheGameWhenItsCheckRowIsTaken()
    {
        game.resetGame();
        // With row 13 of column 4 taken, pushNewRow sets state 5 and leaves that ball in place and
        // row 0 empty, so no row goes in.
        game.grid[4][13] = 0;
        game.pushNewRow();
        assertEquals(5, game.state);
        // State goes back to 0 so the shared game screen is not left ended for later tests.
        game.state = 0;
        assertEquals(0, game.grid[4][13]);
        assertEquals(-1, game.grid[4][0]);
    }

    @Test
    public void highScoresKeepTheBestFiveInOrder()
    {
        HighScores table = new HighScores();
        int[] scores = {300, 100, 200, 50, 40};
        for (int score : scores)
        {
            table.addScore(score, "A" + score);
        }
        // After the five inserts the lowest entry is 40, so 40 only ties and is refused while 41
        // beats it.
        assertFalse(table.isHighScore(40));
        assertTrue(table.isHighScore(41));
        table.addScore(150, "NEW");
        assertArrayEquals(new int[] {300, 200, 150, 100, 50}, table.scores);
        assertEquals("NEW", table.names[2]);
        assertEquals("A100", table.names[3]);
    }
}
