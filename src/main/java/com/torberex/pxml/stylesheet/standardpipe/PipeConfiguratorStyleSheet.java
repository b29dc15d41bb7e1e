/*
 * Builds the processing chain for one report run from settings that come from three layers, where
 * each later layer wins: field defaults, then an optional report design XML file, then the SAX
 * attributes given to init. init reads reportFileName first, then parses and version-checks the
 * design file and copies its Settings, format and Data values into the fields. It then applies the
 * attribute overrides and finally calls configureReportPipe. That method turns the collected
 * fields into an ordered series of processing instructions, each naming a stage and carrying its
 * settings as an XML attribute string. All state lives in the instance fields, so
 * configureReportPipe only sees a complete configuration when init has already merged every layer.
 */
package com.torberex.pxml.stylesheet.standardpipe;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.stylesheet.StyleSheet;
import com.torberex.pxml.util.Util;
import com.torberex.pxml.util.domutil.Domutil;
import com.torberex.pxml.util.domutil.selection.ChildSelector;
import com.torberex.pxml.util.domutil.selection.LocalNameConstraint;
import com.torberex.pxml.util.domutil.selection.NodeConstraint;
import com.torberex.pxml.util.domutil.selection.TypeConstraint;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A single mutable settings holder that is filled once by init. Reference-typed fields (Boolean,
 * Integer, Float, String) use null for "not set", and the add* helpers leave null values out of
 * the emitted attribute strings, so an unset option never reaches a stage. Fields that start with
 * a value other than null always send that value unless a later layer replaces it.
 */
public class PipeConfiguratorStyleSheet extends StyleSheet {

	public static final String COPYRIGHT =
			"(c) Copyright Example Software Company";

	/**
	 * Used only for the two warnings raised when a multipage ISO layout is requested for a page
	 * size whose width cannot be read as an ISO size.
	 */
	static Logger logger = Logger.getLogger(PipeConfiguratorStyleSheet.class);

	/**
	 * Accepted range for the design file's root "version" attribute. Both bounds are inclusive:
	 * 3.010 and 5.000 pass, while 3.009 and 5.001 are rejected by init.
	 */
	private static double minFormatVersion = 3.010;
	private static double maxFormatVersion = 5.000;
	
	/**
	 * Holds the name as given in the attributes until init replaces it with the resolved path.
	 * Null means no design file, and then every stage that needs one is left out.
	 */
	String reportFileName = null;
	String reportName = null;	
	/**
	 * File URL form of the resolved design path. A non-null value makes configureReportPipe emit
	 * the input conversion, ScopeExtender and RTL stages, and it is also used as their systemId.
	 */
	String reportUrl = null;
	/**
	 * Page size and margins are kept as unparsed strings and passed through as given. The width
	 * string is also scanned by parseIsoPageExponent and containsWidth, so the default "a4width"
	 * gives ISO number 4 with portrait set to true in multipage mode.
	 */
	String pageWidth = "a4width";
	String pageLength = "a4length";
	String leftMargin = "0.5cm";
	String topMargin = "0.5cm";
	String rightMargin = "0.5cm";
	String bottomMargin = "0.5cm";
	/**
	 * Set to true by init whenever debugLevel is positive. That step runs after the attributes are
	 * applied, so debugging overrides an explicit false.
	 */
	Boolean markOverfullBoxesInDocument = false;
	Integer pageSwappingThreshold = null;
	Boolean preview = true;
	/**
	 * Base name for file output. A missing extension is appended by ensureSuffix. Writers that go
	 * through addOutputStyleSheet ignore this name in preview mode and use a generated temporary
	 * name.
	 */
	String outputFileName = "report";
	/**
	 * Chooses the writer branch at the end of configureReportPipe by exact, case-sensitive match
	 * against SVG, Image, PDF, XLS, XLSX, HTML, RTF, OORTF, Postscript and Printer. Any other
	 * value emits no writer stage. The design file's RWDefaultFormat can set it, and the
	 * attributes can then replace that.
	 */
	String outputDevice = "SVG";
	String title = null;
	String author = null;
	String creator = null;
	String subject = null;
	String keywords = null;
	Boolean svgAntialiasFonts = true;
	Boolean svgAntialiasShapes = true;
	Boolean svgEmbedFonts = true;
	String svgCharsetToEmbed = null;
	String svgPreviewType = null;
	String svgPrinterName = null;
	String svgPaperSource = null;
	Integer svgFromPage = null;
	Integer svgToPage = null;
	Integer svgPrintFromPage = null;
	Integer svgPrintToPage = null;
	String svgSheetCollate = null;
	Integer svgCopies = null;
	Boolean svgCompressOutput = false;
	String svgOrientationRequested = null;
	String pdfFontDirectory = null;
	Boolean pdfAntialiasFonts = true;
	Boolean pdfAntialiasShapes = true;
	Boolean pdfMonochrome = false;
	Integer pdfFromPage = null;
	Integer pdfToPage = null;
	Boolean pdfEncodeImagesAsJPEG = false;
	/**
	 * Passed through formatJpegQuality, which clamps it to the 0 to 1 range before it is emitted.
	 */
	Float pdfJpegQuality = 1f;
	Integer pdfImagesResolution = null;
	Boolean pdfPreferUnicodeEncoding = null;
	Integer rtfFromPage = null;
	Integer rtfToPage = null;
	Integer rtfImagesResolution = null;
	String rtfImagesFormat = null;
	Integer rtfMemoryThreshold = null;
	Integer xlsFromPage = null;
	Integer xlsToPage = null;
	Boolean xlsRemoveWhitespace = null;
	Boolean xlsIgnoreRowAlignment = null;
	Boolean xlsIgnoreColumnAlignment = null;
	Boolean xlsRemoveBackgroundImages = null;
	Boolean xlsMergePages = null;
	Boolean xlsMergeCells = null;
	Integer htmlFromPage = null;
	Integer htmlToPage = null;
	Boolean htmlEmbedImages = null;
	String htmlImageGenerationDirectory = null;
	String htmlImageUrlPrefix = null;
	Boolean htmlRemoveWhitespace = null;
	Boolean htmlIgnoreRowAlignment = null;
	Boolean htmlIgnoreColumnAlignment = null;
	Boolean htmlRemoveBackgroundImages = null;
	Boolean imageAntialiasFonts = true;
	Boolean imageAntialiasShapes = true;
	Boolean imageMonochrome = false;
	Integer imageFromPage = null;
	Integer imageToPage = null;
	String imageFileType = "jpg";
	String imageFileNamePrefix = "image";
	String imageFilePath = null;
	Integer imageResolution = 96;
	Boolean imageUsePageNamesAsFileNames = null;
	Boolean imageShrinkImagesToPageContent = null;
	Boolean printerFidelity = null;
	String printerName = null;
	String printerChromaticity = null;
	String printerMediaSizeName = null;
	String printerMediaTray = null;
	String printerMediaName = null;
	String printerJobSheets = null;
	String printerOrientationRequested = null;
	String printerPrintQuality = null;
	String printerSheetCollate = null;
	Integer printerCopies = null;
	String printerSides = null;
	String printerJobMediaSheets = null;
	String printerJobImpressions = null;
	String printerJobName = null;
	Integer printerJobPriority = null;
	Integer printerNumberUp = null;
	String printerPageRanges = null;
	String printerResolution = null;
	String printerRequestingUserName = null;
	String printerDestination = null;
	String printerWriteToFile = null;
	String paperTopMargin = null;
	String paperBottomMargin = null;
	String paperLeftMargin = null;
	String paperRightMargin = null;
	/**
	 * In multipage mode, when isoIsoNumber is null, configureReportPipe fills isoIsoNumber and
	 * isoPortrait from pageWidth. This replaces any isoPortrait given in the attributes.
	 */
	Integer isoPageExponent = null;
	Integer isoIsoNumber = null;
	Boolean isoPortrait = null;
	String compatReportName = null;
	String compatReportCategory = null;
	String compatFontName = null;
	Boolean compatFidelity = false;
	Integer compatPageWidthInCharacters = null;
	String compatSystemId = null;
	Boolean compatOutputCompleteLines = null;
	Boolean compatIgnoreTopMargin = null;
	Boolean compatIgnoreLeftMargin = null;
	/**
	 * The paper size and the labels-per-row and labels-per-column values are required when
	 * logicalPageMapping is "labels". labelWidth and labelHeight may stay null and then fall back
	 * to pageWidth and pageLength.
	 */
	String labelPaperWidth = null;
	String labelPaperHeight = null;
	String labelWidth = null;
	String labelHeight = null;
	Integer labelLabelsPerRow = null;
	Integer labelLabelsPerColumn = null;
	/**
	 * "multipage" (with a positive isoPageExponent) and "labels" select special layout stages. Any
	 * other value, including null, gives the plain PxmlLayouter stage.
	 */
	String logicalPageMapping = null;
	/**
	 * When true, the SVG preview stage gets writeMagic="true". It is unboxed directly in
	 * configureReportPipe.
	 */
	Boolean sharePortWithGdc = true;
	Boolean doCallbackLocalization = null;
	String localizationCharset = null;
	String localizationResourcePath = null;
	String localizationNumberFormat = null;
	String localizationDateFormat = null;
	/**
	 * When true, input is taken through AnyXMLToRTLInputStyleSheet, and the lowercase-variable and
	 * auto-create flags are not added to the later stages.
	 */
	Boolean processArbitraryXmlInput = false;
	String distributedHost = null;
	Integer distributedPort = null;
	/**
	 * When set, the first stage emitted is a tee that copies the incoming data into this file,
	 * trimmed of surrounding spaces, before any transformation.
	 */
	String processLevelDataFileName = null;
	/**
	 * Used only when there is no design file. "FLAT LIST" picks autoformatSystemId or its
	 * placeholder as the systemId, and any other value picks the compatSystemId path.
	 */
	String autoformatType = "COMPATIBILITY";
	String autoformatFontName = null;
	Integer autoformatFontSize = null;
	Boolean autoformatFidelity = null;
	String autoformatReportTitle = null;
	String autoformatFieldNamePatterns = null;
	String autoformatSystemId = null;
	String executableName = null;
	/**
	 * These values are not interpreted here. addOutputStyleSheet passes them unchanged to the
	 * ExecStyleSheet stage as _FGL_PPID, _FGL_WPPID, _FGLFEID and _FGLFEID2, and drops any that
	 * are null.
	 */
	String fglppid = null;
	String fglfeid = null;
	String fglfeid2 = null;
	/**
	 * Target of the streamed SVG preview. Also combined into the FGLSERVER value passed when a
	 * viewer is launched.
	 */
	String clientHost = null;
	Integer clientPort = null;
	/**
	 * A positive value inserts numbered trace tees (jdebug0.xml, jdebug1.xml, ...) between stages
	 * and turns on overfull-box marking. Null or zero disables both.
	 */
	Integer debugLevel = null;
	
