/*
 * Renders each layout page into a BufferedImage and either saves it to a file or pipes it into an
 * external command. onNodeStart counts every page and renders those from fromPage to toPage
 * through createPageImage, configureGraphics and the page's paintTree. It then writes each one
 * with the ImageIO writer chosen in init or, for the ppm type, with writePpm. The page counter,
 * the page-name counts and the one ImageWriter are instance state that is never reset, so init
 * runs before the first page. onTreeEnd disposes the writer and logs statistics.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.PageListener;
import com.torberex.pxml.util.CmdTokenizer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * StyleSheet which creates one image page for each XML page. ImageWriterStyleSheet can
 * be configured with <code>new ImageWriterStyleSheet(prev)</code>, where <code>prev</code> should be
 * the previous StyleSheet in the pipeline.
 */
public class ImageWriterStyleSheet extends StyleSheet implements PageListener
{
    public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Software Inc.";

    static Logger logger = Logger.getLogger(ImageWriterStyleSheet.class);
    
    /**
     * init always leaves this ending in a separator, since file names are built by plain
     * concatenation.
     */
    String outputDirectory = "." + File.separatorChar;
    String fileNamePrefix = "img";
    int fromPage = 1;
    int toPage = 268435455;
    boolean monochrome = false;
    boolean transparent = false;
    boolean shrinkImages = false;
    boolean usePageNamesAsFileNames = false;
    /**
     * Output dots per inch; pages are measured in points at 72 per inch, so 96 scales each point
     * by 96/72 = 1.333.
     */
    int resolution = 96; 
    boolean antialiasShapes = true;
    boolean antialiasFonts = true;
    /**
     * When set, pages go to this command instead of to files, with %s replaced by the padded page
     * number.
     */
    String execCommand = null;
    
    /**
     * Counts every page seen, including those outside the range, so number suffixes follow the
     * page's position in the document.
     */
    int pageCount = 0;
    String fileType = "jpg";

    /**
     * After init this is null exactly when fileType is ppm, and the writing code uses that null
     * test to choose the PPM path.
     */
    ImageWriter imageWriter = null;

    
    Hashtable pageNameCounts = new Hashtable(); // key: page name, value: count of pages with that name
    
    public ImageWriterStyleSheet(StyleSheet prev)
    {
        super(prev);
    }
    
    @Override
    public void init(Attributes attributes) throws AttributeException
    {
        outputDirectory = AttributeHelper.getStringAttribute(attributes, "filePath", outputDirectory);
        // The appended separator makes later concatenation yield, for example, ./img0001.jpg.
        if (outputDirectory.charAt(outputDirectory.length()-1) != File.separatorChar)
            outputDirectory += File.separatorChar;

        fileNamePrefix = AttributeHelper.getStringAttribute(attributes, "fileNamePrefix", fileNamePrefix);
        // A prefix holding the separator after its first character is refused with an
        // AttributeException.
        if (fileNamePrefix.indexOf(File.separatorChar) > 0)
            throw new AttributeException(getClass().getName(), "fileNamePrefix", Res.getCodedMessageWithArgs(33059, "stylesheet", "ImageWriterStyleSheet.init", "Value may not contain the file name separator character ''{0}''", new Object[]{new Character(File.separatorChar)}));
              
        fromPage = AttributeHelper.getIntAttribute(attributes, "fromPage", fromPage);
        toPage = AttributeHelper.getIntAttribute(attributes, "toPage", toPage);
        monochrome = AttributeHelper.getBooleanAttribute(attributes, "monochrome", monochrome);
        transparent = AttributeHelper.getBooleanAttribute(attributes, "transparent", transparent);
        resolution = AttributeHelper.getIntAttribute(attributes, "resolution", resolution);
        antialiasShapes = AttributeHelper.getBooleanAttribute(attributes, "antialiasShapes", antialiasShapes);
        antialiasFonts = AttributeHelper.getBooleanAttribute(attributes, "antialiasFonts", antialiasFonts);
        execCommand = AttributeHelper.getStringAttribute(attributes, "execCommand", null);
        fileType = AttributeHelper.getStringAttribute(attributes, "fileType", "jpg");

        // ppm needs no ImageIO writer, since writePpm produces it directly; any other suffix must
        // have a registered ImageIO writer or init fails.
        if (!fileType.equals("ppm"))
        {
        	Iterator i =  ImageIO.getImageWritersBySuffix(fileType);
        	if (!i.hasNext())
                throw new AttributeException(getClass().getName(), "fileType", Res.getCodedMessageWithArgs(33060, "stylesheet", "ImageWriterStyleSheet.init", "Value \"{0}\" is not supported on this platform (Run \"java ImageIOInfo\" to obtain a list of available formats)", new Object[]{fileType}));
        	
        	// The first writer found for the suffix is kept and reused for every page.
        	imageWriter = (ImageWriter) i.next();
        }

        // The plural attribute name wins when present; otherwise the singular spelling is read,
        // and both keep the current value as default.
        if (AttributeHelper.getStringAttribute(attributes, "shrinkImagesToPageContent", null) != null)
            shrinkImages = AttributeHelper.getBooleanAttribute(attributes, "shrinkImagesToPageContent", shrinkImages);
        else
            shrinkImages = AttributeHelper.getBooleanAttribute(attributes, "shrinkImageToPageContent", shrinkImages);

        usePageNamesAsFileNames = AttributeHelper.getBooleanAttribute(attributes, "usePageNamesAsFileNames", usePageNamesAsFileNames);
    }

