package de.dalrefen.gov2.jca_provider.ocf.cards.default_gui;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JScrollPane;

/**
 * Keeps a scroll pane in step with the size of the view it shows: when the view changes size or
 * appears, the scroller lays out again and shows the view from its top.
 */
public class ScrollBarObserver implements ComponentListener {

	private final JScrollPane scroller;

	public ScrollBarObserver(JScrollPane scroller) {
		this.scroller = scroller;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		scroller.revalidate();
		scroller.getVerticalScrollBar().setValue(0);
	}

	@Override
	public void componentShown(ComponentEvent e) {
		componentResized(e);
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}
}