	/**
	 * Does no setup beyond linking to the predecessor. All configuration happens in init.
	 */
	public PipeConfiguratorStyleSheet(StyleSheet predecessor) {
		super(predecessor);
	}

	/**
	 * The order of steps sets precedence. The design file is applied before the attributes so
	 * explicit attributes win, and debug forcing runs after both. A ParserConfigurationException
	 * or IOException while loading the design file becomes an AttributeException. Parse errors
	 * from db.parse are SAXExceptions and propagate unchanged, because init declares that type.
	 */
	@Override
	public void init(Attributes atts) throws SAXException {

		// Read on its own ahead of the other attributes, because it decides whether a design file
		// is loaded at all.
		reportFileName = AttributeHelper.getString (atts, "reportFileName", reportFileName);

		if (reportFileName != null) {
			// The path is resolved before it is turned into a URL, so the parser and every later
			// stage that receives styleURL or systemId point at the same file.
			reportFileName = resolvePath (reportFileName);
			reportUrl = toFileUrl (reportFileName);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness gives DOM nodes their local names. The Settings, FormatList and
			// Data lookups in applyReportSettings select elements by local name.
			dbf.setNamespaceAware(true);
			DocumentBuilder db;
			Document d;
			try {
				db = dbf.newDocumentBuilder();
				d = db.parse (reportUrl);
			} catch (ParserConfigurationException e) {
				throw new AttributeException (getClass().getName(), "", Res.getMessage(33800, "stylesheet",
								"standardpipe.PipeConfiguratorStyleSheet.init",
								"Cannot open file"), e);
			} catch (IOException e) {
				throw new AttributeException (getClass().getName(), "", Res.getMessage(33801, "stylesheet",
								"standardpipe.PipeConfiguratorStyleSheet.init", 
								"Cannot open file"), e);
			}
			// A missing version attribute defaults to "0" and is then rejected as too old. A
			// non-numeric value makes Double.parseDouble throw NumberFormatException, which is not
			// caught here.
			double version = Double.parseDouble (Domutil.getStringAttribute (d.getDocumentElement(), "version", "0"));
			if (version < minFormatVersion) {
				throw new AttributeException (getClass().getName(), "",
								Res.getMessage(33802, "stylesheet",
									"standardpipe.PipeConfiguratorStyleSheet.init",
									" Old file format. Use last version of Genero Report Designer to update the file "));
			}
			
			if (version > maxFormatVersion) {
				throw new AttributeException (getClass().getName(), "",
								Res.getMessage(33803, "stylesheet",
									"standardpipe.PipeConfiguratorStyleSheet.init",
									" File format :" +version +" not supported. This executable supports :" +maxFormatVersion));
			}
			// Runs only after both version checks pass, so settings from an unsupported format
			// never reach the fields.
			applyReportSettings (d);
		}

		// Each getter receives the field's current value as its fallback. An absent attribute
		// therefore keeps the value from the design file or the default.
		applyAttributes(atts);

		// Placed after applyAttributes on purpose, so a positive debugLevel from the attributes
		// overrides markOverfullBoxesInDocument="false".
		if (debugLevel != null && debugLevel > 0) {
			markOverfullBoxesInDocument = true;
		}

		// Needs every field to be final, which is why it is the last step of init.
		configureReportPipe();
	}

	/**
	 * An absolute path is returned unchanged. A relative one is tried against the canonical
	 * working directory, then each entry of the FGLRESOURCEPATH setting, then each entry of
	 * DBPATH, and the first candidate that exists wins. Example on Unix with working directory /w
	 * and FGLRESOURCEPATH "/a:/b": "r.xml" is tried as /w/r.xml, then /a/r.xml, then /b/r.xml. If
	 * none exists, the original relative path is returned.
	 */
	private String resolvePath (String path) {
		File f = new File (path);
		if (f.isAbsolute()) {
			return path;
		}
		String directories;
		try {
			// The canonical path of "." is the first search entry. The user.dir property is used
			// only if canonicalisation fails.
			directories = new File(".").getCanonicalPath();
		} catch (IOException e2) {
			assert (false);
			directories = System.getProperty ("user.dir");
		}
		String fglresourcepath = getStyleSheetPipe().getSetting("FGLRESOURCEPATH");
		if (fglresourcepath != null) {
			directories += File.pathSeparator +fglresourcepath;
		}
		String dbpath = getStyleSheetPipe().getSetting("DBPATH");
		if (dbpath != null) {
			directories += File.pathSeparator +dbpath;
		}
		// StringTokenizer drops empty tokens, so doubled or trailing separators in the joined list
		// add no empty directory.
		StringTokenizer tokens = new StringTokenizer (directories, File.pathSeparator);
		while (tokens.hasMoreTokens()) {
			String dir = tokens.nextToken();
			// Joined with a literal "/", which java.io.File accepts as a separator on every
			// platform.
			String candidate = dir +"/" +path;
			f = new File (candidate);
			if (f.exists()) {
				return candidate;
			}
		}
		return path;
	}

	/**
	 * File.toURI makes a relative path absolute against the working directory and percent-encodes
	 * special characters, so "/tmp/my report.xml" becomes "file:/tmp/my%20report.xml". The
	 * fallback in the catch branch only prefixes "file:" and does no encoding.
	 */
	private static String toFileUrl(String path) {
		try {
			File f = new File (path); 
			URL url = f.toURI().toURL();
			String urlstr = url.toExternalForm();
			return urlstr;
		} catch (Exception e) {
			assert(false);
			return "file:" +path;
		}
	}

