/*
 * Builds a SAX ContentHandler that passes report XML into a stylesheet pipe, and configures that
 * pipe through processing instructions taken from a chain of consumer objects.
 * createContentHandler starts at the given consumer and walks to a processor, an optional page
 * mapper, a layouter and the layouted-pages consumer. Whichever renderer, viewer, printer and
 * mapper types match add their settings to one attribute set, which is sent as a single
 * PipeConfiguratorStyleSheet instruction after any PrettyPrinterStyleSheet instructions.
 * parseXmlInput and marshalObject each get such a handler and feed events into it, one from a SAX
 * parse and one from JAXB marshalling. Private helpers work out the default client host and port
 * from values read through Util.getSystemOrEnv.
 */
package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.stylesheet.StyleSheetPipe;
import com.torberex.pxml.stylesheet.standardpipe.PipeConfiguratorStyleSheet;
import com.torberex.pxml.util.Util;

import java.io.IOException;
import java.io.Serializable;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.PrinterResolution;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Has only static members; the protected constructor lets subclasses exist but is not needed to
 * call any of the methods shown.
 */
class ContentHandlerFactory implements Serializable
{
    public static final String COPYRIGHT =
            "(c) Copyright Sample Vendor Inc.";

    protected ContentHandlerFactory()
    {
    }

