/*
 * Gives a fresh stream over the same array on each call; the array is kept as passed, not copied.
 */
package de.drariren.csl.uom.impl;

import de.drariren.csl.uom.StreamProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Provides streams over a byte array.
 */
public class ByteArrayStreamProvider implements StreamProvider
{

  private final byte[] data;

  public ByteArrayStreamProvider(byte[] data)
  {
    this.data = data;
  }

  @Override
  public InputStream getInputStream()
  {
    return new ByteArrayInputStream(data);
  }
}
