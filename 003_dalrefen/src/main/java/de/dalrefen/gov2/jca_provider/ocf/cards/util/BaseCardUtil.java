/*
 * Builds the parameter objects for PIN verification and PIN change from the per-certificate PIN
 * settings that the PinInformationProvider supplies, plus the current language and two fixed
 * timeouts. Both methods take the encoder, block length and filler from the provider. Both set the
 * boolean flag true only for the format 1 and format 2 PIN block encoders.
 */
package de.dalrefen.gov2.jca_provider.ocf.cards.util;

import de.dalrefen.basecard.common.pin.PinModifyParameters;
import de.dalrefen.basecard.common.pin.PinVerifyParameters;
import de.dalrefen.basecard.common.pin.coding.PinEncoder;
import de.dalrefen.common.system.LanguageEnum;
import de.dalrefen.common.system.LanguageUtil;
import de.dalrefen.gov2.jca_provider.ocf.OCFCertificateInfo;
import de.dalrefen.gov2.jca_provider.ocf.cards.PinInformationProvider;

public class BaseCardUtil {
    
    /**
     * Passed unchanged as the first and second timeout to both parameter objects.
     */
    private static final int DEFAULT_FIRST_TIMEOUT = 30;
    private static final int DEFAULT_SECOND_TIMEOUT = 10;
    
    public static PinVerifyParameters createVerifyParameters(OCFCertificateInfo info, PinInformationProvider pip, boolean usesCCID, int maxL) {
        PinEncoder encoder = pip.getPinEncoder(info);
        // For the format 2 PIN block encoder the caller's maxL is overridden with 12, so a maxL of
        // 8 becomes 12.
        if (PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK == encoder) {
            maxL = 12;
        }
        LanguageEnum lang = LanguageUtil.getCurrentLanguage();
        // The minimum length is floored at 4: a provider minimum of 2 yields 4, while 6 stays 6.
        PinVerifyParameters pvp = new PinVerifyParameters(info.getPinID(),
              encoder,
              Integer.valueOf(pip.getPasswordBlockLength(info)),
              Byte.valueOf(pip.getPasswordBlockFiller(info)),
              ((encoder == PinEncoder.ENCODER_FORMAT_1_PIN_BLOCK) || (encoder == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK)),
              Math.max(pip.getMinPINLength(info), 4),
              maxL, 
              DEFAULT_FIRST_TIMEOUT, 
              DEFAULT_SECOND_TIMEOUT,
              lang, usesCCID);
        return pvp;
    }

    public static PinModifyParameters createPinModifyParameters(OCFCertificateInfo info, PinInformationProvider pip, byte[] firstPin, boolean usesCCID, int min, int max) {
        PinEncoder encoder = pip.getPinEncoder(info);
        LanguageEnum lang = LanguageUtil.getCurrentLanguage();
        // Unlike verification, min and max pass through as given, with no floor of 4 and no
        // override to 12.
        PinModifyParameters pmp = new PinModifyParameters(info.getPinID(),
                encoder,
                Integer.valueOf(pip.getPasswordBlockLength(info)),
                Byte.valueOf(pip.getPasswordBlockFiller(info)),
                ((encoder == PinEncoder.ENCODER_FORMAT_1_PIN_BLOCK) || (encoder == PinEncoder.ENCODER_FORMAT_2_PIN_BLOCK)), 
                min, 
                max, 
                DEFAULT_FIRST_TIMEOUT, 
                DEFAULT_SECOND_TIMEOUT, 
                lang, 
                usesCCID,
                firstPin);
        return pmp;
    }
}
