/*
 * Parses a printer resolution written as comma-separated tokens into a PrinterResolution. The
 * accepted forms are N, N with a unit, N,M, or N,M with a unit, where the unit is dpi or dpcm. The
 * first number is the cross-feed resolution, and also the feed resolution unless a second number
 * is given. Input that does not fit is passed to rejectValue.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.shared.AttributeException;

import java.util.StringTokenizer;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.standard.PrinterResolution;

class ResolutionProperty extends AbstractAttributeWrapper
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    /**
     * 300 by 300 in the library's dots-per-inch unit.
     */
    static Attribute defaultAttribute = new PrinterResolution(300, 300, 100);

    @Override
    public Attribute getDefaultValue()
    {
        return defaultAttribute;
    }

    @Override
    public Attribute toPrintAttribute(String value, PrintService service) throws AttributeException
    {
        int crossFeedResolution = 0;
        int feedResolution = 0;
        int units = PrinterResolution.DPI;

        // Tokens are split on commas only, so spaces around them make number parsing or unit
        // matching fail.
        StringTokenizer tokens = new StringTokenizer(value, ",");
        if (!tokens.hasMoreTokens())
        {
            rejectValue(value);
        }

        try
        {
            // A single number sets both directions; for example "600" gives 600 by 600 dpi.
            feedResolution = crossFeedResolution = Integer.parseInt(tokens.nextToken());
        }
        catch (NumberFormatException e)
        {
            rejectValue(value);
        }

        if (tokens.hasMoreTokens())
        {
            // The second token may be a unit or the feed resolution.
            String unitName = tokens.nextToken();
            if ("dpi".equals(unitName)) 
            {
                // default
            }
            else if ("dpcm".equals(unitName))
            {
                units = PrinterResolution.DPCM;
            }
            else
            {
                try
                {
                    // For example, "600,1200" gives cross-feed 600 and feed 1200.
                    feedResolution = Integer.parseInt(unitName);
                }
                catch (NumberFormatException e)
                {
                    rejectValue(value);
                }

                if (tokens.hasMoreTokens())
                {
                    // After two numbers, a third token may only be a unit; "600,1200,dpcm" gives
                    // 600 by 1200 per centimetre. Tokens after it are not read.
                    unitName = tokens.nextToken();
                    if ("dpi".equals(unitName)) 
                    {
                        // default
                    }
                    else if ("dpcm".equals(unitName))
                    {
                        units = PrinterResolution.DPCM;
                    }
                    else 
                    {
                        rejectValue(value);
                    }
                }
            }
        }
        return new PrinterResolution(crossFeedResolution, feedResolution, units);
    }
}
