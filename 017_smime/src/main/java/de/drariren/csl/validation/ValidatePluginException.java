/*
 * An exception that carries the plugin that raised it, so a catcher can tell which plugin failed,
 * besides the message and cause.
 */
package de.drariren.csl.validation;

import de.drariren.csl.uom.CoreException;
import de.drariren.csl.uom.Plugin;

/**
 * Thrown by a plugin that can't handle a document.
 */
public class ValidatePluginException extends CoreException
{

  private static final long serialVersionUID = 1L;

  /**
   * Transient, so the plugin is not serialized, and getPlugin returns null after deserialization.
   */
  private final transient Plugin plugin;

  public ValidatePluginException(Plugin plugin, String message, Throwable cause)
  {
    super(message, cause);
    this.plugin = plugin;
  }

  public Plugin getPlugin()
  {
    return plugin;
  }
}
