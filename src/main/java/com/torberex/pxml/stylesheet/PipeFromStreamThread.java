package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.main.Version;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.Util;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Thread that parses an XML input source and feeds the parse events to the
 * loader stylesheet of a pipe.
 * <br>Also reports errors and creates input sources from strings, files, stdin and sockets.
 */
public class PipeFromStreamThread extends Thread {
	public static final String COPYRIGHT = "(c) Copyright Example Vendor";

	static Logger LOG = Logger.getLogger(PipeFromStreamThread.class);

	XMLReader reader;
	InputSource source;
	StyleSheetPipe pipe;

	/**
	 * Creates a new instance of PipeFromStreamThread.
	 * @param reader The actual reader that parses the XML
	 * @param source the stream xml source
	 * @param pipe the pipe whose loader stylesheet receives the parse events.
	 */
	public PipeFromStreamThread(XMLReader reader, InputSource source, StyleSheetPipe pipe) {
		this.reader = reader;
		this.source = source;
		this.pipe = pipe;
		// The loader gets all parse events, so it must be the content handler before parsing
		// starts.
		LoaderStyleSheet loader = pipe.getLoader();
		loader.setStopAfterRoot(true);
		reader.setContentHandler(loader);
		// Must run before parsing, because it may replace the byte stream of the source.
		treatCompressedSource(source);
	}
	/**
	 * Creates a new instance of PipeFromStreamThread with a new XMLReader.
	 * @param source the stream xml source
	 * @param pipe the pipe whose loader stylesheet receives the parse events.
	 */

	public PipeFromStreamThread(InputSource source, StyleSheetPipe pipe) {
		this(PipeFromStreamThread.createXmlReader(), source, pipe);
	}

	
	/**
	 * Creates a namespace aware XMLReader with string interning.
	 * @return a new XMLReader.
	 */
	private static XMLReader createXmlReader(){
		try {
			SAXParserFactory parserFactory = Util.newSaxParserFactory();
			SAXParser p = parserFactory.newSAXParser();
			XMLReader rdr = p.getXMLReader();

			//set namespace and string interning features
			rdr.setFeature("http://xml.org/sax/features/string-interning", Boolean.TRUE);
			rdr.setFeature("http://xml.org/sax/features/namespaces", Boolean.TRUE);
			return rdr;
		} catch (FactoryConfigurationError e) {
			throw new CantHappenException(e);
		} catch (ParserConfigurationException e) {
			throw new CantHappenException(e);
		} catch (SAXException e) {
			throw new CantHappenException(e);
		}
	}
	
	/**
	 * Handle the compression of the XML Stream. 
	 * When gzipped sources are enabled and the stream starts with the gzip
	 * magic number, the stream is wrapped in a GZIPInputStream.
	 * @param src the input source
	 */
	protected void treatCompressedSource(InputSource src) {
		if (src == null) {
			return;
		}
		InputStream is = src.getByteStream();
		if (is != null && StyleSheetMain.gzippedSources) {
			// Peeking at the header needs mark/reset; BufferedInputStream provides them when the
			// stream does not.
			if (!is.markSupported()) {
				is = new BufferedInputStream(is);
			}
			// Only two bytes are read before the reset, well within the 100-byte limit.
			is.mark(100);
			try {
				int b = readLittleEndianShort(is);
				// gzip data starts with bytes 0x1f 0x8b. Read little-endian they give 0x8b1f, the
				// value of GZIP_MAGIC.
				if (b == GZIPInputStream.GZIP_MAGIC) {
					// The reset happens in both branches: GZIPInputStream must read the header
					// itself, and plain XML must start at its first byte.
					is.reset();
					is = new GZIPInputStream(is);
				} else {
					is.reset();
				}
			} catch (IOException e) {
				// A stream shorter than two bytes ends up here through the EOFException from
				// readByte.
				logError(Res.getCodedMessageWithArgs(33129,
						"stylesheet", "PipeFromStreamThread.treatCompressedSource",
						"IOException reading compressed source (cause={0})",
						new Object[] { e.getMessage() }), e);
			}
			// The wrapper replaces the original stream because it holds the mark and any buffered
			// bytes.
			src.setByteStream(is);
		}
	}

