package com.torberex.pxml.stylesheet;

import com.torberex.pxml.util.CantHappenException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.Destination;

/**
 * Wraps the print attribute 'Destination'.
 *
 */
class DestinationAttribute extends TextEntryAttribute
{
    public static final String copyright = "(c) Copyright Example Widgets Co.";
    
    /**
     * Built once when the class loads. The literal is valid URI syntax, so the CantHappenException
     * branch is not expected to run.
     */
    static Attribute defaultDestination = null;

    static
    {
        try
        {
            defaultDestination = new Destination(new URI("http://never.used"));
        }
        catch(URISyntaxException ux)
        {
            throw new CantHappenException(ux);
        }
    }


    /**
     * Returns destination default value.
     *
     * @return  default destination.
     */
	public Attribute getDefaultValue()
    {
        return defaultDestination;
    }

    /**
     * Creates a destination attribute from a URI string.
     *
     * @param value the destination URI
     * @param loc the locale, not used
     *
     * @return the destination attribute
     *
     * @throws URISyntaxException if the value is not a valid URI
     */
    protected Attribute createLocalizedAttribute(String value, Locale loc)
        throws URISyntaxException
    {
        // The locale is ignored. An invalid URI string raises URISyntaxException, and a null value
        // raises NullPointerException from the URI constructor.
        return new Destination(new URI(value));
    }
}