    @Override
    public void onTreeStart(LayoutTreeRoot n)
    {
    }


    /**
     * Synchronized because all pages share pageCount, pageNameCounts and the single ImageWriter.
     */
    @Override
    public synchronized void onNodeStart(LayoutNode n)
    {
        try
        {
            // Incremented before the range test, so the first page is 1 and the default fromPage
            // of 1 includes it.
            pageCount +=1;

            // Both bounds are inclusive: fromPage 2 with toPage 3 renders only the second and
            // third pages.
            if ((pageCount >= fromPage) && (pageCount <= toPage))
            {
                BufferedImage img = createPageImage(n);
                drawPage(img, n);
                
                if (execCommand == null)
                {
                	String fileName = getOutputFileName(n);
                	
                	logger.trace(Res.formatMessage("stylesheet", "ImageWriterStyleSheet.eventNewPage", "INFO: Saving page to image file \"{0}\"", new Object[]{fileName}));

                	if (imageWriter == null)
                		savePpmImage(n.getName(), img, fileName);
                	else
                		saveImage(n.getName(), img, fileName);
                }
                else
                {
                    String pageStrId = getPageNumberString();
                    // For page 7, the command cmd out%s.png becomes cmd out0007.png.
                    String commandString = execCommand.replaceAll("%s", pageStrId);
                    // Split into tokens and started through Runtime.exec with an argument array,
                    // so no shell interprets it.
                    String[] commandTokens = new CmdTokenizer(commandString).tokenize();
                    Process proc = null;
                    
                    try
                    {
                        proc = Runtime.getRuntime().exec(commandTokens);
                    }
                    catch (Exception e)
                    {
                        throw new AttributeException(n.getName(), "command", Res.getCodedMessageWithArgs(33061, "stylesheet", "ImageWriterStyleSheet.eventNewPage", "Got an exception of type \"{0}\" when attempting to start the PPM image processor \"{1}\" (cause={2})", new Object[]{e.getClass().getName(), commandString, e.getMessage()}), e);
                    }

                    ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
                    // Both process outputs are read on background threads while the image is
                    // written, so the process cannot stall on a full pipe; standard output is
                    // discarded and standard error kept for the error message.
                    Thread outDrain = drain(proc.getInputStream(), null);
                    Thread errDrain = drain(proc.getErrorStream(), errorOutput);

                    logger.trace(Res.formatMessage("stylesheet", "ImageWriterStyleSheet.eventNewPage", "INFO: Sending page to command \"{0}\"", new Object[]{commandString}));
                	// writePpm closes the stream it writes to, while an ImageOutputStream leaves
                	// its target open, so only the ImageIO path closes the process input itself;
                	// either way the process sees the end of its input.
                	if (imageWriter == null)
                		writePpm(img, proc.getOutputStream());
                	else
                	{
                		writeImage(n.getName(), img, proc.getOutputStream());
                		proc.getOutputStream().close();
                	}

                    try
                    {
                        // Waiting for both readers too makes errorOutput complete before it is
                        // inspected.
                        proc.waitFor();
                        outDrain.join();
                        errDrain.join();
                    }
                    catch (Exception e)
                    {
                        throw new AttributeException(n.getName(), "command", Res.getCodedMessageWithArgs(33062, "stylesheet", "ImageWriterStyleSheet.eventNewPage", "Got an exception of type \"{0}\" when attempting to write to the PPM image processor \"{1}\" (cause={2})", new Object[]{e.getClass().getName(), commandString, e.getMessage()}), e);
                    }
                    
                    // A non-zero exit is reported with up to the first 512 characters of standard
                    // error when there are any, otherwise with the exit code alone.
                    if (proc.exitValue() != 0)
                    {
                        InputStreamReader processOutput = new InputStreamReader(new BufferedInputStream(new ByteArrayInputStream(errorOutput.toByteArray())));
                        char[] msgBuffer = new char[512];
                        int msgLength = -1;

                        try
                        {
                            msgLength = processOutput.read(msgBuffer, 0, msgBuffer.length);
                        }
                        catch (IOException e)
                        {
                        }
                        
                        if (msgLength > 0)
                            throw new AttributeException(getClass().getName(), "commandLine", Res.getCodedMessageWithArgs(33063, "stylesheet", "ImageWriterStyleSheet.eventNewPage", "Executing PPM processor \"{0}\" returned non zero exit code: {1} (Process output={2})", new Object[]{commandString, new Integer(proc.exitValue()), new String(msgBuffer, 0, msgLength)}));
                        else
                            throw new AttributeException(getClass().getName(), "commandLine", Res.getCodedMessageWithArgs(33064, "stylesheet", "ImageWriterStyleSheet.eventNewPage", "Executing PPM processor \"{0}\" returned non zero exit code: {1})", new Object[]{commandString, new Integer(proc.exitValue())}));
                    }
                }
            }

            // Pages are released one step behind: the page before the current one goes to the tree
            // root's releasePage, also when the current page lies outside the range.
            if (n.previousSibling != null)
                ((LayoutTreeRoot)n.getDocument()).releasePage((LayoutNode)n.previousSibling);
        }
        catch (Throwable t)
        {
            // Passes checked exceptions such as AttributeException on although onNodeStart
            // declares none.
            throw rethrow(t);
        }
    }

