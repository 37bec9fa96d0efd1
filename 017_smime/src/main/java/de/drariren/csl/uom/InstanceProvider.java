package de.drariren.csl.uom;

/**
 * Gives plugins access to other plugins.
 */
public interface InstanceProvider
{

  <T extends Plugin> T getPlugin(Plugin.PluginID id, Class<T> clazz);
}
