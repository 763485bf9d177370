/*
 * Keeps the settings and one saved game in the MIDP record store, each in record 1 of its own
 * store. The "Bubbles" store holds a settings record: byte 0 is the level, and bytes 1 to 3 are
 * the sound, frame rate and fast animation flags, each 1 or 0. The constructor creates this record
 * with defaults on first run. The "Grid" store holds the board, the score and the game counters,
 * written by saveGrid and read back by loadGrid in the same order. Each access opens its store,
 * does its work and closes it, and errors are caught rather than thrown.
 */
import javax.microedition.rms.RecordStore;

public class SaveStore
{
    /**
     * Length of the settings record, and extra room in the grid record. The settings use only the
     * first 4 bytes; the rest stay zero.
     */
    private static final int RECORD_SIZE = 15;
    GameScreen game;

    public SaveStore(GameScreen game)
    {
        RecordStore rs = null;
        this.game = game;
        try
        {
            rs = RecordStore.openRecordStore("Bubbles", true);
            // Record IDs in a new store start at 1, so this first addRecord creates the record 1
            // that the other settings methods read and overwrite.
            if (rs.getNumRecords() < 1)
            {
                // this one is used to store the general settings of that MIDlet version.
                int offset = 0;
                byte[] temp = new byte[RECORD_SIZE];
                temp[offset++] = 0;  // last level setting
                temp[offset++] = 1; // sounds setting
                temp[offset++] = 1; // frame rate setting
                temp[offset++] = 1; // fast animation.
                // default values
                GameScreen.soundEnabled = true;
                GameScreen.highFrameRate = true;
                GameScreen.fastDevice = true;
                rs.addRecord(temp, 0, temp.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Overwrites record 1 with the current flags, 1 for on and 0 for off. Returns true once the
     * record is written.
     */
    public boolean saveSettings()
    {
        RecordStore rs = null;
        boolean ok = false;
        try
        {
            rs = RecordStore.openRecordStore("Bubbles", true);
            byte[] settings = new byte[RECORD_SIZE];
            int offset = 0;
            // The level is cast to a byte, which keeps only its low 8 bits. loadSettings reads it
            // back as a signed byte, so a level of 200 comes back as -56.
            settings[offset++] = (byte)game.level;
            if (GameScreen.soundEnabled)
                settings[offset++] = 1;
            else
                settings[offset++] = 0;
            if (GameScreen.highFrameRate)
                settings[offset++] = 1;
            else
                settings[offset++] = 0;
            if (GameScreen.fastDevice)
                settings[offset++] = 1;
            else
                settings[offset++] = 0;
            // setRecord needs record 1 to exist already. The constructor creates it; if it is
            // missing, the exception leaves ok false.
            rs.setRecord(1, settings, 0, settings.length);
            ok = true;
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (rs != null)
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                }
        }
        return ok;
    }

    /**
     * Records the level reached in byte 0 of the settings record, the last level setting.
     */
    public void onLevelStart()
    {
        saveSettings();
    }

    /**
     * Copies record 1 into game.level and the three flags; any flag byte other than 1 reads as
     * off. The result does not reflect the read: it is true only when GameScreen.gridColumns and
     * gridRows are both non-zero.
     */
    public boolean loadSettings()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Bubbles", true);
            byte[] resume = new byte[RECORD_SIZE];
            if (rs.getNumRecords() >= 1)
            {
                rs.getRecord(1, resume, 0);
                int offset = 0;
                // general settings first!
                game.level = resume[offset++];
                if (resume[offset++] == 1)
                    GameScreen.soundEnabled = true;
                else
                    GameScreen.soundEnabled = false;
                if (resume[offset++] == 1)
                    GameScreen.highFrameRate = true;
                else
                    GameScreen.highFrameRate = false;
                if (resume[offset++] == 1)
                    GameScreen.fastDevice = true;
                else
                    GameScreen.fastDevice = false;
                rs.closeRecordStore();
            }
            else
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
        if (GameScreen.gridColumns != 0 && GameScreen.gridRows != 0)
        {
            return true;
        }
        else
            return false;
    }

    public boolean saveGrid(int width, int height, byte[][] grid)
    {
        RecordStore rs = null;
        boolean ok = false;
        try
        {
            rs = RecordStore.openRecordStore("Grid", true);
            // Only width * height + 12 bytes are filled: the cells, 7 score digits and 5 counters.
            // The rest of the (width + 1) * (height + 1) + RECORD_SIZE bytes stay zero.
            byte[] record = new byte[(width + 1) * (height + 1) + RECORD_SIZE];
            int offset = 0;
            // Cells are written column by column, all rows of column 0 first, and loadGrid reads
            // them back in that order.
            for (int i = 0; i < width; i++)
            {
                for (int j = 0; j < height; j++)
                {
                    record[offset++] = grid[i][j];
                }
            }
            // score stored as 7 decimal digits, lowest first
            int bigNumber = game.score;
            record[offset++] = (byte)(bigNumber % 10);
            bigNumber = (bigNumber - (bigNumber % 10)) / 10;
            record[offset++] = (byte)(bigNumber % 10);
            bigNumber = (bigNumber - (bigNumber % 10)) / 10;
            record[offset++] = (byte)(bigNumber % 10);
            bigNumber = (bigNumber - (bigNumber % 10)) / 10;
            record[offset++] = (byte)(bigNumber % 10);
            bigNumber = (bigNumber - (bigNumber % 10)) / 10;
            record[offset++] = (byte)(bigNumber % 10);
            bigNumber = (bigNumber - (bigNumber % 10)) / 10;
            record[offset++] = (byte)(bigNumber % 10);
            bigNumber = (bigNumber - (bigNumber % 10)) / 10;
            record[offset++] = (byte)(bigNumber % 10);
            bigNumber = (bigNumber - (bigNumber % 10)) / 10;
            record[offset++] = (byte)game.ballsPerRow;
            record[offset++] = (byte)game.activePieceCount;
            record[offset++] = (byte)GameScreen.phase;
            record[offset++] = (byte)GameScreen.layoutMode;
            record[offset++] = (byte)game.level;
            // The first save adds record 1 and later saves overwrite it, so only one game is kept.
            if (rs.getNumRecords() < 1)
            {
                rs.addRecord(record, 0, record.length);
            }
            else
            {
                rs.setRecord(1, record, 0, record.length);
            }
            ok = true;
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (rs != null)
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                }
        }
        return ok;
    }

    public boolean isGridAbsent()
    {
        RecordStore rs = null;
        boolean ok;
        try
        {
            rs = RecordStore.openRecordStore("Grid", true);
            if (rs.getNumRecords() < 1)
            {
                ok = true;
            }
            else
            {
                ok = false;
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // A record store error also reports false, the same answer as when a game is saved.
            ok = false;
        }
        return ok;
    }

    public boolean loadGrid(byte[][] grid)
    {
        RecordStore rs = null;
        boolean ok = false;
        try
        {
            rs = RecordStore.openRecordStore("Grid", true);
            // The buffer is sized from the current grid dimensions. getRecord throws when the
            // stored record is longer than the buffer, and the catch then leaves ok false, just as
            // when there is no record.
            byte[] resume = new byte[(GameScreen.gridColumns + 1) * (GameScreen.gridRows + 1) + RECORD_SIZE];
            int offset = 0;
            if (rs.getNumRecords() >= 1)
            {
                rs.getRecord(1, resume, 0);
                for (int i = 0; i < GameScreen.gridColumns; i++)
                {
                    for (int j = 0; j < GameScreen.gridRows; j++)
                    {
                        grid[i][j] = resume[offset++];
                    }
                }
                // Rebuilds the score from its seven digits, lowest first, in the reverse of
                // saveGrid.
                int bigNumber = 0;
                bigNumber += (resume[offset++]);
                bigNumber += (resume[offset++]) * 10;
                bigNumber += (resume[offset++]) * 100;
                bigNumber += (resume[offset++]) * 1000;
                bigNumber += (resume[offset++]) * 10000;
                bigNumber += (resume[offset++]) * 100000;
                bigNumber += (resume[offset++]) * 1000000;
                game.score = bigNumber;
                game.ballsPerRow = resume[offset++];
                game.activePieceCount = resume[offset++];
                GameScreen.phase = resume[offset++];
                GameScreen.layoutMode = resume[offset++];
                game.level = resume[offset++];
                ok = true;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (rs != null)
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                }
        }
        return ok;
    }
}
