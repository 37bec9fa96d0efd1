/*
 * JPCSC built on AbstractJPCSC that overrides two operations with direct calls into the native
 * PCSC class: attribute reads by length query and fetch, and reconnect, which writes the resulting
 * protocol back into the caller's Protocol.
 */
package de.dalrefen.java.pcsc.impl;

import de.dalrefen.common.ListUtil;
import de.dalrefen.common.system.SystemEnum;
import de.dalrefen.java.Support;
import de.dalrefen.java.pcsc.Protocol;
import de.dalrefen.jni.pcsc.PCSC;
import de.dalrefen.jni.pcsc.PCSCException;

import java.util.List;

/**
 * PCSC/SC implementation for supporting PC/SC on (at least) Linux/MacOS.
 * 
 */
public class LinuxMacosJPCSC extends AbstractJPCSC {

  public LinuxMacosJPCSC(List<Integer> supportedSystemList, List<Integer> supportedVersionList)
      throws IllegalArgumentException {
    super(supportedSystemList, supportedVersionList);
  }

  public LinuxMacosJPCSC() throws IllegalArgumentException {
    // The no-argument form lists only LINUX as a supported system and accepts all versions.
    super(ListUtil.toList(new int[]{SystemEnum.LINUX.ordinal()}), Support.ALL_VERSIONS_LIST);
  }

  @Override
  public byte[] getAttrib(long cardHandle, int attrID, int timeout) throws PCSCException {
    final String methodName = "SCardGetAttrib";
    byte[] buffer = null;
    // First call passes a null buffer and only asks for the attribute length.
    int resultLength = PCSC.SCardGetAttrib(cardHandle, attrID, null);

    // A non-positive length throws, so this method never returns null or an empty array.
    if (resultLength > 0) {
      buffer = new byte[resultLength];
      int confirmedLength = PCSC.SCardGetAttrib(cardHandle, attrID, buffer);
      // The second call must report the same length it reported first; if the two lengths differ,
      // a PCSCException is thrown instead of returning the buffer.
      if (resultLength != confirmedLength) {
        throw new PCSCException(methodName, "inconsistent length of return",
            -2146435071L);
      }
      return buffer;
    } else {
      throw new PCSCException(methodName, "zero or negative length of attribute",
          -2146435071L);
    }
  }

  @Override
  public void reconnect(long cardHandle, int shareMode, Protocol protocol, int disposition)
      throws PCSCException, IllegalArgumentException {
    super.reconnect(cardHandle, shareMode, protocol, disposition);
    // protocol must not be null here. After the superclass reconnect, the value returned by the
    // native call is written into the caller's Protocol object, which changes the caller's
    // Protocol in place.
    int newProtocol = PCSC.SCardReconnect(cardHandle, shareMode, protocol.getValue(), disposition);
    protocol.setValue(newProtocol);
  }

}
