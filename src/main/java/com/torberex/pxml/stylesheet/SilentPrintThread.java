/*
 * Prints a laid-out report tree on a given print service without any dialog. run binds a
 * PrinterJob to the service, builds a PageFormat whose orientation and paper come from the layout
 * page size and the request attributes, prints, and logs printer errors instead of rethrowing
 * them. applyOrientation chooses the orientation and returns whether width and height must be
 * swapped, and applyImageableArea then uses that flag to size the paper. After a print attempt it
 * reports completion, notifies the listener and detaches the synchronizer; if the service cannot
 * be set it only detaches and returns.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterIOException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;

import org.apache.log4j.Logger;

public class SilentPrintThread extends PrintThread {
	public static final String copyright41 = "(c) Copyright Example Software Corp.";

  static Logger LOG = Logger.getLogger(SilentPrintThread.class);
  
  PrintService printService;

  SilentPrintThread(LayoutTreeRoot root, boolean preview, PrintProgressListener listener, PrintRequestAttributeSet printAttributes, PrintService printService) {
    super(root, preview, listener, printAttributes);
    this.printService = printService;
  } // SilentPrintThread.constructor

  public void run() {

    PrinterJob printjob = PrinterJob.getPrinterJob();

    try {
        printjob.setPrintService(printService);
    } catch (PrinterException pe) {
        LOG.error(Res.getCodedMessageWithArgs(33120, 
        		"stylesheet", 
        		"SilentPrintThread.run", 
        		"setting up print service failed ({0})", new Object[] {
                    pe.getMessage()
            }),pe);
        // On this early exit nothing is printed, and completedPrinting and the listener callback
        // are both skipped.
        detachSynchronizer();
        return;
    }

    PageFormat pageFormat = new PageFormat();

    // Orientation must be decided first because its returned swap flag controls how
    // applyImageableArea lays out the paper.
    boolean swapMargins = applyOrientation(pageFormat, printAttributes, layoutTree.pageWidth, layoutTree.pageHeight);

    Paper paper = new Paper();
    applyImageableArea(
        paper,
        printAttributes,
        layoutTree.pageWidth, 
        layoutTree.pageHeight,
        swapMargins);

    pageFormat.setPaper(paper);
    
    // The base class's printable is paired with this single page format, so each page is rendered
    // with the same paper and orientation.
    printjob.setPrintable(getPrintable(), pageFormat);

    if (StyleSheetMain.logLevel > 0)
        debugPrint(printAttributes);
    
    try {
        printjob.print(printAttributes);
    } catch (PrinterIOException ioe) {
        LOG.error(Res.getCodedMessageWithArgs(33121, 
        		"stylesheet", 
        		"SilentPrintThread.run", 
        		"IO error during printing ({0}), cause={1}", new Object[] {
                    ioe.getMessage(),ioe.getCause().getMessage()
                }),ioe);
    } catch (PrinterAbortException ae) {
        LOG.error(Res.getCodedMessageWithArgs(33122, 
        		"stylesheet", 
        		"SilentPrintThread.run", 
        		"aborted printing ({0})", new Object[] {
                    ae.getMessage()
                }),ae);
    } catch (PrinterException pe) {
        // Some printer exceptions carry no message, so the log falls back to the cause's class and
        // message, or to a fixed text when there is no cause.
        if(pe.getMessage() == null) {
            if(pe.getCause() != null) {
                LOG.error(Res.getCodedMessageWithArgs(33123, 
                		"stylesheet", 
                		"SilentPrintThread.run", 
                		"error during printing ({0}:{1})", new Object[] {
                            pe.getCause().getClass().getName(),pe.getCause().getMessage()
                        }),pe);
            } else {
                LOG.error(Res.getCodedMessage(33124, 
                		"stylesheet", 
                		"SilentPrintThread.run", 
                		"error during printing, printing aborted."), pe);
            }
        } else {
            LOG.error(Res.getCodedMessageWithArgs(33125, 
            		"stylesheet", 
            		"SilentPrintThread.run", 
            		"error during printing ({0})", new Object[] {
                        pe.getMessage()
                    }),pe);
        }
    }
      
    // Reached after success and after any caught printer exception, so completion, the listener
    // callback and detaching follow every print attempt that gets this far.
    completedPrinting();
    
    if (listener != null) {
        listener.rootProcessed(layoutTree);
    }
    detachSynchronizer();
    
  } // SilentPrintThread.run

  protected boolean applyOrientation(PageFormat format, PrintRequestAttributeSet attributes, double pageWidth, double pageHeight) {
      // set orientation
      boolean swapMargins = false;
      // Default from the layout: a page 595 wide and 842 high is portrait, while equal width and
      // height counts as landscape.
      int pfOrientation = (pageWidth < pageHeight) ? PageFormat.PORTRAIT :PageFormat.LANDSCAPE;
      Attribute attribute = attributes.get(OrientationRequested.PORTRAIT.getCategory());
      // With no requested orientation the swap follows the page shape alone, so a square page
      // becomes landscape yet keeps its paper unswapped.
      if (attribute == null) {
          LOG.info(Res.formatMessage("stylesheet", 
        		  ("SilentPrintThread.setOrientation"), 
        		  ("orientationRequested not set. Setting to {0}."), new Object[] {
                          ((pfOrientation == PageFormat.PORTRAIT) ? 
                                  "portrait" : "landscape")
                  }));
          swapMargins = pageWidth > pageHeight;
      }
      else {
          // A value of another type keeps the default orientation and leaves swapMargins false.
          if (! (attribute instanceof OrientationRequested)) {
              LOG.error(Res.getCodedMessageWithArgs(33126, 
              		"stylesheet", 
              		("SilentPrintThread.setOrientation"), 
              		("internal error: got invalid value {0} for property orientationRequested. " +
              		"Setting to {1}."), new Object[] {
                          attribute,
                          ((pfOrientation == PageFormat.PORTRAIT) ? 
                          		"portrait" : "landscape")
                  }));
          } else {
              // Both landscape variants swap width and height for the paper; both portrait
              // variants leave them as they are and set PORTRAIT.
              if (attribute == OrientationRequested.LANDSCAPE) {
                  swapMargins = true;
                  pfOrientation = PageFormat.LANDSCAPE;
              } else if (attribute == OrientationRequested.PORTRAIT) {
                  pfOrientation = PageFormat.PORTRAIT;
              } else if (attribute == OrientationRequested.REVERSE_LANDSCAPE) {
                  swapMargins = true;
                  pfOrientation = PageFormat.REVERSE_LANDSCAPE;
              } else if (attribute == OrientationRequested.REVERSE_PORTRAIT) {
                  pfOrientation = PageFormat.PORTRAIT;
              } else {
              	// Any other OrientationRequested value keeps the default orientation without a
              	// swap.
              	LOG.error(Res.formatMessage("stylesheet", 
              			("SilentPrintThread.setOrientation"), 
              			("internal error: got invalid value {0} for property orientationRequested (1). " +
              			"Setting to {1}."), new Object[] {
              				attribute,
              				((pfOrientation == PageFormat.PORTRAIT) ?
              						"portrait" : "landscape")
                  }));
              }
          }
      }
      format.setOrientation(pfOrientation);
      return swapMargins;
  } // SilentPrintThread.applyOrientation

  protected void applyImageableArea(Paper paper, PrintRequestAttributeSet attributes, double pageWidth, double pageHeight, boolean swapPageSize) {
    float mediaWidth = 0;
    float mediaHeight = 0;                     
    // Start with the layout width in imageableHeight and the height in imageableWidth; the setters
    // below pass imageableHeight as the width argument, so without a swap the paper is pageWidth
    // by pageHeight.
    double imageableHeight = pageWidth;
    double imageableWidth  = pageHeight;
    Attribute mediaAttribute = attributes.get(Media.class);
    // A missing media attribute is only logged; sizing continues from the layout page size.
    if (mediaAttribute == null) {
      LOG.info(Res.getLocalizedMessage("stylesheet", 
          ("SilentPrintThread.setImageableArea"), 
          ("media not specified (mediaName, mediaSizeName or mediaTray).")));
    } else {
        if (mediaAttribute instanceof MediaSizeName) {
            MediaSize mediaSize = MediaSize.getMediaSizeForName((MediaSizeName) mediaAttribute);

            // get size in inches
            float[] size = mediaSize.getSize(MediaSize.INCH); 
                            
            // get size in 1/72" = 1 point (page points, as in PostScript).
            if (pageWidth < pageHeight) {
          	// portrait
            mediaWidth = size[0]*72;    
            mediaHeight = size[1]*72;                    
            } else {
          	// Landscape
            mediaWidth = size[0]*72;    
            mediaHeight = size[1]*72;                    
            }       
        }
    }

    // Example: an 842 by 595 layout page with LANDSCAPE swaps to paper 595 wide and 842 high, and
    // the landscape PageFormat then reports 842 by 595, matching the layout.
    if (swapPageSize) {
        imageableWidth = pageWidth;
        imageableHeight = pageHeight;                
    }

    // The imageable area starts at the origin and covers the whole sheet, so no printer margin is
    // reserved.
    paper.setImageableArea(0, 0, imageableHeight, imageableWidth);
    paper.setSize(imageableHeight, imageableWidth);
 } // SilentPrintThread.applyImageableArea
}

// SilentPrintThread
