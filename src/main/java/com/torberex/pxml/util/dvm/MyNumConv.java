/*
 * Formats double values into picture patterns such as "$$$,$$&.&&", inserting a configured prefix,
 * suffix and separators. getFormatter caches one Formatter per separator pattern. Its constructor
 * runs configure, which tries parsePattern, then parseMoneyFormat (DBMONEY), then the built-in
 * "$", "," and ".", and points currentConfig at the filled defaultConfig. formatInto runs
 * countPatternChars, loadDigits, roundAt and applyPattern in that order, and a value that does not
 * fit yields '*'-filled output and a failure result.
 */
package com.torberex.pxml.util.dvm;

import java.util.HashMap;

public class MyNumConv {

	public final static String COPYRIGHT = "(c) Copyright Sample Vendor Inc.";
	
	/**
	 * Maps a separator pattern to its Formatter; it is created on the first getFormatter call, and
	 * the null key holds the formatter configured from DBFORMAT or DBMONEY.
	 */
	static HashMap formatterCache;
	
    /**
     * Returns a cached instance of a default formatter.
     */
    public static Formatter getFormatter() {
    	// Passing null makes the formatter read DBFORMAT, then DBMONEY; HashMap accepts a null
    	// key, so this formatter is cached too.
    	return getFormatter(null);
    }
    
    /**
     * Returns a cached instance of a formatter parsed from the pattern passed in.
     * @param pattern The format pattern to parse.
     * @return the cached formatter.
     */
    public static Formatter getFormatter(String pattern) {
    	if(formatterCache==null) formatterCache = new HashMap();
    	Formatter fmt = (Formatter) formatterCache.get(pattern);
    	if(fmt!=null) return fmt;
    	// On a miss the new formatter is configured once and stored, so later calls with an equal
    	// pattern share it and its configuration.
    	fmt = new Formatter(pattern);
        formatterCache.put(pattern, fmt);
    	return fmt;
    }

    /**
	 * Instances of him can format numbers based on a pattern or configuration taken from environment/property (DBFORMAT, DBMONEY).
	 */
	public static class Formatter {

		/**
		 * Each formatter owns its configuration; configure writes into config.defaultConfig and
		 * applyPattern reads config.currentConfig.
		 */
		FormatConfig config = new FormatConfig();
		
		/**
		 * A group or decimal separator whose first character is one of these is rejected by
		 * parsePattern.
		 */
		final static String reservedChars = "<>|?!=[]";
		
		/**
		 * @param pattern the separator pattern; when null, DBFORMAT or DBMONEY are used.
		 */
		private Formatter(String pattern) {
			configure(pattern);
		}
		
		public String getPrefix() {
			return config.defaultConfig.prefix;
		}
		
		public String getSuffix() {
			return config.defaultConfig.suffix;
		}
		
		/**
		 * Sets up the prefix, suffix and separators from the pattern, DBFORMAT or DBMONEY,
		 * falling back to "$", "," and ".".
		 * @param pattern
		 */
		void configure(String pattern) {
        	// parsePattern writes nothing until all its checks pass, so a rejected pattern leaves
        	// defaultConfig as the FormatConfig constructor built it before DBMONEY or the
        	// built-in values are tried.
        	if(parsePattern(pattern)!=0) {
	        	if(parseMoneyFormat()!=0) {
	        		config.defaultConfig.prefix = "$";
	        		config.defaultConfig.prefixLength = 1;
	        		config.defaultConfig.groupSeparator = ",";
	        		config.defaultConfig.decimalSeparator = ".";
	        		config.defaultConfig.totalLength = config.defaultConfig.prefixLength + config.defaultConfig.suffixLength;
	        	}
        	}
        	config.defaultConfig.maxDigits = 1;
        	config.defaultConfig.minDigits = 2;
        	config.currentConfig = config.defaultConfig;
		}

