/*
 * Each test starts the MIDlet through Phone.start and waits on the display as a player would. The
 * screen size decides the menu: at 176 by 208 the profile is 1 and Exit Game is missing, while at
 * 176 by 220 it is offered.
 */
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The splash menu and the screens it leads to, without a game running.
 */
public class MenuTest
{
    @Test
    public void startShowsTheSplashWithTheMainMenu() throws Exception
    {
        Bubbles midlet = Phone.start(176, 208);
        assertEquals(1, GameScreen.deviceProfile);
        assertNotNull(midlet.splashScreen.image);
        // Profile 1 has no Exit Game, and Load waits for a saved game.
        assertEquals(Arrays.asList("New Arcad Game", "New Puzzle Game", "Help. .", "Settings. .", "High Scores"),
                     Phone.labels(midlet.splashScreen));
    }

    @Test
    public void settingsAreStoredOnBackAndReadByANewLoad() throws Exception
    {
        Bubbles midlet = Phone.start(176, 208);
        midlet.commandAction(midlet.settingsCommand, midlet.splashScreen);
        Phone.await("the settings form", () -> midlet.display.getCurrent() == midlet.settingsForm);
        ChoiceGroup group = midlet.settingsGroup;
        assertEquals(2, group.size());
        assertEquals("Fast Animation", group.getString(0));
        assertEquals("Sounds On", group.getString(1));

        // Only Sounds On is cleared; Fast Animation keeps its selected state, which the reload
        // below expects to read back as fastDevice true.
        group.setSelectedIndex(1, false);
        midlet.commandAction(midlet.backCommand, midlet.settingsForm);
        Phone.await("the splash", () -> midlet.display.getCurrent() == midlet.splashScreen);
        // Both statics are set opposite to what was stored, so the asserts pass only if
        // loadSettings overwrites each of them.
        GameScreen.soundEnabled = true;
        GameScreen.fastDevice = false;
        // A new SaveStore on the same game reads the settings record back into GameScreen's static
        // flags.
        new SaveStore(midlet.game).loadSettings();
        assertFalse(GameScreen.soundEnabled);
        assertTrue(GameScreen.fastDevice);
    }

    @Test
    public void exitWarnsThenNoReturnsAndYesEndsTheMidlet() throws Exception
    {
        // The taller screen is used because the 208-pixel one shows no Exit Game command.
        Bubbles midlet = Phone.start(176, 220);
        assertTrue(Phone.labels(midlet.splashScreen).contains("Exit Game"));
        midlet.commandAction(midlet.exitCommand, midlet.splashScreen);
        Phone.await("the warning", () -> "Warning!".equals(midlet.display.getCurrent().getTitle()));
        Displayable warning = midlet.display.getCurrent();
        assertEquals(Arrays.asList("No", "Yes"), Phone.labels(warning));

        midlet.commandAction(midlet.noCommand, warning);
        Phone.await("the splash", () -> midlet.display.getCurrent() == midlet.splashScreen);
        midlet.commandAction(midlet.exitCommand, midlet.splashScreen);
        // The second warning is awaited only as any screen other than the splash, as its title was
        // already checked the first time.
        Phone.await("the warning", () -> midlet.display.getCurrent() != midlet.splashScreen);
        midlet.commandAction(midlet.yesCommand, midlet.display.getCurrent());
        // After Yes the emulator no longer reports this MIDlet as current, which is how the test
        // sees that it ended.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void helpShowsEachTopicAndReturnsToTheSplash() throws Exception
    {
        Bubbles midlet = Phone.start(176, 208);
        HelpScreen help = midlet.helpScreen;
        midlet.commandAction(midlet.helpCommand, midlet.splashScreen);
        Phone.await("the help list", () -> midlet.display.getCurrent() == help);
        assertEquals(4, help.size());
        String[] texts = {UiStrings.helpText, UiStrings.aboutText, UiStrings.scoreText, UiStrings.keyGuideText};
        for (int topic = 0; topic < 4; topic++)
        {
            // Selecting with true picks the topic that selectCommand then opens, in the order of
            // UiStrings.helpTopics.
            help.setSelectedIndex(topic, true);
            help.commandAction(help.selectCommand, help);
            Phone.await("the topic", () -> midlet.display.getCurrent() instanceof Form);
            Form text = (Form) midlet.display.getCurrent();
            assertEquals(help.getString(topic), text.getTitle());
            assertEquals(texts[topic], ((StringItem) text.get(0)).getText());

            // The topic form carries only the Ok command, so it is the first one; sending it
            // through the MIDlet brings the help list back.
            Command ok = (Command) Phone.commands(text).get(0);
            midlet.commandAction(ok, text);
            Phone.await("the help list", () -> midlet.display.getCurrent() == help);
        }
        assertTrue(Phone.labels(help).contains("Main Menu"));
        // Main Menu goes from HelpScreen.commandAction on to the MIDlet, which shows the splash.
        help.commandAction(midlet.mainMenuCommand, help);
        Phone.await("the splash", () -> midlet.display.getCurrent() == midlet.splashScreen);
    }
}
