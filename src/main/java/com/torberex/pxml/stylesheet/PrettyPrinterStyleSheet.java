package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.XMLConstants;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Pretty print the dynamic pxml.
 */
public class PrettyPrinterStyleSheet extends StyleSheet {
  /**
   * Holds copyright notice.
   */
  public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Corp.";

  /**
   * Class specific logger.
   */
  static Logger logger = Logger.getLogger(PrettyPrinterStyleSheet.class);

  /**
   * used for mkid's generation (static counter).
   */
  static int idCounter = 0;

  /**
   * depth of recursion = indent level.
   */
  int indent = 0;

  // init attributes
  String publicId = null;

  String systemId = null;

  String docTypeName = null;

  String encoding = null;

  boolean ignoreWriteErrors;

  boolean html = false;

  boolean preserveSpaces = true;

  boolean text = false;

  boolean mkid = false;

  boolean tee = true;

  boolean writeGZipped = false;

  boolean writeCompressed = false;

  boolean writeMagic = false;

  boolean useAbortableWriter = true;

  String writeToFile;

  boolean writeFileAsAWhole = false;

  /**
   * Defaults to this instance's hash code, so ids from different instances differ unless idprefix
   * is set.
   */
  String idPrefix = "" + hashCode();

  // write methods output
  Writer out = null;

  /**
   * True while "<name attrs" has been written but its closing '>' has not, so text or an
   * empty-element close can still decide how to end the tag.
   */
  boolean pendingStartTag = false;

  NamespaceStack namespaces = new NamespaceStack();

  /**
   * True only right after writeLine. endElementEvent uses it to decide whether the closing tag
   * needs its own indent.
   */
  boolean lineEnded = false;

  /**
   * Once set, closeWriter no longer flushes or closes the writer.
   */
  boolean failed = false;

  /**
   * Constructor.
   *
   * @param nextStyleSheet next stylesheet.
   */
  public PrettyPrinterStyleSheet(StyleSheet nextStyleSheet) {
    super(nextStyleSheet);
  }

  /**
   * Sets the failed flag, and tests attribute ignoreWriteErrors. Depending on its value, decides whether to throw an
   * exception and stop everything, or just go on.
   *
   * @param e the write exception.
   * @throws AbortException if e is an instance of AbortableWriter.AbortedWriteException
   * @throws ProcessingException if ignoreWriteErrors attribute not set.
   */
  public void handleWriteError(Exception e) {
    // With ignoreWriteErrors, out is dropped so all later writes are silently discarded. Otherwise
    // the exception escapes undeclared through sneakyThrow.
    failed = true;
    if (ignoreWriteErrors) {
      logger.warn(Res.formatMessage("stylesheet", "PrettyPrinterStyleSheet.writeException",
          "{0}: write failure, Exception: {1}", new Object[] {getClass().getName(), e.getMessage()}));
      out = null;
    } else {
      // the remote client sent an abort request
      if (e instanceof AbortableWriter.AbortedWriteException) {
        // The leading throw only tells the compiler control ends here; sneakyThrow never returns.
        throw sneakyThrow(new AbortException(""));
      } else {
        throw sneakyThrow(new ProcessingException(Res.formatMessage("stylesheet",
            "PrettyPrinterStyleSheet.writeException", "{0}: write failure, Exception: {1}",
            new Object[] {getClass().getName(), e.getMessage()})));
      }
    }
  }

  /**
   * Write a string. Write errors are handled by {@link #handleWriteError(Exception)}, which ignores them if the
   * ignoreWriteErrors attribute is set.
   *
   * @param s the string to write.
   */
  public void write(String s) {
    if (out != null) {
      try {
        out.write(s, 0, s.length());
      } catch (IOException e) {
        handleWriteError(e);
      }
    }
    // Reset even when out is null, so indentation decisions stay the same whether or not output is
    // live.
    lineEnded = false;
  }

  /**
   * Write a line.
   *
   * @param s the string to write.
   */
  public void writeLine(String s) {
    write(s);
    write("\n");
    // Set after write, because each write clears the flag.
    lineEnded = true;
  }