    /* package */ static ContentHandler createContentHandler( DataConsumer consumer )
    throws SAXException
    {
        // A RemoteConnection wraps the real processor, so its data consumer is unwrapped at the
        // next step. The connection is kept because it later adds a pretty-printer that writes to
        // its host and port.
        RemoteConnection connection = ( consumer instanceof RemoteConnection ) ? (RemoteConnection)consumer : null;

        // The processor is found in one of three ways: it is the connection's data consumer, or
        // the consumer itself, or the processor of a FourRpLayouter. Any other consumer gives
        // null. The cast in the connection case throws ClassCastException unless the data consumer
        // is a FourRpProcessor.
        FourRpProcessor processor = ( connection != null ) ? (FourRpProcessor)connection.getDataConsumer()
                                                           : ( consumer instanceof FourRpProcessor  )
                                                           ? (FourRpProcessor)consumer : ( consumer instanceof FourRpLayouter )
                                                           ? ((FourRpLayouter)consumer).getProcessor() : null;
        // Without a processor nothing can be configured. A processor with no source path is also
        // rejected, because that path becomes the mandatory reportFileName attribute.
        if ( processor == null )
        {
            throw new AttributeException( ContentHandlerFactory.class.getName(), "",
                Res.getCodedMessage(37000, "standardpipe", "api.ContentHandlerFactory.createContentHandler", "FourRpProcessor is mandatory" ) );
        }
        else if ( processor.getSourcePath() == null )
        {
            throw new AttributeException( ContentHandlerFactory.class.getName(), "",
                    Res.getCodedMessage(0, "standardpipe", "api.ContentHandlerFactory.createContentHandler", "reportFileName is mandatory" ) );
        }

        // The processor's consumer may be a PageMapper. The label and multi-page mappers are
        // subtypes tested on that same object.
        PageMapper pageMapper = (processor.getConsumer() instanceof PageMapper) ? (PageMapper)processor.getConsumer() : null;
        LabelMapper labelMapper = (pageMapper instanceof LabelMapper) ? (LabelMapper)pageMapper : null;
        MultiPageMapper multiPageMapper = ( pageMapper instanceof MultiPageMapper ) ? (MultiPageMapper)pageMapper : null;
        // The layouter sits one step further down when a page mapper is present, and otherwise it
        // is the processor's own consumer. The cast throws ClassCastException if that object is
        // not a PXMLLayouter.
        PXMLLayouter pxmlLayouter = (PXMLLayouter)( ( pageMapper != null ) ? pageMapper.getConsumer() : processor.getConsumer() );

        if ( pxmlLayouter == null )
        {
            throw new AttributeException( ContentHandlerFactory.class.getName(), "",
                Res.getCodedMessage(37001, "standardpipe", "api.ContentHandlerFactory.createContentHandler", "PXMLLayouter is mandatory" ) );
        }

        // Each check below is a separate instanceof test, so a consumer that implements several of
        // these types fills several variables and adds each matching settings block.
        LayoutedPagesConsumer layoutedPagesConsumer = pxmlLayouter.getConsumer();

        Printer printer = ( layoutedPagesConsumer instanceof Printer ) ? (Printer)layoutedPagesConsumer : null;
        ExcelRenderer excelRenderer = ( layoutedPagesConsumer instanceof ExcelRenderer ) ? (ExcelRenderer)layoutedPagesConsumer : null;
        SVGRenderer svgRenderer = ( layoutedPagesConsumer instanceof SVGRenderer ) ? (SVGRenderer)layoutedPagesConsumer : null;
        ImageRenderer imageRenderer = ( layoutedPagesConsumer instanceof ImageRenderer ) ? (ImageRenderer)layoutedPagesConsumer : null;
        PDFRenderer pdfRenderer = ( layoutedPagesConsumer instanceof PDFRenderer ) ? (PDFRenderer)layoutedPagesConsumer : null;
        HTMLRenderer htmlRenderer = ( layoutedPagesConsumer instanceof HTMLRenderer ) ? (HTMLRenderer)layoutedPagesConsumer : null;
        RTFRenderer rtfRenderer = ( layoutedPagesConsumer instanceof RTFRenderer ) ? (RTFRenderer)layoutedPagesConsumer : null;
        StreamingViewer viewer =  ( layoutedPagesConsumer instanceof StreamingViewer ) ? (StreamingViewer)layoutedPagesConsumer : null;

        // A format handler exists only when the consumer is a FormatProducer. The file viewer and
        // the writer are both taken from it, so both stay null for other consumers.
        FormatHandler handler =  ( layoutedPagesConsumer instanceof FormatProducer )
                             ?  ((FormatProducer)layoutedPagesConsumer).getHandler() : null;

        FileViewer fileViewer =  ( handler instanceof FileViewer ) ? (FileViewer)handler : null;
        FormatWriter writer = ( handler instanceof FormatWriter ) ? (FormatWriter)handler : null;

        // The loader of a new StyleSheetPipe heads the chain. Every processing instruction below
        // reaches it before the caller sends any document events.
        ContentHandler handlerChain = new StyleSheetPipe(null, null, null).getLoader();

        // The null check comes before the comparison so that a missing debug level is not unboxed.
        // Any level above zero adds a tee pretty-printer that writes a copy to jdebug.xml.
        if ( processor.getDebugLevel() != null && processor.getDebugLevel() > 0 )
        {
            AttributesImpl atts = new AttributesImpl();
            AttributeHelper.addAttribute( atts, "tee", "true" );
            AttributeHelper.addAttribute( atts, "writeToFile", "jdebug.xml" );
            handlerChain.processingInstruction("PrettyPrinterStyleSheet",
                PipeConfiguratorStyleSheet.toAttributeString( atts ) );
        }

        // For a remote connection the pretty-printer does not tee and sends its output to the
        // connection's host and port.
        if ( connection != null )
        {
            AttributesImpl atts = new AttributesImpl();
            PipeConfiguratorStyleSheet.addAttribute( atts, "tee", "false" );
            PipeConfiguratorStyleSheet.addAttribute( atts, "writeToHost", connection.getHost() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "writeToPort", connection.getPort() );
            handlerChain.processingInstruction("PrettyPrinterStyleSheet",
                PipeConfiguratorStyleSheet.toAttributeString( atts ) );
        }

        // One attribute set collects every setting for the single PipeConfiguratorStyleSheet
        // instruction sent at the end.
        AttributesImpl atts = new AttributesImpl();


        PipeConfiguratorStyleSheet.addAttribute( atts, "reportFileName", processor.getSourcePath() );
        PipeConfiguratorStyleSheet.addAttribute( atts, "pageWidth", pxmlLayouter.getPageWidth() );
        PipeConfiguratorStyleSheet.addAttribute( atts, "pageLength", pxmlLayouter.getPageLength() );
        PipeConfiguratorStyleSheet.addAttribute( atts, "leftMargin", pxmlLayouter.getLeftMargin() );
        PipeConfiguratorStyleSheet.addAttribute( atts, "topMargin", pxmlLayouter.getTopMargin() );
        PipeConfiguratorStyleSheet.addAttribute( atts, "rightMargin", pxmlLayouter.getRightMargin() );
        PipeConfiguratorStyleSheet.addAttribute( atts, "bottomMargin", pxmlLayouter.getBottomMargin() );

        PipeConfiguratorStyleSheet.addAttribute( atts, "markOverfullBoxesInDocument", pxmlLayouter.getAutoFit() );

        // Preview is true when either a streaming viewer or a file viewer from the format handler
        // is present.
        PipeConfiguratorStyleSheet.addAttribute( atts, "preview", Boolean.valueOf( viewer != null || fileViewer != null ) );

        // The output file name is set only when a FormatWriter is present, and falls back to
        // "report" when the writer has no name.
        if ( writer != null )
        {
            PipeConfiguratorStyleSheet.addAttribute( atts, "outputFileName",
                ( (writer.getFileName()!=null) ? writer.getFileName() : "report") );
        }
        // The device name depends only on the consumer's type; see getOutputDeviceName.
        PipeConfiguratorStyleSheet.addAttribute( atts, "outputDevice", getOutputDeviceName(layoutedPagesConsumer) );

        PipeConfiguratorStyleSheet.addAttribute( atts, "title", pxmlLayouter.getHeader() );
        PipeConfiguratorStyleSheet.addAttribute( atts, "author", pxmlLayouter.getFooter() );
        PipeConfiguratorStyleSheet.addAttribute( atts, "creator", pxmlLayouter.getWatermark() );
        PipeConfiguratorStyleSheet.addAttribute( atts, "subject", pxmlLayouter.getTitle() );
        PipeConfiguratorStyleSheet.addAttribute( atts, "keywords", pxmlLayouter.getSubject() );


        // These SVG keys are also written by the streaming viewer block below, with values taken
        // from viewer getters.
        if ( svgRenderer != null )
        {
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGFromPage", svgRenderer.getFromPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGToPage", svgRenderer.getToPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGEmbedFonts", svgRenderer.getGrayscale() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGCharsetToEmbed", svgRenderer.getTitle() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGPreviewType", "Preview" );
        }
        // A streaming viewer adds preview and print settings under SVG-prefixed keys. Its
        // port-sharing and client settings follow further down.
        if ( viewer != null )
        {
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGFromPage", viewer.getFromPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGToPage", viewer.getToPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGEmbedFonts", viewer.getAutoRotate() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGCharsetToEmbed", viewer.getOutputFile() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGPreviewType", viewer.getMode() );

            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGPrinterName", viewer.getHost() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGPaperSource", viewer.getPath() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGPrintFromPage", viewer.getViewFromPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGPrintToPage", viewer.getViewToPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGSheetCollate", viewer.getCollate() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGCopies", viewer.getCopies() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGOrientationRequested", viewer.getOrientation() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "SVGCompressOutput", viewer.getShowToolbar() );
        }

        if ( pdfRenderer != null )
        {
            PipeConfiguratorStyleSheet.addAttribute( atts, "PDFFontDirectory", pdfRenderer.getFileName() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "PDFFromPage", pdfRenderer.getFromPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "PDFToPage", pdfRenderer.getToPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "PDFEncodeImagesAsJPEG", pdfRenderer.getCompression() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "PDFJpegQuality", pdfRenderer.getJpegQuality() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "PDFImagesResolution", pdfRenderer.getMaximumImageResolution() );
        }

        if ( rtfRenderer != null )
        {
            PipeConfiguratorStyleSheet.addAttribute( atts, "RTFFromPage", rtfRenderer.getFromPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "RTFToPage", rtfRenderer.getToPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "RTFImagesResolution", rtfRenderer.getMaximumImageResolution() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "RTFImagesFormat", rtfRenderer.getImageFormat() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "RTFMemoryThreshold", rtfRenderer.getMemoryThreshold() );
        }
        if ( excelRenderer != null )
        {
            PipeConfiguratorStyleSheet.addAttribute( atts, "XLSFromPage", excelRenderer.getFromPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "XLSToPage", excelRenderer.getToPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "XLSRemoveWhitespace", excelRenderer.getFlag1() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "XLSIgnoreRowAlignment", excelRenderer.getFlag2() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "XLSIgnoreColumnAlignment", excelRenderer.getFlag3() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "XLSRemoveBackgroundImages", excelRenderer.getFlag4() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "XLSMergePages", excelRenderer.getFlag5() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "XLSMergeCells", excelRenderer.getFlag6() );
        }
        if ( htmlRenderer != null )
        {
            PipeConfiguratorStyleSheet.addAttribute( atts, "HTMLFromPage", htmlRenderer.getFromPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "HTMLToPage", htmlRenderer.getToPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "HTMLEmbedImages", htmlRenderer.getFlag1() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "HTMLImageGenerationDirectory", htmlRenderer.getStringOption1() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "HTMLImageURLPrefix", htmlRenderer.getStringOption2() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "HTMLRemoveWhitespace", htmlRenderer.getFlag2() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "HTMLIgnoreRowAlignment", htmlRenderer.getFlag3() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "HTMLIgnoreColumnAlignment", htmlRenderer.getFlag4() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "HTMLRemoveBackgroundImages", htmlRenderer.getFlag5() );
        }
        if ( imageRenderer != null )
        {
            PipeConfiguratorStyleSheet.addAttribute( atts, "imageAntialiasFonts", imageRenderer.getFlag1() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "imageAntialiasShapes", imageRenderer.getFlag2() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "imageMonochrome", imageRenderer.getFlag3() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "imageFromPage", imageRenderer.getFromPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "imageToPage", imageRenderer.getToPage() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "imageFileType", imageRenderer.getFormat() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "imageFilePath", imageRenderer.getStringOption1() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "imageFileNamePrefix", imageRenderer.getStringOption2() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "imageResolution", imageRenderer.getResolution() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "fileNamePrefix", imageRenderer.getStringOption2() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "imageShrinkImagesToPageContent", imageRenderer.getFlag4() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "imageUsePageNamesAsFileNames", imageRenderer.getFlag5() );
        }
        // The printer name is added first. Then every attribute returned by printer.toArray() is
        // added under a key built from its class name.
        if ( printer != null )
        {
            PipeConfiguratorStyleSheet.addAttribute( atts, "printerName", printer.getPrinterName() );

            // each print attribute is passed on as "printer" + its simple class name
            for ( Attribute currentAttribute : printer.toArray() )
            {
                // The simple name is whatever follows the last dot; for example
                // javax.print.attribute.standard.Copies gives the key "printerCopies".
                String currentAttributeClassName = currentAttribute.getClass().getName();
                String currentAttributeSimpleName = currentAttributeClassName.substring(
                                        currentAttributeClassName.lastIndexOf('.') + 1 );
                String currentAttributeName = "printer" + currentAttributeSimpleName;

                String currentAttributeValue;
                // A resolution is written as cross-feed and feed DPI plus a unit tag, so 600 by
                // 300 dpi gives "600,300,dpi". Every other attribute uses its toString.
                if ( currentAttribute instanceof PrinterResolution )
                {
                    PrinterResolution currentPrinterResolution = ( PrinterResolution ) currentAttribute;
                    currentAttributeValue = currentPrinterResolution.getCrossFeedResolution( PrinterResolution.DPI ) + "," +
                            currentPrinterResolution.getFeedResolution( PrinterResolution.DPI ) + "," + "dpi";
                }
                else
                {
                    currentAttributeValue = currentAttribute.toString();
                }

                PipeConfiguratorStyleSheet.addAttribute( atts, currentAttributeName, currentAttributeValue );
            }
        }

        // Paper margins come from the page mapper, which is separate from the layouter margins
        // added above.
        if ( pageMapper != null )
        {
            PipeConfiguratorStyleSheet.addAttribute( atts, "paperTopMargin", pageMapper.getTopMargin() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "paperBottomMargin", pageMapper.getBottomMargin() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "paperLeftMargin", pageMapper.getLeftMargin() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "paperRightMargin", pageMapper.getRightMargin() );
        }
        // The multi-page and label blocks each set logicalPageMapping. Their other keys depend on
        // the mapper subtype found earlier.
        if ( multiPageMapper != null )
        {
            PipeConfiguratorStyleSheet.addAttribute( atts, "ISOPageExponent", multiPageMapper.getPageExponent() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "ISOIsoNumber", multiPageMapper.getIsoNumber() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "ISOPortrait", multiPageMapper.getFlag1() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "logicalPageMapping", "multipage" );
        }
        if ( labelMapper != null )
        {
            PipeConfiguratorStyleSheet.addAttribute( atts, "labelPaperWidth", labelMapper.getPaperWidth() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "labelPaperHeight", labelMapper.getPaperHeight() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "labelWidth", labelMapper.getWidth() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "labelHeight", labelMapper.getHeight() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "labelLabelsPerRow", labelMapper.getLabelsPerRow() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "labelLabelsPerColumn", labelMapper.getLabelsPerColumn() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "logicalPageMapping", "labels" );
        }
        if ( viewer != null )
        {
            // the port is shared with GDC when no viewer or the GDC viewer is requested
            PipeConfiguratorStyleSheet.addAttribute( atts, "sharePortWithGDC",
                        Boolean.valueOf( viewer.getViewer() == null || viewer.getViewer() == StreamingViewer.Viewer.GDC ) );
        }

        // The localization and input settings below are added for every processor, whatever
        // renderer is in use.
        PipeConfiguratorStyleSheet.addAttribute( atts, "localizationCharset", processor.getOutputName() );
        // Arguments are joined with ':'. No arguments, or a null array, gives a null resource
        // path.
        String resPath = joinParts(processor.getArguments());
        PipeConfiguratorStyleSheet.addAttribute(atts, "localizationResourcePath", resPath);
        PipeConfiguratorStyleSheet.addAttribute( atts, "localizationNumberFormat", processor.getLanguage() );
        PipeConfiguratorStyleSheet.addAttribute( atts, "processArbitraryXMLInput", "true" );
        PipeConfiguratorStyleSheet.addAttribute( atts, "processLevelDataFileName", processor.getReportName() );
        // The client host comes from the viewer's getDocumentTitle when it is set, and otherwise
        // from getDefaultHost. The port uses the viewer's client port when present. If not, the
        // default is computed with the same GDC test used for sharePortWithGDC, so a null viewer
        // type or GDC selects the GDC base port.
        if ( viewer != null )
        {
            PipeConfiguratorStyleSheet.addAttribute( atts, "clientHost",
                    ( viewer.getDocumentTitle() != null ) ? viewer.getDocumentTitle() : getDefaultHost() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "clientPort",
                    Integer.valueOf( ( viewer.getClientPort() != null ) ? viewer.getClientPort().intValue()
                            : getDefaultPort( ( viewer.getViewer() == null ||
                                    viewer.getViewer() == StreamingViewer.Viewer.GDC ) ) ) );
        }
        // A file viewer always falls back to the GDC port rule, because true is passed to
        // getDefaultPort.
        if ( fileViewer != null )
        {
            PipeConfiguratorStyleSheet.addAttribute( atts, "clientHost",
                    ( fileViewer.getClientHost() != null ) ? fileViewer.getClientHost() : getDefaultHost() );
            PipeConfiguratorStyleSheet.addAttribute( atts, "clientPort",
                    Integer.valueOf( ( fileViewer.getClientPort() != null ) ? fileViewer.getClientPort().intValue() : getDefaultPort( true ) ) );
        }
        // The debug level is passed on here as well, even when it is null or zero.
        PipeConfiguratorStyleSheet.addAttribute( atts, "debugLevel", processor.getDebugLevel() );

        // This instruction is sent last, after the optional pretty-printer instructions, and
        // carries every setting collected above.
        handlerChain.processingInstruction("PipeConfiguratorStyleSheet",
            PipeConfiguratorStyleSheet.toAttributeString( atts ) );

        return handlerChain;
    }
    
