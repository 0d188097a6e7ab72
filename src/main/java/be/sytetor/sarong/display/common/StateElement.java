/*
 * Maps state names to attribute values and, when a state is set, writes the mapped value into its
 * element's attribute.
 */
package be.sytetor.sarong.display.common;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class StateElement extends AbstractElement {

	private String attribute;
	private Map<String, String> valuesForStates = new HashMap<String, String>();

	public StateElement(Element element, String id, String attribute) {
		super(element, id);
		this.attribute = attribute;
	}

	public StateElement setValueForState(String state, String value) {
		valuesForStates.put(state, value);
		return this;
	}

	public StateElement setState(String state) {
		String value = valuesForStates.get(state);
		// A state with no mapped value leaves the attribute as it was, so the last known state
		// stays shown.
		if (value != null) {
			getElement().setAttribute(attribute, value);
		}
		return this;
	}

}
