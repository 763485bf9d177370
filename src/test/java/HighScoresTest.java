/*
 * Checks the high-score table from both ends: the High Scores command shows it on the game screen
 * by sliding it in, and a score past the demo limit ends a puzzle game, asks for a name of up to
 * three letters and keeps it. The last part restarts the MIDlet, so the name must survive into a
 * new game screen's table.
 */
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HighScoresTest
{
    @Test
    public void highScoresOnTheMainMenuSlidesTheTableIn() throws Exception
    {
        Bubbles midlet = Phone.start(176, 208);
        GameScreen game = midlet.game;
        midlet.commandAction(midlet.highScoresCommand, midlet.splashScreen);
        Phone.await("the game screen", () -> midlet.display.getCurrent() == game);
        assertEquals(5, game.highScores.names.length);
        assertEquals(18, game.state);
        // The slide starts at 208, the screen height given to Phone.start, and counts down to 0
        // before the game goes idle.
        assertEquals(208, game.highScoreSlideY);
        Phone.await("the table to slide in and the game to go idle", () -> game.highScoreSlideY <= 0 && game.state == 0);
    }

    @Test
    public void aQualifyingScoreTakesANameThatStaysInTheTable() throws Exception
    {
        Bubbles midlet = Phone.start(176, 208);
        GameScreen game = midlet.game;
        midlet.commandAction(midlet.newPuzzleCommand, midlet.splashScreen);
        Phone.await("the puzzle board", () -> game.state == 1);
        // Past the demo's limit of 500 points the game ends.
        game.score = 510;
        Phone.await("the name form", () -> midlet.display.getCurrent() == game.highScoreForm);
        TextField name = (TextField) game.highScoreForm.get(0);
        assertEquals(3, name.getMaxSize());
        assertTrue(Phone.labels(game.highScoreForm).contains("Done"));

        name.setString("ABC");
        midlet.commandAction(midlet.doneCommand, game.highScoreForm);
        Phone.await("the table", () -> midlet.display.getCurrent() == game);
        assertEquals("ABC", game.highScores.names[0]);
        assertEquals(510, game.highScores.scores[0]);

        // Choosing High Scores afterwards shows the table without adding the score again.
        midlet.commandAction(midlet.highScoresCommand, midlet.splashScreen);
        // Had 510 been added a second time it would also fill slot 1, so 0 there shows the table
        // was only shown.
        assertEquals(0, game.highScores.scores[1]);

        // Calling startApp again puts a new GameScreen in midlet.game, so the table checked next
        // belongs to a different HighScores object than the one that took the name.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertFalse(midlet.game == game);
        midlet.commandAction(midlet.highScoresCommand, midlet.splashScreen);
        assertEquals("ABC", midlet.game.highScores.names[0]);
        assertEquals(0, midlet.game.highScores.scores[1]);
    }
}
