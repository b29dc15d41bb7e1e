/*
 * Tests two static helpers: StyleSheet.getProcessingInstructionAttributes, which turns
 * processing-instruction text such as foo='bar' into SAX attributes, and Util.relativePath, which
 * expresses a path relative to a base directory with forward slashes. The attribute tests all go
 * through assertAttributes, which compares the parsed attributes with parallel arrays of expected
 * keys and values.
 */
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.stylesheet.StyleSheet;
import com.torberex.pxml.util.Util;

import junit.framework.TestCase;
import junit.textui.TestRunner;

import org.xml.sax.helpers.AttributesImpl;

public class MiscTests extends TestCase
{
	public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public static void main(String[] args) 
    {
	TestRunner.run(MiscTests.class);
    }

    /**
     * keys and values must have the same length; keys[i] is expected to map to values[i].
     */
    static void assertAttributes( AttributesImpl actual,
				  String[] keys,
				  String[] values ) 
    {
	// fail() throws, so a count mismatch stops here before any key is looked up.
	if (actual.getLength()!=keys.length) {
	    fail( "Wrong length: expexted "+ keys.length +
		  ", got "+ actual.getLength());
	}
	for (int i=0; i<keys.length; i++) {
	    // A missing key returns the null default, and values[i].equals(null) is false, so an
	    // absent attribute fails just like a wrong value.
	    if (!values[i].equals( 
		    AttributeHelper.getStringAttribute(actual,
						       keys[i],
						       (String)null))) {
		fail( "Wrong value for key \""+ keys[i] + "\": expected "+
		      "\""+ values[i] + "\" but got \""+ 
		      actual.getValue( keys[i] ) +"\"" );
	    }
	}
    }

    public void testEmptyAttributes() 
    {
	// Empty input must produce zero attributes.
	AttributesImpl aResult = StyleSheet.getProcessingInstructionAttributes("");
	assertAttributes( aResult, new String[]{}, new String[]{} );
    }

    public void testEmptyValueAttribute() {
	// An empty quoted value gives an attribute whose value is the empty string, not an absent one.
	AttributesImpl aResult = StyleSheet.getProcessingInstructionAttributes("foo=''");
	assertAttributes( aResult, new String[]{"foo"}, new String[]{""} );
    }

    public void testSingleAttribute() {
	AttributesImpl aResult = 
	    StyleSheet.getProcessingInstructionAttributes("foo='bar'");
	assertAttributes( aResult, new String[]{"foo"}, new String[]{"bar"} );
    }

    public void testMultipleAttributes() {
	AttributesImpl aResult = StyleSheet.getProcessingInstructionAttributes(
	    "foo='bar' baz='bug'");
	assertAttributes( aResult, new String[]{"foo","baz"}, 
			  new String[]{"bar","bug"} );
    }

    public void testWhitespaceAroundAttributes() {
	// Spaces around the equals sign, between pairs and at both ends are ignored.
	AttributesImpl aResult = StyleSheet.getProcessingInstructionAttributes(
	    " foo = 'bar'   baz = 'bug' "
	);
	assertAttributes( aResult, new String[]{"foo","baz"}, 
			  new String[]{"bar","bug"} );
    }

    public void testQuotedValueAttribute() {
	// Double quotes inside a single-quoted value are kept literally as part of the value.
	AttributesImpl aResult = StyleSheet.getProcessingInstructionAttributes(
	    " foo = '\"bar\"'   baz = 'bug' "
	);
	assertAttributes( aResult, new String[]{"foo","baz"}, 
			  new String[]{"\"bar\"","bug"} );
    }

    public void testApostropheInDoubleQuotes() {
	// Values may also be double-quoted, and an apostrophe inside them does not end the value.
	AttributesImpl aResult = StyleSheet.getProcessingInstructionAttributes(
	    " foo = \"Can't happen\"   baz = 'bug' "
	);
	assertAttributes( aResult, new String[]{"foo","baz"}, 
			  new String[]{"Can't happen","bug"} );
    }

    /**
     * The first argument is the target and the second the base directory; the result leads from
     * the base to the target.
     */
    public void testRelativePath() 
    {
	assertEquals("stuff/xyz", 
		     Util.relativePath("/var/data/stuff/xyz", "/var/data/"));
        // The shared prefix is /a; climbing out of y and x takes two "..", then b/c descends,
        // giving ../../b/c.
        assertEquals("../../b/c", 
		     Util.relativePath("/a/b/c", "/a/x/y/"));
        // The same case under a deeper shared prefix /m/n/o must give the same answer, so only the
        // part after the common prefix counts.
        assertEquals("../../b/c", 
		     Util.relativePath("/m/n/o/a/b/c", "/m/n/o/a/x/y/"));
    }
    public void testWindowsRelativePath() 
    {
	// Backslash input yields forward-slash output; the base has no trailing separator yet its last
	// segment Common is still climbed, giving two ".." from Speech\Common up to Windows.
	assertEquals("../../Boot/Fonts/TrueTypes", 
		     Util.relativePath("C:\\Windows\\Boot\\Fonts\\TrueTypes", 
				       "C:\\Windows\\Speech\\Common"));

    }
    public void testWindowsRelativePathUp() 
    {
	// Three segments below Windows (Speech, Common, Foo) give three "..".
	assertEquals("../../../Boot/Fonts", 
		     Util.relativePath("C:\\Windows\\Boot\\Fonts", 
				       "C:\\Windows\\Speech\\Common\\Foo"));

    }
    public void testWindowsRelativePathTrailingSlash() 
    {
	// Trailing separators on both paths are ignored, and the result carries no trailing slash.
	assertEquals("../../Boot",
		     Util.relativePath("C:\\Windows\\Boot\\",
				       "C:\\Windows\\Speech\\Common\\"));

    }
    public void testSamePath() 
    {
	// Identical paths give ".", not an empty string.
	assertEquals(".", 
		     Util.relativePath("/var/data/stuff", 
				       "/var/data/stuff"));
    }
    
}
