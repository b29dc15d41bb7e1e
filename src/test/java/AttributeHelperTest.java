/*
 * Checks how AttributeHelper.getStringListAttribute splits a comma-separated attribute value into
 * an array, once without and once with quote handling. Each test stores the raw string with
 * AttributeHelper.addAttribute, reads it back with a null default and compares the result element
 * by element.
 */
import com.torberex.pxml.shared.AttributeHelper;

import junit.framework.TestCase;
import junit.textui.TestRunner;

import org.xml.sax.helpers.AttributesImpl;

public class AttributeHelperTest extends TestCase
{
	public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public static void main(String[] args) 
    {
	TestRunner.run(AttributeHelperTest.class);
    }

    /**
     * Passes when both arrays are null; fail() throws, so the checks below run only when both are
     * null or both are non-null.
     */
    static void assertArraysEqual( String[] expected, String[] actual ) 
    {
	if ((expected==null)&&(actual!=null)) {
	    fail();
	} else if ((expected!=null)&&(actual==null)) {
	    fail();
	}
	if (expected!=null) {
	    // A length mismatch fails without reporting which elements differ.
	    if (expected.length!=actual.length) {
		fail();
	    } else {
		for (int i=0; i<expected.length; i++) {
		    assertEquals( expected[i], actual[i] );
		}
	    }
	}
    }

    public void testCommaSeparatedList() 
    {
	AttributesImpl aAtts = new AttributesImpl();
	// Leading and trailing spaces around each item are dropped, so "a, b ,c " yields a, b and c.
	AttributeHelper.addAttribute(
	    aAtts, "listOfIdentifiers", "a, b ,c ");
	try {
	    String[] aListOfIdentifiers =     
		AttributeHelper.getStringListAttribute(aAtts,
						       "listOfIdentifiers",
						       (String[])null, 
						       false);
	    assertArraysEqual( new String[]{"a", "b", "c"}, 
			       aListOfIdentifiers );
	} catch (Exception e) {
	    // AssertionFailedError is an Error, not an Exception, so only exceptions thrown by the
	    // parsing end up here.
	    fail();
	}
    }
    public void testQuotedList() 
    {
	AttributesImpl aAtts = new AttributesImpl();
	// With quoting on, the leading ", ," gives two empty items, spaces inside quotes survive (" e
	// f "), a quoted comma stays part of "g,", and a doubled quote inside quotes becomes one
	// quote, giving h".
	AttributeHelper.addAttribute(
	    aAtts, "listOfIdentifiers", ", ,a b, c d ,\" e f \",\"g,\",\"h\"\"\"");
	try {
	    String[] aListOfIdentifiers =     
		AttributeHelper.getStringListAttribute(aAtts,
						       "listOfIdentifiers",
						       (String[])null, 
						       true);
	    assertArraysEqual( new String[] { "", "", "a b", "c d", " e f ",
					      "g,", "h\"" }, 
			       aListOfIdentifiers );
	} catch (Exception e) {
	    fail();
	}
    }
}
