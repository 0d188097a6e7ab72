/*
 * Keeps a directive's type and its string attributes, reading them back as strings or doubles,
 * with a default used for keys that are absent.
 */
package be.sytetor.sarong.display.common;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Directive {

	private String type;
	/**
	 * Insertion order is kept for the iterator; setting a key again replaces its value but keeps
	 * its place.
	 */
	private Map<String, String> attributes = new LinkedHashMap<String, String>();

	public Directive(String type) {
		this.type = type;
	}

	public Directive setAttribute(String key, String value) {
		attributes.put(key, value);
		return this;
	}

	public boolean hasAttribute(String key) {
		return attributes.containsKey(key);
	}

	public String getStringAttribute(String key, String defaultValue) {
		String value = attributes.get(key);
		return value == null ? defaultValue : value;
	}

	public double getDoubleAttribute(String key, double defaultValue) {
		String value = attributes.get(key);
		// A present but non-numeric value makes parseDouble throw NumberFormatException rather
		// than giving the default.
		return value == null ? defaultValue : Double.parseDouble(value);
	}

	public Iterator<Map.Entry<String, String>> attributesIterator() {
		return attributes.entrySet().iterator();
	}

}
