package de.dalrefen.gov2.jca_provider.ocf.channel.impl;

import de.dalrefen.gov2.jca_provider.ocf.channel.CardCommunication;
import de.dalrefen.gov2.jca_provider.ocf.channel.CardOSLayer;

import opencard.core.service.CHVDialog;
import opencard.core.terminal.CHVControl;

/**
 * Pass-through layer: all hooks do nothing, and any non-null object is accepted as layer data.
 * Built with the no-argument constructor, it ends every communication with an
 * IllegalStateException until data is set.
 */
public class CardOSLayerImpl extends AbstractCardChannelLayer<Object> implements CardOSLayer
{

	/**
	 * Constructor of CardOS CardChannelLayer implementation.
	 * This constructor builds a CardOSLayer. The instance is
	 * is not ready to use, before a layer specific instance
	 * is set to the layer using {@link #setLayerData(Object)}.
	 */
	public CardOSLayerImpl()
	{
		super(true);
	}
	
	/**
	 * Constructor of CardOS CardChannelLayer implementation.
	 * This constructor builds a CardOSLayer. The instance is
	 * is ready to use, as a layer specific instance is set.
	 * 
	 * @param layerData instance to set as layer data / to build
	 * 		this instance for.
	 */
	public CardOSLayerImpl(Object layerData)
		throws IllegalArgumentException
	{
		super(layerData);
	}

	/**
	 * Null never reaches this method; setLayerData rejects it first.
	 */
	@Override
	protected void checkLayerDataValid(Object layerData) throws IllegalArgumentException
	{
		//no check needs to be done on data:
		//		accept any data as layer data
		//		and return from this method
		//no exception is thrown for this layer
	}

	@Override
	protected void fromCardInt(CardCommunication cardCommunication)
	{
	}

	@Override
	protected void toCardInt(CardCommunication cardCommunication)
	{
	}

	@Override
	protected void toCardVerifiedInt(CardCommunication cardCommunication, CHVControl chvControl, CHVDialog chvDialog)
	{
	}

}
