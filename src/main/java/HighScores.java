import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The five best scores, best first, kept in record 1 of the "HighScores" store as a name and a
 * score per entry. Every failure is caught and leaves the table as it was read.
 */
public class HighScores
{
    private static final int ENTRIES = 5;
    String[] names = new String[ENTRIES];
    int[] scores = new int[ENTRIES];

    public HighScores()
    {
        RecordStore rs = null;
        for (int i = 0; i < ENTRIES; i++)
        {
            names[i] = "";
        }
        try
        {
            rs = RecordStore.openRecordStore("HighScores", true);
            if (rs.getNumRecords() >= 1)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int i = 0; i < ENTRIES; i++)
                {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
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
    }

    /**
     * A score is a high score when it beats the lowest entry.
     */
    public boolean isHighScore(int score)
    {
        return score > scores[ENTRIES - 1];
    }

    /**
     * Moves the lower entries down one place to put the score in its own, then stores the table.
     */
    public void addScore(int score, String name)
    {
        if (!isHighScore(score))
        {
            return;
        }
        int i = ENTRIES - 1;
        while (i > 0 && score > scores[i - 1])
        {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
            i--;
        }
        names[i] = name;
        scores[i] = score;
        RecordStore rs = null;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int j = 0; j < ENTRIES; j++)
            {
                out.writeUTF(names[j]);
                out.writeInt(scores[j]);
            }
            byte[] record = bytes.toByteArray();
            rs = RecordStore.openRecordStore("HighScores", true);
            if (rs.getNumRecords() < 1)
            {
                rs.addRecord(record, 0, record.length);
            }
            else
            {
                rs.setRecord(1, record, 0, record.length);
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
    }
}
