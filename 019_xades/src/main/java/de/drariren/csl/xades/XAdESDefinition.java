package de.drariren.csl.xades;

/**
 * Definition about included standards.
 */
public enum XAdESDefinition {
  /**
   * EN 319 132-1 (XAdES baseline)
   */
  EN_319_132_1,
  /**
   * EN 319 132-2 (XAdES extended)
   */
  EN_319_132_2,
  /**
   * TS 103 171 (XAdES specific baseline)
   */
  TS_103_171,
  /**
   * TS 101 903 (XAdES none baseline)
   */
  TS_101_903;

  /**
   * Determines if EN (i.e. EN 319 132) is given.
   *
   * @return <code>{@link XAdESDefinition#EN_319_132_1}||{@link XAdESDefinition#EN_319_132_2}</code>
   */
  public boolean isEN() {
    return this == EN_319_132_1 || this == EN_319_132_2;
  }

  /**
   * Returns <code>true</code> if {@link XAdESDefinition#EN_319_132_1} or {@link XAdESDefinition#TS_103_171} is given,
   * else <code>false</code>.
   *
   * @return  <code>{@link XAdESDefinition#EN_319_132_1}||{@link XAdESDefinition#TS_103_171}</code>
   */
  public boolean isBaseline() {
    // EN_319_132_2 and TS_101_903 give false here. Together with isEN(), each constant has its own
    // pair of flags, for example TS_103_171 is baseline but not EN.
    return this == EN_319_132_1 || this == TS_103_171;
  }
}
