/*
 * Plain bean that Jackson fills through its public setters and that callers read through the
 * PrivateKeyResourceReference interface. No value is checked or converted here.
 */
package de.drariren.csl.uom.res.impl;

import de.drariren.csl.uom.res.KeyFunction;
import de.drariren.csl.uom.res.PrivateKeyResourceReference;

import java.util.List;
import java.util.Map;

/**
 * A key reference as the sign service lists it in JSON.
 */
public class PrivateKeyResourceReferenceImpl implements PrivateKeyResourceReference
{
  private String id;

  private String name;

  private String algorithm;

  private String format;

  /**
   * Jackson reads this byte array from a Base64 string in the JSON.
   */
  private byte[] certificate;

  /**
   * Maps each key function to its algorithm names, and stays null when the JSON has no such entry.
   */
  private Map<KeyFunction, List<String>> supportedAlgorithms;

  @Override
  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  @Override
  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  @Override
  public String getAlgorithm()
  {
    return algorithm;
  }

  public void setAlgorithm(String algorithm)
  {
    this.algorithm = algorithm;
  }

  @Override
  public String getFormat()
  {
    return format;
  }

  public void setFormat(String format)
  {
    this.format = format;
  }

  @Override
  public byte[] getCertificate()
  {
    // Returns the stored array itself, so a caller's changes to it affect this object.
    return certificate;
  }

  public void setCertificate(byte[] certificate)
  {
    this.certificate = certificate;
  }

  @Override
  public Map<KeyFunction, List<String>> getSupportedAlgorithms()
  {
    return supportedAlgorithms;
  }

  public void setSupportedAlgorithms(Map<KeyFunction, List<String>> supportedAlgorithms)
  {
    this.supportedAlgorithms = supportedAlgorithms;
  }
}
