/**
 * Holds the user-visible texts as static fields that the constructor fills, along with the help,
 * scoring, key guide and about texts. Bubbles creates one instance before building its commands,
 * since the labels are null until then. It later matches commands by comparing labels with ==
 * against these same String objects. Because the labels are literals, a second construction
 * assigns the same interned objects, so those matches keep working.
 */
public class UiStrings
{
    /**
     * Label of an Ok command; Bubbles shows its help screen when a command with this label is
     * pressed.
     */
    public static String okLabel;
    public static String newGameLabel;
    public static String exitGameLabel;
    public static String resumeGameLabel;
    public static String doneLabel;
    public static String giveUpLabel;
    public static String highScoresLabel;
    public static String helpLabel;
    public static String settingsLabel;
    public static String backLabel;
    public static String selectLabel;
    public static String mainMenuLabel;
    public static String yesLabel;
    public static String noLabel;
    public static String fastAnimationLabel;
    public static String professionalLabel;
    public static String soundsOnLabel;
    public static String vibratorOnLabel;
    public static String warningTitle;
    public static String exitWarning;
    public static String loadLabel;
    public static String saveLabel;
    public static String screenSaverLabel;
    public static String errorTitle;
    public static String saveErrorText;
    public static String gameSavedText;
    public static String gameSavedMessage;
    public static String saveErrorMessage;
    public static String noSavedGameText;
    public static String loadErrorText;
    public static String mode123Label;
    public static String mode444Label;
    public static String mode526Label;
    public static String mode713Label;
    public static String extraLabel;
    public static String scoringLabel;
    public static String objectiveLabel;
    public static String aboutLabel;
    public static String keyGuideLabel;
    public static String namePrompt;
    public static String newScoreLabel;
    public static String newHighScoreTitle;
    /**
     * Four help topic titles, filled by the constructor in the order Objective, About, Scoring,
     * Key Guide.
     */
    public static String[] helpTopics =new String[4];
    public static final int MODE_NONE = 0;
    public static final int MODE_ARCADE = 1;
    public static final int MODE_PUZZLE = 2;
    public static final int MODE_SETTINGS = 3;
    public static String helpText;
    public static String scoreText;
    public static String keyGuideText;
    /**
     * appName is the only instance field in this class; it is assigned the same text before each
     * about text is built.
     */
    public String appName;
    /**
     * Both about texts embed VERSION and BUILD, so changing either constant updates both texts.
     */
    public static final String VERSION = "1.6";
    public static final String BUILD = "0";
    public static String aboutText;
    public static String[] menuLabels;
    public static String aboutTextAlt;

