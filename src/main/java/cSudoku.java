/*
 * Runs the MIDlet lifecycle around one canvas, which is built once, shown and notified on each
 * start, hidden on pause and released on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cSudoku extends MIDlet
{
	public f canvas;

	public cSudoku()
	{
		canvas = new f( ); 
	}
    public final void startApp ( ) 
	{
		Display display;
        
        display = Display.getDisplay( this ); 
        display.setCurrent( canvas );
		canvas.showNotify();
    }

    public final void pauseApp ( )
	{
        canvas.hideNotify();
    }

    public final void destroyApp ( boolean unconditional )
	{
		if( canvas.d_7 )
			canvas.u(); 
		
		if ( canvas != null ) 
		{
			// Clearing this field lets the gc call below reclaim the canvas if nothing else still
			// refers to it.
			canvas = null;
			
			// run the Garbage collector
			System.gc();
		}
    }
}
