package com.torberex.pxml.layoutnode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A serializable implementation of the SAX Attributes class.
 * 
 */
class SerializableAttributes extends AttributesImpl implements Serializable {

    /**
     * Construct a copy of the given Attributes object.
     */
    public SerializableAttributes(Attributes init) {
        // AttributesImpl is not Serializable, so its fields are never written. On reading, its
        // no-arg constructor runs and leaves the list empty, and readObject then refills it.
        super(init);
    }

    /**
     * Method to serializes the contents of a SerializableAttributes.
     *
     * @param out an ObjectOutputStream that need to be populated.
     * @exception IOException on write errors
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
            
        out.defaultWriteObject();
        int length = getLength();
        // Count first, then five strings per attribute in the order readObject expects.
        out.writeInt(getLength());
        for (int i=0; i<length; i++) {
            out.writeObject(getURI(i));
            out.writeObject(getLocalName(i));
            out.writeObject(getQName(i));
            out.writeObject(getType(i));
            out.writeObject(getValue(i));
        }            
    }

    /**
     * Method to reconstitute a SerializableAttributes object from the serialized form.
     *
     * @param in an ObjectInputStream.
     */
    private void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException {

        in.defaultReadObject();
        int length = in.readInt();
        for (int i=0; i<length; i++) {
            // Java evaluates arguments left to right, so the reads match the written order.
            addAttribute( (String) in.readObject(),
                          (String) in.readObject(),
                          (String) in.readObject(),
                          (String) in.readObject(),
                          (String) in.readObject() );
        }            
    }
}
