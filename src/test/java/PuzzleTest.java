import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class PuzzleTest
{
    @Test
    public void piecesWaitForAKeyAndTwoTurnsWithoutAMatchPushARow() throws Exception
    {
        Bubbles midlet = Phone.start(176, 208);
        GameScreen game = midlet.game;
        midlet.commandAction(midlet.newPuzzleCommand, midlet.splashScreen);
        Phone.await("the puzzle board", () -> game.level == 1 && game.state == 1);
        Thread.sleep(500);
        assertEquals(1, game.state);
        assertNull(game.activePieces);

        Phone.clearBoard(game);
        // Two turns whose balls land in columns 6 and 7 beside balls of the other colour.
        for (int turn = 0; turn < 2; turn++)
        {
            game.nextPieces[0].color = turn;
            game.nextPieces[1].color = 1 - turn;
            Phone.hold(game, '2', "the launch", () -> game.state == 2);
            Phone.await("the turn's end", () -> game.state == 1 && game.activePieces == null);
        }
        assertEquals(0, game.score);
        // The row pushed in moves the landed balls one row down and fills the top row.
        assertEquals(0, game.grid[6][1]);
        assertEquals(1, game.grid[7][1]);
        assertEquals(1, game.grid[6][2]);
        assertEquals(0, game.grid[7][2]);
        for (int col = 0; col < 10; col++)
        {
            assertNotEquals(-1, game.grid[col][0]);
        }
    }
}