  /**
   * Write a string.
   *
   * @param cbuf the buffer to write part of.
   * @param off offset in buffer.
   * @param len length to write.
   * @throws IOException in case of io error.
   */
  public void write(char[] cbuf, int off, int len) throws IOException {
    // Unlike write(String), IO errors propagate here; callers route them to handleWriteError.
    if (out != null) {
      out.write(cbuf, off, len);
    }
  }

  /**
   * Write optional mkid {@link #idPrefix} + zero-padded counter.
   */
  protected void writeMkid() {
    if (mkid) {
      String msg1 = "" + idCounter++;
      // Pads the counter to ten characters: 9 zeros are cut by the digit count minus one. For
      // example, 7 gives "0000000007" and 42 gives "0000000042". idCounter is static, so numbering
      // continues across instances.
      write(idPrefix + "_" + "000000000".substring(msg1.length() - 1) + msg1 + " ");
    }
  }

  /**
   * Write indent.
   */
  protected void writeIndent() {
    for (int i = 0; i < indent; i++) {
      write("    ");
    }
  }

  /**
   * Write indent.
   *
   * @param c indent marker char, not written.
   */
  protected void writeIndent(char c) {
    // The marker char is ignored; the output matches writeIndent(), four spaces per level.
    for (int i = 0; i < indent; i++) {
      write("    ");
    }
  }

  /**
   * @param s name.
   * @param p public id.
   * @param s1 system id.
   */
  public void writeNotationDecl(String s, String p, String s1) {
    writeMkid();
    writeIndent();
    writeLine("notationDecl() name=" + s + " publicId=" + p + " systemId=" + s1);
  }

  /**
   * @param s name.
   * @param s1 public id.
   * @param s2 system id.
   * @param s3 notation name.
   */
  public void writeUnparsedEntityDecl(String s, String s1, String s2, String s3) {
    writeMkid();
    writeIndent();
    writeLine("unparsedEntityDecl() name=" + s + " publicId=" + s1 + " systemId=" + s2 + " notationName=" + s3);
  }

  // Declaration

  /**
   * @return doc type name or empty string.
   */
  protected String getDocTypeName() {
    if (docTypeName != null) {
      return docTypeName;
    }
    return "";
  }

  /**
   * @return public id or empty string.
   */
  protected String getPublicId() {
    if (publicId != null) {
      return publicId;
    }
    return "";
  }

  /**
   * @return system id or empty string.
   */
  protected String getSystemId() {
    if (systemId != null) {
      return systemId;
    }
    return "";
  }

  /**
   * @see StyleSheet#startContentEvent()
   */
  @Override
  public void startContentEvent() {
    // A DOCTYPE is emitted only if a public or system id is non-empty. An unset docTypeName yields
    // an empty name.
    if (!getPublicId().equals("") || !getSystemId().equals("")) {
      writeMkid();
      writeLine("<!DOCTYPE " + getDocTypeName() + " PUBLIC \"" + getPublicId() + "\" \"" + getSystemId() + "\">");
    }
  }

  /**
   * Put a new processing instruction.
   *
   * @param target the processing instruction target.
   * @param data the processing instruction data, or null if none was supplied.
   * @throws AttributeException in case of error
   */
  @Override
  public void processingInstruction(String target, String data) throws AttributeException {
    // tee only controls forwarding downstream; the instruction is always written locally.
    if (tee) {
      super.processingInstruction(target, data);
    }
    writeProcessingInstruction(target, data);
  }

  /**
   * close the open start tag in inline mode.
   */
  protected void closeTagInline() {
    if (pendingStartTag) {
      write(">");
      pendingStartTag = false;
    }
  }

  /**
   * close the open start tag in line mode.
   */
  protected void closeTagLine() {
    if (pendingStartTag) {
      writeLine(">");
      pendingStartTag = false;
    }
  }

  /**
   * Method called on processing instruction, see {@link #processingInstruction(String, String)}.
   *
   * @param target the processing instruction target
   * @param data the processing instruction data
   */
  public void writeProcessingInstruction(String target, String data) {
    // An open start tag is closed first, so the instruction does not land inside it.
    closeTagLine();
    write("<?" + target);
    if (data != null && data.length() > 0) {
      write(" " + data);
    }
    writeLine("?>");
  }

