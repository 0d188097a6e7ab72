/*
 * Callback a panel invokes each time its SVG finishes load dispatch.
 */
package be.sytetor.sarong.display.panel;

public interface SarongPanelListener {

	public void panelReady(SarongPanel panel);

}
