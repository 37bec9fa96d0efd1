package de.dalrefen.gov2.jca_provider.ocf.channel.iso7816;

import de.dalrefen.gov2.jca_provider.ocf.channel.SMSettings;

/**
 * configuration of secure messaging layer, see {@link SMSettings}
 *
 */
public class SMSettingsImpl implements SMSettings<SMByteSettingsImpl>
{

	/**
	 * state of header authentication in secure messaging
	 */
	enum SMHeaderAuthenticationEnum
	{
		/**
		 * state is unknown
		 */
		UNKNOWN,
		/**
		 * header is authenticated
		 */
		AUTHENTICATED,
		/**
		 * header is not authenticated
		 */
		NOT_PROCESSED;
	}

	/**
	 * kinds of secure messaging indicated by the class byte
	 */
	enum SMEnum
	{
		/**
		 * no SM
		 */
		FIRST_INTERINDUSTRY_SM_NONE(ClaEncodingEnum.FIRST_INTERINDUSTRY, /*secure*/false, SMHeaderAuthenticationEnum.NOT_PROCESSED, /*proprietary*/false,
				(byte) 0),
		/**
		 * use proprietary secure messaging
		 */
		FIRST_INTERINDUSTRY_SM_PROPRIETARY(ClaEncodingEnum.FIRST_INTERINDUSTRY, /*secure*/true, SMHeaderAuthenticationEnum.UNKNOWN, /*proprietary*/true,
				(byte) 4),
		/**
		 * secure messaging with unauthenticated header
		 */
		FIRST_INTERINDUSTRY_SM_HEADER_NOT_PROCESSED(ClaEncodingEnum.FIRST_INTERINDUSTRY, /*secure*/true, SMHeaderAuthenticationEnum.NOT_PROCESSED,/*NO proprietary*/ false,
				(byte) 8),
		/**
		 * secure messaging with authenticated header
		 */
		FIRST_INTERINDUSTRY_SM_HEADER_AUTHENTICATED(ClaEncodingEnum.FIRST_INTERINDUSTRY, /*secure*/true, SMHeaderAuthenticationEnum.AUTHENTICATED,/*NO proprietary*/ false,
				(byte) 12),
		/**
		 * no SM
		 */
		FURTHER_INTERINDUSTRY_SM_NONE(ClaEncodingEnum.FURTHER_INTERINDUSTRY, /*secure*/false, SMHeaderAuthenticationEnum.NOT_PROCESSED, /*proprietary*/false,
				(byte) 64),
		/**
		 * secure messaging with unauthenticated header
		 */
		FURTHER_INTERINDUSTRY_SM_HEADER_NOT_PROCESSED(ClaEncodingEnum.FURTHER_INTERINDUSTRY, /*secure*/true, SMHeaderAuthenticationEnum.NOT_PROCESSED, /*NO proprietary*/false,
				(byte) 96);

		/**
		 * encoding of CLA byte
		 */
		private ClaEncodingEnum encoding = null;
		/**
		 * indication, whether command is secure messaging command or should be modified to secure messaging command
		 */
		private boolean secure = false;
		/**
		 * indication whether the header of the command authenticated by secure messaging
		 */
		private SMHeaderAuthenticationEnum headerAuthenticated = null;
		/**
		 * indication, whether proprietary secure messaging is used independend of header authentication.
		 */
		private boolean proprietary = false;
		/**
		 * CLA bits indicating the kind of secure messaging
		 */
		private byte claMask = 0;

		/**
		 * @param encoding encoding of CLA byte
		 * @param secure indication, whether command is secure messaging command or should be modified to secure messaging command
		 * @param headerAuthenticated indication whether the header of the command authenticated by secure messaging
		 * @param proprietary indication, whether proprietary (overrides {@link #headerAuthenticated})
		 * @param claMask CLA bits indicating the kind of secure messaging
		 */
		SMEnum(ClaEncodingEnum encoding, boolean secure, SMHeaderAuthenticationEnum headerAuthenticated, boolean proprietary, byte claMask)
		{
			// claMask values 0, 4, 8 and 12 differ only in bits 0x0C and all give cla & 0xE0 == 0.
			// Values 64 (0x40) and 96 (0x60) include the further interindustry value, since both &
			// 0xC0 give 0x40. So ClaEncodingEnum.getEncoding(claMask) returns each constant's own
			// encoding.
			this.encoding = encoding;
			this.secure = secure;
			this.headerAuthenticated = headerAuthenticated;
			// proprietary overrides headerAuthenticated; the only proprietary constant has
			// UNKNOWN.
			this.proprietary = proprietary;
			this.claMask = claMask;
		}
	
		/**
		 * @return the encoding
		 */
		public ClaEncodingEnum getEncoding()
		{
			return encoding;
		}
		
		/**
		 * @return the headerAuthenticated
		 */
		public SMHeaderAuthenticationEnum getHeaderAuthenticated()
		{
			// NOT_PROCESSED is used both for kinds without SM and for SM without header
			// authentication, so whether SM is in use must be read from isSecure.
			return headerAuthenticated;
		}
		
		/**
		 * @return the proprietary
		 */
		public boolean isProprietary()
		{
			return proprietary;
		}
		
		/**
		 * @return the secure
		 */
		public boolean isSecure()
		{
			return secure;
		}
		
		/**
		 * @return whether not secure
		 */
		public boolean isUnsecure()
		{
			// This is always the negation of isSecure; only the two kinds without SM are unsecure.
			return !secure;
		}
		
		/**
		 * @return the claMask
		 */
		public byte getClaMask()
		{
			return claMask;
		}

	}

	/**
	 * byte settings for secure messaging
	 */
	private SMByteSettingsImpl byteSettings = null;
	/**
	 * secure messaging state using constants for the class byte
	 */
	private SMEnum smKind = null;

	/**
	 * @param smKind
	 *                use the given value of {@link SMEnum}
	 */
	public SMSettingsImpl(SMEnum smKind)
	{
		// Delegates so the null checks live in one constructor, with the shared default byte
		// settings.
		this(SMByteSettingsImpl.DEFAULT_BYTE_SETTINGS, smKind);
	}


	/**
	 * @param byteSettings
	 *                bytes used for secure messaging, e.g., use
	 *                {@link SMByteSettingsImpl#DEFAULT_BYTE_SETTINGS} for normal
	 *                settings, not null
	 * @param smKind
	 *                use the given value of {@link SMEnum}, not null
	 * 
	 */
	public SMSettingsImpl(SMByteSettingsImpl byteSettings, SMEnum smKind) throws IllegalArgumentException
	{
		// Both checks run before any assignment, and null yields IllegalArgumentException rather
		// than a later NullPointerException.
		if (byteSettings == null)
			throw new IllegalArgumentException("byte settings not permitted as null");
		if (smKind == null)
			throw new IllegalArgumentException("kind of secure messaging not permitted as null");
		this.byteSettings = byteSettings;
		this.smKind = smKind;
	}
	/**
	 * @see de.dalrefen.gov2.jca_provider.ocf.channel.SMSettings#getByteSettings()
	 */
	@Override
	public SMByteSettingsImpl getByteSettings()
	{
		// Never null, since the constructor rejects null for both fields.
		return byteSettings;
	}

	/**
	 * @return the  {@link SMEnum}
	 */
	public SMEnum getSMEnum()
	{
		return smKind;
	}

}
