/*
 * Reports whether a registry is currently opened or already destroyed.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.parts;

public interface RegistryState
{
  boolean isOpened();
  
  boolean isDestroyed();

}