    /**
     * Joins the parts with ':' between them and none at either end; for example {"a","b","c"}
     * gives "a:b:c" and {"a"} gives "a". A null or empty array returns null rather than an empty
     * string. A null element is appended as the text "null".
     */
    private static String joinParts(String[] parts){
        if (parts == null || parts.length == 0)
            return null;

        StringBuilder resPathBuilder = new StringBuilder();
        resPathBuilder.append(parts[0]);
        for (int i = 1; i < parts.length; i++){
            resPathBuilder.append(':');
            resPathBuilder.append(parts[i]);
        }
        return resPathBuilder.toString();

    }

    /**
     * GRWSVGSERVER is preferred over FGLSERVER, and "localhost" is returned when neither is set.
     * Everything from the first colon onward is removed, so "srv:3" gives "srv", while ":3" gives
     * an empty host.
     */
    private static String getDefaultHost()
    {
        int colonIdx;
        String fglServer;

        fglServer = Util.getSystemOrEnv( "GRWSVGSERVER" );
        if (fglServer == null)
            fglServer = Util.getSystemOrEnv( "FGLSERVER" );
        if (fglServer == null)
            return "localhost";
        colonIdx = fglServer.indexOf(':');
        if (colonIdx >= 0)
            return fglServer.substring( 0, colonIdx );
        else
            return fglServer;
    }