		/**
		 * Parses a pattern of the form prefix:group:decimal:suffix.
		 * Returns 0 if successful, otherwise -1.
		 */
		int parsePattern(String pattern) {
        	if(pattern==null) {
        		// A null pattern falls back to DBFORMAT, looked up as a system property and then
        		// as an environment variable; a missing or empty value fails.
        		if((pattern=FormatUtil.getPropertyOrEnv("DBFORMAT"))==null || pattern.length()==0) {
        			return -1;
    			}
        	}
        	// Example: "$:,:.:EUR" gives prefix "$", group ",", decimal "." and suffix "EUR";
        	// fewer than three colons returns -1.
        	int firstSep = pattern.indexOf(':');
        	if(firstSep < 0)
        		return -1;
        	// A leading '*' means no prefix, whatever precedes the first colon.
        	String prefix = pattern.charAt(0) == '*' ? "" : pattern.substring(0, firstSep);
        	firstSep++;
        	int secondSep = pattern.indexOf(':',firstSep);
        	if(secondSep < 0)
        		return -1;
        	String groupSeparator = null;
        	// An empty field between colons selects a single space as separator.
        	if(secondSep - firstSep > 0) {
        		groupSeparator = pattern.substring(firstSep, secondSep);
        		// Only the first character is checked, and applyPattern only ever uses the first
        		// character of each separator.
        		if(FormatUtil.isDigitCode(groupSeparator.charAt(0)) || reservedChars.indexOf(groupSeparator.charAt(0)) >= 0)
        			return -1;
        	} else {
        		groupSeparator = " ";
        	}
        	secondSep++;
        	int thirdSep = pattern.indexOf(':',secondSep);
        	if(thirdSep < 0)
        		return -1;
        	String decimalSeparator = null;
        	if(thirdSep - secondSep > 0) {
        		decimalSeparator = pattern.substring(secondSep, thirdSep);
        		// The decimal separator may also not start with '*', while a group separator of
        		// '*' is accepted and makes applyPattern drop the ',' positions.
        		if(FormatUtil.isDigitCode(decimalSeparator.charAt(0)) || decimalSeparator.charAt(0) == '*' || reservedChars.indexOf(decimalSeparator.charAt(0)) >= 0)
        			return -1;
        	} else {
        		decimalSeparator = " ";
        	}
        	// Equal separators fail, so "$:::" with both fields empty gives two spaces and returns
        	// -1.
        	if(decimalSeparator.equals(groupSeparator))
        		return -1;
        	thirdSep++;
        	String suffix = null;
        	// A missing fourth field or one starting with '*' gives an empty suffix.
        	if(thirdSep >= pattern.length() || pattern.charAt(thirdSep) == '*') {
        		suffix = "";
        	} else {
        		suffix = pattern.substring(thirdSep);
        	}
        	
        	config.defaultConfig.prefix = prefix;
        	config.defaultConfig.prefixLength = prefix.length();
        	config.defaultConfig.suffix = suffix;
			config.defaultConfig.suffixLength = suffix.length();
        	config.defaultConfig.decimalSeparator = decimalSeparator;
        	config.defaultConfig.groupSeparator = groupSeparator;
        	config.defaultConfig.totalLength = config.defaultConfig.prefixLength + config.defaultConfig.suffixLength;
        	
        	return 0;
        }
        
