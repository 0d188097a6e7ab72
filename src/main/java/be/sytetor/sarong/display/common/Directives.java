/*
 * Collects directives in an ordered list that keeps duplicates and returns them in the order they
 * were added.
 */
package be.sytetor.sarong.display.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Directives {

	private List<Directive> directives = new ArrayList<Directive>();

	public Directives addDirective(Directive directive) {
		directives.add(directive);
		return this;
	}

	public Iterator<Directive> getDirectiveIterator() {
		return directives.iterator();
	}

}
