/*
 * Scales a measure by a fixed multiplier and writes it into its element, either as an attribute
 * value or, when a format is given, as the element's text.
 */
package be.sytetor.sarong.display.common;

import org.w3c.dom.Element;

public class MeasureElement extends AbstractElement {

	private String attribute;
	private double multiplier;
	private String format;

	public MeasureElement(Element element, String id, String attribute, double multiplier) {
		this(element, id, attribute, multiplier, null);
	}

	public MeasureElement(Element element, String id, String attribute, double multiplier, String format) {
		super(element, id);
		this.attribute = attribute;
		this.multiplier = multiplier;
		this.format = format;
	}

	public MeasureElement setMeasure(double measure) {
		double value = measure * multiplier;
		// With a format, the attribute is unused and the text content is replaced; for example,
		// 42.5 with multiplier 2 and no format writes "85.0".
		if (format == null) {
			getElement().setAttribute(attribute, Double.toString(value));
		} else {
			getElement().setTextContent(String.format(format, value));
		}
		return this;
	}

}