		/**
		 * Reads DBMONEY: prefix and suffix around a ',' or '.' decimal separator.
		 * Returns 0 if successful, otherwise -1.
		 */
		int parseMoneyFormat() {
    		String money;
        	// DBMONEY is read like DBFORMAT, property first; missing or empty returns -1 and
        	// configure falls back to the built-in values.
        	if((money=FormatUtil.getPropertyOrEnv("DBMONEY"))==null || money.length()==0) {
        		return -1;
            }
        	int pos;
        	int len=money.length();
        	// A ',' anywhere makes comma the decimal separator and '.' the group separator;
        	// otherwise '.' decides, and prefix and suffix split around that separator's first
        	// position, so "DM," gives prefix "DM" and ".EUR" gives suffix "EUR".
        	if((pos=money.indexOf(','))>=0) {
        		config.defaultConfig.groupSeparator = ".";
        		config.defaultConfig.decimalSeparator = ",";
        	} else {
        		pos=money.indexOf('.');
        		config.defaultConfig.groupSeparator = ",";
        		config.defaultConfig.decimalSeparator = ".";
        	}
        	// No separator: the whole value is the prefix, e.g. "USD" gives prefix "USD" and
        	// suffix "".
        	if(pos<0) {
        		config.defaultConfig.prefix = money;
        		config.defaultConfig.suffix = "";
        	} else if(pos==0) {
        		config.defaultConfig.prefix = "";
        		config.defaultConfig.suffix = money.substring(1);
        	} else if(pos==len-1) {
        		config.defaultConfig.prefix = money.substring(0,pos);
        		config.defaultConfig.suffix = "";
        	} else {
        		config.defaultConfig.prefix = money.substring(0,pos);
        		config.defaultConfig.suffix = money.substring(pos+1);
        	}
        	config.defaultConfig.prefixLength = config.defaultConfig.prefix.length();
        	config.defaultConfig.suffixLength = config.defaultConfig.suffix.length();
        	config.defaultConfig.totalLength = config.defaultConfig.prefixLength + config.defaultConfig.suffixLength;
        	
        	return 0;
        }
		
        /**
         * Formats the number as per the pattern.
         * Returns null when the number does not fit in the pattern.
         */
		public String format(double fnum, String pattern) {
        	char[] buffer = new char[100];
        	boolean ok = formatInto(buffer, 100, pattern, fnum);
        	if (ok) {
        		int i=0;
        		// The output length is the index of the first zero char, which applyPattern writes
        		// after the last output char; 99 of the 100 chars are usable.
        		for (; i<100; i++) if (buffer[i]==0) break;
        		return new String(buffer, 0, i);
        	} else {
				return null;
			}
		}
		
        /**
         * Formats the number as per the pattern into a zero terminated buffer.
         * Returns false when the number does not fit in the pattern.
         */
		public boolean formatInto(char back[], int sback, String format, double dval) {
			DigitBuffer    dgt = new DigitBuffer();        // decimal value of num
	     	PatternCounts dgts = new PatternCounts();		// digit count for pic

			// The counts come first: roundAt needs trailingCount, and applyPattern needs
			// leadingCount to place the first digit and to detect overflow.
			countPatternChars(format, dgts);
			loadDigits(dgt, dval);
		    roundAt(dgt, dgts.trailingCount); 
		    return applyPattern(dgt, back, sback, format, dgts.leadingCount) == 0;
		}
		
