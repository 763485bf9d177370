/*
 * Draws text from one font strip image: for each character it clips drawing to a glyph-sized cell
 * and shifts the whole image so that glyph lands in the cell. The constructor loads the image and
 * picks the glyph size from GameScreen.deviceProfile, and drawText then fills cells left to right.
 * The image and the size are static, so every instance shares them, and drawText needs a
 * constructor to have run first.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
    /**
     * Cell width in pixels, shared by all instances; drawText also advances x by this much per
     * byte.
     */
    public static int fontWidth;
    public static int fontHeight;
    private int spacingX;
    private int unusedX;
    private int unusedY = 0;
    /**
     * Going by drawText's offsets, the strip has two glyph rows, each fontHeight tall. Row 0 holds
     * '0'..':' in columns 0..10, 'A'..'H' in 11..18, '?' in 19 and '!' in 20. Row 1 holds 'I'..'Z'
     * in 0..17, '.' in 18, ',' in 19 and '$' in 20.
     */
    static Image fontImage;
    static Image unusedImage;
    InputStream unusedStream;

    public BitmapFont()
    {
        try
        {
            // The image loads before the sizes are assigned, so a failed load skips those
            // assignments and leaves fontWidth and fontHeight as they were.
            fontImage = Image.createImage(GameScreen.resourceFolder + "/myfont.png");

            // glyph size depends on the device profile
            if (GameScreen.deviceProfile == 4)
            {
                fontWidth = 4;
                fontHeight = 5;
            }
            else if (GameScreen.deviceProfile == 2 ||
                     GameScreen.deviceProfile == 3)
            {
                fontWidth = 6;
                fontHeight = 7;
            }
            else
            {
                // Profile values outside 1 to 5 leave both sizes unchanged.
                if (GameScreen.deviceProfile == 1)
                {
                    fontWidth = 6;
                    fontHeight = 7;
                }
                else if(GameScreen.deviceProfile == 5)
                {
                    fontWidth = 4;
                    fontHeight = 5;
                }
            }

        }
        catch (Exception e)
        {
        }
    }

    /**
     * Text is upper-cased and padded, then drawn one byte per cell starting at (x, y). Bytes with
     * no glyph still use up a cell. Any exception, such as one from a null msg, ends the call
     * quietly.
     */
    public void drawText(Graphics g, String msg, int x, int y, int minDigits)
    {
        try
        {
            // x advances one cell per byte while startingPos stays fixed, so the cell for byte i
            // starts at startingPos + i * fontWidth. Example with fontWidth 6 and 'A' (65) as the
            // first byte at x 10: 10 + 6 * (0 - 65 + 54) = -56, and (10 + 56) / 6 gives column 11.
            int startingPos = x;
            msg = msg.toUpperCase();
            // pad on the left with '0' up to minDigits
            if (minDigits > 0 && msg.length() < minDigits)
            {
                while (msg.length() < minDigits)
                {
                    // Example: "42" with minDigits 5 becomes "00042"; a minDigits of 0 or less
                    // adds nothing.
                    msg = "0" + msg;
                }
            }
            byte[] msgBytes = msg.getBytes();
            for (int i = 0; i < msgBytes.length; ++i)
            {
                // the clip shows one glyph cell; the font image is shifted so the wanted glyph falls into it
                g.setClip(x,y,fontWidth,fontHeight);
                if (msgBytes[i] == 32) //=='space'
                {
                    g.setColor(0xFCFCFC);
                    g.fillRect(x,y,fontWidth,fontHeight);
                    g.setColor(0x000000);
                }
                else if (msgBytes[i] >= 48 && msgBytes[i] <= 58)
                {
                    // digits and ':' start the first row
                    g.drawImage(fontImage, startingPos + fontWidth * ((i - msgBytes[i]) + 48), y,
                                Graphics.TOP | Graphics.LEFT);
                }
                else if (msgBytes[i] >= 65 && msgBytes[i] <= 72)
                {
                    // 'A'..'H' follow on the first row
                    g.drawImage(fontImage, startingPos + fontWidth * ((i - msgBytes[i]) + 54), y,
                                Graphics.TOP | Graphics.LEFT);
                }
                else if (msgBytes[i] >= 73 && msgBytes[i] <= 90)
                {
                    // 'I'..'Z' are on the second row
                    g.drawImage(fontImage, startingPos + fontWidth * ((i - msgBytes[i]) + 73),
                                y - fontHeight, Graphics.TOP | Graphics.LEFT);
                }
                else if (msgBytes[i] == 33)
                {
                    g.drawImage(fontImage, startingPos + fontWidth * ((i - 20)), y,
                                Graphics.TOP | Graphics.LEFT);
                }
                else if (msgBytes[i] == 36)
                {
                    g.drawImage(fontImage, startingPos + fontWidth * ((i - 20)),
                                y - fontHeight, Graphics.TOP | Graphics.LEFT);
                }
                else if (msgBytes[i] == 44)
                {
                    // The ',' glyph is drawn one pixel lower than the other glyphs of the second
                    // row.
                    g.drawImage(fontImage, startingPos + fontWidth * ((i - 19)),
                                y - fontHeight + 1, Graphics.TOP | Graphics.LEFT);
                }
                else if (msgBytes[i] == 46)
                {
                    g.drawImage(fontImage, startingPos + fontWidth * ((i - 18)),
                                y - fontHeight, Graphics.TOP | Graphics.LEFT);
                }
                else if (msgBytes[i] == 63)
                {
                    g.drawImage(fontImage, startingPos + fontWidth * ((i - 19)) , y,
                                Graphics.TOP | Graphics.LEFT);
                }
                x += fontWidth;
            }
            // Leaves the clip over the whole screen.
            g.setClip(0, 0, GameScreen.gameWidth, GameScreen.gameHeight);
        }
        catch (Exception e)
        {
        }
    }
}
