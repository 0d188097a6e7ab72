/*
 * Binds an SVG document shown in a dynamic Batik canvas to live data. When Batik starts
 * dispatching the load event, every element is scanned for three configurable attributes, and
 * their directive strings are parsed into measure, state and timestamp bindings that callers look
 * up by id. When dispatch completes, registered listeners are told the panel is ready and mouse
 * interactors for pan, reset and zoom are installed. Callers then change bindings through
 * performUpdates, which queues work on Batik's update thread. A listener added after a load has
 * completed does not get panelReady for that load.
 */
package be.sytetor.sarong.display.panel;

import be.sytetor.sarong.display.common.Directive;
import be.sytetor.sarong.display.common.Directives;
import be.sytetor.sarong.display.common.MeasureElement;
import be.sytetor.sarong.display.common.StateElement;
import be.sytetor.sarong.display.common.TimeStampElement;

import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.AbstractImageZoomInteractor;
import org.apache.batik.swing.gvt.AbstractPanInteractor;
import org.apache.batik.swing.gvt.AbstractResetTransformInteractor;
import org.apache.batik.swing.gvt.Interactor;
import org.apache.batik.swing.svg.SVGLoadEventDispatcherAdapter;
import org.apache.batik.swing.svg.SVGLoadEventDispatcherEvent;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SarongPanel {

	/**
	 * Directives are split on semicolons and key:value pairs on commas, so
	 * "id:cpu,attribute:height,multiplier:0.5;id:mem" gives two directives.
	 */
	private static final String ATTRIBUTE_VALUE_SEPARATOR = ":";
	private static final String ATTRIBUTE_SEPARATOR = ",";
	private static final String DIRECTIVE_SEPARATOR = ";";
	private static final String ALL_TAGS = "*";

	/**
	 * These defaults are passed to the Directive getters when a directive omits the matching key.
	 */
	private static final String AT_STATE_DEFAULT_ATTRIBUTE = "fill";

	private static final double AT_MEASURE_DEFAULT_MULTIPLIER = 1.0;
	private static final String AT_MEASURE_DEFAULT_ATTRIBUTE = "width";
	private static final String AT_TIMESTAMP_DEFAULT_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";
	private static final String AT_DEFAULT_ID = "unknown.id";

	private static final String AT_MEASURE_MULTIPLIER = "multiplier";
	private static final String AT_TIMESTAMP_FORMAT = "format";
	private static final String AT_ATTRIBUTE = "attribute";
	private static final String AT_ID = "id";

	private static final String AT_MEASURE_FORMAT_DEFAULT = "%.2f";
	private static final String AT_MEASURE_FORMAT_ATTRIBUTE = "format";

	private String name;
	private JSVGCanvas canvas;
	private Document document;
	/**
	 * Names of the SVG attributes that carry measure, state and timestamp directives; each one is
	 * looked for on every element.
	 */
	private String stateAttrName;
	private String measureAttrName;
	private String timeStampAttrName;
	/**
	 * Bindings are grouped by directive id, so one id can drive several elements or attributes at
	 * once.
	 */
	private Map<String, Set<MeasureElement>> measureElements = new HashMap<String, Set<MeasureElement>>();
	private Map<String, Set<StateElement>> stateElements = new HashMap<String, Set<StateElement>>();
	private Set<TimeStampElement> timeStampElements = new HashSet<TimeStampElement>();
	private Set<SarongPanelListener> listeners = new HashSet<SarongPanelListener>();

	public SarongPanel addKeyListener(KeyListener keyListener) {
		canvas.addKeyListener(keyListener);
		return this;
	}

	public SarongPanel reset() {
		canvas.resetRenderingTransform();
		return this;
	}

	public SarongPanel(String name, String stateAttrName, String measureAttributeName, String timeStampAttrName) {
		this.name = name;
		this.stateAttrName = stateAttrName;
		this.measureAttrName = measureAttributeName;
		this.timeStampAttrName = timeStampAttrName;

		this.canvas = new SarongCanvas();
		// Always dynamic, so Batik keeps an update manager and re-renders DOM changes made after
		// loading; performUpdates depends on this.
		this.canvas.setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
		this.canvas.addSVGLoadEventDispatcherListener(new SVGLoadEventDispatcherAdapter() {
			@Override
			public void svgLoadEventDispatchStarted(SVGLoadEventDispatcherEvent e) {
				super.svgLoadEventDispatchStarted(e);
				// This runs before the load event completes, so the binding maps are filled before
				// any listener hears panelReady.
				document = canvas.getSVGDocument();
				registerListeners(document);
			}

			@Override
			public void svgLoadEventDispatchCompleted(SVGLoadEventDispatcherEvent e) {

				super.svgLoadEventDispatchCompleted(e);

				// Listeners are kept in a HashSet, so their call order is unspecified.
				for (final Iterator<SarongPanelListener> i = listeners.iterator(); i.hasNext();) {
					i.next().panelReady(SarongPanel.this);
				}

				canvas.setEnableImageZoomInteractor(true);
				canvas.setEnableResetTransformInteractor(true);
				// The built-in pan interactor is turned off and replaced below by one tied to the
				// left button.
				canvas.setEnablePanInteractor(false);

				// The custom interactors choose a gesture by the mouse button held on press: left
				// pans, middle resets the transform, right zooms.
				AbstractPanInteractor panInteractor = new AbstractPanInteractor() {
					@Override
					public boolean startInteraction(InputEvent ie) {
						int mods = ie.getModifiers();
						if (ie.getID() == MouseEvent.MOUSE_PRESSED && (mods & InputEvent.BUTTON1_MASK) != 0) {
							return true;
						}
						return false;
					}
				};
				AbstractResetTransformInteractor resetInteractor = new AbstractResetTransformInteractor() {
					@Override
					public boolean startInteraction(InputEvent ie) {
						int mods = ie.getModifiers();
						if (ie.getID() == MouseEvent.MOUSE_PRESSED && (mods & InputEvent.BUTTON2_MASK) != 0) {
							return true;
						}
						return false;
					}
				};
				AbstractImageZoomInteractor zoomInteractor = new AbstractImageZoomInteractor() {
					@Override
					public boolean startInteraction(InputEvent ie) {
						int mods = ie.getModifiers();
						if (ie.getID() == MouseEvent.MOUSE_PRESSED && (mods & InputEvent.BUTTON3_MASK) != 0) {
							return true;
						}
						return false;
					}
				};
				// They are appended to the canvas's own interactor list, so they take effect
				// without further calls.
				List<Interactor> interactors = canvas.getInteractors();
				interactors.add(panInteractor);
				interactors.add(resetInteractor);
				interactors.add(zoomInteractor);
			}
		});
	}

	public String getName() {
		return name;
	}

	public SarongPanel setURI(String newURI) {
		this.canvas.setURI(newURI);
		return this;
	}

	public SarongPanel addListener(SarongPanelListener listener) {
		this.listeners.add(listener);
		return this;
	}

	public JComponent getCanvas() {
		return canvas;
	}

	/**
	 * Null when no measure directive used this id.
	 */
	public Set<MeasureElement> getMeasureElement(String id) {
		return measureElements.get(id);
	}

	/**
	 * Null when no state directive used this id.
	 */
	public Set<StateElement> getStateElement(String id) {
		return stateElements.get(id);
	}

	public Iterator<TimeStampElement> getTimeStampElementsIterator() {
		return timeStampElements.iterator();
	}

	private Directives parseDirectives(Element element, String type) {

		Directives directives = new Directives();
		String directivesStr = element.getAttribute(type);

		// In DOM an absent attribute reads as an empty string, so both an absent and an empty
		// attribute yield null rather than an empty Directives.
		if (directivesStr == null || directivesStr.length() == 0)
			return null;

		// The limit of 16 caps the pieces, so a seventeenth directive stays joined to the
		// sixteenth with its semicolon; the same cap applies to pairs within a directive.
		String directiveStr[] = directivesStr.split(SarongPanel.DIRECTIVE_SEPARATOR, 16);
		for (int directiveIndex = 0; directiveIndex < directiveStr.length; directiveIndex++) {

			Directive directive = new Directive(type);

			String attributes[] = directiveStr[directiveIndex].split(SarongPanel.ATTRIBUTE_SEPARATOR, 16);
			for (int i = 0; i < attributes.length; i++) {
				// A limit of 2 splits only at the first colon, so "format:HH:mm" keeps the value
				// "HH:mm"; a pair with no colon is skipped.
				String keyAndValue[] = attributes[i].split(SarongPanel.ATTRIBUTE_VALUE_SEPARATOR, 2);
				if (keyAndValue.length != 2)
					continue;
				directive.setAttribute(keyAndValue[0], keyAndValue[1]);
			}

			// A directive without its own id takes the element's id attribute; if that is also
			// empty, the getters fall back to AT_DEFAULT_ID.
			if (!directive.hasAttribute(AT_ID)) {
				String id = element.getAttribute(AT_ID);
				if (id != null && id.length() != 0) {
					directive.setAttribute(AT_ID, id);
				}
			}

			directives.addDirective(directive);

		}
		return directives;
	}

	public void registerListeners(Document document) {

		// The wildcard returns every element in the document, and a single element may carry all
		// three kinds of directive.
		NodeList allTags = document.getElementsByTagName(SarongPanel.ALL_TAGS);
		for (int i = 0; i < allTags.getLength(); i++) {

			Element element = (Element) allTags.item(i);
			Directives directives = null;

			directives = parseDirectives(element, measureAttrName);
			if (directives != null) {
				for (Iterator<Directive> dirIter = directives.getDirectiveIterator(); dirIter.hasNext();) {

					Directive dir = dirIter.next();
					MeasureElement mel = null;
					// The five-argument constructor is used only when the directive names a
					// format; otherwise MeasureElement gets no format value here.
					if (dir.hasAttribute(AT_MEASURE_FORMAT_ATTRIBUTE)) {
						mel = new MeasureElement(element,
								dir.getStringAttribute(AT_ID, SarongPanel.AT_DEFAULT_ID),
								dir.getStringAttribute(AT_ATTRIBUTE, SarongPanel.AT_MEASURE_DEFAULT_ATTRIBUTE),
								dir.getDoubleAttribute(AT_MEASURE_MULTIPLIER,
										SarongPanel.AT_MEASURE_DEFAULT_MULTIPLIER),
								dir.getStringAttribute(AT_MEASURE_FORMAT_ATTRIBUTE, AT_MEASURE_FORMAT_DEFAULT));
					} else {
						mel = new MeasureElement(element,
								dir.getStringAttribute(AT_ID, SarongPanel.AT_DEFAULT_ID),
								dir.getStringAttribute(AT_ATTRIBUTE, SarongPanel.AT_MEASURE_DEFAULT_ATTRIBUTE),
								dir.getDoubleAttribute(AT_MEASURE_MULTIPLIER,
										SarongPanel.AT_MEASURE_DEFAULT_MULTIPLIER));
					}
					Set<MeasureElement> melems = measureElements.get(mel.getId());
					if (melems == null) {
						melems = new HashSet<MeasureElement>();
						measureElements.put(mel.getId(), melems);
					}

					melems.add(mel);

				}
			}

			directives = parseDirectives(element, stateAttrName);
			if (directives != null) {
				for (Iterator<Directive> dirIter = directives.getDirectiveIterator(); dirIter.hasNext();) {

					Directive dir = dirIter.next();
					StateElement sel = new StateElement(element,
							dir.getStringAttribute(AT_ID, SarongPanel.AT_DEFAULT_ID),
							dir.getStringAttribute(AT_ATTRIBUTE, AT_STATE_DEFAULT_ATTRIBUTE));
					// Each directive entry whose value starts with # is passed to the state
					// element as a state name and its value, for example "ok:#00ff00".
					for (Iterator<Map.Entry<String, String>> attriter = dir.attributesIterator(); attriter.hasNext();) {
						Map.Entry<String, String> attr = attriter.next();
						if (attr.getValue().startsWith("#")) {
							sel.setValueForState(attr.getKey(), attr.getValue());
						}
					}

					Set<StateElement> selems = stateElements.get(sel.getId());
					if (selems == null) {
						selems = new HashSet<StateElement>();
						stateElements.put(sel.getId(), selems);
					}

					selems.add(sel);

				}
			}

			directives = parseDirectives(element, timeStampAttrName);
			if (directives != null) {
				for (Iterator<Directive> dirIter = directives.getDirectiveIterator(); dirIter.hasNext();) {

					Directive dir = dirIter.next();
					TimeStampElement tsel = new TimeStampElement(element,
							dir.getStringAttribute(AT_ID, SarongPanel.AT_DEFAULT_ID),
							dir.getStringAttribute(AT_TIMESTAMP_FORMAT, SarongPanel.AT_TIMESTAMP_DEFAULT_FORMAT));
					// Timestamp elements are not indexed by id; callers reach them only through
					// getTimeStampElementsIterator.
					timeStampElements.add(tsel);

				}
			}

		}
	}

	public void performUpdates(Runnable updater) {
		// Before a document has loaded there is no update manager, and the updater is dropped
		// without running.
		if(canvas.getUpdateManager() == null)
			return;
		// The updater runs later on Batik's update thread, where changes to the live SVG DOM are
		// picked up for rendering.
		canvas.getUpdateManager().getUpdateRunnableQueue().invokeLater(updater);
	}

}
