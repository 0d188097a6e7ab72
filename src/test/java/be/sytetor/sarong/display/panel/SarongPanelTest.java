/*
 * Exercises the panel end to end by loading real SVG documents into its Batik canvas and reading
 * the DOM afterwards. load blocks on a panelReady latch before any test code runs. update pushes
 * each change through performUpdates and waits until it has run, so assertions read the document
 * only after the change has been applied. Locale and time zone are pinned so that formatted
 * numbers and dates come out the same on every machine.
 */
package be.sytetor.sarong.display.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import be.sytetor.sarong.display.common.MeasureElement;
import be.sytetor.sarong.display.common.StateElement;
import be.sytetor.sarong.display.common.TimeStampElement;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.AbstractImageZoomInteractor;
import org.apache.batik.swing.gvt.AbstractPanInteractor;
import org.apache.batik.swing.gvt.AbstractResetTransformInteractor;
import org.apache.batik.swing.gvt.Interactor;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class SarongPanelTest {

	/**
	 * A classpath resource; the ids tank, pump and clock used below come from it.
	 */
	private static final String SAMPLE = SarongPanelTest.class.getResource("/sample.svg").toString();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void setUpLocale() {
		// String.format and date formatting follow the default locale and zone, so US and UTC keep
		// strings such as "42.5 l" and the 1971 date fixed.
		Locale.setDefault(Locale.US);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	private static SarongPanel load(String uri, SarongPanelListener... listeners) throws Exception {
		// Counted down by the first listener added, so the wait ends as soon as panelReady fires;
		// the extra listeners are registered after it.
		final CountDownLatch ready = new CountDownLatch(1);
		SarongPanel panel = new SarongPanel("test", "state", "measure", "timestamp")
				.addListener(new SarongPanelListener() {
					@Override
					public void panelReady(SarongPanel panel) {
						ready.countDown();
					}
				});
		for (SarongPanelListener listener : listeners) {
			panel.addListener(listener);
		}
		// Sized by hand because the canvas is never placed in a window here.
		panel.getCanvas().setSize(320, 130);
		panel.setURI(uri);
		// Fails the test if the document is not ready within 30 seconds.
		assertTrue("panelReady", ready.await(30, TimeUnit.SECONDS));
		return panel;
	}

	private static void update(SarongPanel panel, final Runnable updater) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// The guard makes the updater run at most once, even if several queued copies of once
		// reach the queue.
		Runnable once = new Runnable() {
			@Override
			public void run() {
				if (done.getCount() > 0) {
					updater.run();
					done.countDown();
				}
			}
		};
		// performUpdates drops work until the panel can take updates (see
		// performUpdatesRunsOnTheUpdateQueueOnlyOnceLoaded), so it is resubmitted every 100 ms and
		// gives up after 300 tries, about 30 seconds.
		for (int i = 0; i < 300 && done.getCount() > 0; i++) {
			panel.performUpdates(once);
			done.await(100, TimeUnit.MILLISECONDS);
		}
		assertEquals("update ran", 0, done.getCount());
	}

	private static Element element(SarongPanel panel, String id) {
		// Reads the element straight from the canvas's SVG document to see what the panel's
		// elements wrote.
		return ((JSVGCanvas) panel.getCanvas()).getSVGDocument().getElementById(id);
	}

	@Test
	public void loadTellsEachListenerOnceElementsAreRegistered() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		SarongPanel panel = load(SAMPLE, new SarongPanelListener() {
			@Override
			public void panelReady(SarongPanel panel) {
				// Counting only when pump's state element already exists checks that elements are
				// registered before listeners are told.
				if (panel.getStateElement("pump") != null) {
					calls.incrementAndGet();
				}
			}
		});
		assertTrue(panel.getCanvas() instanceof SarongCanvas);
		// The empty update is run before counting, so calls is read only after a round trip
		// through the update queue.
		update(panel, new Runnable() {
			@Override
			public void run() {
			}
		});
		assertEquals(1, calls.get());
	}

	@Test
	public void directivesAreParsedPerElementAttribute() throws Exception {
		File svg = folder.newFile("directives.svg");
		// a carries two measure directives separated by ';': one for itself on height, with the
		// key-less part junk ignored, and one registered under id b with multiplier 3; the second
		// rect has no id, so both its measure and its state register under unknown.id.
		Files.write(svg.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\">"
				+ "<rect id=\"a\" width=\"1\" height=\"1\" measure=\"attribute:height,junk;id:b,multiplier:3\"/>"
				+ "<rect width=\"1\" height=\"1\" measure=\"multiplier:4\" state=\"on:#000000\"/>"
				+ "<rect id=\"b\" width=\"1\" height=\"1\" measure=\"attribute:x\"/></svg>").getBytes(StandardCharsets.UTF_8));
		final SarongPanel panel = load(svg.toURI().toString());
		assertEquals(1, panel.getMeasureElement("a").size());
		// b gets two measure elements: the directive on a that names id b, and its own.
		assertEquals(2, panel.getMeasureElement("b").size());
		assertEquals(1, panel.getMeasureElement("unknown.id").size());
		assertEquals(1, panel.getStateElement("unknown.id").size());
		// a has no state attribute, so no state set exists for it and the lookup gives null.
		assertNull(panel.getStateElement("a"));
		update(panel, new Runnable() {
			@Override
			public void run() {
				panel.getMeasureElement("a").iterator().next().setMeasure(2);
				for (MeasureElement measure : panel.getMeasureElement("b")) {
					measure.setMeasure(2);
				}
			}
		});
		Element a = element(panel, "a");
		assertEquals("2.0", a.getAttribute("height"));
		// The directive on a with id b names no attribute yet writes a's width: 2 times multiplier
		// 3 gives 6.0, so width is the default attribute.
		assertEquals("6.0", a.getAttribute("width"));
		// b's own directive gives only an attribute, and 2 yielding 2.0 shows its multiplier
		// defaults to 1.
		assertEquals("2.0", element(panel, "b").getAttribute("x"));
	}

	@Test
	public void measureSetsAttributeOrFormattedText() throws Exception {
		final SarongPanel panel = load(SAMPLE);
		final Set<MeasureElement> tank = panel.getMeasureElement("tank");
		// In the sample, the tank id has two measure elements: one writes the width attribute and
		// one writes formatted text.
		assertEquals(2, tank.size());
		update(panel, new Runnable() {
			@Override
			public void run() {
				for (MeasureElement measure : tank) {
					measure.setMeasure(42.5);
				}
			}
		});
		// 42.5 becoming 85.0 means the width directive doubles the measure.
		assertEquals("85.0", element(panel, "tank").getAttribute("width"));
		for (MeasureElement measure : tank) {
			// Only the text element's content is checked; the other measure element writes an
			// attribute.
			if ("text".equals(measure.getElement().getLocalName())) {
				assertEquals("42.5 l", measure.getElement().getTextContent());
			}
		}
	}

	@Test
	public void stateSetsItsValueAndUnknownStateKeepsIt() throws Exception {
		final SarongPanel panel = load(SAMPLE);
		final StateElement pump = panel.getStateElement("pump").iterator().next();
		update(panel, new Runnable() {
			@Override
			public void run() {
				// off maps to a fill and broken maps to nothing, so the second call keeps the
				// colour set by the first.
				pump.setState("off").setState("broken");
			}
		});
		assertEquals("#ff0000", element(panel, "pump").getAttribute("fill"));
	}

	@Test
	public void timeStampShowsItsFormatOrTheDefault() throws Exception {
		final SarongPanel panel = load(SAMPLE);
		update(panel, new Runnable() {
			@Override
			public void run() {
				for (Iterator<TimeStampElement> i = panel.getTimeStampElementsIterator(); i.hasNext();) {
					// 31536000 seconds is 365 days, which from 1970-01-01 lands on 1971-01-01 at
					// midnight UTC.
					i.next().setTimeStamp(31536000L);
				}
			}
		});
		Map<String, String> texts = new HashMap<String, String>();
		for (Iterator<TimeStampElement> i = panel.getTimeStampElementsIterator(); i.hasNext();) {
			TimeStampElement timeStamp = i.next();
			texts.put(timeStamp.getId(), timeStamp.getElement().getTextContent());
		}
		// The element without an id shows only the date, while clock uses a pattern with day name,
		// time and zone offset.
		assertEquals("1971-01-01", texts.get("unknown.id"));
		assertEquals("Fri, 1 Jan 1971 00:00:00 +0000", texts.get("clock"));
	}

	@Test
	public void performUpdatesRunsOnTheUpdateQueueOnlyOnceLoaded() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		SarongPanel empty = new SarongPanel("test", "state", "measure", "timestamp");
		// This panel never loads a document, so its runnable must never run; runs is checked at
		// the end of the test.
		empty.performUpdates(new Runnable() {
			@Override
			public void run() {
				runs.incrementAndGet();
			}
		});
		final SarongPanel panel = load(SAMPLE);
		final Thread[] thread = new Thread[1];
		update(panel, new Runnable() {
			@Override
			public void run() {
				thread[0] = Thread.currentThread();
			}
		});
		// The update runs on the thread of the canvas's Batik update queue, not on the test
		// thread.
		assertSame(((JSVGCanvas) panel.getCanvas()).getUpdateManager().getUpdateRunnableQueue().getThread(), thread[0]);
		assertEquals(0, runs.get());
	}

	@Test
	public void navigationInteractorsResetAndKeys() throws Exception {
		SarongPanel panel = load(SAMPLE);
		// An empty invokeAndWait lets Swing events queued during loading finish before the
		// interactors are read.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
		JSVGCanvas canvas = (JSVGCanvas) panel.getCanvas();
		@SuppressWarnings("unchecked")
		List<Interactor> interactors = canvas.getInteractors();
		Class<?>[] types = { AbstractPanInteractor.class, AbstractResetTransformInteractor.class,
				AbstractImageZoomInteractor.class };
		for (int i = 0; i < types.length; i++) {
			// The panel's three interactors are expected last in the canvas's list, in the order
			// pan, reset, zoom.
			Interactor interactor = interactors.get(interactors.size() - types.length + i);
			assertTrue(types[i].isInstance(interactor));
			// Each must start only on its own mouse button: 1 pans, 2 resets, 3 zooms; the last
			// MouseEvent argument is the button.
			for (int button = 1; button <= types.length; button++) {
				assertEquals(button == i + 1, interactor.startInteraction(
						new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, button)));
			}
		}

		AffineTransform initial = canvas.getRenderingTransform();
		// Moving the view by 50,50 and then calling reset must restore the transform seen right
		// after loading.
		canvas.setRenderingTransform(AffineTransform.getTranslateInstance(50, 50));
		panel.reset();
		assertEquals(initial, canvas.getRenderingTransform());

		KeyListener keys = new KeyAdapter() {
		};
		// Key listeners added to the panel must end up on the canvas, where key events arrive.
		panel.addKeyListener(keys);
		assertTrue(Arrays.asList(canvas.getKeyListeners()).contains(keys));
	}

}
