package de.dalrefen.gov2.jca_provider.service;

/**
 * Marks a service that the {@link ServiceRegistry} hands out.
 */
public interface Service
{
}
