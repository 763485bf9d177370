/*
 * Shows one image, loaded from GameScreen.resourceFolder plus the given name, centred on a
 * near-white screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas
{
    Image image;
    int spare;
    int offsetX;
    int offsetY;
    boolean ready;

    public SplashCanvas(String fname)
    {
        try
        {
            try
            {
                image = Image.createImage(GameScreen.resourceFolder + fname);
            }
            catch (Exception e)
            {
            }
            // center the image on the screen
            offsetX = (getWidth() - image.getWidth()) / 2;
            offsetY = (getHeight() - image.getHeight()) / 2;
        }
        catch (Exception e)
        {
        }
    }

    public void paint(Graphics g)
    {
        g.setColor(0xFCFCFC);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }
}