    /**
     * Creates the image a layout page is rendered into. Its size is the page
     * size (in points, 72 per inch) scaled to the configured resolution.
     * Transparent images get an alpha channel, monochrome images are greyscale.
     *
     * @return the image for the page
     */
    protected BufferedImage createPageImage(LayoutNode n)
    {
        // A 595 x 842 point page at 96 dpi gives 595/72*96 = 793.3 and 842/72*96 = 1122.7,
        // truncated to 793 x 1122 pixels.
        int imageWidthInPixels = (int) (getPageWidth(n) / 72.0d * resolution);
        int imageHeightInPixels = (int) (getPageHeight(n) / 72.0d * resolution);
        BufferedImage image;
        // Transparency wins over monochrome: a transparent image is always ARGB, even when
        // monochrome is set.
        if (transparent)
            image = new BufferedImage(imageWidthInPixels, imageHeightInPixels, BufferedImage.TYPE_INT_ARGB_PRE);
        else
            image = new BufferedImage(imageWidthInPixels, imageHeightInPixels, monochrome?BufferedImage.TYPE_BYTE_GRAY:BufferedImage.TYPE_INT_RGB);

        return image;
    }

    /**
     * Prepares the graphics of the image and lets the page `n` render itself
     * into it.
     *
     * @param image the image to be filled
     */
    protected void drawPage(BufferedImage image, LayoutNode n)
    {
        Graphics2D g2d = configureGraphics(image.createGraphics(), n);
        n.paintTree(g2d);
    }

