/*
 * Sends a laid-out document to a printer, an output stream or a file through the Java Print
 * Service. init reads the SAX attributes and chooses the print service first: standard output, a
 * file, an lpr process whose PostScript is patched with media tray settings, or a named or first
 * installed printer. Only after that does init build the request attribute set, because printer
 * attributes are converted against that service. onTreeStart hands the tree root, the attribute
 * set and the service to a new SilentPrintThread, so init must run before a tree starts. The
 * thread reference is dropped on tree end or error.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.PageListener;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.expressionparser.DimensionResolver;
import com.torberex.pxml.util.regexp.Matcher;
import com.torberex.pxml.util.regexp.Pattern;
import com.torberex.pxml.util.regexp.PatternSyntaxException;
import com.torberex.pxml.util.regexp.Replacer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Locale;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.Sides;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * The style sheet sits in the pipe and receives layout tree events. Its node-level and progress
 * callbacks are empty, so all printing happens on the thread started for each tree.
 */
public class PrinterStyleSheet extends StyleSheet implements PageListener, PrintProgressListener {

	public static final String copyright = "(c) Copyright Example Corp.";

	static Logger logger = Logger.getLogger(PrinterStyleSheet.class);

	String fileName = null;

	// job attributes
	String jobName = "Example PXML unnamed print job";
	int jobCopies = 1;
	int fromPage = 1;
	/**
	 * This is the default upper page bound. applyJobAttributes adds a PageRanges only when
	 * fromPage or toPage differs from 1 and this value.
	 */
	int toPage = 268435455;

	boolean twoSided = false;
	boolean monochrome = false;
	/**
	 * Passed to each SilentPrintThread. init defaults it to true.
	 */
	boolean removePrintedPages = true;
	String pageFormat = null;

	/**
	 * When set, init routes output to a stream print service that writes to this path. fileName,
	 * by contrast, becomes a Destination attribute.
	 */
	String writeToFile = null;

	PrintThread printThread;
	/**
	 * Rebuilt on each init call after the print service is chosen, and handed to the print thread.
	 */
	HashPrintRequestAttributeSet attributeSet;

	/**
	 * A null value means onTreeStart starts no thread and prints nothing.
	 */
	PrintService printService;

	public PrinterStyleSheet(StyleSheet styleSheetPipe) {
		super(styleSheetPipe);
	}

	@Override
	public void onTreeStart(LayoutTreeRoot root) {
		if (printThread != null) {
		}

		// without a print service nothing is printed
		if (printService == null) {
			return;
		}

		// A new thread is created for each tree and receives this instance along with the
		// attribute set and service chosen in init.
		printThread = new SilentPrintThread(root, removePrintedPages, this, attributeSet, printService);
		printThread.start();
	}

	@Override
	public synchronized void onNodeStart(LayoutNode node) {
	}

	@Override
	public void onTreeEnd(LayoutTreeRoot root) {
		// Only the reference is dropped here; the thread is not stopped or joined.
		this.printThread = null;
		if(logger.isInfoEnabled()){
			// Reports the tree size under the "Printer" label through the pipe, and only when info
			// logging is on.
			getStyleSheetPipe().logStatistics(root.size(),"Printer");
		}
	}

	@Override
	public void onTreeComplete(LayoutTreeRoot root) {
	}

	@Override
	public void onNodeEnd(LayoutNode node) {
	}

	@Override
	public synchronized void nodeProcessed(LayoutNode node) {
	}

	@Override
	public synchronized void rootProcessed(LayoutTreeRoot root) {
	}

	@Override
	public void onError(Throwable ex) {
		if (printThread != null) {
		}
		// Clearing the reference lets a later tree start a fresh thread.
		printThread = null;
	}

