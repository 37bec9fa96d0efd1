package de.drariren.csl.xades;

import de.drariren.csl.core.impl.SignatureValidationDataAttachmentImpl;

/**
 * The constructors set one field each. Key-info data keeps position 0, and positioned data keeps
 * fromKeyInfo false. Position 0 alone does not tell the first entry from key-info data.
 */
public class XAdESValidationData<T> extends SignatureValidationDataAttachmentImpl<T> {

  private int     unsignedPropertiesPosition;

  private boolean fromKeyInfo;

  /**
   * @param value the value
   * @param unsignedPropertiesPosition the position in the unsigned qp container
   */
  public XAdESValidationData(T value, int unsignedPropertiesPosition) {
    super(value);
    this.unsignedPropertiesPosition = unsignedPropertiesPosition;
  }

  /**
   * @param value the value
   * @param fromKeyInfo true if the value is from a key info element
   */
  public XAdESValidationData(T value, boolean fromKeyInfo) {
    super(value);
    this.fromKeyInfo = fromKeyInfo;
  }

  /**
   * @return the unsignedPropertiesPosition
   */
  public int getUnsignedPropertiesPosition() {
    return unsignedPropertiesPosition;
  }

  /**
   * @return the fromKeyInfo
   */
  public boolean isFromKeyInfo() {
    return fromKeyInfo;
  }
}
