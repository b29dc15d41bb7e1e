package com.torberex.pxml.stylesheet.rtl;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.Base64Encoder;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.Util;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.ExpressionParser;

import java.awt.Color;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static implementations of RTL member functions. The first parameter is the receiver value and
 * any others are the call arguments. Numeric results are returned as double, even for
 * integer-valued functions such as length() or indexOf().
 */
class MemberFunctions {

    public static final String legalCopyright =    "(c) Copyright Example Vendor Inc.";

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.abs()
     */
    public static double abs(Double theNumber) {
        return Math.abs(theNumber.doubleValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.cos()
     */
    public static double cos(Double theNumber) {
        return Math.cos(theNumber);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.sin()
     */
    public static double sin(Double theNumber) {
        return Math.sin(theNumber);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.tan()
     */
    public static double tan(Double theNumber) {
        return Math.tan(theNumber);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.byteValue()
     */
    public static double byteValue(Double theNumber) {
        // The double is narrowed to int and then to byte, so the fraction is dropped and the value
        // wraps: 300.7 becomes 300 and then 44, and -1.5 becomes -1.
        return ((byte) theNumber.doubleValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.cbrt()
     */
    public static double cbrt(Double theNumber) {
        return Math.cbrt(theNumber);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.ceil()
     */
    public static double ceil(Double theNumber) {
        return Math.ceil(theNumber);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.cosh()
     */
    public static double cosh(Double theNumber) {
        return Math.cosh(theNumber);
    }
    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.exp()
     */
    public static double exp(Double theNumber) {
        return Math.exp(theNumber);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.floor()
     */
    public static double floor(Double theNumber) {
        return Math.floor(theNumber);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.getExponent()
     */
    public static double getExponent(Double theNumber) {
        // This is the floor of log base 2: 10 gives 3 and 0.3 gives -2 (log2 of 0.3 is about
        // -1.74). Zero yields negative infinity and negative inputs yield NaN, as Math.log does.
        return Math.floor( Math.log( theNumber) / Math.log( 2.0));
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.intValue()
     */
    public static double intValue(Double theNumber) {
        // Truncates toward zero, so -1.9 gives -1. NaN gives 0, and values outside the int range
        // are clamped to Integer.MIN_VALUE or Integer.MAX_VALUE.
        return theNumber.intValue();
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.isInfinite()
     */
    public static boolean isInfinite(Double theNumber) {
        return Double.isInfinite(theNumber.doubleValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.isNaN()
     */
    public static boolean isNaN(Double theNumber) {
        return Double.isNaN(theNumber.doubleValue());
    }

    /**
     * isNull() RTL function for numeric variables.
     *
     * @FjsRtlReturn Numeric.isNull()
     */
    public static boolean isNull(Double theNumber) {
        // This is a reference comparison: only the shared nullValue instance from
        // NumericVariableFactory counts as null. A parsed 0 is a separate Double, so it is not
        // null even though it equals nullValue by value.
        return NumericVariableFactory.nullValue == theNumber;
    }
    
    /**
     * isNull() RTL function for string variables.
     *
     * @FjsRtlReturn String.isNull()
     */
    public static boolean isNull(CharSequence theString) {
        // This is a reference comparison: only the interned "" literal instance counts as null. An
        // empty string that is a different object, such as new String(), gives false.
        return "" == theString;
    }
    
    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.log()
     */
    public static double log(Double theNumber) {
        return Math.log(theNumber);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.log10()
     */
    public static double log10(Double theNumber) {
        return Math.log10(theNumber);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.rint()
     */
    public static double rint(Double theNumber) {
        // rint rounds ties to the even neighbour, so 2.5 gives 2.0 and 3.5 gives 4.0, unlike
        // round().
        return Math.rint(theNumber);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.round()
     */
    public static double round(Double theNumber) {
        // Math.round rounds halves toward positive infinity, so 2.5 gives 3 and -2.5 gives -2. The
        // long result is widened back to double.
        return Math.round(theNumber.doubleValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.signum()
     */
    public static double signum(Double theNumber) {
        return Math.signum(theNumber.doubleValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.sinh()
     */
    public static double sinh(Double theNumber) {
        return Math.sinh(theNumber);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.sqrt()
     */
    public static double sqrt(Double theNumber) {
        return Math.sqrt(theNumber);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.tanh()
     */
    public static double tanh(Double theNumber) {
        return Math.tanh(theNumber);
    }

    /**
     * Convert this Numeric to a boolean.
     *
     * @FjsRtlReturn Boolean.toBoolean()
     */
    public static boolean toBoolean(Double theNumber) {
        // Any non-zero value, including NaN, is true. Only 0 and -0 are false.
        return theNumber.doubleValue() != 0;
    }

    /**
     * Convert this Numeric to a Color.
     *
     * @FjsRtlReturn Color.toColor()
     */
    public static Color toColor(Double theNumber) {
        // Treat this numeric as a 24-bit RGB value.
        return new Color(theNumber.intValue());
    }

    /**
     * Convert radians to degrees.
     *
     * @FjsRtlReturn Numeric.toDegrees()
     */
    public static double toDegrees(Double theNumber) {
        // Math.PI gives 180, and 1 gives about 57.2958.
        return theNumber / Math.PI * 180;
    }

    /**
     * Convert degrees to radians.
     *
     * @FjsRtlReturn Numeric.toRadians()
     */
    public static double toRadians(Double theNumber) {
        // 180 gives Math.PI, and 90 gives Math.PI / 2.
        return theNumber / 180 * Math.PI;
    }

    /**
     * Convert this Numeric to a String.
     *
     * @FjsRtlReturn String.toString()
     */
    public static CharSequence toCharSequence(Double theNumeric) {
        return Util.doubleToString(theNumeric.doubleValue());

    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.atan2()
     */
    public static double atan2(Double theY, Double theX) {
        // The argument order is y first, then x, as in Math.atan2: atan2(1, 1) is Math.PI / 4.
        return Math.atan2(theY, theX);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.max()
     */
    public static double max(Double theA, Double theB) {
        // If either argument is NaN the result is NaN. max(-0.0, 0.0) is 0.0.
        return Math.max(theA.doubleValue(), theB.doubleValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.min()
     */
    public static double min(Double theA, Double theB) {
        return Math.min(theA.doubleValue(), theB.doubleValue());
    }

    /**
     * Convert numeric into a character - Numeric with ASCII or UTF-16 value.
     *
     * @FjsRtlReturn String.toChar()
     */
    public static CharSequence toChar(Double theUtfCharacterValue) {
        // The value is truncated to int and then narrowed to char, so only the low 16 bits remain:
        // 65 gives "A", and so does 65601 (65536 + 65). Appending "" makes it a one-character
        // string.
        return (char) theUtfCharacterValue.intValue() + "";
    }

    /**
     * Trim white spaces (Windows or Unix white spaces (spaces, tabs, carriage returns) at both ends.
     *
     * @FjsRtlReturn String.trim()
     */
    public static CharSequence trim(CharSequence theString) {
        // String.trim strips every leading and trailing character up to U+0020, which covers
        // spaces, tabs, carriage returns and line feeds.
        return theString.toString().trim();
    }

    /**
     * Trim white spaces (Windows or Unix white spaces (spaces, tabs, carriage returns) at the right end.
     *
     * @FjsRtlReturn String.trimRight()
     */
    public static CharSequence trimRight(CharSequence theString) {
        return Util.trimRight( theString.toString());
    }

    /**
     * Trim white spaces (Windows or Unix white spaces (spaces, tabs, carriage returns) at the left end.
     *
     * @FjsRtlReturn String.trimLeft()
     */
    public static CharSequence trimLeft(CharSequence theString) {
        return Util.trimLeft( theString.toString());
    }

    /**
     * Collapses multiple white spaces and returns a single space between words.
     *
     * @FjsRtlReturn String.trimCompress()
     */
    public static CharSequence trimCompress(CharSequence theString) {
        return Util.trimCompress( theString.toString());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn String.subSequence()
     */
    public static CharSequence subSequence(CharSequence theString, Double theBegin, Double theEnd)  {
        // Indices are truncated to int; begin is inclusive and end is exclusive, so ("hello", 1,
        // 3) gives "el". Out-of-range or reversed indices throw IndexOutOfBoundsException.
        return theString.subSequence(theBegin.intValue(), theEnd.intValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn String.charAt()
     */
    public static CharSequence charAt(CharSequence theString, Double theIndex)  {
        // The result is a one-character string, not a number. An index outside 0..length-1 throws.
        return theString.charAt(theIndex.intValue()) + "";
    }

    /**
     * Get the number of characters in the string in this expression.
     *
     * @FjsRtlReturn Numeric.length()
     */
    public static double length(CharSequence theString) {
        return theString.length();
    }

    /**
     * Convert this String to uppercase characters.
     *
     * @FjsRtlReturn String.toUpperCase()
     */
    public static CharSequence toUpperCase(CharSequence theString) {
        return theString.toString().toUpperCase();
    }

    /**
     * Convert this String to lowercase characters.
     *
     * @FjsRtlReturn String.toLowerCase()
     */
    public static CharSequence toLowerCase(CharSequence theString) {
        return theString.toString().toLowerCase();
    }

    /**
     * Convert this String to a numeric.
     *
     * @throws ExpressionException
     *               For this RTL function.
     *
     * @FjsRtlReturn Numeric.toNumeric()
     */
    public static double toNumeric(CharSequence theString) throws ExpressionException {

        // parseDouble accepts surrounding whitespace and forms such as "1e3", "NaN" and
        // "Infinity". "1,5" is rejected and reported as an ExpressionException.
        try {
            // ToNumeric conversion method must be locale independent.
            return Double.parseDouble(theString.toString());

        } catch (NumberFormatException nfe) {

            throw new ExpressionException(
                    Res.getCodedMessageWithArgs(
                            33966, "stylesheet", "rtl.MemberFunctions.toNumeric",
                            "{0} to {1} conversion error in RTL function \"{2}.toNumeric()\" (cannot parse value \"{3}\" as {4})",
                            new Object[]{
                            ExpressionParser.typeName(String.class),
                            ExpressionParser.typeName(Double.class),
                            ExpressionParser.typeName(String.class),
                            theString.toString(),
                            ExpressionParser.typeName(Double.class)}));
        }
    }

    /**
     * Convert this Boolean to a Numeric.
     *
     * @FjsRtlReturn Numeric.toNumeric()
     */
    public static double toNumeric(Boolean theBoolean) {
        // Unboxing a null Boolean throws NullPointerException.
        return theBoolean? 1: 0;
    }

    /**
     * Returns true if length of the string in this expression is 0, false otherwise.
     *
     * @FjsRtlReturn Boolean.isEmpty()
     */
    public static boolean isEmpty(CharSequence theString) {
        return theString.toString().length() == 0;
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.compareTo()
     */
    public static double compareTo(CharSequence theString, CharSequence theAnotherString) {
        // Returns the code unit or length difference, not just -1, 0 or 1: "a" against "c" gives
        // -2, and "ab" against "abcd" gives -2.
        return theString.toString().compareTo(theAnotherString.toString());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Boolean.equals()
     */
    public static boolean equals(CharSequence theString, CharSequence theAnotherString) {
        return theString.toString().equals(theAnotherString.toString());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Boolean.equalsIgnoreCase()
     */
    public static boolean equalsIgnoreCase(CharSequence theString, CharSequence theAnotherString) {
        return theString.toString().equalsIgnoreCase(theAnotherString.toString());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Numeric.compareToIgnoreCase()
     */
    public static double compareToIgnoreCase(CharSequence theString, CharSequence theAnotherString) {
        // Uses the same scale as compareTo, applied after folding case character by character.
        return theString.toString().compareToIgnoreCase(theAnotherString.toString());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn String.substring()
     */
    public static CharSequence substring(CharSequence theString, Double theBegin)  {
        // The begin index is truncated. Begin equal to the length gives "", and a begin beyond the
        // length throws.
        return theString.toString().substring(theBegin.intValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn String.substring()
     */
    public static CharSequence substring(CharSequence theString, Double theBegin, Double theEnd)  {
        return theString.toString().substring(theBegin.intValue(), theEnd.intValue());
    }

    /**
     * Base64 encode string using charset encoding and UTF-8 as default.
     *
     * @FjsRtlReturn String.base64Encode()
     */
    public static CharSequence base64Encode(CharSequence theString, CharSequence theCharsetName) throws UnsupportedEncodingException  {
        theString.toString();
        // An unknown charset name throws UnsupportedEncodingException here, before any encoding
        // starts.
        byte[] aBytes = theString.toString().getBytes(theCharsetName.toString());
        try {
            StringWriter aStringWriter = new StringWriter();
            Base64Encoder anEncoder = new Base64Encoder(aStringWriter);
            anEncoder.write(aBytes);
            anEncoder.close();
            return aStringWriter.toString();

        } catch (IOException e) {
            // StringWriter itself never throws IOException, so only the encoder can reach this
            // path.
            throw new CantHappenException("Huh?" + e.getMessage());
        }
    }
  
    /**
     * RTL member function.
     *               
     * @FjsRtlReturn String.base64Encode()
     */
    public static CharSequence base64Encode(CharSequence theString)  throws UnsupportedEncodingException {
        // The default charset is UTF-8, so "é" is encoded from its two bytes and gives "w6k=".
        return base64Encode(theString, "UTF-8");
    }

    /**
     * URL encode string using charset encoding and UTF-8 as default.
     *
     * @FjsRtlReturn String.urlEncode()
     */
    public static CharSequence urlEncode(CharSequence theString, CharSequence theCharsetName) throws UnsupportedEncodingException {
        return Util.urlEncodeWithCharset(theString.toString(), theCharsetName.toString());
    }
  
    /**
     * RTL member function.
     *               
     * @FjsRtlReturn String.urlEncode()
     */
    public static CharSequence urlEncode(CharSequence theString) throws UnsupportedEncodingException {
        // Uses the same UTF-8 default as the single-argument base64Encode.
        return Util.urlEncodeWithCharset(theString.toString(), "UTF-8");
    }

    /**
     * RTL member function.
     *               
     * @FjsRtlReturn Boolean.contains()
     */
    public static boolean contains(CharSequence theString, CharSequence s) {
        // An empty search string is always contained, because indexOf("") returns 0.
        return theString.toString().indexOf(s.toString()) >= 0;
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Boolean.startsWith()
     */
    public static boolean startsWith(CharSequence theString, CharSequence prefix) {
        return theString.toString().startsWith(prefix.toString());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn boolean startsWith()
     */
    public static boolean startsWith(CharSequence theString, CharSequence prefix, Double toffset) {
        // The offset is truncated. A negative offset, or one past the end, yields false rather
        // than throwing.
        return theString.toString().startsWith(prefix.toString(), toffset.intValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn boolean endsWith()
     */
    public static boolean endsWith(CharSequence theString, CharSequence suffix) {
        return theString.toString().endsWith(suffix.toString());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn int indexOf()
     */
    public static double indexOf(CharSequence theString, Double ch) {
        // The numeric is taken as a Unicode code point, so 65 finds 'A'. -1 means not found.
        return theString.toString().indexOf(ch.intValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn int indexOf()
     */
    public static double indexOf(CharSequence theString, Double ch, Double fromIndex) {
        // A negative fromIndex acts as 0, and one past the end yields -1; neither throws.
        return theString.toString().indexOf(ch.intValue(), fromIndex.intValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn int indexOf()
     */
    public static double indexOf(CharSequence theString, CharSequence s) {
        return theString.toString().indexOf(s.toString());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn int indexOf()
     */
    public static double indexOf(CharSequence theString, CharSequence s, Double fromIndex) {
        return theString.toString().indexOf(s.toString(), fromIndex.intValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn int lastIndexOf()
     */
    public static double lastIndexOf(CharSequence theString, Double ch) {
        return theString.toString().lastIndexOf(ch.intValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn int lastIndexOf()
     */
    public static double lastIndexOf(CharSequence theString, Double ch, Double fromIndex) {
        // Searches backwards from fromIndex. A negative fromIndex yields -1, and one past the end
        // searches the whole string.
        return theString.toString().lastIndexOf(ch.intValue(), fromIndex.intValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn int lastIndexOf()
     */
    public static double lastIndexOf(CharSequence theString, CharSequence s) {
        return theString.toString().lastIndexOf(s.toString());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn int lastIndexOf()
     */
    public static double lastIndexOf(CharSequence theString, CharSequence s, Double fromIndex) {
        return theString.toString().lastIndexOf(s.toString(), fromIndex.intValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn boolean matches()
     */
    public static boolean matches(CharSequence theString, CharSequence regex) {
        // The regex must match the whole string: ("abc", "b") is false. An invalid regex throws
        // PatternSyntaxException.
        return theString.toString().matches(regex.toString());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn String replace()
     */
    public static CharSequence replace(CharSequence theString, char oldChar, char newChar) {
        return theString.toString().replace(oldChar, newChar);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn String replace()
     */
    public static CharSequence replace(CharSequence theString, CharSequence target, CharSequence replacement) {
        // Replaces every occurrence literally; no regex is involved.
        return theString.toString().replace(target, replacement);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn String replaceAll()
     */
    public static CharSequence replaceAll(CharSequence theString, CharSequence regex, CharSequence replacement) {
        // Both arguments are interpreted. In the replacement, '$' and '\' refer to groups or
        // escapes, so a literal dollar sign must be written as "\$".
        return theString.toString().replaceAll(regex.toString(), replacement.toString());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn String replaceFirst()
     */
    public static CharSequence replaceFirst(CharSequence theString, CharSequence regex, CharSequence replacement) {
        return theString.toString().replaceFirst(regex.toString(), replacement.toString());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Color.fromRGBA()
     */
    public static Color fromRGBA(Color theColor, Double r, Double g, Double b, Double a) {
        // Components are given as 0..255 and scaled into the 0..1 floats that Color requires: 255
        // gives 1.0 and 128 about 0.502. Values outside 0..255 leave 0..1, and Color throws
        // IllegalArgumentException.
        return new Color( (float)(r / 255), (float)(g / 255), (float)(b / 255), (float)(a / 255));
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Color.fromRGBA()
     */
    public static Color fromRGBA(Color theColor, Double r, Double g, Double b) {
        return new Color( (float)(r / 255), (float)(g / 255), (float)(b / 255), 1.0f);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Color.fromHSBA()
     */
    public static Color fromHSBA(Color theColor, Double h, Double s, Double b, Double a) {
        // Hue is a fraction of the full circle and only its fractional part counts, so 0.5 with
        // full saturation and brightness is cyan.
        Color color = Color.getHSBColor(h.floatValue(), s.floatValue(), b.floatValue());
        // The color is rebuilt to add alpha, which must lie in 0..1 here rather than 0..255 as in
        // fromRGBA.
        return new Color(color.getColorSpace(), color.getComponents(null), a.floatValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Color.fromHSBA()
     */
    public static Color fromHSBA(Color theColor, Double h, Double s, Double b) {
        return Color.getHSBColor( h.floatValue(), s.floatValue(), b.floatValue());
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Color.getHue()
     */
    public static double getHue(Color theColor) {
        float[] hsbVals = new float[3];
        // RGBtoHSB reads only red, green and blue, so alpha has no effect. All three getters
        // return values in 0..1.
        Color.RGBtoHSB( theColor.getRed(), theColor.getGreen(), theColor.getBlue(), hsbVals);
        return hsbVals[0];
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Color.getSaturation()
     */
    public static double getSaturation(Color theColor) {
        float[] hsbVals = new float[3];
        Color.RGBtoHSB( theColor.getRed(), theColor.getGreen(), theColor.getBlue(), hsbVals);
        return hsbVals[1];
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Color.getBrightness()
     */
    public static double getBrightness(Color theColor) {
        float[] hsbVals = new float[3];
        Color.RGBtoHSB( theColor.getRed(), theColor.getGreen(), theColor.getBlue(), hsbVals);
        return hsbVals[2];
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Color.toCharSequence()
     */
    public static CharSequence toCharSequence(Color theColor) {
        return Util.colorToString(theColor);
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Date.fromString()
     */
    public static Date fromString(Date theDate, CharSequence theString, CharSequence theFormatString) {
        // The Java pattern is used as given, without convertPattern, and with the default locale,
        // unlike parseString.
        SimpleDateFormat aDateFormat = new SimpleDateFormat(theFormatString.toString());
        // Parsing with a ParsePosition returns null on failure instead of throwing, hence the
        // check below. Text after a successfully parsed prefix is ignored, and lenient parsing
        // rolls month 13 into the next year.
        Date aDate = aDateFormat.parse(theString.toString(), new ParsePosition(0));
        if (aDate != null) {
            return aDate;
        }
        throw new RuntimeException(
                Res.getCodedMessageWithArgs(
                        33967, "stylesheet", "rtl.MemberFunctions.fromString",
                        "Date.fromString(): Failed to parse date value \"{0}\" with pattern \"{1}\"",
                        new Object[]{
                        theString.toString(),
                        theFormatString.toString()}));
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Date.toString()
     */
    public static CharSequence toString(Date theDate, CharSequence theFormatString) {
        // Uses a raw Java pattern and the default locale, unlike format().
        SimpleDateFormat aDateFormat = new SimpleDateFormat(theFormatString.toString());
        return aDateFormat.format(theDate, new StringBuffer(), new FieldPosition(0)).toString();
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Date.parseString()
     */
    public static Date parseString(Date theDate, CharSequence theString, CharSequence theFormatString) {
        // The BDL pattern is converted first, and Locale.US keeps month and day names in English
        // whatever the platform locale.
        SimpleDateFormat aDateFormat = new SimpleDateFormat(convertPattern(theFormatString.toString()), Locale.US);
        Date aDate = aDateFormat.parse(theString.toString(), new ParsePosition(0));
        if (aDate != null) {
            return aDate;
        }
        throw new RuntimeException(
                Res.getCodedMessageWithArgs(
                        33968, "stylesheet", "rtl.MemberFunctions.parseString",
                        "Date.parseString(): Failed to parse date value \"{0}\" with pattern \"{1}\"",
                        new Object[]{
                        theString.toString(),
                        theFormatString.toString()}));
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Date.fromIsoValue()
     */
    public static Date fromIsoValue(Date theDate, CharSequence theString) {
        // convertPattern turns "YYYY-MM-DD" into "yyyy-MM-dd".
        return parseString(theDate, theString, "YYYY-MM-DD");
    }

    /**
     * RTL member function.
     *
     * @FjsRtlReturn Date.format()
     */
    public static CharSequence format(Date theDate, CharSequence theFormatString) {
        // Uses the same pattern conversion and US locale as parseString.
        SimpleDateFormat aDateFormat = new SimpleDateFormat(convertPattern(theFormatString.toString()), Locale.US);
        return aDateFormat.format(theDate, new StringBuffer(), new FieldPosition(0)).toString();
    }

    /**
     * Get today's date.
     *
     * @FjsRtlReturn Date.today()
     */
    public static Date today(Date theDate) {
        // Returns the current instant including the time of day, not midnight.
        return new Date();
    }

    /**
     * Convert a BDL date pattern string (e.g. "dd/mm/yyyy") into a
     * pattern string that can be recognized by a Java SimpleDateFormat.
     */
    static String convertPattern(String pattern) {
        // "dd/mm/yyyy" becomes "dd/MM/yyyy", and "ddd mm" becomes "E MM". Both cases of y, m and d
        // map to the Java letters y, M and d.
        StringBuffer result= new StringBuffer();

        // Day letters are only counted here and are written out when another character arrives or
        // at the end, because the length of the run decides between "d", "dd" and "E".
        int dayCount=0;
        // True while the result ends with the closing quote of an escaped letter.
        boolean quoted=false;
        int len= pattern.length();
        for(int index=0; index<len; ++index) {
            char ch= pattern.charAt(index);

            switch(ch) {
            case 'd':
            case 'D':
                dayCount++;
                break;
            // Each of these letters is written between single quotes, so 'h' becomes "'h'".
            // Any pending day run is written first to keep the characters in order.
            case 'W':
            case 'w':
            case 'E':
            case 'F':
            case 'K':
            case 'H':
            case 'k':
            case 'h':
            case 'a':
            case 's':
            case 'S':
            case 'Z':
            case 'z':
            case 'G':
                // We are suppose to escape all letter characters using '
                appendDayField(result, dayCount);
                // A letter right after another escaped letter joins its quoted run, because "''"
                // would stand for a quote character: "hh" becomes "'hh'".
                if (quoted && dayCount == 0)
                    result.setLength(result.length() - 1);
                else
                    result.append('\'');
                dayCount=0;
                result.append(ch);
                result.append('\'');
                quoted=true;
                break;
            case 'y':
            case 'Y':
                appendDayField(result, dayCount);
                dayCount=0;
                result.append( 'y');
                quoted=false;
                break;
            case 'm':
            case 'M':
                appendDayField(result, dayCount);
                dayCount=0;
                result.append('M');
                quoted=false;
                break;
            // Every other character, including digits and separators, is copied unchanged.
            default:
                appendDayField(result, dayCount);
                dayCount=0;
                result.append( ch);
                quoted=false;
                break;
            }
        }
        // Make sure to process any trailing day characters
        appendDayField(result, dayCount);

        return result.toString();
    }

    /**
     * A run of 0 writes nothing, 1 writes "d", 2 writes "dd", and 3 or more write a single "E",
     * the day-of-week name.
     */
    static void appendDayField(StringBuffer buf, int howMany) {
        if( howMany <= 2 ) {
            // With the pre-decrement, a howMany of 2 runs the body twice and 0 runs it not at all.
            while( --howMany >= 0 ) {
                buf.append( 'd' );
            }
        } else {
            buf.append( 'E' );
        }
    }
}
