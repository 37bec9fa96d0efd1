package de.drariren.csl.uom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registration of a plugin: its id and the category (interface) it serves.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginType
{

  Plugin.PluginID id();

  Class<? extends Plugin> type();
}
