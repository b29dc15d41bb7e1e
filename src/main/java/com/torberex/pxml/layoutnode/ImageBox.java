/*
 * Loads a raster or SVG image for a layout node from a file, a URL, a classpath resource, a data
 * URL or inline Base64 data, and sizes and paints it inside the node's box. Attribute reading
 * drives the work: readWidth reads any width and length, then applyAttributes sets resolution,
 * fill mode and SVG drawing method before loadImage runs, and computeDimensions derives the
 * missing size from the image's natural aspect ratio. Loaded images are shared through the
 * document's image cache under a key of intended resolution plus source, so getImage can recover
 * them when the field is empty. paintContent then tiles, clips or scales the image according to
 * the fill mode.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.Base64Decoder;
import com.torberex.pxml.util.Util;
import com.torberex.pxml.util.domutil.Domutil;
import com.torberex.pxml.util.expressionparser.DimensionResolver;
import com.torberex.pxml.util.expressionparser.UnknownUnitException;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import lombok.SneakyThrows;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class ImageBox extends LayoutNode implements ImageObserver {

	public static final String COPYRIGHT = "(c) Copyright Example Corp.";
	
	static Logger logger = Logger.getLogger(ImageBox.class);
	
	/**
	 * Fill mode codes, chosen in readFillMode by the fill names tile, preserveAspectRatio,
	 * completely and clip; tile and clip mark the node as overflowing.
	 */
	static final int FILL_TILE=0;
	static final int FILL_PRESERVE_ASPECT_RATIO=1;
	static final int FILL_COMPLETELY=2;
	static final int FILL_CLIP=3;
	
	/**
	 * url holds the url attribute or null; source is url when present, else the file path, and
	 * forms the suffix of the cache key.
	 */
	protected String url;
	protected String source;  
	
	/**
	 * Transient, so it is null after Java deserialization; getImage then looks the image up in the
	 * document cache again.
	 */
	protected transient PxmlImage image;

	int fillMode=FILL_COMPLETELY;

	/**
	 * Passed to raster images and prefixed to cache keys, so the same source at two resolutions is
	 * cached twice; defaults to the resolver's horizontal screen DPI.
	 */
	protected double intendedResolution;
	/**
	 * Set in loadImage when neither width nor length was given and the resolution is the screen
	 * default.
	 */
	protected boolean defaultSize = false;

	protected double drawWidth,drawHeight;   // this is different than width,length because of fillMode

	/**
	 * Passed to every SVGPxmlImage built here, so readDrawingMethod must run before loading for
	 * the attribute to take effect.
	 */
	protected SVGPxmlImage.SVGDrawingMethod drawingMethod = SVGPxmlImage.SVGDrawingMethod.Standard;
	
	// dummy component
	static final Component placeholderComponent = new Component() {private static final long serialVersionUID = 1L;}; 
	

	public ImageBox(int sx){
		super(sx);
	}
	
	public PxmlImage getImage() {
		return image != null ? image : findCachedImage(source);
	}
	
	public String getUrl(){
		return url;
	}
	
	/**
	 * Resolution and drawing method are consumed while the image is built, and resolution also
	 * forms the cache key, so both are read before loading.
	 */
	public void applyAttributes(Attributes attrs,double parentWidth,double parentHeight){
		readIntendedResolution(attrs);
		readFillMode(attrs);
		readDrawingMethod(attrs);
		loadImageOrFallback(attrs,parentWidth,parentHeight);
	}

	public void readFillMode(Attributes attrs){
		// A true tile attribute only changes the fallback; an explicit fill attribute still wins,
		// e.g. tile=true with fill=clip ends as FILL_CLIP.
		int fl=fillMode;
		if(AttributeHelper.getStringAttribute(attrs,"tile",null)!=null){
			if(AttributeHelper.getBooleanAttribute(attrs,"tile",false))
				fl=FILL_TILE;
		}

		fillMode=AttributeHelper.getIntOption(attrs,"fill",
						new String[]{"tile","preserveAspectRatio","completely","clip"},
						new int[]{FILL_TILE,FILL_PRESERVE_ASPECT_RATIO,FILL_COMPLETELY,FILL_CLIP},
						fl);

		if(fillMode == FILL_TILE || fillMode == FILL_CLIP)
			overflowMarked=true;
	}

	/**
	 * Reads width and length only when those attributes exist, passing -1.0 otherwise so SVG
	 * images are sized from the parent's relative size instead; computeDimensions runs after
	 * loading because it needs the image's natural size.
	 */
	@Override
	public void readWidth(Attributes attrs){
		double cw,ch;

		if(AttributeHelper.getStringAttribute(attrs,"width",null) != null) {
			super.readWidth(attrs);
			cw=width;
		}else
			cw=-1.0;

		if(AttributeHelper.getStringAttribute(attrs,"length",null) != null){
			super.readLength(attrs);
			ch=length;
		}else
			ch = -1.0;

		applyAttributes(attrs,cw,ch);
		computeDimensions(attrs);
	}

	@Override
	public void readLength(Attributes attrs) {
           // length is read in readWidth()
	}

	/**
	 * Fills in whichever of width and length is missing from the natural aspect ratio and sets the
	 * draw size. With a 200x100 image: width 50 alone gives length 25; width and length both 50
	 * under preserveAspectRatio scale by min(0.25, 0.5) to draw 50x25 while the box stays 50x50;
	 * neither attribute gives 200x100.
	 */
	public void computeDimensions(Attributes attrs){
		double cw,ch;

		if( AttributeHelper.getStringAttribute(attrs,"width",null) != null) {
			
			if( AttributeHelper.getStringAttribute(attrs,"length",null) != null) {
				if(fillMode == FILL_PRESERVE_ASPECT_RATIO) { // Adjust size
					double scale = Math.min(width/getNaturalWidth(),length/getNaturalHeight());
					cw = scale*getNaturalWidth();
					ch = scale*getNaturalHeight();
				}else {
					cw = width;
					ch = length;
				}
			}
			else {
                                length = width/ getNaturalWidth() * getNaturalHeight();
				cw = width;
                                ch = length;
			}
		}else {
			if( AttributeHelper.getStringAttribute(attrs,"length",null) != null){
				// Reads the length through the superclass, then scales width by the natural ratio,
				// e.g. length 50 on a 200x100 image gives width 100.
				super.readLength(attrs);
                                width=length/ getNaturalHeight() * getNaturalWidth();
                                cw=width;
                                ch=length;
			} else {
				width = getNaturalWidth();
				length = getNaturalHeight();
				cw = width;
				ch = length;
			}
		}
		drawHeight=ch;
		drawWidth=cw;
	}

        /** Try attrs, use variable GRE_DEFAULT_IMAGE_URL as fallback in case of failure
         */
        @SneakyThrows
        public void loadImageOrFallback(Attributes attrs,double parentWidth,double parentHeight){
          // The fallback URL is read through Util.getSystemOrEnv under GRE_DEFAULT_IMAGE_URL; when
          // it is unset or empty the original AttributeException is rethrown, which @SneakyThrows
          // allows without a throws clause.
          try {
            loadImage(attrs,parentWidth,parentHeight);
          } catch (AttributeException e) {
            String defaultUrl= Util.getSystemOrEnv("GRE_DEFAULT_IMAGE_URL");
            if (defaultUrl == null || defaultUrl.length() == 0) throw e;

            // url and file are both removed before url is set, so the fallback always loads as a
            // URL even when the node named a file; an error from this second load propagates.
            AttributesImpl a2 = new AttributesImpl(attrs);
            AttributeHelper.removeAttribute(a2,"url");
            AttributeHelper.removeAttribute(a2,"file");
            AttributeHelper.setAttribute(a2,"url",defaultUrl);
            loadImage(a2,parentWidth,parentHeight);
          
            // The warning names the url if one was given, else the file path, or an empty path
            // when neither exists.
            String failed_url=AttributeHelper.getStringAttribute(attrs,"url",null);
            String failed_path=AttributeHelper.getStringAttribute(attrs,"file",null);
            String f_type="";
            String f_path="";
            if (failed_url !=null) {
              f_type="url";
              f_path=failed_url;
            } else {
              f_type="file";
              f_path=failed_path!=null?failed_path:"";
            }
            logger.warn(com.torberex.pxml.locale.Res.formatMessage("layoutnode", "ImageBox.initURLOrUseFallbackImage", "{0}: Failed to read image from {1} {2}." , new Object[] {  getName(),f_type,f_path }));
          }
        }


	/**
	 * Resolves the source, reuses a cached image when one exists, and otherwise builds one from
	 * inline data, a URL or a file and caches it. Each load failure or unreadable format becomes
	 * an AttributeException on the url or file attribute, which loadImageOrFallback can catch.
	 */
	public void loadImage(Attributes attrs,double parentWidth,double parentHeight) throws AttributeException{
		url=AttributeHelper.getStringAttribute(attrs,"url",null);
		String m_file=AttributeHelper.getStringAttribute(attrs,"file",null);
		
		// With neither url nor file present, requireAttribute is asked for url.
		if (url == null && m_file==null)
			AttributeHelper.requireAttribute(attrs,"url");
		
		source=(url!=null?url:m_file);

		// The key includes intendedResolution, so readIntendedResolution must have run already.
		image=findCachedImage(source);
		
		if(image==null){
			// Inline data takes precedence over fetching the url or file; the source name then
			// only picks SVG versus raster by its .svg ending.
			String data=AttributeHelper.getStringAttribute(attrs,"data",null);

			if (data != null){
				if (source.endsWith(".svg")) 		// the type is guessed from the extension of the source
				{
					try {
						// SVG images get a viewport size: the explicit width or length when
						// positive, otherwise the parent's relative size for this node.
						image = new SVGPxmlImage( Base64Decoder.decodeString(data), drawingMethod, 
									  (parentWidth>0?parentWidth:getParent().getRelativeWidth(this)),
									  (parentHeight>0?parentHeight:getParent().getRelativeHeight(this)) );
					}catch (Exception e) {
						throw new AttributeException(attrs,"url",e.getMessage(),e);
					}
				}else {
				   try {
					BufferedImage bufImg = ImageIO.read(Base64Decoder.decodeString(data));
					// ImageIO.read yields null when no installed reader recognises the bytes; that
					// null falls through to the unsupported-format error below.
					image = (bufImg ==null) ? null : new BufferedImagePxmlImage(bufImg,intendedResolution);
				   }catch(Exception e){
					throw new AttributeException(attrs,"url",Res.getCodedMessageWithArgs(31311,"layoutnode","ImageBox.initURL","Failed to load image from data (cause={0})",new Object[]{e.getMessage() } ),e);
				    }
				}
				if (image==null) 
					throw new AttributeException(attrs,"url",Res.getCodedMessageWithArgs(31312,"layoutnode","ImageBox.initURL","Unsupported image format in data URL \"{0}\"",new Object[]{abbreviate(url)}));
			} else if( url != null ) {
				image=createImageFromUrl(url, parentWidth, parentHeight);
				if (image==null) 
					throw new AttributeException(attrs,"url",Res.getCodedMessageWithArgs(31313,"layoutnode","ImageBox.initURL","Unsupported image format loading image from URL \"{0}\"",new Object[]{url}));
			} else {
				assert (m_file != null);

				
				if (m_file.endsWith(".svg")) 		// the type is guessed from the extension of the file
				{
					// let's do an SVG
					try{
						BufferedReader svgFile=new BufferedReader(new FileReader(m_file));
						image = new SVGPxmlImage(svgFile,drawingMethod,
													(parentWidth>0?parentWidth:getParent().getRelativeWidth(this)),
													(parentHeight>0?parentHeight:getParent().getRelativeHeight(this)));
					}catch(Exception e){
						throw new AttributeException(attrs,"file",Res.getCodedMessageWithArgs(31314,"layoutnode","ImageBox.initURL","Failed to load SVG document from file \"{0}\" (cause={1})",new Object[]{m_file,e.getMessage() } ),e);
					}
				}else{
					// let's do an image
				   try{
					   BufferedImage bufImg = ImageIO.read(new File(m_file));
					   image = (bufImg==null) ? null : new BufferedImagePxmlImage(bufImg,intendedResolution);
				   }catch(Exception e){
					  throw new AttributeException(attrs,"file",Res.getCodedMessageWithArgs(31315,"layoutnode","ImageBox.initURL","Failed to load image from file \"{0}\" (cause={1})",new Object[]{m_file,e.getMessage() } ),e);
				   }
				}
				if (image==null) 
					throw new AttributeException(attrs,"file",Res.getCodedMessageWithArgs(31316,"layoutnode","ImageBox.initURL","Unsupported image format loading image from file \"{0}\"",new Object[]{m_file}));
			}
			cacheImage(image,source);
		}
		DimensionResolver dr=getContext().getDimensionResolver();
		// defaultSize holds only when both dimensions equal -1.0 and the requested resolution
		// matches the screen DPI.
		if(length==-1.0 && width==-1.0 && intendedResolution==dr.screenDpiX)
			defaultSize=true;

		    // fail if the size of the image is unknown
		    if (image.getWidth() < 0 || image.getHeight() < 0) throw new AttributeException(attrs,
										    url!=null?"url":"file",
										    Res.getCodedMessageWithArgs(31317,"layoutnode","ImageBox.initURL","Failed to load image (cause=\"{0}\")",new Object[]{"internal error"  } )
										   );
	}

         /**
          * Shortens long data URLs for error messages: strings over 30 characters keep their first
          * 30 plus an ellipsis.
          */
         String abbreviate(String s) { return s.length() > 30 ? s.substring(0,30)+"..." : s; }
	
	/**
	 * Dispatches on the URL prefix: resource: loads from the classpath, data:image/svg;base64, and
	 * data:image/svg, hold inline SVG, other data:image/ URLs hold Base64 raster data, and
	 * anything else is resolved against the pipe's system id and fetched. A null return means
	 * ImageIO found no reader; syntax and load errors are thrown.
	 */
	protected PxmlImage createImageFromUrl(String url, double parentWidth, double parentHeight) throws AttributeException{
		PxmlImage image = null;

		if (url.startsWith("resource:")){
		  String path = url.substring("resource:".length());
		  // getResourceAsStream resolves a path without a leading slash relative to this class's
		  // package.
		  InputStream ins = this.getClass().getResourceAsStream(path);
		  if (ins==null) throw new AttributeException(getAttributes(),"url",Res.getCodedMessageWithArgs(31318,"layoutnode","ImageBox.createImageFromURL","Can''t find resource \"{0}\"",new Object[] {path} ));
		  if (url.endsWith(".svg")) {
		    try {
		      return 	new SVGPxmlImage(ins, drawingMethod,
					         (parentWidth>0?parentWidth:getParent().getRelativeWidth(this)),
					         (parentHeight>0?parentHeight:getParent().getRelativeHeight(this)));
		    } catch(Exception e) {
		      throw new AttributeException(getAttributes(),"url",Res.getCodedMessageWithArgs(31319,"layoutnode","ImageBox.createImageFromURL","Failed to load SVG document from resource URL \"{0}\" (cause={1})",new Object[] {url,e.getMessage()} ),e);
		    }
		  }
		  else try {
		    BufferedImage bufImg = ImageIO.read(ins);
		    return (bufImg==null) ? null : new BufferedImagePxmlImage(bufImg,intendedResolution);
		  } catch(Exception e){
		    throw new AttributeException(getAttributes(),"url",Res.getCodedMessageWithArgs(31320,"layoutnode","ImageBox.createImageFromURL","Failed to load image from resource URL \"{0}\" (cause={1})",new Object[]{url,e.getMessage() } ),e);
		  }
		}
		
		// 22 is the length of the prefix data:image/svg;base64, so the length check ensures some
		// payload follows it.
		if (url.startsWith("data:image/svg;base64,") && url.length()>22) {
		    try {
			    InputStream svgData=Base64Decoder.decodeString(url.substring(22));
			    return  new SVGPxmlImage( svgData, drawingMethod,
						      (parentWidth>0?parentWidth:getParent().getRelativeWidth(this)),
						      (parentHeight>0?parentHeight:getParent().getRelativeHeight(this)));
			    
		      } catch(Exception e) {
		         throw new AttributeException(getAttributes(),"url",Res.getCodedMessageWithArgs(31321,"layoutnode","ImageBox.createImageFromURL","Failed to load \"Base-64\" encoded SVG document from data URL \"{0}\" (cause={1})",new Object[] {abbreviate(url),e.getMessage()} ),e);
		      }
		} else if (url.startsWith("data:image/svg,") && url.length()>15) {
		    // data URL without encoding
		    try {
			    // The whole URL is percent-decoded, then the 15-character prefix data:image/svg,
			    // is dropped.
			    String svgText=Util.urlDecodeWithCharset(url,"UTF-8").substring(15);
   			    return new SVGPxmlImage(new StringReader(svgText), drawingMethod,
                                       (parentWidth>0?parentWidth:getParent().getRelativeWidth(this)),
                                       (parentHeight>0?parentHeight:getParent().getRelativeHeight(this)));
		      } catch(Exception e) {
			 throw new AttributeException(getAttributes(),"url",Res.getCodedMessageWithArgs(31322,"layoutnode","ImageBox.createImageFromURL","Failed to load SVG document from data URL \"{0}\" (cause={1})",new Object[] {abbreviate(url),e.getMessage()} ),e);
		      }
		} else if (url.startsWith("data:image/")){
			// The comma must sit at index 21 or 22, which fits a three- or four-letter subtype
			// followed by ;base64: data:image/png;base64, puts it at 21 and
			// data:image/jpeg;base64, at 22; the seven characters before it must be ;base64 and at
			// least one character must follow.
			int command=url.indexOf(',');
			if (command<21 || command>22)
				throw new AttributeException(getAttributes(),"url",Res.getCodedMessageWithArgs(31323,"layoutnode","ImageBox.createImageFromURL","Syntax error in data URL \"{0}\" (Failed to locate delimiter '','')",new Object[]{abbreviate(url)}));
			if (!url.substring(command-7,command).equals(";base64"))
				throw new AttributeException(getAttributes(),"url",Res.getCodedMessageWithArgs(31324,"layoutnode","ImageBox.createImageFromURL","Unsupported encoding in data URL \"{0}\" (Failed to find \";base64\")",new Object[]{abbreviate(url)}));
			if (command==url.length()-1)
				throw new AttributeException(getAttributes(),"url",Res.getCodedMessageWithArgs(31325,"layoutnode","ImageBox.createImageFromURL","Incomplete data URL \"{0}\" (Data is missing)",new Object[]{abbreviate(url)}));
			
			// Only IOException is converted here; a null from ImageIO is returned to the caller as
			// an unsupported format.
			try {
				BufferedImage bufImg = ImageIO.read(Base64Decoder.decodeString(url.substring(command+1)));
				return (bufImg==null) ? null : new BufferedImagePxmlImage(bufImg,intendedResolution);
			}catch(IOException e){
				// we don't know if the image was garbled, the data was garbled or the format unsupported 
				throw new AttributeException(getAttributes(),"url",Res.getCodedMessageWithArgs(31326,"layoutnode","ImageBox.createImageFromURL","Failed to load image from data URL \"{0}\" (cause={1})",new Object[]{abbreviate(url),e.getMessage()} ),e);
			}
		}
		// Relative URLs are resolved against the style sheet pipe's system id, which may be null.
		URL theUrl= Domutil.createAbsoluteURL(url,getContext().getPipeName());
		// Only the .svg ending selects the SVG loader; every other URL goes to ImageIO.
		if (url.endsWith(".svg")){
			// let's do an SVG
			try{
				image = new SVGPxmlImage(theUrl.toString(), drawingMethod,
											 (parentWidth>0?parentWidth:getParent().getRelativeWidth(this)),
											 (parentHeight>0?parentHeight:getParent().getRelativeHeight(this)));
			}catch(SVGPxmlImage.SVGException e){
				throw new AttributeException(getAttributes(),"url",e);
			}
		}else{
			try{
				BufferedImage bufImg = ImageIO.read(theUrl);
				image = (bufImg==null) ? null : new BufferedImagePxmlImage(bufImg,intendedResolution);
			}catch(Exception e){
				throw new AttributeException(getAttributes(),"url",Res.getCodedMessageWithArgs(31327,"layoutnode","ImageBox.createImageFromURL","Failed to load image from URL \"{0}\" (cause={1})",new Object[]{url,e.getMessage() } ),e);
			}
		}
		return image;
	}
	
	/**
	 * Keeps the current method when svgDrawingMethod is absent.
	 */
	void readDrawingMethod(Attributes attrs) {
		drawingMethod = (SVGPxmlImage.SVGDrawingMethod) AttributeHelper.getEnumAttribute(attrs,"svgDrawingMethod",SVGPxmlImage.SVGDrawingMethod.class,drawingMethod);
	}
	
	public void readIntendedResolution(Attributes attrs) {
		DimensionResolver dr=getContext().getDimensionResolver();
		intendedResolution=AttributeHelper.getDoubleAttribute(attrs,"intendedResolution",
							dr.screenDpiX);
	}
	
	
	/**
	 * In width expressions pixsize and pixwidth give the image width, and pixlength and pixheight
	 * its height, in pixels for raster images and in the image's own width and height otherwise;
	 * names match case-sensitively and anything else goes to the superclass.
	 */
	@Override
	protected double widthVariable(String uom) throws UnknownUnitException
	{
		if (uom.equals("pixsize") || uom.equals("pixwidth")) {
			if(getImage() instanceof BufferedImagePxmlImage)
				return ((BufferedImagePxmlImage)getImage()).getPixelWidth();
			else
				return getImage().getWidth();
		} else if (uom.equals("pixlength") || uom.equals("pixheight")) {
			if (getImage() instanceof BufferedImagePxmlImage)
				return ((BufferedImagePxmlImage)getImage()).getPixelHeight();
			else
				return getImage().getHeight();
		}
		
		return super.widthVariable(uom);
	}
	
	/**
	 * In length expressions pixsize means the height; pixlength, pixHeight and pixwidth map as
	 * named, again with exact-case matching.
	 */
	@Override
	protected double lengthVariable(String uom) throws UnknownUnitException
	{
		if (uom.equals("pixsize") || uom.equals("pixlength") || uom.equals("pixHeight")) {
			if(getImage() instanceof BufferedImagePxmlImage)
				return ((BufferedImagePxmlImage)getImage()).getPixelHeight();
			else
				return getImage().getHeight();
		} else if (uom.equals("pixwidth")) {
			if (getImage() instanceof BufferedImagePxmlImage)
				return ((BufferedImagePxmlImage)getImage()).getPixelWidth();
			else
				return getImage().getWidth();
		}
		
		return super.lengthVariable(uom);
	}
	
	@Override
	public void paintContent(Graphics2D g) {
		
		// Bicubic interpolation applies to all three painting branches.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		
		
		// Tiles are drawn at the natural size truncated to whole units, starting top-left; the
		// last row and column may extend past the box, e.g. width 250 with natural width 100
		// paints tiles at 0, 100 and 200.
		if(fillMode==FILL_TILE){
			
			double nw=(int)getNaturalWidth();
			double nh=(int)getNaturalHeight();
			
			for(double y=0;y<(int)length;y+=nh){
				for(double x=0;x<(int)width;x+=nw){
					getImage().paint(
							g,
							x,
							y,
							nw,
							nh
					);
				}
			}
		} else if(fillMode==FILL_CLIP){
			// Clip paints once at natural size at the origin, whatever the box size.
			double nw=(int)getNaturalWidth();
			double nh=(int)getNaturalHeight();
			getImage().paint(
					g,
					0,
					0,
					nw,
					nh
			);
		}else{
			// Completely and preserveAspectRatio both use the draw size from computeDimensions,
			// which under preserveAspectRatio can be smaller than the box.
			getImage().paint(
					g,
					0,
					0,
					drawWidth,
					drawHeight
			);
		}
	}

	/**
	 * The key is the resolution's string form followed by the source, e.g. 72.0 and logo.png give
	 * 72.0logo.png.
	 */
	protected PxmlImage findCachedImage(String sx){
		return getDocument().getImage(""+intendedResolution+sx);
	}
	
	protected void cacheImage(PxmlImage im,String sx){
		getDocument().putImage(im,""+intendedResolution+sx);
	}
	
	/**
	 * With preserveAspectRatio and both size expressions present the minimum is the scaled draw
	 * size; otherwise it is the image's natural size.
	 */
	@Override
	protected double getMinLength(){
		if(fillMode==FILL_PRESERVE_ASPECT_RATIO && hasWidthExpression() && hasLengthExpression())
			return drawHeight;
		else
			return getNaturalHeight();
	}
	@Override
	protected double getMinWidth(){
		if(fillMode==FILL_PRESERVE_ASPECT_RATIO && hasWidthExpression() && hasLengthExpression())
			return drawWidth;
		else
			return getNaturalWidth();

	}
	
	/**
	 * Natural size is the image's own width and height, so getImage must return an image before
	 * any sizing.
	 */
	protected double getNaturalWidth(){
		return getImage().getWidth();
	}

	protected double getNaturalHeight(){
		return getImage().getHeight();
	}

	
	/**
	 * Fails at once when assertions are enabled; otherwise returns true, requesting more updates,
	 * until ALLBITS or ERROR appears in infoflags.
	 */
	@Override
	public boolean imageUpdate(Image img,int infoflags,int x,int y,int width,int height){
		assert false;
		return (infoflags & (ImageObserver.ALLBITS|ImageObserver.ERROR)) == 0;
	}
}