    public UiStrings()
    {
        // The key list at the end of helpText is the same text as keyGuideText, so a change to the
        // keys must be made in both places.
        helpText="To access the MENU at any time press the Left soft key.\n" +
            "In this game you have some flying bubbles, grouped in one piece. The piece can contain either 2, 3 or 4 bubbles according to the level.Your goal is to clear the screen from bubbles, so to pass to the next level. The bubbles explode when three or more come close to each other. Only flying bubbles can commence a reaction.\n" +
            "So in order to make reactions, you have to land bubbles on similar ones or nearby similar ones. The new generated bubbles are only from the bubbles left on the screen. So in time the number of different bubbles should decrease.There are two modes for this game: Arcad mode and Puzzle mode.\n"+
            "Arcad Mode:\n Whenever you land the bubbles a new set of bubbles will appear automatically at the bottom of the screen and starts moving automatically.\n" +
            "Puzzle Mode:\n Whenever you land the bubbles a new set of bubbles will appear, but this time the bubbles are fixed and will not start moving until you move them."+
            " Press '4' or 'Left': Move the piece to the left.\n Press '6' or 'Right': Move the piece to the right.\n Press '2' or 'Up': Fast drop.\n "+
            "Press '5' Or 'Fire': flip bubbles in the piece.\n Press '8' Or 'Down': rotate piece.\n (0) Pause/resume game.";
        // The figures in this text work out to 5 + (level - 1) points per bubble: 7 bubbles give 7
        // * 5 = 35 on level 1 and 7 * 8 = 56 on level 4.
        scoreText="On the first level: for each disappearing bubble " +
            "you will gain basically 5 points; i.e. 35 points for an explosion of 7 "+
            "bubbles.There's a bonus of 1 point for each level, so on 4th level the explosion "+
            "of 7 bubbles will award you 56 points.";
        keyGuideText=" Press '4' or 'Left': Move the piece to the left.\n Press '6' or 'Right': Move the piece to the right.\n Press '2' or 'Up': Fast drop.\n "+
            "Press '5' Or 'Fire': flip bubbles in the piece.\n Press '8' Or 'Down': rotate piece.\n (0) Pause/resume game.";
        appName = "Bubbles ";
        aboutText = "Name: " + appName + " MIDlet";
        aboutText = aboutText + "(DEMO)";
        aboutText = aboutText + "\n Version: " + VERSION + "\n Build: " + BUILD + ".";
        aboutText = aboutText + "\n This MIDlet is copyrighted to Sample Studio 2002.\nWeb: www.samplestudio.example.\n Email: support@samplestudio.example\nWarning: This computer program is protected by copyright law and international treaties. Unauthorized reproduction or distribution of this program or any portion of it may result in severe civil and criminal penalties and will be prosecuted to the maximum extend possible under the law.";
        // same text without the web and e-mail lines
        appName = "Bubbles ";
        aboutTextAlt = "Name: " + appName + " MIDlet";
        aboutTextAlt = aboutTextAlt + "(DEMO)";
        aboutTextAlt = aboutTextAlt + "\n Version: " + VERSION + "\n Build: " + BUILD + ".";
        aboutTextAlt = aboutTextAlt + "\n This MIDlet is copyrighted to Sample Studio 2002.\nWarning: This computer program is protected by copyright law and international treaties. Unauthorized reproduction or distribution of this program or any portion of it may result in severe civil and criminal penalties and will be prosecuted to the maximum extend possible under the law.";
        helpTopics[0]="Objective";
        helpTopics[1]="About";
        helpTopics[2]="Scoring";
        helpTopics[3]="Key Guide";
        namePrompt="Your name (max. 3 char):";
        newScoreLabel="New Score";
        newHighScoreTitle="New High Score(";
        // Some labels also serve as titles. settingsLabel names both the menu command and the
        // settings choice group, and saveLabel names both the command and the alert shown after a
        // successful save.
        okLabel = "Ok";
        selectLabel = "Select";
        keyGuideLabel="Keyguide";
        objectiveLabel="Objective";
        aboutLabel="About";
        scoringLabel="Scoring";
        newGameLabel = "New Game";
        exitGameLabel = "Exit Game";
        resumeGameLabel = "Resume Game";
        doneLabel = "Done";
        giveUpLabel = "Give up";
        highScoresLabel = "High Scores";
        helpLabel = "Help. .";
        settingsLabel = "Settings. .";
        backLabel = "Back";
        mainMenuLabel = "Main Menu";
        yesLabel = "Yes";
        noLabel = "No";
        fastAnimationLabel = "Fast Animation";
        professionalLabel = "Professional";
        soundsOnLabel = "Sounds On";
        vibratorOnLabel = "Vibrator On";
        warningTitle = "Warning!";
        exitWarning = "You are about to exit the program! Are you sure?";
        loadLabel = "Load";
        saveLabel = "Save";
        screenSaverLabel = "Screen Saver";
        errorTitle = "Error";
        // saveErrorText and saveErrorMessage hold the same text; the save failure alert in Bubbles
        // uses saveErrorText.
        saveErrorText = "There was an error while trying to save the game!\n";
        gameSavedText = "Game Saved!";
        gameSavedMessage = "Your game was saved!\n";
        saveErrorMessage = "There was an error while trying to save the game!\n";
        noSavedGameText = "Currently there's no saved game\n";
        loadErrorText = "There was an error while trying to load the previous game!\n";
    }
}
