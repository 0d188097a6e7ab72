/*
 * Holds a DOM element together with an id, the shared base through which measure and state
 * elements write into the document.
 */
package be.sytetor.sarong.display.common;

import org.w3c.dom.Element;

public abstract class AbstractElement {

	private Element element;
	private String id;

	public AbstractElement(Element element, String id) {
		this.element = element;
		this.id = id;
	}

	public Element getElement() {
		return element;
	}

	public String getId() {
		return id;
	}

}
