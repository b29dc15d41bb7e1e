package com.torberex.pxml.layoutnode;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;

import org.apache.batik.gvt.CanvasGraphicsNode;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;

/**
 * The transcoder only builds the graphics tree, keeping root and the parsed document. Nothing is
 * written to the output.
 */
public class SVG2G2DTranscoder extends SVGAbstractTranscoder
{
	public static final String	COPYRIGHT		= "(c) Copyright Sample Software Corp.";

	// the zoom factor, as the image is being produced exactly 0.75 times the 
	// size it should be
	static final float			SCALE			= 0.75f;

	org.w3c.dom.Document		document		;

	public SVG2G2DTranscoder( InputStream original, float width, float height )
	{
		this( new TranscoderInput( original ), width, height );
	}

	public SVG2G2DTranscoder( String original, float width, float height )
	{
		this( new TranscoderInput( original ), width, height );
	}

	public SVG2G2DTranscoder( Reader original, float width, float height )
	{
		this( new TranscoderInput( original ), width, height );
	}

	public SVG2G2DTranscoder( TranscoderInput input, float width, float height )
	{
		super();

		try
		{
			// the size is divided by SCALE here, paint() compensates by scaling with 0.75 again
			this.width  = width  / SCALE ;
			// For example, a requested width of 75 is stored as 100, and getScaledWidth() gives 75
			// back.
			this.height = height / SCALE ;

			ByteArrayOutputStream output = new ByteArrayOutputStream();

			transcode( input, new TranscoderOutput( output ) );

			output.flush();
			output.close();

			// These are checked only with assertions enabled.
			assert output.size() == 0;
			assert root                  != null ;
			assert document              != null ;
		}
		catch ( Throwable t )
		{
			// Any failure, checked or not, propagates unchanged even though the constructor
			// declares no exceptions.
			throw sneakyThrow( t );
		}
	}

	@Override
	protected CanvasGraphicsNode getCanvasGraphicsNode( GraphicsNode gn )
	{
		// reset the bridge context before the canvas node is looked up
		ctx = null ;

		return super.getCanvasGraphicsNode( gn );
	};


	/**
	* Paint the svg image into the given rectangle.
	*/
	public void paint( Graphics2D g2, double x, double y, double width, double height )
	{

		// translate to where the image has to be painted
		g2.translate( x, y );

		// scale to the size of component, avoiding a division by zero
		if ( ( getScaledWidth() > 0 ) && ( getScaledHeight() > 0 ) )
		{
			// Changes g2's transform in place without restoring it. For example, a scaled width of
			// 75 painted into 150 doubles x.
			g2.scale( width / getScaledWidth(), height / getScaledHeight() );
		}

		// compensate image rendering by SCALE
		g2.scale( 0.75, 0.75 );

		// paint the image content
		root.paint( g2 );
	}

	public float getScaledWidth()
	{
		return width * SCALE;
	}

	public float getScaledHeight()
	{
		return height * SCALE;
	}

	org.w3c.dom.Document getDocument()
	{
		return document;
	}

     @Override
     protected void transcode( org.w3c.dom.Document doc, String base
                                       , TranscoderOutput output) throws TranscoderException
     {
     	super.transcode( doc, base, output ) ;
     	
     	// The document is kept after the superclass has built root from it.
     	this.document = doc ;
     	
     }
     
	public BufferedImage createImage( int width, int height )
	{
		assert false ;
		
		return null ;
	}
        
	public void writeImage( BufferedImage img, TranscoderOutput output )
		{
		assert false ;
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		// The unchecked cast to T lets a checked Throwable escape without a throws clause. This
		// method never returns normally.
		throw (T)thrown;
	}
}
