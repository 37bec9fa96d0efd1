/*
 * Holds the etsiU elements in header order and answers lookups by position or by member name. add
 * stamps each element with its index, so the index and the list position agree as long as elements
 * enter only through add. Name lookups scan every element's map and take the first hit or all
 * hits. getRefs and getSigTstsAndRefs pick elements by fixed name lists: the four reference
 * members, plus sigTst for the second.
 */
package de.drariren.csl.jades.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class EtsiUHeaderParams implements Iterable<EtsiUHeaderParamElement>
{

  /**
   * Certificate, attribute certificate, revocation and attribute revocation references.
   */
  private static final List<String> rfsHeaderParamNames = Arrays.asList(JsonWebSignature.JADES_ETSI_U_MEMBER_CERTIFICATE_REFERENCES,
                                                                        JsonWebSignature.JADES_ETSI_U_MEMBER_ATTR_CERTIFICATE_REFERENCES,
                                                                        JsonWebSignature.JADES_ETSI_U_MEMBER_REVOCATION_REFERENCES,
                                                                        JsonWebSignature.JADES_ETSI_U_MEMBER_ATTR_REVOCATION_REFERENCES);

  private static final List<String> rfsTstImprintHeaderParamNames = new ArrayList<>();

  private static final List<String> sigRTstImprintHeaderParamNames = new ArrayList<>();

  /**
   * Filled once at class load. getSublist returns elements in their header order, whatever the
   * order of the names, so putting sigTst first in the second list does not change the order of
   * results.
   */
  static
  {
    rfsTstImprintHeaderParamNames.addAll(rfsHeaderParamNames);
    sigRTstImprintHeaderParamNames.add(JsonWebSignature.JADES_ETSI_U_MEMBER_SIGNATURE_TIMESTAMP_TOKEN);
    sigRTstImprintHeaderParamNames.addAll(rfsHeaderParamNames);
  }

  private List<EtsiUHeaderParamElement> headerParamElements = new ArrayList<>();

  public void add(EtsiUHeaderParamElement element)
  {
    // The index is the list size before insertion, so the first element gets 0, the second 1, and
    // so on.
    element.setEtsiUIndex(headerParamElements.size());
    headerParamElements.add(element);
  }

  @Override
  public Iterator<EtsiUHeaderParamElement> iterator()
  {
    return headerParamElements.iterator();
  }

  public Stream<EtsiUHeaderParamElement> stream()
  {
    return headerParamElements.stream();
  }

  public int size()
  {
    return headerParamElements.size();
  }

  public boolean isEmpty()
  {
    return headerParamElements.isEmpty();
  }

  public boolean contains(String name)
  {
    for (EtsiUHeaderParamElement element : this)
    {
      Map<String, Object> elemMap = element.getParameterMap();
      if (elemMap != null && elemMap.containsKey(name))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Indexes at or past size give null, but a negative index reaches the list and makes it throw
   * IndexOutOfBoundsException.
   */
  public EtsiUHeaderParamElement getParamElemByIndex(int index)
  {
    if (index < size())
    {
      return headerParamElements.get(index);
    }
    return null;
  }

  public Map<String, Object> getParamMapByIndex(int index)
  {
    EtsiUHeaderParamElement paramElemByIndex = this.getParamElemByIndex(index);
    if (paramElemByIndex != null)
    {
      return paramElemByIndex.getParameterMap();
    }
    return null;
  }

  public Map<String, Object> getFirstParamMapByName(String name)
  {
    EtsiUHeaderParamElement elem = this.getFirstParamElemByName(name);
    if (elem != null)
    {
      return elem.getParameterMap();
    }
    return null;
  }

  public EtsiUHeaderParamElement getFirstParamElemByName(String name)
  {
    for (EtsiUHeaderParamElement element : this)
    {
      Map<String, Object> elemMap = element.getParameterMap();
      if (elemMap != null && elemMap.containsKey(name))
      {
        return element;
      }
    }
    return null;
  }

  /**
   * Returns the elements before index. 0 gives an empty list, 2 of 5 gives elements 0 and 1, and a
   * negative index gives an empty new list. An index at or beyond size returns the backing list
   * itself, so changes to that result change this container.
   */
  public List<EtsiUHeaderParamElement> getSublistUpToExcl(int index)
  {
    if (index == 0)
    {
      return Collections.emptyList();
    }
    if (index >= this.size())
    {
      return headerParamElements;
    }

    List<EtsiUHeaderParamElement> sublist = new ArrayList<>();
    for (int i = 0; i < index; i++)
    {
      sublist.add(headerParamElements.get(i));
    }
    return sublist;
  }

  /**
   * An element holding several of the given names is added once per matching name. For example, an
   * element with both xRefs and rRefs appears twice in getRefs.
   */
  public List<EtsiUHeaderParamElement> getSublist(List<String> headerParamNames)
  {
    List<EtsiUHeaderParamElement> sublist = new ArrayList<>();
    for (EtsiUHeaderParamElement headerElem : this)
    {
      Map<String, Object> elemMap = headerElem.getParameterMap();
      for (String headerParamName : headerParamNames)
      {
        if (elemMap != null && elemMap.containsKey(headerParamName))
        {
          sublist.add(headerElem);
        }
      }
    }
    return sublist;
  }

  /**
   * True when no element holds any of the given names.
   */
  public boolean containsNot(List<String> headerParamNames)
  {
    return getSublist(headerParamNames).isEmpty();
  }

  public List<EtsiUHeaderParamElement> getRefs()
  {
    return getSublist(rfsTstImprintHeaderParamNames);
  }

  public List<EtsiUHeaderParamElement> getSigTstsAndRefs()
  {
    return getSublist(sigRTstImprintHeaderParamNames);
  }

  /**
   * Only one name is passed, so each element counts at most once.
   */
  public int count(String name)
  {
    return getSublist(Collections.singletonList(name)).size();
  }

}
