/*
 * Drives a puzzle game by key presses: 5 swaps the two waiting colours, 4 launches the pair to the
 * left, the right key moves it, 8 rotates it, 0 pauses and resumes, the left soft key opens the
 * in-game menu and the up key speeds the pieces up. Each key is held through Phone.hold until the
 * game shows it has acted.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KeysTest
{
    @Test
    public void keysMoveDropCycleRotatePauseAndOpenTheMenu() throws Exception
    {
        Bubbles midlet = Phone.start(176, 208);
        GameScreen game = midlet.game;
        midlet.commandAction(midlet.newPuzzleCommand, midlet.splashScreen);
        Phone.await("the puzzle board", () -> game.level == 1 && game.state == 1);

        game.nextPieces[0].color = 0;
        game.nextPieces[1].color = 1;
        Phone.hold(game, '5', "the colours to cycle", () -> game.nextPieces[0].color == 1);
        assertEquals(0, game.nextPieces[1].color);

        Phone.hold(game, '4', "a launch to the left", () -> game.state == 2 && game.activePieces[0].x < 80);
        Phone.hold(game, game.getKeyCode(Canvas.RIGHT), "a move right", () -> game.activePieces[0].x > 90);
        Piece first = game.activePieces[0];
        Piece second = game.activePieces[1];
        // Before rotation the pair lies side by side, 16 pixels apart; after it the first piece
        // sits in the second's column, 16 pixels above it.
        assertEquals(first.x + 16, second.x);
        Phone.hold(game, '8', "the rotation", () -> game.rotationPhase == 1);
        assertEquals(second.x, first.x);
        assertEquals(second.y - 16, first.y);

        game.keyPressed('0');
        Phone.await("the pause", () -> game.state == 0 && game.paused);
        int y = first.y;
        // Two hundred milliseconds with y unchanged show the pause holds the rising pieces; after
        // resuming, y must shrink again.
        Thread.sleep(200);
        assertEquals(y, first.y);
        game.keyPressed('0');
        Phone.await("the game to go on", () -> first.y < y);

        game.keyPressed(GameScreen.KEY_SOFT_LEFT);
        Phone.await("the in-game menu", () -> midlet.display.getCurrent() == midlet.splashScreen);
        assertTrue(Phone.labels(midlet.splashScreen).containsAll(Arrays.asList("Save", "Give up", "Resume Game")));
        assertFalse(Phone.labels(midlet.splashScreen).contains("New Arcad Game"));
        midlet.commandAction(midlet.resumeCommand, midlet.splashScreen);
        Phone.await("the game", () -> midlet.display.getCurrent() == game);

        Phone.hold(game, game.getKeyCode(Canvas.UP), "the fast drop", () -> first.speed == 5 * game.stepSize);
    }
}
