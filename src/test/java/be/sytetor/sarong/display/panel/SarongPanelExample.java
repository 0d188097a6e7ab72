/*
 * Parses the arguments after the SVG path into an ordered id-to-value map. It starts a one-second
 * timer only once the panel reports ready, and each tick hands update to performUpdates so the
 * document is changed on the panel's update path rather than directly from the timer. Typing r
 * resets the view, and the panel's canvas is placed in a 400 by 200 window that exits on close.
 */
package be.sytetor.sarong.display.panel;

import be.sytetor.sarong.display.common.MeasureElement;
import be.sytetor.sarong.display.common.StateElement;
import be.sytetor.sarong.display.common.TimeStampElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.Timer;

/**
 * Example caller: shows an SVG file and, every second, sets the measures and states given as id=value arguments and
 * the time stamps to the current time.
 */
public class SarongPanelExample {

	public static void main(String[] args) {
		final Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			// The limit of 2 keeps any further '=' in the value, so "a=b=c" maps a to "b=c".
			String[] idAndValue = args[i].split("=", 2);
			values.put(idAndValue[0], idAndValue[1]);
		}

		final SarongPanel panel = new SarongPanel("example", "state", "measure", "timestamp");
		panel.addListener(new SarongPanelListener() {
			@Override
			public void panelReady(final SarongPanel panel) {
				// Creating the timer inside panelReady means no tick can run before the panel's
				// elements are registered.
				new Timer(1000, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						panel.performUpdates(new Runnable() {
							@Override
							public void run() {
								update(panel, values);
							}
						});
					}
				}).start();
			}
		});
		panel.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == 'r') {
					panel.reset();
				}
			}
		});
		panel.setURI(new File(args[0]).toURI().toString());

		JFrame frame = new JFrame(panel.getName());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(panel.getCanvas());
		frame.setSize(400, 200);
		frame.setVisible(true);
	}

	private static void update(SarongPanel panel, Map<String, String> values) {
		for (Map.Entry<String, String> value : values.entrySet()) {
			// A lookup gives null for an id with no elements of that kind, hence the checks; since
			// each value is tried as both a measure and a state, an id with measure elements needs
			// a numeric value.
			if (panel.getMeasureElement(value.getKey()) != null) {
				for (MeasureElement measure : panel.getMeasureElement(value.getKey())) {
					measure.setMeasure(Double.parseDouble(value.getValue()));
				}
			}
			if (panel.getStateElement(value.getKey()) != null) {
				for (StateElement state : panel.getStateElement(value.getKey())) {
					state.setState(value.getValue());
				}
			}
		}
		// Time stamps take whole seconds since the epoch, so the milliseconds are divided by 1000
		// and truncated.
		long now = System.currentTimeMillis() / 1000;
		for (Iterator<TimeStampElement> i = panel.getTimeStampElementsIterator(); i.hasNext();) {
			i.next().setTimeStamp(now);
		}
	}

}