    /**
     * A GDC request reads only FGLSERVER, on base 6400. Other requests try GRWSVGSERVER and then
     * FGLSERVER, on base 6401. The offset after the colon is added to the base: with FGLSERVER
     * "srv:2" a GDC request gets 6402 and any other request gets 6403. With no value set, the base
     * alone is returned.
     */
    private static int getDefaultPort( boolean isGDCRequest )
    {
        String fglServer;

        if ( isGDCRequest )
        {
            fglServer = Util.getSystemOrEnv( "FGLSERVER" );
            if (fglServer == null)
                return 6400;
            else
                return 6400 + parsePortOffset(fglServer);

        }
        else
        {

            fglServer = Util.getSystemOrEnv( "GRWSVGSERVER" );
            if (fglServer == null)
                fglServer = Util.getSystemOrEnv( "FGLSERVER" );
            if (fglServer == null)
                return 6401;
            else
                return 6401 + parsePortOffset(fglServer);
        }
    }

    /**
     * Parses the text after the first colon as the offset. No colon, or text that is not a number
     * such as "srv:x", gives 0. A negative number such as "srv:-1" is returned as it is and lowers
     * the port.
     */
    private static int parsePortOffset( String fglServer )
    {
        int colonIdx = fglServer.indexOf(':');
        if ( colonIdx  >= 0 )
        {
            try
            {
                return Integer.parseInt(fglServer.substring( colonIdx + 1 ));
            } catch (NumberFormatException x)
            {
                return 0;
            }
        } else
        {
            return 0;
        }
    }

