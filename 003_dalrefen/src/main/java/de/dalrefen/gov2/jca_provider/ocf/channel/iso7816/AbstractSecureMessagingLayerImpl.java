package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

import de.dalrefen.gov2.jca_provider.ocf.channel.CardCommunication;
import de.dalrefen.gov2.jca_provider.ocf.channel.SMByteSettings;
import de.dalrefen.gov2.jca_provider.ocf.channel.SMKeyMaterial;
import de.dalrefen.gov2.jca_provider.ocf.channel.SMSettings;
import de.dalrefen.gov2.jca_provider.ocf.channel.SecureMessaging;
import de.dalrefen.gov2.jca_provider.ocf.channel.SecureMessagingLayer;
import de.dalrefen.gov2.jca_provider.ocf.channel.impl.AbstractCardChannelLayer;

import opencard.core.service.CHVDialog;
import opencard.core.terminal.CHVControl;

/**
 * base implementation for a secure messaging layer
 * 
 * allows to set secure messaging only with a secure messaging structure, but
 * not with a boolean value anymore
 * 
 * @param <Q>
 *            used key material for secure APDUs, not null
 * @param <R>
 *            used byte settings and byte values for secure APDUs, not null
 * @param <S>
 *            used secure messaging settings, not null
 * @param <T>
 *            used secure messaging implementation, not null
 */
public abstract class AbstractSecureMessagingLayerImpl<Q extends SMKeyMaterial, R extends SMByteSettings, S extends SMSettings<R>, T extends SecureMessaging<Q, R, S>>
        extends AbstractCardChannelLayer<T> implements
        SecureMessagingLayer<Q, R, S, T> {

    /**
     * create secure messaging layer, without secure messaging started, layer is
     * not effective
     */
    public AbstractSecureMessagingLayerImpl() {
        // Per the constructor doc, this layer is not effective until secure messaging is set.
        super(true);
    }

    /**
     * create layer implementation with layer data
     * 
     * @param secureMessaging
     *            secure messaging used, not null
     * 
     * @throws IllegalArgumentException
     *             if data like semantic keys not known
     */
    public AbstractSecureMessagingLayerImpl(final T secureMessaging)
            throws IllegalArgumentException {
        super(secureMessaging);
    }

    /**
     * All three directions delegate to the secure messaging instance held as layer data. The
     * overrides are final, so subclasses cannot bypass that instance.
     */
    @Override
    protected final void fromCardInt(final CardCommunication cardCommunication) {
        // Needs layerData to be non-null, which checkLayerDataValid enforces.
        layerData.fromCard(cardCommunication);
    }

    @Override
    protected final void toCardInt(final CardCommunication cardCommunication) {
        layerData.toCard(cardCommunication);
    }

    @Override
    protected final void toCardVerifiedInt(
            final CardCommunication cardCommunication,
            final CHVControl control, final CHVDialog dialog) {
        layerData.toCardVerified(cardCommunication, control, dialog);
    }

    /**
     * Final, so subclasses cannot relax the non-null requirement.
     */
    @Override
    protected final void checkLayerDataValid(final T secureMessaging)
            throws IllegalArgumentException {
		if (layerData == null) {
            throw new IllegalArgumentException(
                    "layerData/SecureMessaging not permitted as null");
        }
    }

}
