/*
 * Batik Swing SVG canvas used by the panel; both constructors only pass their arguments on to
 * JSVGCanvas and add no behavior.
 */
package be.sytetor.sarong.display.panel;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.svg.SVGUserAgent;

public class SarongCanvas extends JSVGCanvas {

	private static final long serialVersionUID = -5879264608991434474L;

	public SarongCanvas() {
		super();
	}

	public SarongCanvas(SVGUserAgent ua, boolean eventsEnabled, boolean selectableText) {
		super(ua, eventsEnabled, selectableText);
	}

}