	/**
	 * Attribute names mostly match the field names, but many use other capitalisation (SVG...,
	 * PDF..., XLS..., HTML..., ISO..., HTMLImageURLPrefix, sharePortWithGDC,
	 * processArbitraryXMLInput). A mismatch between the two spellings makes the setting silently
	 * keep its previous value. reportFileName is not read here because init has already handled
	 * it.
	 */
	private void applyAttributes(Attributes atts) {
		reportName = AttributeHelper.getString (atts, "reportName", reportName);
		pageWidth = AttributeHelper.getString (atts, "pageWidth", pageWidth);
		pageLength = AttributeHelper.getString (atts, "pageLength", pageLength);
		leftMargin = AttributeHelper.getString (atts, "leftMargin", leftMargin);
		topMargin = AttributeHelper.getString (atts, "topMargin", topMargin);
		rightMargin = AttributeHelper.getString (atts, "rightMargin", rightMargin);
		bottomMargin = AttributeHelper.getString (atts, "bottomMargin", bottomMargin);
		markOverfullBoxesInDocument = AttributeHelper.getBoolean (atts, "markOverfullBoxesInDocument", markOverfullBoxesInDocument);
		pageSwappingThreshold = AttributeHelper.getInteger (atts, "pageSwappingThreshold", pageSwappingThreshold);
		preview = AttributeHelper.getBoolean (atts, "preview", preview);
		outputFileName = AttributeHelper.getString (atts, "outputFileName", outputFileName);
		outputDevice = AttributeHelper.getString (atts, "outputDevice", outputDevice);
		title = AttributeHelper.getString (atts, "title", title);
		author = AttributeHelper.getString (atts, "author", author);
		creator = AttributeHelper.getString (atts, "creator", creator);
		subject = AttributeHelper.getString (atts, "subject", subject);
		keywords = AttributeHelper.getString (atts, "keywords", keywords);
		svgAntialiasFonts = AttributeHelper.getBoolean (atts, "SVGAntialiasFonts", svgAntialiasFonts);
		svgAntialiasShapes = AttributeHelper.getBoolean (atts, "SVGAntialiasShapes", svgAntialiasShapes);
		svgEmbedFonts = AttributeHelper.getBoolean (atts, "SVGEmbedFonts", svgEmbedFonts);
		svgCharsetToEmbed = AttributeHelper.getString (atts, "SVGCharsetToEmbed", svgCharsetToEmbed);
		svgPreviewType = AttributeHelper.getString (atts, "SVGPreviewType", svgPreviewType);
		svgPrinterName = AttributeHelper.getString (atts, "SVGPrinterName", svgPrinterName);
		svgPaperSource = AttributeHelper.getString (atts, "SVGPaperSource", svgPaperSource);
		svgFromPage = AttributeHelper.getInteger (atts, "SVGFromPage", svgFromPage);
		svgToPage = AttributeHelper.getInteger (atts, "SVGToPage", svgToPage);
		svgPrintFromPage = AttributeHelper.getInteger (atts, "SVGPrintFromPage", svgPrintFromPage);
		svgPrintToPage = AttributeHelper.getInteger (atts, "SVGPrintToPage", svgPrintToPage);
		svgSheetCollate = AttributeHelper.getString (atts, "SVGSheetCollate", svgSheetCollate);
		svgCopies = AttributeHelper.getInteger (atts, "SVGCopies", svgCopies);
		svgCompressOutput = AttributeHelper.getBoolean (atts, "SVGCompressOutput", svgCompressOutput);
		svgOrientationRequested = AttributeHelper.getString (atts, "SVGOrientationRequested", svgOrientationRequested);
		pdfFontDirectory = AttributeHelper.getString (atts, "PDFFontDirectory", pdfFontDirectory);
		pdfAntialiasFonts = AttributeHelper.getBoolean (atts, "PDFAntialiasFonts", pdfAntialiasFonts);
		pdfAntialiasShapes = AttributeHelper.getBoolean (atts, "PDFAntialiasShapes", pdfAntialiasShapes);
		pdfMonochrome = AttributeHelper.getBoolean (atts, "PDFMonochrome", pdfMonochrome);
		pdfFromPage = AttributeHelper.getInteger (atts, "PDFFromPage", pdfFromPage);
		pdfToPage = AttributeHelper.getInteger (atts, "PDFToPage", pdfToPage);
		pdfEncodeImagesAsJPEG = AttributeHelper.getBoolean (atts, "PDFEncodeImagesAsJPEG", pdfEncodeImagesAsJPEG);
		pdfJpegQuality = AttributeHelper.getFloat (atts, "PDFJpegQuality", pdfJpegQuality);
		pdfImagesResolution = AttributeHelper.getInteger (atts, "PDFImagesResolution", pdfImagesResolution);
		pdfPreferUnicodeEncoding = AttributeHelper.getBoolean (atts, "PDFPreferUnicodeEncoding", pdfPreferUnicodeEncoding);
		rtfFromPage = AttributeHelper.getInteger (atts, "RTFFromPage", rtfFromPage);
		rtfToPage = AttributeHelper.getInteger (atts, "RTFToPage", rtfToPage);
		rtfImagesResolution = AttributeHelper.getInteger (atts, "RTFImagesResolution", rtfImagesResolution);
		rtfImagesFormat = AttributeHelper.getString (atts, "RTFImagesFormat", rtfImagesFormat);
		rtfMemoryThreshold = AttributeHelper.getInteger (atts, "RTFMemoryThreshold", rtfMemoryThreshold);
		xlsFromPage = AttributeHelper.getInteger (atts, "XLSFromPage", xlsFromPage);
		xlsToPage = AttributeHelper.getInteger (atts, "XLSToPage", xlsToPage);
		xlsRemoveWhitespace = AttributeHelper.getBoolean (atts, "XLSRemoveWhitespace", xlsRemoveWhitespace);
		xlsIgnoreRowAlignment = AttributeHelper.getBoolean (atts, "XLSIgnoreRowAlignment", xlsIgnoreRowAlignment);
		xlsIgnoreColumnAlignment = AttributeHelper.getBoolean (atts, "XLSIgnoreColumnAlignment", xlsIgnoreColumnAlignment);
		xlsRemoveBackgroundImages = AttributeHelper.getBoolean (atts, "XLSRemoveBackgroundImages", xlsRemoveBackgroundImages);
		xlsMergePages = AttributeHelper.getBoolean (atts, "XLSMergePages", xlsMergePages);
		xlsMergeCells = AttributeHelper.getBoolean (atts, "XLSMergeCells", xlsMergeCells);
		htmlFromPage = AttributeHelper.getInteger (atts, "HTMLFromPage", htmlFromPage);
		htmlToPage = AttributeHelper.getInteger (atts, "HTMLToPage", htmlToPage);;
		htmlEmbedImages = AttributeHelper.getBoolean (atts, "HTMLEmbedImages", htmlEmbedImages);;
		htmlImageGenerationDirectory = AttributeHelper.getString (atts, "HTMLImageGenerationDirectory", htmlImageGenerationDirectory);
		htmlImageUrlPrefix = AttributeHelper.getString (atts, "HTMLImageURLPrefix", htmlImageUrlPrefix);
		htmlRemoveWhitespace = AttributeHelper.getBoolean (atts, "HTMLRemoveWhitespace", htmlRemoveWhitespace);
		htmlIgnoreRowAlignment = AttributeHelper.getBoolean (atts, "HTMLIgnoreRowAlignment", htmlIgnoreRowAlignment);
		htmlIgnoreColumnAlignment = AttributeHelper.getBoolean (atts, "HTMLIgnoreColumnAlignment", htmlIgnoreColumnAlignment);
		htmlRemoveBackgroundImages = AttributeHelper.getBoolean (atts, "HTMLRemoveBackgroundImages", htmlRemoveBackgroundImages);
		imageAntialiasFonts = AttributeHelper.getBoolean (atts, "imageAntialiasFonts", imageAntialiasFonts);
		imageAntialiasShapes = AttributeHelper.getBoolean (atts, "imageAntialiasShapes", imageAntialiasShapes);
		imageMonochrome = AttributeHelper.getBoolean (atts, "imageMonochrome", imageMonochrome);
		imageFromPage = AttributeHelper.getInteger (atts, "imageFromPage", imageFromPage);
		imageToPage = AttributeHelper.getInteger (atts, "imageToPage", imageToPage);
		imageFileType = AttributeHelper.getString (atts, "imageFileType", imageFileType);
		imageFileNamePrefix = AttributeHelper.getString (atts, "imageFileNamePrefix", imageFileNamePrefix);
		imageFilePath = AttributeHelper.getString (atts, "imageFilePath", imageFilePath);
		imageResolution = AttributeHelper.getInteger (atts, "imageResolution", imageResolution);
		imageUsePageNamesAsFileNames = AttributeHelper.getBoolean (atts, "imageUsePageNamesAsFileNames", imageUsePageNamesAsFileNames);
		imageShrinkImagesToPageContent = AttributeHelper.getBoolean (atts, "imageShrinkImagesToPageContent", imageShrinkImagesToPageContent);
		printerFidelity = AttributeHelper.getBoolean (atts, "printerFidelity", printerFidelity);
		printerName = AttributeHelper.getString (atts, "printerName" ,printerName);
		printerChromaticity = AttributeHelper.getString (atts, "printerChromaticity" ,printerChromaticity);
		printerMediaSizeName = AttributeHelper.getString (atts, "printerMediaSizeName" ,printerMediaSizeName);
		printerMediaTray = AttributeHelper.getString (atts, "printerMediaTray" ,printerMediaTray);
		printerMediaName = AttributeHelper.getString (atts, "printerMediaName" ,printerMediaName);
		printerJobSheets = AttributeHelper.getString (atts, "printerJobSheets" ,printerJobSheets);
		printerOrientationRequested = AttributeHelper.getString (atts, "printerOrientationRequested" ,printerOrientationRequested);
		printerPrintQuality = AttributeHelper.getString (atts, "printerPrintQuality" ,printerPrintQuality);
		printerSheetCollate = AttributeHelper.getString (atts, "printerSheetCollate" ,printerSheetCollate);
		printerCopies = AttributeHelper.getInteger (atts, "printerCopies" ,printerCopies);
		printerSides = AttributeHelper.getString (atts, "printerSides" ,printerSides);
		printerJobMediaSheets = AttributeHelper.getString (atts, "printerJobMediaSheets" ,printerJobMediaSheets);
		printerJobImpressions = AttributeHelper.getString (atts, "printerJobImpressions" ,printerJobImpressions);
		printerJobName = AttributeHelper.getString (atts, "printerJobName" ,printerJobName);
		printerJobPriority = AttributeHelper.getInteger (atts, "printerJobPriority" ,printerJobPriority);
		printerNumberUp = AttributeHelper.getInteger (atts, "printerNumberUp" ,printerNumberUp);
		printerPageRanges = AttributeHelper.getString (atts, "printerPageRanges" ,printerPageRanges);
		printerResolution = AttributeHelper.getString (atts, "printerResolution" ,printerResolution);
		printerRequestingUserName = AttributeHelper.getString (atts, "printerRequestingUserName" ,printerRequestingUserName);
		printerDestination = AttributeHelper.getString (atts, "printerDestination" ,printerDestination);
		printerWriteToFile = AttributeHelper.getString (atts, "printerWriteToFile" ,printerWriteToFile);
		paperTopMargin = AttributeHelper.getString (atts, "paperTopMargin" ,paperTopMargin);
		paperBottomMargin = AttributeHelper.getString (atts, "paperBottomMargin" ,paperBottomMargin);
		paperLeftMargin = AttributeHelper.getString (atts, "paperLeftMargin" ,paperLeftMargin);
		paperRightMargin = AttributeHelper.getString (atts, "paperRightMargin" ,paperRightMargin);
		isoPageExponent = AttributeHelper.getInteger (atts, "ISOPageExponent", isoPageExponent);
		isoIsoNumber = AttributeHelper.getInteger (atts, "ISOIsoNumber", isoIsoNumber);
		isoPortrait = AttributeHelper.getBoolean (atts, "ISOPortrait", isoPortrait);
		compatReportName = AttributeHelper.getString (atts, "compatReportName" ,compatReportName);
		compatReportCategory = AttributeHelper.getString (atts, "compatReportCategory" ,compatReportCategory);
		compatFontName = AttributeHelper.getString (atts, "compatFontName" ,compatFontName);
		compatFidelity = AttributeHelper.getBoolean (atts, "compatFidelity" ,compatFidelity);
		compatPageWidthInCharacters = AttributeHelper.getInteger (atts, "compatPageWidthInCharacters", compatPageWidthInCharacters);
		compatSystemId = AttributeHelper.getString (atts, "compatSystemId", compatSystemId);
		compatOutputCompleteLines = AttributeHelper.getBoolean (atts, "compatOutputCompleteLines", compatOutputCompleteLines);
		compatIgnoreTopMargin = AttributeHelper.getBoolean (atts, "compatIgnoreTopMargin", compatIgnoreTopMargin);
		compatIgnoreLeftMargin = AttributeHelper.getBoolean (atts, "compatIgnoreLeftMargin", compatIgnoreLeftMargin);
		labelPaperWidth = AttributeHelper.getString (atts, "labelPaperWidth", labelPaperWidth);
		labelPaperHeight = AttributeHelper.getString (atts, "labelPaperHeight", labelPaperHeight);
		labelWidth = AttributeHelper.getString (atts, "labelWidth", labelWidth);
		labelHeight = AttributeHelper.getString (atts, "labelHeight", labelHeight);
		labelLabelsPerRow = AttributeHelper.getInteger (atts, "labelLabelsPerRow", labelLabelsPerRow);
		labelLabelsPerColumn = AttributeHelper.getInteger (atts, "labelLabelsPerColumn", labelLabelsPerColumn);
		logicalPageMapping = AttributeHelper.getString (atts, "logicalPageMapping", logicalPageMapping);
		sharePortWithGdc = AttributeHelper.getBoolean (atts, "sharePortWithGDC", sharePortWithGdc);
		doCallbackLocalization = AttributeHelper.getBoolean (atts, "doCallbackLocalization", doCallbackLocalization);
		localizationCharset = AttributeHelper.getString (atts, "localizationCharset", localizationCharset);
		localizationResourcePath = AttributeHelper.getString (atts, "localizationResourcePath", localizationResourcePath);
		localizationNumberFormat = AttributeHelper.getString (atts, "localizationNumberFormat", localizationNumberFormat);
		localizationDateFormat = AttributeHelper.getString (atts, "localizationDateFormat", localizationDateFormat);
		processArbitraryXmlInput = AttributeHelper.getBoolean (atts, "processArbitraryXMLInput", processArbitraryXmlInput);
		distributedHost = AttributeHelper.getString (atts, "distributedHost", distributedHost);
		distributedPort = AttributeHelper.getInteger (atts, "distributedPort", distributedPort);
		processLevelDataFileName = AttributeHelper.getString (atts, "processLevelDataFileName", processLevelDataFileName);
		autoformatType = AttributeHelper.getString (atts, "autoformatType", autoformatType);
		autoformatFontName = AttributeHelper.getString (atts, "autoformatFontName", autoformatFontName);
		autoformatFontSize = AttributeHelper.getInteger (atts, "autoformatFontSize", autoformatFontSize);
		autoformatFidelity = AttributeHelper.getBoolean (atts, "autoformatFidelity", autoformatFidelity);
		autoformatReportTitle = AttributeHelper.getString (atts, "autoformatReportTitle", autoformatReportTitle);
		autoformatFieldNamePatterns = AttributeHelper.getString (atts, "autoformatFieldNamePatterns", autoformatFieldNamePatterns);
		autoformatSystemId = AttributeHelper.getString (atts, "autoformatSystemId", autoformatSystemId);
		executableName = AttributeHelper.getString (atts, "executableName", executableName);
		fglppid = AttributeHelper.getString (atts, "fglppid", fglppid);
		fglfeid = AttributeHelper.getString (atts, "fglfeid", fglfeid);
		fglfeid2 = AttributeHelper.getString (atts, "fglfeid2", fglfeid2);
		clientHost = AttributeHelper.getString (atts, "clientHost", clientHost);
		clientPort = AttributeHelper.getInteger (atts, "clientPort", clientPort);
		debugLevel = AttributeHelper.getInteger (atts, "debugLevel", debugLevel);
	}

