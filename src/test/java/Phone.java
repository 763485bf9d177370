/*
 * start boots the MIDlet and returns once the splash is current; await polls a condition, hold
 * wraps a key press and release around an await, and labels and commands read a screen's command
 * list through reflection. Any await fails the test after 30 seconds.
 */
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the Bubbles MIDlet in MicroEmulator's headless host inside the test JVM, and waits on
 * what it shows as a player would.
 */
class Phone
{
    static Bubbles start(int width, int height) throws Exception
    {
        // The arguments ask for records kept in memory, classes from the system class loader and a
        // device resized to width by height before the Bubbles MIDlet is started.
        Headless.main(new String[]
        {
            "--rms", "memory", "--appclassloader", "system", "--resizableDevice",
            String.valueOf(width), String.valueOf(height), "Bubbles"
        });
        Bubbles midlet = (Bubbles) MIDletBridge.getCurrentMIDlet();
        await("the splash", () -> midlet.display.getCurrent() == midlet.splashScreen);
        return midlet;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException
    {
        // The deadline is fixed before the first check; the condition is polled every 10 ms and
        // the assert fails, naming what was awaited, once time runs out.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Holds a key down until the game has acted on it.
     */
    static void hold(GameScreen game, int key, String what, BooleanSupplier done) throws InterruptedException
    {
        game.keyPressed(key);
        await(what, done);
        // The release comes only after done holds, so the game sees the key down for the whole
        // wait.
        game.keyReleased(key);
    }

    static void clearBoard(GameScreen game)
    {
        for (byte[] column : game.grid)
        {
            Arrays.fill(column, (byte) -1);
        }
    }

    static List<String> labels(Displayable screen)
    {
        List<String> labels = new ArrayList<>();
        for (Object command : commands(screen))
        {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    static Vector<?> commands(Displayable screen)
    {
        try
        {
            // Displayable's getCommands is not public, so it is read through reflection; any
            // reflective failure becomes an IllegalStateException.
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            return (Vector<?>) getCommands.invoke(screen);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
