/*
 * Stylesheet stage that builds a LayoutNode tree from SAX element events in the pxml namespace and
 * reports pages to the next stylesheet, which must be a PageListener or every event is ignored.
 * The root element must be PXML. It creates a LayoutTreeRoot from the layout parameters, which are
 * read by init or, failing that, from defaults, and it opens a DVI element downstream. Each deeper
 * element is turned into a node by reflection from its local name, with defaultClassName as the
 * fallback. currentNode is the insertion point: it moves down on start events and back up on end
 * events. Before each event, pending nodes registered through addPending are merged into their
 * clone families.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.CutOutBox;
import com.torberex.pxml.layoutnode.Document;
import com.torberex.pxml.layoutnode.LayoutContext;
import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.layoutnode.PropagatingBox;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocumentStructureException;
import com.torberex.pxml.shared.NamespaceURIs;
import com.torberex.pxml.shared.PageListener;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.expressionparser.DimensionResolver;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.ExpressionParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class PxmlLayouter extends StyleSheet
{
 public static final String COPYRIGHT = "(c) Copyright Example Corp.";

	/**
	 * Set by readAttributes so that the root element only applies defaults when init never ran.
	 */
	protected boolean attributesRead = false;

	// Layout Parameters
	double leftMargin=0;
	double topMargin=0;
	double rightMargin=0;
	double bottomMargin=0;
	double pageWidth=0;
	double pageHeight=0;
	
	String title=null;
	String author=null;
	String creator=null;
	String subject=null;
	String keywords=null;

	/**
	 * Passed unchanged to LayoutTreeRoot; the default Integer.MAX_VALUE applies unless init sets
	 * pageSwappingThreshold.
	 */
	int pageSwappingThreshold = Integer.MAX_VALUE;
	
	boolean markOverfullBoxes = false;
	int minPages = 0; 
	int maxPages = -1;
	/**
	 * Default 60*1000 = 60000, passed unchanged to LayoutTreeRoot.
	 */
	int maxPageTimeout = 60*1000;
	String deviceName = "default printer";
	
	/**
	 * Parent of the next node created; null until the root element has been seen.
	 */
	LayoutNode currentNode = null;

	LayoutContext layoutContext = null;
	Document document;

	/**
	 * The page size is preset from the a4width and a4length units. A failure is turned into
	 * CantHappenException because these unit names are expected to resolve.
	 */
	public PxmlLayouter(StyleSheet next)
	{
		super(next);	

		try
			{	
				pageWidth=getDimensionResolver().unitToPoints("a4width");
				pageHeight=getDimensionResolver().unitToPoints("a4length");
			}
		 catch(ExpressionException e) { throw new CantHappenException(e.getMessage()); }
	}
	
	/**
	 * A fresh context is made for each content run and must exist before the root element, because
	 * LayoutTreeRoot receives it.
	 */
	@Override public void startContentEvent()	{ layoutContext=new LayoutContext(this); }
	
	@Override public void init(Attributes atts) throws AttributeException { readAttributes(atts); }

	/**
	 * Each dimension is evaluated as an expression through the dimension resolver. Margins default
	 * to "0" and the page size to a4width/a4length. A parse error raises AttributeException naming
	 * the attribute. The other settings keep their current field values when absent, so repeated
	 * calls only override the attributes they contain.
	 */
	protected void readAttributes(Attributes atts) throws AttributeException
	{
		DimensionResolver r = getDimensionResolver();
		String exp = AttributeHelper.getStringAttribute(atts,"leftMargin","0");
		try
		{
			leftMargin= ExpressionParser.evalNumeric(exp,r, r.getVariableResolver());
		}
		catch(ExpressionException e)
		{
			throw new AttributeException(this.getClass().getName(),"leftMargin",e.getMessage(),e);
		}
		exp = AttributeHelper.getStringAttribute(atts,"rightMargin","0");
		try
		{
			rightMargin= ExpressionParser.evalNumeric(exp,r, r.getVariableResolver());
		}
		catch(ExpressionException e)
		{
			throw new AttributeException(this.getClass().getName(),"rightMargin",e.getMessage(),e);
		}
		exp = AttributeHelper.getStringAttribute(atts,"pageWidth","a4width");
		try
		{
			pageWidth= ExpressionParser.evalNumeric(exp,r, r.getVariableResolver());
		}
		catch(ExpressionException e)
		{
			throw new AttributeException(this.getClass().getName(),"pageWidth",e.getMessage(),e);
		}
		exp = AttributeHelper.getStringAttribute(atts,"topMargin","0");
		try
		{
			topMargin= ExpressionParser.evalNumeric(exp,r, r.getVariableResolver());
		}
		catch(ExpressionException e)
		{
			throw new AttributeException(this.getClass().getName(),"topMargin",e.getMessage(),e);
		}
		exp = AttributeHelper.getStringAttribute(atts,"bottomMargin","0");
		try
		{
			bottomMargin= ExpressionParser.evalNumeric(exp,r, r.getVariableResolver());
		}
		catch(ExpressionException e)
		{
			throw new AttributeException(this.getClass().getName(),"bottomMargin",e.getMessage(),e);
		}
		exp = AttributeHelper.getStringAttribute(atts,"pageHeight","a4length");
		try
		{
			pageHeight= ExpressionParser.evalNumeric(exp,r, r.getVariableResolver());
		}
		catch(ExpressionException e)
		{
			throw new AttributeException(this.getClass().getName(),"pageHeight",e.getMessage(),e);
		}
		
		markOverfullBoxes = AttributeHelper.getBooleanAttribute(atts,"markOverfullBoxesInDocument",this.markOverfullBoxes);
		deviceName = AttributeHelper.getStringAttribute(atts, "deviceName", deviceName);
		minPages = AttributeHelper.getIntAttribute(atts, "minPages", minPages);
		maxPages = AttributeHelper.getIntAttribute(atts, "maxPages", maxPages);
		maxPageTimeout = AttributeHelper.getIntAttribute(atts, "maxPageTimeout", maxPageTimeout);
		defaultClassName =  AttributeHelper.getStringAttribute(atts, "defaultClassName", defaultClassName ); 
	
		// Reached only if every expression above parsed; an earlier throw leaves the flag false.
		attributesRead = true;
		title = AttributeHelper.getStringAttribute(atts,"title", title);
		author = AttributeHelper.getStringAttribute(atts,"author", author);
		creator = AttributeHelper.getStringAttribute(atts,"creator", creator);
		subject = AttributeHelper.getStringAttribute(atts,"subject", subject);
		keywords = AttributeHelper.getStringAttribute(atts,"keywords", keywords);
		pageSwappingThreshold = AttributeHelper.getIntAttribute(atts,"pageSwappingThreshold",pageSwappingThreshold);
	}

	static final String DVI_NAME = "DVI".intern();

	static final String ROOT_ELEMENT = "PXML".intern();
	
	/**
	 * SneakyThrows lets the checked DocumentStructureException and AttributeException escape
	 * without being declared.
	 */
	@SneakyThrows
	@Override public void startElementEvent(String uri, String localName, String qName, Attributes atts)
	{
		if(!(getNext() instanceof PageListener))
			return;
		// Level 1 is the document root, which is checked for both name and namespace before
		// anything is built.
		if(elementLevel==1) {
			if(!localName.equals(ROOT_ELEMENT))
				throw new DocumentStructureException(
					Res.getCodedMessageWithArgs(33103, "stylesheet",  
													"PxmlLayouter.startElementEvent",  
													"Unexpected element \"{0}\". Expected document root element to be a \""+ROOT_ELEMENT+"\" element.", 
													new Object[] {localName} )	);
			
			if(!NamespaceURIs.pxmlNamespace.equals(uri))
				throw new DocumentStructureException(
						Res.getCodedMessageWithArgs(33104, "stylesheet",  
													"PxmlLayouter.startElementEvent",  
													"{0} root element has wrong namespace \"{1}\". Expected namespace is \"{2}\". Try adding xmlns=\"{3}\" to the root element.", 
													new Object[] {ROOT_ELEMENT, uri, NamespaceURIs.pxmlNamespace, NamespaceURIs.pxmlNamespace} )	);
			
			// Reading from an empty set applies every default. The same empty set is then sent as
			// the DVI element's attributes.
			AttributesImpl dviAtts = new AttributesImpl();
			if(!attributesRead)
				readAttributes(dviAtts);
			// Start a DVI element in the next stylesheet
			getNext().startElement(uri,DVI_NAME,"",dviAtts /* empty */);

			LayoutTreeRoot root = new LayoutTreeRoot(
			layoutContext,(PageListener)getNext(),
			 leftMargin,topMargin,rightMargin,bottomMargin,
			 pageWidth,pageHeight,
			 markOverfullBoxes,
			 minPages,
			 maxPages,
			 maxPageTimeout,
			 pageSwappingThreshold);
			document = root;
			currentNode = root;
			
			// Metadata from init overrides same-named root attributes. They are written into a
			// copy, so the SAX attributes are not modified.
			AttributesImpl attrs = new AttributesImpl(atts);
			if (title != null)
				AttributeHelper.setAttribute(attrs, "title", title);
			if (author != null)
				AttributeHelper.setAttribute(attrs, "author", author);
			if (creator != null)
				AttributeHelper.setAttribute(attrs, "creator", creator);
			if (subject != null)
				AttributeHelper.setAttribute(attrs, "subject", subject);
			if (keywords != null)
				AttributeHelper.setAttribute(attrs, "keywords", keywords);
			
			this.currentNode.setAttributes(attrs);
		}
		
		else
		{
			// Foreign-namespace elements create no node; endElementEvent skips them too, so
			// currentNode stays balanced.
			if(!NamespaceURIs.pxmlNamespace.equals(uri))
				return;
			
			// Pending nodes are merged before the new child is appended, so it lands after them.
			flushPending(); // Merge any pending nodes into the tree
			// The element's local name is the class of the new node, with the default class as fallback
			String className = localName;
			
			// The node's constructor receives the depth below the root. For example, a direct
			// child of PXML at level 2 gets 1.
			Object[] initargs = {Integer.valueOf(elementLevel-1)};
			Class[] consArgs = {int.class};
			LayoutNode newNode=null;
			Class cl=null;
			try
			{
			 cl = loadLayoutNodeClass(className);
			}
			catch(ClassNotFoundException e1)
			{
				log.warn(Res.formatMessage("stylesheet",  "PxmlLayouter.startElementEvent", "ClassNotFoundException classname={0} msg={1}",
													 new Object[]{className,e1.getMessage()}), e1);
			   // An unknown or non-LayoutNode class falls back to defaultClassName; if that also
			   // fails, an AttributeException is raised.
			   className = defaultClassName;
			   try {
				cl = loadLayoutNodeClass(className);
		       } catch (ClassNotFoundException e2) {
		    	   log.error(Res.formatMessage("stylesheet",  "PxmlLayouter.startElementEvent", "ClassNotFoundException (defaultclass) classname={0} msg={1}",
						 new Object[]{className,e2.getMessage()}), e2);
		    	   throw new AttributeException(
					getClass().getName(),"loadName",
					Res.getCodedMessageWithArgs(33105, "stylesheet", "PxmlLayouter.startElementEvent",
														"Class {0} not found", new Object[] { className }));
		       } 
			}
			
			try {
				// Every node class needs a constructor taking a single int.
				Constructor<?> constructor = cl.getDeclaredConstructor(consArgs);
				newNode = (LayoutNode) constructor.newInstance(initargs);
			} catch (IllegalAccessException e) {
				log.error(Res.formatMessage("stylesheet",  "PxmlLayouter.startElementEvent", "IllegaleAccessException classname={0} msg={1}",
						new Object[]{className,e.getMessage()}), e);
				throw new AttributeException(this.getClass().getName(),"loadName",
												 Res.getCodedMessageWithArgs(33106,
																			 "stylesheet",
																			 "PxmlLayouter.startElementEvent",
																			 "Cannot load class {0} ({1})",
																			 new Object[]{className,e.getMessage()}),e);
			} catch (InstantiationException e) {
				log.error(Res.formatMessage("stylesheet",  "PxmlLayouter.startElementEvent", "InstantiationException classname={0} msg={1}",
						new Object[]{className,e.getMessage()}), e);
				throw new AttributeException(this.getClass().getName(),"loadName",
						 Res.getCodedMessageWithArgs(33107,
										"stylesheet",
										"PxmlLayouter.startElementEvent",
										"Cannot load class {0} ({1})",
										new Object[]{className,e.getMessage()}),e);
			} catch (NoSuchMethodException e) {
				log.error(Res.formatMessage("stylesheet",  "PxmlLayouter.startElementEvent", "NoSuchMethodException classname={0} msg={1}",
						new Object[]{className,e.getMessage()}), e);
				throw new AttributeException(this.getClass().getName(),"loadName",
						 Res.getCodedMessageWithArgs(33108,
										"stylesheet",
										"PxmlLayouter.startElementEvent",
										"Cannot load class {0}. constructor not found ({1})",
										new Object[]{className,e.getMessage()}),e);
			} catch (InvocationTargetException e) {
				log.error(Res.formatMessage("stylesheet",  "PxmlLayouter.startElementEvent", "InvocationTargetException classname={0} msg={1}",
						new Object[]{className,e.getMessage()}), e);
				throw new AttributeException(this.getClass().getName(),"loadName",
						 Res.getCodedMessageWithArgs(33109,
										"stylesheet",
										"PxmlLayouter.startElementEvent",
										"Cannot load class {0} ({1})",
										new Object[]{className,e.getMessage()}),e);
			}
			// The new node becomes the insertion point until its end event climbs back through
			// getParent.
			currentNode.appendChild(newNode); // Parent.Child link
			currentNode = newNode;
			// and pass the attributes to that object
			currentNode.setAttributes(atts);
		}
	}

	// Loads a layout node class by name without initializing classes of other kinds
	private static Class<?> loadLayoutNodeClass(String className) throws ClassNotFoundException
	{
		// Passing false skips static initializers during the check. A class that is not a
		// LayoutNode is reported as ClassNotFoundException so it takes the same fallback path.
		Class<?> c = Class.forName(className, false, PxmlLayouter.class.getClassLoader());
		if(!LayoutNode.class.isAssignableFrom(c))
			throw new ClassNotFoundException(className + " is not a " + LayoutNode.class.getName());
		return c;
	}

	// Inserts the pending nodes whose boxes belong to the current node's clone family
	void flushPending()
	{
		// The id is recorded so the assert below can check that moving through clone families
		// keeps the same element.
		String  assertId = currentNode.getId();
		if(assertId==null) assertId="";		

		// Only the first pending box is compared. If currentNode is not that box, nothing is
		// merged, even when later entries match.
		if(pendingNodes.size()>0 && currentNode==pendingBoxes.get(0))
		{
		 // The cast holds because addPending stores only PropagatingBox values in pendingBoxes.
		 PropagatingBox currentFamily = (PropagatingBox)currentNode;
		 currentFamily.prepareInsertion();
		 int index;
		 while((index = indexOfPending(currentFamily))>=0)
		 {
		  // Both vectors are shortened at the same index to keep the pairs aligned.
		  LayoutNode newBox = (LayoutNode)pendingNodes.remove(index);
		  pendingBoxes.remove(index);
		  currentFamily.appendChild(newBox);
		  newBox.finishElement(this);
		  // After each insertion the search continues from the family's reference box, which
		  // becomes currentNode when the loop ends.
		  currentFamily = currentFamily.getCloneFamily().getReference();
		 }
		 currentNode=currentFamily;
		}

		assert assertId.equals(currentNode.getId()==null ? "" : currentNode.getId());
	}
	
		
	@Override public void endElementEvent(String uri, String localName, String qName)
	{
		if (!(getNext() instanceof PageListener))
			return;
		
		if(!NamespaceURIs.pxmlNamespace.equals(uri))
			return;
		
		// A null node here means no start event built a node for this end event.
		if (currentNode == null)
			throw new CantHappenException(Res.getCodedMessageWithArgs(33110, "stylesheet",  
																	  "PxmlLayouter.endElementEvent", 
																	  "Internal error: {0}::endElementEx() current==null", 
																	  new Object[] {this.getClass().getName()}));
		
		flushPending(); // Merge any pending nodes into the tree
		// The node is finished before its box is released to the output queue.
		currentNode.finishElement(this);
		if (currentNode instanceof PropagatingBox)
			this.document.getOutputQueue().releaseBox( (PropagatingBox)currentNode);
		
		// Closing the root element ends the DVI element of the next stylesheet
		if ( elementLevel <= 1 ) {
			// Closing the root closes the downstream DVI element and then flushes the output
			// queue.
			getNext().endElement(uri, DVI_NAME, localName);
			
			currentNode.getDocument().getOutputQueue().flush();
		}

		// Climbs to the parent, then past any finished cut-out boxes, so the next child goes to an
		// open ancestor.
		currentNode = currentNode.getParent();
		
		// Skip finished cut-out boxes
		while( currentNode instanceof CutOutBox && ((CutOutBox)currentNode).isFinished() )
		   currentNode = currentNode.getParent();
	}

	// get pos>=0|-1 (if not found)
	//
	 int indexOfPending(PropagatingBox currentFamily)
	{
		// Linear scan that returns the first pending entry in the same branch, or -1.
		int sz = pendingNodes.size();
		for(int i=0;i<sz;i++)
		 if(sameBranch(currentFamily,(PropagatingBox)pendingBoxes.get(i)))
		  return i;
		return -1;
	}
	 
	static boolean sameBranch(PropagatingBox b1,PropagatingBox b2)
	 {
	  // Same box, or two boxes sharing one clone family object.
	  if(b1==b2)
		return true;
	  return b1.getCloneFamily() == b2.getCloneFamily();
	 }

	/**
	 * Parallel vectors: index i pairs a pending node with the box it belongs to. They must be
	 * added to and removed from together.
	 */
	Vector pendingNodes = new Vector();
	Vector pendingBoxes = new Vector();

	public void addPending(LayoutNode b1,PropagatingBox b2)
	{
	  pendingNodes.add(b1);
	  pendingBoxes.add(b2);
	}

	public boolean isPending(LayoutNode node)
	{
	  // Uses Vector.contains, so the match is by equals.
	  return pendingNodes.contains(node);
	}
	
	/**
	 * Fallback node class; init can replace it through the defaultClassName attribute.
	 */
	String defaultClassName="com.torberex.pxml.layoutnode.LayoutNode";
	
	static final Logger log = Logger.getLogger(PxmlLayouter.class);
}
