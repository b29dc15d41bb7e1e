/*
 * Lists the print services that the Java printing API can see, so a printer can be picked for a
 * stylesheet. main accepts only -V or -h; with no arguments it calls showPrintServices.
 * showPrintServices prints each PrinterJob print service and the print service of each PostScript
 * stream factory through showPrintService. showPrintService prints the supported attribute
 * categories, naming them from the PrinterAttribs table through findAttributes, then the document
 * flavors. If the service supports the PRINTABLE flavor it also prints the supported values of
 * each category. indent writes four spaces per level so that each part nests under its service.
 */
package com.torberex.pxml.main;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.stylesheet.AttributeWrapper;
import com.torberex.pxml.stylesheet.PrinterAttribs;

import java.awt.print.PrinterJob;
import java.io.PrintStream;
import java.util.HashSet;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.DateTimeSyntax;
import javax.print.attribute.DocAttribute;
import javax.print.attribute.EnumSyntax;
import javax.print.attribute.IntegerSyntax;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.ResolutionSyntax;
import javax.print.attribute.SetOfIntegerSyntax;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.TextSyntax;
import javax.print.attribute.URISyntax;
import javax.print.attribute.standard.MediaName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.Sides;

/** Gets information about the java printing system in order to
 *  choose the right printer to associate to a stylesheet.
 */
public class PrinterInfo
{
	public final static String COPYRIGHT =
        "(c) Copyright Example Corp.";

    /**
     * The main entry point.
     * 
     * @param args
     *            The command line arguments.
     **/
    public static void main(String[] args)
    {
        // Every argument ends the program: -V exits 0 after the banner, -h exits 0 after usage,
        // and anything else exits 1 with a message. So services are listed only when no arguments
        // are given.
        for (int i=0; i<args.length; i++)
            if ("-V".equals(args[i]) )
            {
            	System.out.println(Version.buildBanner(Version.getPrinterInfoTool(), Version.getProductTitle()));
                System.exit(0);
            }
            else if ("-h".equals(args[i]) )
            {
               usage(null);
            }
            else
            {
                usage(Res.formatMessage("main", "PrinterInfo.main", "Unexpected parameter {0}" ,new Object[]{args[i]}));
            }
        
        showPrintServices();
    }

    /**
    * Print a usage message and exit if the command line parameters are
    * not OK.
    * 
    * @param msg
    *            Any message about why this could not run.
    */
    static void usage(String msg)
    {
        // A null message means help was asked for, so usage goes to standard output with status 0;
        // with a message it goes to standard error with status 1.
        PrintStream out = System.out;
        int exitCode = 0;
        if (msg != null)
        {
            out = System.err;
            exitCode = 1;
            out.println(msg);
        }
        out.println(Res.getLocalizedMessage("main","PrinterInfo.usage","usage : java PrinterInfo -V|-h"));
        System.exit(exitCode);
    }
    
	/**
	* Print all print services and the services of the postscript stream print service factories.
	*/
	protected static void showPrintServices()
	{
		System.out.println(Res.getLocalizedMessage("main", "PrinterInfo.showPrintServices","PRINT SERVICES:") );
		
        // These are the services that PrinterJob can print to, numbered from 0 in the loop below.
        PrintService []printServices = PrinterJob.lookupPrintServices();
        System.out.println(Res.formatMessage("main", "PrinterInfo.showPrintServices", "Found {0} print services", new Object[]{printServices.length}));
        for(int i=0; i<printServices.length; i++)
        {
            showPrintService(printServices[i], 1, i);
        }

        // Factories are chosen by the PostScript MIME type. Each factory's service is bound to
        // System.out, but here it is only described, and no job is sent to it.
        StreamPrintServiceFactory[] spsf = PrinterJob.lookupStreamPrintServices(DocFlavor.BYTE_ARRAY.POSTSCRIPT.getMimeType());
        System.out.println(Res.formatMessage("main", "PrinterInfo.showPrintServices", "Found {0} stream print services factories", new Object[]{spsf.length}));
        for(int i=0; i<spsf.length; i++)
        {
            StreamPrintServiceFactory factory = spsf[i];
            // Numbering restarts at 0 for the factories, so their numbers overlap those of the
            // print services above.
            showPrintService(factory.getPrintService(System.out), 1, i);
        }
    }

