/*
 * Ends the application when its window is closed: the user's close request disposes the window,
 * and the resulting closed event exits.
 */
package com.torberex.pxml.util;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listener that disposes the window it listens on when the user closes it, and exits the
 * application once the window has been closed.
 */
public class CloseWindowAndExit extends WindowAdapter {

	/**
	 * @param window the window this listener registers itself on
	 */
	public CloseWindowAndExit(Window window) {
		window.addWindowListener(this);
	}

	@Override
	public void windowClosing(WindowEvent e) {
		e.getWindow().dispose();
	}

	@Override
	public void windowClosed(WindowEvent e) {
		// Runs after any disposal of the window, not only one started by windowClosing.
		System.exit(0);
	}
}
