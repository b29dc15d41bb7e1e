/*
 * Starts the Report Writer driver from the command line. main delegates to mainInternal, and if a
 * WrtError escapes it prints that error and each of its nested causes, then exits with status 1.
 * mainInternal sets up logging through StyleSheetMain and first scans the raw arguments for -V and
 * -h. It then tokenizes the options twice: the first pass applies -d and notes whether any input
 * option was given, and the second pass, after reset, runs each -f, -u, -l or -t in command-line
 * order. With no input option the document is read from standard input, and every usage call ends
 * the process.
 */
package com.torberex.pxml.main;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.stylesheet.WrtError;
import com.torberex.pxml.util.getopt.GetOptException;
import com.torberex.pxml.util.getopt.GetOptTokenizer;
import com.torberex.pxml.util.getopt.OptionDescription;
import com.torberex.pxml.util.getopt.OptionValue;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is the {@link #main(String[]) main} class for PXML
 * when it is used as a Report Writer driver.
 */
public class GReportWriter
{
    public final static String COPYRIGHT =
        "(c) Copyright Example Corp.";
    
    /**
     * The main entry point to start PXML as a Report Writer driver.
     * 
     * @param args
     *            The command line arguments.
     **/
    public static void main(String[] args)
    {
		try
		{
			mainInternal(args);
		} 
		catch (WrtError ex)
		{
			System.err.println(
					Res.formatMessage("main", "GReportWriter.main", "WRT ERROR: {0}", new Object[]{ex.getMessage()}));
	        // Walks the whole cause chain so the message and stack trace of each nested exception
	        // are shown, not only the outer WrtError message.
	        Throwable t = ex.getCause();
	        while (t != null)
            {
	            System.err.println(
	            		Res.formatMessage("main", "GReportWriter.main", "Wrapped exception: {0}", new Object[]{t.getMessage()}));
				t.printStackTrace(System.err);
				t = t.getCause();
            }
			// Only WrtError is turned into exit status 1 here; other runtime exceptions leave main
			// unchanged.
			System.exit(1);
        }
    }

    /**
     * Parses the command line and runs the Report Writer driver.
     * 
     * @param args
     *            The command line arguments.
     **/
    static void mainInternal(String[] args)
    {
    	// Logging and the error format are set before any argument is examined, so messages from
    	// option parsing already use them.
    	StyleSheetMain.initLogging();
        StyleSheetMain.setGstErrorFormat(true);

		// -V and -h act wherever they appear, before tokenizing; the first one found decides,
		// since -V exits with status 0 and -h exits through usage with status 1.
		for (int i=0; i<args.length; i++)
			if ("-V".equals(args[i]) )
			{
				System.out.println(Version.buildBanner(Version.getProductId(), Version.getProductTitle()));
				System.exit(0);
			}
			else if ("-h".equals(args[i]) )
			{
               usage(null);
            }
       
        // These five letters are the options the tokenizer is told about, and each is read below
        // together with its value: url, file, listen port, port or debug level.
        OptionDescription[] opDesc =
        {
            new OptionDescription("u",1),
            new OptionDescription("f",1),
            new OptionDescription("l",1),
            new OptionDescription("t",1),
            new OptionDescription("d",1),
        };
        GetOptTokenizer tokenizer = null;
        try
        {
            tokenizer = new GetOptTokenizer(args, opDesc);
        }
        catch (GetOptException e)
        {
            usage(e.getMessage());
        }

        // Any option other than -d sets this, so a command line holding only -d still reads
        // standard input.
        boolean indata = false;
        OptionValue ov = null;
        while (tokenizer.hasMoreOptions())
        {
            try
            {
                ov = tokenizer.nextOption();
            }
            catch (GetOptException e)
            {
                usage(e.getMessage());
            }
            String opName = ov.getDescription().getName();
            String opValue = ov.getValue();
            if (opName.equals("d"))
            {
                try
                {
                    // -d is applied in this first pass, so the log level is already set when any
                    // input runs, even if -d comes after -f on the command line.
                    StyleSheetMain.setLogLevel(Integer.parseInt(opValue));
                }
                catch (NumberFormatException e)
                {
                    usage(
                    		Res.formatMessage(
                    				"main", "GReportWriter.mainInternal",
									"Cannot parse debuglevel value \"{0}\" as integer", new Object[]{opValue}));
                }
            }
            else
            {
                // Must be data input option
                indata = true;
            }
        }

        // Read after the first pass, so -d decides it: "-d 4" prints the banner, while "-d 3" or
        // no -d does not.
        if (StyleSheetMain.logLevel > 3) // Print the version banner at higher log levels
        {
			StyleSheetMain.printLine(Version.buildBanner(Version.getProductId(), Version.getProductTitle()));
        }
       
		// A document is input via stdin, file or socket
		if (!indata)
		{
		    // By default read from standard input.
		    StyleSheetMain.runStdin();
		}
		else
		{
			// Rewinds the tokenizer so the second pass sees every option again; -d entries match
			// no branch below and are skipped.
			tokenizer.reset();
			while (tokenizer.hasMoreOptions())
			{
				try
				{
					ov = tokenizer.nextOption();
				}
				catch (GetOptException e)
				{
					usage(e.getMessage());
				}
				String opName = ov.getDescription().getName();
				String opValue = ov.getValue();
				// Inputs run one after another in command-line order, so "-f a.xml -f b.xml"
				// processes a.xml and then b.xml.
				if (opName.equals("f"))
				{
					try
					{
						StyleSheetMain.runFile(opValue);
					}
					catch (FileNotFoundException e)
					{
						// A missing file stops the whole run with status 1, and inputs listed
						// after it are not processed.
						StyleSheetMain.printLine(Res.formatMessage("main", "GReportWriter.mainInternal", "FileNotFoundException :{0}", new Object[]{e.getMessage()}));
						System.exit(1);
					}
				}
				else if (opName.equals("u"))
				{
					StyleSheetMain.runUrl(opValue);
				}
				else if ((opName.equals("l")) || (opName.equals("t")))
				{
					if (opName.equals("t"))
					{
                        // -t differs from -l only by this property, set before the daemon starts,
                        // which lets AWT use a display instead of running headless.
                        System.setProperty("java.awt.headless", "false");
                    }
					// A non-numeric port never reaches runDaemon, because usage exits first.
					int port = 0;
					try
					{
						port = Integer.parseInt(opValue);
					}
					catch (NumberFormatException e)
					{
						usage(
                              Res.formatMessage("main", "GReportWriter.mainInternal",
                                                "Cannot parse port value \"{0}\" as integer", new Object[]{opValue}));
					}
					try
					{
						StyleSheetMain.runDaemon(port, "GReportWriter");
					}
					catch (IOException e)
					{
						StyleSheetMain.printLine(Res.formatMessage("main", "GReportWriter.mainInternal", "IOException :{0}", new Object[]{e.getMessage()}));
						System.exit(1);
					}
				}
			}
		}
    }

    /**
     * Display the usage for the {@link #main(String[]) main} method and then
     * exit.
     * 
     * @param message
     *            an optional message that will be displayed before the usage.
     **/
    static void usage(String message)
    {
        // The message is null when usage comes from -h, so only the usage line is printed.
        if (message != null)
        {
            System.err.println(message);
        }
        System.err.println(Res.getLocalizedMessage("main","GReportWriter.usage","usage : java GReportWriter -u url|-f file|-l port|-V|-h|-d debug-level"));
        System.exit(1);
    }
}
