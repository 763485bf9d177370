/*
 * Saves an arcade game from the in-game menu, gives it up, and loads it again through the Load
 * command the main menu now offers, expecting score, level and board back and play to go on.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SaveLoadTest
{
    @Test
    public void saveGiveUpAndLoadBringTheGameBack() throws Exception
    {
        Bubbles midlet = Phone.start(176, 208);
        GameScreen game = midlet.game;
        midlet.commandAction(midlet.newArcadeCommand, midlet.splashScreen);
        Phone.await("the arcade game", () -> game.state == 2);
        game.keyPressed(GameScreen.KEY_SOFT_LEFT);
        Phone.await("the in-game menu", () -> midlet.display.getCurrent() == midlet.splashScreen);
        // The score is set while the menu is up, so the reload can be checked against a known
        // value.
        game.score = 123;
        byte[][] board = new byte[GameScreen.gridColumns][];
        for (int col = 0; col < board.length; col++)
        {
            // Copies of each column's first gridRows cells are taken before saving, because the
            // same grid arrays are compared after loading.
            board[col] = Arrays.copyOf(game.grid[col], GameScreen.gridRows);
        }

        midlet.commandAction(midlet.saveCommand, midlet.splashScreen);
        Phone.await("the saved alert", () -> midlet.display.getCurrent() instanceof Alert);
        assertEquals("Your game was saved!\n", ((Alert) midlet.display.getCurrent()).getString());

        midlet.commandAction(midlet.giveUpCommand, midlet.splashScreen);
        Phone.await("the splash", () -> midlet.display.getCurrent() == midlet.splashScreen);
        assertEquals(Arrays.asList("New Arcad Game", "New Puzzle Game", "Help. .", "Settings. .", "Load", "High Scores"),
                     Phone.labels(midlet.splashScreen));

        midlet.commandAction(midlet.loadCommand, midlet.splashScreen);
        Phone.await("the loaded game", () -> midlet.display.getCurrent() == game);
        assertEquals(123, game.score);
        assertEquals(1, game.level);
        for (int col = 0; col < board.length; col++)
        {
            assertArrayEquals(board[col], Arrays.copyOf(game.grid[col], GameScreen.gridRows));
        }
        // After loading, the game returns to state 2 by itself, as it does after a new arcade
        // start.
        Phone.await("play to go on", () -> game.state == 2);
    }
}
