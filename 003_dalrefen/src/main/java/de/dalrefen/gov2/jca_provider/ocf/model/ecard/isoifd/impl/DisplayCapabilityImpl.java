package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.impl;

import de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.DisplayCapability;

/**
 * Default implementation of the DisplayCapability interface
 * 
 * @see DisplayCapability
 * 
 */
public class DisplayCapabilityImpl extends AbstractCapability implements
	DisplayCapability {

    /**
     * Lines and columns are always set by the constructor. -1 remains only if a caller passes it.
     */
    private int lines = -1;

    private int columns = -1;

    /**
     * The virtual sizes are null until their setters are called, meaning none were reported.
     * Unboxing them without a check throws NullPointerException.
     */
    private Integer virtualLines = null;

    private Integer virtualColumns = null;

    /**
     * Constructor
     * 
     * @param index
     *                Index of this Display
     * @param lines
     *                number of lines
     * @param columns
     *                number of columns
     */
    public DisplayCapabilityImpl(int index, int lines, int columns) {
	super(index);
	this.lines = lines;
	this.columns = columns;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.DisplayCapability
     * #getColums()
     */
    public final int getColums() {
	// Returns the columns field.
	return columns;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.DisplayCapability
     * #getLines()
     */
    public final int getLines() {
	return lines;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.DisplayCapability
     * #getVirtualColums()
     */
    public final Integer getVirtualColums() {
	return virtualColumns;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd.DisplayCapability
     * #getVirtualLines()
     */
    public final Integer getVirtualLines() {
	return virtualLines;
    }

    /**
     * Package-private, so the size can only be changed from within this package.
     */
    final void setLines(int lines) {
	this.lines = lines;
    }

    final void setColumns(int columns) {
	this.columns = columns;
    }

    /**
     * Set number of virtual lines
     * 
     * @param virtualLines
     *                number of virtual lines
     */
    final void setVirtualLines(Integer virtualLines) {
	// Accepts null, which resets to "not reported".
	this.virtualLines = virtualLines;
    }

    /**
     * Set number of virtual columns
     * 
     * @param virtualColumns
     *                number of virtual columns
     */
    final void setVirtualColumns(Integer virtualColumns) {
	this.virtualColumns = virtualColumns;
    }
}