    /**
     * With shrinkImages the image covers only the page's content extent relative to the tree root;
     * otherwise it covers the tree's full page size. getPageHeight makes the same choice.
     */
    protected double getPageWidth(LayoutNode n)
    {
        LayoutTreeRoot treeRoot = (LayoutTreeRoot)n.getDocument();
        return shrinkImages ? n.getRelativeWidth(treeRoot) : treeRoot.pageWidth;
    }

    protected double getPageHeight(LayoutNode n)
    {
        LayoutTreeRoot treeRoot = (LayoutTreeRoot)n.getDocument();
        return shrinkImages ? n.getRelativeHeight(treeRoot) : treeRoot.pageHeight;
        
    }

    /*
     Sets the rendering hints, scales to the resolution, fills the background
     unless transparent, clips to the page and applies the tree's transformation.
     */
    protected Graphics2D configureGraphics(Graphics2D g2d, LayoutNode n)
    {
        LayoutTreeRoot treeRoot = (LayoutTreeRoot)n.getDocument();

        // The current hints are read, changed and set back, so hints not touched here keep their
        // values.
        RenderingHints hints = g2d.getRenderingHints();
        
        if (antialiasShapes)
            hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        else
            hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        if (antialiasFonts)
            hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        else
            hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

        g2d.setRenderingHints(hints);
        
        // scale up the rendering according to the resolution

        g2d.scale(((double) resolution)/72.0d, ((double) resolution)/72.0d);

        // create a conditionally filled page-sized rectangle

        Rectangle2D.Double rect = new Rectangle2D.Double(0,0,getPageWidth(n), getPageHeight(n));

        // The rectangle is in points because the scale is already applied; at 96 dpi a fill 595
        // points wide spans 793 pixels.
        if (!transparent)
        {
            g2d.setColor(Color.white);
            g2d.fill(rect);
        }

        // The clip is set before the content offset, so it covers the image area from its origin.
        g2d.setClip(rect);

        // if we want to shrink the images, offset the content to the image origin
        
        if (shrinkImages)
        {
        	// compatLevel1 computes the horizontal offset from the right margin and the page's
        	// relative width; otherwise the left and top margins shift the content to the image
        	// origin.
        	if (StyleSheetMain.compatLevel1)
        		g2d.translate(- treeRoot.getX() - treeRoot.pageWidth + n.getRelativeWidth(treeRoot) + treeRoot.marginRight
        				, - treeRoot.getY() - treeRoot.marginTop);
        	else
                g2d.translate(- treeRoot.getX() - treeRoot.marginLeft
                		, - treeRoot.getY() - treeRoot.marginTop);
        }

        // apply scaling factors and margin displacements

        treeRoot.transformGraphics(g2d);

        return g2d;
    }

    /**
     * Call the Java Img IO APIs to save to image
     * 
     * @throws AttributeException
     */
    protected void saveImage(String xmloc, BufferedImage img, String fileName)
        throws AttributeException
    {
        try
        {
        	// writeImage closes only its ImageOutputStream, so the file stream is closed here.
        	FileOutputStream fileOut = new FileOutputStream(fileName);
        	writeImage(xmloc, img, fileOut);
        	fileOut.close();
        }
        catch (Exception e)
        {
            // Failures while opening or writing are both reported against the page's
            // fileNamePrefix attribute.
            throw new AttributeException(xmloc, "fileNamePrefix", Res.getCodedMessageWithArgs(33065, "stylesheet", "ImageWriterStyleSheet.saveImage", "Failed to save image to file \"{0}\" (cause={1}}", new Object[]{fileName, e.getMessage()}), e);
        }
    }

