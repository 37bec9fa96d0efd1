package de.dalrefen.gov2.jca_provider.ocf.channel;

/**
 * Card CardOS layer API to execute additional tasks
 * before and after sending a card command APDU and
 * after receiving the response.
 */
public interface CardOSLayer extends CardChannelLayer<Object> {}
