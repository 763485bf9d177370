/*
 * Blocks the first piece's spawn cell in a puzzle game, launches it with '2', and expects the game
 * to end on the main menu, with the game screen still current and its state back at 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class GameOverTest
{
    @Test
    public void aBlockedSpawnEndsTheGameWithTheMainMenu() throws Exception
    {
        Bubbles midlet = Phone.start(176, 208);
        GameScreen game = midlet.game;
        midlet.commandAction(midlet.newPuzzleCommand, midlet.splashScreen);
        Phone.await("the puzzle board", () -> game.state == 1);
        // The first piece starts in column 5 of row 12.
        game.grid[5][12] = 0;
        game.keyPressed('2');
        // Only the main menu offers New Arcad Game, and only the in-game menu offers Give up, so
        // these two checks tell the menus apart.
        Phone.await("the main menu", () -> Phone.labels(midlet.splashScreen).contains("New Arcad Game"));
        assertFalse(Phone.labels(midlet.splashScreen).contains("Give up"));
        assertSame(game, midlet.display.getCurrent());
        assertEquals(0, game.state);
    }
}
