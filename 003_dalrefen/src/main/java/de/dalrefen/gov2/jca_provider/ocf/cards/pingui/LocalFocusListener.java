package de.dalrefen.gov2.jca_provider.ocf.cards.pingui;

import de.dalrefen.common.AssertUtil;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Adapter class simulating local focusing by replacing a {@link JComponent}'s {@link Border} with a dark gray line border.
 *
 */
public class LocalFocusListener implements FocusListener {

	/**
	 * The {@link JComponent}.
	 */
	private JComponent component = null;

	/**
	 * The original {@link Border}.
	 */
	private Border oldBorder = null;

	/**
	 * Constructs an instance setting up the given component
	 * @param comp {@link JComponent}
	 * @throws if the given component is <code>null</code>
	 */
	public LocalFocusListener(JComponent comp) {
		AssertUtil.notNull(comp, "component");
		this.component = comp;
	}

	@Override
	public void focusGained(FocusEvent e) {
		// The border is captured on every focus gain, so focusLost restores whatever border was in
		// place just before.
		this.oldBorder = this.component.getBorder();
		// A titled border keeps its title, justification and position. Only its frame becomes the
		// dark gray line.
		if (TitledBorder.class.isInstance(this.oldBorder)) {
			TitledBorder tb = (TitledBorder) this.oldBorder;
			this.component.setBorder(BorderFactory.createTitledBorder(
					BorderFactory.createLineBorder(Color.DARK_GRAY),
					tb.getTitle(),
					tb.getTitleJustification(),
					tb.getTitlePosition()
					)
			);
		} else {
			// Any other border is discarded. Focus loss then installs a 1-pixel empty border,
			// which matches the 1-pixel line border, so the component does not shift.
			this.oldBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
			this.component.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		this.component.setBorder(this.oldBorder);
	}

}
