/*
 * Translates a stream of SVG start, end and character events into PXML output elements. The root
 * svg element becomes a LAYOUTNODE holding a TRANSFORMNODE, g and use become TRANSFORMNODEs, the
 * shapes and path become CANVASPATH elements with a path string, image becomes an IMAGEBOX and
 * text becomes WORDBOX elements. Each start event first resolves its attributes through the
 * AttributeStack; the element is then either stored in a SaxNode tree while inside defs, or
 * dispatched by tag name to a start method, and the closing tag runs the matching end method and
 * pops the stack. The start methods share one scratch attribute set that each clears and refills
 * before writing. Text is gathered across character events and written only when its text element
 * ends, and a use element finds a stored defs node by id and hands it to sendElement inside a
 * TRANSFORMNODE that shifts it by the use element's x and y.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;

import java.awt.geom.AffineTransform;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Extends NSStyleSheet and overrides getNamespaceURI and getOutputNamespaceURI below to take SVG
 * as input and write PXML. The writeStartElement, writeElement and writeEndElement calls used
 * throughout are not declared here and come from the superclass chain.
 */
public class SvgToPxmlStyleSheet
extends NSStyleSheet
{
   public final static String copyright =
      "(c) Copyright Example Software Inc.";

   /**
    * Used only for warnings: ignored SVG tags, an ignored pathLength attribute, and an image
    * element without an address.
    */
   static Logger logger = Logger.getLogger( SvgToPxmlStyleSheet.class );

   /**
    * The dispatch in handleStartElement and handleEndElement compares tags with equals, so a match
    * does not depend on the intern calls.
    */
   final static String defsTag       = "defs".intern();
   final static String svgTag        = "svg".intern();
   final static String rectTag       = "rect".intern();
   final static String circleTag     = "circle".intern();
   final static String polylineTag   = "polyline".intern();
   final static String polygonTag    = "polygon".intern();
   final static String gTag          = "g".intern();
   final static String textTag       = "text".intern();
   final static String ellipseTag    = "ellipse".intern();
   final static String lineTag       = "line".intern();
   final static String pathTag       = "path".intern();
   final static String imageTag      = "image".intern();
   final static String tspanTag      = "tspan".intern();
   final static String useTag        = "use".intern();

   /**
    * stateNone is the initial value of textState. startText sets stateTextElement, which makes
    * characters append to the "text" attribute. stateTextContent sends characters to textBuffer
    * instead.
    */
   final static int stateNone        = 0;
   final static int stateTextElement = 1;
   final static int stateTextContent = 2;

   /**
    * Nesting depth of defs elements. While it is above zero, elements are stored under rootNode
    * instead of being written out.
    */
   protected int     defsDepth  = 0;
   protected boolean skipping   = false;
   /**
    * Chooses where characters puts character data: the text attributes, textBuffer, or the
    * superclass.
    */
   protected int     textState  = stateNone;
   /**
    * Appended to by characters only while textState is stateTextContent.
    */
   StringBuffer      textBuffer;

   /**
    * Copy of the current text element's resolved attributes. characters keeps appending to its
    * "text" attribute, and endText and getInheritedValue read from it.
    */
   AttributesImpl    textAttributes;
   /**
    * Attributes of the most recent tspan inside the current text element. startText resets it to
    * null, and a later tspan replaces an earlier one.
    */
   AttributesImpl    tspanAttributes;

   /**
    * Scratch attribute set shared by every method that writes output, and each of them clears it
    * first. startImage and endText call startGroup before building their own attributes, because
    * startGroup clears and writes this same set.
    */
   AttributesImpl    outputAttributes = new AttributesImpl();
   AttributesImpl    spareAttributes  = new AttributesImpl();

   /**
    * Supplies each element's attributes with inherited values resolved. handleEndElement pops it
    * once for every end event, whether the element was stored, dispatched or ignored.
    */
   protected AttributeStack converter      = new AttributeStack();

   /**
    * Root of the tree of elements captured inside defs. SaxNodes are created only in the defs
    * branch of handleStartElement, so startUse can resolve only ids of elements that were stored
    * there.
    */
   SaxNode             rootNode     = new SaxNode( NamespaceURIs.svgNamespace );

   /**
    * Innermost open stored node while inside defs. New stored elements become its children, and
    * handleEndElement moves it back to the parent.
    */
   SaxNode             currentNode  = rootNode;


   /**
    * Constructor.
    *
    * @param sheet parent stylesheet
    *
    */
   public SvgToPxmlStyleSheet(StyleSheet sheet)
   {
      super( sheet );
   }


   /**
    * Returns the namespace URI that this stylesheet wants to process events
    * for.
    *
    * @return namespace URI that this stylesheet wants to process events for.
    */
   @Override
   protected String getNamespaceURI()
   {
      return NamespaceURIs.svgNamespace;
   }


   /**
    * Return the namespace URI to the output document
    *
    * @return the namespace URI to the output document
    */
   @Override
   protected String getOutputNamespaceURI()
   {
      return NamespaceURIs.pxmlNamespace;
   }


   /**
    * Handles the start of an SVG element.
    *
    * @param tag name of the element
    * @param attrs attributes for the element
    */
   @Override
   public void handleStartElement(String tag, Attributes attrs)
   {
      // The attributes are resolved before the defs test, so stored elements keep their inherited
      // values when they are sent later. Every start event gets a matching popAttributes in
      // handleEndElement, including tags that are only logged and skipped here.
      AttributesImpl impl = converter.inheritAttributes( attrs );


      //
      // If we hit a "def"-tag we increase the depth counter
      //
      if( tag.equals( defsTag ) )
         defsDepth++;

      //
      // If we are in, or hit the opening tag of "def" section we collect all
      // SVG elements there for later use.
      //
      if( defsDepth > 0 )
      {
         // The defsDepth increment happens before the depth test, so the defs element itself is
         // stored too, and the elements inside it become its descendants in the tree under
         // rootNode.
         SaxNode child = new SaxNode( currentNode,
                                      NamespaceURIs.svgNamespace,
                                      tag,
                                      impl
                                    );

         // The node returned by addChild becomes current, so the following start events nest below
         // it until the matching end event restores the parent.
         currentNode = currentNode.addChild( child );
         // Stored elements produce no output here. Their content is written only when a use
         // element refers to one of them by id.
         return;
      }


      //
      // Outside a defs section the tags are mapped directly
      //
           if( tag.equals( svgTag      ) ) startSvg     ( impl );
      else if( tag.equals( rectTag     ) ) startRect    ( impl );
      else if( tag.equals( circleTag   ) ) startCircle  ( impl );
      else if( tag.equals( ellipseTag  ) ) startEllipse ( impl );
      else if( tag.equals( lineTag     ) ) startLine    ( impl );
      else if( tag.equals( polylineTag ) ) startPolyline( impl );
      else if( tag.equals( polygonTag  ) ) startPolygon ( impl );
      else if( tag.equals( pathTag     ) ) startPath    ( impl );
      else if( tag.equals( gTag        ) ) startGroup   ( impl );
      else if( tag.equals( imageTag    ) ) startImage   ( impl );
      else if( tag.equals( tspanTag    ) ) startTspan   ( impl );
      else if( tag.equals( textTag     ) ) startText    ( impl );
      else if( tag.equals( useTag      ) ) startUse     ( impl );
      else {

         //
         // Otherwise skip the tag
         //
         logger.warn( Res.formatMessage( "stylesheet",
                             "SvgToPxmlStyleSheet.startMyElementEvent",
                             "ignoring SVG tag \"{0}\"",
                             new Object[] { tag }
                           )
                              );
      }
   }


   /**
    * Handles the end of an SVG element.
    *
    * @param tag name of the element
    */
   @Override
   public void handleEndElement(String tag)
   {
      // The counter drops before the depth test. When the outermost defs closes, its end event
      // therefore takes the normal path below, where no end method matches "defs" and only the
      // attribute stack is popped.
      if( tag.equals( defsTag ) )
         defsDepth--;

      if( defsDepth > 0 )
      {
         // Undoes the descent made in handleStartElement, so the next stored element becomes a
         // sibling of the one that just closed.
         currentNode = currentNode.parent;
         // Keeps the attribute stack in step for stored elements, which return early and never
         // reach the pop at the end of this method.
         converter.popAttributes();
         return;
      }

           // Tags that were ignored at the start have no end method and fall through to the pop.
           // endImage and endTspan are empty because startImage writes a complete element and
           // startTspan only records attributes.
           if( tag.equals( svgTag      ) ) endSvg     ();
      else if( tag.equals( rectTag     ) ) endRect    ();
      else if( tag.equals( circleTag   ) ) endCircle  ();
      else if( tag.equals( ellipseTag  ) ) endEllipse ();
      else if( tag.equals( lineTag     ) ) endLine    ();
      else if( tag.equals( polylineTag ) ) endPolyline();
      else if( tag.equals( polygonTag  ) ) endPolygon ();
      else if( tag.equals( pathTag     ) ) endPath    ();
      else if( tag.equals( gTag        ) ) endGroup   ();
      else if( tag.equals( imageTag    ) ) endImage   ();
      else if( tag.equals( tspanTag    ) ) endTspan   ();
      else if( tag.equals( textTag     ) ) endText    ();
      else if( tag.equals( useTag      ) ) endUse     ();

      // Runs for every dispatched or ignored tag, pairing with the inheritAttributes call made
      // when the element started.
      converter.popAttributes();
   }


   /**
    * Routes character data by textState. Inside a text element the data is kept until endText
    * writes it; otherwise the superclass handles it.
    */
   @Override
   public void characters( String str )
   {
      //
      // Collect the character data of text elements
      //
      if( textState == stateTextElement )
      {
         // Inside defs the data goes onto the attributes of the innermost stored node, so it
         // travels with that node when a use element sends it later.
         AttributesImpl impl;
         if( defsDepth > 0 ) {
            impl = currentNode.getAttributes();
         }
         else
            impl = textAttributes;

         // Appends to any text already present instead of replacing it. Text split over several
         // events therefore joins up, for example "Hel" then "lo" gives "Hello", and so does text
         // from tspan children, which leave textState unchanged.
         String current = AttributeHelper.getStringAttribute( impl,
                                                              "text",
                                                              ""
                                                            );
         AttributeHelper.setAttribute( impl,
                                       "text",
                                       current + str
                                     );
      }
      else if( textState == stateTextContent )
         textBuffer.append( str );
      else
         super.characters( str );
   }


   /**
    * Writes two nested elements: a LAYOUTNODE sized from width and height and scaled by viewBox,
    * and inside it a TRANSFORMNODE that moves the viewBox origin to the canvas origin. endSvg
    * closes both.
    */
   protected void startSvg( Attributes attrs )
   {
      // layout node and transform node
      outputAttributes.clear();

      // Maps fill, stroke, fill-rule and transform of the svg element onto the LAYOUTNODE.
      mapCommonAttributes( attrs, outputAttributes );

      //
      // width to the canvas
      //
      String svgWidth = AttributeHelper.getStringAttribute( attrs,
                                                            "width",
                                                             null
                                                          );
      // A missing width becomes "max". The same value is reused below as the numerator of scaleX,
      // giving "max/(...)" in that case.
      String canvasWidth;
      if( svgWidth == null )
         canvasWidth = "max";
      else
         canvasWidth = convertLength( svgWidth );
      AttributeHelper.addAttribute( outputAttributes, "width",  canvasWidth );

      //
      // Height to the canvas
      //
      String svgHeight = AttributeHelper.getStringAttribute( attrs,
                                                            "height",
                                                             null
                                                          );
      String canvasHeight;
      if( svgHeight == null )
         canvasHeight = "max";
      else
         canvasHeight = convertLength( svgHeight );
      // PXML calls the vertical extent "length", so the SVG height goes under that name here and
      // in the other elements this class writes.
      AttributeHelper.addAttribute( outputAttributes, "length", canvasHeight );

      //
      // Canvas x position
      //
      String svgX = AttributeHelper.getStringAttribute( attrs,
                                                        "x",
                                                        null
                                                      );
      // x and y are copied only when present, because the LAYOUTNODE gets no position otherwise.
      if( svgX != null )
         AttributeHelper.addAttribute( outputAttributes,
                                       "x",
                                       convertLength( svgX )
                                     );

      //
      // Canvas y position
      //
      String svgY = AttributeHelper.getStringAttribute( attrs,
                                                        "y",
                                                        null
                                                      );
      if( svgY != null )
         AttributeHelper.addAttribute( outputAttributes,
                                   "y",
                                   convertLength( svgY )
                                 );

      // With compatLevel1 set, this pair of attributes is added to the LAYOUTNODE and
      // TRANSFORMNODE here and to group, image, path, use and text elements elsewhere. Rect,
      // circle, ellipse, line and polyline/polygon output does not get it.
      if( StyleSheetMain.compatLevel1 )
      {
         AttributeHelper.addAttribute( outputAttributes,
                                       "orientation",
                                       "vertical"
                                     );
         AttributeHelper.addAttribute( outputAttributes, "mirrored", "true" );
      }

      // Scale according to viewBox
      String[] viewBox = tokenize( AttributeHelper.getStringAttribute( attrs,
                                                              "viewBox",
                                                              null
                                                            ),
                                 4,
                                 "viewBox"
                               );
      // tokenize returns null when viewBox is absent, which skips both the scale attributes here
      // and the transform instructions below. A viewBox without exactly four values throws
      // instead.
      if( viewBox != null )
      {
         // Each viewBox value is converted like any other length, so a plain "100" becomes
         // "100scrpixelsx" before it is used in the scale and the offset.
         for( int i = 0; i < viewBox.length; i++ )
            viewBox[ i ] = convertLength( viewBox[ i ] );

         // The scale is written as an expression of canvas size over viewBox extent. For example,
         // width="200px" with viewBox="0 0 100 50" gives scaleX
         // "200scrpixelsx/(100scrpixelsx)".
         String canvasScaleX = canvasWidth + "/(" +
                               viewBox[ 2 ] + ")";
         String canvasScaleY = canvasHeight + "/(" +
                               viewBox[ 3 ] + ")";

         AttributeHelper.addAttribute( outputAttributes,
                                       "scaleX",
                                       canvasScaleX
                                     );
         AttributeHelper.addAttribute( outputAttributes,
                                       "scaleY",
                                       canvasScaleY
                                     );
      }

      // The layout node is written before outputAttributes is cleared and reused for the transform
      // node.
      writeStartElement( "LAYOUTNODE",  outputAttributes );

      // write the transform
      outputAttributes.clear();

      // The matrix translates by the negated viewBox origin. For example, viewBox "10 20 100 50"
      // gives "matrix 1 0 0 1 -10scrpixelsx -20scrpixelsx", which puts the viewBox corner at the
      // canvas origin.
      if( viewBox != null )
      {
         String transformInstructions = "matrix 1 "  +
                   "0 0 1 -" + viewBox[ 0 ] + " -" + viewBox[ 1 ];

                AttributeHelper.addAttribute( outputAttributes,
                                              "transformInstructions",
                                              transformInstructions
                            );
      }

      if( StyleSheetMain.compatLevel1 )
      {
         AttributeHelper.addAttribute( outputAttributes,
                                       "orientation",
                                       "vertical"
                                     );
         AttributeHelper.addAttribute( outputAttributes, "mirrored", "true" );
      }

      // "max" in both directions lets the transform node fill the layout node around it.
      AttributeHelper.addAttribute( outputAttributes, "width",  "max" );
      AttributeHelper.addAttribute( outputAttributes, "length", "max" );

      //
      // Write the start element
      //
      writeStartElement( "TRANSFORMNODE", outputAttributes );
   }


   /**
    * Translates the presentation attributes shared by svg, the shapes, paths and groups into PXML
    * names in dest, and turns an SVG transform list into a single "transformInstructions" matrix.
    */
   protected void mapCommonAttributes( Attributes attrs, AttributesImpl dest )
   {
      // Throwable is caught and rethrown through sneakyThrow, so the AttributeException raised for
      // a bad transform reaches callers unchanged, even though this method and its callers declare
      // no checked exceptions.
      try {
         String fill = AttributeHelper.getStringAttribute( attrs,
                                                           "fill",
                                                           null
                                                         );
         // A missing fill counts as no fill. Any other value is passed on unchanged as the PXML
         // color.
         if( fill == null || fill.equals( "none" ) )
            AttributeHelper.addAttribute( dest, "fill",  "false" );
         else {
            AttributeHelper.addAttribute( dest, "color", fill    );
            AttributeHelper.addAttribute( dest, "fill",  "true"  );
         }

         // Winding rule
         String windingRule = AttributeHelper.getStringAttribute( attrs,
                                                                  "fill-rule",
                                                                  null
                                                               );
         // A missing fill-rule or "nonzero" gives "nonZero", and "evenodd" gives "evenOdd". Any
         // other value adds no windingRule at all.
         if( windingRule == null || windingRule.equals( "nonzero" ) )
              AttributeHelper.addAttribute( dest, "windingRule", "nonZero" );
         else if( windingRule.equals( "evenodd" ) )
              AttributeHelper.addAttribute( dest, "windingRule", "evenOdd" );

         String lineColor = AttributeHelper.getStringAttribute( attrs,
                                                                "stroke",
                                                                null
                                                              );
         // A stroke of "none", or no stroke, leaves lineColor unset.
         if( lineColor != null && !lineColor.equals( "none" ) )
            AttributeHelper.addAttribute( dest, "lineColor", lineColor );

         String lineWidth = AttributeHelper.getStringAttribute( attrs,
                                                                "stroke-width",
                                                                null
                                                              );
         // A missing stroke-width is written as one screen pixel. A given width goes through
         // convertLength, so "2" becomes "2scrpixelsx".
         if( lineWidth != null )
            AttributeHelper.addAttribute( dest,
                                          "lineWidth",
                                          convertLength( lineWidth )
                                        );
         else
            AttributeHelper.addAttribute( dest, "lineWidth", "1scrpixelsx" );

         String transform = AttributeHelper.getStringAttribute( attrs,
                                                                "transform",
                                                                null
                                                              );
         // The commands are combined in one AffineTransform, starting from the identity.
         if( transform != null )
         {
            AffineTransform at = new AffineTransform();
            // Brackets, commas and blanks all split tokens, so "translate(10,20) rotate(45)"
            // yields translate, 10, 20, rotate, 45. Tabs and line breaks are not delimiters.
            StringTokenizer  tokenizer = new StringTokenizer( transform,
                                                              " (),"
                                                            );

            // Shared argument buffer. It is refilled for each command and at the end receives the
            // six matrix entries.
            double[] args = new double[ 6 ];
            // Holds a token that scale read ahead but could not parse as a number, so the next
            // pass of the loop treats it as the next command.
            String   pending = null;

            // The loop also continues when the tokenizer is empty but a read-ahead token is still
            // pending, as after "scale(2) rotate(30)".
            while( pending != null || tokenizer.hasMoreElements() )
            {
               String token = pending != null ? pending : tokenizer.nextToken();
               pending = null;

               // translate, scale, shear and rotate on AffineTransform each concatenate on the
               // right, so the commands take effect in the order they are listed, the same way as
               // the SVG transform list.
               if( token.equals( "translate" ) )
               {
                  // Exactly two numbers are read. A translate with one value takes the next
                  // command name as its second number and fails to parse it.
                  parseDoubles( tokenizer, args, 2, token );
                  at.translate( args[ 0 ], args[ 1 ] );
               }
               else if( token.equals( "scale" ) )
               {
                  // The second scale value is optional and defaults to the first. A following
                  // token that is not a number is taken as the next command.
                  parseDoubles( tokenizer, args, 1, token );
                  args[ 1 ] = args[ 0 ];
                  if( tokenizer.hasMoreTokens() )
                  {
                     // For "scale(2) rotate(30)" the token after 2 is "rotate". It fails to parse,
                     // so the scale stays uniform at 2 and "rotate" is kept as pending.
                     String next = tokenizer.nextToken();
                     try {
                        args[ 1 ] = Double.parseDouble( next );
                     }
                     catch( NumberFormatException nfe )
                     {
                        pending = next;
                     }
                  }
                  at.scale( args[ 0 ], args[ 1 ] );
               }
               else if( token.equals( "skew" ) )
               {
                  // Takes two shear factors directly, not angles, unlike skewX and skewY below.
                  parseDoubles( tokenizer, args, 2, token );
                  at.shear( args[ 0 ], args[ 1 ] );
               }
               else if( token.equals( "skewX" ) )
               {
                  parseDoubles( tokenizer, args, 1, token );
                  // The angle is in degrees and becomes the shear factor tan(angle). For example,
                  // skewX(45) gives a horizontal shear factor of 1.
                  at.shear( Math.tan( Math.toRadians( args[ 0 ] ) ), 0 );
               }
               else if( token.equals( "skewY" ) )
               {
                  parseDoubles( tokenizer, args, 1, token );
                  at.shear( 0, Math.tan( Math.toRadians( args[ 0 ] ) ) );
               }
               else if( token.equals( "rotate" ) )
               {
                  // Only the angle is read and turned from degrees to radians, so 90 gives PI/2.
                  // In "rotate(45 10 10)" the centre values are left over, become the next command
                  // tokens, and raise the invalid-command exception.
                  parseDoubles( tokenizer, args, 1, token );
                  at.rotate( (args[ 0 ] / 180.0) * Math.PI );
               }
               else if( token.equals( "matrix" ) )
               {
                  parseDoubles( tokenizer, args, 6, token );
                  // setTransform overwrites whatever was combined before it instead of
                  // concatenating.
                  at.setTransform( args[ 0 ],
                                   args[ 1 ],
                                   args[ 2 ],
                                   args[ 3 ],
                                   args[ 4 ],
                                   args[ 5 ]
                                 );
               }
               else
                  throw new AttributeException(
                                      this.getClass().getName(),
                                      "transform",
                                      Res.getCodedMessageWithArgs( 33131,
                                             "stylesheet",
                                             "SvgToPxmlStyleSheet.mapCommonAttributes",
                                             "Invalid command in transform " +
                                             "attribute (\"{0}\")",
                                             new Object[] { transform }
                                           )
                                                 );
            }

            // convert the matrix elements to a transformInstructions string
            at.getMatrix( args );

            // getMatrix stores m00, m10, m01, m11, m02 and m12, which is the a b c d e f order of
            // an SVG matrix. The values print as Java doubles with no unit, so "translate(10,20)"
            // becomes "matrix 1.0 0.0 0.0 1.0 10.0 20.0".
            String matrix = args[ 0 ] + "";
            for( int i = 1; i < 6; i++ )
               matrix += " " + args[ i ];

            AttributeHelper.addAttribute( dest,
                                          "transformInstructions",
                                          "matrix " + matrix
                                        );
         }
      }
      catch( Throwable t )
      {
         // The return value is never used, because sneakyThrow always throws. The throw keyword
         // only tells the compiler that this path ends.
         throw sneakyThrow( t );
      }
   }


   /**
    * Reads the next numRequired tokens into doubles[0] onward and leaves later entries unchanged.
    * It throws an AttributeException when there are too few tokens left (code 33132) or a token is
    * not a number (code 33133).
    */
   protected void parseDoubles( final StringTokenizer tokenizer,
                                final double[] doubles,
                                final int numRequired,
                                final String command )
   throws AttributeException
   {
      // countTokens counts every remaining token, including later command names, so this check
      // only catches input that ends early. "translate(5) scale(2)" passes with three tokens left
      // and then fails because "scale" is not a number.
      if( tokenizer.countTokens() < numRequired )
      throw new AttributeException(
                                   this.getClass().getName(),
                                   "",
                                   Res.getCodedMessageWithArgs( 33132,
                                          "stylesheet",
                                          "SvgToPxmlStyleSheet.parseDoubles",
                                          "Not enough arguments to {0} " +
                                          "command in transform attribute. " +
                                          "Required are {1}",
                                          new Object[]
                                          {
                                             command,
                                             Integer.valueOf( numRequired )
                                          }
                                        )
                                  );

      // Double.parseDouble accepts forms such as "1e3" and "-0.5". A unit suffix such as "10px"
      // makes it throw.
      for( int i = 0; i < numRequired; i++ )
      {
         String token = tokenizer.nextToken();
         try {
            doubles[ i ] = Double.parseDouble( token );
         }
         catch( NumberFormatException nfe )
         {
            throw new AttributeException(
                                   this.getClass().getName(),
                                   "",
                                   Res.getCodedMessageWithArgs( 33133,
                                          "stylesheet",
                                          "SvgToPxmlStyleSheet.parseDoubles",
                                          "Cannot parse argument \"{0}\" " +
                                          "as number for the {1} command " +
                                          "in transform attribute",
                                          new Object[] { token, command }
                                        )
                                         );
         }
      }
   }


   /**
    * Splits an attribute into exactly numExpected tokens and throws a coded AttributeException
    * (33134) when the count differs. It is used for viewBox with four values.
    */
   protected String[] tokenize( final String str,
                                final int    numExpected,
                                final String attribute )
   {
      try {
         // A missing attribute gives null instead of an error, so callers can treat the attribute
         // as optional.
         if( str == null )
            return null;

         // Splits on whitespace and commas, so "0,0,100,100" and "0 0 100 100" give the same four
         // tokens.
         StringTokenizer tokenizer = new StringTokenizer( str, " \t\n\r\f," );

         // Both too many and too few values fail. For example, "0 0 100" with four expected
         // reports a count of 3.
         int count = tokenizer.countTokens();
         if( count != numExpected ) {
            throw new AttributeException(
                                      this.getClass().getName(),
                                      "",
                                      Res.getCodedMessageWithArgs( 33134,
                                             "stylesheet",
                                             "SvgToPxmlStyleSheet.tokenize",
                                             "Wrong number of matrix values in "+
                                             "{0} attribute ({1}) required " +
                                             "are {2}",
                                             new Object[]
                                             {
                                                attribute,
                                                Integer.valueOf( count ),
                                                Integer.valueOf( numExpected )
                                             }
                                           )
                                         );
         }

         String tokens[] = new String[ count ];
         for( int i = 0; i < count; i++ )
            tokens[ i ] = tokenizer.nextToken();

         return tokens;
      }
      catch( Throwable t )
      {
         throw sneakyThrow( t );
      }
   }


   /**
    * converts the svg length string to pxml
    *
    * @param str the svg length string
    *
    * @return the pxml length string
    */
   protected String convertLength( String str )
   {
      // The suffix decides the result: "12px" gives "12scrpixelsx", "2em" gives 2 times the width
      // of "M", "1ex" gives 1 times the width of "X", "50%" gives "50/100*max", and a bare "7"
      // gives "7scrpixelsx". Other endings such as "3cm" pass through unchanged. str must be
      // non-null and non-empty, because the last test reads its final character.
      if( str.endsWith( "px" ) )
         return  str.substring( 0, str.length()-2 ) + "scrpixelsx";
      else if( str.endsWith( "em" ) )
         return  str.substring( 0, str.length()-2 ) + "*width(\"M\")";
      else if( str.endsWith( "ex" ) )
         return  str.substring( 0, str.length()-2 ) + "*width(\"X\")";
      else if( str.endsWith( "%" ) )
         return  str.substring( 0, str.length()-1 ) + "/100*max";
      else if( Character.isDigit( str.charAt( str.length()-1 ) ) )
         return str       + "scrpixelsx";

      // else default (cm, mm , pc ...
      return str;
   }


   /**
    * Closes the elements in the reverse of the order startSvg opened them.
    */
   protected void endSvg()
   {
      writeEndElement( "TRANSFORMNODE"   );
      writeEndElement( "LAYOUTNODE"      );
   }


   /**
    * Writes the rectangle as a CANVASPATH whose path is built as a string of converted lengths. A
    * missing x, y, width or height counts as "0".
    */
   protected void startRect( Attributes attrs )
   {
      outputAttributes.clear();
      mapCommonAttributes( attrs, outputAttributes );

      String x      = AttributeHelper.getStringAttribute( attrs,
                                                          "x",
                                                          "0"
                                                        );
      x = convertLength( x );

      String y      = AttributeHelper.getStringAttribute( attrs,
                                                          "y",
                                                          "0"
                                                        );
      y = convertLength( y );

      String width  = AttributeHelper.getStringAttribute( attrs,
                                                          "width",
                                                          "0"
                                                        );
      width = convertLength( width );

      String height = AttributeHelper.getStringAttribute( attrs,
                                                          "height",
                                                          "0"
                                                        );
      height = convertLength( height );

      // rx and ry are kept raw here and converted only when rounded corners are drawn, so the "0"
      // comparisons below test the original text.
      String rx = AttributeHelper.getStringAttribute( attrs,
                                                      "rx",
                                                      null
                                                    );
      String ry = AttributeHelper.getStringAttribute( attrs,
                                                      "ry",
                                                      null
                                                    );

      // if only one radius is given (or the other one is zero) it is used
      // for both
      if( ry == null || ry.equals( "0" ) )
         ry = rx ;

      // After both swaps, one given radius serves for both. rx="5" alone gives 5 and 5, ry="3"
      // alone gives 3 and 3, and neither gives null, which selects the square-cornered path.
      // rx="0" with ry="0" keeps "0" and still takes the rounded branch with zero radii.
      if( rx == null || rx.equals( "0" ) )
         rx = ry ;

      //
      // Now, construct the path string
      String path;
      // With x=10, y=20, width=30, height=40 this gives "M 10scrpixelsx 20scrpixelsx h
      // 30scrpixelsx v 40scrpixelsx h -30scrpixelsx z", a closed outline drawn with relative
      // moves.
      if( rx == null )
      {
         //
         // Easy to do as we don't have rounded corners!
         path = "M " + x + " " + y + " " + "h " + width + " " +
                "v " + height + " " +
                "h -" + width + " " + "z";
      }
      else
      {
         //
         // Convert the lengths to pxml lengths
         //
         rx = convertLength( rx );
         // The rounded outline is written as expressions of unit strings, such as "h
         // -30scrpixelsx+2*5scrpixelsx", instead of computed numbers. It starts on the top edge rx
         // before the right corner, and four "a" segments with sweep flag 1 turn the corners
         // between shortened v and h runs.
         ry = convertLength( ry );

         //
         // Clockwise starting from top right!
         path = "M " + x + "-" + rx   + "+" + width +
                         " "    + y   +
                " a "   + rx + " " + ry  + " 0 0 1 "  +
                            rx + " " + ry  + " "       +   "v " +
                height + "-2*" + ry +
                " a "   + rx + " " + ry + " 0 0 1 "  + "-" +
                            rx + " " + ry + " "       +   "h -" +
                              width  + "+2*" + rx +
                " a "   + rx + " " + ry + " 0 0 1 "  + "-" +
                            rx + " "  + "-" + ry  + " "   + "v -" +
                height + "+2*" + ry +
                " a "   + rx + " " + ry + " 0 0 1 "  + rx + " " + "-" + ry +
                " " +
                "z";
      }

      // The path is added after the common attributes, so it sits alongside fill, color, lineColor
      // and lineWidth on one element.
      AttributeHelper.addAttribute( outputAttributes, "path", path );
      writeStartElement( "CANVASPATH", outputAttributes );
   }


   protected void endRect()
   {
      writeEndElement( "CANVASPATH" );
   }


   /**
    * Writes the circle as a CANVASPATH made of two half arcs. cx and cy default to "0".
    */
   protected void startCircle( Attributes attrs )
   {
      outputAttributes.clear();
      mapCommonAttributes( attrs, outputAttributes );

      String cx      = AttributeHelper.getStringAttribute( attrs,
                                                          "cx",
                                                          "0"
                                                        );
      cx = convertLength( cx );

      String cy      = AttributeHelper.getStringAttribute( attrs,
                                                          "cy",
                                                          "0"
                                                        );
      cy = convertLength( cy );

      String r       = AttributeHelper.getStringAttribute( attrs,
                                                           "r",
                                                           null
                                                         );

      // Without r the element is still written, so endCircle has something to close, but it is
      // marked invisible and has no path.
      if( r == null )
         AttributeHelper.addAttribute( outputAttributes, "visible", "false" );
      else
      {
         r = convertLength( r );

         // Starts at the leftmost point and arcs across the diameter and back. For cx=50, cy=50,
         // r=10 the first arc ends at relative "2*10scrpixelsx 0" and the second at
         // "-2*10scrpixelsx 0". Two arcs are needed because a single SVG arc whose end point
         // equals its start point draws nothing.
         String path = "M " + cx + "-" + r  + " " + cy + " " +
                       "a " + r + " " + r + " 0 0 0 "  + "2*" + r + " 0" +
                       " a " + r + " " + r + " 0 0 0 "  + "-2*" + r + " 0" +
                      " z";

         AttributeHelper.addAttribute( outputAttributes, "path", path );
      }

      writeStartElement( "CANVASPATH", outputAttributes );
   }


   protected void endCircle()
   {
      writeEndElement( "CANVASPATH" );
   }


   /**
    * Builds the same two-arc outline as startCircle, with separate horizontal and vertical radii.
    */
   protected void startEllipse( Attributes attrs )
   {
      outputAttributes.clear();
      mapCommonAttributes( attrs, outputAttributes );

      String cx      = AttributeHelper.getStringAttribute( attrs,
                                                          "cx",
                                                          "0"
                                                        );
      cx = convertLength( cx );

      String cy      = AttributeHelper.getStringAttribute( attrs,
                                                          "cy",
                                                          "0"
                                                        );
      cy = convertLength( cy );

      String rx      = AttributeHelper.getStringAttribute( attrs,
                                                           "rx",
                                                           null
                                                          );

      String ry      = AttributeHelper.getStringAttribute( attrs,
                                                           "ry",
                                                           null
                                                          );

      // Both radii are required. If either is missing, the element is written invisible and has no
      // path.
      if( rx == null || ry == null )
         AttributeHelper.addAttribute( outputAttributes, "visible", "false" );
      else
      {
         rx = convertLength( rx );
         ry = convertLength( ry );

         String path = "M " + cx + "-" + rx  + " " + cy + " " +
                       "a " + rx + " " + ry + " 0 0 0 "  + "2*" + rx + " 0" +
                       " a " + rx + " " + ry + " 0 0 0 "  + "-2*" + rx + " 0" +
                      " z";

         AttributeHelper.addAttribute( outputAttributes, "path", path );
      }

      writeStartElement( "CANVASPATH", outputAttributes );
   }


   protected void endEllipse()
   {
      writeEndElement( "CANVASPATH" );
   }


   /**
    * Any missing end coordinate defaults to "0", so a line without attributes is a single point at
    * the origin.
    */
   protected void startLine( Attributes attrs )
   {
      outputAttributes.clear();
      mapCommonAttributes( attrs, outputAttributes );

      String x1      = AttributeHelper.getStringAttribute( attrs,
                                                           "x1",
                                                           "0"
                                                         );
      x1 = convertLength( x1 );

      String y1      = AttributeHelper.getStringAttribute( attrs,
                                                           "y1",
                                                           "0"
                                                         );
      y1 = convertLength( y1 );

      String x2      = AttributeHelper.getStringAttribute( attrs,
                                                           "x2",
                                                           "0"
                                                         );
      x2 = convertLength( x2 );

      String y2      = AttributeHelper.getStringAttribute( attrs,
                                                           "y2",
                                                           "0"
                                                         );
      y2 = convertLength( y2 );

      // For example, x1=0, y1=0, x2=10, y2=5 gives "M 0scrpixelsx 0scrpixelsx L 10scrpixelsx
      // 5scrpixelsx".
      String path = "M " + x1 + " " + y1 + " " +
                    "L " + x2 + " " + y2;

      AttributeHelper.addAttribute( outputAttributes, "path", path );

      writeStartElement( "CANVASPATH", outputAttributes );
   }


   protected void endLine()
   {
      writeEndElement( "CANVASPATH" );
   }

   protected void startPolyline( Attributes attrs )
   {
      // A polyline is left open. startPolygon calls the same method with closed set to true.
      startPolyPath(  attrs, false );
   }


   /**
    * Shared by polyline and polygon. It turns the points list into one move followed by a line to
    * each further point, and adds a closing z only when closed is true.
    */
   protected void startPolyPath( Attributes attrs, boolean closed )
   {
      outputAttributes.clear();
      mapCommonAttributes( attrs, outputAttributes );

      String pointsArg = AttributeHelper.getStringAttribute( attrs,
                                                             "points",
                                                              null
                                                           );
      // A missing points attribute still produces an element so that the end method has something
      // to close, but it is marked invisible.
      if( pointsArg == null )
           AttributeHelper.addAttribute( outputAttributes, "visible", "false" );
      else
      {
         // Throws when the number of values is odd, so the pairs read below always have both an x
         // and a y.
         String[] points = tokenizePoints( pointsArg, "points" );

         for( int i = 0; i < points.length; i++ )
            points[ i ] = convertLength( points[ i ] );

         // Assumes at least one pair, because points[0] and points[1] are read without a length
         // check.
         String path =  "M " + points[ 0 ] + " " + points[ 1 ];

         // For "0,0 10,0 10,10" this gives "M 0scrpixelsx 0scrpixelsx L 10scrpixelsx 0scrpixelsx L
         // 10scrpixelsx 10scrpixelsx", and a polygon gets " z" appended after that.
         for( int i = 2; i < points.length; i += 2 )
            path += " L " + points[ i ] + " " + points[ i +1 ];

         if( closed )
            path += " z";

         AttributeHelper.addAttribute( outputAttributes, "path", path );
      }

      writeStartElement( "CANVASPATH",  outputAttributes );
   }


   /**
    * Splits a points list on blanks and commas into raw tokens and rejects an odd count with coded
    * exception 33135. Tabs and line breaks are not separators here, unlike in tokenize.
    */
   protected String[] tokenizePoints( final String str,
                                      final String attribute )
   {
      try {
         StringTokenizer tokenizer = new StringTokenizer( str, " ," );
         // Runs of delimiters count as one, so "1, 2" and "1,2" both give two tokens.
         int count = tokenizer.countTokens();

         // check number of tokens
         if( count % 2 != 0 )
            throw new AttributeException(
                                     this.getClass().getName(),
                                     attribute,
                                     Res.getCodedMessageWithArgs( 33135,
                                            "stylesheet",
                                            "SvgToPxmlStyleSheet.polyLineTokenize",
                                            "Uneven number of values in " +
                                            "{0} attribute ({1})",
                                            new Object[]
                                            {
                                               attribute,
                                               Integer.valueOf( count )
                                            }
                                          )
                                        );

         String tokens[] = new String[ count ];
         for( int i = 0; i < count; i++ )
            tokens[ i ] = tokenizer.nextToken();

         return tokens;
      }
      catch( Throwable t )
      {
         throw sneakyThrow( t );
      }
   }

   protected void endPolyline()
   {
      writeEndElement( "CANVASPATH" );
   }


   /**
    * Same path as a polyline, closed with z.
    */
   protected void startPolygon( Attributes attrs )
   {
      startPolyPath( attrs, true );
   }


   protected void endPolygon()
   {
      writeEndElement( "CANVASPATH" );
   }


   /**
    * Writes a TRANSFORMNODE that carries the group's mapped presentation attributes, including its
    * transform as transformInstructions. startImage and endText also call it with their own
    * attributes to wrap a transformed element.
    */
   protected void startGroup( Attributes attrs )
   {
      outputAttributes.clear();
      // Fill and stroke values set on the group are written onto the TRANSFORMNODE itself.
      mapCommonAttributes( attrs, outputAttributes );

      if( StyleSheetMain.compatLevel1 )
      {
         AttributeHelper.addAttribute( outputAttributes,
                                       "orientation",
                                       "vertical"
                                     );
         AttributeHelper.addAttribute( outputAttributes, "mirrored", "true" );
      }


      // The group spans the whole available area and is marked selfPlacing and selfAdjusting. The
      // shapes inside it position themselves by their own coordinates.
      AttributeHelper.addAttribute( outputAttributes, "width",  "max" );
      AttributeHelper.addAttribute( outputAttributes, "length", "max" );
      AttributeHelper.addAttribute( outputAttributes,
                                    "selfPlacing",
                                    "true"
                                  );
      AttributeHelper.addAttribute( outputAttributes,
                                    "selfAdjusting",
                                    "true"
                                  );

      writeStartElement( "TRANSFORMNODE",  outputAttributes );
   }


   protected void endGroup()
   {
      writeEndElement( "TRANSFORMNODE" );
   }


   /**
    * Writes the image as one complete IMAGEBOX. When the image has a transform, it is wrapped in a
    * group opened and closed within this method, so endImage has nothing left to do.
    */
   protected void startImage( Attributes attrs )
   {
      //
      // Check for a transform
      //
      String transform = AttributeHelper.getStringAttribute( attrs,
                                                             "transform",
                                                             null
                                                           );
      // startGroup maps the image's own attributes, so its transform (and any fill or stroke) ends
      // up on the wrapping TRANSFORMNODE.
      if( transform != null )
         startGroup( attrs );

      // startGroup has already written its element from this shared set, so clearing it here
      // cannot affect the group.
      outputAttributes.clear();
      // A plain url attribute takes precedence. The xlink href is read only when url is missing,
      // and when both are missing the image is written without an address after a warning.
      String url = AttributeHelper.getStringAttribute( attrs, "url", null );
      if( url != null )
         AttributeHelper.addAttribute( outputAttributes, "url",  url );
      else
      {
         // Looked up by namespace URI and local name, so any prefix bound to the xlink namespace
         // matches.
         String href = attrs.getValue( NamespaceURIs.xlinkNamespace, "href" );

         if( href != null )
            AttributeHelper.addAttribute( outputAttributes, "url",  href );
         else
            logger.warn( Res.getLocalizedMessage( "stylesheet",
                                "SvgToPxmlStyleSheet.startIMAGE",
                                "\"image\" element contains no " +
                                "\"xlink:href\" attribute"
                             )
                       );
      }

      // x and y are optional and go through convertLength like other positions.
      String imageX = AttributeHelper.getStringAttribute( attrs, "x", null );
      if( imageX != null )
         AttributeHelper.addAttribute( outputAttributes, "x", convertLength( imageX ) );
      String imageY = AttributeHelper.getStringAttribute( attrs, "y", null );
      if( imageY != null )
         AttributeHelper.addAttribute( outputAttributes, "y", convertLength( imageY ) );

      // width of the image
      double width = AttributeHelper.getIntAttribute( attrs, "width", -1 );
      // The width is read as an int (default -1) and widened to a double, so "120" is written as
      // "120.0" with no unit. A value of zero or less, or a missing one, becomes "max". The height
      // below follows the same rule.
      if( width > 0 )
           AttributeHelper.addAttribute( outputAttributes, "width", width+"" );
      else
           AttributeHelper.addAttribute( outputAttributes, "width", "max" );

      double height = AttributeHelper.getIntAttribute( attrs, "height", -1 );
      if( height > 0 )
           AttributeHelper.addAttribute( outputAttributes,
                                         "length",
                                         height+""
                                       );
      else
           AttributeHelper.addAttribute( outputAttributes, "length", "max" );

      if( StyleSheetMain.compatLevel1 )
      {
         AttributeHelper.addAttribute( outputAttributes,
                                       "orientation",
                                       "vertical"
                                     );
         AttributeHelper.addAttribute( outputAttributes, "mirrored", "true" );
      }

      AttributeHelper.addAttribute( outputAttributes,
                                    "selfPlacing",
                                    "true"
                                  );
      AttributeHelper.addAttribute( outputAttributes,
                                    "selfAdjusting",
                                    "true"
                                  );
      // writeElement produces a complete element, which is why endImage is empty.
      writeElement( "IMAGEBOX", outputAttributes );

      // Closes the wrapping group right after the image box, matching the startGroup call above.
      if( transform != null )
         endGroup();
   }


   protected void endImage()
   {
   }


   protected void startTspan( Attributes attrs )
   {
      // Only the attributes are kept, for x/y positioning and font lookups in endText. The tspan's
      // characters still go to the enclosing text element's "text" attribute.
      tspanAttributes = new AttributesImpl( attrs );
   }

   protected void endTspan()
   {
   }


   /**
    * Copies the d attribute into a PXML path, adding "scrpixelsx" after each number and putting
    * blanks between commands, numbers and signs.
    */
   protected void startPath( Attributes attrs )
   {
      //
      // Check for pathLength
      //
      outputAttributes.clear();
      mapCommonAttributes( attrs, outputAttributes );

      String pathLength = AttributeHelper.getStringAttribute( attrs,
                                                              "pathLength",
                                                              null
                                                            );
      // pathLength has no PXML counterpart here. It is reported and otherwise ignored.
      if( pathLength != null )
         logger.warn( Res.formatMessage( "stylesheet",
                             "SvgToPxmlStyleSheet.startPATH",
                             "ignoring pathLength=\"{0}\" attribute in " +
                             "\"path\" tag",
                             new Object[] { pathLength }
                           )
                    );

      String path = AttributeHelper.getStringAttribute( attrs, "d", null );

      // An empty or missing d still produces an invisible CANVASPATH with a trivial path, so
      // endPath has an element to close.
      if( path == null || path.length() == 0 )
      {
         AttributeHelper.addAttribute( outputAttributes, "visible", "false" );
         AttributeHelper.addAttribute( outputAttributes, "path",    "M 0 0" );
      }
      else
      {
         // Rewrites the path one character at a time. For example, "M10,20L30-5z" becomes "M
         // 10scrpixelsx 20scrpixelsx L 30scrpixelsx -5scrpixelsx z". lastChar tracks whether a
         // number has just ended.
         int       length = path.length();
         // Sized a little above the input length. The buffer grows by itself when the added units
         // need more room.
         StringBuffer buf = new StringBuffer( length + 10 );

         char lastChar    = ' ';

         for( int i = 0; i < length; i++ )
         {
            char c = path.charAt( i );

            switch( c )
            {
               // A minus sign can start a new number with no separator in front of it, as in
               // "30-5". It therefore ends the previous number with the unit and inserts a blank
               // before the sign.
               case '-':
                  if( Character.isDigit( lastChar ) )
                     buf.append( "scrpixelsx" );
                  buf.append( " -" );
                  break;

               // Blanks and commas both become a single blank, with the unit added first when they
               // end a number.
               case ' ': // Blank
               case ',': // Komma
                  if( Character.isDigit( lastChar ) )
                    buf.append( "scrpixelsx" );

                  buf.append( ' ' );
                  break;

               // Absolute and relative commands are passed through unchanged, after the unit for a
               // number that ends right before the letter.
               case 'M':
               case 'm':
               case 'l':
               case 'L':
               case 'c':
               case 'C':
               case 'a':
               case 'A':
               case 'V':
               case 'v':
               case 'H':
               case 'h':
               case 'Q':
               case 'q':
               case 'S':
               case 's':
               case 'T':
               case 't':
               case 'Z':
               case 'z':
                  if( Character.isDigit( lastChar ) )
                     buf.append( "scrpixelsx " );
                  buf.append( c );
                  if( i+1 < length )
                  {
                     // A blank is inserted only when a number or sign follows directly. Something
                     // like "M 10", which already has its own blank, is not doubled.
                     char ahead = path.charAt( i+1 );
                     if( ahead == '-' || Character.isDigit( ahead ) )
                        buf.append( ' ' );
                  }
                  break;

               // Digits, decimal points and other characters are copied as they are, so a number
               // keeps its text until a separator, sign or command closes it.
               default:
                  buf.append( c );
                  break;
            }

            lastChar = c;
         }

         // A path that ends in a number, with no closing command, still needs the unit on that
         // last number.
         if( Character.isDigit( lastChar ) )
             buf.append( "scrpixelsx" );

         AttributeHelper.addAttribute( outputAttributes,
                                       "path",
                                       buf.toString()
                                     );
      }

      // Unlike the other shape methods, the path element also gets the compatLevel1 orientation
      // and mirroring.
      if( StyleSheetMain.compatLevel1 )
      {
         AttributeHelper.addAttribute( outputAttributes,
                                       "orientation",
                                       "vertical"
                                     );
         AttributeHelper.addAttribute( outputAttributes, "mirrored", "true" );
      }

      writeStartElement( "CANVASPATH" , outputAttributes );
   }


   protected void endPath()
   {
      writeEndElement( "CANVASPATH" );
   }


   /**
    * Starts collecting text. Nothing is written until endText, because the characters arrive in
    * separate events after this call.
    */
   protected void startText( Attributes attrs )
   {
      textState       = stateTextElement;
      // A copy is made because characters adds a "text" attribute to it, and that must not change
      // the attribute set passed in.
      textAttributes  = new AttributesImpl( attrs );
      // Drops the tspan state from any earlier text element, so its positions and fonts do not
      // carry over.
      tspanAttributes = null;
   }


   /**
    * Writes the collected text as one or more WORDBOX elements, wrapped in a group when the text
    * element has a transform. With tspan x values, each character gets its own box, except the
    * last x value, which takes the rest of the string.
    */
   protected void endText()
   {
      String text = AttributeHelper.getStringAttribute( textAttributes,
                                                        "text",
                                                        (String)null
                                                      );
      // Empty text writes nothing, not even the wrapping group.
      if( text == null || text.length() == 0 )
         return;

      String transform = AttributeHelper.getStringAttribute( textAttributes,
                                                             "transform",
                                                             (String) null
                                                           );
      // startGroup maps the text element's attributes, so its transform applies to every box
      // written below.
      if( transform != null )
         startGroup( textAttributes );

      if( tspanAttributes != null )
      {
         String[] xArr = AttributeHelper.getStringArrayAttribute( tspanAttributes,
                                                                  "x",
                                                                  null
                                                                );
         String[] yArr = AttributeHelper.getStringArrayAttribute( tspanAttributes,
                                                                  "y",
                                                                  null
                                                                );
         // y stays null when the tspan has y values. It is used as the fallback for every
         // character only when the tspan has none.
         String y = null;

         //
         // There should be one y value for each x value!
         if( yArr == null || yArr.length == 0 )
            y = convertLength(
                              AttributeHelper.getStringAttribute( textAttributes,
                                                                  "y",
                                                                  "0"
                                                                )
                             );

         // Without tspan x values, the code falls through to the single box at the text element's
         // own x and y.
         if( xArr != null )
         {
            int i;

            //
            // Now we process all but the last x value for each
            // character.
            for( i = 0; i < text.length() && i < xArr.length-1; i++ )
            {
               String cury;
               // A character past the end of the y list reuses the last y value. For "Hello" with
               // x="10 20 30" and y="5", 'H' and 'e' get y 5 from yArr[0] and the fallback.
               if( yArr == null || i >=  yArr.length )
               {
                  if( y != null )
                     cury = y;
                  else
                     cury = convertLength( yArr[ yArr.length-1 ] );
               }
               else
                  cury = convertLength( yArr[ i ] );

               addTextBox( convertLength( xArr[ i ] ),
                           cury,
                           ""+text.charAt( i )
                         );
            }

            // The rest of the string from index i goes into one box at the last x value. In the
            // "Hello" example, "llo" is placed at 30.
            if( i < text.length() )
            {
               String cury;
               if( yArr == null || i >=  yArr.length )
               {
                  if( y != null )
                     cury = y;
                  else
                     cury = convertLength( yArr[ yArr.length-1 ] );
               }
               else
                  cury = convertLength( yArr[ i ] );

               addTextBox( convertLength( xArr[ xArr.length-1  ] ),
                           cury,
                           ""+text.substring( i   )
                         );
            }

            // Closes the group here because the return skips the closing at the end of the method.
            if( transform != null )
               endGroup();
            return;
         }
      }

      // Used when there is no tspan, or a tspan without x values: the whole text goes into one box
      // at the text element's position, with x and y defaulting to "0".
      addTextBox( convertLength( AttributeHelper.getStringAttribute( textAttributes, "x", "0" ) ),
                  convertLength( AttributeHelper.getStringAttribute( textAttributes, "y", "0" ) ),
                  text
                );


      if( transform != null )
         endGroup();
   }


   /**
    * A value on the tspan overrides one on the text element, which overrides defValue. When both
    * attribute sets are null, defValue is returned directly.
    */
   protected String getInheritedValue( String attrName, String defValue )
   {
      AttributesImpl tspan = tspanAttributes;
      AttributesImpl text  = textAttributes;

           if( tspan == null && text == null )
         return defValue;
      else if( tspan == null )
         return AttributeHelper.getStringAttribute( text, attrName, defValue );
      else if( text == null )
         return AttributeHelper.getStringAttribute( tspan, attrName, defValue );
      else return AttributeHelper.getStringAttribute(  tspan,
                                                       attrName,
                                                       AttributeHelper.
                                                       getStringAttribute( text,
                                                                           attrName,
                                                                           defValue
                                                                         )
                                                     );
   }



   /**
    * Writes a small filled red circle of 1mm radius with a thin black outline at x and y, drawn
    * with the same two-arc outline as startCircle.
    */
   protected void addMarker( String x, String y )
   {
      outputAttributes.clear();

      AttributeHelper.addAttribute( outputAttributes, "x",          x     );
      AttributeHelper.addAttribute( outputAttributes, "y",          y     );
      AttributeHelper.addAttribute( outputAttributes, "lineWidth",  "0.3point" );
      AttributeHelper.addAttribute( outputAttributes, "lineColor",  "black" );
      AttributeHelper.addAttribute( outputAttributes, "fill",       "true" );
      AttributeHelper.addAttribute( outputAttributes, "color",      "red" );
      AttributeHelper.addAttribute( outputAttributes,
                       "path",
                       "M -1mm 0 a 1mm 1mm 0 0 0 2mm 0 a 1mm 1mm 0 0 0 -2mm 0 z"
                     );
      writeElement( "CANVASPATH", outputAttributes );
   }


   /**
    * Writes one WORDBOX for the given text at x and y, taking anchor, font and color from the
    * tspan and text attributes through getInheritedValue.
    */
   protected void addTextBox( String x, String y, String text )
   {
      outputAttributes.clear();

      String textAnchor = getInheritedValue( "text-anchor", "start" );

      String  fontFamily  = getInheritedValue( "font-family",  (String)null  );
      String  fontSize    = getInheritedValue( "font-size",    "medium"      );
      String  fontStyle   = getInheritedValue( "font-style",   (String)null  );
      String  fontWeight  = getInheritedValue( "font-weight",  (String) null );
      // The SVG fill of the text becomes its color. "none" or a missing fill leaves the color
      // unset.
      String  fontColor   = getInheritedValue( "fill",         (String) null );

      if( fontColor != null && !fontColor.equals( "none" ) )
         AttributeHelper.addAttribute( outputAttributes, "color", fontColor );


      AttributeHelper.addAttribute( outputAttributes, "x", x );

      // "start" and "inherit" add no anchor. "middle" and "end" anchor at the horizontal centre
      // and the right end, and any other value adds nothing.
      if( textAnchor.equals( "start" ) || textAnchor.equals( "inherit" ) ) {
         // nothing to do for start
      }
      else if( textAnchor.equals( "middle" ) )
         AttributeHelper.addAttribute( outputAttributes, "anchorX", "0.5" );
      else if( textAnchor.equals( "end" ) )
         AttributeHelper.addAttribute( outputAttributes, "anchorX", "1" );

      AttributeHelper.addAttribute( outputAttributes, "y", y );
      // SVG places text by its baseline, so the vertical anchor is always the baseline.
      AttributeHelper.addAttribute( outputAttributes, "anchorY", "baseline" );

      int bold   = 0;
      int italic = 0;


      // The keywords step by 1.2 around 12, written as expressions: "large" gives "12+1*1.2"
      // (13.2) and "xx-small" gives "12-3*1.2" (8.4). "smaller" and "larger" scale the current
      // fontSize by 0.8 and 1.2.
      if( fontSize.equals( "xx-small") )
         AttributeHelper.addAttribute( outputAttributes,
                                       "fontSize",
                                       "12-3*1.2"
                                     );
      else if( fontSize.equals( "x-small" ) )
         AttributeHelper.addAttribute( outputAttributes,
                                       "fontSize",
                                       "12-2*1.2"
                                     );
      else if( fontSize.equals( "small" ) )
         AttributeHelper.addAttribute( outputAttributes,
                                       "fontSize",
                                       "12-1*1.2"
                                     );
      else if( fontSize.equals( "medium" ) )
         AttributeHelper.addAttribute( outputAttributes,
                                       "fontSize",
                                       "12-0*1.2"
                                     );
      else if( fontSize.equals( "large" ) )
         AttributeHelper.addAttribute( outputAttributes,
                                       "fontSize",
                                       "12+1*1.2"
                                     );
      else if( fontSize.equals( "x-large" ) )
         AttributeHelper.addAttribute( outputAttributes,
                                       "fontSize",
                                       "12+2*1.2"
                                     );
      else if( fontSize.equals( "xx-large" ) )
         AttributeHelper.addAttribute( outputAttributes,
                                       "fontSize",
                                       "12+3*1.2"
                                     );
      else if( fontSize.equals( "smaller" ) )
         AttributeHelper.addAttribute( outputAttributes,
                                       "fontSize",
                                       "fontSize*0.8"
                                     );
      else if( fontSize.equals( "larger" ) )
         AttributeHelper.addAttribute( outputAttributes,
                                       "fontSize",
                                       "fontSize*1.2"
                                     );
      else if( fontSize.charAt( fontSize.length() -1 ) == '%' ) {
         // A percentage scales the current size, so "150%" gives "fontSize*150/100". Any other
         // value, such as "14px", is passed through as it is, without convertLength.
         String size = fontSize.substring( 0, fontSize.length()-1 );

         AttributeHelper.addAttribute( outputAttributes,
                                       "fontSize",
                                       "fontSize*" + size + "/100"
                                     );
      } else
         AttributeHelper.addAttribute( outputAttributes, "fontSize", fontSize );

      // Only the exact value "italic" sets italic. "oblique" does not.
      if( fontStyle != null && fontStyle.equals( "italic" ) )
         italic = 1;

      // Any weight starting with "bold", such as "bold" or "bolder", sets bold. Numeric weights do
      // not.
      if( fontWeight != null && fontWeight.startsWith( "bold" ) )
         bold = 1;

      // set font name according to the last font specified in the list
      // svg can specify a list of fonts to use
      if( fontFamily != null )
      {
         // The part after the last comma is taken without trimming, so "Arial, serif" gives "
         // serif". A list ending in a comma adds no fontName.
         int    lastCommaIdx  = fontFamily.lastIndexOf( ',' );

         if( lastCommaIdx >= 0 && fontFamily.length() > lastCommaIdx +1 )
              AttributeHelper.addAttribute( outputAttributes,
                                            "fontName",
                                            fontFamily.substring( lastCommaIdx+1 )
                                          );
         else if( lastCommaIdx < 0 )
              AttributeHelper.addAttribute( outputAttributes,
                                            "fontName",
                                            fontFamily
                                          );
      }


      // The text goes into an attribute of an empty element instead of character content.
      AttributeHelper.addAttribute( outputAttributes, "text", text  );

      if( bold > 0 )
         AttributeHelper.addAttribute( outputAttributes, "fontBold", "true" );
      if( italic > 0 )
         AttributeHelper.addAttribute( outputAttributes, "fontItalic", "true" );

      if( StyleSheetMain.compatLevel1 )
      {
         AttributeHelper.addAttribute( outputAttributes,
                                       "orientation",
                                       "vertical"
                                     );
         AttributeHelper.addAttribute( outputAttributes, "mirrored", "true" );
      }

      // A complete element, so text boxes need no matching end call.
      writeElement( "WORDBOX", outputAttributes );
   }


   /**
    * Resolves the xlink href to a stored defs node and sends it inside a TRANSFORMNODE that is
    * left open for endUse to close. A missing href or an unknown id throws an AttributeException
    * through sneakyThrow.
    */
   protected void startUse( Attributes attrs )
   {
      try {
         outputAttributes.clear();

         // Looked up by namespace URI, like image hrefs. Plain href attributes without the xlink
         // namespace are not read.
         String refArg    = attrs.getValue( NamespaceURIs.xlinkNamespace, "href" );

         AttributeHelper.throwRequiredAttributeIfMissing( this.getClass().getName(),
                                                          "xlink:href",
                                                          refArg
                                                        );

         // A leading '#' marks a fragment reference and is stripped, so "#icon" looks up the id
         // "icon". A value without '#' is used as it is.
         if( refArg.charAt( 0 ) == '#' )
            refArg = refArg.substring( 1 );

         // The search covers only elements stored while inside defs, since nothing outside defs is
         // added under rootNode.
         SaxNode  node = rootNode.findDescendant( null, "id", refArg );
         if( node == null )
            throw new AttributeException( this.getClass().getName(),
                                          "",
                                          Res.getCodedMessageWithArgs( 33136,
                                                 "stylesheet",
                                                 "SvgToPxmlStyleSheet.startUSE",
                                                 "Cannot resolve reference in use" +
                                                 " tag href={0}",
                                                 new Object[] { refArg }
                                               )
                                        );

         // The x/y offset of the use element is applied by a transform around the referenced
         // element. endUse closes it.
         String useX = convertLength( AttributeHelper.getStringAttribute( attrs, "x", "0" ) );
         // For x="5" and y="7" the written instruction is "matrix 1 0 0 1 5scrpixelsx
         // 7scrpixelsx". Missing offsets default to "0".
         String useY = convertLength( AttributeHelper.getStringAttribute( attrs, "y", "0" ) );
         AttributeHelper.addAttribute( outputAttributes,
                                       "transformInstructions",
                                       "matrix 1 0 0 1 " + useX + " " + useY
                                     );
         if( StyleSheetMain.compatLevel1 )
         {
            AttributeHelper.addAttribute( outputAttributes,
                                          "orientation",
                                          "vertical"
                                        );
            AttributeHelper.addAttribute( outputAttributes, "mirrored", "true" );
         }
         AttributeHelper.addAttribute( outputAttributes, "width",  "max" );
         AttributeHelper.addAttribute( outputAttributes, "length", "max" );
         writeStartElement( "TRANSFORMNODE", outputAttributes );

         // The node is sent after the transform node is opened, so whatever it produces through
         // this stylesheet lies inside that node.
         node.sendElement( this );
      }
      catch( Throwable t )
      {
         throw sneakyThrow( t );
      }
   }


   /**
    * Closes the TRANSFORMNODE that startUse left open around the referenced content.
    */
   protected void endUse()
   {
      writeEndElement( "TRANSFORMNODE" );
   }


   // rethrows a checked exception without declaring it
   @SuppressWarnings( "unchecked" )
   private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown )
   throws T
   {
      // At each call site T is inferred as RuntimeException, so no checked exception has to be
      // declared. The cast is unchecked and erased, so the original Throwable, checked or not, is
      // thrown as it is.
      throw (T) thrown;
   }
}
