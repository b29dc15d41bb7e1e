/*
 * Parses the required "value" attribute with an input-locale number format and renders it through
 * a separately configured output format, recording where the integer part ends so the text can be
 * aligned on that point. init builds inputFormat first, then creates outputFormat and applies
 * rounding, grouping and digit limits to it, and only then parses and formats the value, so the
 * text reflects every setting. layoutText turns the recorded character index into a horizontal
 * offset, and the two corner overrides put both corners at that offset. Checked exceptions are
 * rethrown unchecked so they can pass through methods that declare none.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;

import java.awt.font.GlyphVector;
import java.awt.geom.Point2D;
import java.math.RoundingMode;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.xml.sax.Attributes;

public class NumberFormatBox extends AbstractTextBox
{
    public static final String copyright = "(c) Copyright Acme Inc.";

    /**
     * Created by readOutputLocale and then changed in place by the rounding, grouping and digit
     * readers, so it must exist before any of them run.
     */
    NumberFormat outputFormat = null;

    /**
     * Built from inputLocaleLanguage and inputLocaleCountry and used only to parse the value.
     */
    NumberFormat inputFormat = null;

    /**
     * Horizontal alignment position computed by layoutText: the x of the glyph at alignIndex, or
     * the full text width, plus getTextOffset().
     */
    double textOffset = 0d;

    /**
     * Character index in text where the integer part ends; 0 for blank or NaN values.
     */
    int alignIndex = 0;

    String text;

    /**
     * Holds the parsed value: 0 for a blank value, NaN for the literal NaN, otherwise the input
     * format's result.
     */
    double numericValue;

    /**
     * Set by parseValue for a value made only of whitespace and read by formatValue, which then
     * produces an empty text.
     */
    boolean blank;

    public NumberFormatBox( int tag )
    {
        super( tag );
    }

    @Override
    public String getText()
    {
        return text;
    }

    public double getNumericValue()
    {
        return numericValue;
    }

    @Override
    public void init( Attributes a )
    {
        readName( a );

        // then get the input locale (default is en_US)
        readInputLocale( a );

        // then get the output locale
        // no locale means the default locale is used.
        readOutputLocale( a );

        // Runs after readOutputLocale, because it calls setRoundingMode on the outputFormat that
        // method creates.
        readRoundingMode( a );

        // whether to use grouping separators. The default value is true
        readUseGrouping( a );

        // Specifies the maximum number of digits allowed in the fraction
        // portion of a number. The default value is 2
        readMaxFractionDigits( a );

        // Specifies the minimum number of digits allowed in the fraction
        // portion of a number. The default value is 2 .
        readMinFractionDigits( a );

        // Specifies the maximum number of digits allowed in the integer
        // portion of a number. The default value is 100
        readMaxIntegerDigits( a );

        // Specifies the minimum number of digits allowed in the integer
        // portion of a number. The default value is -1
        readMinIntegerDigits( a );

        // Subclasses can change outputFormat here, after the built-in settings and before the
        // value is formatted, so their changes affect the text.
        readExtraAttributes( a );

        // now we have the format. Now we get the value:
        readValue( a );

        // The superclass init runs last, once text and numericValue are set.
        super.init( a );
    }

    // this method is empty, subclasses may override it

    public void readExtraAttributes( Attributes a )
    {
    }

    /**
     * Defaults to language en and country US, so "1,234.5" parses to 1234.5; a value written with
     * a comma as decimal mark needs both input attributes changed.
     */
    public void readInputLocale( Attributes a )
    {
        String inputLocaleLanguage = "en";
        inputLocaleLanguage = AttributeHelper.getString( a, "inputLocaleLanguage",
                                                 inputLocaleLanguage );
        String inputLocaleCountry = "US";
        inputLocaleCountry = AttributeHelper.getString( a, "inputLocaleCountry",
                                                inputLocaleCountry );
        inputFormat =
                      NumberFormat.getInstance( new Locale( inputLocaleLanguage,
                                                            inputLocaleCountry ) );
    }

    public void readOutputLocale( Attributes a )
    {
        String s1 = null;
        s1 = AttributeHelper.getString( a, "outputLocaleLanguage", s1 );
        String s2 = null;
        s2 = AttributeHelper.getString( a, "outputLocaleCountry", s2 );
        // Both outputLocaleLanguage and outputLocaleCountry must be given; if only one is present
        // it is ignored and the JVM default locale is used.
        if ( s1 != null && s2 != null )
            outputFormat = NumberFormat.getInstance( new Locale( s1, s2 ) );
        else
            // and if no locale is given the default one is used
            outputFormat = NumberFormat.getInstance();
    }

    public void readUseGrouping( Attributes a )
    {
        outputFormat.setGroupingUsed( AttributeHelper.getBoolean( a, "useGrouping",
                                                         true ) );
    }

    public void readMaxFractionDigits( Attributes a )
    {
        outputFormat.setMaximumFractionDigits( AttributeHelper.getInt( a,
                                                                  "maximumFractionDigits",
                                                                  2 ) );
    }

    public void readMinFractionDigits( Attributes a )
    {
        // NumberFormat raises the maximum when a new minimum exceeds it, and this runs after
        // readMaxFractionDigits, so maximumFractionDigits="0" with no minimum still shows two
        // decimals: 3.7 formats as "3.70".
        outputFormat.setMinimumFractionDigits( AttributeHelper.getInt( a,
                                                                  "minimumFractionDigits",
                                                                  2 ) );
    }

    public void readMaxIntegerDigits( Attributes a )
    {
        outputFormat.setMaximumIntegerDigits( AttributeHelper.getInt( a,
                                                                 "maximumIntegerDigits",
                                                                 100 ) );
    }

    /**
     * Applied after the maximum of 100, so a larger minimum also raises the maximum integer
     * digits, as NumberFormat does for any minimum above the current maximum.
     */
    public void readMinIntegerDigits( Attributes a )
    {
        // default here is -1
        outputFormat.setMinimumIntegerDigits( AttributeHelper.getInt( a,
                                                                 "minimumIntegerDigits",
                                                                 -1 ) );
    }

    public void readRoundingMode( Attributes a )
    {
        try
        {
            RoundingMode def = RoundingMode.HALF_EVEN;

            // The seven names map by position onto the seven RoundingMode constants, with
            // HALF_EVEN when the attribute is absent.
            RoundingMode roundMode =
                                     (RoundingMode) AttributeHelper.getChoice( a,
                                                        "roundingMode",
                                                        new String[] { "up",
                                                                       "down",
                                                                       "ceiling",
                                                                       "floor",
                                                                       "halfUp",
                                                                       "halfDown",
                                                                       "halfEven" },
                                                        new RoundingMode[] {
                                                                             RoundingMode.UP,
                                                                             RoundingMode.DOWN,
                                                                             RoundingMode.CEILING,
                                                                             RoundingMode.FLOOR,
                                                                             RoundingMode.HALF_UP,
                                                                             RoundingMode.HALF_DOWN,
                                                                             RoundingMode.HALF_EVEN },
                                                        def );
            // setRoundingMode is called only when the attribute is actually present; otherwise the
            // formatter keeps its own default rounding.
            if ( AttributeHelper.getString( a, "roundingMode", null ) != null )
            {
                try
                {
                    outputFormat.setRoundingMode( roundMode );
                }
                catch ( Error e )
                {
                    // An Error raised by setRoundingMode is reported as an AttributeException on
                    // roundingMode.
                    throw new AttributeException( a, "roundingMode",
                                                  Res.getCodedMessage( 31352,
                                                                       "layoutnode", 
                                                                       "NumberFormatBox.initRoundingMode", 
                                                                       "The \"roundingMode\" attribute is not supported on this platform (requires Java version 1.6 or higher)." ));
                }
            }
        }
        catch ( Throwable undeclared )
        {
            throw sneakyThrow( undeclared );
        }
    }

    public void readValue( Attributes a )
    {
        String value = null;
        value = AttributeHelper.getString( a, "value", value );
        // Receives the looked-up value, which is null when the attribute is absent.
        AttributeHelper.checkRequired( a, "value", value );
        // Parsing must precede formatting, because parseValue sets the blank flag that formatValue
        // reads.
        numericValue = parseValue( value );
        formatValue( numericValue );
    }

    protected double parseValue( String value )
    {
        try
        {
            // A value made only of whitespace counts as blank and yields 0.
            if ( value.trim().length() == 0 )
            {
                blank = true;
                return 0;
            }
            else
            {
                // NaN is passed through as is
                if ( "NaN".equals( value ) )
                    return java.lang.Double.NaN;
                else
                  try
                  {
                      // Only the exact string NaN skips parsing. NumberFormat.parse reads the
                      // longest valid prefix, so "12abc" gives 12; when nothing at the start
                      // parses, the ParseException becomes an AttributeException on value carrying
                      // the parser's message.
                      return inputFormat.parse( value ).doubleValue();
                  }
                  catch ( ParseException e )
                  {
                      throw new AttributeException( getAttributes(), "value",
                                                    Res.getCodedMessageWithArgs(
                                                                                 31353,
                                                                                 "layoutnode", 
                                                                                 "NumberFormatBox.parseValue",
                                                                                 "Failed to parse value \"{0}\" using the specified input format (cause={1}))",
                                                                                 new Object[] { value, e.getMessage() } ), e );
                  }
            }
        }
        catch ( Throwable undeclared )
        {
            throw sneakyThrow( undeclared );
        }
    }

    /*
     * Sets the text and the alignment character position of the node.
     */

    protected void formatValue( double d )
    {
        try
        {
            if ( blank )
            {
                text = "";
                alignIndex = 0;
            }
            else
              if ( java.lang.Double.isNaN( d ) )
              {
                  text = "NaN";
                  alignIndex = 0;
              }
              else
              {
                  // Field 0 is NumberFormat.INTEGER_FIELD, so after formatting getEndIndex is the
                  // index just past the integer digits. For example, 1234.5 with an en_US output
                  // locale, grouping and two fraction digits formats as "1,234.50", and alignIndex
                  // becomes 5, the position of the decimal point.
                  FieldPosition field = new FieldPosition( 0 );
                  text =
                         outputFormat.format( d, new StringBuffer(), field ).toString();
                  if ( text == null )
                      throw new AttributeException( getAttributes(), "format",
                                                    Res.getCodedMessageWithArgs(
                                                                                 31354,
                                                                                 "layoutnode",
                                                                                 "NumberFormatBox.setTextAndAlignmentCharacterPosition",
                                                                                 "Failed to format field value \"{0}\" using format \"{1}\"",
                                                                                 new Object[] { d, outputFormat } ));
                  alignIndex = field.getEndIndex();
              }
        }
        catch ( Throwable undeclared )
        {
            throw sneakyThrow( undeclared );
        }
    }

    @Override
    public GlyphVector layoutText()
    {
        // The superclass glyph vector is used when there is one; otherwise the formatted text is
        // laid out with the box's font and render context.
        GlyphVector glyphVector = super.layoutText();
        // create a glyphVector out of the formatted text:
        if ( glyphVector == null )
            glyphVector =
                          getFont().createGlyphVector( getFontRenderContext(),
                                                       text );
        // the offset is the position of the glyph 'alignIndex', or the
        // full width if there is no such glyph

        if ( alignIndex >= glyphVector.getNumGlyphs() )
            textOffset = glyphVector.getLogicalBounds().getWidth();
        else
        textOffset = glyphVector.getGlyphPosition( alignIndex ).getX();
        // When alignIndex is past the last glyph, as with "1,234" when no fraction is shown, the
        // full width is used, so such numbers align on their right edge; either way the superclass
        // text offset is added.
        textOffset += getTextOffset();
        return glyphVector;
    }

    // to make the number align, both points are moved to 'textOffset',
    // which is computed in 'layoutText'
    @Override
    protected void resetCorner( Point2D.Double start )
    {
        super.resetCorner( start );
        // Replaces whatever x the superclass set, so the start corner sits on the alignment point
        // instead of the text's left edge; the y coordinate is kept.
        start.x = textOffset;
    }

    @Override
    protected void setSizeCorner( Point2D.Double end )
    {
        super.setSizeCorner( end );
        // The end corner gets the same x, so both corners use the textOffset from the latest
        // layoutText call.
        end.x = textOffset;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // The unchecked cast to the type variable T is erased at run time, so the original
        // Throwable is thrown unchanged while the compiler sees no checked exception; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