	/**
	 * Reads the printer attributes and sets up the print service and the
	 * attribute set.
	 */
	@Override
	public void init(Attributes attrs) throws AttributeException {

		// getting all the job attributes
		String pname = AttributeHelper.getStringAttribute(attrs, "printerName", null);
		fileName = AttributeHelper.getStringAttribute(attrs, "fileName", null);
		// init overwrites every field from the attributes, so a missing jobName becomes null and
		// no JobName attribute is added.
		jobName = AttributeHelper.getStringAttribute(attrs, "jobName", null);
		jobCopies = AttributeHelper.getIntAttribute(attrs, "jobCopies", 1);
		fromPage = AttributeHelper.getIntAttribute(attrs, "fromPage", 1);
		// These defaults match the field initializers, so an unset range adds no PageRanges
		// attribute.
		toPage = AttributeHelper.getIntAttribute(attrs, "toPage", 268435455);
		twoSided = AttributeHelper.getBooleanAttribute(attrs, "twoSided", false);
		this.monochrome = AttributeHelper.getBooleanAttribute(attrs, "monochrome", false);
		this.removePrintedPages = AttributeHelper.getBooleanAttribute(attrs, "removePrintedPages", true);
		pageFormat = AttributeHelper.getStringAttribute(attrs, "pageFormat", null);
		writeToFile = AttributeHelper.getStringAttribute(attrs, "writeToFile", null);
		// Null unless mediaTrayNumbers is given; only a non-null value can select the lpr
		// tray-patching branch.
		int[] mediaTrays = AttributeHelper.getIntArrayAttribute(attrs, "mediaTrayNumbers", (int[])null);


		// Branch order decides the service: the name stdout wins over writeToFile, which wins over
		// tray patching, which wins over lookup. mimeType defaults to application/postscript in
		// both stream branches.
		if ((pname != null) && pname.equals("stdout")) {

			// Print to standard ouput
			printService = getStdoutPrintService(AttributeHelper.getStringAttribute(attrs, "mimeType", "application/postscript"));

		} else if(writeToFile != null)	{
		    printService = getFilePrintService( AttributeHelper.getStringAttribute(attrs, "mimeType", "application/postscript"), 
		                              writeToFile);
		}	else if (supportsMediaTrayFix(attributeSet,mediaTrays)) {

			// Here the printer name is passed to lpr rather than looked up among installed
			// services.
			printService = getLprPrintService(attributeSet,mediaTrays, pname);

		} else {
			// get the printerService. This is either the named service or the
			// first service found
			printService = lookupPrintService(pname);
		}



		// create the attributeset
		attributeSet = new HashPrintRequestAttributeSet();
		// Runs after the service is chosen because printer attributes are converted against
		// printService. Job attributes are added first, so a printer attribute of the same
		// category replaces the job one, as HashAttributeSet.add does.
		applyJobAttributes(attrs);
		applyPrinterAttributes(attrs);
	}
	

	/**
      * Check whether the limited support for mediaTrayNumbers can be
      * provided via a hook in the print chain.
      */
     protected boolean supportsMediaTrayFix(
       PrintRequestAttributeSet aset,
       int mediaTrayNumbers[]) throws AttributeException
     {
       // A null tray list means no patching. The aset argument is not consulted.
       if (mediaTrayNumbers != null) {
         /*
          * We provide a hook in the printing chain that watches the
          * stream of characters sent to the printer, and replaces the
          * MediaPosition settings in the postscript file.
          *
          * This hack is not robust wrt malformed postscript data.
          */
         String osname = System.getProperty("os.name");
         // On any other OS, a given tray list is rejected with an AttributeException rather than
         // ignored.
         if ((osname != null) && (osname.equals("Linux"))) {
           return true;
         } else {
           String msg = Res.getCodedMessage(
             33088,
             "stylesheet",
             "PrinterStyleSheet.needTrayFix",
             "Attribute \"mediaTrayNumbers\" is only available on the Linux platform");
           throw new AttributeException(this.getClass().getName(), "mediatrayNumbers", msg);
         }
       }
       return false;
     }

