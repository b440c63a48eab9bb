/*
 * Stand-in for the maker's statistics collector: signs an element before upload.
 */
package telnolor.stats.collector;

import telnolor.xml.Element;

public interface ElementSigner {

	/**
	 * Returns the element with its signature added.
	 */
	Element sign(Element element) throws Exception;
}
