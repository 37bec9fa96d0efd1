/*
 * Display size in lines and columns; the virtual sizes are boxed Integers, so they can be null.
 */
package de.dalrefen.gov2.jca_provider.ocf.model.ecard.isoifd;

public interface DisplayCapability extends Capability {
	public int getLines();
	public int getColums();
	public Integer getVirtualLines();
	public Integer getVirtualColums();
}