    protected static void showPrintService(PrintService ps, int indentLevel, int serviceId)
    {
        indent(indentLevel);
        // Printed before the null check, so a factory that yields no service still shows as
        // "Service no i=null".
        System.out.println(Res.formatMessage("main", "PrinterInfo.showPrintService", "Service no {0}={1}", new Object[]{serviceId, ps}));
        if (ps == null)
        {
            return;
        }
        
        // The same category array drives both the attribute list and the later value list, so
        // category numbers match between the two sections.
        Class[] attribCats=ps.getSupportedAttributeCategories();
        indent(indentLevel+1);
        System.out.println(Res.getLocalizedMessage("main", "PrinterInfo.showPrintService", "Service supports the following attributes:"));
        for (int i=0; i<attribCats.length; i++)
        {
            // A category may match several PrinterAttribs entries. Then each gets a ".j" suffix:
            // category 3 matched by two entries prints "Attribute no 3.0" and "Attribute no 3.1",
            // while a single match prints "Attribute no 3".
            AttributeWrapper attrs[] = findAttributes(attribCats[i]);
            for (int j=0; j<attrs.length; j++)
            {
                indent(indentLevel+2);
                System.out.println(Res.formatMessage("main", "PrinterInfo.showPrintService", "Attribute no {0}{1}={2}", new Object[]{i, 
                                                     ( attrs.length>1 ? "."+j : ""), attrs[j].getAttributeName()}));
            }
            if (attrs.length <= 0)
            {
                indent(indentLevel+2);
                String catName = attribCats[i].getName();
                // Keeps only the simple class name, so javax.print.attribute.standard.Copies
                // prints as "Copies".
                catName = catName.substring(catName.lastIndexOf('.')+1);
                System.out.println(Res.formatMessage("main", "PrinterInfo.showPrintService", "(Category no {0}={1})", new Object[]{i, catName}));
            }
        }

        DocFlavor[] flavors = ps.getSupportedDocFlavors(); 
        indent(indentLevel+1);
        System.out.println(Res.formatMessage("main", "PrinterInfo.showPrintService","Service supports the following {0} document flavors",new Object[]{flavors.length}));
        for(int i=0; i<flavors.length; i++)
        {
            indent(indentLevel+2);
            System.out.println(Res.formatMessage("main","PrinterInfo.showPrintService","Document flavor no {0}={1}",new Object[]{i, flavors[i]}));
        }
        
        // Support for the PRINTABLE flavor is the test for PXML use, and only such services get
        // their attribute values listed.
        if (ps.isDocFlavorSupported(DocFlavor.SERVICE_FORMATTED.PRINTABLE))
        {
            indent(indentLevel+1);
            System.out.println(Res.formatMessage("main", "PrinterInfo.showPrintService", "Service is usable for PXML printing (Supports {0} document flavor)", new Object[]{DocFlavor.SERVICE_FORMATTED.PRINTABLE}));
            indent(indentLevel+1);
            System.out.println(Res.getLocalizedMessage("main", "PrinterInfo.showPrintService", "List of supported attribute values:"));
            for (int i=0; i<attribCats.length; i++)
            {
                // A null attribute set asks for values in general. The result is null for an
                // unsupported category, an array for a list of choices, or a single object such as
                // a range, and each case is handled below.
                Object value = ps.getSupportedAttributeValues(attribCats[i], DocFlavor.SERVICE_FORMATTED.PRINTABLE , null);
                AttributeWrapper attrs[] = findAttributes(attribCats[i]);
                // Unlike the first listing, only the first matching PrinterAttribs name labels the
                // category here.
                if (attrs.length > 0)
                {
                    indent(indentLevel+3);
                    System.out.println(Res.formatMessage("main", "PrinterInfo.showPrintService", "Attribute no {0}={1}", new Object[]{i, attrs[0].getAttributeName()}));
                }
                else
                {
                    indent(indentLevel+3);
                    String catName = attribCats[i].getName();
                    catName = catName.substring(catName.lastIndexOf('.')+1);
                    System.out.println(Res.formatMessage("main", "PrinterInfo.showPrintService", "(Category no {0}={1})", new Object[]{i, catName}));
                }
                if (value == null)
                {
                    indent(indentLevel+4);
                    System.out.println(Res.getLocalizedMessage("main", "PrinterInfo.showPrintService", "not supported"));
                }
                else if (value instanceof Object[])
                {
                    Object[] a = (Object[])value;
                    indent(indentLevel+3);
                    System.out.println(Res.formatMessage("main", "PrinterInfo.showPrintService", "have {0} values", new Object[]{a.length}));
                    // Compared by class identity, so only the MediaName category itself gets the
                    // duplicate filter.
                    if (attribCats[i] == javax.print.attribute.standard.MediaName.class)
                    {
                        // Print each media name only once
                        for (int j=0; j<a.length; j++)
                        {
                            MediaName o = (MediaName)a[j];
                            int t;
                            // Scans backwards for an earlier entry with the same name, and t
                            // reaches -1 only if there is none. Names [A, B, A] therefore print A
                            // and B once each.
                            for( t = j-1; t >= 0 && !((MediaName)a[t]).getName().equals(o.getName()); t-- );
                            if (t == -1)
                            {
                                indent(indentLevel+4);
                                System.out.println(o.getName());
                            }
                        }
                    }
                    else
                    {
                        for (int j=0; j<a.length; j++)
                        {
                            indent(indentLevel+4);
                            System.out.println(""+a[j]);
                        }
                    }
                }
                else  
                {
                    indent(indentLevel+4);
                    try
                    {
                    	// If the value's toString throws NullPointerException, the class name is
                    	// reported on standard error and the listing goes on with the next
                    	// category.
                    	System.out.println(""+ value);
                    }
                    catch (NullPointerException e)
                    {
                    	System.err.println(Res.formatMessage("main", "PrinterInfo.showPrintService", "Internal Error: NullPointerException calling {0}.toString()", 
                                                             new Object[]{value.getClass().getName()} ));
                    }
                }
            }
        }
        else
        {
            indent(indentLevel+1);
            System.out.println(Res.formatMessage("main", "PrinterInfo.showPrintService", "Service is NOT usable for PXML printing (Does not support the {0} document flavor)", new Object[]{DocFlavor.SERVICE_FORMATTED.PRINTABLE}));
        }
    }
                

