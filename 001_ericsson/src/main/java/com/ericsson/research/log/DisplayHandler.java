package com.ericsson.research.log;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 *
 * This handler shows logs on the phone's screen. It sets the
 * current display for the MIDP runtime to a form displaying
 * the last log message received. It shows an "Exit" command
 * button that hides the form again and sets the display to
 * be what it was before.
 */
public class DisplayHandler extends Handler implements CommandListener
{
	/**
	 * Static, so every DisplayHandler shares one Display; until setDisplay is called, messages go
	 * to System.out as a notice only.
	 */
	private static Display display = null;
	private Displayable previousDisplayable;
	private Form logForm;
	private Command exitCommand;
	private StringItem logItem;
	
	public static void setDisplay( Display disp )
	{
		display = disp;
	}
	
	public DisplayHandler()
	{
		previousDisplayable = null;
		logItem = new StringItem("Log:", null);
		exitCommand = new Command( "Exit", Command.EXIT, 0 );
		logForm = new Form( "Logs" );
		logForm.addCommand( exitCommand );
		logForm.append( logItem );
		logForm.setCommandListener( this );
	}
		
	/**
	 * Each message replaces the text shown, so only the most recent log message is visible.
	 */
	public void pushLogMessage( String msg )
	{
		if ( display != null )
		{
		
			/*
			 * Save current screen so we can get back to it
			 * when we exit
			 */
			if ( display.getCurrent() != logForm )
			{
				System.out.println( "getCurrent is not errorform, saving current" );
				// Remembered only when the log form is not already showing, so repeated messages
				// do not overwrite the screen to return to.
				previousDisplayable = display.getCurrent();
			}
			
			synchronized ( logForm )
			{
				/*
				 * Add the log msg to the ItemString and
				 * display it
				 */
				logItem.setText( msg );
				display.setCurrent( logForm );
			}
		}
		else
			System.out.println( "mDisplay is null" );
	}
	
	/**
	 * On Exit, returns to the screen saved by pushLogMessage; with nothing saved, the display is
	 * given null.
	 */
	public void commandAction( Command c, Displayable d )
	{
		if ( c == exitCommand )
		{
			if ( previousDisplayable != null )
			{
				System.out.println( "mPrevscreen is not null" );
				display.setCurrent( previousDisplayable );
				// Cleared so the next message saves whatever screen is current at that time.
				previousDisplayable = null;
			}
			else
			{
				System.out.println( "setting current to null" );
				display.setCurrent( null );
			}
		}
	}
	
}
