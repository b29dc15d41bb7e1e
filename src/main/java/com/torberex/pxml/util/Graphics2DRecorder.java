package com.torberex.pxml.util;

import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamConstants;
import java.io.Serializable;
import java.util.Arrays;

public class Graphics2DRecorder implements Serializable {
    /**
     * Null until the first recorder is disposed; each later dispose appends its bytes.
     */
    byte [] recording;
    
    public Graphics2D createRecorder() {
        return new RecordingGraphics2D();
    }
    
    public void replay(Graphics2D delegate) {
        try {
            // Nothing recorded yet means nothing is drawn.
            if(recording != null)
                SerializingGraphics2D.replay(new ObjectInputStream(new ByteArrayInputStream(recording)), delegate);
        } catch (IOException ex) {
            throw new CantHappenException(ex);
        }
    }

    class RecordingGraphics2D extends SerializingGraphics2D {
        ObjectOutputStream objectStream;
        ByteArrayOutputStream buffer;
        
        RecordingGraphics2D() {
            try {
                buffer = new ByteArrayOutputStream();
                objectStream = new ObjectOutputStream(buffer);
                setOutput(objectStream);
            } catch(IOException ex) {
                throw new CantHappenException(ex);
            }
        }
        
        public void dispose() {
            if (disposed)
                return;
            super.dispose();
            // A child from create() shares this stream; only the recorder itself ends the recording.
            if (parent != null)
                return;
            
            try {
                // Closing flushes buffered object data into buffer; toByteArray must come after
                // it.
                objectStream.close();
            } catch(IOException ex) {
                throw new CantHappenException(ex);
            }
            // Append the recorded bytes to any earlier recording
            byte[] bytes = buffer.toByteArray();
            if(recording == null) {
                recording = bytes;
            } else {
                int oldLen = recording.length;
                // The new stream's 4-byte header is replaced by a reset marker so the bytes read as one stream.
                // Example: 100 old bytes plus 40 new gives 137, with the marker at 100 and the rest at 101 to 136.
                recording = Arrays.copyOf(recording, recording.length + bytes.length - 3);
                recording[oldLen] = ObjectStreamConstants.TC_RESET;
                System.arraycopy(bytes, 4, recording, oldLen + 1, bytes.length - 4);
            }
        }
    }
}
