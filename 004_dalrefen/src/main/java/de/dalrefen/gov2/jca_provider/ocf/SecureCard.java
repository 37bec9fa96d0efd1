/*
 * Defines the contract for a card connection that can run one of several security protocols and
 * send APDUs. The SecurityProtocol enum ties each protocol to a display name, an integer code and
 * parameter and result types. allocateSecureContext takes such a protocol with a parameter, and
 * releaseSecureContext ends the context. isSecure and getSecurityProtocol report the current
 * state, and SimpleSecurityProtocolResult is a ready-made result that carries only a success flag.
 */
package de.dalrefen.gov2.jca_provider.ocf;

import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PaceInputParameters;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.pace.impl.PacePlusResult;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.ta.impl.TACAInputParameters;
import de.dalrefen.gov2.jca_provider.ocf.cards.epa.ta.impl.TACAResult;

import java.util.List;

import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

public interface SecureCard {

  /**
   * The integer codes behind the enum; -1 marks no protocol.
   */
  public interface SecurityProtocolConstants {
    int PROTOCOL_NONE = -1;
    int PROTOCOL_EAC2_PACE = 0;
    int PROTOCOL_EAC2_TERMINAL_AUTHENTICATION = 1;
    int PROTOCOL_EAC2_CHIP_AUTHENTICATION = 2;
    int PROTOCOL_EAC2_RESTRICTED_IDENTIFICATION = 3;
    int PROTOCOL_EAC2_PACEPLUS = 4;
    int PROTOCOL_EAC2_TACA = 5;
  }

  /**
   * The codes don't follow declaration order, so ordinal() can't stand in for getProtocol():
   * EAC2_PACEPLUS has ordinal 1 but code 4.
   */
  public enum SecurityProtocol implements SecurityProtocolConstants {
    NONE("NONE", PROTOCOL_NONE, null, null),
    /**
     * PACE and PACE+ take the same PaceInputParameters but return different result types.
     */
    EAC2_PACEPLUS("PACE+", PROTOCOL_EAC2_PACEPLUS, PaceInputParameters.class, PacePlusResult.class),
    EAC2_TACA("TA/CA", PROTOCOL_EAC2_TACA, TACAInputParameters.class, TACAResult.class),
    EAC2_PACE("PACE", PROTOCOL_EAC2_PACE, PaceInputParameters.class, SimpleSecurityProtocolResult.class),
    /**
     * Terminal and chip authentication record no parameter class, and NONE records neither class.
     */
    EAC2_TERMINAL_AUTHENTICATION("TerminalAuthentication", PROTOCOL_EAC2_TERMINAL_AUTHENTICATION, null, SimpleSecurityProtocolResult.class),
    EAC2_CHIP_AUTHENTICATION("ChipAuthentication", PROTOCOL_EAC2_CHIP_AUTHENTICATION, null, SimpleSecurityProtocolResult.class);

    /**
     * A string describing the security protocol.
     */
    private String name = null;
    /**
     * The constructor overwrites these defaults for every constant.
     */
    private int protocol = PROTOCOL_NONE;
    private Class<? extends SecurityProtocolParameter> parameterClass = null;
    private Class<? extends SecurityProtocolResult> resultClass = null;

    SecurityProtocol(String name, int iProtocol, Class<? extends SecurityProtocolParameter> parameterClass,
        Class<? extends SecurityProtocolResult> resultClass) {
      this.name = name;
      this.protocol = iProtocol;
      this.parameterClass = parameterClass;
      this.resultClass = resultClass;
    }

    /**
     * Returns the display string, such as "PACE+", while the final Enum.name() still gives the
     * constant name "EAC2_PACEPLUS".
     */
    public String getName() {
      return name;
    }

    public int getProtocol() {
      return protocol;
    }

    public Class<? extends SecurityProtocolParameter> getParameterClass() {
      return parameterClass;
    }

    public Class<? extends SecurityProtocolResult> getResultClass() {
      return resultClass;
    }
  }

  public interface SecurityProtocolParameter extends Parameter {
  }

  /**
   * Generic over the type of data the result carries; SimpleSecurityProtocolResult fixes it to
   * Boolean.
   */
  public interface SecurityProtocolResult<T> extends Result<T> {
    boolean isSecurityProtocolSuccessfulAllocated();
  }

  public static class SimpleSecurityProtocolResult extends AbstractResult<Boolean> implements SecurityProtocolResult<Boolean> {

    /**
     * Builds a failure result: the data is FALSE and the throwable is kept.
     */
    public SimpleSecurityProtocolResult(Throwable throwable) {
      super(Boolean.FALSE, throwable);
    }

    /**
     * Builds a result with no throwable; the flag becomes the data as a Boolean constant.
     */
    public SimpleSecurityProtocolResult(boolean securityProtocolSuccessfulAllocated) {
      super(securityProtocolSuccessfulAllocated ? Boolean.TRUE : Boolean.FALSE, null);
    }

    /**
     * Unboxes the stored data; both constructors hand the superclass a non-null Boolean.
     */
    @Override
    public boolean isSecurityProtocolSuccessfulAllocated() {
      return super.getData().booleanValue();
    }
  }

  public SecurityProtocolResult<? extends Object> allocateSecureContext(SecurityProtocol protocol, SecurityProtocolParameter parameter) throws IllegalArgumentException, CardServiceException, CardTerminalException;

  public boolean releaseSecureContext() throws CardServiceException, CardTerminalException;

  public boolean prepareSignatureTerminal(boolean fastPath) throws IllegalStateException, OperationCancelledException, WrongPinException;

  public boolean isSecure();

  public SecurityProtocol getSecurityProtocol();

  public List<SecurityProtocol> getSupportedSecurityProtocols();

  /**
   * Just send the original <code>apdu</code>s from the Crypto Provider:
   *
   * @param t the transmit parameter
   * @return the transmit result
   */
  public TransmitResult transmit(TransmitParameter t);
}
