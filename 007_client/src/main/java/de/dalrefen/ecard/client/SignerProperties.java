package de.dalrefen.ecard.client;

import java.util.Properties;

/**
 * The settings of one web edition run (setup.properties).
 */
public class SignerProperties extends Properties
{
	private static final long serialVersionUID = 1L;
}
