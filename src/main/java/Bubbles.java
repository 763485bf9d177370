/*
 * Runs the game as a MIDlet and routes every menu command. startApp builds the strings, the
 * GameScreen and the SaveStore, loads the saved settings into GameScreen's static flags, then
 * creates the commands, a settings form sized to the device profile, and the splash screen that
 * serves as the main menu. commandAction picks an action by comparing the pressed command's label
 * with == against the same String objects the commands were built from. setInGameCommands and
 * setMainCommands switch the splash screen's command set between a running game and the main menu.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class Bubbles extends MIDlet implements CommandListener
{
    static
    {
        System.gc();
    }

    Display display;
    GameScreen game;
    SaveStore store;
    SplashCanvas splashScreen;
    HelpScreen helpScreen;
    ChoiceGroup settingsGroup;
    Command giveUpCommand;
    Command exitCommand;
    Command newArcadeCommand;
    Command newPuzzleCommand;
    Command helpCommand;
    Command spareCommand;
    Command saveCommand;
    Command loadCommand;
    Command backCommand;
    Command resumeCommand;
    Command highScoresCommand;
    Command yesCommand;
    Command noCommand;
    Command settingsCommand;
    Command doneCommand;
    Command mainMenuCommand;
    UiStrings strings;
    Form settingsForm;

    /**
     * Writes the current settings to the record store, then clears the display and tells the
     * platform the MIDlet has finished; the unconditional flag is not consulted.
     */
    protected void destroyApp(boolean unconditional)
    {
        store.saveSettings();
        display.setCurrent(null);
        notifyDestroyed();
    }

    protected void pauseApp()
    {
    }

    protected void startApp()
    {
        try
        {
            System.gc();
            // UiStrings must be constructed first. Its constructor fills the static labels that
            // every Command below takes its label from, and those labels are null until then.
            strings = new UiStrings();
            display = Display.getDisplay(this);
            game = new GameScreen(this);
            store = new SaveStore(game);
            // loadSettings writes game.level and the static flags here, before the settings
            // choices below read those flags.
            store.loadSettings();
            exitCommand = new Command(UiStrings.exitGameLabel, Command.SCREEN, 2);
            giveUpCommand = new Command(UiStrings.giveUpLabel, Command.SCREEN, 1);
            // Both new-game labels are string literals that commandAction also compares with ==.
            // Identical literals share one interned object, so the text here and the text there
            // must stay exactly the same, character for character.
            newArcadeCommand = new Command("New Arcad Game", Command.SCREEN, 0);
            newPuzzleCommand = new Command("New Puzzle Game", Command.SCREEN, 0);
            mainMenuCommand = new Command(UiStrings.mainMenuLabel, Command.SCREEN, 1);
            saveCommand = new Command(UiStrings.saveLabel, Command.SCREEN, 0);
            loadCommand = new Command(UiStrings.loadLabel, Command.SCREEN, 2);
            backCommand = new Command(UiStrings.backLabel, Command.BACK, 1);
            resumeCommand = new Command(UiStrings.resumeGameLabel, Command.SCREEN, 0);
            helpCommand = new Command(UiStrings.helpLabel, Command.BACK, 1);
            highScoresCommand = new Command(UiStrings.highScoresLabel, Command.SCREEN, 3);
            doneCommand = new Command(UiStrings.doneLabel, Command.SCREEN, 1);
            yesCommand = new Command(UiStrings.yesLabel, Command.SCREEN, 1);
            noCommand = new Command(UiStrings.noLabel, Command.BACK, 1);
            settingsCommand = new Command(UiStrings.settingsLabel, Command.SCREEN, 2);
            helpScreen = new HelpScreen(this);
            settingsForm = new Form("");
            settingsForm.addCommand(backCommand);
            settingsForm.setCommandListener(this);
            // The number and order of choices depend on the profile: profiles 2 and 4 get three,
            // profile 1 gets two, and any other profile gets one. The Back branch of commandAction
            // reads the indices back using the same profile test, so both places must change
            // together.
            if ((GameScreen.deviceProfile == 2) ||
                    (GameScreen.deviceProfile == 4))
            {
                // show 3 options (fast animation, sounds on, and vibrator on).
                String[] strArray =
                {
                    UiStrings.fastAnimationLabel, UiStrings.soundsOnLabel,
                    UiStrings.vibratorOnLabel
                };
                settingsGroup = new ChoiceGroup(UiStrings.settingsLabel, ChoiceGroup.MULTIPLE, strArray, null);
                // Each box starts out matching its flag as loaded from the record store.
                settingsGroup.setSelectedIndex(0, GameScreen.fastDevice);
                settingsGroup.setSelectedIndex(1, GameScreen.soundEnabled);
                settingsGroup.setSelectedIndex(2, GameScreen.highFrameRate);
            }
            else
            {
                if (GameScreen.deviceProfile == 1)
                {
                    // show 2 options (fast animation, sounds on).
                    String[] strArray =
                    {
                        UiStrings.fastAnimationLabel, UiStrings.soundsOnLabel
                    };
                    settingsGroup = new ChoiceGroup(UiStrings.settingsLabel, ChoiceGroup.MULTIPLE, strArray, null);
                    settingsGroup.setSelectedIndex(0, GameScreen.fastDevice);
                    settingsGroup.setSelectedIndex(1, GameScreen.soundEnabled);
                }
                else
                {
                    // show 1 options (fast animation)
                    String[] strArray =
                    {
                        UiStrings.fastAnimationLabel
                    };
                    settingsGroup = new ChoiceGroup(UiStrings.settingsLabel, ChoiceGroup.MULTIPLE, strArray, null);
                    settingsGroup.setSelectedIndex(0, GameScreen.fastDevice);
                }
            }
            settingsForm.append(settingsGroup);
            game.init();
            splashScreen = null;
            System.gc();
            splashScreen = new SplashCanvas("/splash.png");
            splashScreen.addCommand(newArcadeCommand);
            splashScreen.addCommand(newPuzzleCommand);
            if (GameScreen.deviceProfile != 1)
            {
                splashScreen.addCommand(exitCommand);
            }
            splashScreen.addCommand(helpCommand);
            splashScreen.addCommand(settingsCommand);
            // offer loading only when a saved game exists
            if (!store.isGridAbsent())
            {
                splashScreen.addCommand(loadCommand);
            }

            splashScreen.setCommandListener(this);
            splashScreen.addCommand(highScoresCommand);
            display.setCurrent(splashScreen);
        }
        catch (Exception e)
        {
        }
    }

    public void commandAction(Command c, Displayable s)
    {
        try
        {
            String label = c.getLabel();
            // An Ok command shows the help screen.
            if (label == UiStrings.okLabel)
            {
                display.setCurrent(helpScreen);
            }
            else if (label == UiStrings.backLabel)
            {
                // Back leaves the settings form. The ticked boxes are copied into GameScreen's
                // flags in the same index order built in startApp, saved at once, and then the
                // splash screen is shown again.
                if ((GameScreen.deviceProfile == 2) ||
                        (GameScreen.deviceProfile == 4))
                {
                    GameScreen.fastDevice = settingsGroup.isSelected(0);
                    GameScreen.soundEnabled = settingsGroup.isSelected(1);
                    GameScreen.highFrameRate = settingsGroup.isSelected(2);
                }
                else
                {
                    if (GameScreen.deviceProfile == 1)
                    {
                        // 2 options (fast animation, sounds on).
                        GameScreen.fastDevice = settingsGroup.isSelected(0);
                        GameScreen.soundEnabled = settingsGroup.isSelected(1);
                    }
                    else
                    {
                        // 1 option (fast animation)
                        GameScreen.fastDevice = settingsGroup.isSelected(0);
                    }
                }
                store.saveSettings();
                display.setCurrent(splashScreen);
            }
            else if (label == UiStrings.screenSaverLabel)
            {
                // Unlike the two new-game branches, this branch leaves the splash screen's
                // commands as they are.
                game.resetGame();
                game.roundOver = true;
                game.autoPlay = true;
                game.state = GameScreen.STATE_NEXT_LEVEL;
                game.spareOffset = -1;
                display.setCurrent(game);
            }
            else if (label == UiStrings.yesLabel)
            {
                // In this class Yes is offered only by the exit warning, so pressing it ends the
                // MIDlet.
                destroyApp(false);
            }
            else if (label == UiStrings.noLabel)
            {
                // No closes the exit warning and returns to the main menu.
                display.setCurrent(splashScreen);
            }
            else if (label == UiStrings.exitGameLabel)
            {
                // Exit asks first. A new warning form is built on each press, and its No and Yes
                // commands come back to this same method.
                Form warningDialog = new Form(UiStrings.warningTitle);
                warningDialog.append(new StringItem("", UiStrings.exitWarning));
                warningDialog.addCommand(noCommand);
                warningDialog.addCommand(yesCommand);
                warningDialog.setCommandListener(this);
                display.setCurrent(warningDialog);
            }
            else if (label == UiStrings.mainMenuLabel)
            {

                display.setCurrent(splashScreen);
            }
            else if (label == "New Arcad Game")
            {
                game.roundOver = false;

                // Arcade mode uses phase 1 starting at level 1, and the puzzle branch below uses
                // phase 0 and level 0. Both switch the splash menu to its in-game commands before
                // the game is shown.
                GameScreen.phase = 1;
                game.level = 1;
                game.resetGame();
                setInGameCommands();
                game.state = GameScreen.STATE_NEXT_LEVEL;
                display.setCurrent(game);
            }
            else if (label == "New Puzzle Game")
            {
                game.roundOver = false;
                GameScreen.phase = 0;
                game.level = 0;
                game.resetGame();
                setInGameCommands();
                game.state = GameScreen.STATE_NEXT_LEVEL;
                display.setCurrent(game);
            }
            else if (label == UiStrings.giveUpLabel)
            {
                // Give up restores the main-menu commands, which also checks again for a saved
                // game, and then puts the game in its idle state.
                setMainCommands();
                game.state = GameScreen.STATE_IDLE;
                display.setCurrent(splashScreen);
            }
            else if (label == UiStrings.settingsLabel)
            {
                display.setCurrent(settingsForm);
            }
            else if (label == UiStrings.helpLabel)
            {
                display.setCurrent(helpScreen);
            }
            else if (label == UiStrings.saveLabel)
            {
                // The save uses GameScreen's static grid size, the same dimensions loadGrid reads
                // with. Whichever alert is shown, dismissing it returns to the screen that was
                // current, here the splash menu.
                if (!store.saveGrid(GameScreen.gridColumns, GameScreen.gridRows, game.grid))
                {
                    Alert myAlert = new Alert(UiStrings.errorTitle, UiStrings.saveErrorText,
                                              null, AlertType.ERROR);
                    display.setCurrent(myAlert);
                }
                else
                {
                    Alert myAlert = new Alert(UiStrings.saveLabel, UiStrings.gameSavedMessage,
                                              null, AlertType.CONFIRMATION);
                    display.setCurrent(myAlert);
                }
            }
            else if (label == UiStrings.loadLabel)
            {
                // This first loadGrid call checks that a saved game exists and can be read. If it
                // fails, only the error alert is shown.
                if (!store.loadGrid(game.grid))
                {
                    Alert myAlert = new Alert(UiStrings.errorTitle, UiStrings.loadErrorText,
                                              null, AlertType.ERROR);
                    display.setCurrent(myAlert);
                }
                else
                {
                    // the reset clears the grid, so the saved game is read again afterwards
                    setInGameCommands();
                    game.resetGame();
                    store.loadGrid(game.grid);
                    // A loaded game resumes in STATE_RESTART_LEVEL, which keeps the loaded board,
                    // rather than in the new-game STATE_NEXT_LEVEL.
                    game.state = GameScreen.STATE_RESTART_LEVEL;
                    display.setCurrent(game);
                }
            }
            else if (label == UiStrings.resumeGameLabel)
            {
                display.setCurrent(game);
            }
            else if ((label == UiStrings.highScoresLabel) || (label == UiStrings.doneLabel))
            {
                // High Scores and Done share one path: garbage collection is requested, the game's
                // submitScore runs, and then the game screen is shown.
                System.gc();
                game.submitScore();
                display.setCurrent(game);

            }
        }
        catch (Exception e)
        {
        }
    }

    public void showSplash()
    {
        display.setCurrent(splashScreen);
    }

    /**
     * Turns the splash screen into the menu of a running game: Save, Give up and Resume replace
     * the new-game, Load and High Scores commands. In MIDP, adding a command that is already
     * present has no effect, so repeated calls do no harm.
     */
    public void setInGameCommands()
    {
        splashScreen.addCommand(saveCommand);
        splashScreen.addCommand(giveUpCommand);
        splashScreen.addCommand(resumeCommand);
        splashScreen.removeCommand(newArcadeCommand);

        splashScreen.removeCommand(newPuzzleCommand);
        splashScreen.removeCommand(loadCommand);

        splashScreen.removeCommand(highScoresCommand);
    }

    /**
     * Reverses setInGameCommands. Load is added back only when the Grid store holds a record, so a
     * game saved during play becomes loadable from the main menu.
     */
    public void setMainCommands()
    {
        splashScreen.removeCommand(saveCommand);
        splashScreen.addCommand(newArcadeCommand);
        splashScreen.addCommand(newPuzzleCommand);
        splashScreen.removeCommand(giveUpCommand);
        if (!store.isGridAbsent())
        {
            splashScreen.addCommand(loadCommand);
        }
        splashScreen.removeCommand(resumeCommand);
        splashScreen.addCommand(highScoresCommand);
    }
}