	/**
	 * Emits the stages in chain order: an optional input tee, the design-driven input, scope and
	 * RTL stages, box decoration, a conversion stage, the layout stage, and then the writer stages
	 * for outputDevice. The label checks come first, so a configuration error throws before any
	 * instruction is emitted. The counter n numbers the debug trace files in the order they are
	 * placed.
	 */
	void configureReportPipe() throws SAXException {
		int n = 0;
		AttributesImpl atts = null;
		String labelEffectivePageWidth = null;
		String labelEffectivePageHeight = null;
		// FGLSERVER value: the client host and the display number derived from the client port
		String hostAndPort = clientHost +":" +(((clientPort != null)?(clientPort.intValue()):(6400))-6400);
	
		// Label output needs the paper size and the grid dimensions. The later code unboxes
		// labelLabelsPerRow and labelLabelsPerColumn, and this check makes sure they are set.
		if ("labels".equals(logicalPageMapping) && (labelPaperWidth == null || labelPaperHeight == null
							|| labelLabelsPerRow == null || labelLabelsPerColumn == null)) {
			throw new AttributeException (getClass().getName(), "labelPaperWidth", Res.getMessage(33804, "stylesheet",
											"standardpipe.PipeConfiguratorStyleSheet.configureReportPipeFromSettings",
											"logical page mapping is set to \"labels\" but fgl_report_configureLabelOutput()"
											+" was not called to configure the layout"));
		}

		// The label size can come from labelWidth or fall back to pageWidth. Both null leaves
		// nothing to use as the virtual page width.
		if ("labels".equals(logicalPageMapping) && labelWidth == null && pageWidth == null) {
			throw new AttributeException (getClass().getName(), "labelWidth",
									Res.getMessage( 33805, "stylesheet", 
										"standardpipe.PipeConfiguratorStyleSheet.configureReportPipeFromSettings",
										"cannot determine label width. Value was not set in call to "
										+"fgl_report_configureLabelOutput() and it is not set in the .4rp template."));
		}

		if ("labels".equals(logicalPageMapping) && labelHeight == null && pageLength == null) {
			throw new AttributeException (getClass().getName(), "labelHeight",
									Res.getMessage(33806, "stylesheet", 
										"standardpipe.PipeConfiguratorStyleSheet.configureReportPipeFromSettings",
										"cannot determine label height. Value was not set in call to "
										+"fgl_report_configureLabelOutput() and it is not set in the .4rp template."));
		}

		atts = new AttributesImpl();
				
		// Chooses the systemId. With a design file it is reportUrl. Without one, the FLAT LIST
		// autoformat case uses autoformatSystemId, and every other case uses compatSystemId. Each
		// of these falls back to a fixed placeholder URL when null.
		String systemId = null;
		if (reportUrl != null || "FLAT LIST".equals(autoformatType)) {
			systemId = reportUrl;
		}
		if (reportUrl == null) {
			if ("FLAT LIST".equals(autoformatType)) {
				if (autoformatSystemId == null) {
					// placeholder system id for autoformat reports
					systemId = "file:/tmp/autoformat";
				} else {
					systemId = autoformatSystemId;
				}
			} else { // compatibility report
				if (compatSystemId == null) {
					// placeholder system id for compatibility reports
					systemId = "file:/tmp/compatibility";
				} else {
					systemId = compatSystemId;
				}
			}
		}

		// Emitted before every other stage, so the file captures the incoming data unchanged.
		if (processLevelDataFileName != null) {
			atts.clear();
			AttributeHelper.setAttribute (atts, "tee", "true");
			AttributeHelper.setAttribute (atts, "writeToFile", processLevelDataFileName.trim());
			processingInstruction ("PrettyPrinterStyleSheet", toAttributeString (atts));
		}

		// debugTrace always returns n+1 even when debugging is off. The numbering of trace files
		// therefore matches their position in the chain rather than how many were actually
		// written.
		n = debugTrace (debugLevel, n);

		// These stages need the design file. Without it the chain starts directly at
		// BoxDecoratorStyleSheet.
		if (reportUrl != null) {
			atts.clear();
			// The unboxing checks for null, so a processArbitraryXmlInput of null falls through to
			// FGLReportToRTLInputStyleSheet.
			if (processArbitraryXmlInput != null && processArbitraryXmlInput) {
				processingInstruction ("AnyXMLToRTLInputStyleSheet", toAttributeString (atts));
			} else {
				addAttribute (atts, "reportName", reportName);
				processingInstruction ("FGLReportToRTLInputStyleSheet", toAttributeString (atts));
			}
			n = debugTrace (debugLevel, n);
			
			atts.clear();
			// ScopeExtender receives both the chosen systemId and the design URL, which are the
			// same value when a design file is present.
			addAttribute (atts, "systemId", systemId);
			addAttribute (atts, "styleURL", reportUrl);
			addAttribute (atts, "ignoreUnmatchedInput", "true");
			if ( ! processArbitraryXmlInput ) {
				addAttribute (atts, "variableValueNamesAreInLowerCase", "true");
			}
			processingInstruction ("ScopeExtenderStyleSheet", toAttributeString (atts));
			n = debugTrace (debugLevel, n);

			atts.clear();
			addAttribute (atts, "ignoreUnmatchedInput", "true");
			if ( ! processArbitraryXmlInput ) {
				addAttribute (atts, "autoCreate4GLVariables", "true");
				addAttribute (atts, "variableValueNamesAreInLowerCase", "true");
			}
			addAttribute (atts, "styleURL", reportUrl);
			addAttribute (atts, "outputDeviceName", outputDevice);
			// isPreview and xlsMergePages are sent to RTLStyleSheet as "1" or "0" through
			// addBooleanFlag. The writer stages later receive some of the same options as "true"
			// or "false" text.
			addBooleanFlag (atts, "isPreview", preview);
			addAttribute (atts, "svgPreviewType", svgPreviewType);
			addAttribute (atts, "svgPrinterName", svgPrinterName);
			addAttribute (atts, "svgPaperSource", svgPaperSource);
			addBooleanFlag (atts, "xlsMergePages", xlsMergePages);
			addAttribute (atts, "printerName", printerName);
			addAttribute (atts, "printerMediaSizeName", printerMediaSizeName);
			addAttribute (atts, "printerMediaTray", printerMediaTray);
			addAttribute (atts, "printerMediaName", printerMediaName);
			addAttribute (atts, "localizationCharset", localizationCharset);
			addAttribute (atts, "localizationResourcePath", localizationResourcePath);
			addAttribute (atts, "localizationNumberFormat", localizationNumberFormat);
			addAttribute (atts, "localizationDateFormat", localizationDateFormat);
			processingInstruction ("RTLStyleSheet", toAttributeString (atts));
			n = debugTrace (debugLevel, n);
		}

		// Always emitted, even without a design file. In that case it receives the placeholder or
		// autoformat/compat systemId chosen above.
		atts.clear();
		addAttribute (atts, "systemId", systemId);
		processingInstruction ("BoxDecoratorStyleSheet", toAttributeString (atts));

		atts.clear();
		// produceOutputForExcel is added only for the two spreadsheet devices. notUsed="true" is
		// always present, so the attribute string is never empty.
		if ("XLS".equals(outputDevice) || "XLSX".equals(outputDevice)) {
			addAttribute (atts, "produceOutputForExcel", "true");
		}
		addAttribute (atts, "notUsed", "true");
		processingInstruction ("HlPxmlToPxmlStyleSheet", toAttributeString (atts));

		n = debugTrace (debugLevel, n);

		// Exactly one of three layout paths runs: ISO multipage, labels, or plain. doIsoLayout
		// starts true only for multipage and is cleared again if the page size cannot be read as
		// ISO.
		boolean doIsoLayout = false;
		PageLayoutWriter pageLayoutWriter = new PageLayoutWriter();
		if (isMultipage(logicalPageMapping, isoPageExponent)) {
			doIsoLayout = true;
			// Paper margins and layout margins are each passed only as a complete set of four. A
			// partial set leaves that setter uncalled.
			if (paperTopMargin != null
			 && paperBottomMargin != null
			 && paperLeftMargin != null
			 && paperRightMargin != null
			) {
				pageLayoutWriter.setPageMargins (paperTopMargin, paperBottomMargin, paperLeftMargin, paperRightMargin);
			}
			if ( topMargin != null
			  && bottomMargin != null
			  && leftMargin != null
			  && rightMargin != null
			) {
				pageLayoutWriter.setLayoutMargins (topMargin, bottomMargin, leftMargin, rightMargin);
			}
			// Derivation example: pageWidth "a4width" gives isoIsoNumber 4 and isoPortrait true,
			// so the ISO layout proceeds. A width such as "letterwidth" yields a null number, logs
			// a warning and falls back to the plain layout.
			if (isoIsoNumber == null) {
				isoIsoNumber = (parseIsoPageExponent (pageWidth, pageLength));
				if (isoIsoNumber == null) {
					logger.warn(Res.formatMessage(
					  "stylesheet", "standardpipe.PipeConfiguratorStyleSheet.configureReportPipeFromSettings",
					  "page size {0} is not an iso format. Ignoring value of pageExponent={1}",
					  new Object[] { formatPageSize(pageWidth, pageLength), isoPageExponent }));
					doIsoLayout = false;
				}
				// containsWidth returns null only when pageWidth is null. That null case has
				// already produced a null ISO number above, so the second warning repeats the
				// first.
				isoPortrait = containsWidth (pageWidth, pageLength);
				if (isoPortrait == null) {
					logger.warn(Res.formatMessage(
					  "stylesheet", "standardpipe.PipeConfiguratorStyleSheet.configureReportPipeFromSettings",
					  "page size {0} is not an iso format. Ignoring value of pageExponent={1}",
					  new Object[] { formatPageSize(pageWidth, pageLength), isoPageExponent }));
					doIsoLayout = false;
				}
			}
		}
		
		if (doIsoLayout) {
			// Hands this stylesheet to the writer together with the exponent, ISO number and
			// orientation. This replaces the PxmlLayouter stage emitted by the other two paths.
			pageLayoutWriter.write (this, isoPageExponent, isoIsoNumber, isoPortrait);
		} else if ("labels".equals(logicalPageMapping)) {
			atts.clear();
			// MarginStyleSheet is emitted only if at least one layout margin is set, and null
			// margins are left out of its attributes. atts is not cleared afterwards, so the
			// VirtualPageStyleSheet below receives these margins as well as the page size.
			if (topMargin != null || leftMargin != null || rightMargin != null || bottomMargin != null) {
				addAttribute (atts, "topMargin", topMargin);
				addAttribute (atts, "leftMargin", leftMargin);
				addAttribute (atts, "rightMargin", rightMargin);
				addAttribute (atts, "bottomMargin", bottomMargin);
				processingInstruction ("MarginStyleSheet", toAttributeString (atts));
			}

			// Each label dimension falls back to the template page dimension when no explicit
			// label size was configured. The check above guarantees that at least one of the two
			// is non-null.
			labelEffectivePageWidth = (labelWidth == null)?(pageWidth):(labelWidth);
			labelEffectivePageHeight = (labelHeight == null)?(pageLength):(labelHeight);
			
			AttributeHelper.setAttribute (atts, "pageWidth", labelEffectivePageWidth);
			AttributeHelper.setAttribute (atts, "pageHeight", labelEffectivePageHeight);
			processingInstruction ("VirtualPageStyleSheet", toAttributeString (atts));
			atts.clear();
			// The gap is written as a formula string for the next stage to evaluate. For example,
			// paper "21cm", label "7cm", 3 per row and both paper margins "0.5cm" give
			// "(21cm-7cm*3-0.5cm-0.5cm)/2". A single label per row adds no gap, which also avoids
			// a divisor of zero.
			if (labelLabelsPerRow > 1) {
				String divisorString = Integer.toString(labelLabelsPerRow-1);
				String padding;
				if (paperLeftMargin == null) {
					if (paperRightMargin == null) {
						padding = "("+labelPaperWidth+"-"+labelEffectivePageWidth+"*"+labelLabelsPerRow+")/"+divisorString;
					} else {
						padding = "("+labelPaperWidth+"-"+labelEffectivePageWidth+"*"+labelLabelsPerRow+"-"+paperRightMargin+")/"+divisorString;
					}
				} else if (paperRightMargin == null) {
					padding = "("+labelPaperWidth+"-"+labelEffectivePageWidth+"*"+labelLabelsPerRow+"-"+paperLeftMargin+")/"+divisorString;
				} else {
					padding = "("+labelPaperWidth+"-"+labelEffectivePageWidth+"*"+labelLabelsPerRow+"-"+paperLeftMargin+"-"+paperRightMargin+")/"+divisorString;
				}
				AttributeHelper.setAttribute (atts, "horizontalGap", padding);
			}
			// Same scheme as the horizontal gap, using the paper height, label height, labels per
			// column and the top and bottom paper margins. For example, 2 per column gives a
			// divisor of "1".
			if (labelLabelsPerColumn > 1) {
				String divisorString = Integer.toString(labelLabelsPerColumn-1);
				String padding;
				if (paperTopMargin == null) {
					if (paperBottomMargin == null) {
						padding = "("+labelPaperHeight+"-"+labelEffectivePageHeight+"*"+labelLabelsPerColumn+")/"+divisorString;
					} else {
						padding = "("+labelPaperHeight+"-"+labelEffectivePageHeight+"*"+labelLabelsPerColumn+"-"+paperBottomMargin+")/"+divisorString;
					}
				} else if (paperBottomMargin == null) {
					padding = "("+labelPaperHeight+"-"+labelEffectivePageHeight+"*"+labelLabelsPerColumn+"-"+paperTopMargin+")/"+divisorString;
				} else {
					padding = "("+labelPaperHeight+"-"+labelEffectivePageHeight+"*"+labelLabelsPerColumn+"-"+paperTopMargin+"-"+paperBottomMargin+")/"+divisorString;
				}
				AttributeHelper.setAttribute (atts, "verticalGap", padding);
			}
			processingInstruction ("BoxerStyleSheet", toAttributeString (atts));
			// The returned counter is not stored, so the trace after the Boxer stage and any later
			// trace share the same file number.
			debugTrace (debugLevel, n);

			// In label mode the layouter works on the whole physical sheet, so it receives the
			// paper size and paper margins rather than the label size or the template margins.
			atts.clear();
			addAttribute (atts, "pageWidth", labelPaperWidth);
			addAttribute (atts, "pageHeight", labelPaperHeight);
			addAttribute (atts, "topMargin", paperTopMargin);
			addAttribute (atts, "leftMargin", paperLeftMargin);
			addAttribute (atts, "rightMargin", paperRightMargin);
			addAttribute (atts, "bottomMargin", paperBottomMargin);
			addAttribute (atts, "title", title);
			addAttribute (atts, "author", author);
			addAttribute (atts, "creator", creator);
			addAttribute (atts, "subject", subject);
			addAttribute (atts, "keywords", keywords);
			addBooleanText (atts, "markOverfullBoxesInDocument", markOverfullBoxesInDocument);
			addAttribute (atts, "pageSwappingThreshold", pageSwappingThreshold);
			addAttribute (atts, "localizationCharset", localizationCharset);
			addAttribute (atts, "localizationResourcePath", localizationResourcePath);
			addAttribute (atts, "localizationNumberFormat", localizationNumberFormat);
			addAttribute (atts, "localizationDateFormat", localizationDateFormat);
			processingInstruction ("PxmlLayouter", toAttributeString (atts));
		} else {
			// The plain layout uses the template page size and layout margins. pageLength is sent
			// under the attribute name pageHeight.
			atts.clear();
			addAttribute (atts, "pageWidth", pageWidth);
			addAttribute (atts, "pageHeight", pageLength);
			addAttribute (atts, "topMargin", topMargin);
			addAttribute (atts, "leftMargin", leftMargin);
			addAttribute (atts, "rightMargin", rightMargin);
			addAttribute (atts, "bottomMargin", bottomMargin);
			addAttribute (atts, "title", title);
			addAttribute (atts, "author", author);
			addAttribute (atts, "creator", creator);
			addAttribute (atts, "subject", subject);
			addAttribute (atts, "keywords", keywords);
			addBooleanText (atts, "markOverfullBoxesInDocument", markOverfullBoxesInDocument);
			addAttribute (atts, "pageSwappingThreshold", pageSwappingThreshold);
			addAttribute (atts, "localizationCharset", localizationCharset);
			addAttribute (atts, "localizationResourcePath", localizationResourcePath);
			addAttribute (atts, "localizationNumberFormat", localizationNumberFormat);
			addAttribute (atts, "localizationDateFormat", localizationDateFormat);
			processingInstruction ("PxmlLayouter", toAttributeString (atts));
		}
		
		// SVG is written by its own stage, followed by either a streaming tee to the client or a
		// file tee. It does not go through addOutputStyleSheet, so no temporary file or viewer
		// launch is involved.
		if ("SVG".equals(outputDevice)) {
			atts.clear();
			addAttribute (atts, "fromPage", svgFromPage);
			addAttribute (atts, "toPage", svgToPage);
			addBooleanText (atts, "antialiasFonts", svgAntialiasFonts);
			addBooleanText (atts, "antialiasShapes", svgAntialiasShapes);
			addBooleanText (atts, "embedFonts", svgEmbedFonts);
			addBooleanText (atts, "qt422workarounds", true);
			addAttribute (atts, "charsetToEmbed", svgCharsetToEmbed);
			processingInstruction ("SVGWriterStyleSheet", toAttributeString (atts));
			
			// In preview the SVG is streamed as UTF-8 to clientHost:clientPort and not written to
			// a file. A preview value of false or null writes outputFileName with ".svg" appended
			// if missing.
			if (preview != null && preview) {
				atts.clear();
				addAttribute (atts, "tee", "false");
				addAttribute (atts, "writeToHost", clientHost);
				addAttribute (atts, "encoding", "UTF-8");
				if (sharePortWithGdc) {
					AttributeHelper.setAttribute (atts, "writeMagic", "true");
				}
				addAttribute (atts, "writeToPort", clientPort);
				addBooleanText (atts, "writeCompressed", svgCompressOutput);
				processingInstruction ("PrettyPrinterStyleSheet", toAttributeString (atts));
				// For these three values, svgPreviewType itself is used as the stage name. Only
				// PrintOnNamedPrinter receives printer, page range, paper source, collate and
				// copies attributes, and null values among them are omitted.
				if ("ShowPrintDialog".equals(svgPreviewType) || "PrintOnDefaultPrinter".equals(svgPreviewType)
						|| "PrintOnNamedPrinter".equals(svgPreviewType)) {
					atts.clear();
					if ("PrintOnNamedPrinter".equals(svgPreviewType))
					{
						addAttribute (atts, "printerName", svgPrinterName);
						addAttribute (atts, "fromPage", svgPrintFromPage);
						addAttribute (atts, "toPage", svgPrintToPage);
						addAttribute (atts, "paperSource", svgPaperSource);
						addAttribute (atts, "sheetCollate", svgSheetCollate);
						addAttribute (atts, "copies", svgCopies);
					}
					processingInstruction (svgPreviewType, toAttributeString (atts));
				}
				// The orientation is passed through a Configure instruction only in preview mode.
				// The file branch ignores it.
				if (svgOrientationRequested != null) {
					atts.clear();
					addAttribute (atts, "orientationRequested", svgOrientationRequested);
					processingInstruction ("Configure", toAttributeString (atts));
				}
			} else {
				atts.clear();
				addAttribute (atts, "tee", "false");
				addAttribute (atts, "writeToFile",ensureSuffix(outputFileName, ".svg"));
				addAttribute (atts, "encoding", "UTF-8");
				addBooleanText (atts, "writeCompressed", svgCompressOutput);
				processingInstruction ("PrettyPrinterStyleSheet", toAttributeString (atts));
			}
		} else if ("Image".equals(outputDevice)) {
			atts.clear();
			addBooleanText (atts, "monochrome", imageMonochrome);
			addAttribute (atts, "fromPage", imageFromPage);
			addAttribute (atts, "toPage", imageToPage);
			addAttribute (atts, "fileType", imageFileType);
			addAttribute (atts, "fileNamePrefix", imageFileNamePrefix);
			addAttribute (atts, "filePath", imageFilePath);
			addAttribute (atts, "resolution", imageResolution);
			addBooleanFlag (atts, "usePageNamesAsFileNames", imageUsePageNamesAsFileNames);
			addBooleanFlag (atts, "shrinkImagesToPageContent", imageShrinkImagesToPageContent);
			addBooleanText (atts, "antialiasFonts", imageAntialiasFonts);
			addBooleanText (atts, "antialiasShapes", imageAntialiasShapes);
			processingInstruction ("ImageWriterStyleSheet", toAttributeString (atts));
		} else if ("PDF".equals(outputDevice)) {
			atts.clear();
			addAttribute (atts, "fontDirectory", pdfFontDirectory);
			addBooleanText (atts, "antialiasFonts", pdfAntialiasFonts);
			addBooleanText (atts, "antialiasShapes", pdfAntialiasShapes);
			addBooleanText (atts, "monochrome", pdfMonochrome);
			addAttribute (atts, "fromPage", pdfFromPage);
			addAttribute (atts, "toPage", pdfToPage);
			addBooleanFlag (atts, "encodeImagesAsJPEG", pdfEncodeImagesAsJPEG);
			addAttribute (atts, "jpegQuality", formatJpegQuality (pdfJpegQuality));
			addAttribute (atts, "imagesResolution", pdfImagesResolution);
			addBooleanFlag (atts, "preferUnicodeEncoding", pdfPreferUnicodeEncoding);
			addOutputStyleSheet (hostAndPort, fglppid, fglfeid, fglfeid2,
							preview, outputFileName, ".pdf", "PdfWriterStyleSheet", atts);
		} else if ("XLS".equals(outputDevice) || "XLSX".equals(outputDevice)) {
			atts.clear();
			addAttribute (atts, "fromPage", xlsFromPage);
			addAttribute (atts, "toPage", xlsToPage);
			addBooleanFlag (atts, "removeWhitespace", xlsRemoveWhitespace);
			addBooleanFlag (atts, "ignoreRowAlignment", xlsIgnoreRowAlignment);
			addBooleanFlag (atts, "ignoreColumnAlignment", xlsIgnoreColumnAlignment);
			addBooleanFlag (atts, "removeBackgroundImages", xlsRemoveBackgroundImages);
			addBooleanFlag (atts, "mergePages", xlsMergePages);
			addBooleanFlag (atts, "mergeCells",xlsMergeCells);
			if ("XLSX".equals(outputDevice)) {
				addOutputStyleSheet (hostAndPort, fglppid, fglfeid, fglfeid2,
						preview, outputFileName, ".xlsx", "XLSWriterStyleSheet", atts);				
			} else {
				addOutputStyleSheet (hostAndPort, fglppid, fglfeid, fglfeid2,
						preview, outputFileName, ".xls", "XLSWriterStyleSheet", atts);
			}
		} else if ("HTML".equals(outputDevice)) {
			atts.clear();
			addAttribute (atts, "fromPage", htmlFromPage);
			addAttribute (atts, "toPage", htmlToPage);
			addBooleanFlag (atts, "embedImages", htmlEmbedImages);
			addAttribute (atts, "imageGenerationDirectory", htmlImageGenerationDirectory);
			addAttribute (atts, "imageURLPrefix", htmlImageUrlPrefix);
			addBooleanFlag (atts, "removeWhitespace", htmlRemoveWhitespace);
			addBooleanFlag (atts, "ignoreRowAlignment", htmlIgnoreRowAlignment);
			addBooleanFlag (atts, "ignoreColumnAlignment", htmlIgnoreColumnAlignment);
			addBooleanFlag (atts, "removeBackgroundImages", htmlRemoveBackgroundImages);
			processingInstruction ("GridWriterStyleSheet", toAttributeString (atts));

			atts.clear();
			addAttribute (atts, "html", "true");
			addOutputStyleSheet (hostAndPort, fglppid, fglfeid, fglfeid2,
							preview, outputFileName, ".html", "PrettyPrinterStyleSheet", atts);
		} else if ("RTF".equals(outputDevice) || "OORTF".equals(outputDevice)) {
			atts.clear();
			addAttribute (atts, "fromPage", rtfFromPage);
			addAttribute (atts, "toPage", rtfToPage);
			addAttribute (atts, "imagesResolution", rtfImagesResolution);
			addAttribute (atts, "memoryThreshold", rtfMemoryThreshold);
			addAttribute (atts, "imagesFormat", rtfImagesFormat);
			if ("OORTF".equals(outputDevice)) {
				addBooleanFlag (atts, "openOfficeCompatible", true);
			}
			addOutputStyleSheet (hostAndPort, fglppid, fglfeid, fglfeid2,
							preview, outputFileName, ".rtf", "RtfWriterStyleSheet", atts);
		} else if ("Postscript".equals(outputDevice)) {
			atts.clear();
			addOutputStyleSheet (hostAndPort, fglppid, fglfeid, fglfeid2,
							preview, outputFileName, ".ps", "PrinterStyleSheet", atts);
		} else if ("Printer".equals(outputDevice)) {
			atts.clear();
			addBooleanText (atts, "fidelity", printerFidelity);
			addAttribute (atts, "printerName", printerName);
			addAttribute (atts, "chromaticity", printerChromaticity);
			addAttribute (atts, "mediaSizeName", printerMediaSizeName);
			addAttribute (atts, "mediaTray", printerMediaTray);
			addAttribute (atts, "mediaName", printerMediaName);
			addAttribute (atts, "jobSheets", printerJobSheets);
			addAttribute (atts, "orientationRequested", printerOrientationRequested);
			addAttribute (atts, "printQuality", printerPrintQuality);
			addAttribute (atts, "sheetCollate", printerSheetCollate);
			addAttribute (atts, "copies", printerCopies);
			addAttribute (atts, "sides", printerSides);
			addAttribute (atts, "jobMediaSheets", printerJobMediaSheets);
			addAttribute (atts, "jobImpressions", printerJobImpressions);
			addAttribute (atts, "jobName", printerJobName);
			addAttribute (atts, "jobPriority", printerJobPriority);
			addAttribute (atts, "numberUp", printerNumberUp);
			addAttribute (atts, "pageRanges", printerPageRanges);
			addAttribute (atts, "printerResolution", printerResolution);
			addAttribute (atts, "requestingUserName", printerRequestingUserName);
			addAttribute (atts, "destination", printerDestination);
			addAttribute (atts, "writeToFile", normalizeSeparators(printerWriteToFile));
			processingInstruction ("PrinterStyleSheet", toAttributeString (atts));
		}
	}