  /**
   * Announce the end of an XML document (end of event flow).
   *
   * @see StyleSheet#endDocument()
   */
  @Override
  public void endDocument() {
    // The writer is closed before the rename, so the final name only appears once the ".part" file
    // is complete.
    closeWriter();
    // Rename the file (was suffixed with the .part suffix)
    if (writeFileAsAWhole && writeToFile != null) {
      File part = new File(writeToFile + ".part");
      part.renameTo(new File(writeToFile));
    }
    super.endDocument();
  }

  /**
   * Close out stream or socket if needed.
   */
  protected void closeWriter() {
    if (out != null && (!failed)) {
      try {
        out.flush();
        out.close();
      } catch (IOException e) {
        handleWriteError(e);
      }
    }
  }

  /**
   * There was an error in an upper event generated stylesheet. Flush and close output., see {@link
   * StyleSheet#onError(Throwable)}
   *
   * @param e the throwable instance.
   */
  @Override
  public void onError(Throwable e) {
    try {
      // The open start tag is closed first, so the processing instructions below stay well-formed.
      closeTagLine();
      // Add error/exception processing instruction to output before closing stream
      Throwable t = e;
      // A null message prints as "null". Each cause in the chain is written as its own
      // WrappedException instruction.
      writeLine("<?Exception className=\"" + t.getClass().getName() + "\" message=\""
          + Util.escapeXmlAttribute("" + t.getMessage()) + "\" stackTrace=\""
          + Util.escapeXmlAttribute(stackTraceOf(e)) + "\"?>");
      while ((t = t.getCause()) != null) {
        writeLine("<?WrappedException className=\"" + t.getClass().getName() + "\" message=\""
            + Util.escapeXmlAttribute("" + t.getMessage()) + "\" stackTrace=\""
            + Util.escapeXmlAttribute(stackTraceOf(t)) + "\"?>");
      }
      closeWriter();

    } catch (Exception e2) {
      // SAX exceptions raised while reporting are ignored, anything else propagates
      if (!(e2 instanceof SAXException)) {
        // Only SAXException is swallowed, so super.onError still runs. Anything else propagates
        // and skips it.
        throw e2;
      }
    }
    super.onError(e);
  }

  /**
   * @param t Throwable to print into a string.
   * @return string containing throwable stacktrace
   */
  static String stackTraceOf(Throwable t) {
    StringWriter wr = new StringWriter();
    t.printStackTrace(new PrintWriter(wr));
    return wr.toString();
  }

  /**
   * @param namespaceURI Namespace URI (document).
   * @param localName Local generic identifier (element).
   * @param qName The XML qualified name of this element.
   * @param atts attributes passed to this element.
   * @see StyleSheet#startElementEvent(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  @Override
  public void startElementEvent(String namespaceURI, String localName, String qName, Attributes atts) {
    // In text mode element events are dropped entirely, and the next stylesheet does not receive
    // them either.
    if (text) {
      // empty
    } else {
      // The previous start tag is closed on its own line before the new one begins. The flag is
      // then set so attributes and xmlns can follow the name.
      closeTagLine();
      pendingStartTag = true;
      writeMkid();
      writeIndent('{');
      write("<");
      // Writes the element name, its attributes and any pending xmlns declarations, in that order.
      namespaces.startElement(namespaceURI, localName, atts);
      indent++;
      super.startElementEvent(namespaceURI, localName, qName, atts);
    }
  }

  /**
   * @param namespaceURI Namespace URI (document).
   * @param localName Local generic identifier (element).
   * @param qName The XML qualified name of this element.
   * @see StyleSheet#endElementEvent(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void endElementEvent(String namespaceURI, String localName, String qName) {
    if (text) {
      // empty
    } else {
      // The indent is lowered first so the closing tag lines up with its start tag.
      indent--;
      // A start tag with no content collapses to "/>". In mkid mode separate open and close tags
      // are always written.
      if (pendingStartTag && (!mkid)) // empty element tag
      {
        writeLine("/>");
      } else {
        if (pendingStartTag) {
          writeLine(">");
        }
        // After inline text the closing tag stays on the same line, without indent or id.
        if (lineEnded) {
          writeMkid();
          writeIndent('}');
        }
        write("</");
        // The name is read before namespaces.endElement pops its scope.
        namespaces.writeElementName();
        writeLine(">");
      }
      pendingStartTag = false;
      super.endElementEvent(namespaceURI, localName, qName);
      namespaces.endElement();
    }
  }

  /**
   * Write the characters and pass the event on to super characters.
   *
   * @param s the characters string.
   *
   * @see StyleSheet#characters(java.lang.String)
   */
  @Override
  public void characters(String s) {
    closeTagInline();
    if (s != null) {
      char[] instr = s.toCharArray();
      // Always passes a fresh array, so the in-place nbsp replacement never touches the caller's
      // string.
      characters(instr, 0, s.length());
    }
    // Only this overload forwards character data to the next stylesheet.
    super.characters(s);
  }

