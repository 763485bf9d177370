import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

public class ArcadeTest
{
    @Test
    public void piecesLaunchByThemselvesAndAClearedBoardStartsTheNextLevel() throws Exception
    {
        Bubbles midlet = Phone.start(176, 208);
        GameScreen game = midlet.game;
        midlet.commandAction(midlet.newArcadeCommand, midlet.splashScreen);
        Phone.await("the pieces to launch without a key", () -> game.state == 2);
        assertNotNull(game.activePieces);
        assertEquals(1, game.level);
        for (int col = 0; col < GameScreen.gridColumns; col++)
        {
            // Level 1 starts with three rows of balls.
            assertNotEquals(-1, game.grid[col][2]);
            assertEquals(-1, game.grid[col][3]);
        }

        // While paused, the board is set to two balls of the pieces' colour over their columns
        // 6 and 7, so the first landing makes a group of four that clears the board.
        game.keyPressed('0');
        Phone.await("the pause", () -> game.state == 0);
        Phone.clearBoard(game);
        game.activePieces[0].color = 2;
        game.activePieces[1].color = 2;
        game.grid[6][0] = 2;
        game.grid[7][0] = 2;
        game.keyPressed('0');

        // A pause pressed during the 3-second "Completed" dialog holds once the dialog ends, and
        // the resume goes on to level 2 and no further.
        Phone.await("the level dialog", () -> game.state == 9);
        game.keyPressed('0');
        Phone.await("the pause after the dialog", () -> game.state == 0 && game.paused);
        game.keyPressed('0');
        Phone.await("the next level", () -> game.level == 2 && game.state == 2);
        assertEquals(2, game.level);
        assertEquals(4 * (4 + 1), game.score);
        assertNotEquals(-1, game.grid[0][3]);
        // The level reached is recorded in byte 0 of the settings record.
        assertEquals(2, RecordStore.openRecordStore("Bubbles", false).getRecord(1)[0]);
    }
}