	/**
	 * Convert a list of attributes into a string.
	 * @param atts the attribute list.
	 * @return the equivalent string.
	 */
	public static String toAttributeString (AttributesImpl atts) {
		// Each attribute becomes a leading space, its local name, and its XML-escaped value in
		// double quotes. For example, tee=true and writeToFile=out.xml become ` tee="true"
		// writeToFile="out.xml"`. An empty list gives an empty string.
		String s = "";
		for (int i = 0; i < atts.getLength(); i++) {
			s += " " +atts.getLocalName (i) +"=" +"\"" +Util.escapeXmlAttribute(atts.getValue (i)) +"\"";
		}
		return s;
	}

	/**
	 * When debugging is enabled, tees the current stream into the file jdebug&lt;n&gt;.xml.
	 * @return the next trace number.
	 */
	private int debugTrace (Integer debugLevel, int n) throws AttributeException {
		// Emits a tee only when debugLevel is positive, using the caller's n in the file name (n=2
		// gives jdebug2.xml). The returned counter advances either way.
		AttributesImpl atts = null;
		if (debugLevel != null && debugLevel > 0) {
			atts = new AttributesImpl();
			atts.clear();
			AttributeHelper.setAttribute (atts, "tee", "true");
			AttributeHelper.setAttribute (atts, "writeToFile", "jdebug" +n +".xml");
			processingInstruction ("PrettyPrinterStyleSheet", toAttributeString (atts));
		}
		return n + 1;
	}

