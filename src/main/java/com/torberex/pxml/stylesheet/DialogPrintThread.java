/*
 * Shows a print dialog for a laid-out document on its own thread. It first adds paper size,
 * orientation and a full-page printable area to the request attributes. If the user confirms, it
 * prints through a PrintThread's Printable and logs print errors instead of throwing them.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.util.expressionparser.DimensionResolver;

import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;

import org.apache.log4j.Logger;

public class DialogPrintThread extends Thread {
	public final static String copyright = "(c) Copyright Example Corp.";
	static Logger logger = Logger.getLogger(DialogPrintThread.class);
	LayoutTreeRoot layoutRoot;
	PrintRequestAttributeSet printAttributes;
		
	DialogPrintThread(LayoutTreeRoot layoutRoot, PrintRequestAttributeSet printAttributes) {
		this.layoutRoot = layoutRoot;
		this.printAttributes = printAttributes;
	}
	
	public void run() {
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		
		//
		// add the closest matching paper size and a printable area
		// covering the whole page, given in inches.
		//
		printAttributes.add(DimensionResolver.getClosestMediaSizeName(layoutRoot.pageWidth, layoutRoot.pageHeight));
		// Page sizes are divided by 72.0 to give inches, so 612 by 792 becomes an 8.5 by 11 inch
		// portrait area. Equal width and height take the landscape branch.
		if(layoutRoot.pageWidth < layoutRoot.pageHeight) {
			printAttributes.add(OrientationRequested.PORTRAIT);
			printAttributes.add(new MediaPrintableArea(0, 0, 
					(float) (layoutRoot.pageWidth / 72.0), 
					(float) (layoutRoot.pageHeight / 72.0),
					MediaPrintableArea.INCH));
		} else {
			printAttributes.add(OrientationRequested.LANDSCAPE);
			// Width and height are swapped so the area is still given as the shorter side first;
			// 792 by 612 yields 8.5 by 11 inches.
			printAttributes.add(new MediaPrintableArea(0, 0, 
					(float) (layoutRoot.pageHeight / 72.0), 
					(float) (layoutRoot.pageWidth / 72.0),
					MediaPrintableArea.INCH));			
		}

		// printDialog returns false on cancel, and nothing is printed then. The same attribute
		// set, possibly changed by the dialog, is then used for printing.
		if(printerJob.printDialog(printAttributes)) {
			PrintThread printThread = new PrintThread(layoutRoot, false, null, printAttributes);
			printerJob.setPrintable(printThread.getPrintable());
			if(StyleSheetMain.logLevel > 0)
				PrintThread.debugPrint(printAttributes);
			try {
				printerJob.print(printAttributes);
			} catch (Exception e) {
				logger.error(
					Res.getCodedMessageWithArgs(
							33009, 
							"stylesheet", 
							"DialogPrintThread.run", 
							"error during printing: Exception: {0}",
							new Object[]{e.getMessage()}
					), e
				);
			}
			
			// Runs after print returns or after its exception has been logged.
			printThread.detachSynchronizer();
		}
	}
}
