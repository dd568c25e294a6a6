/*
 * MIDlet entry point: the constructor builds the canvas, shows it and starts its thread, while
 * exit stops the thread, clears the display and destroys the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
    private GameCanvas gameCanvas;
    private Display display;
    
    public GameMIDlet()
    {
        this.gameCanvas = new GameCanvas(this);
        this.display = Display.getDisplay(this);                        
        display.setCurrent(this.gameCanvas);
        this.gameCanvas.startThread();
    }
    
    public void pauseApp() {}
    
    public void startApp() {}
    
    public void exit()
    {
        this.gameCanvas.stopThread();
        this.display.setCurrent(null);
        destroyApp(true);
    }

    public void destroyApp(boolean unconditional)
    {
        // Also stops the thread here because the platform can call destroyApp without going
        // through exit.
        this.gameCanvas.stopThread();
        this.notifyDestroyed();
    }
}