  /**
   * Write character data, raw in text mode, escaped otherwise.
   *
   * @param chars the characters array.
   * @param start the start point in the characters array.
   * @param numchars the number of characters.
   *
   * @see StyleSheet#characters(char[], int, int)
   */
  @Override
  public void characters(char[] chars, int start, int numchars) {
    if (text) {
      // Text mode writes data unescaped and without mkid ids.
      writeRaw(chars, start, numchars);
    } else {
      closeTagInline();
      writeMkid();
      if (html && preserveSpaces) {
        // Mutates the caller's array in place.
        replaceSpacesWithNbsp(chars, start, numchars);
      }
      writeEscaped(chars, start, numchars, true);
    }
  }

  /**
   * Replace two or more consecutive spaces (char 32) in character data with non breaking spaces (&amp;nbsp; char 160).
   *
   * The first and the last spaces are also replaced with non breaking spaces.
   *
   * @param buf character data buffer.
   * @param offset offset in buffer.
   * @param count number of characters to process.
   */
  protected void replaceSpacesWithNbsp(char[] buf, int offset, int count) {
    if (count <= 0)
      return;
    int spaceCount = 0;
    // A leading space is always replaced, and counting it makes a following space part of a run.
    if (buf[offset] == ' ') {
      spaceCount++;
      buf[offset] = (char) 160;
    }
    int end = offset + count - 1;
    for (int i = offset + 1; i <= end; i++) {
      if (buf[i] == ' ') {
        // The first space of a run stays breakable and later ones become nbsp. For example, "a  b"
        // becomes "a", space, nbsp, "b".
        if (spaceCount++ > 0) {
          buf[i] = (char) 160;
        }
      } else {
        spaceCount = 0;
      }
    }
    // A trailing space is replaced even when it stands alone.
    if (buf[end] == ' ') {
      buf[end] = (char) 160;
    }
  }

