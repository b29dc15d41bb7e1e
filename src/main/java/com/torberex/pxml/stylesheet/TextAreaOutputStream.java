package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;

import java.io.OutputStream;

/**
The {@code TextAreaOutputStream} can be used to forward the output in a {@code ScrollableTextArea}
object.
*/
class TextAreaOutputStream extends OutputStream {
	/**
	This is the copyright string for this class.
	*/
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

	ScrollableTextArea textArea;

	/**
	Constructor: pass in the {@code ScrollableTextArea} to which to forward
	the output.
	@param s The {@code ScrollableTextArea} used to display the output.
	*/
	TextAreaOutputStream(ScrollableTextArea s)
    { 
        textArea = s;
    }
    
    @Override
    public void close() {
        // Close and flush only append a notice. The stream stays usable afterwards.
        textArea.appendText( Res.getLocalizedMessage("stylesheet", "TextAreaOutputStream.close", "Log closed\\n") );
    }
    
    @Override
    public void flush() {
        textArea.appendText( Res.getLocalizedMessage("stylesheet", "TextAreaOutputStream.flush", "flush called\\n") );
    }
    
    @Override
    public void write(byte[] b) {
        // Bytes are decoded per call with the default charset.
        textArea.appendText( new String(b) );
    }
    
    @Override
    public void write(byte[] b, int off, int len) {
        textArea.appendText( new String(b, off, len) );
    }
    
    @Override
    public void write(int b) {
        // The byte itself is not shown; only a notice is appended.
        textArea.appendText( Res.getLocalizedMessage("stylesheet", "TextAreaOutputStream.write", "write(int) called\\n") );
    }
    
    /**
     * True once the text area holds any text.
     */
    public boolean isReady() {
        return textArea.hasText();
    }
    
}
