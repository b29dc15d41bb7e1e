package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.Util;

import java.text.DecimalFormat;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

public class DecimalFormatBox extends NumberFormatBox {

    public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

    static Logger              log                                        = Logger.getLogger(DecimalFormatBox.class);

    String                     format                                     = null;

    public DecimalFormatBox(int id) {
        super(id);
    }

    public String getFormat() {
        return format;
    }

    @Override
    public void readExtraAttributes(Attributes attr) {
        // The patterns change the formats the superclass set up; format is only stored here and is
        // read when a value is formatted.
        initInputFormatPattern(attr);
        initOutputFormatPattern(attr);
        initFormat(attr);
    }

    /**
     * initalise the inputFormat: apply the "inputFormatPattern"
     * attribute to it if that attribute is specified
     */
    @SneakyThrows
    public void initInputFormatPattern(Attributes attr) {
        String inputFormatPattern = AttributeHelper.getStringAttribute(attr, "inputFormatPattern", null);
        if (inputFormatPattern != null) {
            // A pattern can only be applied when the locale's number format is a DecimalFormat;
            // otherwise the attribute is rejected rather than ignored.
            if (!(inputFormat instanceof DecimalFormat)) {
                throw new AttributeException(attr, "inputFormatPattern", Res.getCodedMessage(31308, "layoutnode", "DecimalFormatBox.initInputFormatPattern", "Decimal format is not available for this input locale"));
            }
            DecimalFormat inputDecimalFormat = (DecimalFormat) inputFormat;
            inputDecimalFormat.applyPattern(inputFormatPattern);
        }
    }

    /**
     * initalise the outputFormat: apply the "outputFormatPattern"
     * attribute to it if that attribute is specified
     */
    @SneakyThrows
    public void initOutputFormatPattern(Attributes attr) {
        String outputFormatPattern = AttributeHelper.getStringAttribute(attr, "outputFormatPattern", null);
        if (outputFormatPattern != null) {
            if (!(outputFormat instanceof DecimalFormat)) {
                throw new AttributeException(attr, "outputFormatPattern", Res.getCodedMessage(31309, "layoutnode", "DecimalFormatBox.initOutputFormatPattern", "Decimal format is not available for this output locale"));
            }
            DecimalFormat outputDecimalFormat = (DecimalFormat) outputFormat;
            outputDecimalFormat.applyPattern(outputFormatPattern);
        }
    }

    /**
     * initalise the format attribute, this is applied in preference to
     * the outputFormatPattern. It never has a default value.
     * 
     * @param attr the attributes
     */
    public void initFormat(Attributes attr) {
        format = AttributeHelper.getStringAttribute(attr, "format", null);
    }

    @Override
    protected void formatValue(double d) {
        // Blank and NaN values bypass both the format attribute and the superclass, and align at
        // index 0.
        if (blank) {
            text = "";
            alignIndex = 0;
        } else if (java.lang.Double.isNaN(d)) {
            text = "NaN";
            alignIndex = 0;
        } else if (format == null) {
            // no format attribute: use the superclass formatting
            super.formatValue(d);
        } else {
            text = getContext().getFormatter().format(d, format);
            int lastIdx = format.length();
            // On failure the field gets one '*' per format character, so "#,##0.00" gives eight
            // stars.
            if (text == null) {
                log.warn(Res.formatMessage("layoutnode", "DecimalFormatBox.setTextAndAlignmentCharacterPosition", "failed to format field value {0} using format {1}", new Object[] { d, format }));
                text = "";
                for (int i = 0; i < lastIdx; i++) {
                    text += "*";
                }
            }
            int i;
            // Finds the last '.' in the format; i ends at -1 if there is none.
            for (i = lastIdx - 1; i >= 0; --i) {
                if (format.charAt(i) == '.') {
                    break;
                }
            }
            // lastIdx becomes the number of format characters after the last '.', or -1 without
            // one: "###.##" gives 6 - 3 - 1 = 2.
            lastIdx = i < 0 ? -1 : lastIdx - i - 1;
            // Strip leading spaces.
            text = Util.stripLeadingSpaces(text);
            // Align on the decimal point: as many characters follow it in the
            // text as follow it in the format.
            alignIndex = Math.max(text.length() - lastIdx - 1, 0);
        }
    }
}