	/**
	 * Append an attribute to the given list if its value is not null.
	 * @param atts the list to which the attribute is added.
	 * @param name the name of the attribute.
	 * @param obj the value of the attribute.
	 */
	public static void addAttribute (AttributesImpl atts, String name, Object obj) {
		// The value is converted with toString, so Integer 96 becomes "96", a Boolean becomes
		// "true" or "false", and a Float keeps Java's default formatting.
		if (obj != null) {
			AttributeHelper.setAttribute (atts, name, obj.toString());
		}
	}

	/**
	 * Reads the page, format and data settings from the report design document.
	 * @param reportDoc the parsed report design document.
	 */
	private void applyReportSettings (Document reportDoc) throws AttributeException {
	    // Each lookup is an independent path from the root element. Any missing element (Settings,
	    // FormatList, a Format-* child or Data) leaves the related fields unchanged. Every read
	    // passes the current field value as the fallback, so an absent attribute keeps the
	    // default.
	    Element feDataElem = reportDoc.getDocumentElement ();
		Element settingsElem = (new ChildSelector (
						new NodeConstraint[] { new TypeConstraint (Node.ELEMENT_NODE), new LocalNameConstraint ("Settings") }, null)).findFirstElement(feDataElem);
		if (settingsElem != null) {
			// Element names are looked up under Settings, but the attribute names carry an RW
			// prefix and differ from the field names (RWPageLength feeds pageLength).
			pageWidth = Domutil.getStringAttribute (settingsElem, "RWPageWidth", pageWidth);
			pageLength = Domutil.getStringAttribute (settingsElem, "RWPageLength", pageLength);

			leftMargin = Domutil.getStringAttribute (settingsElem, "RWLeftMargin", leftMargin);
			topMargin = Domutil.getStringAttribute (settingsElem, "RWTopMargin", topMargin);
			rightMargin = Domutil.getStringAttribute (settingsElem, "RWRightMargin", rightMargin);
			bottomMargin = Domutil.getStringAttribute (settingsElem, "RWBottomMargin", bottomMargin);
		}

		Element formatListElem = (new ChildSelector(
				new NodeConstraint[] { new TypeConstraint(Node.ELEMENT_NODE), new LocalNameConstraint("Settings") },
				new ChildSelector(
					new NodeConstraint[] { new TypeConstraint(Node.ELEMENT_NODE), new LocalNameConstraint("FormatList") }, null))).findFirstElement(feDataElem);
	
		if (formatListElem != null) {
			// The design's default format becomes the output device unless the attributes give
			// outputDevice later.
			outputDevice = Domutil.getStringAttribute (formatListElem, "RWDefaultFormat", outputDevice);
		}

		Element formatSVGElem = (new ChildSelector (
				new NodeConstraint[] { new TypeConstraint(Node.ELEMENT_NODE), new LocalNameConstraint("Settings") },
				new ChildSelector (
					new NodeConstraint[] { new TypeConstraint(Node.ELEMENT_NODE), new LocalNameConstraint("FormatList") },
					new ChildSelector (
						new NodeConstraint[] { new TypeConstraint(Node.ELEMENT_NODE), new LocalNameConstraint("Format-SVG") }, null)))).findFirstElement(feDataElem);

		if (formatSVGElem != null) {
			// booleanValue() unboxes the current values. This works here because these fields
			// start non-null and only the attributes, which are applied afterwards, could change
			// them.
			svgAntialiasFonts = Domutil.getBooleanAttribute (formatSVGElem, "RWAntialiasFonts", svgAntialiasFonts.booleanValue());
			svgAntialiasShapes = Domutil.getBooleanAttribute (formatSVGElem, "RWAntialiasShapes", svgAntialiasShapes.booleanValue());
			svgEmbedFonts = Domutil.getBooleanAttribute (formatSVGElem, "RWEmbedFonts", svgEmbedFonts.booleanValue());
			svgCharsetToEmbed = Domutil.getStringAttribute (formatSVGElem, "RWCharsetToEmbed", svgCharsetToEmbed);
		}

		Element formatPDFElem = (new ChildSelector (
				new NodeConstraint[] { new TypeConstraint(Node.ELEMENT_NODE), new LocalNameConstraint("Settings") },
				new ChildSelector (
					new NodeConstraint[] { new TypeConstraint(Node.ELEMENT_NODE), new LocalNameConstraint("FormatList") },
					new ChildSelector (
						new NodeConstraint[] { new TypeConstraint(Node.ELEMENT_NODE), new LocalNameConstraint("Format-PDF") }, null)))).findFirstElement(feDataElem);

		if (formatPDFElem != null) {
			pdfAntialiasFonts = Domutil.getBooleanAttribute(formatPDFElem, "RWAntialiasFonts", pdfAntialiasFonts.booleanValue());
			pdfAntialiasShapes = Domutil.getBooleanAttribute(formatPDFElem, "RWAntialiasShapes", pdfAntialiasShapes.booleanValue());
			pdfMonochrome = Domutil.getBooleanAttribute(formatPDFElem, "RWMonochrome", pdfMonochrome.booleanValue());
			// Integer page bounds keep their current value, null by default, when the attribute is
			// absent.
			pdfFromPage = Domutil.getIntegerAttribute(formatPDFElem, "RWFromPage", pdfFromPage);
			pdfToPage = Domutil.getIntegerAttribute(formatPDFElem, "RWToPage", pdfToPage);
		}

		Element formatImageElem = (new ChildSelector (
				new NodeConstraint[] { new TypeConstraint(Node.ELEMENT_NODE), new LocalNameConstraint("Settings") },
				new ChildSelector (
					new NodeConstraint[] { new TypeConstraint(Node.ELEMENT_NODE), new LocalNameConstraint("FormatList") },
					new ChildSelector (
						new NodeConstraint[] { new TypeConstraint(Node.ELEMENT_NODE), new LocalNameConstraint("Format-image") }, null)))).findFirstElement(feDataElem);
		if (formatImageElem != null) {
			imageAntialiasFonts = Domutil.getBooleanAttribute(formatImageElem, "RWAntialiasFonts", imageAntialiasFonts.booleanValue());
			imageAntialiasShapes = Domutil.getBooleanAttribute(formatImageElem, "RWAntialiasShapes", imageAntialiasShapes.booleanValue());
			imageMonochrome = Domutil.getBooleanAttribute(formatImageElem, "RWMonochrome", imageMonochrome.booleanValue());
			imageFromPage = Domutil.getIntegerAttribute(formatImageElem, "RWFromPage", imageFromPage);
			imageToPage = Domutil.getIntegerAttribute(formatImageElem, "RWToPage", imageToPage);
			imageFileType = Domutil.getStringAttribute(formatImageElem, "RWFileType", imageFileType);
			imageFileNamePrefix = Domutil.getStringAttribute(formatImageElem, "RWFileNamePrefix", imageFileNamePrefix);
			imageResolution = Domutil.getIntegerAttribute(formatImageElem, "RWResolution", imageResolution);
		}
		
		// Data is looked up as a direct child of the root, not under Settings. Only its
		// RWFglReportName is used, and it ends up in the reportName attribute of
		// FGLReportToRTLInputStyleSheet.
		Element dataElem = (new ChildSelector(
				new NodeConstraint[] { new TypeConstraint(Node.ELEMENT_NODE), new LocalNameConstraint ("Data") }, null)).findFirstElement(feDataElem);
		if (dataElem != null) {
			reportName =Domutil.getStringAttribute(dataElem, "RWFglReportName", reportName);
		}
	}	

