/*
 * Lays out up to rows × cols square cells of equal size. The size queries take the largest
 * component side. layoutContainer fits the largest square into the current bounds, then places the
 * grid horizontally by alignment and centres it vertically. Components are filled row by row.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.pingui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.SwingConstants;

/**
 * Grid layout whose cells are squares: the side is the largest that fits the container, and the
 * grid as a whole is placed by the alignment (SwingConstants.CENTER, LEFT or RIGHT).
 */
public class SquareGridLayout implements LayoutManager
{
	private final int rows;

	private final int cols;

	private final int hgap;

	private final int vgap;

	private final int alignment;

	public SquareGridLayout(int rows, int cols, int hgap, int vgap, int alignment)
	{
		this.rows = rows;
		this.cols = cols;
		this.hgap = hgap;
		this.vgap = vgap;
		this.alignment = alignment;
	}

	/**
	 * Components are read from the parent at each layout, so nothing is recorded here.
	 */
	@Override
	public void addLayoutComponent(String name, Component comp)
	{
	}

	@Override
	public void removeLayoutComponent(Component comp)
	{
	}

	@Override
	public Dimension preferredLayoutSize(Container parent)
	{
		return size(parent, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent)
	{
		return size(parent, false);
	}

	private Dimension size(Container parent, boolean preferred)
	{
		synchronized (parent.getTreeLock())
		{
			// The cell side is the largest width or height of any component. The result covers all
			// rows × cols cells however many components exist. Example: 3 columns, side 40 and
			// hgap 5 give 130 plus insets.
			int side = 0;
			for (Component c : parent.getComponents())
			{
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				side = Math.max(side, Math.max(d.width, d.height));
			}
			Insets in = parent.getInsets();
			return new Dimension(in.left + in.right + cols * side + (cols - 1) * hgap,
					in.top + in.bottom + rows * side + (rows - 1) * vgap);
		}
	}

	@Override
	public void layoutContainer(Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			Insets in = parent.getInsets();
			int width = parent.getWidth() - in.left - in.right;
			int height = parent.getHeight() - in.top - in.bottom;
			// rows and cols must be at least 1. Example: 200 × 100 space, 2 rows, 3 cols and gaps
			// of 4 give min(64, 48) = 48. With CENTER, x0 moves by (200 − 152) / 2 = 24. If the
			// space is too small, max keeps the side at 0.
			int side = Math.max(0, Math.min((width - (cols - 1) * hgap) / cols, (height - (rows - 1) * vgap) / rows));
			int gridWidth = cols * side + (cols - 1) * hgap;
			int gridHeight = rows * side + (rows - 1) * vgap;
			int x0 = in.left;
			if (alignment == SwingConstants.CENTER)
			{
				x0 += (width - gridWidth) / 2;
			}
			else if (alignment == SwingConstants.RIGHT || alignment == SwingConstants.TRAILING)
			{
				x0 += width - gridWidth;
			}
			int y0 = in.top + (height - gridHeight) / 2;
			Component[] components = parent.getComponents();
			// Components beyond rows × cols keep their old bounds.
			for (int i = 0; i < components.length && i < rows * cols; i++)
			{
				int row = i / cols;
				int col = i % cols;
				components[i].setBounds(x0 + col * (side + hgap), y0 + row * (side + vgap), side, side);
			}
		}
	}
}
