package de.drariren.csl.validation;

import de.drariren.csl.uom.Plugin;

/**
 * Category of the plugins that validate signed documents.
 */
public interface ValidatePlugin extends Plugin
{
}