    /**
     * Types are tested in a fixed order, so the first match decides the name. RTF and Excel
     * renderers return their OutputFormat's toString when one is set, and otherwise the fixed
     * "RTF" or "XLS". A streaming viewer reports "SVG", like the SVG renderer.
     */
    private static String getOutputDeviceName( LayoutedPagesConsumer consumer )
    {
        if (consumer instanceof HTMLRenderer)
            return "HTML";
        if (consumer instanceof ImageRenderer)
            return "Image";
        if (consumer instanceof PDFRenderer)
            return "PDF";
        if (consumer instanceof Printer)
            return "Printer";
        if (consumer instanceof PostscriptRenderer)
            return "Postscript";
        if (consumer instanceof RTFRenderer) {
            RTFRenderer.OutputFormat outputFormat = ((RTFRenderer)consumer).getOutputFormat();
            if (outputFormat != null)
                return outputFormat.toString();
            return "RTF";
        }
        if (consumer instanceof SVGRenderer)
            return "SVG";
        if (consumer instanceof StreamingViewer)
            return "SVG";
        if (consumer instanceof ExcelRenderer) {
            ExcelRenderer.OutputFormat outputFormat = ((ExcelRenderer)consumer).getOutputFormat();
            if (outputFormat != null)
                return outputFormat.toString();
            else
                return "XLS";
        }
        // A consumer of none of these types fails here when assertions are enabled. Otherwise an
        // empty device name is returned and added to the attributes.
        assert(false);
        return "";
    }

