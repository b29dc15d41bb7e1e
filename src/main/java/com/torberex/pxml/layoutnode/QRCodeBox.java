/*
 * Encodes the codeValue attribute as a QR code with the ZXing QRCodeWriter when the box is
 * constructed, and keeps the resulting BitMatrix for sizing and painting. The encoding attribute
 * names the character set passed to the encoder, and the "Bytes" and "RAW-<charset>" variants pass
 * bytes through ISO-8859-1 one to one. measureWidth and measureHeight report the matrix size in
 * modules, and paint fills one rectangle per set module, sized from the owning BarCodeBox's width
 * and length. Attribute and encoding errors surface as AttributeExceptions during construction.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.CantHappenException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.xml.sax.Attributes;

class QRCodeBox extends BarCodeValueBase {

    public static final String copyright = "(c) Copyright Acme Inc.";

    /**
     * Set once by the constructor, then read by the measure methods and paint.
     */
    BitMatrix matrix;
    /**
     * The BarCodeBox whose width and length give the size of each painted module.
     */
    BarCodeBox owner;

    public QRCodeBox(BarCodeBox box, Attributes atts) {
        try {

            owner = box;

            String valueToEncode = AttributeHelper.getStringAttribute(atts, "codeValue", null);

            // Reached only when codeValue is absent, so the required-attribute check receives a
            // null value.
            if (valueToEncode == null) {

                // required
                AttributeHelper.requireAttributeIfMissing(atts, "codeValue", valueToEncode);
            }

            // get the encoding
            String encoding = AttributeHelper.getStringAttribute(atts, "encoding", "UTF-8");

            // "Bytes" dequotes the value and then encodes it as ISO-8859-1.
            if (encoding.equals("Bytes")) {

                // dequote the value
                valueToEncode = dequote(atts, valueToEncode);

                // and encode it using iso-8859-1
                encoding = "ISO-8859-1";
            }

            // check for RAW-<charset> encodings
            String hackedValue;
            // The value is encoded in the charset named after the prefix, and each byte becomes
            // the ISO-8859-1 character with the same code. The encoder, set to ISO-8859-1, then
            // writes exactly those bytes: with RAW-UTF-8, "é" becomes the two bytes 0xC3 0xA9 in
            // the symbol. A bare "RAW-" goes to the encoder unchanged.
            if (encoding.startsWith("RAW-") && encoding.length() > 4) {

                byte[] bytes = toBytes(atts, valueToEncode, encoding.substring(4));

                // map the bytes to characters one to one
                hackedValue = toText(atts, bytes, "ISO-8859-1");

                // change the encoding so the encoder writes 1 byte for 1 character
                encoding = "ISO-8859-1";
            } else {
                // Any other encoding hands the value to the encoder unchanged, under that charset
                // name.
                hackedValue = valueToEncode;
            }

            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();

            // set the charset
            hints.put(EncodeHintType.CHARACTER_SET, encoding);

            // the correction degree defaults to 3
            int correction = AttributeHelper.getIntAttribute(atts, "errorCorrectionDegree", 3);
            if (correction < 0 || correction > 3) {
                throw new AttributeException(atts, "errorCorrectionDegree", 
                                                   Res.getCodedMessageWithArgs( 31392, "layoutnode", "QRCode.QRCode",
                                                                                "QR-Code: Invalid the error correction degree value {0} (must be a value between 0 and 3)",
                                                                                new Object[] { correction } ));
            }
            // values() follows ZXing's declaration order L, M, Q, H, so 0 selects L and the
            // default 3 selects H.
            hints.put(EncodeHintType.ERROR_CORRECTION,
                      ErrorCorrectionLevel.values()[correction]);

            try {

                // create the writer and generate the BitMatrix
                QRCodeWriter writer = new QRCodeWriter();
                // A requested size of 0 by 0 lets the writer return the matrix at its natural
                // size, one bit per module.
                matrix = writer.encode(hackedValue, BarcodeFormat.QR_CODE, 0, 0,
                                       hints);
            }

            catch (WriterException ex) {
                // The message quotes the value as given, before any RAW- byte mapping.
                throw new AttributeException( atts, "codeValue", 
                                              Res.getCodedMessageWithArgs( 31389, "layoutnode", "QRCode.QRCode",
                                                                           "QR-Code: encoding exception \"{0}\" on encoding value \"{1}\"",
                                                                           new Object[] { ex.getMessage(), valueToEncode } ), ex );
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    static byte[] toBytes(Attributes atts, String value, String encoding) {

        try {
            try {
                return value.getBytes(encoding);
            } catch (UnsupportedEncodingException ex) {

                // Raised when the charset named after RAW- is unknown, and reported against the
                // encoding attribute.
                throw new AttributeException( atts, "encoding", 
                                              Res.getCodedMessageWithArgs( 31391, "layoutnode", "QRCode.stringToBytes",
                                                                           "QR-Code: Unsupported encoding \"{0}\" (Run \"CharsetInfo\" for a list of supported encodings)",
                                                                           new Object[] { encoding } ));
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    static String toText(Attributes attributes, byte[] bytes, String encoding) {

        try {
            // Callers here pass only ISO-8859-1, which every Java platform must support, so a
            // failure is reported as an internal error.
            return new String(bytes, encoding);
        } catch (UnsupportedEncodingException ex) {

            throw new CantHappenException(Res.getCodedMessageWithArgs( 31388, "layoutnode", "QRCode.bytesToString",
                                                                       "Internal error: UnsupportedEncodingException \"{0}\" for value \"{1}\" using encoding \"{2}\"",
                                                                       new Object[] { ex.getMessage(), bytes, encoding } ));
        }
    }

    @Override
    String getBarCodeType() {
        return "QR-Code";
    }

    @Override
    public double measureWidth() {
        // Counted in modules, not in page units.
        return matrix.getWidth();
    }

    @Override
    public double measureHeight() {
        return matrix.getHeight();
    }

    @Override
    public void paint(Graphics2D g) {

        assert (matrix != null);

        // for each pixel on the matrix...
        Rectangle2D.Double rect =
                            new Rectangle2D.Double(0.0, 0.0, owner.width
                                                             / matrix.getWidth(), owner.length
                                                                                  / matrix.getHeight());

        int wid = matrix.getWidth();
        int height = matrix.getHeight();

        for (int y = 0; y < height; y++) {
            double yPos = y;

            for (int x = 0; x < wid; x++) {
                // Only set modules are filled; clear ones leave whatever lies underneath visible.
                if (matrix.get(x, y)) {

                    rect.setRect(x, yPos, rect.getWidth(),
                                 rect.getHeight());
                    g.fill(rect);
                }
            }
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
