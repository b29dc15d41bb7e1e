package com.torberex.pxml.layoutnode;

/**
 * interface implemented by objects that can stand for a page number.
 * @see PageNumberManager
 */
public interface PageNumberFormatter
{
	/**
	 * Returns the manager that evaluates the page number expression.
	 */
	public PageNumberManager getPageNumberManager();
	/**
	 * Set the page number manager.
	 */
	public void setPageNumberManager(PageNumberManager pageNumberManager);

}