    /**
     * Call the Java Img IO APIs to write to an image to the stream
     * 
     * @throws AttributeException
     */
    protected void writeImage(String xmloc, BufferedImage img, OutputStream targetStream)
        throws AttributeException
    {
        try
        {
        	// The one shared imageWriter is pointed at this stream anew for every page.
        	ImageOutputStream outstream = ImageIO.createImageOutputStream(targetStream);
        	
        	imageWriter.setOutput(outstream);

        	// For JPEG images the resolution is stored in the JFIF metadata.
        	
        	if (fileType.equalsIgnoreCase("jpg") || (fileType.equalsIgnoreCase("jpeg")))
        	{
        		// The default metadata for this image type is fetched, so only the JFIF density
        		// fields need changing.
        		JPEGImageWriteParam jpgWriteParam = (JPEGImageWriteParam) imageWriter.getDefaultWriteParam();
        		IIOMetadata imageMetaData = imageWriter.getDefaultImageMetadata(new ImageTypeSpecifier(img), jpgWriteParam);

        		// The density is edited in the native JPEG metadata tree and written back with
        		// setFromTree; without an app0JFIF node the defaults stay.
        		Element metadataRootNode = (Element) imageMetaData.getAsTree("javax_imageio_jpeg_image_1.0");
        		if (metadataRootNode != null)
        		{
	        		NodeList metadataNodes = metadataRootNode.getElementsByTagName("app0JFIF");
	        		if (metadataNodes.getLength() > 0)
	        		{
	        			Element app0jfifElm = (Element) metadataNodes.item(0);
	        			app0jfifElm.setAttribute("Xdensity", ""+resolution);
	        			app0jfifElm.setAttribute("Ydensity", ""+resolution);
	        			app0jfifElm.setAttribute("resUnits", "1"); // 1 for dpi, 2 for dpsc
	        			imageMetaData.setFromTree("javax_imageio_jpeg_image_1.0", metadataRootNode);
	        		}
        		}
        		
        		imageWriter.write(imageMetaData, new IIOImage(img, null, imageMetaData), jpgWriteParam);
        	}
        	else
        	{
        		// Other formats use the writer's default parameters and metadata, so the
        		// resolution setting is not written into them here.
        		imageWriter.write(img);
        	}
        	
        	// Closing an ImageOutputStream does not close targetStream, which stays the caller's
        	// to close.
        	outstream.flush();
        	outstream.close();
        }
        catch (Exception e)
        {
            throw new AttributeException(xmloc, "fileNamePrefix", Res.getCodedMessageWithArgs(33066, "stylesheet", "ImageWriterStyleSheet.saveImage", "Encountered exception of type \"{0}\" while attempting to save a page image to a stream (cause={1}}", new Object[]{e.getClass().getName(), e.getMessage()}), e);
        }
    }

    
    /**
     * Save the page as PPM image to a file.
     * 
     * @param img the Buffered image from createPageImage()
     * @param fileName the file to save the image to
     * @throws AttributeException if the file cannot be opened for writing
     */
    protected void savePpmImage(String xmlLocation, BufferedImage img, String fileName) throws AttributeException
    {
        FileOutputStream fileOut;

        try
        {
            // Only opening the file is turned into an AttributeException here; writePpm closes the
            // file when done.
            fileOut = new FileOutputStream(fileName);
        }
        catch (FileNotFoundException e)
        {
            throw new AttributeException(xmlLocation, "fileNamePrefix", Res.getCodedMessageWithArgs(33067, "stylesheet", "ImageWriterStyleSheet.saveImageAsPPM", "Failed to save PPM image to file \"{0}\" (cause={1}}", new Object[]{fileName, e.getMessage()}), e);
        }

        writePpm(img, fileOut);
    }

    /**
     * Writes a binary PPM: the text header P6, then width and height, then the maximum value 255,
     * followed by three bytes per pixel row by row; a 793 x 1122 image gives 793*1122*3 = 2669238
     * data bytes.
     */
    protected void writePpm(BufferedImage img, OutputStream targetStream)
    {
        PrintStream out = new PrintStream(new BufferedOutputStream(targetStream), false);
        int width = img.getWidth();
        int height = img.getHeight();
        
        out.println("P6");
        out.println("" + width + " " + height);
        out.println("255");

        for (int y = 0; y < height; y+=1)
        {
            for (int x = 0; x < width; x+=1)
            {
                // getRGB returns packed ARGB in the default sRGB model whatever the image type, so
                // grey images come out as equal RGB bytes and alpha is dropped.
                int rgb = img.getRGB(x, y);
                
                out.write((rgb >> 16) & 0xff); // red
                out.write((rgb >> 8) & 0xff); // green
                out.write((rgb) & 0xff); // blue
            }
        }

        // Closing flushes the buffer and also closes targetStream, which ends the input of a piped
        // command.
        out.close();
    }