   /**
	 * Add a boolean value as "1" or "0".
	 * If the value is null then nothing will be added.
	 * @param atts the list to which the attribute is added.
	 * @param name the name of the attribute.
	 * @param val the value to be added.
	 */
	private void addBooleanFlag (AttributesImpl atts, String name, Boolean val) {
		// This numeric form is used for the options that configureReportPipe passes to
		// RTLStyleSheet and the writer stages, as opposed to the text form written by
		// addBooleanText.
		if (val != null) {
			AttributeHelper.setAttribute (atts, name, val ? "1" : "0");
		}
	}

	/**
	 * Add a boolean value as either "true" or "false".
	 * If the value is null then nothing will be added.
	 * @param atts the list to which the attribute is added.
	 * @param name the name of the attribute.
	 * @param val the value to be added.
	 */
	private void addBooleanText (AttributesImpl atts, String name, Boolean val) {
		// Boolean.toString gives exactly "true" or "false".
		if (val != null) {
			AttributeHelper.setAttribute (atts, name, val.toString());
		}
	}

	/**
	 * Replace backslashes in a path by forward slashes.
	 * @param path the path, may be null.
	 * @return the converted path or null.
	 */
	private String normalizeSeparators (String path) {
		// Example: "C:\out\r.pdf" becomes "C:/out/r.pdf". Used for every file path and for the
		// viewer command line before they are emitted.
		if (path == null) {
			return null;
		} else {
			return path.replace('\\', '/');
		}
	}
	
