package com.torberex.pxml.stylesheet;

import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.util.CloseWindowAndExit;

import java.awt.Window;
import java.awt.event.WindowEvent;

/**
 * Window listener class that calls System.exit(0) when
 * the window this listener listens on gets closed,
 * unless StyleSheetMain runs in debug mode.
 *
 */
class ExitOnCloseListener extends CloseWindowAndExit {


	public final static String copyright = "(c) Copyright Example Corp.";

	/**
	 * @param mainWindow the main window this listener should listen
	 */
	public ExitOnCloseListener(Window mainWindow) {
		super(mainWindow);
	}


	/**
	 * Exits the application once the window has been closed, unless in debug mode
	 */
	@Override
	public void windowClosed(WindowEvent e) {
		// windowClosed runs after the window is disposed. In debug mode the JVM keeps running, so
		// the caller must exit another way.
		if (!StyleSheetMain.debug) {
			System.exit(0);
		}
	}
	
}
