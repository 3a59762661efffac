/*
 * MIDlet entry point: the first startApp builds a MapGameCanvas, makes it the current display and
 * starts it, and exitApp saves the canvas settings before telling the platform it is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AppliMain extends MIDlet {

	private static MapGameCanvas screen;
	public boolean  started = false;

	public final void initScreen(){
		screen = new MapGameCanvas(this);
		Display.getDisplay(this).setCurrent(screen);
		screen.start();
	}

    protected void startApp() throws MIDletStateChangeException{
    	// startApp can run again after a pause, so the flag keeps the canvas from being rebuilt.
    	if(!started){
    		initScreen();
    		started = true;
    	}
    }

    protected void pauseApp(){
	}

    protected void destroyApp(boolean unconditional)
        throws MIDletStateChangeException{
 	}

    public final void exitApp(){
    	try {
    		// screen is set only in initScreen, so this relies on startApp having run first.
    		screen.saveSettings();
        	destroyApp(false);
        	notifyDestroyed();
    	
    	} catch (Exception ex){
        	System.out.println(ex.toString());
    	}
    }
}
