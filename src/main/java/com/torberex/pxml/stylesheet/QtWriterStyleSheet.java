/*
 * PageListener that writes C++ source for a QPainter-based DocPainter. It prints an include when
 * the tree starts. For each selected page node it emits a static paintPageN function by painting
 * the node tree through a QtGraphics2D that writes to out. When the tree ends it emits
 * getCountPages and a paintPage switch over all written pages. Output goes to System.out unless
 * init opens a file or a socket.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.PageListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

public class QtWriterStyleSheet extends StyleSheet implements PageListener
{
 public static final String COPYRIGHT = "(c) Copyright Example Corp.";

    /**
     * Inclusive range compared with nodeCount, which starts at 1 for the first node; toPage
     * defaults to 0xFFFFFFF.
     */
    int fromPage=1;
    int toPage=0xFFFFFFF;
    boolean monochrome=false;
    
    int resolution=96;
    
    boolean antialiasShapes=true;
    boolean antialiasFonts=true;
    
	public QtWriterStyleSheet(StyleSheet next) { super(next); }
	
    PrintStream out=System.out; 
    
	int indentLevel=0;
	    
    /**
     * closeBlock decrements before indenting, so each brace lines up with its opening brace.
     */
    protected void openBlock() { indent(); out.println("{"); indentLevel++; }
	protected void closeBlock() { indentLevel--; indent(); out.println("}"); }
	protected void indent()
	 {
	  for(int i=0;i<indentLevel;i++)
	   out.print("    ");
	 }

	@Override
	public void onTreeStart(LayoutTreeRoot root)
	{
	 out.println("#include \"../prototype/DocPainter.h\"");
	}
	
	
	/**
	 * nodeCount counts every node, including skipped ones, while pageIndex counts only written
	 * pages, so function names run from 0 without gaps. With fromPage=3, the third node becomes
	 * paintPage0.
	 */
	int nodeCount=0;
	int pageIndex=0;
	
	@Override
	public synchronized void onNodeStart(LayoutNode node)
	{	
	 nodeCount++;
	 if(nodeCount<fromPage || nodeCount>toPage)
	 	return;
	
	 indent();
	 out.println("static void paintPage"+pageIndex+"(QPainter &painter)");
     // The writer starts at the current indent, so the emitted function body nests correctly.
     QtGraphics2D g = new QtGraphics2D(out,indentLevel);
	 node.paintTree(configureGraphics(g,node));
	 
	 // After painting, the previous page is released from the root. This assumes the page's parent
	 // is a LayoutTreeRoot.
	 if (node.previousSibling != null)
	 {
		 LayoutTreeRoot ltr = (LayoutTreeRoot) node.getParent();
		 ltr.releasePage((LayoutNode)node.previousSibling);
	 }
	 g.dispose();
	 
	 pageIndex++;
	 
	}
	
	/**
	 * Antialiasing hints follow the two flags, the colour is set to white, and the root's
	 * transform is applied before the page is painted.
	 */
	protected Graphics2D configureGraphics(Graphics2D g,LayoutNode n)
	{
     LayoutTreeRoot ltr = (LayoutTreeRoot)n.getParent();
	 RenderingHints h = g.getRenderingHints();
     if(antialiasShapes)
      h.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
     else
      h.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
     if(antialiasFonts)
      h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
     else
      h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
     g.setRenderingHints(h);
     g.setColor(Color.white);
     ltr.transformGraphics(g);
     return g;
	}

	@Override
	public void onTreeEnd(LayoutTreeRoot root)
	{
	 indent();out.println("int DocPainter::getCountPages()");
	 openBlock();
	 indent();out.println("return "+pageIndex+";");
	 closeBlock();
	 
	 indent();out.println("void DocPainter::paintPage(QPainter &painter,int index)");
	 openBlock();
	 indent(); out.println("switch(index)");
	 openBlock();
	 // One case per written page, numbered like the paintPageN functions above.
	 for(int ndx=0;ndx<pageIndex;ndx++)
	 {
	 	indent(); out.println("case "+ndx+":");
	 	openBlock();
	 	indent(); out.println("paintPage"+ndx+"(painter);");
	 	indent(); out.println("break;");
	 	closeBlock();
	 }
	
	 closeBlock();
	 closeBlock();	 
	 // System.out stays open; a file or socket stream is closed, and any error is ignored.
	 if(out!=System.out) {
		 try {
		 out.close();
		 }
		 catch(Exception e)
		 {
			// ignored
		 }	 
	 }
	}

	@Override
	public void onTreeComplete(LayoutTreeRoot r) {
	}
	
	@Override
	public void onNodeEnd(LayoutNode n) {
	}

   @Override
   public void init(String data)
    {
     // Each attribute set parsed from the data is applied in order, so later sets override earlier
     // ones.
     PIDataListTokenizer t = new PIDataListTokenizer(data);
 	 Attributes atts = t.nextAttributesSet();
 	 while(atts!=null)
 	 {
 	 	init(atts);
 	 	atts = t.nextAttributesSet();
 	 }
    }  
    
    @SneakyThrows
    @Override
    public void init(Attributes atts)
	{
     fromPage = AttributeHelper.getIntAttribute(atts,"fromPage",fromPage);
     toPage = AttributeHelper.getIntAttribute(atts,"toPage",toPage);
	 monochrome = AttributeHelper.getBooleanAttribute(atts,"monochrome",monochrome);
	 resolution = AttributeHelper.getIntAttribute(atts,"resolution",resolution);
	 antialiasShapes = AttributeHelper.getBooleanAttribute(atts,"antialiasShapes",antialiasShapes);
	 antialiasFonts = AttributeHelper.getBooleanAttribute(atts,"antialiasFonts",antialiasFonts);
	 	
	 // writeToFile takes precedence; writeToHost, with writeToPort defaulting to 6001, is used
	 // only when no file is given.
	 String outfile = AttributeHelper.getStringAttribute(atts,"writeToFile",null);
	 OutputStream outStream = null;
	 if(outfile!=null) {
		 try {
		  outStream = new FileOutputStream(outfile);
		 } catch (FileNotFoundException e) {
		  throw new AttributeException(getClass().getName(),"",
		          Res.getCodedMessageWithArgs(33115, "stylesheet",
		          			"QtWriterStyleSheet.init",
		          			"Failed to create file output stream to file \"{0}\" (cause={1}}",
		          			new Object[] {outfile,e.getMessage()}),e);
		 }
	 }
	 else
	 {
	    outfile = AttributeHelper.getStringAttribute(atts,"writeToHost",null);
	    if(outfile!=null)
	    {
	     int port = AttributeHelper.getIntAttribute(atts, "writeToPort", 6001);
	     try {
	      outStream = (new Socket(outfile,port)).getOutputStream();
	     } catch(Exception e) {
	      throw new AttributeException(getClass().getName(),"writeToHost", Res.getCodedMessageWithArgs(33116,"stylesheet",  
	         "QtWriterStyleSheet.init",  
	         "Encountered exception of type \"{0}\" when attempting to write document to host \"{1}\" at port {2} (cause={3})",  
	         new Object[] {e.getClass().getName(), outfile, Integer.valueOf(port),e.getMessage()}),e);
	     }
	    }
	 }
	 // out is replaced only when a stream was opened; the previous stream is not closed.
	 if(outStream!=null)
	  out = new java.io.PrintStream(outStream);
	}


}
