package de.drariren.csl.uom.util;

/**
 * Environment of a signing call; it carries nothing so far.
 */
public class Environment
{
}
