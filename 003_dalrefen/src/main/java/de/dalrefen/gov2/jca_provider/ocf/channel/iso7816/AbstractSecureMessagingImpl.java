package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

import de.dalrefen.gov2.jca_provider.ocf.channel.SMKeyMaterial;
import de.dalrefen.gov2.jca_provider.ocf.channel.SecureMessaging;
import de.dalrefen.gov2.jca_provider.ocf.channel.impl.AbstractCardChannelLayer;

/**
 * base implementation available for secure messaging
 * 
 * @param <T>
 *            key material used by underlying secure messaging implementation,
 *            not null
 */
public abstract class AbstractSecureMessagingImpl<T extends SMKeyMaterial>
        extends AbstractCardChannelLayer<T> implements
        SecureMessaging<T, SMByteSettingsImpl, SMSettingsImpl> {

    /**
     * Set once from the SM kind in the constructor and never reassigned.
     */
    private SMSettingsImpl settings = null;

    /**
     * create new secure messaging implementation with key material and
     * corresponding secure messaging definitions
     * 
     * @param keyMaterial
     *            key material used, not null
     * @param smKind
     *            kind of secure messaging used, not null
     * @throws IllegalArgumentException
     *             occurs if argument is not well formed
     */
    public AbstractSecureMessagingImpl(final T keyMaterial,
            final SMSettingsImpl.SMEnum smKind) throws IllegalArgumentException {
        super(keyMaterial);
        this.settings = new SMSettingsImpl(smKind);
    }

    @Override
    protected final void checkLayerDataValid(final T layerData)
            throws IllegalArgumentException {
		// Only null is rejected here; the content of the key material is not checked.
		if (layerData == null) {
            throw new IllegalArgumentException(
                    "illegal key material, null not permitted");
        }
    }

    @Override
    public final SMSettingsImpl getSettings() {
        return this.settings;
    }

}
