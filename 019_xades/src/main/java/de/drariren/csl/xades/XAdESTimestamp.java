/*
 * A timestamped object that also records an integer position within the unsigned properties
 * container; the position is zero until it is set.
 */
package de.drariren.csl.xades;

import de.drariren.csl.validation.tsp.TimestampedObject;

public class XAdESTimestamp extends TimestampedObject {

  private int unsignedPropertiesPosition;

  /**
   * @return the unsignedPropertiesPosition
   */
  public int getUnsignedPropertiesPosition() {
    return unsignedPropertiesPosition;
  }

  /**
   * @param unsignedPropertiesPosition the unsignedPropertiesPosition to set
   */
  public void setUnsignedPropertiesPosition(int unsignedPropertiesPosition) {
    this.unsignedPropertiesPosition = unsignedPropertiesPosition;
  }
}
