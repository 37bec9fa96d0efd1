/*
 * Defines the TeleSec NetKey variant of TCOS v2r3, which sets its own card type, issuer constant
 * and display-name prefix and otherwise keeps all behaviour of TCOSv2r3.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.tcos;

import de.dalrefen.gov2.jca_provider.ocf.model.Card;

@SuppressWarnings("UnusedDeclaration")
public class TCOSv2r3_TeleSec_NetKey extends TCOSv2r3 {

  final static String EF_GDO_ISSUER_CONSTANT = "5a 0a 89 49 01 72 60";

  @Override
  protected Card.CardTypeEnum getCardTypeEnum() {
    return Card.CardTypeEnum.TELESEC_NETKEY2000;
  }

  @Override
  protected String getIssuerConstant() {
    return EF_GDO_ISSUER_CONSTANT;
  }

  @Override
  public String getDisplayName() {
    return "TeleSec NetKey " + super.getDisplayName();
  }
}
