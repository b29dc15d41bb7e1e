package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.CmdTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * 
 * Launches a command when the end of the document is reached.
 * All attributes besides the attributes 'commandLine', 'workingDirectory', 'execWaiting', 'suppressStdout' and 'suppressStderr' are forwarded as part of the environment.
 * 
 * Values:
 * 
 * 	commandLine = arbitrary string. Tokenization is performed using our own CmdTokenizer.
 * 	workingDirectory = arbitrary path. Optional parameter, defaults to ".".
 * 	execWaiting = boolean|true. Optional, wait for the process to end
 * 	suppressStdout = boolean|true, Optional, log data on stdout at level TRACE instead of echoing it.
 * 	suppressStderr = boolean|true, Optional, log data on stderr at level TRACE instead of echoing it.
 * 
 *
 */

public class ExecStyleSheet extends StyleSheet {
	public final static String copyright = "(c) Copyright Example Corp.";
	String commandLine; 
	String workingDirectory;
	boolean execWaiting = true;
	boolean suppressStdout = true, suppressStderr = true;
	String[] environment = null;

	public ExecStyleSheet(StyleSheet next) {
		super(next);
	}
	
	public void init(Attributes attributes) {
		this.commandLine = AttributeHelper.getStringAttribute(attributes, "commandLine", null);
		this.workingDirectory = AttributeHelper.getStringAttribute(attributes, "workingDirectory", ".");
		this.execWaiting = AttributeHelper.getBooleanAttribute(attributes, "execWaiting", true);
		this.suppressStdout = AttributeHelper.getBooleanAttribute(attributes, "suppressStdout", true);
		this.suppressStderr = AttributeHelper.getBooleanAttribute(attributes, "suppressStderr", true);
		// The child environment starts as a copy of this process's environment. Attributes
		// override variables of the same name.
		Map<String,String> env = new HashMap<String,String>(System.getenv());
		
		int envCount = 0;
		for(int i=0; i < attributes.getLength(); i++) {
			String argName = attributes.getLocalName(i);
			if(argName.equals("commandLine")) continue;
			if(argName.equals("workingDirectory")) continue;
			if(argName.equals("execWaiting")) continue;
			if(argName.equals("execWaiting")) continue;
			if(argName.equals("suppressStdout")) continue;
			if(argName.equals("suppressStderr")) continue;
			env.put(argName, attributes.getValue(i));
			envCount++;
		}
		// Without extra attributes, environment stays null and Runtime.exec gives the child this
		// process's environment.
		if(envCount > 0) {
			this.environment = new String[env.size()];
			int ei = 0;
			Iterator<Map.Entry<String,String>> ie = env.entrySet().iterator();
			while(ie.hasNext()) {
				Map.Entry<String,String>  me = ie.next();
				// Runtime.exec expects each entry in the form NAME=VALUE.
				environment[ei++] = me.getKey() + "=" + me.getValue();
			}
		}
	}
	
	public void endDocument() {
		try {
			// A null or empty command line starts no process, and endDocument is only forwarded.
			if(commandLine != null && commandLine.length() > 0) {
				String[] cmdArray = new CmdTokenizer(commandLine).tokenize();
				try {
					Process p = Runtime.getRuntime().exec(cmdArray, environment, new File(workingDirectory));
					// Both streams are drained on their own threads so the child cannot stall on a
					// full pipe. Only stderr is collected, for the error message.
					StreamGobbler errorGobbler = new StreamGobbler(p.getErrorStream(),true,"stderr",
							suppressStderr ? StreamGobbler.MODE_LOG : StreamGobbler.MODE_STDERR);
					errorGobbler.start();
					StreamGobbler inputGobbler = new StreamGobbler(p.getInputStream(),false,"stdout",
							suppressStdout ? StreamGobbler.MODE_LOG : StreamGobbler.MODE_STDOUT);
					inputGobbler.start();
					// Without execWaiting this returns while the process may still run, and its
					// exit code is never checked.
					if(execWaiting) {
						int ec = p.waitFor();
						errorGobbler.join();
						if(ec != 0) {
							throw new AttributeException(
									getClass().getName(),
									"commandLine",
									Res.getCodedMessageWithArgs(
											33010, 
											"stylesheet", 
											"ExecStyleSheet.endDocument", 
											"Executing process \"{0}\" returned non zero exit code: {1}, Process output:{2}",
											new Object[]{commandLine, new Integer(ec), errorGobbler.getOutput()}
									)
							);
						}
					}
				} catch(Exception e) {
					// Every exception from the block above is wrapped here, including the non-zero
					// exit AttributeException.
					throw new AttributeException(
							getClass().getName(),
							"commandLine",
							Res.getCodedMessageWithArgs(
									33011, 
									"stylesheet", 
									"ExecStyleSheet.endDocument", 
									"Got an exception of type \"{0}\" when attempting to start process \"{1}\" (cause={2})",
									new Object[]{e.getClass().getName(), commandLine, e.getMessage()}
							),
							e
					);
				}
			}
			// The next stylesheet sees endDocument only after the process has finished when
			// waiting, and never after an exception.
			super.endDocument();
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Simple runnable which gobbles the InputStream passed on construction and echoes the data received
	 * according to its mode.
	 *
	 */
	public static class StreamGobbler extends Thread{
		public static final String copyright = "(c) Copyright Example Corp.";
		static Logger logger = Logger.getLogger(StreamGobbler.class);
		InputStream in;
		boolean doOutput;
		StringBuffer outputString = new StringBuffer();
		String type;
		int mode;
		public final static int 
			MODE_STDOUT = 0, 
			MODE_STDERR = 1, 
			MODE_LOG = 2;
		
		
		/**
		 * Creates a usable StreamGobbler instance
		 * @param in input stream to gobble :-)
		 * @param doOutput if true, output is collected in a StringBuffer and can be received
		 *        after run() has ended.
		 * @param type an arbitrary label to be used for log4j output
		 * @param mode if MODE_STDOUT, incoming data is written to System.out. If mode equals MODE_STDERR,
		 *        output is redirected to System.err. If MODE_LOG is specified, data is written to log4j 
		 *        using type as an id.
		 */
		public StreamGobbler(InputStream in, boolean doOutput, String type, int mode) {
			this.in = in;
			this.doOutput = doOutput;
			this.type = type;
			this.mode = mode;
		}
		
		/**
		 * If this StreamGobbler instance was constructed with flag doOutput == true,
		 * this method returns gobbled output as a String
		 */
		public String getOutput() {
			return outputString.toString();
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			try {
				// Bytes are decoded with the platform default charset.
				InputStreamReader isr = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				int lineCount = 0;
				while ( (line = br.readLine()) != null) {
					if(doOutput) {						
						// readLine strips line terminators. Lines are joined with '\n' and get no
						// trailing newline.
						if(lineCount++>0) outputString.append('\n');
						outputString.append(line);
					}
					switch(mode) {
						case MODE_STDOUT:
							System.out.println(line);
							break;
						case MODE_STDERR:
							System.err.println(line);
							break;
						case MODE_LOG:
						// An unknown mode behaves like MODE_LOG, and nothing is emitted unless
						// TRACE is enabled.
						default:
							if(logger.isTraceEnabled()) logger.trace(type + ">" + line);
							break;
					}
				}
			} catch (IOException ioe) {
				// A read error ends the thread, and output collected up to that point stays
				// available.
				ioe.printStackTrace();  
			}
		}
	}

}
