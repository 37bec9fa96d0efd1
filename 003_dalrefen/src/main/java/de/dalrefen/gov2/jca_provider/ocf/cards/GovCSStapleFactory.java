package de.dalrefen.gov2.jca_provider.ocf.cards;

/**
 * Adds nothing to DefaultCardServiceFactory; it exists as a separate type only.
 */
public class GovCSStapleFactory extends DefaultCardServiceFactory {

}