    /**
     * Two passes over PrinterAttribs.attributes: the first counts the entries whose default value
     * has this exact category class, and the second fills an array of that size in table order.
     * When nothing matches, the result is an empty array rather than null.
     */
    protected static AttributeWrapper[] findAttributes(Class attribCat)
    {
        int count = 0;
        for( int il = 0; il < PrinterAttribs.attributes.length; ++il )
            if (PrinterAttribs.attributes[il].getDefaultValue().getCategory() == attribCat)
              ++count;
        AttributeWrapper[]res = new AttributeWrapper[count];
        if( count > 0 )
        {
            count = 0;
            for(int j = 0; j < PrinterAttribs.attributes.length; j++)
            {
                if (PrinterAttribs.attributes[j].getDefaultValue().getCategory() == attribCat)
                   res[count++] = PrinterAttribs.attributes[j];
            }
        }
        return res;
    }

    protected static void indent(int indentLevel)
    {
        // Zero or negative levels print nothing, and level 3 prints twelve spaces.
        while( indentLevel-- > 0 )
            System.out.print("    ");
    }

    /**
     * Prints on one line whether the value is a DocAttribute or a PrintRequestAttribute, then its
     * toString in parentheses. It ends with the name of the first type in the chain below that the
     * value is an instance of, so the order of the checks decides which name appears.
     */
    protected static void explainAttribute(Object a, int indentLevel)
    {
    	if (a instanceof DocAttribute)
    	{
    		System.out.print("DocAttribute:");
    	}
    	else if (a instanceof PrintRequestAttribute)
    	{
    		System.out.print("PrintRequestAttribute:");
    	}
    	else
    	{
    		System.out.print(Res.getLocalizedMessage(
    				"main", "PrinterInfo.explainAttribute",
    				"Value is neither a DocAttribute nor a PrintRequestAttribute:"));
    	}
    	System.out.print("("+ a+")");
    	if (a instanceof EnumSyntax )
    	{
    		System.out.println("EnumSyntax");
    	}
    	else if (a instanceof IntegerSyntax )
    	{
    		System.out.println("IntegerSyntax");
    	}
    	else if (a instanceof SetOfIntegerSyntax )
    	{
    		System.out.println("SetOfIntegerSyntax");
    	}
    	else if (a instanceof DateTimeSyntax )
    	{
    		System.out.println("DateTimeSyntax");
    	}
    	else if (a instanceof URISyntax )
    	{
    		System.out.println("URISyntax");
    	}
    	else if (a instanceof TextSyntax )
    	{
    		System.out.println("TextSyntax");
    	}
    	else if (a instanceof HashSet )
    	{
    		System.out.println("HashSet");
    	}
    	else if (a instanceof MediaPrintableArea )
    	{
    		System.out.println("MediaPrintableArea");
    	}
    	else if (a instanceof Size2DSyntax )
    	{
    		System.out.println("Size2DSyntax");
    	}
    	else if (a instanceof ResolutionSyntax )
    	{
    		System.out.println("ResolutionSyntax");
    	}
    	else if (a instanceof Object[] )
    	{
    		System.out.println("Object[]");
    	}
    	else if (a instanceof EnumSyntax[] )
    	{
    		System.out.println("EnumSyntax[]");
    	}
    	else if (a instanceof Sides[] )
    	{
    		System.out.println("javax.print.attribute.standard.Sides[]");
    	}
    	else
    	{
    		// Reached only when no listed type matches, and it shows the runtime class name.
    		System.out.println(Res.formatMessage("main", "PrinterInfo.explainAttribute",
                    "Unknown attribute type \"{0}\"",new Object[]{a.getClass().getName()}));
    	}
    }
}