    protected String getPageNumberString()
    {
        // Pads to at least four digits: page 7 gives the substring of 0000 from index 1 plus 7,
        // which is 0007, while page 12345 stays 12345.
        String result = "" + pageCount;
        if (result.length() < 4)
            result = "0000".substring(result.length()) + result;
        return result;
    }

    protected String getOutputFileName(LayoutNode n)
    {
        // Page names are used only when enabled and non-empty, and such names are relative to the
        // working directory rather than outputDirectory; otherwise page 3 gives ./img0003.jpg with
        // the defaults.
        if (usePageNamesAsFileNames && (n.getName().length() > 0))
        {
            return getUniqueFileName(n);
        }
        else
        {
            return outputDirectory + fileNamePrefix + getPageNumberString() + "." + fileType;
        }
    }

    protected String getUniqueFileName(LayoutNode n)
    {
        // Counts pages per name: the first page named cover gives cover.jpg, the second
        // cover-2.jpg, the third cover-3.jpg.
        int cnt = pageNameCounts.containsKey(n.getName()) ? ((Integer)pageNameCounts.get(n.getName())).intValue()+1 : 1;
        
        pageNameCounts.put(n.getName(), new Integer(cnt));
        
        String fileName;
        if (cnt > 1)
            fileName = n.getName() + "-" + cnt + "." + fileType;
        else
            fileName = n.getName() + "." + fileType;

        // A name resolving outside the working directory, such as ../x, is refused with an
        // AttributeException after its count has been recorded.
        if (!isInsideWorkingDirectory(fileName))
            throw rethrow(new AttributeException(n.getName(), "usePageNamesAsFileNames", Res.formatMessage("stylesheet", "ImageWriterStyleSheet.getUniqueFileName", "Page name \"{0}\" does not denote a file inside the working directory", new Object[]{n.getName()})));

        return fileName;
        
    }

    private static boolean isInsideWorkingDirectory(String fileName)
    {
        try
        {
            // Both paths are made canonical, so .. segments and symbolic links are resolved before
            // comparing.
            File base = new File(".").getCanonicalFile();
            File parent = new File(fileName).getCanonicalFile().getParentFile();
            // Walks up from the file's parent: sub/a.jpg reaches the working directory after one
            // step and passes, while ../a.jpg starts above it and never meets it.
            while (parent != null)
            {
                if (parent.equals(base))
                    return true;
                parent = parent.getParentFile();
            }
            return false;
        }
        catch (IOException e)
        {
            // The IOException from canonicalising passes on unchanged although the method declares
            // none.
            throw rethrow(e);
        }
    }

    @Override
    public void onNodeEnd(LayoutNode n)
    {
    }
    
    @Override
    public void onTreeEnd(LayoutTreeRoot n)
    {
    	// Releases the ImageIO writer's resources once the tree has ended.
    	if (imageWriter != null)
    		imageWriter.dispose();
    	
        // Statistics, based on the tree's size, are logged only when INFO logging is enabled.
        if (logger.isInfoEnabled())
            getStyleSheetPipe().logStatistics(n.size(), "Image");
    }


    @Override
    public void onTreeComplete(LayoutTreeRoot n) 
    {
    }

    // Copies the stream to sink (or discards it if sink is null) on a background thread until it ends.
    private static Thread drain(final InputStream in, final OutputStream sink)
    {
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                byte[] buf = new byte[4096];
                try
                {
                    int len;
                    // Reads to end of stream; an IOException ends the copy silently, and what was
                    // copied so far stays in sink.
                    while ((len = in.read(buf)) != -1)
                        if (sink != null)
                            sink.write(buf, 0, len);
                }
                catch (IOException e)
                {
                }
            }
        };
        // A daemon thread, so a reader left blocked on the stream cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    // Passes any throwable on unchanged, also checked ones the caller does not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
