/*
 * Shows a timestamp as the text of an SVG element, formatted with a SimpleDateFormat pattern
 * chosen at construction.
 */
package be.sytetor.sarong.display.common;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

public class TimeStampElement extends AbstractElement {

	private SimpleDateFormat format;

	public TimeStampElement(Element element, String id, String formatStr) {
		super(element, id);
		this.format = new SimpleDateFormat(formatStr);
	}

	public String formatTimeStamp(long timeStamp) {
		// The input is in seconds; multiplying by 1000 gives the milliseconds that Date expects.
		return format.format(new Date(timeStamp * 1000));
	}

	public TimeStampElement setTimeStamp(long timeStamp) {
		getElement().setTextContent(formatTimeStamp(timeStamp));
		return this;
	}

}