    /**
     * Builds a new parser on each call and attaches the configured handler before parsing, so the
     * pipe receives its processing instructions before the first element. Errors from handler
     * setup, such as a missing processor, surface as SAXException before any input is read.
     */
    static void parseXmlInput( DataConsumer consumer, String xmlFileName )
    throws IOException, ParserConfigurationException, SAXException
    {
        SAXParserFactory factory;
        SAXParser parser;
        XMLReader reader;

        factory = SAXParserFactory.newInstance();
        parser = factory.newSAXParser();
        reader = parser.getXMLReader();
        // Namespace processing and string interning are switched on, and external general and
        // parameter entities are switched off, so their content is not resolved. A parser that
        // does not recognise a feature throws a SAXException subtype here.
        reader.setFeature( "http://xml.org/sax/features/string-interning", Boolean.TRUE );
        reader.setFeature( "http://xml.org/sax/features/namespaces", Boolean.TRUE );
        reader.setFeature( "http://xml.org/sax/features/external-general-entities", Boolean.FALSE );
        reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE );

        reader.setContentHandler( ContentHandlerFactory.createContentHandler( consumer ) );

        // XMLReader.parse(String) treats the argument as a system identifier, so the file name is
        // resolved as a URI.
        reader.parse( xmlFileName );
    }

    /* package */ static void marshalObject(DataConsumer consumer, Object obj)
    throws JAXBException, SAXException {
        // A new JAXB context is created for the object's runtime class on each call. The object is
        // then marshalled as SAX events straight into a freshly configured handler, so no XML text
        // is produced in between. A null object throws NullPointerException at getClass.
        JAXBContext jc = JAXBContext.newInstance(obj.getClass());
        Marshaller m = jc.createMarshaller();
        ContentHandler handler = ContentHandlerFactory.createContentHandler(consumer);
        m.marshal(obj, handler);
    }

    private static final long serialVersionUID = 1L;
}
