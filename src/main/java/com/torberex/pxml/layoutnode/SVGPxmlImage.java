package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.stylesheet.SVGWriterStyleSheet;

import java.awt.Graphics2D;
import java.io.InputStream;
import java.io.Reader;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.CachedImageHandlerBase64Encoder;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;

/** SVG image. */
public class SVGPxmlImage extends PxmlImage
{
    /**
     * Copyright text is embedded in .class file.
     */
    public static final String copyright = "(c) Copyright Example Vendor";
    
    /**
     * Exception class to signal a general SVG error
     */
    public static class SVGException extends Exception
    {
        /**
         * Copyright text is embedded in .class file.
         */
        public static final String copyright = "(c) Copyright Example Vendor";

        public SVGException(String arg0) {
            super(arg0);
        }

        public SVGException(Exception arg0) {
            super(arg0);
        }

        public SVGException(String arg0, Exception arg1) {
            super(arg0, arg1);
        }
    }
    
    /** Specifies how the SVG image will be drawn */
    public static enum SVGDrawingMethod {
        
        /** Draw using Batik library */
        Standard,
        
        /** Draw using Batik and inline painted image in SVG document being written */
        UseBatik,
        
        /** Copies the SVG document unmodified into the SVG document being written */
        CopyWithoutModification 
    }
    
    /** Defines if the SVG file is drawn as an image or as a complete SVG file
     */
    SVGDrawingMethod drawingMethod = SVGDrawingMethod.Standard;
    
    /**
     * Wraps Batik's SVG Transcoder
     */
    SVG2G2DTranscoder transcoder;
    double offsetX;
    double offsetY;
    double width;
    double height;
    
    /**
     * Constructs a new SVGPxmlImage based on the supplied source.
     * 
     * @param source url of the source svg image
     * @param drawingMethod
     *  <dl>
     *    <dt>Standard</dt>
     *    <dd>will draw using Batik</dd>
     *    <dt>UseBatik</dt>
     *    <dd>will render SVG image on-the-fly into the SVG document being written</dd>
     *    <dt>CopyWithoutModification</dt>
     *    <dd>will copy SVG image into the SVG document being written</dd>
     *  </dl>
     */
    public SVGPxmlImage(String source, SVGDrawingMethod drawingMethod, double width, double height) throws SVGException
    {
        // The width and height are stored as given and also passed to the transcoder as floats.
        // getWidth and getHeight report the transcoder's scaled size, not these fields.
        this.drawingMethod = drawingMethod;
        this.width = width;
        this.height = height;
        try {
            // Any failure while loading or parsing is wrapped in an SVGException that keeps the
            // original exception as its cause.
            transcoder = new SVG2G2DTranscoder(source, (float)width, (float)height);
        } catch(Exception ex) {
            throw new SVGException(Res.getCodedMessageWithArgs(31370, "layoutnode", "SVGPxmlImage.SVGPxmlImage", "Loading SVG document from url {0} failed (cause={1})", new Object[] { source, ex.getMessage() }), ex);
        }
    }
    
    /**
     * Constructs a new SVGPxmlImage based on the supplied reader.
     * 
     * @param reader reference to svg image
     * @param drawingMethod
     *  <dl>
     *    <dt>Standard</dt>
     *    <dd>will draw using Batik</dd>
     *    <dt>UseBatik</dt>
     *    <dd>will render SVG image on-the-fly into the SVG document being written</dd>
     *    <dt>CopyWithoutModification</dt>
     *    <dd>will copy SVG image into the SVG document being written</dd>
     *  </dl>
     */
    public SVGPxmlImage(Reader reader, SVGDrawingMethod drawingMethod, double width, double height) throws SVGException
    {
        this.drawingMethod = drawingMethod;
        this.width = width;
        this.height = height;
        try {
            transcoder = new SVG2G2DTranscoder(reader, (float)width, (float)height);
        } catch(Exception ex) {
            throw new SVGException(Res.getCodedMessageWithArgs(31371, "layoutnode", "SVGPxmlImage.SVGPxmlImage", "Loading SVG document from reader failed (cause={0})", new Object[] { ex.getMessage() }), ex);
        }
    }

