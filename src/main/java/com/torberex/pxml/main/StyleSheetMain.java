/*
 * Command-line entry point that configures logging, reads options into shared static settings, and
 * then either starts processing jobs or instantiates the viewer. Options are read in two passes
 * over the same tokenizer: the first records flags and settings, and the second runs each command
 * option (stdin, file, url, listen) in order, so every setting is in place before any job starts.
 * Each job is a PipeFromStreamThread feeding a StyleSheetPipe, with a ResponseWriter chosen by the
 * error-format and compatibility flags. Static console helpers filter and echo messages by log
 * level, and synchronized counters collect report statistics shared by concurrent jobs.
 */
package com.torberex.pxml.main;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.stylesheet.CompatibilityResponseWriter;
import com.torberex.pxml.stylesheet.PipeFromStreamThread;
import com.torberex.pxml.stylesheet.ResponseWriter;
import com.torberex.pxml.stylesheet.StyleSheetFactory;
import com.torberex.pxml.stylesheet.StyleSheetInstantiator;
import com.torberex.pxml.stylesheet.StyleSheetPipe;
import com.torberex.pxml.stylesheet.WrtError;
import com.torberex.pxml.util.Util;
import com.torberex.pxml.util.getopt.GetOptException;
import com.torberex.pxml.util.getopt.GetOptTokenizer;
import com.torberex.pxml.util.getopt.OptionDescription;
import com.torberex.pxml.util.getopt.OptionValue;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.UIManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.InputSource;

public class StyleSheetMain
{
  public static final String COPYRIGHT = "(c) Copyright Acme Software Group.";

  static Logger   log = Logger.getLogger(StyleSheetMain.class);
  
  public static final int STATE_ONE = 1;
  public static final int STATE_TWO = 2;

  public static boolean debug = false;
  public static boolean traceFlag = false;
  public static boolean gzippedSources = false;
  public static boolean pendingFlag = false;
  /**
   * Verbosity on the 0 to 6 scale used by setLogLevel; the default 3 maps to WARN, and the console
   * helpers print only messages whose level is at most this value.
   */
  public static int     logLevel = 3;
  /**
   * Stays -1 until set by -screenResolution or setScreenResolution.
   */
  public static int     screenResolution = -1;
  /**
   * Each -compatibility value from 1 to 6 sets its own flag; repeating the option can set several
   * flags, and none is cleared in this class.
   */
  public static boolean compatLevel1 = false;
  public static boolean compatLevel2 = false;
  public static boolean compatLevel3 = false;
  public static boolean compatLevel4 = false;
  public static boolean compatLevel5 = false;
  public static boolean compatLevel6 = false;

  public static boolean  maximizeIsUnreliable = false;
  public static boolean  gstErrorFormat = false;
  public static boolean  reuseViewerInstance = false;
  /**
   * Absolute URI given by -systemId; only runStdin and runDaemon pass it on to their input
   * sources.
   */
  public static String   systemId = null;
  public static int      stringMeasuringMethod = 2;
  /**
   * When true, setOutput leaves the console stream unchanged and the listen command is rejected.
   */
  public static boolean  batchMode = false;
  
  
  public static void enableDebug() {  debug = true; }
  public static void enableTrace() { traceFlag = true; }
  
  public static void setLogLevel(int level) 
  {
    // The level is clamped into 0..6 before indexing this table, so 9 becomes 6 (ALL) and -2
    // becomes 0 (OFF); the clamped value, not the argument, is stored in logLevel.
    final Level[] allLevels = { Level.OFF, Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.ALL };
    level = Math.min(allLevels.length - 1, level);
    level = Math.max(0, level);

    Logger.getRootLogger().setLevel(allLevels[level]);
    logLevel = level;
  }
  
  public static int getLogLevel() {
    return logLevel;
  }

  public static void setScreenResolution(int res) {  screenResolution = res; }

  public static void setGstErrorFormat(boolean flag) {  gstErrorFormat = flag; }

  
  /**
   * Console stream for the print helpers; it starts as standard error and is replaced only through
   * setOutput.
   */
  static PrintStream output = System.err;
  
