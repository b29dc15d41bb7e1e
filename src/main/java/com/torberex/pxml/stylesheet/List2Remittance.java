/*
 * Turns list-namespace input of records and fields into a PXML page of remittance forms, one
 * image-backed form per record. handleStartElement and handleEndElement drive a small state
 * machine held in state. The LIST start tag opens the page, FIELD tags inside a RECORD store
 * values in instance fields, and each RECORD end renders one form from those fields through
 * writeRemittance and writeField. The payer's name and account number come from init attributes,
 * not from the records. remittanceNo counts forms across the whole run, and all output goes
 * through the NSStyleSheet write helpers in the PXML output namespace.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class List2Remittance extends NSStyleSheet
{
    public static final String copyright = "(c) Copyright Example Vendor Corp.";
    
    static final String pxmlTag          = "PXML".intern();
    static final String propagatingBoxTag = "PROPAGATINGBOX".intern();
    static final String layoutNodeTag    = "LAYOUTNODE".intern();
    static final String wordBoxTag       = "WORDBOX".intern();
    static final String imageBoxTag      = "IMAGEBOX".intern();
    
    /**
     * Input tag names are compared with the local names of list-namespace elements; the end of
     * FGLDATA closes the PXML root once the list is done.
     */
    static final String listTag    		 = "LIST".intern();
    static final String recordTag  		 = "RECORD".intern();
    static final String fieldTag   		 = "FIELD".intern();
    static final String fglDataTag 		 = "FGLDATA".intern();
    
    /**
     * The state moves from START to LIST on the LIST start tag, alternates between LIST and RECORD
     * for each record, and goes from LIST to DONE on an end tag in the list state; every other
     * state and tag pairing is ignored.
     */
    static final int STATE_START	= 2;
    static final int STATE_LIST 	= 3;
    static final int STATE_RECORD   = 4;
    static final int STATE_DONE     = 5;
    
    int state = STATE_START;
    
    /**
     * Set from FIELD elements and never cleared between records, so a record that omits a field
     * prints the previous record's value; each starts as "" before the first record sets it.
     */
    String firstName         = "";
    String lastName          = "";
    String company           = "";
    String address1          = "";
    String address2          = "";
    String city              = "";
    String stateName           = "";
    String zipCode           = "";
    String accountNo         = "";
    String bankCode          = "";
    String bankName          = "";
    String currency          = "";
    String amount            = "";
    String reason            = "";
    
    /**
     * Set once in init and printed on every form.
     */
    String accountHolder     = "";
    String accountHolderNo   = "";
    
    /**
     * Printed in the "Nr." field and incremented after each form, so the first form shows 100, the
     * next 101, and so on.
     */
    int    remittanceNo 	   = 100;
    
    boolean finished = false;
    
    
    public List2Remittance(StyleSheet ss)
    {
	super(ss);
    }
    
    @Override
    protected String getNamespaceURI()
    {
	return NamespaceURIs.listNamespace;
    }    

    @Override
    protected String getOutputNamespaceURI()
    {
	return NamespaceURIs.pxmlNamespace;
    }

    @Override
    public void init(Attributes attrs)
    {
        // Missing attributes fall back to the built-in defaults given here.
        accountHolder   = AttributeHelper.getStringAttribute(attrs, "accountHolder", "Bored of Directors Sportwear");
        accountHolderNo = AttributeHelper.getStringAttribute(attrs, "accountHolderNo", "8876545");
    }
    
    /**
     * Opens the PXML root and the PAGE propagating box that holds every form. Both stay open:
     * handleEndElement closes the box on the LIST end tag and the root on the FGLDATA end tag.
     */
    protected void writePageHeader()
    {
        AttributesImpl attr = new AttributesImpl();
        
        writeStartElement(pxmlTag, attr);
        
        // The root was written with empty attributes; the same object is emptied and reused for
        // the box.
        attr.clear();
        if (StyleSheetMain.compatLevel1)
	{
	    AttributeHelper.addAttribute(attr, "orientation", "vertical");
	}
        AttributeHelper.addAttribute(attr, "width", "max");
        AttributeHelper.addAttribute(attr, "length", "max");
        AttributeHelper.addAttribute(attr, "fontname", "SansSerif");
        AttributeHelper.addAttribute(attr, "fontsize", "10");
        AttributeHelper.addAttribute(attr, "color", "black");
        AttributeHelper.addAttribute(attr, "name", "PAGE");
        
        writeStartElement(propagatingBoxTag, attr);
    }
    
    /**
     * Writes one self-placing, self-sizing LAYOUTNODE at offset (x, y) in centimetres that
     * contains an empty WORDBOX with the value as its text; type becomes the node's name
     * attribute. For example, writeField("Betrag", "12.50", "4.8", "4.5") gives name="Betrag",
     * x="4.8cm", y="4.5cm" and text="12.50".
     */
    protected void writeField(String type, String name, String x, String y)
    {
        AttributesImpl attr = new AttributesImpl();
        
        AttributeHelper.addAttribute(attr, "name", type);
        AttributeHelper.addAttribute(attr, "x", x + "cm");
        AttributeHelper.addAttribute(attr, "y", y + "cm");
        AttributeHelper.addAttribute(attr, "width", "min");
        AttributeHelper.addAttribute(attr, "length", "min");
	AttributeHelper.addAttribute(attr, "selfPlacing", "true");
	AttributeHelper.addAttribute(attr, "selfAdjusting", "true");
        // When compatLevel1 is off, the node swaps its layout direction and x axis. When it is on,
        // the word box instead gets vertical orientation, lrtb filling and mirroring.
        if (!StyleSheetMain.compatLevel1)
	{
	    AttributeHelper.addAttribute(attr, "layoutDirection", "swapped");
	    AttributeHelper.addAttribute(attr, "swapX", "swapped");
	}        
        
        writeStartElement(layoutNodeTag, attr);
        
        attr.clear();
        AttributeHelper.addAttribute(attr, "text", name);
        if (StyleSheetMain.compatLevel1)
	{
	    AttributeHelper.addAttribute(attr, "orientation", "vertical");
	    AttributeHelper.addAttribute(attr, "fillingDirection", "lrtb");
	    AttributeHelper.addAttribute(attr, "mirrored", "true");
	}
        
        writeStartElement(wordBoxTag, attr);
        // Ends are written innermost first so the word box stays nested inside its node.
        writeEndElement(wordBoxTag);
        writeEndElement(layoutNodeTag);
    }

    /**
     * Renders one form: an IMAGEBOX with a background image, a full-size LAYOUTNODE inside it
     * holding eleven positioned fields, and an extra node after even-numbered forms. It then
     * advances remittanceNo.
     */
    protected void writeRemittance()
    {
        AttributesImpl attr = new AttributesImpl();
        
        if (StyleSheetMain.compatLevel1)
	{
	    AttributeHelper.addAttribute(attr, "orientation", "vertical");
	    AttributeHelper.addAttribute(attr, "fillingDirection", "lrtb");
	    AttributeHelper.addAttribute(attr, "mirrored", "true");
	}        
        AttributeHelper.addAttribute(attr, "width", "a6length");
        AttributeHelper.addAttribute(attr, "length", "a6width");
        AttributeHelper.addAttribute(attr, "file", "ueberweisung.jpg");
        
        writeStartElement(imageBoxTag, attr);
        
        attr.clear();
        if (StyleSheetMain.compatLevel1)
	{
	    AttributeHelper.addAttribute(attr, "orientation", "vertical");
	    AttributeHelper.addAttribute(attr, "fillingDirection", "lrtb");
	    AttributeHelper.addAttribute(attr, "mirrored", "true");
	}        
        AttributeHelper.addAttribute(attr, "width", "max");
        AttributeHelper.addAttribute(attr, "length", "max");
        if (!StyleSheetMain.compatLevel1)
	{
	    AttributeHelper.addAttribute(attr, "layoutDirection", "swapped");
	    AttributeHelper.addAttribute(attr, "swapX", "swapped");
	}
        
        writeStartElement(layoutNodeTag, attr);
        
        // Joins the parts with single spaces even when some are empty: firstName "Jo", lastName ""
        // and company "Co" print as "Jo  Co".
        writeField("Empfaenger", firstName + " " + lastName + " " + company,
                "7.5", "2.0");
        writeField("Konto Nummer des Empfaengers", accountNo,
                "1.8", "2.85");
        writeField("Bankleitzahl", bankCode,
                "10.5", "2.85");
        writeField("bei Kreditinstitut", bankName,
                "7.5", "3.6");
        writeField("Waehrung", currency,
                "7.7", "4.5");
        writeField("Betrag", amount,
                "4.8", "4.5");
        writeField("Verwendungszweck", reason,
                "11.0", "5.3");
        
        writeField("Kontoinhaber/Einzahler", accountHolder,
                "4.0", "7.0");
        writeField("Konto Nr. des Kontoinhabers", accountHolderNo,
                "12.2", "7.85");
        // The amount is printed a second time at this position.
        writeField("Betragswiederholung", amount,
                "6.5", "7.85");
        // Uses the counter before the increment at the end of this method.
        writeField("Nr.", Integer.toString(remittanceNo),
                "1.0", "7.85");
        
        
        // Closes the inner node before the image box, the reverse of the order they were opened.
        writeEndElement(layoutNodeTag);
        writeEndElement(imageBoxTag);
        
        // An empty layout node 0.5cm wide and of full length follows each even-numbered form.
        // Because the counter starts at 100, that happens after the 1st, 3rd, 5th and later
        // odd-positioned forms.
        if ((remittanceNo % 2) == 0)
        {
            attr.clear();
            if (StyleSheetMain.compatLevel1)
	    {
		AttributeHelper.addAttribute(attr, "orientation", "horizontal");
	    }
	    else
	    {
		AttributeHelper.addAttribute(attr, "layoutDirection", "horizontalNatural");
	    }
            AttributeHelper.addAttribute(attr, "width", "0.5cm");
            AttributeHelper.addAttribute(attr, "length", "max");
            writeElement(layoutNodeTag, attr);
        }
        // The increment comes after the parity check, so the check uses this form's own number.
        remittanceNo++;
    }
    
    @Override
    public void handleStartElement(String localName, Attributes attrs)
    {
        // Start tags in the DONE state and tags that don't match the current state are ignored.
        switch (state)
        {
            case STATE_START:
                // The page header is written only once, on the LIST tag seen in the START state.
                if (localName.equals(listTag))
                {
                    writePageHeader();
                    state = STATE_LIST;
                }
                break;
            case STATE_LIST:
                if (localName.equals(recordTag))
                {
                    state = STATE_RECORD;
                }
                break;
            case STATE_RECORD:
                if (localName.equals(fieldTag))
                {
                    // Field names match case-sensitively. A missing or unknown name stores
                    // nothing, and a missing value attribute stores "".
                    String fieldName = AttributeHelper.getStringAttribute(attrs, "name", "");
                    
                    if (fieldName.equals("fname"))
                    {
                        firstName = AttributeHelper.getStringAttribute(attrs, "value", "");
                    }
                    else if (fieldName.equals("lname"))
                    {
                        lastName = AttributeHelper.getStringAttribute(attrs, "value", "");
                    }
                    else if (fieldName.equals("company"))
                    {
                        company = AttributeHelper.getStringAttribute(attrs, "value", "");
                    }                    
                    else if (fieldName.equals("address1"))
                    {
                        address1 = AttributeHelper.getStringAttribute(attrs, "value", "");
                    }
                    else if (fieldName.equals("address2"))
                    {
                        address2 = AttributeHelper.getStringAttribute(attrs, "value", "");
                    }
                    else if (fieldName.equals("city"))
                    {
                        city = AttributeHelper.getStringAttribute(attrs, "value", "");
                    }
                    else if (fieldName.equals("state"))
                    {
                        stateName = AttributeHelper.getStringAttribute(attrs, "value", "");
                    }                    
                    else if (fieldName.equals("zipcode"))
                    {
                        zipCode = AttributeHelper.getStringAttribute(attrs, "value", "");
                    }
                    else if (fieldName.equals("accountNo"))
                    {
                        accountNo = AttributeHelper.getStringAttribute(attrs, "value", "");
                    }
                    else if (fieldName.equals("creditInstitutionNo"))
                    {
                        bankCode = AttributeHelper.getStringAttribute(attrs, "value", "");
                    }
                    else if (fieldName.equals("creditInstitution"))
                    {
                        bankName = AttributeHelper.getStringAttribute(attrs, "value", "");
                    }
                    else if (fieldName.equals("currency"))
                    {
                        currency = AttributeHelper.getStringAttribute(attrs, "value", "");
                    }
                    else if (fieldName.equals("remittance"))
                    {
                        amount = AttributeHelper.getStringAttribute(attrs, "value", "");
                    }
                    else if (fieldName.equals("reasonForPayment"))
                    {
                        reason = AttributeHelper.getStringAttribute(attrs, "value", "");
                    }
                }
                break;
        }
    }

    @Override
    public void handleEndElement(String localName)
    {
        switch (state)
        {
            case STATE_LIST:
                // In the list state any end tag moves to DONE, but only the LIST end tag also
                // closes the page box.
                if (localName.equals(listTag))
                {
                    writeEndElement(propagatingBoxTag);
                }
                state = STATE_DONE;
                break;
            case STATE_RECORD:
                // A record's end renders its form and returns to the list state so the next RECORD
                // can start; FIELD end tags inside a record change nothing.
                if (localName.equals(recordTag))
                {
                    writeRemittance();
                    state = STATE_LIST;
                }
                break;
            case STATE_DONE:
                // The root opened in writePageHeader is closed only when an FGLDATA end tag
                // arrives after the list; without one the root stays open.
                if (localName.equals(fglDataTag))
                {
                    writeEndElement(pxmlTag);
                }
                break;
        }
    }
}