    /**
     * Constructs a new SVGPxmlImage based on the supplied input stream.
     * 
     * @param stream reference to svg image
     * @param drawingMethod
     *  <dl>
     *    <dt>Standard</dt>
     *    <dd>will draw using Batik</dd>
     *    <dt>UseBatik</dt>
     *    <dd>will render SVG image on-the-fly into the SVG document being written</dd>
     *    <dt>CopyWithoutModification</dt>
     *    <dd>will copy SVG image into the SVG document being written</dd>
     *  </dl>
     */
    public SVGPxmlImage(InputStream stream, SVGDrawingMethod drawingMethod, double width, double height) throws SVGException
    {
        this.drawingMethod = drawingMethod;
        this.width = width;
        this.height = height;
        try {
            transcoder = new SVG2G2DTranscoder(stream, (float)width, (float)height);
        } catch(Exception ex) {
            throw new SVGException(Res.getCodedMessageWithArgs(31372, "layoutnode", "SVGPxmlImage.SVGPxmlImage", "Loading SVG document from input stream failed (cause={0})", new Object[] { ex.getMessage() }), ex);
        }
    }

    @Override
    public void paint(Graphics2D g2d, double x, double y, double w, double h)
    {
        // All drawing goes to a copy of the caller's context, so clip, transform and paint changes
        // made while painting stay off the caller's Graphics2D.
        g2d = (Graphics2D) g2d.create();
        
        // see if we can use native SVG
        if((drawingMethod == SVGDrawingMethod.Standard) || !(g2d instanceof SVGWriterStyleSheet.LPxmlGraphics2D)) {
            // no native SVG access => use Batik to paint graphics
            transcoder.paint(g2d, x, y, w, h);
        } else {
            // native SVG
            switch(drawingMethod) {
                // The image is painted into a separate SVG DOM, and that DOM's root is then handed
                // to the writer. Only a writer context that is an LPxmlGraphics2D reaches this
                // branch.
                case UseBatik: {
                    SVGGraphics2D svgGenerator = createSvgGraphics();
                    transcoder.paint(svgGenerator, x, y, w, h);
                    
                    ((SVGWriterStyleSheet.LPxmlGraphics2D) g2d).addSvgElement(svgGenerator.getRoot());
                    break;
                }
                // The loaded document's root element is inserted as it is. x, y, w and h are not
                // applied in this branch.
                case CopyWithoutModification: {
                    ((SVGWriterStyleSheet.LPxmlGraphics2D) g2d).addSvgElement(transcoder.getDocument().getDocumentElement());
                    break;
                }
                // Standard is already handled by the if above, so any value that lands here draws
                // nothing.
                default:
                    break;
            }
        }
        
        // Only the copy made at the top is disposed. The caller's context stays usable.
        g2d.dispose();
    }

    /** Obtains the width of the SVG image */
    @Override
    public double getWidth()
    {
        // This is the size after the transcoder has scaled the image, which can differ from the
        // width passed to the constructor.
        return transcoder.getScaledWidth();
    }

    /** Obtains the height of the SVG image */
    @Override
    public double getHeight()
    {
        return transcoder.getScaledHeight();
    }
    
    /**
     * Creates a new SVGGraphics2D that generates an SVG document with embedded fonts
     * and base64 encoded images.
     * 
     * @return a new SVGGraphics2D
     */
    public SVGGraphics2D createSvgGraphics() {
        // Create a graphics contents on a SVG DOM
        DOMImplementation domDOM = GenericDOMImplementation.getDOMImplementation();
        
        // Builds a new, empty document whose root element is "svg" in the SVG namespace, with no
        // doctype. Each call gives an independent generator.
        SVGGeneratorContext ctx = SVGGeneratorContext.createDefault(domDOM.createDocument("http://www.w3.org/2000/svg", "svg", null));
        ctx.setEmbeddedFontsOn(true); // turns on embedded font support
        // Raster images drawn through the generator are embedded as base64 data, so the generated
        // fragment does not refer to separate image files.
        ctx.setGenericImageHandler(new CachedImageHandlerBase64Encoder());
        
        // text is drawn as shapes
        return new SVGGraphics2D(ctx, true);
    }

}