  /**
   * Write escaped text.
   *
   * @param ch the char array.
   * @param start the start point in the array.
   * @param len the number of characters to write.
   * @param txt true for text, false for attribute value.
   */
  protected void writeEscaped(char[] ch, int start, int len, boolean txt) {
    // curstart marks the start of the not yet written run. Each special char flushes that run
    // before writing its replacement.
    int curstart = start;
    int end = start + len;
    try {
      for (int i = start; i < end; i++) {
        char c = ch[i];
        switch (c) {
          case '&':
            if (i > curstart) {
              write(ch, curstart, i - curstart);
            }
            curstart = i + 1;
            write("&amp;");
            break;
          case '\"':
            if (i > curstart) {
              write(ch, curstart, i - curstart);
            }
            curstart = i + 1;
            write("&quot;");
            break;
          case '<':
            if (i > curstart) {
              write(ch, curstart, i - curstart);
            }
            curstart = i + 1;
            write("&lt;");
            break;
          case '>':
            if (i > curstart) {
              write(ch, curstart, i - curstart);
            }
            curstart = i + 1;
            write("&gt;");
            break;
          // Case order does not matter in a switch, so tab, CR, LF and 160 still get their own
          // cases below. Other chars below 0x20 or above 0x7f become decimal references, e.g. 233
          // gives "&#233;".
          default:
            if (c < 0x20 || c > 0x7f) {
              if (i > curstart) {
                write(ch, curstart, i - curstart);
              }
              curstart = i + 1;
              write("&#");
              if (Character.isHighSurrogate(c) && i + 1 < end && Character.isLowSurrogate(ch[i + 1])) {
                write(String.valueOf(Character.toCodePoint(c, ch[++i])));
                curstart = i + 1;
              } else {
                write(String.valueOf((int) c));
              }
              write(";");
            }
            break;
          case 0x09:
            if (i > curstart) {
              write(ch, curstart, i - curstart);
            }
            curstart = i + 1;
            write("&#x9;");
            break;
          case 0x0d:
            if (i > curstart) {
              write(ch, curstart, i - curstart);
            }
            curstart = i + 1;
            // In HTML text a CR becomes a line break. In attribute values it stays a character
            // reference so it survives attribute normalization.
            if (html && txt) {
              write("<br/>");
            } else {
              write("&#xd;");
            }
            break;
          case 0x0a:
            if (i > curstart) {
              write(ch, curstart, i - curstart);
            }
            curstart = i + 1;
            // In XML text a newline is written as is; in attributes it is encoded so it is not
            // normalized to a space.
            if (txt) {
              if (html) {
                write("<br/>");
              } else {
                write("\n");
              }
            } else {
              write("&#xa;");
            }
            break;
          case (char) 160: // non breaking white space: &nbsp;
            if (i > curstart) {
              write(ch, curstart, i - curstart);
            }
            curstart = i + 1;
            write("&#xa0;");
            break;
        }
      }
      if (curstart < end) {
        write(ch, curstart, end - curstart);
      }
    } catch (IOException e) {
      handleWriteError(e);
    }
    // In mkid mode every escaped block ends a line, attribute values included.
    if (mkid) {
      write("\n");
    }
  }

  /**
   * Write raw (unescaped) text.
   *
   * @param ch the char array.
   * @param start the start point in the array.
   * @param len the number of characters to write.
   */
  protected void writeRaw(char[] ch, int start, int len) {
    try {
      write(ch, start, len);
    } catch (IOException e) {
      handleWriteError(e);
    }
  }