	/**
	 * Determine whether the page width value contains "width".
	 * @param pageWidth the page width attribute (e.g. "a4width")
	 * @param pageLength the page length attribute (e.g. "a4length")
	 * @return true if the width value contains "width", null if the width is not set
	 */
	private Boolean containsWidth (String pageWidth, String pageLength) {
		// pageLength is not consulted. Any width string containing "width", such as "a4width",
		// gives true, and one such as "a4length" gives false.
		if (pageWidth == null) {
			return null;
		} else {
			return pageWidth.indexOf ("width") >= 0;
		}
	}
	
	/**
	 * Convert the page size into an iso number e.g. 4 for "a4width".
	 * @param pageWidth the page width attribute (e.g. "a4width")
	 * @param pageLength the page length attribute (e.g. "a4length")
	 * @return the iso number or null for non iso page sizes.
	 */
	private Integer parseIsoPageExponent (String pageWidth, String pageLength) {	
		// The first character must be 'a' and the second a digit. "a10..." maps to 10, and any
		// other case maps to the single second digit. Examples: "a4width" gives 4, "a0width" gives
		// 0, "a10width" gives 10, while "b5width", "a" and "ax" give null. pageLength is not used.
		if (pageWidth == null) {
			return null;
		} else if (pageWidth.length() < 2) {
			return null;
		} else if (pageWidth.charAt(0) != 'a' || ! Character.isDigit(pageWidth.charAt(1))) {
			return null;
		} else if (pageWidth.length() >= 3 && pageWidth.charAt(1) == '1' && pageWidth.charAt(2) == '0') {
			return 10;
		} else {
			return pageWidth.charAt(1) - '0';
		}
	}
	
	/**
	 * Print the page size for either error or debugging purposes
	 * @param pageWidth the page width attribute (e.g. "a4width")
	 * @param pageLength the page length attribute (e.g. "a4length")
	 * @return the page size as width "x" length.
	 */
	private String formatPageSize (String pageWidth, String pageLength)
	{	
		// Nulls are printed as "null", so a width of "a4width" with a null length gives
		// "a4widthxnull". The parameters are reassigned locally and the caller's values are
		// unaffected.
		if (pageWidth == null) {
			pageWidth = "null";
		}
		if (pageLength == null) {
			pageLength = "null";
		}
		return pageWidth +"x" +pageLength;
	}

	private boolean isMultipage (String logicalPageMapping, Integer isoPageExponent) {
		// All three conditions must hold. A zero or negative exponent, or a null exponent,
		// disables the ISO layout even when the mapping is "multipage".
		return "multipage".equals(logicalPageMapping) && isoPageExponent != null && isoPageExponent > 0;
	}

	/**
	 * The comparison is case-sensitive, so "out.PDF" with ".pdf" becomes "out.PDF.pdf". The path
	 * must not be null.
	 */
	private String ensureSuffix (String path, String suffix) {
		if (path.endsWith (suffix)) {
			return path;
		} else {
			return path +suffix;
		}
	}
	
	/**
	 * Values are clamped to the 0 to 1 range and formatted with at most six fraction digits: 1.5
	 * gives "1", -0.2 gives "0", 0.75 gives 0.75 with the default locale's decimal separator. A
	 * null value returns null, which addAttribute then omits.
	 */
	private String formatJpegQuality (Float jpegQuality) {
		if (jpegQuality == null) {
			return null;
		} else if (jpegQuality > 1f) {
			return "1";
		} else if (jpegQuality < 0f) {
			return "0";
		} else {
			return new DecimalFormat ("0.######").format (jpegQuality);
		}
	}

	/**
	 * Read from the pipe's settings, not directly from the environment. Called only when building
	 * the preview viewer command, so non-preview runs do not need it.
	 */
	private String getFglDir() throws AttributeException {
		String buf = getStyleSheetPipe().getSetting( "FGLDIR");
		if (buf == null) {
			throw new AttributeException (getClass().getName(), "reportFileName", Res.getMessage(0, "stylesheet",
								"standardpipe.PipeConfiguratorStyleSheet.getFGLDir",
								"environment variable FGLDIR is not set"));
		}
		return buf;
	}

	private String getGreDir() throws AttributeException {
		// Looked up through Util.getSystemOrEnv. Like the FGLDIR lookup, it is needed only for the
		// preview viewer command.
		String buf = Util.getSystemOrEnv("GREDIR");
		if (buf == null) {
			throw new AttributeException (getClass().getName(), "reportFileName", Res.getMessage(33807, "stylesheet",
								"standardpipe.PipeConfiguratorStyleSheet.getGREDir",
								"environment variable GREDIR is not set"));
		}
		return buf;
	}

	private String newUniqueId() {
		// A random UUID gives each preview file its own name, so several previews in one temporary
		// directory do not overwrite one another.
		UUID uuid = UUID.randomUUID ();
		return uuid.toString ();
	}

	private String getTempDir() {
		return System.getProperty ("java.io.tmpdir");
	}

	/**
	 * Add the output driver stylesheet; in preview mode the output goes to a temporary
	 * file that is then opened by the document viewer.
	 */
	private void addOutputStyleSheet (String stringPort, String parentProcessId, String frontEndId, String frontEndId2,
			Boolean isPreview, String outputFileName, String extension, String driverName, AttributesImpl atts) throws AttributeException {
		// Preview ignores the given file name and writes to temp dir + "report" + UUID +
		// extension, for example "/tmp/report<uuid>.pdf". Otherwise the extension is appended if
		// missing. writeToFile is added to the caller's attribute list, which is changed in place.
		// The driver instruction is emitted before the ExecStyleSheet stage, so the viewer is
		// placed after the writer in the chain.
		String commandLine;
		AttributesImpl execAtts = null;
		if (isPreview != null && isPreview) {
			String tempDir = getTempDir();
			// java.io.tmpdir does not always end with a separator. Without this step the generated
			// name would be joined directly onto the directory name.
			if (! tempDir.endsWith (File.separator)) {
				tempDir += File.separator;
			}
			outputFileName = tempDir +"report" +newUniqueId() +extension;
		} else {
			outputFileName = ensureSuffix (outputFileName, extension);
		}
		addAttribute (atts, "writeToFile", normalizeSeparators(outputFileName));
		processingInstruction (driverName, toAttributeString (atts));
		if (isPreview != null && isPreview) {
			execAtts = new AttributesImpl();
			// The executable and module paths and the output file are each wrapped in double
			// quotes so that spaces survive. If FGLDIR or GREDIR is missing, the exception is
			// thrown after the driver instruction has already been emitted.
			commandLine = normalizeSeparators("\"" +getFglDir() +"/bin/fglrun\" \"" +getGreDir() +"/lib/gviewdoc.42m\" -d \"" +outputFileName +"\"");
			addAttribute (execAtts, "commandLine", commandLine);
			addAttribute (execAtts, "suppressStdout", "false");
			addAttribute (execAtts, "suppressStderr", "false");
			// These environment-style attributes come from configureReportPipe's hostAndPort and
			// the fglppid, fglfeid and fglfeid2 fields. _FGL_PPID and _FGL_WPPID both receive the
			// same value, and nulls are omitted by addAttribute.
			addAttribute (execAtts, "FGLSERVER", stringPort);
			addAttribute (execAtts, "_FGL_PPID", parentProcessId);
			addAttribute (execAtts, "_FGL_WPPID", parentProcessId);
			addAttribute (execAtts, "_FGLFEID", frontEndId);
			addAttribute (execAtts, "_FGLFEID2", frontEndId2);
			processingInstruction ("ExecStyleSheet", toAttributeString (execAtts));
		}
	}

}
