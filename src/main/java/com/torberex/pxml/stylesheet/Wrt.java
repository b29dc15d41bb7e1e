/*
 * Runs a license negotiation exchange twice and prints one result line per round. Each round reads
 * two lines from the source and builds a key/value request from them, the clock, the demo and
 * trial flags, the version and the release date. It shuffles, masks and hex-encodes the request,
 * then passes it as an argument to an external program whose path joins an environment variable, a
 * field read by reflection and fixed parts. The program's first output line is checksum-verified,
 * decoded and parsed into a status, messages and a result string. Every string constant is rebuilt
 * by walking the three parallel int arrays declared at the start of each round.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.main.Version;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Holds only the static negotiation routine and its logger and keeps no per-call state, so every
 * constant and buffer is rebuilt from scratch on each call and each round.
 */
public class Wrt {

	public static final String copyright = "(c) Copyright Sample Software Inc.";
	/**
	 * Used only to report a non-zero degraded status; the hard failures are thrown as WrtError
	 * instead.
	 */
	static Logger logger = Logger.getLogger(Wrt.class);

	/**
	 * The source must supply at least four lines, two per round. Any Exception raised in the body,
	 * including the failures built inside it, reaches the outer catch and is rethrown as a
	 * WrtError with code 33142, carrying the original class name and message.
	 */
	static void negotiateLicense(InputStream src, PrintStream dst) {
		try {
			String version = Version.getVersion();
			boolean isDemo = Version.isDemo();
			boolean isTrial = Version.isTrial();
			// A single reader serves both rounds, so the second round continues after the two
			// lines the first one consumed. Bytes are decoded with the platform default charset.
			BufferedReader rdr = new BufferedReader(new InputStreamReader(src));
			// Exactly two rounds run, and each successful one prints one line, so a full success
			// writes two lines to dst.
			for (int i = 0; i < 2; i++) {
				String firstLine;
				String secondLine;
				// Thanks to short-circuit evaluation, the second read is skipped when the first
				// returns null. Either missing line aborts with code 33140.
				if ((firstLine = rdr.readLine()) == null || (secondLine = rdr.readLine()) == null) {
					throw new WrtError(Res.getCodedMessage(33140, "stylesheet", "Wrt.negotiateLicense",
							"Wrt error: failed to read from source"));
				}
				// Starts non-zero so that a round whose reply never sets a status fails the status
				// check after the inner try.
				int status = -700;
				// encoded string table: start index per string, characters, and step to the next character
				int[] offsets = { 161, -1, -1, -1, 0, 22, 32, 188, 151, 125, 183, 90, 65, 61, 11, 89, 57, 68, 81, 149,
						114, 12, 6, 71, 128, 184, 119, 96, 100, 168, 42, 7, 190 };
				// Stays 0, so no degraded notice is logged, unless the reply carries that field.
				int degradedStatus = 0;
				// Each entry is one byte of some constant. The bytes of one constant are
				// scattered, and the steps array links them in order.
				int[] chars = { 71, 109, 87, 115, 115, 111, 114, 91, 112, 119, 118, 53, 49, 97, 114, 46, 97, 105, 69,
						109, 32, 99, 45, 105, 111, 97, 111, 101, 99, 110, 121, 116, 111, 82, 32, 68, 110, 105, 10, 46,
						99, 104, 103, 114, 32, 116, 118, 101, 82, 110, 110, 32, 110, 100, 110, 119, 87, 119, 32, 115,
						32, 116, 111, 45, 114, 114, 110, 111, 114, 100, 101, 110, 32, 116, 115, 73, 101, 101, 108, 108,
						97, 116, 110, 101, 105, 101, 97, 48, 97, 109, 86, 105, 118, 58, 93, 46, 106, 116, 107, 82, 115,
						101, 114, 103, 114, 67, 32, 46, 115, 110, 67, 117, 102, 101, 105, 108, 116, 108, 116, 69, 32,
						93, 114, 114, 111, 94, 101, 114, 99, 32, 113, 52, 41, 70, 117, 49, 116, 101, 104, 114, 101,
						101, 111, 98, 115, 101, 105, 116, 109, 49, 110, 46, 105, 101, 102, 48, 46, 120, 111, 101, 110,
						67, 101, 105, 116, 110, 39, 111, 98, 101, 77, 110, 58, 65, 117, 110, 101, 114, 39, 110, 114,
						46, 118, 61, 98, 116, 111, 110, 87, 32, 91, 40, 103, 32, 116, 97, 101, 101, 116, 105, 107, 97,
						110, 110, 119, 97, 105, 105 };
				// Parallel to chars: steps[pos] is added to pos to reach the next byte of the same
				// string, negative values move backwards, and 0 marks the final byte.
				int[] steps = { 48, 175, 100, 134, 35, 160, 198, 26, 72, 38, 0, 84, 0, 107, 0, 118, 93, 125, 17, 6, 83,
						124, 88, 6, 136, 91, 148, 166, 141, 0, -4, 0, -28, 50, -4, 40, 17, 41, 67, 11, 58, -14, 85,
						162, 162, 0, 45, 92, -30, 105, 36, 28, 112, 53, 70, 0, 121, 125, 120, 54, 17, 1, 138, -50, -45,
						-34, 0, -53, 0, 0, -14, 115, 123, -1, 124, 24, -24, 110, 75, 73, -37, 62, -79, 47, -35, 118,
						62, 0, 4, 19, 80, 31, 109, 0, 78, 40, -8, -46, -64, 0, 59, -99, -57, 37, 7, 33, 41, -90, 0,
						-55, 0, 64, 55, 76, 71, 84, 91, 46, -51, 0, -36, -28, -98, -63, 70, 0, 0, -26, -13, -66, 4, 50,
						24, -96, 7, -4, -7, -93, 58, -18, -43, -67, -127, 0, -135, -63, -80, -106, 14, 0, -6, 46, -131,
						0, 4, -68, 0, -31, 8, -151, -159, -145, 0, -135, 0, -127, -34, -103, -145, 10, 0, -59, 0, -23,
						-51, -117, 26, -41, 14, -120, -110, -26, 0, 0, -115, 0, -131, -141, -42, 2, -17, -87, -12, -76,
						-174, -159, -156, -40, -104, -123, -115, -94, -129, 0, -194, -87, -35, -202 };
				String statusMessage;
				{
					// Every lookup block follows this pattern. The buffer length must equal the
					// number of bytes in the chain, because one byte is written per link and new
					// String(buf) takes the whole buffer.
					byte[] buf = new byte[93];
					// offsets[i] selects the i-th constant. The value -1 selects the else branch,
					// which yields an empty string without touching the arrays.
					int pos = offsets[0];
					int n = 0;
					if (pos != -1) {
						while (true) {
							buf[n] = (byte) chars[pos];
							if (steps[pos] == 0) {
								statusMessage = new String(buf);
								break;
							}
							pos += steps[pos];
							n++;
						}
					} else {
						statusMessage = new String(buf, 0, 0);
					}
				}
				String log;
				{
					// offsets[1] is -1, so log starts empty. It later collects the command line
					// and the reply, and it becomes the message of the wrapped exception.
					byte[] buf = new byte[0];
					int pos = offsets[1];
					int n = 0;
					if (pos != -1) {
						while (true) {
							buf[n] = (byte) chars[pos];
							if (steps[pos] == 0) {
								log = new String(buf);
								break;
							}
							pos += steps[pos];
							n++;
						}
					} else {
						log = new String(buf, 0, 0);
					}
				}
				String retval;
				{
					// offsets[2] is -1, so retval starts empty and is printed empty if the reply
					// never sets it but the status still ends as 0.
					byte[] buf = new byte[0];
					int pos = offsets[2];
					int n = 0;
					if (pos != -1) {
						while (true) {
							buf[n] = (byte) chars[pos];
							if (steps[pos] == 0) {
								retval = new String(buf);
								break;
							}
							pos += steps[pos];
							n++;
						}
					} else {
						retval = new String(buf, 0, 0);
					}
				}
				int seed = 9845;
				String degradedMessage;
				{
					// offsets[3] is -1, so the degraded message starts empty until the reply
					// provides one.
					byte[] buf = new byte[0];
					int pos = offsets[3];
					int n = 0;
					if (pos != -1) {
						while (true) {
							buf[n] = (byte) chars[pos];
							if (steps[pos] == 0) {
								degradedMessage = new String(buf);
								break;
							}
							pos += steps[pos];
							n++;
						}
					} else {
						degradedMessage = new String(buf, 0, 0);
					}
				}
				// Failures while building the request, running the program or parsing the reply
				// are rethrown with log as the message, so the final error shows the command and
				// reply gathered so far.
				try {
					String envName;
					{
						byte[] buf = new byte[6];
						int pos = offsets[4];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									envName = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							envName = new String(buf, 0, 0);
						}
					}
					// Combined with the initial -700, status becomes -6015, and it stays there
					// unless a status field is parsed from the reply.
					status -= 5315;
					// If the variable is unset, getenv returns null and string concatenation
					// writes the text null into the program path.
					String envValue = System.getenv(envName);
					String commandArg;
					{
						byte[] buf = new byte[2];
						int pos = offsets[5];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									commandArg = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							commandArg = new String(buf, 0, 0);
						}
					}
					String propertyName;
					{
						byte[] buf = new byte[7];
						int pos = offsets[6];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									propertyName = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							propertyName = new String(buf, 0, 0);
						}
					}
					String propertyPrefix;
					{
						byte[] buf = new byte[3];
						int pos = offsets[7];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									propertyPrefix = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							propertyPrefix = new String(buf, 0, 0);
						}
					}
					String platformSuffix;
					{
						byte[] buf = new byte[4];
						int pos = offsets[8];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									platformSuffix = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							platformSuffix = new String(buf, 0, 0);
						}
					}
					String fieldSeparator;
					{
						byte[] buf = new byte[1];
						int pos = offsets[9];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									fieldSeparator = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							fieldSeparator = new String(buf, 0, 0);
						}
					}
					String valueSeparator;
					{
						byte[] buf = new byte[1];
						int pos = offsets[10];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									valueSeparator = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							valueSeparator = new String(buf, 0, 0);
						}
					}
					String headerKey;
					{
						byte[] buf = new byte[2];
						int pos = offsets[11];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									headerKey = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							headerKey = new String(buf, 0, 0);
						}
					}
					String firstLineKey;
					{
						byte[] buf = new byte[2];
						int pos = offsets[12];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									firstLineKey = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							firstLineKey = new String(buf, 0, 0);
						}
					}
					// The request is built as key, value separator and value, with each later
					// field appended after the field separator in the same form.
					String request = headerKey + fieldSeparator + firstLineKey + valueSeparator + firstLine;
					String secondLineKey;
					{
						byte[] buf = new byte[5];
						int pos = offsets[13];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									secondLineKey = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							secondLineKey = new String(buf, 0, 0);
						}
					}
					String extraValue;
					{
						byte[] buf = new byte[7];
						int pos = offsets[14];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									extraValue = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							extraValue = new String(buf, 0, 0);
						}
					}
					request = request + fieldSeparator + secondLineKey + valueSeparator + secondLine;
					String timeKey;
					{
						byte[] buf = new byte[2];
						int pos = offsets[15];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									timeKey = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							timeKey = new String(buf, 0, 0);
						}
					}
					// The clock is read here in decimal milliseconds, and read again later for the
					// hex time field, so the two values can differ slightly.
					request = request + fieldSeparator + timeKey + valueSeparator + System.currentTimeMillis();
					String extraKey;
					{
						byte[] buf = new byte[2];
						int pos = offsets[16];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									extraKey = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							extraKey = new String(buf, 0, 0);
						}
					}
					String dateTagValue;
					{
						byte[] buf = new byte[1];
						int pos = offsets[17];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									dateTagValue = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							dateTagValue = new String(buf, 0, 0);
						}
					}
					request = request + fieldSeparator + extraKey + valueSeparator + extraValue;
					// The demo field is appended only for demo builds; its value comes from the
					// same constant the trial field uses.
					if (isDemo) {
						String demoKey;
						{
							byte[] buf = new byte[2];
							int pos = offsets[18];
							int n = 0;
							if (pos != -1) {
								while (true) {
									buf[n] = (byte) chars[pos];
									if (steps[pos] == 0) {
										demoKey = new String(buf);
										break;
									}
									pos += steps[pos];
									n++;
								}
							} else {
								demoKey = new String(buf, 0, 0);
							}
						}
						String flagValue;
						{
							byte[] buf = new byte[1];
							int pos = offsets[19];
							int n = 0;
							if (pos != -1) {
								while (true) {
									buf[n] = (byte) chars[pos];
									if (steps[pos] == 0) {
										flagValue = new String(buf);
										break;
									}
									pos += steps[pos];
									n++;
								}
							} else {
								flagValue = new String(buf, 0, 0);
							}
						}
						request = request + fieldSeparator + demoKey + valueSeparator + flagValue;
					}
					// The trial field uses offsets[19] for its value, exactly as the demo field
					// does, so both flags carry the same text.
					if (isTrial) {
						String trialKey;
						{
							byte[] buf = new byte[2];
							int pos = offsets[20];
							int n = 0;
							if (pos != -1) {
								while (true) {
									buf[n] = (byte) chars[pos];
									if (steps[pos] == 0) {
										trialKey = new String(buf);
										break;
									}
									pos += steps[pos];
									n++;
								}
							} else {
								trialKey = new String(buf, 0, 0);
							}
						}
						String flagValue;
						{
							byte[] buf = new byte[1];
							int pos = offsets[19];
							int n = 0;
							if (pos != -1) {
								while (true) {
									buf[n] = (byte) chars[pos];
									if (steps[pos] == 0) {
										flagValue = new String(buf);
										break;
									}
									pos += steps[pos];
									n++;
								}
							} else {
								flagValue = new String(buf, 0, 0);
							}
						}
						request = request + fieldSeparator + trialKey + valueSeparator + flagValue;
					}
					// If the system property is missing, getProperty returns null and startsWith
					// throws, which fails the round through the inner catch. Otherwise the suffix
					// is appended only when the value starts with the fixed prefix.
					String exeSuffix = System.getProperty(propertyName).startsWith(propertyPrefix) ? platformSuffix : "";
					// Must be at least 10 characters long. For a value shaped "AB?CD?EFGH" the
					// field below becomes "EFGHABCD"; a shorter value makes substring throw.
					String releaseDate = Version.getReleaseDate();
					String versionKey;
					{
						byte[] buf = new byte[3];
						int pos = offsets[22];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									versionKey = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							versionKey = new String(buf, 0, 0);
						}
					}
					request = request + fieldSeparator + versionKey + valueSeparator + version;
					String hexTimeKey;
					{
						byte[] buf = new byte[3];
						int pos = offsets[23];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									hexTimeKey = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							hexTimeKey = new String(buf, 0, 0);
						}
					}
					request = request + fieldSeparator + hexTimeKey + valueSeparator + Long.toHexString(new Date().getTime());
					String dateTagKey;
					{
						byte[] buf = new byte[6];
						int pos = offsets[24];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									dateTagKey = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							dateTagKey = new String(buf, 0, 0);
						}
					}
					String releaseDateKey;
					{
						byte[] buf = new byte[2];
						int pos = offsets[25];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									releaseDateKey = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							releaseDateKey = new String(buf, 0, 0);
						}
					}
					// release date reordered from MM?DD?YYYY to YYYYMMDD
					request = request + fieldSeparator + releaseDateKey + valueSeparator + releaseDate.substring(6, 10)
							+ releaseDate.substring(0, 2) + releaseDate.substring(3, 5);
					byte[] padding = { 0 };
					// The field value was decoded earlier from offsets[17]; the padding array
					// above is never read.
					request = request + fieldSeparator + dateTagKey + valueSeparator + dateTagValue;
					String endKey;
					{
						byte[] buf = new byte[1];
						int pos = offsets[26];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									endKey = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							endKey = new String(buf, 0, 0);
						}
					}
					// The request ends with a field separator on both sides of the end key.
					request = request + fieldSeparator + endKey + fieldSeparator;
					String suffix = "";
					final byte[] svswap = { 7, 7, 13, 7, -2, 9, 0, -7, -3, -8, 1, -8, -8, 0, -2, -6 };
					// Uses the platform default charset, so str.length is counted in encoded
					// bytes, not in characters.
					byte[] str = request.getBytes();
					// Since + binds tighter than &, the length is rounded up to a multiple of 16
					// and then 8 header bytes are added. For example, 37 bytes gives (52 & ~15) =
					// 48, and 48 + 8 = 56.
					int encLen = (str.length + 15 & ~0xf) + 8;
					// Bytes 0 to encLen-1 hold the binary form (8 header bytes, then the
					// zero-padded request). The next 2*encLen+2 bytes hold the text: "V3" and then
					// two characters per binary byte.
					byte[] enc = new byte[encLen + encLen * 2 + 2];
					String className;
					{
						byte[] buf = new byte[12];
						int pos = offsets[27];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									className = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							className = new String(buf, 0, 0);
						}
					}
					// copy the request after an 8 byte header that collects its xor
					for (int k = 0; k < encLen; k++) {
						// Header byte i ends up as the XOR of every request byte whose position is
						// congruent to i mod 8. Bytes past str.length stay 0 as padding.
						if (k < str.length) {
							enc[k + 8] = str[k];
							enc[k % 8] = (byte) (enc[k % 8] ^ enc[k + 8]);
						}
					}
					String fieldName;
					{
						byte[] buf = new byte[9];
						int pos = offsets[28];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									fieldName = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							fieldName = new String(buf, 0, 0);
						}
					}
					// shuffle each 16 byte block
					for (int block = 8; block < encLen + 8; block += 16) {
						// The swaps run in order k = 0..15 and each one sees the result of the
						// earlier ones. Every partner k + svswap[k] lies in 0..15, so bytes never
						// leave their block. For example, k = 2 swaps with 15.
						for (int k = 0; k < 16; k++) {
							byte achar = enc[block + k];
							enc[block + k] = enc[block + svswap[k] + k];
							enc[block + svswap[k] + k] = achar;
						}
					}
					// getField needs a public field, and get(null) only works if that field is
					// static. A missing class or field throws and fails the round.
					String fieldValue = Class.forName(className).getField(fieldName).get(null).toString();
					String pathPart;
					{
						byte[] buf = new byte[3];
						int pos = offsets[29];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									pathPart = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							pathPart = new String(buf, 0, 0);
						}
					}
					byte[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
					// These two marker bytes start the text region, which is what gets sent and
					// later hashed.
					enc[encLen] = 'V';
					enc[encLen + 1] = '3';
					// xor with the header and write each byte as two characters after "V3"
					for (int k = 0; k < encLen; k++) {
						// Payload byte k+8 is masked with header byte 7 - k%8, so the header is
						// used in reverse order. It is masked before being hex-written eight
						// iterations later, while the header bytes 0..7 are written unmasked.
						if (k < encLen - 8) {
							enc[k + 8] = (byte) (enc[k + 8] ^ enc[7 - k % 8]);
						}
						// The high nibble becomes '0'..'9' or 'a'..'f', and the low nibble becomes
						// 'a'+n, so it falls in 'a'..'p'. For example, byte 60 becomes "3m" (60/16
						// = 3, 60%16 = 12).
						enc[encLen + (k + 1) * 2] = (enc[k] & 0xff) < 16 ? (byte) '0' : digits[(enc[k] & 0xff) / 16];
						enc[encLen + (k + 1) * 2 + 1] = (byte) ('a' + (enc[k] & 0xff) % 16);
					}
					String programName;
					{
						byte[] buf = new byte[6];
						int pos = offsets[30];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									programName = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							programName = new String(buf, 0, 0);
						}
					}
					// Takes exactly the text region from "V3" onward, skipping the binary region.
					String enc35str = new String(enc, encLen, encLen * 2 + 2);
					String commandLabel;
					{
						byte[] buf = new byte[10];
						int pos = offsets[31];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									commandLabel = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							commandLabel = new String(buf, 0, 0);
						}
					}
					// Records the same command line that is executed next, so a later failure
					// message shows it.
					log = log + commandLabel + envValue + fieldValue + pathPart + fieldValue + programName + exeSuffix
							+ " " + commandArg + " " + enc35str + "\n";
					// The array form runs the program without a shell: the first element is the
					// program path and the next two are its arguments. The process is not waited
					// for; only its first output line is used.
					Process p = Runtime.getRuntime().exec(new String[] {
							envValue + fieldValue + pathPart + fieldValue + programName + exeSuffix, commandArg, enc35str });
					// Null when the program writes nothing; nothing is then parsed and the status
					// remains -6015.
					String t = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
					String replyLabel;
					{
						byte[] buf = new byte[9];
						int pos = offsets[32];
						int n = 0;
						if (pos != -1) {
							while (true) {
								buf[n] = (byte) chars[pos];
								if (steps[pos] == 0) {
									replyLabel = new String(buf);
									break;
								}
								pos += steps[pos];
								n++;
							}
						} else {
							replyLabel = new String(buf, 0, 0);
						}
					}
					log = log + replyLabel + t;
					if (t != null) {
						byte[] b2 = t.getBytes();
						int off = 0;
						int len1 = b2.length;
						// Only replies starting with 'T' or 'C' are processed, and off = 1 skips
						// that marker. From here on b2[0] is reused as a step state: 0 means the
						// previous step succeeded, and any other value stops the later steps. A
						// 'T' reply leaves b2[0] non-zero, so only a 'C' reply can pass.
						if (len1 > 0 && (b2[0] == 'T' || b2[0] == 'C')) {
							off++;
							// verify the checksum digits at the end of the reply
							checksum: while (b2[0] == 'C') {
								// Marks a failure in advance. Only a reply that matches both
								// checksums resets b2[0] to 0, which also ends this loop.
								b2[0] = 1;
								int csum = 2054817524;
								for (int j = 0; j < encLen * 2 + 2; j++) {
									// Each step shifts in one text byte, and whenever bits appear
									// in the top nibble they are folded back and cleared. The
									// result therefore stays in 0..2^28-1, giving at most 7 hex
									// digits. The hash covers the text that was sent, not the
									// reply.
									csum = (csum << 4) + (enc[encLen + j] & 0xff);
									int l1 = csum & 0xf0000000;
									if (l1 != 0) {
										csum = (csum ^ l1 >>> 24) & 0xfffffff;
									}
								}
								int hi;
								do {
									// Digits are compared lowest first against the reply's last
									// characters, stopping when the hash reaches 0, so there are
									// no leading zeros. A hash of 0x2af requires the reply to end
									// in "2af", preceded by the digits of the second hash.
									if (csum == 0 || len1 < off) {
										if (csum != 0) {
											break;
										}
										int csum2 = 1027659207;
										for (int j = 0; j < encLen * 2 + 2; j++) {
											csum2 = (csum2 << 4) + (enc[encLen + j] & 0xff);
											int l1 = csum2 & 0xf0000000;
											if (l1 != 0) {
												csum2 = (csum2 ^ l1 >>> 24) & 0xfffffff;
											}
										}
										int hi2;
										do {
											if (csum2 == 0 || len1 < off) {
												if (csum2 != 0) {
													break;
												}
												len1--;
												b2[0] = 0;
												continue checksum;
											}
											len1--;
											int rem = csum2 % 16;
											csum2 /= 16;
											hi2 = rem >= 10 ? rem + 'a' - 10 : rem + '0';
										} while (b2[len1] == hi2);
										break;
									}
									len1--;
									int rem = csum % 16;
									csum /= 16;
									hi = rem >= 10 ? rem + 'a' - 10 : rem + '0';
								} while (b2[len1] == hi);
								break;
							}
							// decode character pairs into bytes
							if (b2[0] == 0) {
								// Pairs after the marker are turned back into bytes in place,
								// using the same nibble encoding the request used, so "3m" yields
								// 60.
								b2[0] = 2;
								int j = off;
								int sl3 = 0;
								while (j < len1) {
									b2[off + sl3] = (byte) ((byte) (b2[j] >= 'a' ? b2[j] - 'a' + 10 : b2[j] - '0') * 16
											+ (byte) (b2[j + 1] - 'a'));
									j += 2;
									sl3++;
								}
								// len1 becomes off plus the number of decoded bytes. For example,
								// off = 1 with 20 characters gives 11.
								len1 -= sl3;
								b2[0] = 0;
							}
							// xor with the 8 byte header
							if (b2[0] == 0) {
								// The first 8 decoded bytes form the reply header. The payload
								// starting at off + 8 is XORed with header byte j%8, in forward
								// order.
								b2[0] = 3;
								int f = off;
								off += 8;
								for (int j = 0; j < len1 - off + 1; j++) {
									b2[off + j] = (byte) (b2[off + j] & 0xff ^ b2[f + j % 8] & 0xff);
								}
								b2[0] = 0;
							}
							// undo the shuffle of each 16 byte block
							if (b2[0] == 0) {
								// Each entry r + skip[r] lies in 0..15, and swaps run from r = 15
								// down to 0. If the payload length is not a multiple of 16, b2[0]
								// stays 4 and parsing is skipped.
								final byte[] skip = { 8, 4, -1, 3, 8, -5, 7, 8, -4, 2, -8, 3, -2, -10, -7, -6 };
								b2[0] = 4;
								if ((len1 - off + 1) % 16 == 0) {
									for (int j = 0; j < len1 - off + 1; j += 16) {
										for (int r = 15; r >= 0; r--) {
											byte achar = b2[off + j + r];
											b2[off + j + r] = b2[off + j + skip[r] + r];
											b2[off + j + skip[r] + r] = achar;
										}
									}
									b2[0] = 0;
								}
							}
							// parse "key=value^" pairs, keys identified by the sum of their bytes
							parse: {
								// Fields have the form key=value^ or key^. Fields parsed before a
								// stop keep their values, so an early status of 0 survives a later
								// stop.
								if (b2[0] == 0) {
									b2[0] = 5;
									int equcnt = 0;
									int equtmp = 0;
									for (int j = off; j < len1; j++) {
										if (b2[off + j] == '=') {
											equtmp = 1;
										} else if (b2[off + j] == '^') {
											equcnt += equtmp;
											equtmp = 0;
										}
									}
									int j = off;
									while (j < len1) {
										int k = 0;
										String value = null;
										for (; j < len1; j++) {
											if (b2[j] == '=') {
												j++;
												int astart = j;
												for (; b2[j] != '^'; j++) {
												}
												value = new String(b2, astart, j - astart);
												j++;
												break;
											}
											if (b2[j] == '^') {
												j++;
												break;
											}
											// Bytes are added as unsigned values, so a key is
											// known only by its sum. Keys 100 and 76 sum to 176,
											// which matches no case and stops parsing.
											k += b2[j] > 0 ? (int) b2[j] : 256 + b2[j];
										}
										// The two small sums must have no value. One ends parsing
										// successfully and the other is skipped. The remaining
										// cases need a value, and a wrong form or an unknown sum
										// sets state 6 and stops.
										switch (k) {
											case 69:
												if (value != null) {
													b2[0] = 6;
													break;
												}
												b2[0] = 0;
												break;
											case 163:
												if (value != null) {
													b2[0] = 6;
													break;
												}
												continue;
											case 545:
												if (value == null) {
													b2[0] = 6;
													break;
												}
												retval = value;
												continue;
											case 676:
												if (value == null) {
													b2[0] = 6;
													break;
												}
												// A non-numeric value makes parseInt throw, which
												// fails the round through the inner catch.
												status = Integer.parseInt(value);
												continue;
											case 1048:
												if (value == null) {
													b2[0] = 6;
													break;
												}
												statusMessage = value;
												continue;
											case 1188:
												if (value == null) {
													b2[0] = 6;
													break;
												}
												degradedMessage = value;
												continue;
											case 1537:
												if (value == null) {
													b2[0] = 6;
													break;
												}
												degradedStatus = Integer.parseInt(value);
												continue;
											default:
												b2[0] = 6;
												break;
										}
										// Reached after any break from the switch: the end field,
										// a malformed field or an unknown key.
										break parse;
									}
									// Running out of bytes without an end field still counts as
									// success.
									b2[0] = 0;
								}
							}
						}
					}
				} catch (Exception e1) {
					// Uses log as the message. The outer catch then adds this exception's class
					// and message to the WrtError.
					throw new Exception(log, e1);
				}
				// Only a parsed status of 0 passes; any other value fails with code 33141 and the
				// parsed or default message.
				if (status != 0) {
					throw new WrtError(Res.getCodedMessageWithArgs(33141, "stylesheet", "Wrt.negotiateLicense",
							"Wrt error: Got non zero status value:{0}, msg={1}",
							new Object[] { "" + status, statusMessage }));
				}
				if (degradedStatus != 0) {
					logger.info(Res.formatMessage("stylesheet", "Wrt.negotiateLicense",
							"License negotiation: got non zero degraded status value:{0}, msg={1}",
							new Object[] { "" + degradedStatus, degradedMessage }));
					// Set to true here and never reset by this method, so one degraded round keeps
					// it set for the rest of the run.
					StyleSheetMain.pendingFlag = true;
				}
				// Printed only after both status checks pass, one line per round.
				dst.println(retval);
			}
			return;
		} catch (Exception e1) {
			// Every failure leaves as a WrtError with code 33142, so callers see only this code,
			// with the inner cause's class and message as its arguments.
			throw new WrtError(Res.getCodedMessageWithArgs(33142, "stylesheet", "Wrt.negotiateLicense",
					"Wrt error: Exception={0}, msg=\"{1}\"",
					new Object[] { e1.getClass().getName(), e1.getMessage() }));
		}
	}
}