  /**
   * Reads the Attributes comming from the Reader of the XML file, see {@link StyleSheet#init(Attributes)}.
   *
   * @param attribList an instance of Attributes.
   */
  @Override
  public void init(Attributes attribList) throws AttributeException {
    ignoreWriteErrors = AttributeHelper.getBooleanAttribute(attribList, "ignoreWriteErrors", false);
    publicId = AttributeHelper.getStringAttribute(attribList, "publicID", null);
    systemId = AttributeHelper.getStringAttribute(attribList, "systemID", null);
    docTypeName = AttributeHelper.getStringAttribute(attribList, "docTypeName", null);
    // Encoding, html, compression and magic flags must be read before the writer is built below,
    // because createWriter and wrapStream use them.
    encoding = AttributeHelper.getStringAttribute(attribList, "encoding", encoding);
    html = AttributeHelper.getBooleanAttribute(attribList, "html", html);
    preserveSpaces = AttributeHelper.getBooleanAttribute(attribList, "preserveSpacesInHtml", preserveSpaces);
    text = AttributeHelper.getBooleanAttribute(attribList, "text", text);
    mkid = AttributeHelper.getBooleanAttribute(attribList, "mkid", mkid);
    idPrefix = AttributeHelper.getStringAttribute(attribList, "idprefix", idPrefix);
    tee = AttributeHelper.getBooleanAttribute(attribList, "tee", tee);
    writeGZipped = AttributeHelper.getBooleanAttribute(attribList, "writeGZipped", writeGZipped);
    writeCompressed = AttributeHelper.getBooleanAttribute(attribList, "writeCompressed", writeCompressed);
    writeMagic = AttributeHelper.getBooleanAttribute(attribList, "writeMagic", writeMagic);

    useAbortableWriter = AttributeHelper.getBooleanAttribute(attribList, "useAbortableWriter", useAbortableWriter);

    writeToFile = AttributeHelper.getStringAttribute(attribList, "writeToFile", writeToFile);
    if (writeToFile == null) {
      writeToFile = AttributeHelper.getStringAttribute(attribList, "writeTo", null); // alternative attribute name
    }
    writeFileAsAWhole = AttributeHelper.getBooleanAttribute(attribList, "writeFileAsAWhole", writeFileAsAWhole);

    // The destination is a file if set, otherwise host and port (default 6401), otherwise standard
    // output.
    if (writeToFile != null) {
      try {
        // With writeFileAsAWhole the data goes to "<name>.part", which endDocument renames.
        out = new BufferedWriter(createWriter(
            wrapStream(new FileOutputStream(writeFileAsAWhole ? (writeToFile + ".part") : writeToFile, false))));
      } catch (IOException e) {
        handleWriteError(e);
      }
    } else {
      String writeToHost = AttributeHelper.getStringAttribute(attribList, "writeToHost", null);
      int writeToPort = AttributeHelper.getIntAttribute(attribList, "writeToPort", 6401);
      if (writeToHost != null) {
        try {
          Socket socket = new Socket(writeToHost, writeToPort);
          if (useAbortableWriter) {
            /*
             * add new socket read to receive abort requests
             */
            out = new BufferedWriter(
                new AbortableWriter(createWriter(wrapStream(socket.getOutputStream())),
                    new BufferedReader(new InputStreamReader(socket.getInputStream())),
                    getStyleSheetPipe().getResponseWriter()));
          } else {
            out = new BufferedWriter(createWriter(wrapStream(socket.getOutputStream())));
          }
        } catch (Exception e) {
          // Connection failures are rewrapped with host and port, then follow the
          // ignoreWriteErrors rule.
          handleWriteError(new Exception(Res.getCodedMessageWithArgs(33082, "stylesheet",
              "PrettyPrinterStyleSheet.init", "{0}: failed to write to host \"{1}\" at port {2}, reason: {3}",
              new Object[] {e.getClass().getName(), writeToHost, writeToPort, e.getMessage()})));
        }
      } else {
        try {
          if (useAbortableWriter) {
            /*
             * add new stdin read to receive abort requests
             */
            out = new BufferedWriter(
                new AbortableWriter(createWriter(wrapStream(System.out)), new BufferedReader(new InputStreamReader(System.in)), getStyleSheetPipe().getResponseWriter()));
          } else {
            // This path is not wrapped in a BufferedWriter.
            out = createWriter(wrapStream(System.out));
          }
        } catch (Exception e) {
          handleWriteError(e);
        }
      }
    }
    if (!text) { // skip xml header
      writeMkid();
      // Written after the writer exists, because createWriter fills in the platform encoding when
      // none was given. If no writer was created, these header writes are dropped.
      writeLine("<?xml version=\"1.0\"" + (encoding == null ? "" : (" encoding=\"" + encoding + "\"")) + "?>");
    }
    // The XHTML doctype is written in html mode even when text mode suppressed the XML header.
    if (html) {
      writeMkid();
      writeLine(
          "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
    }
  }

  /**
   * Get the encoding for the XML output. If the encoding parameter was not set, then this gets called to find proper
   * charset name for XML header.
   *
   * @param writer the writer whose encoding is mapped.
   * @return charset name.
   */
  protected String getEncodingName(OutputStreamWriter writer) {
    // Maps Java charset names to the names expected in an XML header, e.g. "UTF8" to "UTF-8".
    // Unlisted names are returned unchanged.
    String ret = writer.getEncoding();
    if (ret.equals("UTF8"))
      ret = "UTF-8";
    else if (ret.equals("ISO8859_15"))
      ret = "ISO-8859-15";
    else if (ret.equals("Cp1252"))
      ret = "windows-1252";
    return ret;
  }

  /**
   * Creates the output stream writer for the PXML output.
   *
   * The output encoding is taken from the encoding attribute. If no encoding is specified, the default platform
   * encoding is used.
   *
   * This method makes sure the provided encoding is valid.
   *
   * @param out the OutputStream.
   *
   * @throws AttributeException if encoding does not correspond to a known encoding.
   */
  protected OutputStreamWriter createWriter(OutputStream out) throws AttributeException {
    OutputStreamWriter writer;
    if (encoding == null) {
      writer = new OutputStreamWriter(out);
      // Side effect: records the platform charset so the XML header declares it.
      encoding = getEncodingName(writer);
    } else {
      try {
        writer = new OutputStreamWriter(out, encoding);
      } catch (UnsupportedEncodingException e) {
        throw new AttributeException(getClass().getName(), "encoding",
            Res.getCodedMessageWithArgs(33083, "stylesheet", "PrettyPrinterStyleSheet.newOutputStreamWriter",
                "Unknown encoding {0}", new Object[] {encoding}));
      }
    }
    return writer;
  }

  /**
   * Applies binary filters (GZIP compression, data compression, magic number).
   *
   */
  protected OutputStream wrapStream(OutputStream out) throws IOException {
    // The magic bytes go to the raw stream, ahead of any compression.
    if (writeMagic) {
      byte[] magic = new byte[] {(byte) 'G', (byte) 'R', (byte) 'V', (byte) '\n'};
      out.write(magic);
    }
    if (writeGZipped) {
      out = new GZIPOutputStream(out);
    }
    if (writeCompressed) {
      // When both flags are set, data is deflated first and that result is then gzipped.
      out = new DeflaterOutputStream(out);
    }
    return out;
  }

  /**
   * @see StyleSheet#startPrefixMapping(java.lang.String, java.lang.String)
   */
  @Override
  public void startPrefixMapping(String prefix, String uri) {
    // The mapping is only recorded for output; it is not passed to the next stylesheet.
    namespaces.addMapping(prefix, uri);
  }

  /**
   * Throws the given exception without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Each scope holds prefix mappings. A scope whose element name is null is tentative: it collects
   * mappings registered before the next element starts, and that element then claims it. The
   * constructor seeds one tentative scope for the root.
   */
  class NamespaceStack {
    /**
     * Holds copyright notice.
     */
    public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Corp.";

    /**
     * Stack of {@link NamespaceScope} instances.
     */
    Stack<NamespaceScope> stack = new Stack<>();

    String defaultUri;

    int prefixCounter = 0;

    /**
     * Constructor.
     */
    public NamespaceStack() {
      stack.push(new NamespaceScope());
    }

    /**
     * Start of element, push new namespace scope to current scope.
     *
     * @param uri the namespace uri
     * @param localName local name
     * @param attrs the attributes passed to element.
     */
    public void startElement(String uri, String localName, Attributes attrs) {
      String name;
      // The empty namespace and the current default namespace are written unprefixed. Unknown URIs
      // get a generated prefix.
      if ((uri.length() == 0) || (uri.equals(defaultUri))) {
        name = localName;
      } else {
        String prefix = lookupPrefix(uri);
        if (prefix == null) {
          prefix = generatePrefix(uri);
          registerPrefix(prefix, uri);
        }
        if (prefix.length() == 0) {
          name = localName;
        } else {
          name = prefix + ":" + localName;
        }
      }
      write(name);
      // Attributes are written before the declarations so that prefixes generated for them land in
      // the tentative scope and get declared.
      writeAttributes(attrs);
      // now call component that generates xmlns
      if (stack.peek().getElementName() == null) // tentative element
      {
        stack.peek().writeNamespaceDeclarations();
        stack.peek().setElementName(name);
      } else {
        // An element without new mappings still pushes a scope, so endElement can pop exactly one
        // per element.
        stack.push(new NamespaceScope(name));
      }
    }

    /**
     * End of element, pop namespace scope.
     */
    public void endElement() {
      stack.pop();
      // The default namespace is cleared at every element end, not only at the end of the element
      // that declared it.
      defaultUri = null;
    }

    /**
     * Write the name of the main element of current scope.
     */
    public void writeElementName() {
      write(stack.peek().getElementName());
    }

    /**
     * Add a namespace prefix mapping. To work as it is expected, it should only be used
     * {@link PrettyPrinterStyleSheet#startPrefixMapping(String, String)}
     *
     * @param prefix prefix.
     * @param uri mapped namespace URI.
     */
    public void addMapping(String prefix, String uri) {
      registerPrefix(prefix, uri);
      if (prefix.length() == 0) {
        defaultUri = uri;
      }
    }

    /**
     * Writes the attributes to output.
     *
     * @param attrs the attributes instance to write.
     */
    protected void writeAttributes(Attributes attrs) {
      for (int i = 0; i < attrs.getLength(); i++) {
        String localName = attrs.getLocalName(i);
        // Namespace declarations are written from the prefix mappings, not a second time here.
        if ((localName != null) && (localName.length() != 0)
            && !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attrs.getURI(i))) {
          String attrUri = attrs.getURI(i);
          if (attrUri == null) {
            attrUri = "";
          }
          if (attrUri.length() > 0) {
            String prefix = lookupPrefix(attrUri);
            if (prefix == null) {
              prefix = generatePrefix(attrUri);
              registerPrefix(prefix, attrUri);
            }
            write(" " + prefix + ":" + attrs.getLocalName(i) + "=\"");
          } else {
            write(" " + attrs.getLocalName(i) + "=\"");
          }
          String attrValue = attrs.getValue(i);
          writeEscaped(attrValue.toCharArray(), 0, attrValue.length(), false);
          write("\"");
        }
      }
    }

    /**
     * Generate a new prefix, increase prefix counter.
     *
     * @param uri the namespace URI to generate a prefix for.
     * @return the generated prefix.
     */
    protected String generatePrefix(String uri) {
      // Produces "xxx0", "xxx1" and so on. The uri is ignored and the counter is never reset.
      return "xxx" + (prefixCounter++);
    }

    /**
     * Register a new prefix.
     *
     * @param prefix as its name indicates.
     * @param uri the namespace URI.
     */
    protected void registerPrefix(String prefix, String uri) {
      // Once the top scope is claimed, new mappings open a fresh tentative scope for the next
      // element.
      if (stack.peek().getElementName() != null) // tentative element
      {
        stack.push(new NamespaceScope());
      }
      stack.peek().addPrefix(prefix, uri);
    }

    /**
     * Lookup a uri in all scopes.
     *
     * @param uri the uri to lookup for.
     * @return prefix as its name indicates.
     */
    public String lookupPrefix(String uri) {
      // Searches from the innermost scope outward, so nearer mappings win.
      for (int i = stack.size() - 1; i >= 0; --i) {
        String prefix = stack.get(i).lookupPrefix(uri);
        if (prefix != null) {
          return prefix;
        }
      }
      return null;
    }

    class NamespaceScope {
      /**
       * Holds copyright notice.
       */
      public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Corp.";

      /**
       * Prefixes. May be null if no prefix mapping.
       */
      HashMap prefixes = null;

      /**
       * Element name within this scope or null. May be null if tentative.
       */
      String elementName = null;

      /**
       * Build namespace scope.
       */
      public NamespaceScope() {
      }

      /**
       * Build namespace scope named for element.
       *
       * @param s the element name.
       */
      public NamespaceScope(String s) {
        elementName = s;
      }

      /**
       * Set the element name.
       *
       * @param s the element name to set.
       */
      public void setElementName(String s) {
        elementName = s;
      }

      /**
       * Retrieve the element name. May be null if tentative.
       *
       * @return element name or null.
       */
      public String getElementName() {
        return elementName;
      }

      /**
       * Add a prefix mapping in current scope.
       *
       * @param prefix the prefix.
       * @param uri mapped uri to add in current scope.
       */
      public void addPrefix(String prefix, String uri) {
        if (prefixes == null) {
          prefixes = new HashMap();
        }
        // Keyed by URI, so a second prefix for the same URI in one scope replaces the first.
        prefixes.put(uri, prefix);
      }

      /**
       * Find a namespace uri in current scope.
       *
       * @return prefix or null
       */
      public String lookupPrefix(String uri) {
        return (prefixes == null) ? null : (String) prefixes.get(uri);
      }

      /**
       * Write namespace declarations in current scope.
       */
      public void writeNamespaceDeclarations() {
        if (prefixes == null) {
          return;
        }
        // HashMap order is unspecified, so the order of xmlns attributes may vary.
        for (Iterator iterator = prefixes.entrySet().iterator(); iterator.hasNext();) {
          Map.Entry entry = (Map.Entry) iterator.next();
          String prefix = (String) entry.getValue();
          if (prefix.length() == 0) {
            write(" xmlns=\"");
          } else {
            write(" xmlns:" + prefix + "=\"");
          }
          writeEscaped(((String) entry.getKey()).toCharArray(), 0, ((String) entry.getKey()).length(), false);
          write("\"");
        }
      }
    }
  }
}
