/*
 * Evaluates a page-number expression for a layout node in two passes. The constructor evaluates it
 * against a stub provider and keeps the resulting text as the provisional page number. If any
 * page-number function was called, it registers the node with the document's output queue: it
 * calls close when the last argument was null, and otherwise calls addBox with the propagating box
 * that argument names. formatPageNumber later evaluates the same expression against a provider
 * that reads the node's real position and the named box's clone chain.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.util.expressionparser.DimensionResolver;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.ExpressionParser;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

public class PageNumberManager implements Serializable {
	public static final String COPYRIGHT = "(c) Copyright Sample Software Inc.";
	static Logger logger = Logger.getLogger(PageNumberManager.class);
	String pageNumber;
	String expression;
	DimensionResolver dimensionResolver;
	
	/**
	 * Answers page-number functions from the live layout. Physical numbers come from the node's
	 * position in its document and the document's size. Logical numbers come from the clone count
	 * of a named propagating ancestor.
	 */
	protected class DefaultPageNumberProvider implements PageNumberFunctionResolver.PageNumberProvider {
		LayoutNode node;
		public DefaultPageNumberProvider(PageNumberFormatter obj) {
			this.node=(LayoutNode)obj;
		}
		@Override
		public int getPhysicalPageNumber() {
			return node.getDocument().indexOf(node);
		}

		@Override
		public int getTotalPhysicalPages() {
			return node.getDocument().size();
		}

		@Override
		public int getPageNumber(String parentstr) {
			PropagatingBox parent=findPropagatingParent(node,parentstr);
			// Without a matching propagating parent the page counts as 1; a parent cloned twice
			// reports page 3.
			return parent!=null ? 1+parent.cloneCount : 1;
		}

		@Override
		public int getTotalPages(String parentstr) {
			PropagatingBox parent=findPropagatingParent(node,parentstr);
			if (parent!=null) {
				onCloneFamily(parentstr, parent.getCloneFamily());
			}
			// Starts from the parent's clone count and adds one for each box in the clone chain
			// from the parent onward. For example, cloneCount 2 plus the parent and one further
			// clone gives 4. With no parent the loop is skipped and the total is 1.
			int totalpages=parent!=null ? parent.cloneCount : 1;
			while(parent!=null) {
				parent=parent.getClone();
				totalpages++;				
			}
			return totalpages;
		}
		
     	/**
     	 * Hook called before counting, and only when the parent was found; it is empty here so
     	 * subclasses can inspect the clone family.
     	 */
     	protected void onCloneFamily(String parentstr, PropagatingBox.CloneFamily cloneFamily) {
		}
	}
	
	public PageNumberManager(PageNumberFormatter obj,String expression, DimensionResolver dimensionResolver, Attributes attrs, String attName) {
		this.expression=expression;
		LayoutNode self=(LayoutNode) obj;
		Document layoutTreeRoot=self.getDocument();
		this.dimensionResolver=dimensionResolver;
		obj.setPageNumberManager(this);				
		// if the expression uses page number functions, schedule a page resolution in the output queue
		
		PageNumberFunctionResolver.StubPageNumberProvider provider=new PageNumberFunctionResolver.StubPageNumberProvider();
		PageNumberFunctionResolver pageNumberFunctionResolver=new PageNumberFunctionResolver(provider);								
		try {
			this.pageNumber=ExpressionParser.evalString(expression, dimensionResolver, ExpressionParser.getVariableResolver(), pageNumberFunctionResolver);
		} catch (ExpressionException e) {
			// The checked AttributeException escapes unchecked; the throw keyword only satisfies
			// the compiler, since sneakyThrow never returns.
			throw sneakyThrow(new AttributeException(attrs,attName,e.getMessage(),e));
		}
		if (provider.isCalled()) {
			LayoutTreeRoot.AbstractOutputQueue queue= layoutTreeRoot.getOutputQueue();
			if (provider.getLastArgument()==null) {
				queue.close(obj);
			} else {
				queue.addBox(findPropagatingParent((LayoutNode)obj,provider.getLastArgument()),obj);
			}
		}
	}
	public PageNumberManager(PageNumberManager obj) {
		this.expression=obj.expression;
		this.pageNumber=obj.pageNumber;
		this.dimensionResolver=obj.dimensionResolver;		
	}
	public String getPageNumber() {		
		return pageNumber;
	}
	
	public String formatPageNumber(PageNumberFormatter obj) {
		PageNumberFunctionResolver pageNumberFunctionResolver=new PageNumberFunctionResolver(createPageNumberProvider(obj));								
		try {
			return ExpressionParser.evalString(expression, dimensionResolver, ExpressionParser.getVariableResolver(), pageNumberFunctionResolver);
		} catch (ExpressionException e) {
			assert false;
		}
		// An evaluation error is signalled only through the assert, so with assertions off the
		// caller receives an empty string.
		return "";
	}
	
	protected PageNumberFunctionResolver.PageNumberProvider createPageNumberProvider(PageNumberFormatter obj) {
		return new DefaultPageNumberProvider(obj);
	}

	public static PropagatingBox findPropagatingParent(LayoutNode self,String parentstr) {
		LayoutNode parent=findNamedParent(self,parentstr);
		if (parent==null) {
			logger.warn(Res.formatMessage(
					"layoutnode",
					"PageNumberManager.findCurrentPageComplain",
					"{0}: Can''t find a propagating parent named {1}",
					new Object[] {self.getDisplayName(), parentstr}));
			return null;			
		} else {
			if (!(parent instanceof PropagatingBox)) {
				logger.warn(Res.formatMessage(
						"layoutnode",
						"PageNumberManager.findCurrentPageComplain",
						"{0}: Can''t find propagating parent (found parent but is is not of propagating type ({1}))",
						new Object[] {self.getDisplayName(), parent.getDisplayName()}));	
				return null;
			}
			return (PropagatingBox) parent;
		}
	}

	/**
	 * Walks up from the node itself until one is named parentstr, stopping below the
	 * LayoutTreeRoot or at a node without a parent. If no name matches, the last node visited is
	 * returned, so the result is never null for a non-null start.
	 */
	public static LayoutNode findNamedParent(LayoutNode self,String parentstr) {
		LayoutNode parent=self;
		LayoutNode cursrc=(LayoutNode)parent.parent; // the node itself may be the named parent
		while(cursrc!=null && !(cursrc instanceof LayoutTreeRoot) && !parent.getName().equals(parentstr)) {
			parent=cursrc;
			cursrc=(LayoutNode)cursrc.parent;
		}		
		return parent;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
