/*
 * Abstract bar-code base that decodes backslash escapes in a "codeValue" attribute, reporting each
 * malformed escape as an AttributeException whose message names the type from the subclass's
 * getBarCodeType. dequote scans the text once, copying ordinary characters and validating each
 * escape with isOctalDigit before converting it with parseOctal.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.util.CantHappenException;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

abstract class BarCodeValueBase extends AbstractBarCode {

    /**
     * Return the name of the bar code type.
     */
    abstract String getBarCodeType();

    /**
     * Resolve the escapes in a "codeValue" attribute: "\\" stands for a
     * backslash and "\ooo" for the character with the octal code ooo.
     */
    @SneakyThrows
    String dequote(Attributes attr, String src) {
        StringBuffer result = new StringBuffer();
        final int srcLen = src.length();
        for (int i = 0; i < srcLen; i++) {
            char ch = src.charAt(i);
            if (ch != '\\') {
                result.append(ch);
            } else {
                // A backslash as the last character has nothing after it to escape.
                if (srcLen < i + 2)
                    throw new AttributeException(attr, "codeValue", Res.getCodedMessageWithArgs(31252, "layoutnode", "ExtendedBarCode.dequote", "Bar code type \"{0}\": expected text to follow ''\\'' at end of \"codeValue\" attribute", new Object[] {getBarCodeType()}));
                ch = src.charAt(i + 1);
                if (ch == '\\') {
                    result.append('\\');
                    // Skips the second backslash; together with the loop's own increment, scanning
                    // resumes after the pair.
                    i++; // Incremented at end of loop
                } else {
                    // An octal escape needs three more characters at i+1 to i+3, so the text must
                    // be at least i+4 long.
                    if (srcLen < i + 4)
                        throw new AttributeException(attr, "codeValue", Res.getCodedMessageWithArgs(31253, "layoutnode", "ExtendedBarCode.dequote", "Bar code type \"{0}\": expected three octal digits to follow ''\\'' in \"codeValue\" attribute at position {1}", new Object[] {getBarCodeType(), i + 2}));
                    // At this point ch already holds the character at i+1, the first octal digit.
                    if (!isOctalDigit(ch))
                        throw new AttributeException(attr, "codeValue", Res.getCodedMessageWithArgs(31254, "layoutnode", "ExtendedBarCode.dequote", "Bar code type \"{0}\": expected octal digit in \"codeValue\" attribute at position {1}", new Object[] {getBarCodeType(), i + 1}));
                    ch = src.charAt(i + 2);
                    if (!isOctalDigit(ch))
                        throw new AttributeException(attr, "codeValue", Res.getCodedMessageWithArgs(31255, "layoutnode", "ExtendedBarCode.dequote", "Bar code type \"{0}\": expected octal digit in \"codeValue\" attribute at position {1}", new Object[] {getBarCodeType(), i + 2}));
                    ch = src.charAt(i + 3);
                    if (!isOctalDigit(ch))
                        throw new AttributeException(attr, "codeValue", Res.getCodedMessageWithArgs(31256, "layoutnode", "ExtendedBarCode.dequote", "Bar code type \"{0}\": expected octal digit in \"codeValue\" attribute at position {1}", new Object[] {getBarCodeType(), i + 3}));
                    String octalStr = src.substring(i + 1, i + 4);
                    // Example: for the text a\101, the backslash sits at i=1, the substring "101"
                    // parses to 65, and 'A' is appended.
                    result.append((char) parseOctal(octalStr));
                    // Skips the three digits; the loop's increment then moves past the escape.
                    i += 3; // Incremented at end of loop
                }
            }
        }
        return result.toString();
    }

    /**
     * Takes an int so a char widens into it; only '0' to '7' pass.
     */
    protected boolean isOctalDigit(int ch) {
        switch (ch) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
            return true;
        }
        return false;
    }

    /**
     * When called from dequote, all three digits have already passed isOctalDigit, so parseInt
     * succeeds there.
     */
    protected int parseOctal(String octalStr) {
        try {
            return Integer.parseInt(octalStr, 8);
        } catch (NumberFormatException e) {
            throw new CantHappenException(e);
        }
    }

}