		/**
		 * Counts the digit positions of the pattern before and after the decimal point.
		 */
		static void countPatternChars(String format, PatternCounts counts) {
			// Example: "$##,##&.&&" counts six leading positions (the ',' is not one) and two
			// trailing ones.
			boolean before_point = true;
			counts.leadingCount = 0;
			counts.trailingCount = 0;
			boolean seen_at = false;
			int len = format.length();
			for (int t = 0; t < len; t++) {
				switch (format.charAt(t)) {
				// The first '@' falls through to the digit cases below; later ones are not
				// counted, matching applyPattern's skipping of them.
				case '@':
					// only the first '@' takes a digit in applyPattern
					if (seen_at)
						break;
					seen_at = true;
				case '#':
				case '&':
				case '*':
				case '<':
				case '$':
				case '(':
				case '+':
				case '-':
					if (before_point)
						counts.leadingCount++;
					else
						counts.trailingCount++;
					break;
				case '.':
					before_point = false;
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Converts the double value into its significant digits, without trailing zeros.
		 */
		static void loadDigits(DigitBuffer dgt, double dval) {
			CvtUtil.DecptSign sign = new CvtUtil.DecptSign();
			// NaN only sets isNaN; digitCount, exponent and position keep their zero initial
			// values.
			if (dgt.isNaN = Double.isNaN(dval)) {
				return;
			}
			// The loop below reads the returned string at indexes up to MAX_DIGITS-1, so at most
			// 15 significant digits are kept.
			int ndigit = FormatUtil.MAX_DIGITS;
			String str = CvtUtil.formatDecimals(dval, ndigit, sign);
			// The loop below drops trailing '0's only while ndigit is at least min_digits, so it
			// can end at min_digits-1 but not lower; an all-zero string with decimalPoint at most
			// 1 reaches 0.
			int min_digits = sign.decimalPoint >= 1 ? sign.decimalPoint : 1;
			// Example: "123450000000000" with decimalPoint 3 stops at ndigit 5, leaving "12345".
			for (; ndigit >= min_digits && str.charAt(ndigit - 1) == '0'; ndigit--) {
			}
			// With no digits left the value is stored as a positive zero, whatever sign the
			// conversion reported.
			if (ndigit == 0) {
				dgt.exponent = 0;
				dgt.position = 1;
				dgt.digitCount = 0;
			} else {
				// Per DigitBuffer, the first digit is worth 10^(exponent-1): 123.45 is "12345"
				// with exponent 3, 0.05 is "5" with exponent -1.
				FormatUtil.copyString(dgt.digits, str, ndigit);
				dgt.exponent = sign.decimalPoint;
				dgt.position = sign.negative != 0 ? 0 : 1;
				dgt.digitCount = ndigit;
			}
		}

		/**
		 * Rounds the digits to the given number of places after the decimal point.
		 */
		static void roundAt(DigitBuffer dgt, int prec) {
			// cut is the index of the first digit beyond prec fraction places; e.g. "12345" with
			// exponent 3 and prec 1 gives cut 4.
			int cut = dgt.exponent + prec;
			// Nothing changes when every digit already fits (cut >= digitCount) or the value lies
			// wholly below the last shown place (cut < 0).
			if (cut < dgt.digitCount && cut >= 0) {
				int i = cut;
				dgt.digitCount = cut;
				// Half-up on magnitude: the dropped '5' in the example turns "1234" into "1235",
				// i.e. 123.5.
				if (dgt.digits[i] > '4') {
					i--;
					// carry the round up to the left
					for (; i >= 0 && ++dgt.digits[i] > '9'; i--) {
					}
					// A carry past the first digit, e.g. 0.6 with prec 0 or "9996" with exponent
					// 3, becomes the single digit '1' with the exponent one higher, giving 1 and
					// 1000.
					if (i < 0) {
						i++;
						dgt.digits[i] = '1';
						dgt.exponent++;
					}
					dgt.digitCount = i + 1;
					dgt.digits[dgt.digitCount] = '\0';
					return;
				}
				// Without round-up the kept digits may end in zeros, e.g. "12304" cut to "1230",
				// which trimZeros shortens to "123".
				trimZeros(dgt);
			}
		}

		/**
		 * Drops the trailing zeros; a value without digits becomes a positive zero.
		 */
		static void trimZeros(DigitBuffer dgt) {
			// Also turns a value rounded to nothing into zero: -0.004 with prec 2 (exponent -2,
			// cut 0) loses its only digit here.
			while (dgt.digitCount != 0 && dgt.digits[dgt.digitCount - 1] == '0') {
				dgt.digitCount--;
			}
			dgt.digits[dgt.digitCount] = '\0';
			// A zero result is made positive, so it prints with no minus or parentheses.
			if (dgt.digitCount == 0) {
				dgt.exponent = 0;
				dgt.position = 1;
			}
		}
	    
		/**
		 * Places the digits into the picture format.
		 * # @ & $ * < ( + - are digit positions, ( + - also carry the sign, ) closes a "(" sign,
		 * , is the grouping separator and . the decimal separator.
		 * @param dgt
		 * @param back
		 * @param sback
		 * @param picture
		 * @param npic_digits
		 * Returns 0 if successful, otherwise -1 with the output filled with '*'.
		 */
		int applyPattern(DigitBuffer dgt, char back[], int sback, String picture, int npic_digits) {
	       int     esiz = dgt.exponent;
	       int     dpos = dgt.position;
	       // One char of back is kept for the terminating zero; every write checks used against
	       // usable and '*'-fills on overflow.
	       int     usable = sback-1;
	       int     used = 0;
	       char    psign = 0;
	       // sign_fill is what the latest sign position prints before the digits: '(' or ' ' for
	       // '(', '-' or '+' for '+', '-' or ' ' for '-'.
	       int     sign_fill = 0;
	       // sfld is the output index of the first digit, or of the decimal separator when no
	       // digit precedes it.
	       int     sfld = 0;
	       boolean  have_dollar = false;
	       // cdollar is the last '$' output that was blank, where the prefix goes; cat is the
	       // output index of the first '@', where the suffix goes.
	       int     cdollar = -1;
	       boolean  have_at = false;
	       int     cat = -1;
	       boolean  have_sign = false;
	       int     int_digits = 0;
	       // lead_fill is what a ',' prints: the fill of the first '#', '&', '*' or '<', until a
	       // nonzero digit switches it to the group separator.
	       char    lead_fill = 0;
			
	       if (picture == null) { 
	           return (0); 
	       }

	       int     e = 0;
	       int     len = picture.length();
	       // k is the digit index for the first picture position; "###.##" with 12.5 (digits
	       // "125", exponent 2, three leading positions) starts at k -1 and prints " 12.50".
	       int     k = esiz - npic_digits;
	       boolean  after_comma = false;
	       // More integer digits than leading positions: 1234 into "###" gives "***".
	       if (npic_digits < esiz) {
	           int cnt = len; if(cnt>usable) cnt = usable;
	           FormatUtil.fill(back, '*', cnt);
	           back[cnt] = 0;
	           return (-1);
	       }

	       boolean negative = dpos == 0;

	       for (int t = 0; t < len; t++) {
		       char ch = picture.charAt(t);
		       char out;
		       switch (ch) {
		       case '#':        /* digit, leading spaces */
		           if (!after_comma)
		        	   int_digits++;
		           if (lead_fill == 0)
		        	   lead_fill = ' ';
		           // Before the digits a '#' prints a space in the integer part and '0' in the
		           // fraction, so 0.05 (digits "5", exponent -1) in "#.##" gives " .05"; past
		           // digitCount it prints '0'.
		           out = k < 0 ? (after_comma ? '0' : ' ') : (k < dgt.digitCount ? dgt.digits[k] : '0');
		           k++;
		           if (sfld == 0 && FormatUtil.isDigit(out))
		        	   sfld = e;
		           if (used >= usable) {
			              int cnt = len; if(cnt>usable) cnt = usable;
			              FormatUtil.fill(back, '*', cnt);
			              back[cnt] = 0;
			              return (-1);
			          }
		           back[e++] = out;
		           used++;
		           if (out > '0' && FormatUtil.isDigit(out))
		        	   lead_fill = config.currentConfig.groupSeparator.charAt(0);
		           break;

		       case '$':        /* digit, floating prefix */
		           if (!after_comma)
		        	   int_digits++;
		           out = k < 0 ? (after_comma ? '0' : ' ') : (k < dgt.digitCount ? dgt.digits[k] : '0');
		           k++;
		           if (sfld == 0 && FormatUtil.isDigit(out))
		        	   sfld = e;
		           if (used >= usable) {
			              int cnt = len; if(cnt>usable) cnt = usable;
			              FormatUtil.fill(back, '*', cnt);
			              back[cnt] = 0;
			              return (-1);
			          }
		           back[e++] = out;
		           used++;
		           if (out > '0' && FormatUtil.isDigit(out))
		        	   lead_fill = config.currentConfig.groupSeparator.charAt(0);
		           have_dollar = true;
		           // A '$' that printed a blank moves cdollar here, so the prefix ends up just
		           // left of the first digit.
		           if (out == ' ')
		        	   cdollar = e - 1;
		           break;

		       case '&':        /* digit, leading zeros */
		           if (!after_comma)
		        	   int_digits++;
		           if (lead_fill == 0)
		        	   lead_fill = '0';
		           out = k < 0 ? '0' : (k < dgt.digitCount ? dgt.digits[k] : '0');
		           k++;
		           if (sfld == 0 && FormatUtil.isDigit(out))
		        	   sfld = e;
		           if (used >= usable) {
			              int cnt = len; if(cnt>usable) cnt = usable;
			              FormatUtil.fill(back, '*', cnt);
			              back[cnt] = 0;
			              return (-1);
			          }
		           back[e++] = out;
		           used++;
		           if (out > '0' && FormatUtil.isDigit(out))
		        	   lead_fill = config.currentConfig.groupSeparator.charAt(0);
		           break;

		       case '(':        /* negative sign, opening "(" sign */
		           if (!after_comma)
		        	   int_digits++;
		           have_sign = true;
		           psign = ch;
		           sign_fill = negative ? '(' : ' ';
		           out = k < 0 ? (after_comma ? '0' : (char) sign_fill) : (k < dgt.digitCount ? dgt.digits[k] : '0');
		           k++;
		           if (sfld == 0 && FormatUtil.isDigit(out))
		        	   sfld = e;
		           if (used >= usable) {
			              int cnt = len; if(cnt>usable) cnt = usable;
			              FormatUtil.fill(back, '*', cnt);
			              back[cnt] = 0;
			              return (-1);
			          }
		           back[e++] = out;
		           used++;
		           if (out > '0' && FormatUtil.isDigit(out))
		        	   lead_fill = config.currentConfig.groupSeparator.charAt(0);
		           break;

		       case ')':        /* closing "(" sign */
		           out = negative ? ')' : ' ';
		           if (used >= usable) {
			              int cnt = len; if(cnt>usable) cnt = usable;
			              FormatUtil.fill(back, '*', cnt);
			              back[cnt] = 0;
			              return (-1);
			          }
		           back[e++] = out;
		           used++;
		           break;

		       case '*':        /* digit, leading *s */
		           if (!after_comma)
		        	   int_digits++;
		           if (lead_fill == 0)
		        	   lead_fill = '*';
		           out = k < 0 ? (after_comma ? '0' : '*') : (k < dgt.digitCount ? dgt.digits[k] : '0');
		           k++;
		           if (sfld == 0 && FormatUtil.isDigit(out))
		        	   sfld = e;
		           if (used >= usable) {
			              int cnt = len; if(cnt>usable) cnt = usable;
			              FormatUtil.fill(back, '*', cnt);
			              back[cnt] = 0;
			              return (-1);
			          }
		           back[e++] = out;
		           used++;
		           if (out > '0' && FormatUtil.isDigit(out))
		        	   lead_fill = config.currentConfig.groupSeparator.charAt(0);
		           break;

		       case '+':        /* sign, "+" when positive, "-" when negative */
		           if (!after_comma)
		        	   int_digits++;
		           have_sign = true;
		           psign = ch;
		           sign_fill = negative ? '-' : '+';
		           out = k < 0 ? (after_comma ? '0' : (char) sign_fill) : (k < dgt.digitCount ? dgt.digits[k] : '0');
		           k++;
		           if (sfld == 0 && FormatUtil.isDigit(out))
		        	   sfld = e;
		           if (used >= usable) {
			              int cnt = len; if(cnt>usable) cnt = usable;
			              FormatUtil.fill(back, '*', cnt);
			              back[cnt] = 0;
			              return (-1);
			          }
		           back[e++] = out;
		           used++;
		           if (out > '0' && FormatUtil.isDigit(out))
		        	   lead_fill = config.currentConfig.groupSeparator.charAt(0);
		           break;

		       case ',':
		           // A group separator of '*' drops every ',' position from the output.
		           if (config.currentConfig.groupSeparator.charAt(0) != '*') {
		               if (lead_fill != 0) {
		                   out = lead_fill;
		               } else {
		                   // With no digit position before it, a ',' takes the sign fill when the
		                   // next picture char is the current sign char, so a run like "-,--"
		                   // floats the sign across the comma.
		                   out = t + 1 < len && picture.charAt(t + 1) == psign ? (char) sign_fill : ' ';
		               }
		               if (used >= usable) {
			                  int cnt = len; if(cnt>usable) cnt = usable;
			                  FormatUtil.fill(back, '*', cnt);
			                  back[cnt] = 0;
			                  return (-1);
			              }
		               back[e++] = out;
		               used++;
		               // A blank ',' right after the prefix or suffix slot extends that slot, so
		               // the prefix or suffix sits next to the digits rather than before a blank.
		               if (out == ' ' && cdollar == e - 2)
		            	   cdollar = e - 1;
		               if (out == ' ' && cat == e - 2)
		            	   cat = e - 1;
		           }
		    	   break;

		       case '-':        /* sign, space when positive, "-" when negative */
		           if (!after_comma)
		        	   int_digits++;
		           have_sign = true;
		           psign = ch;
		           sign_fill = negative ? '-' : ' ';
		           out = k < 0 ? (after_comma ? '0' : (char) sign_fill) : (k < dgt.digitCount ? dgt.digits[k] : '0');
		           k++;
		           if (sfld == 0 && FormatUtil.isDigit(out))
		        	   sfld = e;
		           if (used >= usable) {
			              int cnt = len; if(cnt>usable) cnt = usable;
			              FormatUtil.fill(back, '*', cnt);
			              back[cnt] = 0;
			              return (-1);
			          }
		           back[e++] = out;
		           used++;
		           if (out > '0' && FormatUtil.isDigit(out))
		        	   lead_fill = config.currentConfig.groupSeparator.charAt(0);
		           break;

		       case '.': 
		           if (sfld == 0)
		               sfld = e;
		           if (used >= usable) {
			              int cnt = len; if(cnt>usable) cnt = usable;
			              FormatUtil.fill(back, '*', cnt);
			              back[cnt] = 0;
			              return (-1);
			          }
		           back[e++] = config.currentConfig.decimalSeparator.charAt(0);
		           used++;
		           after_comma = true;
		           break;

		       case '<':        /* digit, left justify */
		           if (!after_comma)
		        	   int_digits++;
		           if (lead_fill == 0)
		        	   lead_fill = '<';
		           // '<' fills are removed at the end, shifting the digits left; ',' positions
		           // that took '<' as lead fill vanish with them.
		           out = k < 0 ? (after_comma ? '0' : '<') : (k < dgt.digitCount ? dgt.digits[k] : '0');
		           k++;
		           if (sfld == 0 && FormatUtil.isDigit(out))
		        	   sfld = e;
		           if (used >= usable) {
			              int cnt = len; if(cnt>usable) cnt = usable;
			              FormatUtil.fill(back, '*', cnt);
			              back[cnt] = 0;
			              return (-1);
			          }
		           back[e++] = out;
		           used++;
		           if (out > '0' && FormatUtil.isDigit(out))
		        	   lead_fill = config.currentConfig.groupSeparator.charAt(0);
		           break;

		       case '@':        /* digit, marks the suffix position; only the first one counts */
		           if (have_at)
		               break;
		           if (!after_comma)
		        	   int_digits++;
		           out = k < 0 ? (after_comma ? '0' : ' ') : (k < dgt.digitCount ? dgt.digits[k] : '0');
		           k++;
		           if (sfld == 0 && FormatUtil.isDigit(out))
		        	   sfld = e;
		           if (used >= usable) {
			              int cnt = len; if(cnt>usable) cnt = usable;
			              FormatUtil.fill(back, '*', cnt);
			              back[cnt] = 0;
			              return (-1);
			          }
		           back[e++] = out;
		           used++;
		           if (out > '0' && FormatUtil.isDigit(out))
		        	   lead_fill = config.currentConfig.groupSeparator.charAt(0);
		           have_at = true;
		           cat = e - 1;
		           break;

		       default:         /* None of the above */
		           if (used >= usable) {
			              int cnt = len; if(cnt>usable) cnt = usable;
			              FormatUtil.fill(back, '*', cnt);
			              back[cnt] = 0;
			              return (-1);
		          }
		           back[e++] = ch;
		           used++;
		           break;
		       }
		   }

		    back[e] = 0;
		       // the sign and the prefix/suffix positions hold no integer digit
		       if (have_sign)
		    	   int_digits--;
		       // The sign and the '$' each take one leading position without holding an integer
		       // digit, as does an '@' before the first digit (cat < sfld); 123 into "$$$" leaves
		       // 2 integer digits and overflows.
		       if (have_dollar || (have_at && (cat < sfld)))
		    	   int_digits--;

		       /** Overflow check */
		       if (esiz > int_digits) {
		           int cnt = len; if(cnt>usable) cnt = usable;
		           FormatUtil.fill(back, '*', cnt);
		           back[cnt] = 0;
		           return (-1);
		       }

		       /* Put the prefix at the $ position */
		       if (have_dollar) {
		           if (sfld == 0)
			              sfld = used;
		           if (sfld <= 0) {
		               int cnt = len; if(cnt>usable) cnt = usable;
		               FormatUtil.fill(back, '*', cnt);
		               back[cnt] = 0;
		               return (-1);
		           }
		           if (config.currentConfig.prefixLength > 0) {
		               // When every '$' held a digit, the prefix goes right before the first
		               // digit.
		               if (cdollar < 0)
			              cdollar = sfld - 1;
		               if (config.currentConfig.prefixLength > 1) {
		            	   // insert space for prefix in string
			               if ((used += config.currentConfig.prefixLength - 1) > usable) {
				               int cnt = len; if(cnt>usable) cnt = usable;
				               FormatUtil.fill(back, '*', cnt);
				               back[cnt] = 0;
				               return (-1);
				           }
			               // A longer prefix needs prefixLength-1 more chars: everything after
			               // cdollar, including the terminating zero, moves right that far before
			               // the copy.
			               for(int s = used; s > cdollar; s--) {
			            	   back[s + config.currentConfig.prefixLength - 1] = back[s];
			               }
			           }
			           // Example: "$$$$.&&" with 5.25 gives "   $5.25" for prefix "$" (cdollar 2),
			           // or "  EUR5.25" for "EUR".
			           FormatUtil.copyStringAt(back, cdollar, config.currentConfig.prefix, config.currentConfig.prefixLength);
		           }
		       }
		       /* Put the suffix at the @ position */
		       if (have_at) {
		           if (sfld == 0)
			              sfld = used;
		           // The prefix insertion shifted later output by prefixLength-1, so cat moves by
		           // the same amount.
		           if (have_dollar && config.currentConfig.prefixLength > 0)
		        	   cat += config.currentConfig.prefixLength - 1;
		           if (config.currentConfig.suffixLength > 0) {
		               if (config.currentConfig.suffixLength > 1) {
		            	   // insert space for suffix in string
		                   if ((used += config.currentConfig.suffixLength - 1) > usable) {
			                   int cnt = len; if(cnt>usable) cnt = usable;
			                   FormatUtil.fill(back, '*', cnt);
			                   back[cnt] = 0;
			                   return (-1);
			               }
		                   for(int s = used; s > cat; s--) {
		                	   back[s + config.currentConfig.suffixLength - 1] = back[s];
		                   }
		               }
		               // The suffix overwrites the '@' output char; with an empty suffix that char
		               // becomes a space.
		               FormatUtil.copyStringAt(back, cat, config.currentConfig.suffix, config.currentConfig.suffixLength);
		           } else
		               back[cat] = ' ';
		       }
		       /* Keep the last sign character, blank the ones before it */
		       if (psign != 0) {
		           // Scanning from the right, the last sign_fill char is kept and all earlier ones
		           // blanked, so "---&" with -5 turns "---5" into "  -5".
		           for (int r = used - 1; r >= 0; r--) {
		               if (back[r] == sign_fill) {
		                   for (r--; r >= 0; r--) {
		                       if (back[r] == sign_fill)
		                           back[r] = ' ';
		                   }
		                   break;
		               }
		           }
		       }

		       /* Remove the '<' fill characters to left justify */
		       for (int r = 0; r < used; r++) {
		           // Example: "<<<&" with 5 prints "<<<5" and ends as "5"; r-- rechecks the index
		           // that received the shifted char.
		           if (back[r] == '<') {
		               used--;
		               for (int s = r; s < used; s++)
		                   back[s] = back[s + 1];
		               back[used] = '\0';
		               r--;
		           }
		       }

		       return (0);
		   }

	}
	
}