	/**
	 * Helper method, Read an 16 bit integer in the little endian format
	 * 
	 * @param i
	 *            stream, mark set before invocation
	 * @return 16 bit integer
	 * @throws IOException
	 */
	private int readLittleEndianShort(InputStream i) throws IOException {
		// Example: bytes 0x1f then 0x8b give 0x8b << 8 | 0x1f = 0x8b1f.
		int lsb = readByte(i);
		int msb = readByte(i);
		return msb << 8 | lsb;
	}

	/**
	 * Helper method, Read an 8 bit integer
	 * 
	 * @param i
	 *            stream, mark set before invocation
	 * @return byte
	 * @throws IOException
	 */
	private int readByte(InputStream i) throws IOException {
		int info = i.read();
		// End of stream becomes EOFException so that -1 never gets mixed into the short.
		if (info == -1) {
			throw new EOFException();
		}
		return info;
	}

	/**
	 * This method actually parses the source stream of bytes.
	 * @throws java.io.IOException
	 */
	public void parseSource() throws IOException   {
		try {
			reader.parse(source);
		} catch (SAXException e) {
			// SAXException escapes undeclared, so run sees the original type, such as
			// SAXEOFException, in its catch.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Runs the thread once.
	 */
	@Override
	public void run() {
		boolean bad = false;

		if (StyleSheetMain.debug && LOG.isInfoEnabled()) {
			StyleSheetMain.reportStarted();
		}

		try {
			parseSource();
			assert(false); //ensure flow never reaches here
            if (pipe.getResponseWriter() != null) {
                pipe.getResponseWriter().writeDone();
            }
		} catch (Throwable e) {
			//drain the remaining input so the sending side can close the stream
			Future<Boolean> nibbling = null;
			// The drain runs while the error is reported below; its result is awaited further
			// down.
			if (!StyleSheetMain.compatLevel6 && pipe.getResponseWriter() != null) {
				nibbling = Executors.newSingleThreadExecutor().submit(new Callable<Boolean>() {
					public Boolean call() {
						InputStream s = source.getByteStream();
						long total = 0;
						byte[] buf = new byte[4096];
						int read;
						try {
							while ((read = s.read(buf)) != -1) {
								total += read;
							}
						} catch (IOException e) {
						}
						return Boolean.TRUE;
					}
				});
			}
			// SAXEOFException counts as success and AbortException as an abort. Only other
			// throwables set bad, which leads to exit code 1.
			if (e instanceof SAXEOFException) {
				if (pipe.getResponseWriter() != null) {
					pipe.getResponseWriter().writeDone();
				}
			} else if (e instanceof AbortException) {
				if (pipe.getResponseWriter() != null) {
					pipe.getResponseWriter().writeAbort();
				}
			} else {
				bad = true;
				boolean printDetails = true;
				// With gstErrorFormat, an AttributeException with both a non-empty name and a
				// non-empty value is reported as one line instead of the full dump.
				if (StyleSheetMain.gstErrorFormat && 
						e instanceof AttributeException) {
					AttributeException pe = (AttributeException) e;
					if (pe.getAttributeName() != null
							&& pe.getAttributeName().length() > 0
							&& pe.getAttributeValue() != null
							&& pe.getAttributeValue().length() > 0) {
						printDetails = false; //a single location line is printed instead
						String systemId = pipe.getSystemId();

						// Only file: ids are rewritten; other system ids are printed as they are.
						if (systemId != null && systemId.startsWith("file:")) {
							// convert to a "nice" file name.
							// on linux, the getPath() method will give us the
							// literal "/"
							// on windows it gives us '/c:..' so we gotta lop off
							// that leading '/'
							try {
								java.net.URI uri = new java.net.URI(systemId);
								systemId = uri.getPath();
								if (systemId == null) {
									systemId = "";
								}
							} catch (URISyntaxException e1) {
								// Fallback for ids that are not valid URIs: drop the 5 characters
								// of "file:" and decode only %20.
								systemId = systemId.substring(5).replaceAll(
										"%20", " ");
							}

							// Example: file:/c:/work/a.xml gives path /c:/work/a.xml, then
							// c:/work/a.xml.
							if (systemId.matches("/[A-Za-z]:.*")) {
								systemId = systemId.substring(1);
							}
						}

						// Format: path:name, value:error:message.
						String scope = systemId + ":"
								+ pe.getAttributeName() + ", "
								+ pe.getAttributeValue() + ":" + "error"
								+ ":" + pe.getMessage();
						LOG.error(scope, pe);

						logMessage(scope);
					}
				}
				if (printDetails) {
					logMessage(Res.getLocalizedMessage("stylesheet", "PipeFromStreamThread.null", "Exception at document location :"));
					if (e instanceof SAXParseException) {
						SAXParseException spe = (SAXParseException) e;
						LOG.error(
										"exception at document location "
												+ spe.getSystemId() + ", line " +
												spe.getLineNumber(), e);
						logMessage(
										Res.formatMessage("stylesheet", "PipeFromStreamThread.null", "{0}systemId={1} line no={2}",
												new Object[] {
														spe.getPublicId() != null ? "publicId=" +
														spe.getPublicId() +	" " : "",
														spe.getSystemId(),
														Integer.valueOf(spe.getLineNumber()) }));
					} else {
						LOG.error("exception", e);
					}
					StyleSheetEnumeration en = pipe.getLoaderSheets();
					while (en.hasMoreElements()) {
						StyleSheet s = en.nextSheet();
						logMessage(
										Res.formatMessage("stylesheet", "PipeFromStreamThread.null", "{0}: element no {1} path={2}",
												new Object[] { s.getClass().getName(),
														Integer.valueOf(s.getElementCount()),
														s.getCurrentPath() }));
					}
					logMessage(
							Res.getLocalizedMessage("stylesheet", "PipeFromStreamThread.null", "Processor error:"));
					logException(e);
					// A SAXException keeps its wrapped exception in getException(), not
					// getCause(), so that is the first link; after it the getCause() chain is
					// followed.
					for (Throwable c = e instanceof org.xml.sax.SAXException ?
									((SAXException) e).getException() : e
									.getCause(); c != null; c = c
									.getCause()) {
						logMessage(Res.formatMessage("stylesheet", "PipeFromStreamThread.null", "Wrapped exception: {0}",
										new Object[] { c.getMessage() }));
						logException(c);
					}
				}
				// Exceptions from onError are swallowed so that writeError is still sent.
				try {
					pipe.getLoader().onError(e);
				} catch (Exception e3) {
				}
				if (pipe.getResponseWriter() != null) {
					pipe.getResponseWriter().writeError();
				}
			}
			// Same condition as the submit above, so nibbling is non-null here. The wait is capped
			// at 10 seconds.
			if (!StyleSheetMain.compatLevel6 && pipe.getResponseWriter() != null) {
				try {
					nibbling.get(10, TimeUnit.SECONDS);
				} catch (TimeoutException toe) {
					LOG.warn(Res.getLocalizedMessage("stylesheet", "PipeFromStreamThread.null", "Timeout waiting 10 seconds for the sending side to close the stream"));
				} catch (Exception ioe) {

				}
			} 
			try {
				// Closed only after the drain has finished or timed out. A -url source (sourceFromString)
				// has no byte stream; the parser opened and closed its own.
				if (source.getByteStream() != null) source.getByteStream().close();
			} catch (IOException ioe) {
				//ignore
			}	
		} finally {
			// Statistics are recorded on success and on failure alike.
			if (StyleSheetMain.debug && LOG.isInfoEnabled()) {
				StyleSheetMain.updateStatistics(pipe.getSystemId(),
												pipe.getElapsedTime(),
												pipe.getErrorCode(),
												pipe.getErrorMessage());
			}
		}
		// Reached on both paths; bad is set only by an error other than SAXEOFException or
		// AbortException.
		exit(bad ? 1 : 0);
	}

	/**
	 * Exits the VM in batch mode, or when neither trace nor debug is on.
	 * @param rc Exit code, 1 is bad, 0 is OK.
	 */
	protected void exit(int rc) {
		// Outside batch mode, tracing or debug keeps the VM running and the thread just returns.
		if (StyleSheetMain.batchMode
				|| (!StyleSheetMain.traceFlag && !StyleSheetMain.debug)) {
			// Closed before System.exit so the response is complete before the VM stops.
			if (pipe.getResponseWriter() != null) {
				pipe.getResponseWriter().close();
			}
			System.exit(rc);
		}
	}

	/**
	 * Log the error message and Throwable.
	 * @param scope the message to log.
	 * @param e the error that will be logged.
	 */
	protected void logError(String scope, Throwable e) {
		logMessage(scope);
		LOG.error(scope, e);
	}

	/**
	 * Log the message and flush the buffers.
	 * @param msg the message.
	 */
	protected void logMessage(String msg) {
		if (pipe.getResponseWriter() != null) {
			pipe.getResponseWriter().println(msg);
			pipe.getResponseWriter().flush();
		}
		// Console output is skipped only when debug is on without tracing.
		if (StyleSheetMain.traceFlag || !StyleSheetMain.debug) {
			StyleSheetMain.printLine(msg);
		}
	}

	/**
	 * Dumps the stack trace for the exception.
	 * @param e the exception with a stack trace.
	 */
	protected void logException(Throwable e) {
		if (pipe.getResponseWriter() != null) {
			e.printStackTrace(pipe.getResponseWriter());
			pipe.getResponseWriter().flush();
		}
		if (StyleSheetMain.traceFlag || !StyleSheetMain.debug) {
			e.printStackTrace(StyleSheetMain.getOutput());
		}
	}

	/**
	 * Creates a standard InputSource from a system id.
	 * @param source the system id of the XML stream.
	 * @return the resulting InputSource.
	 */
	public static InputSource sourceFromString(String source) {
		// Only the system id is set; the SAX parser opens the resource from it.
		return new InputSource(source);
	}
	/**
	 * Create the input source from standard input.  Publicid is <em>-//EXAMPLEVENDOR//any XML stdin//EN</em>
	 * @param systemId the system id to set, or null
	 * @return new input source from stdin
	 */

	public static InputSource sourceFromStdin(String systemId) {
		InputSource source;
		
		// License negotiation uses the same stdin and stdout and runs before the XML input is
		// wrapped.
		if (!Version.isInternal()) {
			Wrt.negotiateLicense(System.in, System.out);
		}

		
		source = new InputSource(new FileInputStream
				(FileDescriptor.in));
		source.setPublicId("-//EXAMPLEVENDOR//any XML stdin//EN");
		if (systemId != null) {
			source.setSystemId(systemId);
		}
		return source;
	}

	/**
	 * Creates an input source from a file
	 * @param path a valid File path to the input source
	 * @return the input source
	 * @throws java.io.FileNotFoundException
	 */
	public static InputSource sourceFromPath(String path) throws
			FileNotFoundException {
		return sourceFromFile(new File(path));
	}

	/**
	 * Create an input source from a file
	 * @param file the file that will be used to create the input source
	 * @return the input source
	 * @throws java.io.FileNotFoundException
	 */
	public static InputSource sourceFromFile(File file) throws
			FileNotFoundException {
		InputSource source = 
			new InputSource(new FileInputStream(file));
		// run turns this file: URI back into a plain path for gstErrorFormat messages.
		source.setSystemId((file.toURI()).toString());
		return source;
	}

	/**
	 * Creates an input source from a socket.  The Public Id is <em>-//EXAMPLEVENDOR//any XML listen//EN</em>
	 * @param socket the socket source for the XML stream
	 * @param systemId the <em>systemId</em> for the input source
	 * @return the input source, wrapped in a buffered input stream
	 * @throws java.io.IOException
	 */
	public static InputSource sourceFromSocket(Socket socket, String systemId) throws IOException {
		InputSource source= null;
		
		if (!Version.isInternal()) {
			Wrt.negotiateLicense(socket.getInputStream(), 
					new PrintStream(socket.getOutputStream()));
		}
		
		// BufferedInputStream supports mark, so treatCompressedSource does not wrap it again.
		source = new InputSource(new BufferedInputStream(
				socket.getInputStream()));
		source.setPublicId("-//EXAMPLEVENDOR//any XML listen//EN");
		if (systemId != null) {
			source.setSystemId(systemId);
		}
		return source;
	}

	/**
	 * Rethrows the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