     /**
      * Returns the print service with the given name, or the first
      * service found if no name is given.
      */
     protected PrintService lookupPrintService(String name) {
       try {
         PrintService services[] =
           PrintServiceLookup.lookupPrintServices(
             DocFlavor.SERVICE_FORMATTED.PRINTABLE,
             new HashAttributeSet());

         // The loop stops at the first case-insensitive name match, or at index 0 when no name is
         // given. So i equals services.length only when nothing fits, which includes an empty
         // lookup result.
         int i = 0;
         while (i < services.length) {
           if (name != null) {
             if (name.equalsIgnoreCase(services[i].getName())) {
               // Found it !
               break;
             }
           } else {
             logger.info(Res.formatMessage(
               "stylesheet",
               "PrinterStyleSheet.getPrintService",
               "got {0} matching services. Choosing {1}",
               new Object[] { Integer.valueOf(services.length), services[i].getName() } ));
             // In this case we take the first of the matching services
             break;
           }
           i++;
         }
         if (i < services.length) {
           return services[i];
         } else {
           // The error message depends on whether a specific name was asked for.
           if (name == null) {
             String msg = Res.getCodedMessage(
                   33090,
                   "stylesheet",
                   "PrinterStyleSheet.getPrintService",
                   "No print service found");
             throw new AttributeException(this.getClass().getName(), "", msg);
           } else {
             String msg = Res.getCodedMessageWithArgs(
               33174,
               "stylesheet",
               "PrinterStyleSheet.getPrintService",
               "Printer {0} not found",
               new Object[] {name});
             throw new AttributeException(this.getClass().getName(), "", msg);
           }
         }
       } catch (Throwable thrown) {
         // Rethrows the caught AttributeException or any other Throwable unchanged, without
         // wrapping it, even though this method declares no checked exception.
         throw sneakyThrow(thrown);
       }
     }

     protected PrintService getStdoutPrintService(String outputMimeType)
         throws AttributeException {
       // The service writes directly to System.out.
       return getStreamPrintService(outputMimeType, System.out);
     }

     protected PrintService getFilePrintService(String mimeType, String fileToWrite)
             throws AttributeException {
         try {
           // The stream is opened here, so the file is created or truncated during init, before
           // any tree is printed.
           return getStreamPrintService(mimeType, new FileOutputStream(fileToWrite));
         } catch (FileNotFoundException e) {
           throw new AttributeException(this.getClass().getName(), "", 
             Res.getCodedMessageWithArgs(
               33094,
               "stylesheet",
               "PrinterStyleSheet.getFilePrintService",
               "Cannot write to file {0} msg={1}",
               new Object[]{fileToWrite, e.getMessage()}),
             e );
         }
     }



     /**
      * Compiled on first lpr use and shared by all instances; each call wraps a new stream with
      * it.
      */
     static Matcher filterMatcher;

     /**
      * Return a print service that pipes the postscript data to the lpr spooler.
      */
     protected PrintService getLprPrintService(PrintRequestAttributeSet aset,
                                               int mediaTrayNumbers[],
                                               String lpCommand)
          throws AttributeException {

       if (filterMatcher == null) {
         String pattern =
           "(?((%%Page:)|(/ManualFeed false))|.)*";
         try {
           filterMatcher = Pattern.compile(pattern);
         } catch (PatternSyntaxException e) {
           String msg =
             Res.getCodedMessageWithArgs(
               33095,
               "stylesheet",
               "PrinterStyleSheet.getLPRPrintService",
               "Internal error: Failed parse pattern value \"{0}\". Msg={1}",
               new Object[] { pattern, e.getMessage() } );
           // The pattern is a constant, so a syntax error is reported as an internal error rather
           // than an attribute error.
           throw new CantHappenException(msg);
         }
       }
       PrintService result = null;
       // One patcher is created per lpr process, so its page count starts at zero for each spooled
       // stream.
       PostScriptTrayPatcher patcher =
         new PostScriptTrayPatcher(mediaTrayNumbers);

       // The printer name, when given, is passed straight through as the lpr "-P" argument.
       String lpargs[] = (lpCommand == null) ? new String[] {
         "/usr/bin/lpr",
         "-JJava Printing"
       } : new String[] {
         "/usr/bin/lpr",		    "-P" + lpCommand ,
         "-JJava Printing"
       };
       Process proc = null;
       try {
         // Each call starts a separate lpr process. A launch failure becomes an AttributeException
         // during init.
         proc = Runtime.getRuntime().exec(lpargs);
       } catch (Exception e) {
         String msg =
           Res.getCodedMessageWithArgs(
             33096,
             "stylesheet",
             "PrinterStyleSheet.getLPRPrintService",
             "Got an exception of type \"{0}\" when attempting to launch the spooler command \"{1}\" (cause={2})",
             new Object[] { e.getClass().getName(), lpargs[0], e.getMessage() } );
         throw new AttributeException(this.getClass().getName(), "", msg, e);
       }

       try {
         // Bytes written by the stream service pass through the matcher before reaching lpr's
         // standard input; the patcher's methods receive them one byte at a time.
         result = getStreamPrintService("application/postscript",
                                        filterMatcher.wrap(proc.getOutputStream(),
                                                           patcher));
       } catch (IOException e) {
         String msg =
           Res.getCodedMessageWithArgs(
             33097,
             "stylesheet",
             "PrinterStyleSheet.getLPRPrintService",
             "Got an exception of type \"{0}\" when attempting to write to the spooler \"{1}\" (cause={2})",
             new Object[] { e.getClass().getName(), lpargs[0], e.getMessage() } );
         throw new AttributeException(this.getClass().getName(), "", msg, e);
       }
       return result;
     }



