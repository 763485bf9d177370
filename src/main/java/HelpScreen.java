import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * The list of help topics. Select shows the chosen topic's text with an Ok command, which
 * Bubbles.commandAction routes back to this list; every other command goes to the MIDlet.
 */
public class HelpScreen extends List implements CommandListener
{
    Bubbles midlet;
    Command selectCommand;
    Command okCommand;

    public HelpScreen(Bubbles midlet)
    {
        super(UiStrings.helpLabel, List.IMPLICIT, UiStrings.helpTopics, null);
        this.midlet = midlet;
        selectCommand = new Command(UiStrings.selectLabel, Command.ITEM, 1);
        // The label must be the okLabel object itself, as commandAction matches by reference.
        okCommand = new Command(UiStrings.okLabel, Command.OK, 1);
        setSelectCommand(selectCommand);
        addCommand(midlet.mainMenuCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s)
    {
        if (c == selectCommand)
        {
            // Same order as UiStrings.helpTopics: Objective, About, Scoring, Key Guide.
            String[] texts =
            {
                UiStrings.helpText, UiStrings.aboutText, UiStrings.scoreText,
                UiStrings.keyGuideText
            };
            int topic = getSelectedIndex();
            Form textScreen = new Form(UiStrings.helpTopics[topic]);
            textScreen.append(new StringItem(null, texts[topic]));
            textScreen.addCommand(okCommand);
            textScreen.setCommandListener(midlet);
            midlet.display.setCurrent(textScreen);
        }
        else
        {
            midlet.commandAction(c, s);
        }
    }
}