  /**
   * Only WrtError is handled here: its message and then each nested cause are logged with stack
   * traces before the process exits with status 1.
   */
  public static void main(String args[]) 
  {
    try {
      run(args);
    }
    catch (WrtError e) {
      log.error(Res.formatMessage("main", "StyleSheetMain.main", "WRT ERROR: {0}", new Object[] { e.getMessage() }), e);
      Throwable cause = e.getCause();
      while (cause != null) {
        log.error(Res.formatMessage("main", "StyleSheetMain.main", "Wrapped exception: {0}", new Object[] { cause.getMessage() }), cause);
        cause.printStackTrace(System.err);
        cause = cause.getCause();
      }
      System.exit(1);
    }
  }
  
  
  static void run(String[] args)
  {
    // Logging is configured before any option is read, so a -debuglevel value takes effect later
    // through setLogLevel.
    initLogging();
    Util.init();
    
    // -V and -h are matched literally across all arguments before the tokenizer is built, so they
    // print and exit even when other arguments would fail to tokenize.
    for (int i = 0; i < args.length; ++i)
    {
      if ("-V".equals(args[i]))
      {
        System.out.println(Version.buildBanner(Version.getProductId(), Version.getProductTitle()));
        System.exit(0);
      }
      else if ("-h".equals(args[i]))
      {
        printUsageAndExit(null);
      }
    }

    GetOptTokenizer tokenizer = null;
    
    try
    {
      // A construction failure prints usage and exits without returning, so tokenizer is non-null
      // after this block.
      tokenizer = new GetOptTokenizer(args, new OptionDescription[] 
        { new OptionDescription("url", 1)
        , new OptionDescription("help", 0)
        , new OptionDescription("stdin", 0)
        , new OptionDescription("file", 1)
        , new OptionDescription("listen", 1)
        , new OptionDescription("version", 0)
        , new OptionDescription("haveGZippedSources", 0)
        , new OptionDescription("maximizeIsUnreliable", 0)
        , new OptionDescription("reuseViewerInstance", 0)
        , new OptionDescription("stringMeasuringMethod", 1)
        , new OptionDescription("batchMode", 0)
        , new OptionDescription("debuglevel", 1)
        , new OptionDescription("screenResolution", 1)
        , new OptionDescription("compatibility", 1)
        , new OptionDescription("systemId", 1)
        , new OptionDescription("useGSTErrorFormat", 0)
        });
    }
    catch (GetOptException e){ StyleSheetMain.printUsageAndExit(e.getMessage()); }


    // The system look and feel is applied only when a display is available; any failure is logged
    // as a warning and startup continues.
    if (!GraphicsEnvironment.isHeadless())
    {
      try {  UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
      catch (Throwable t) { 
        log.warn(
            Res.formatMessage(
                "main", 
                "StyleSheetMain.mainInternal",
                "setLookAndFeel() failed with exception {0}, msg={1}", 
                new Object[] { t.getClass().getName(), t.getMessage() }), 
            t
        ); }
    }
    
    OptionValue option = null;
    // Cleared by any option this first pass does not handle, which includes the command options
    // stdin, file, url and listen; it decides between running commands and opening the viewer.
    boolean areAllOptionsValid = true;
    
    while (tokenizer.hasMoreOptions())
    {
      try { option = tokenizer.nextOption(); }
      catch (GetOptException e) { StyleSheetMain.printUsageAndExit(e.getMessage()); }

      String name = option.getDescription().getName();
      String value = option.getValue(); 

      if (name.equals("help")) StyleSheetMain.printUsageAndExit(null);
      else if (name.equals("version"))
      {
        System.out.println(Version.buildBanner(Version.getProductId(), Version.getProductTitle()));
        System.exit(0);
      }
      else if (name.equals("debuglevel"))
      {
        try {  setLogLevel(Integer.parseInt(value)); }
        catch (NumberFormatException e) { 
          StyleSheetMain.printUsageAndExit(
              Res.formatMessage("main", "StyleSheetMain.mainInternal", 
                  "Cannot parse debuglevel value \"{0}\" as integer", new Object[] { value }));
        }
      }
      else if (name.equals("screenResolution"))
      {
        try {  screenResolution = Integer.parseInt(value); }
        catch (NumberFormatException e) { 
          StyleSheetMain.printUsageAndExit(
              Res.formatMessage("main", "StyleSheetMain.mainInternal", 
                  "Cannot parse screenResolution value \"{0}\" as integer", new Object[] { value }));
        }
      }
      else if (name.equals("compatibility"))
      {
        int level = 0;
        try {  level = Integer.parseInt(value); }
        catch (NumberFormatException e) { 
          StyleSheetMain.printUsageAndExit(
              Res.formatMessage("main", "StyleSheetMain.mainInternal", 
                  "Cannot parse compatibility value \"{0}\" as integer", new Object[] { value }));
        }
        // Level 0 is accepted and sets nothing; for example, -compatibility 6 sets compatLevel6,
        // which later selects CompatibilityResponseWriter, while 7 exits with a usage error.
        switch (level)
        {
        case 0: break;
        case 1: compatLevel1 = true; break;
        case 2: compatLevel2 = true; break;
        case 3: compatLevel3 = true; break;
        case 4: compatLevel4 = true; break;
        case 5: compatLevel5 = true; break;
        case 6: compatLevel6 = true; break;
        default: 
          StyleSheetMain.printUsageAndExit(
              Res.formatMessage("main", "StyleSheetMain.mainInternal", 
                  "Illegal compatibility level value \"{0}\".", new Object[] { value }));
        }
      }
      else if (name.equals("systemId"))
      {
        // Stored before it is checked, but any failure below exits; for example
        // "file:/data/in.xml" passes, while "data/in.xml" parses as a relative URI and is
        // rejected.
        systemId = value;
        URI sysId = null;
        try { sysId = new URI(systemId); }
        catch (URISyntaxException e) {
          StyleSheetMain.printUsageAndExit(
              Res.formatMessage("main", "StyleSheetMain.mainInternal", 
                  "Illegal url \"{0}\".", new Object[] { systemId }));
        }
        // sysId is non-null here because a parse failure above has already exited.
        if (!sysId.isAbsolute()) 
        {
          StyleSheetMain.printUsageAndExit(
              Res.formatMessage("main", "StyleSheetMain.mainInternal", 
                    "URL value of parameter \"systemId\" must be absolute. The value \"{0}\" is not an absout URL.", new Object[] { systemId }));
        }
      }
      else if (name.equals("reuseViewerInstance")) reuseViewerInstance = true;
      else if (name.equals("maximizeIsUnreliable")) maximizeIsUnreliable = true;
      else if (name.equals("stringMeasuringMethod")) {
        try {  stringMeasuringMethod = Integer.parseInt(value); }
        catch (NumberFormatException e) { 
          StyleSheetMain.printUsageAndExit(
              Res.formatMessage("main", "StyleSheetMain.mainInternal", 
                  "Cannot parse stringMeasuringMethod value \"{0}\" as integer", new Object[] { value }));
        }
      }
      else if (name.equals("batchMode")) batchMode = true;
      else if (name.equals("haveGZippedSources")) gzippedSources = true;
      else if (name.equals("useGSTErrorFormat")) {gstErrorFormat = true;}
      else areAllOptionsValid = false;
    }
    
    // The banner is printed only at INFO or a more verbose level, that is, logLevel 4 to 6.
    if (logLevel > 3) 
    {
      printLine(Version.buildBanner(Version.getProductId(), Version.getProductTitle()));
    }
    
    // Second pass: reset re-reads the options from the start and runs each command in the order
    // given; stdin, file and url start a thread and return, so several commands can run together,
    // while listen loops forever, so no command after it runs.
    if (areAllOptionsValid == false)
    {
      tokenizer.reset();
      
      while (tokenizer.hasMoreOptions())
      {
        try { option = tokenizer.nextOption(); }
        catch (GetOptException e){ StyleSheetMain.printUsageAndExit(e.getMessage()); }

        String name = option.getDescription().getName();
        String value = option.getValue(); 
        
        if (name.equals("stdin")){
          runStdin();
        }
        else if (name.equals("file"))
        {
          // systemId only reaches the input source in runStdin and runDaemon, so for a file it is
          // reported and ignored.
          if (systemId != null) 
          {
            System.err.println(Res.getLocalizedMessage("main", "StyleSheetMain.mainInternal",
                    "Ignoring command line option \"-systemId\"."
                  + " The option is only relevant in conjunction with the options \"-stdin\" or \"-listen\"."));
          }
          try {
            runFile(value);
          }
          catch (FileNotFoundException e){
            printLine(
                Res.formatMessage("main", "StyleSheetMain.mainInternal", 
                    "FileNotFoundException :{0}", new Object[] { e.getMessage() })
            );
            System.exit(1);
          }
        }
        else if (name.equals("url"))
        {
          if (systemId != null) 
          {
            System.err.println(Res.getLocalizedMessage("main", "StyleSheetMain.mainInternal",
                "Ignoring command line option \"-systemId\"."
              + " The option is only relavant in conjunction with the options \"-stdin\" or \"-listen\"."));
          }
          runUrl(value);
        }
        else if (name.equals("listen"))
        {
          // This check comes before the port is parsed, so combining batchMode with listen always
          // ends in a usage error.
          if (batchMode) 
          {
            printUsageAndExit(Res.getLocalizedMessage("main", "StyleSheetMain.mainInternal",
                "flag \"batchMode\" and command \"listen\" are mutually exclusive options"));
          }
          int port = 0;
          try {
            port = Integer.parseInt(value);
          }
          catch (NumberFormatException e) {
            printUsageAndExit(
                Res.formatMessage("main", "StyleSheetMain.mainInternal", 
                    "Cannot parse port value \"{0}\" as integer", new Object[] { value }));
          }
          try {
            // If the daemon throws an IOException, for example when the port cannot be bound, the
            // process exits with status 1.
            runDaemon(port, "StyleSheetMain");
          }
          catch (IOException e) {
            System.err.println(Res.formatMessage("main", "StyleSheetMain.mainInternal", 
                "ERROR: failed to start daemon: IOException :{0}", new Object[] { e.getMessage() }));
            System.exit(1);
          }
        }
      }
    }
    else
    {
      // With no command option the viewer is instantiated instead; its return value, null on
      // failure, is not used here.
      createViewer();
    }
  }
  
  
  
  public static void initLogging()
  {
    // Discards any earlier configuration, which lets runDaemon call this again after enabling
    // debug.
    LogManager.resetConfiguration();
    
    // use the configuration named by "log4j.configuration" if it is set
    //
    String configPath = Util.getSystemOrEnv("log4j.configuration");
    if (configPath != null) PropertyConfigurator.configure(configPath);
    else {
      // otherwise set default configuration based on the OS type 
      //
      String platform;
      if (Util.isWindows()) platform = "win";
      else if (Util.isKnownUnixOs()) platform = "unx";
      else platform = "oth";
      Properties props = new Properties();
      try {
        // For example, Windows with debug off loads log4j_configuration_win_n.txt; after
        // enableDebug the _d variant is chosen.
        String resource = "/com/torberex/pxml/resources/log4j_configuration_" + platform + "_" + (debug ? "d":"n") + ".txt";
        InputStream stream = StyleSheetMain.class.getResourceAsStream(resource);
        if (stream == null) throw new Exception("Internal error: failed to load resource \""+ resource + "\"");
        props.load(stream);
        PropertyConfigurator.configure(props);
      } catch (Exception e) {
        printLine("Failed to initialize logging. Cause: " + e.getMessage());
        // A missing or unreadable resource falls back to log4j's basic console setup, so startup
        // does not fail.
        BasicConfigurator.configure();
      }
    }
    // Applied last so the level held in logLevel overrides any root level set by the loaded
    // configuration.
    setLogLevel(logLevel);
  }
  
  
  public static void runStdin() 
  {
    // A writer exists only with the GST error format, and compatLevel6 picks the compatibility
    // variant; otherwise the pipe gets null.
    ResponseWriter writer = null;
    if (gstErrorFormat)
    {
      if (compatLevel6) writer = new CompatibilityResponseWriter(System.out);
      else writer = new ResponseWriter(System.out); 
    } 
    InputSource src = PipeFromStreamThread.sourceFromStdin(systemId);
    // The thread feeds the stdin source to a pipe with no viewer; start returns at once, so run
    // can go on to further commands.
    PipeFromStreamThread pipe = new PipeFromStreamThread(
        src,
        new StyleSheetPipe(null, writer, src.getSystemId()) 
    ); 
    if (pipe != null) pipe.start();
  }
  
  /**
   * Unlike stdin, no writer is passed and systemId is ignored; the checked FileNotFoundException
   * propagates to run, which reports it and exits with status 1.
   */
  public static void runFile(String fname)
  throws FileNotFoundException
  {
    InputSource src = PipeFromStreamThread.sourceFromPath(fname);
    PipeFromStreamThread pipe = new PipeFromStreamThread(
        src,
        new StyleSheetPipe(null, null, src.getSystemId()) 
    ); 
    pipe.start();
  }

  /**
   * The URL string is handed to sourceFromString as given, with no writer, no viewer and no
   * systemId override.
   */
  public static void runUrl(String url)
  {
    InputSource src = PipeFromStreamThread.sourceFromString(url);
    PipeFromStreamThread pipe = new PipeFromStreamThread(
        src,
        new StyleSheetPipe(null, null, src.getSystemId()) 
    ); 
    if (pipe != null) pipe.start();
  }

  
  
  public static void runDaemon(int port, String name) 
  throws IOException
  {
    // Debug is enabled and logging is reinitialized, so the daemon loads the debug variant of the
    // configuration while setLogLevel keeps the current level.
    StyleSheetMain.enableDebug();
    initLogging();
    // The port is bound before the tray icon is shown, so a port that cannot be bound fails with
    // an IOException before any tray icon is created.
    ServerSocket serv = new ServerSocket(port);
    try 
    {
      String tooltip = Res.getMessage("DaemonTrayIconToolTipText") + " " + port;
      Image iconImage = Util.loadIcon("/com/torberex/pxml/resources/trayicon.png").getImage();
      String about = Version.buildBanner(Version.getProductId(), Version.getProductTitle());
      DaemonTrayIcon.showTrayIcon(
          name, 
          Res.getMessage("DaemonTrayWindowTitle"),
          iconImage,  
          tooltip, 
          40,
          20,        
          about);
    }
    catch (NoClassDefFoundError t) {
      // A missing class for the tray icon is only logged; the daemon keeps serving without it.
      log.warn(Res.getLocalizedMessage("main", "StyleSheetMain.runAsDeamon", "cannot create task bar icon on this platform"));
    }
    StyleSheetInstantiator viewer = null;
    // With reuseViewerInstance, one viewer, possibly null, is shared by every connection;
    // otherwise each pipe gets null.
    if (reuseViewerInstance) viewer = createViewer();
    // Runs forever; each accepted connection gets its own thread, so jobs run concurrently.
    while (true)
    {
      Socket pipe = null;
      ResponseWriter writer = null;
      try {
        pipe = serv.accept();
        // Trace level logs the numeric address, while debug level logs the host name, which may
        // need a reverse name lookup.
        if (log.isTraceEnabled())
          log.trace(
              Res.formatMessage(
                "main", "StyleSheetMain.runAsDeamon", 
                "INFO {0}: accepting from {1}", new Object[] { name, pipe.getInetAddress().getHostAddress() })
          );
        else if (log.isDebugEnabled())
          log.debug(
              Res.formatMessage(
                "main", "StyleSheetMain.runAsDeamon", 
                "INFO {0}: accepting from {1}", new Object[] { name, pipe.getInetAddress().getHostName() })
          );
        if (gstErrorFormat)
        {
          if (compatLevel6) writer = new CompatibilityResponseWriter(pipe.getOutputStream());
          else writer = new ResponseWriter(pipe.getOutputStream()); 
        } 
        InputSource src = PipeFromStreamThread.sourceFromSocket(pipe, systemId);
        PipeFromStreamThread thread = new PipeFromStreamThread(
            src,
            new StyleSheetPipe(viewer, writer, src.getSystemId()) 
        ); 
        if (thread != null) thread.start();
      }
      catch (Throwable t) {
        log.error(Res.getLocalizedMessage("main", "StyleSheetMain.runAsDeamon", "Failed to start job"), t);
        // The job did not start: its sender gets the error, then the connection is closed.
        if (writer != null) {
          writer.println(t.getMessage());
          writer.writeError();
          writer.close();
        }
        // Close errors are ignored so the loop always returns to accept.
        try { if (pipe != null) pipe.close(); } catch (IOException e) { }
      }
    }
  }
  
  
  
  
  static StyleSheetInstantiator createViewer() 
  {
    try {
      // The viewer is loaded by class name through the factory; any failure is logged and null is
      // returned instead of an exception.
      String viewerClassName = "Viewer";
      return (StyleSheetInstantiator)StyleSheetFactory.instantiate(null, viewerClassName);
    }
    catch (InvocationTargetException e)
    {
      // The "null" placeholders keep the message well formed when the wrapped exception has no
      // cause.
      String causeName = "null";
      String causeMsg  = "null";
      if (e.getCause() != null) 
      { 
        causeName = e.getCause().getClass().getName();
        causeMsg  = e.getCause().getMessage();
      }
      log.error(
          Res.getCodedMessageWithArgs(32100, "main", "StyleSheetMain.newViewer", 
          "Instantiating the Viewer failed with a TargetInvokationException (cause={0}:{1})", 
          new Object[] { causeName, causeMsg }),
          e
      );
    }
    catch (Exception e)
    {
      // Any other failure is treated as the viewer being absent and is logged only as a warning.
      log.warn(
          Res.getLocalizedMessage("main", "StyleSheetMain.newViewer", 
                 "Cannot instantiate the Viewer since it is not part of this distribution."), 
          e
      );
    }
    return null;
  }
  
  
  
  static void printUsageAndExit(String msg)
  {
    PrintStream out = System.out;
    int status = 0;
    // With no message, usage goes to standard output with status 0; with a message, the message
    // and usage go to standard error with status 1. The method never returns, and callers rely on
    // that after a failed parse.
    if (msg != null) { out = System.err; status=1; out.println(msg); }
    out.println(
        Res.getLocalizedMessage("main", "StyleSheetMain.usage",
            "usage : java StyleSheetMain" +
            " -url source|-stdin|-file file|-listen port|-version|-V|-help|-h" + 
            " [-debuglevel level,-screenResolution resolution,-compatibility level, -haveGZippedSources, " +
            "-maximzeUnreliable, -reuseViewerInstance, -systemId absolute-url]"));
    System.exit(status);
  }
  
  
  
  // report statistics
  //
  static int totalPages = 0;
  /**
   * Totals across all finished reports, with time in milliseconds; these and the counters below
   * change only inside the synchronized methods.
   */
  static long totalTime = 0;
  static int reportCount = 0;
  /**
   * Current and highest number of reports between reportStarted and the end of updateStatistics.
   */
  static int runningReports = 0;
  static int peakRunningReports = 0;
  /**
   * ReportStats for each document type, keyed by type name and created on the first update.
   */
  static Hashtable statsByType = null;
  
  static class ReportStats 
  {
    int pages = 0;
    long processingTime = 0;
    int reports = 0;
  }
  
  
  
  /**
   * Ignored in batch mode, so output stays on its current stream.
   */
  public static void setOutput(PrintStream out) { if (!batchMode) output = out; }
  public static PrintStream getOutput() { return output; }
  
  /**
   * Prints only when level is at most logLevel; with the default 3, a level-4 message is dropped.
   */
  public static void logMessage(int level, String msg) 
  {
    if (level <= logLevel) printLine(msg);
  }
  
  public static void logNewline(int level) 
  {
    if (level <= logLevel) printNewline();
  }
  
  public static void logLine(int level, String text) 
  {
    if (level <= logLevel) printText(text);
  }
  
  /**
   * Writes to output and also echoes to standard error, unless output already is standard error,
   * so the text never appears twice there.
   */
  public static void printLine(String text) 
  {
    output.println(text);
    if (output != System.err) System.err.println(text);
  }
  
  public static void printNewline() 
  {
    output.println();
    if (output != System.err) System.err.println();
  }
  
  public static void printText(String text) 
  {
    output.print(text);
    if (output != System.err) System.err.print(text);
  }

  
  
  
  
  public static void appendToLog(String msg){
    String logFilePath = 
    "/tmp/gre.log";
      
    // The id is the Runtime object's hash code, so entries from one JVM share it; the memory
    // figures are in bytes.
    String id = "" + Runtime.getRuntime().hashCode();
    String time = (new java.util.Date()).toString();
    long maxMem = Runtime.getRuntime().maxMemory();
    long totalMem = Runtime.getRuntime().totalMemory();
    long freeMem = Runtime.getRuntime().freeMemory();
    msg = Res.formatMessage("main", "StyleSheetMain.log", "id={0}, time={1} free memory={2}, max memory={3}, total memory={4}, msg={5}",
                                new Object[] { id, time, freeMem, maxMem, totalMem, msg });
    LineNumberReader reader = null;
    try {
      // Opened in append mode and closed after each message; a write failure is reported on
      // standard error and the message is lost.
      FileWriter out = new FileWriter(logFilePath, true);
      out.write(msg + "\n");
      out.flush();
      out.close();
    }
    catch (IOException e) {
      System.err.println(Res.formatMessage("main", "StyleSheetMain.log",
                                           "PRINTCLIENT ERROR, FAILED TO WRITE TO LOG, reason={0}", new Object[] { e }));
    }
  }
  
  
  
  
  
  /**
   * Each call must be matched by one later updateStatistics call, which decrements runningReports
   * at its end; the peak keeps the highest count seen.
   */
  public static synchronized void reportStarted() {
    ++runningReports;
    if (runningReports > peakRunningReports) peakRunningReports = runningReports; 
  }
  
  /**
   * Adds one finished report to the totals and to its type's entry, then logs that report, the
   * totals and the figures for every type.
   */
  public static synchronized void updateStatistics(String jobName, long processingTime, int numPages, String docType) 
  {
    totalTime += processingTime;
    totalPages += numPages;
    ++reportCount;
    // A report without a type is counted under "Other".
    if (docType == null) docType = "Other";
    if (statsByType == null) 
    {
      statsByType = new Hashtable();
    }
    ReportStats stats = (ReportStats)statsByType.get(docType);
    if (stats == null) 
    {
      stats = new ReportStats(); 
      statsByType.put(docType, stats);
    }
    stats.processingTime += processingTime;
    stats.pages += numPages;
    ++stats.reports;

    log.info(
        Res.formatMessage(
            "main", "StyleSheetMain.updateStatisticsOnEndReport", 
            "Completed report \"{0}\": Number of pages={1}, processing time in milliseconds={2}, number of running reports={3}",
            new Object[] { stripPathAndExtension((String)MDC.get("styleURL")), numPages, processingTime, runningReports }));
    

    // Times are logged in whole seconds by integer division, so 2500 ms shows as 2.
    log.info(
        Res.formatMessage(
            "main", "StyleSheetMain.updateStatisticsOnEndReport", 
            "Accumulated statistics: Number of reports={0}, number of pages={1}, processing time in seconds={2}, peak number of running reports={3}",
            new Object[] { reportCount, totalPages, (totalTime / 1000), peakRunningReports }));
    
    Map.Entry entry;
    Iterator entries = statsByType.entrySet().iterator();
    while (entries.hasNext())
    {
      entry = (Map.Entry)entries.next();
      stats = (ReportStats) entry.getValue();
      log.info(
          Res.formatMessage(
              "main", "StyleSheetMain.updateStatisticsOnEndReport", 
              "Statistics for documents of type \"{0}\": Number of reports={1}, number of pages={2}, processing time in seconds={3}", 
              new Object[] {
              entry.getKey(),
              stats.reports, 
              stats.pages, 
              (stats.processingTime / 1000) }));
    }

    // The report still counts as running while its own line is logged, so that line includes it.
    --runningReports;
  }

  
  static String stripPathAndExtension(String style)
  {
    if (style == null) return null;
    int i = -1;
    i = style.lastIndexOf('/');
    // Keeps the text after the last slash unless the slash is the final character; for example,
    // "reports/sales.xml" becomes "sales.xml" here and "sales" below, while "a/b/" keeps its
    // slash.
    if (0 <= i && i < style.length() - 1) style = style.substring(i+1);
    i = style.lastIndexOf('.');
    // Cuts at the last dot, so "x.tar.gz" becomes "x.tar"; a name without a dot is unchanged.
    if (0 <= i) style = style.substring(0, i);
    return style;
  }
}