	protected PrintService getStreamPrintService(String outputMimeType,
			OutputStream out) throws AttributeException {
		StreamPrintServiceFactory factories[] = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
		  DocFlavor.SERVICE_FORMATTED.PRINTABLE,
		  outputMimeType);

		// Null and empty both mean that no stream factory supports printable data in this MIME
		// type.
		if ((factories == null) || factories.length == 0) {
			throw new AttributeException(this.getClass().getName(), "",
				Res.getCodedMessageWithArgs(
				  33098,
				  "stylesheet",
				  "PrinterStyleSheet.getStreamPrintService",
				  "cannot find stream printer for mime type \"{0}\"",
				  new Object[]{outputMimeType}));
		}
		// Choose the first of the available stream print services
		return factories[0].getPrintService(out);
	}

	/**
	 * constructs the jobAttributes
	 */
	protected void applyJobAttributes(Attributes attrs) throws AttributeException {

		// PAGE
		// if no mediaTray, mediaName or mediaSizeName is defined use the pageFormat
		if ((pageFormat != null)
				&& (AttributeHelper.getStringAttribute(attrs, "mediaTray", null) == null)
				&& (AttributeHelper.getStringAttribute(attrs, "mediaName", null) == null)
				&& (AttributeHelper.getStringAttribute(attrs, "mediaSizeName", null) == null)) {
			// pageFormat is resolved into a media size name only when no explicit media attribute
			// is present.
			attributeSet.add(DimensionResolver.getMediaSizeName(pageFormat));
		}

		// if there is a filename the output goes to that file
		if (fileName != null) {
			// This request attribute asks the service to write its output to this file URI.
			attributeSet.add(new Destination(new File(fileName).toURI()));
		}

		// JOB
		if (jobName != null) {
			attributeSet.add(new JobName(jobName, Locale.getDefault()));
		}
		if (jobCopies != 1) {
			attributeSet.add(new Copies(jobCopies));
		}
		if ((fromPage != 1) || (toPage != 268435455)) {
			// For example, fromPage 3 with the default toPage gives PageRanges 3 through
			// 268435455.
			attributeSet.add(new PageRanges(fromPage, toPage));
		}
		if (twoSided) {
			// Two-sided printing here always uses long-edge binding.
			attributeSet.add(Sides.TWO_SIDED_LONG_EDGE);
		}

		// PRINTER
		if (monochrome) {
			attributeSet.add(Chromaticity.MONOCHROME);
		}
	}

	protected void applyPrinterAttributes(Attributes attrs) throws AttributeException {

		// iterate over all AttributeWrappers and add those whose attribute is set
		for (int i = 0; i < PrinterAttribs.attributeWrappers.length; i++) {
			// Wrappers whose attribute name is absent yield null and are skipped.
			PrintRequestAttribute attr = resolveAttribute(attrs, PrinterAttribs.attributeWrappers[i]);
			if (attr != null)
				attributeSet.add(attr);
		}

	}

	/**
	 * Returns the print attribute of the wrapper, or null if the attribute is not set
	 */
	protected PrintRequestAttribute resolveAttribute(Attributes attrs, AttributeWrapper attribut)
			throws AttributeException {

		String attval = AttributeHelper.getStringAttribute(attrs, attribut.getAttributeName(), null);
		if (attval == null) {
			return null;
		}

		// The wrapper converts the string using printService, which is why init sets the service
		// before calling this.
		return (PrintRequestAttribute) attribut.toPrintAttribute(attval, printService);

	}

	// Rethrows the throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception escape. The RuntimeException return type
		// lets callers write "throw sneakyThrow(...)", so the compiler sees the branch end there.
		throw (T) thrown;
	}

        /**
         * Acts as a Replacer for the lpr filter. A byte completing a bit 1 match counts as a page
         * start, a bit 2 match is replaced by a /MediaPosition entry for the current page's tray,
         * bytes are held while bit 0 is active, and all other bytes pass through.
         */
        static class PostScriptTrayPatcher implements Replacer {

          public static final String copyright =
            "(c) Copyright Example Corp.";

          /**
           * Holds the bytes of a match in progress. length counts the valid bytes, and the buffer
           * grows by doubling.
           */
          byte buffer[] = new byte[64];
          int length = 0;
          byte headerBytes[];
          byte trailerBytes[];

          /**
           * Counts the bit 1 matches seen so far. The tray for page n is mediaTrayNumbers[n-1].
           */
          int pageNumber = 0;
          int mediaTrayNumbers[];


          public PostScriptTrayPatcher(int mediaTrayNumbers[]) {
            this.mediaTrayNumbers = mediaTrayNumbers;
          }

          protected byte[] toBytes(String str) {
            // Each char is narrowed to its low 8 bits, so only text within that range survives
            // unchanged.
            byte t[] = new byte[str.length()];
            for(int i = 0; i < str.length(); i++) {
              t[i] = (byte) str.charAt(i);
            }
            return t;
          }


          @Override
          public void replaceMatched
            (
              OutputStream out,
              byte b,
              BitSet active,
              BitSet matched
            )
            throws IOException {
            if (matched.get(1)) {
              // The page count rises before the byte is written, so a later tray patch on this
              // page uses the new count.
              this.pageNumber++;
              writeFlushedByte(out, b);
              this.length = 0;
            } else if (matched.get(2)){
              // Neither the held bytes nor b are written, so the whole matched text is replaced by
              // the tray setting.
              writeTrayPosition(out, b);
              this.length = 0;
            } else if (active.get(0)) {
              // Part of a possible match, held back until the match resolves.
              appendByte(b);
            } else {
              // Put the replaced char through.
              writeFlushedByte(out, b);
              // flushBuffer leaves length unchanged, so it is reset here to avoid writing the same
              // bytes twice.
              this.length = 0;
            }
          }

          @Override
          public void replaceUnmatched
            (
              OutputStream out,
              byte b
            ) {

            // We use greedy matching
            throw new CantHappenException(
                  Res.getCodedMessage(
                    33100,
                    "stylesheet",
                    "PrinterStyleSheet.PostScriptTrayPatcher.rejected",
                    "Internal error: reject called") );
          }

          @Override
          public void finish(OutputStream out)
            throws IOException {
            // Emits any bytes still held when the stream ends, so a partial match at the end is
            // not lost.
            flushBuffer(out);
          }

          protected void appendByte(byte b) {
            // For example, the 65th held byte finds length 64, so the buffer is first copied into
            // a 128-byte array.
            if (this.length >= this.buffer.length) {
              byte nbuf[] = new byte[this.buffer.length * 2];
              for(int j = 0; j < buffer.length; j++) {
                nbuf[j] = this.buffer[j];
              }
              this.buffer = nbuf;
            }
            this.buffer[this.length++] = b;
          }

          protected void flushBuffer(OutputStream out)
            throws IOException {
            // length is not changed here; callers reset it after flushing.
            for (int i = 0; i < this.length; i++) {
              out.write(this.buffer[i]);
            }
          }

          protected void writeFlushedByte(OutputStream out, byte b)
            throws IOException {
            flushBuffer(out);
            out.write(b);
          }

          protected void writeTrayPosition(OutputStream out, byte b)
            throws IOException {
            // For example, with trays {3, 1}: before any page, idx clamps to 0 and gives
            // /MediaPosition 3. On page 2, idx 1 gives 1. On page 5, idx 4 clamps to 1, so the
            // last tray repeats. The array needs at least one entry.
            int idx = this.pageNumber - 1;
            if (idx < 0) {
              idx = 0;
            }
            if (idx >= this.mediaTrayNumbers.length) {
              idx = this.mediaTrayNumbers.length - 1;
            }
            // The text is formatted through Res and converted with toBytes. No separator is added
            // around it.
            out.write(toBytes(
                      Res.formatMessage(
                        "stylesheet",
                        "PrinterStyleSheet.PostScriptTrayPatcher.patchText",
                        "/MediaPosition {0}",
                        new Object[] { Integer.valueOf(mediaTrayNumbers[idx])})));
          }

       }

}
