/*
 * Fills the screen white, centres the /intro.png resource on it, and hands control to the main
 * menu on the first key press.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroCanvas extends Canvas {

    private Lines midlet = null;
    private Image image = null;

    public IntroCanvas(Lines midlet) throws IOException {
        this.midlet = midlet;
        // A missing or unreadable image makes createImage throw IOException, which the constructor
        // passes on.
        image = Image.createImage("/intro.png");
    }

    protected void paint(Graphics g){
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    // any key leaves the intro
    protected void keyPressed(int keyCode){
        midlet.showMainMenu();
    }
}
