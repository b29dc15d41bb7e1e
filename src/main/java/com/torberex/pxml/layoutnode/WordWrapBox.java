/*
 * Breaks the "text" attribute into wrapped lines using a LineBreakMeasurer. The layout honours
 * explicit newlines, a first-line or hanging indent, and left, right, centre or justified
 * alignment. Each line is kept with its x position, its baseline y and its visible text, while the
 * total height and widest line are accumulated as the box's minimum size. Painting either draws
 * each TextLayout directly (fidelity) or routes it through TextGlyphProxy, which turns glyph
 * drawing into string drawing. Before serialization, the painting is recorded so that a
 * deserialized copy can replay it without the transient line list.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.LocaleInfo;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.Graphics2DProxy;
import com.torberex.pxml.util.Graphics2DRecorder;
import com.torberex.pxml.util.Util;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.ExpressionParser;
import com.torberex.pxml.util.expressionparser.UnknownUnitException;
import com.torberex.pxml.util.expressionparser.VariableResolver;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

public class WordWrapBox
extends LayoutNode
{
	public static final String COPYRIGHT =
		"(c) Copyright Example Vendor Inc.";
	
	/**
	 * Used by TextGlyphProxy to warn when justified text cannot be drawn word by word.
	 */
	static Logger LOG = Logger.getLogger(WordWrapBox.class);
	
	public WordWrapBox(int i)
	{ super(i); }

	int	trimMode;
	boolean	localizeText;
	String	text;
	double indent;
	boolean antialiasPreview = true;
	
	/**
	 * Sums each line's ascent, descent and leading; getMinLength returns it.
	 */
	float textHeight = 0;
	/**
	 * Widest line advance plus its indent offset; getMinWidth returns it.
	 */
	float maxLineWidth = 0;
	
	/**
	 * Not serialized; writeObject fills recorder so that a deserialized copy paints by replay.
	 */
	transient Vector lines = new Vector();
	Graphics2DRecorder recorder;
	
	
	/**
	 * When true, widths come from layout bounds and lines are drawn as layouts; otherwise font
	 * string bounds and TextGlyphProxy are used.
	 */
	boolean fidelity = false;
	/**
	 * Baselines of the first and last line, used by resetCorner and setSizeCorner.
	 */
	double firstBaseline = 0;
	double lastBaseline = 0;
	/**
	 * Text alignment: an AbstractTextBox ALIGN_* value or ALIGN_JUSTIFIED. It hides the inherited
	 * alignment field that readAlignment sets.
	 */
	int alignment = 0;
	
	/**
	 * One laid-out line. y is its baseline, and text is the line without its trailing newline,
	 * which TextGlyphProxy draws.
	 */
	private final class LineLayout
	{
		TextLayout layout;
		double x,y;
		String text;

		LineLayout( TextLayout layout, double x, double y, String text)
		{
			this.layout = layout;
			this.x = x;
			this.y = y;
			this.text=text;
		}
	}

	transient FontRenderContext fontContext;
	@Override
	public FontRenderContext getFontRenderContext()
	{
		// Cached on first call, so later changes to antialiasPreview do not change it. With
		// antialiasing it uses an identity transform, antialiasing and fractional metrics.
		if(fontContext==null) {
			fontContext= (antialiasPreview) ? new FontRenderContext(null,antialiasPreview,true): getContext().getFontRenderContext();
		}
		return fontContext;
	}


	static final int	TRIM_NONE = 0;
	static final int	TRIM_LEFT = 1;
	static final int	TRIM_RIGHT = 2;
	static final int	TRIM_BOTH = 3;
	static final int	TRIM_COMPRESS = 4;

	public static final int ALIGN_JUSTIFIED = 8;

	public String getText() { return text; }
	
	public int getLineCount() { return lines.size(); }
	
	public int getAlignment() { return alignment; }

	@Override
	public void readLength(Attributes atts)
	{
		String chk = AttributeHelper.getStringAttribute(atts, "length", null);
		if(chk!=null) {
			super.readLength(atts);
		} else {
			// -1 marks "no length given", and layoutLines then replaces it with the laid-out text
			// height.
			length = -1;
		}
	}
	
	@Override
	public void init(Attributes atts)
	{
		// layoutLines uses width, font, length, the alignment and the trim and localize flags, so
		// it runs after super.init and the option readers.
		super.init(atts);
		readFidelity(atts);
		parseTextAlignment(atts);
		readTrimText(atts);
		readLocalizeText(atts);
		layoutLines(atts);
	}

	public void parseTextAlignment(Attributes atts) {
		// left = 2, right = 1, center = 4, justified = 8
		alignment = AttributeHelper.
		getIntOption(atts, "textAlignment",
		new String[] { "left", "right", "center", "justified"},
		new int[] {AbstractTextBox.ALIGN_LEFT, AbstractTextBox.ALIGN_RIGHT, AbstractTextBox.ALIGN_CENTER, ALIGN_JUSTIFIED},
		AbstractTextBox.ALIGN_LEFT);
	}
	double measureWidth(TextLayout layout, String str) {
		if(fidelity) {
			// Bounds width minus their x offset; without fidelity, the font's string bounds are
			// used instead.
			Rectangle2D r = layout.getBounds();
			return r.getWidth() - r.getX();
		} else {
			return getFont().getStringBounds(str, this.getFontRenderContext()).getWidth();
		}
	}
	public void layoutLines(Attributes atts) {
		try {
			readText( atts );
			readAntialias(atts);
			readIndent(atts);
			// Empty text leaves no lines and zero height, and returns before length is replaced,
			// so a missing length stays -1.
			if(text.length()==0) return;
			if(Math.abs(indent)>width) {
				throw new AttributeException(atts, "indent", Res.getCodedMessageWithArgs(
				31377, "layoutnode", "WordWrapBox.initLines",
				"Indentation value exceeds width by {0}", new Object[] {
					LocaleInfo.formatLength(
					Math.abs(indent)-width)}));
			}
			AttributedString as = new AttributedString(text, getFont().getAttributes());
			AttributedCharacterIterator it = as.getIterator();
			LineBreakMeasurer measure = new LineBreakMeasurer(it, getFontRenderContext());
			float w1,wx; // width of line 1, second and other lines.
			w1 = indent>0 ? (float)(width - indent) : (float)width;
			wx = indent>0 ? (float)width : (float)(width + indent);
			float x,xx;
			x = indent>0 ? (float)indent : 0;
			xx = indent>0 ? 0 : (float)(0-indent);
			int start = measure.getPosition();
			while(start < text.length()) {
				boolean firstLine = lines.size()==0;
				float itsWidth = firstLine ? w1 : wx;
				float itsX = firstLine ? x : xx;
				// The limit is placed just past the next newline, so a line never runs across it.
				// Without a newline, text.length()+1 adds no limit of its own.
				int limit = text.indexOf('\n', start);
				
				boolean sawNewline = (limit >= 0);
				
				if(limit >= 0)
					++limit;
				else
					limit = text.length()+1;
				
				TextLayout layout = measure.nextLayout(itsWidth, limit, false);
				start = measure.getPosition();
				// Ascent is added before the line is stored, so y is its baseline; descent and
				// leading are added after.
				textHeight += layout.getAscent();
				float layoutX = 0;
				
				// The line's characters without a trailing newline. For "ab\ncd", the first layout
				// covers "ab\n", start becomes 3, and the result is "ab".
				String strippedText = text.substring(start-layout.getCharacterCount(), text.charAt(start-1)=='\n' ? start-1 : start);
				
				switch(alignment) {
					case AbstractTextBox.ALIGN_LEFT: {
						// Right-to-left lines are placed against the right edge, offset by the
						// same indent.
						layoutX = (layout.isLeftToRight()) ? itsX: (float)width - layout.getAdvance() - itsX;
					}
					break;
					case AbstractTextBox.ALIGN_RIGHT: {
						// Trailing spaces are not counted when aligning.
						double advance = 0;
						if(strippedText.endsWith(" ")) {
							strippedText = Util.stripTrailingSpaces(strippedText);
							if(strippedText.length()!=0) {
								layout = new TextLayout(strippedText, getFont(), this.getFontRenderContext());
								advance = measureWidth(layout, strippedText);
							}
						} else {
							advance = measureWidth(layout, strippedText);
						}		
						// For example, itsX 20, itsWidth 80 and advance 30 give layoutX 70.
						layoutX = itsX + (float)(itsWidth - advance);
					}
					break;
					case AbstractTextBox.ALIGN_CENTER: {
						double advance = 0;
						if(strippedText.endsWith(" ")) {
							strippedText = Util.stripTrailingSpaces(strippedText);
							if(strippedText.length()!=0) {
								layout = new TextLayout(strippedText, getFont(), this.getFontRenderContext());
								advance = measureWidth(layout, strippedText);
							}
						} else {
							advance = measureWidth(layout, strippedText);
						}		
						// For example, itsWidth 100 and advance 40 give layoutX itsX + 30.
						layoutX = itsX + (float)((itsWidth - advance ) / 2);
					}
					break;
					case ALIGN_JUSTIFIED: {
						// lines ending with a line feed and the last line are left aligned
						if(start<text.length() && text.charAt(start-1)!='\n')
						{
							// Stretches the line to the full available width; it is placed at
							// itsX.
							layout = layout.getJustifiedLayout(itsWidth);
							layoutX = itsX;
						}
						else
							layoutX = (layout.isLeftToRight()) ? itsX: (float)width - layout.getAdvance() - itsX;
								
					}
					break; 
				}

				lines.add( new LineLayout(layout, layoutX, textHeight, strippedText) );
				textHeight += layout.getDescent() + layout.getLeading();
				// Uses itsX rather than layoutX, so right and centre shifts do not enlarge the
				// minimum width.
				if(maxLineWidth < layout.getAdvance()+itsX)
					maxLineWidth = layout.getAdvance()+itsX;
			}
			if(length<0) length = textHeight;
			Rectangle2D maxRect = getFont().getMaxCharBounds(getFontRenderContext());
			float topLimit = (float)(maxRect.getHeight() + maxRect.getY() );
			if(lines.size()>0) {
				// The y values of the first and last stored lines are their baselines.
				firstBaseline = ((LineLayout)lines.get(0)).y;
				lastBaseline = ((LineLayout)lines.get(lines.size()-1)).y;
			}
		} catch (Throwable thrown) {
			// Rethrows any failure, including the checked AttributeException, unchanged, even
			// though layoutLines declares no checked exceptions.
			throw sneakyThrow(thrown);
		}
	}
	
	protected void readFidelity(Attributes atts) {
		fidelity = AttributeHelper.getBooleanAttribute(atts, "fidelity", false);
	}
	
	protected void readTrimText(Attributes atts)
	{
		trimMode = AttributeHelper.getIntOption(atts, "trimText",
		                        new String[] {"left", "right", "both", "compress"},
		                        new int[] {TRIM_LEFT, TRIM_RIGHT, TRIM_BOTH, TRIM_COMPRESS},
		                        TRIM_NONE );
	}

	protected void readLocalizeText(Attributes atts)
	{
		localizeText = AttributeHelper.getBooleanAttribute(atts, "localizeText", false);
	}
	
	@Override
	public void readAlignment( Attributes atts )
	{
		String s = AttributeHelper.getStringAttribute( atts, "alignment", null );
		// With no "alignment" attribute, the box is placed by its left baseline edge. This sets
		// the inherited placement field, not the text alignment.
		if ( s == null )
			super.alignment = ALIGN_BASELINE | BASELINE_LEFT | BASELINE_LEFT_EDGE;
		else
			super.readAlignment( atts);
	}
	
	@Override
	protected double getMinLength()
	{
		return textHeight;
	}
	
	@Override
	protected double getMinWidth()
	{
		return maxLineWidth;
	}

	protected void readText(Attributes atts)
	{
		// Same steps as WordBox: read the text, optionally translate it, then trim it per
		// trimMode.
		text = AttributeHelper.getStringAttribute(atts, "text", "");

		if ( localizeText )
			text = getContext().getTranslator().resolve( text );

		if ( trimMode == TRIM_LEFT ) {
			text = Util.stripLeadingSpaces( text );
		} else if ( trimMode == TRIM_RIGHT ) 
			text = Util.stripTrailingSpaces( text );
		else if ( trimMode == TRIM_COMPRESS )
			text = Util.collapseSpaces( text );
		else if ( trimMode == TRIM_BOTH )
			text = text.trim();
	}

	protected void readAntialias(Attributes atts) {
		antialiasPreview = AttributeHelper.getBooleanAttribute(atts,
			"antialiasPreview", true);
	}	

	public void readIndent(Attributes atts) throws AttributeException {
		

		// Inside the indent expression, "max" is the parent's relative width for this box and
		// "rest" is the sibling width. Any other name is converted as a unit to points. A parent
		// that is missing or not a LayoutNode throws, and string values are not supported.
		VariableResolver varRes = new VariableResolver()
				{
					@Override
					public double getNumericValue(String name)
					throws UnknownUnitException
					{
						if(name.equals("max")) {
							if(getParent()!=null && getParent() instanceof LayoutNode) {
								return getParent().getRelativeWidth(WordWrapBox.this);
							} else if(getParent()==null){
								throw new CantHappenException(Res.getCodedMessage(31378, "layoutnode", "WordWrapBox.getVal", "Internal error: No parent"));
							} else {
								throw new CantHappenException(Res.getCodedMessageWithArgs(31379, "layoutnode", "WordWrapBox.getVal", "Internal error: Parent not of type LayoutNode (type={0})", new Object[] {getParent().getClass().getName()}));
							}
						} else if(name.equals("rest")) {
							if(getParent()!=null && getParent() instanceof LayoutNode) {
								return getParent().getSiblingWidth(WordWrapBox.this);
							} else if(getParent()==null){
								throw new CantHappenException(Res.getCodedMessage(31380, "layoutnode", "WordWrapBox.getVal", "Internal error: No parent"));
							} else {
								throw new CantHappenException(Res.getCodedMessageWithArgs(31381, "layoutnode", "WordWrapBox.getVal", "Internal error: Parent not of type LayoutNode (type={0})", new Object[] {getParent().getClass().getName()}));
							}
						}
						return getContext().getDimensionResolver().unitToPoints(name);
					}

					@Override
					public String getStringValue(String name)
					{
						throw new CantHappenException("Huh?");
					}
				};
		String expr = AttributeHelper.getStringAttribute(atts, "indent", null);
		if(expr==null){
			// A missing indent means no indent on any line.
			indent = 0;
		} else {
			try {
				indent = ExpressionParser.evalNumeric(expr, getContext().getDimensionResolver(), varRes);
			} catch (ExpressionException e) {
				// Parse errors are reported against the "indent" attribute, with the original
				// exception kept as the cause.
				throw new AttributeException(atts, "indent", e.getMessage(), e);
			}
		}
	}
	@Override
	void clampToSize(Point2D.Double point) {
		if(lines.size()==0) {
			super.clampToSize(point);
			return;
		}
		LineLayout line = (LineLayout)lines.get(0);
		// Snaps y to a line grid built from the first line: the step is ascent+descent+leading,
		// starting at ascent+descent. With ascent 8, descent 2 and leading 2, y 35 gives
		// floor(25/12) = 2 and y = 10 + 24 = 34, limited by length. x is limited to width.
		double distance = line.layout.getAscent()+line.layout.getDescent();
		double times = Math.floor(((point.getY()-distance)/(line.layout.getLeading()+distance)));
		double delta = distance + times * (line.layout.getLeading() + distance);
		point.setLocation(Math.min(width,point.getX()), Math.min(length,delta));
	}
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Painting is recorded once, before default serialization, so the recorder is written
		// while the transient lines are not.
		if(recorder==null) {
			Graphics2DRecorder currentRecorder = new Graphics2DRecorder();
			Graphics2D g = currentRecorder.createRecorder();
			paintContent(g);
			g.dispose();
			// recorder is assigned only after paintContent has run, because a non-null recorder
			// would make paintContent replay instead of drawing the lines.
			recorder = currentRecorder;
		}
		out.defaultWriteObject();
	}
	/**
	 * Wraps the real graphics while TextLayout.draw runs and turns its glyph-vector calls into
	 * drawString calls with the line's text. Unjustified lines are drawn as one string.
	 */
	class TextGlyphProxy extends Graphics2DProxy
	{
		public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";
		
		String text;
		public TextGlyphProxy(Graphics2D graphics2D)
		{
			super(graphics2D);
		}
		
		public void setText( String str) { text = str; }
		
		@Override
		public void drawGlyphVector(GlyphVector glyphVector, float x, float y)
		{
			if ( WordWrapBox.this.alignment != ALIGN_JUSTIFIED )
			{
				drawString( text, x, y);
			}
			else 
			{
				final int glyphs = glyphVector.getNumGlyphs();
				
				// Word positions are read by glyph index, so they need one glyph per character;
				// otherwise the glyphs are drawn as they are.
				if ( glyphs != text.length() )
				{
					LOG.warn( 
						Res.getLocalizedMessage("layoutnode", "WordWrapBox.MyGraphics2DProxy.drawGlyphVector",
						"cannot draw adjusted text in text mode (1)" ));
					
					super.drawGlyphVector( glyphVector, x, y);
				}
				else if ( glyphs > 0 )
				{
					// Each word is drawn at its first glyph's x. For "ab  cd", "ab" is drawn at
					// glyph 0's x and "cd" at glyph 4's x, which keeps the justified gaps.
					double xp = glyphVector.getGlyphPosition(0).getX();
	
					int iStart = 0;
					int i = 0; 
					
					while( i < glyphs ) 
					{
						// Find start of a word
						while(i < glyphs && !Character.isWhitespace(text.charAt(i)) ) 
							++i;
		
						// Render it when followed by a space; the last part is rendered below
						if(i > iStart && i < glyphs)
							drawString( text.substring(iStart, i), (float)(x + xp), y);
		
						// Find start of a space
						while( i < glyphs && Character.isWhitespace(text.charAt(i)) )
							++i;
		
						if ( i < glyphs)
						{
							xp = glyphVector.getGlyphPosition(i).getX();
							iStart = i;
						}
					}
		
					// Draws the final word, which the loop skips because no whitespace follows it.
					if ( i > iStart)
						drawString( text.substring(iStart, glyphs), (float)(x + xp), y);
				}
			}
		}
	}
	@Override
	public void paintContent(Graphics2D g2) {
		if(recorder!=null) {
			// Once recorded, painting always replays and ignores fidelity and lines.
			recorder.replay(g2);
			return;
		}
		if(fidelity) {
			for(int i = 0; i < lines.size(); ++i) {
				LineLayout line = (LineLayout)lines.get(i);
				line.layout.draw(g2, (float)line.x, (float)line.y);
			}
		} else {
			TextGlyphProxy proxy = new TextGlyphProxy( g2 );
			for(int i = 0; i < lines.size(); ++i) {
				LineLayout line = (LineLayout)lines.get(i);
				// The proxy draws whatever text was set last, so it must be set before each line
				// is drawn.
				proxy.setText( line.text );
				line.layout.draw( proxy, (float)line.x, (float)line.y);
			}
		}
	}
	@Override
	protected void resetCorner(java.awt.geom.Point2D.Double pos)
	{ pos.x=0; pos.y=firstBaseline; }
	
	@Override
	protected void setSizeCorner(java.awt.geom.Point2D.Double pos)
	{ pos.x=width; pos.y=lastBaseline; }

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
