/*
 * Decides whether response code definitions from the XML model satisfy a set of search criteria.
 * The criteria are a list of raw response codes, validated once in the constructor; a null list
 * means no restriction and makes every matches method return true. The matches overloads walk the
 * model from groups down through single groups, choices, response code lists and type lists to
 * single raw codes. They return true as soon as one element matches and false for null input. A
 * raw code matches when some criterion agrees on quality, where a missing criterion quality
 * accepts any, and on code, which match compares by exact value, mask or range.
 */
package de.dalrefen.basecard.codes.impl;

import de.dalrefen.basecard.codes.ResponseCodeSearcher;
import de.dalrefen.basecard.codes.xml.ChoiceResponseCodes;
import de.dalrefen.basecard.codes.xml.GroupResponseCodes;
import de.dalrefen.basecard.codes.xml.GroupsResponseCodes;
import de.dalrefen.basecard.codes.xml.ObjectFactory;
import de.dalrefen.basecard.codes.xml.ResponseCode;
import de.dalrefen.basecard.codes.xml.ResponseCodeCode;
import de.dalrefen.basecard.codes.xml.ResponseCodeRaw;
import de.dalrefen.basecard.codes.xml.ResponseCodeTypes;
import de.dalrefen.basecard.codes.xml.ResponseCodes;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;

public class ResponseCodeSearcherImpl implements ResponseCodeSearcher {

	/**
	 * Search criteria. They are null after the no-argument constructor or an explicit null, and
	 * then every match succeeds.
	 */
	private ResponseCodeTypes responseCodeTypes = null;
	
	
	/**
	 * Result for null or empty input to any matches overload while criteria are set.
	 */
	private static final boolean DEFAULT_MATCH = false;
	
	public ResponseCodeSearcherImpl() {
		// The cast selects the ResponseCodeTypes constructor, and a null list passes checkTypes
		// without checks.
		this((ResponseCodeTypes)null);
	}

	public ResponseCodeSearcherImpl(ResponseCodeTypes responseCodeTypes) throws IllegalArgumentException {
		super();
		checkTypes(responseCodeTypes);
		this.responseCodeTypes = responseCodeTypes;
	}
	
	public ResponseCodeSearcherImpl(ResponseCodeRaw responseCode) throws IllegalArgumentException {
		// A null raw code is wrapped as a one-entry list holding null, which checkTypes rejects
		// with IllegalArgumentException.
		this(createTypes(responseCode));
	}

	public static ResponseCodeTypes createTypes(ResponseCodeRaw responseCode) {
		ObjectFactory of = new ObjectFactory();
		ResponseCodeTypes types = of.createResponseCodeTypes();
		types.getType().add(responseCode);
		return types;
	}
	
	/**
	 * Rules: the list is non-empty and holds no nulls. Each entry needs a quality or a code.
	 * Its code, mask, min and max are each 2 bytes. The entry gives either code or both min and
	 * max, with mask optional.
	 */
	private static void checkTypes(ResponseCodeTypes responseCodeTypes) throws IllegalArgumentException {
		// A null list skips every check; this is how the no-argument constructor creates the
		// match-everything searcher.
		if (responseCodeTypes != null) {
			if ((responseCodeTypes.getType() == null) || (responseCodeTypes.getType().isEmpty())) {
				throw new IllegalArgumentException("types with at least one type expected");
			} else if (responseCodeTypes.getType().contains(null)) {
				throw new IllegalArgumentException("types must not contain null entries");
			}
			//each type is validated
			Iterator<ResponseCodeRaw> iterator = responseCodeTypes.getType().iterator();
			while (iterator.hasNext()) {
				ResponseCodeRaw cr = iterator.next();
				if ((cr.getQuality() == null) && (cr.getCode() == null)) {
					//everything is null
					throw new IllegalArgumentException("code must be not null");
				}
				if ((cr.getQuality() != null) && (cr.getCode() == null)) {
					//quality is defined, code is free
					continue;
				}
				ResponseCodeCode c = cr.getCode();
				byte[] code = c.getCode();
				byte[] mask = c.getMask();
				byte[] min = c.getMin();
				byte[] max = c.getMax();
				if ((code != null) && (code.length != 2)) {
					throw new IllegalArgumentException("illegal code: must be 2 bytes");
				}
				if ((mask != null) && (mask.length != 2)) {
					throw new IllegalArgumentException("illegal mask: must be 2 bytes");
				}
				if ((min != null) && (min.length != 2)) {
					throw new IllegalArgumentException("illegal minimum code: must be 2 bytes");
				}
				if ((max != null) && (max.length != 2)) {
					throw new IllegalArgumentException("illegal maximum code: must be 2 bytes");
				}
				// Example: code 0x1234 alone passes, and so do min and max alone. Code with min
				// fails, as does min without max. A mask alone also fails, because min is then
				// missing.
				if (code != null) {
					if ((min != null) || (max != null)) {
						throw new IllegalArgumentException("illegal code used, use 'code' or 'min and max', using mask is optional");
					} 
				} else {
					if (min == null) {
						throw new IllegalArgumentException("illegal code used, use 'code' or 'min and max', using mask is optional");
					} 
					if (max == null) {
						throw new IllegalArgumentException("illegal code used, use 'code' or 'min and max', using mask is optional");
					} 
				}
			}
		}
	}
	
	@Override
	public ResponseCodeTypes getResponseCodeTypes() {
		return responseCodeTypes;
	}
	
	@Override
	public boolean matches(GroupsResponseCodes groupsResponseCodes) {
		if (responseCodeTypes == null) {
			return true;
		}
		boolean result = false;
		if (groupsResponseCodes != null) {
			// Groups are ORed: the first group that matches ends the loop.
			for (Iterator<GroupResponseCodes> iterator = groupsResponseCodes.getGroup().iterator(); iterator.hasNext();) {
				GroupResponseCodes groupResponseCodes = iterator.next();
				result = matches(groupResponseCodes);
				if (result) {
					break;
				}
			}
			
		} else {
			result = DEFAULT_MATCH;
		}
		return result;
	}

	@Override
	public boolean matches(GroupResponseCodes groupResponseCodes) {
		if (responseCodeTypes == null) {
			return true;
		}
		boolean result = false;
		if (groupResponseCodes != null) {
			// A group with neither type nor types is matched by its listed response codes; if both
			// are present, only type is used.
			if ((groupResponseCodes.getType() == null) && (groupResponseCodes.getTypes() == null)) {
				result = matches(groupResponseCodes.getResponseCodes());
			} else {
				if (groupResponseCodes.getType() != null) {
					result = matches(groupResponseCodes.getType());
				} else if (groupResponseCodes.getTypes() != null) {
					result = matches(groupResponseCodes.getTypes());
				}
			}
		} else {
			result = DEFAULT_MATCH;
		}
		return result;
	}

	@Override
	public boolean matches(ResponseCodes responseCodes) {
		if (responseCodeTypes == null) {
			return true;
		}
		boolean result = false;
		if ((responseCodes != null) && (responseCodes.getResponseCode() != null) && (!responseCodes.getResponseCode().isEmpty())) {
			for (ResponseCode rc : responseCodes.getResponseCode()) {
				// Null entries are skipped instead of making the whole list a non-match.
				if (rc == null) {
					continue;
				}
				result = matches(rc);
				if (result) {
					break;
				}
			}
			
		} else {
			result = DEFAULT_MATCH;
		}
		return result;
	}

	@Override
	public boolean matches(ResponseCode responseCode) {
		if (responseCodeTypes == null) {
			return true;
		}
		boolean result = false;
		if (responseCode != null) {
			// A response code is compared as a raw code, so only its quality and code fields
			// count.
			result = matches((ResponseCodeRaw)responseCode);
		} else {
			result = DEFAULT_MATCH;
		}
		return result;
	}

	@Override
	public boolean matches(ChoiceResponseCodes responseCodes) {
		if (responseCodeTypes == null) {
			return true;
		}
		boolean result = false;
		if (responseCodes != null) {
			// The base group is tried first, and only when it is exactly one reference to a group.
			if ((responseCodes.getBase() != null) && (responseCodes.getBase().getRef() != null) && (responseCodes.getBase().getRef().size() == 1)) {
				Object obj = responseCodes.getBase().getRef().get(0);
				result = GroupResponseCodes.class.isInstance(obj) && matches((GroupResponseCodes)obj);
			} 
			// If the base did not match, only the first present alternative among response code,
			// group ref, group refs and refs is tried; references of the wrong type count as
			// non-matches.
			if (!result) {
				if ((responseCodes.getResponseCode() != null) && (responseCodes.getResponseCode().getRef() != null) && (responseCodes.getResponseCode().getRef().size() == 1)) {
					Object obj = responseCodes.getResponseCode().getRef().get(0);
					result = ResponseCode.class.isInstance(obj) && matches((ResponseCode)obj);
				} else if ((responseCodes.getGroupRef() != null) && (responseCodes.getGroupRef().getRef() != null) && (responseCodes.getGroupRef().getRef().size() == 1)) {
					Object obj = responseCodes.getGroupRef().getRef().get(0);
					result = GroupResponseCodes.class.isInstance(obj) && matches((GroupResponseCodes)obj);
				} else if ((responseCodes.getGroupRefs() != null) && (responseCodes.getGroupRefs().getRefs() != null) && (!responseCodes.getGroupRefs().getRefs().isEmpty())) {
					for (Iterator<Object> iterator = responseCodes.getGroupRefs().getRefs().iterator(); iterator.hasNext();) {
						Object obj = iterator.next();
						result = GroupResponseCodes.class.isInstance(obj) && matches((GroupResponseCodes)obj);
						if (result) {
							break;
						}
					}
				} else if ((responseCodes.getRefs() != null) && (responseCodes.getRefs().getRefs() != null) && (!responseCodes.getRefs().getRefs().isEmpty())) {
					for (Iterator<Object> iterator = responseCodes.getRefs().getRefs().iterator(); iterator.hasNext();) {
						Object obj = iterator.next();
						result = ResponseCode.class.isInstance(obj) && matches((ResponseCode)obj);
						if (result) {
							break;
						}
					}
				}
			}
		} else {
			result = DEFAULT_MATCH;
		}
		return result;
	}

	
	@Override
	public boolean matches(ResponseCodeTypes types) {
		if (responseCodeTypes == null) {
			return true;
		}
		boolean result = false;
		if ((types != null) && (types.getType() != null) && (!types.getType().isEmpty())) {
			for (Iterator<ResponseCodeRaw> iterator = types.getType().iterator(); iterator.hasNext();) {
				ResponseCodeRaw rcr = iterator.next();
				result = matches(rcr);
				if (result) {
					break;
				}
			}
		} else {
			result = DEFAULT_MATCH;
		}
		return result;
	}

	@Override
	public boolean matches(ResponseCodeRaw type) {
		if (responseCodeTypes == null) {
			return true;
		}
		boolean result = false;
		if (type != null) {
			// Each criterion is tried in list order until one accepts the element.
			for (Iterator<ResponseCodeRaw> iterator = responseCodeTypes.getType().iterator(); iterator.hasNext();) {
				ResponseCodeRaw rcr = iterator.next();
				ResponseCodeCode t = type.getCode();
				// An element whose code is missing, or has neither code nor min, never matches,
				// even a criterion that sets only quality.
				if ((t == null) || ((t != null) && ((t.getCode() == null) && (t.getMin() == null)))) {
					result = false;
					break;
				} 
				result =	//first condition, at least one of both quality not defined 
						((rcr.getQuality() == null) || (rcr.getQuality() == type.getQuality())) &&  
						//or if one of both code not defined is ok, second condition
						((rcr.getCode() == null) || match(type.getCode(), rcr.getCode()));
				if (result) {
					break;
				}
			}
		} else {
			result = DEFAULT_MATCH;
		}
		return result;
	}

	@Override
	public boolean matches(ResponseCodeCode type) {
		if (responseCodeTypes == null) {
			return true;
		}
		boolean result = false;
		// Unlike the raw-code overload, this one ignores quality; a criterion without a code
		// accepts any code.
		if ((type != null) && ((type.getCode() != null) || (type.getMin() != null))) {
			for (Iterator<ResponseCodeRaw> iterator = responseCodeTypes.getType().iterator(); iterator.hasNext();) {
				ResponseCodeRaw rcr = iterator.next();
				result = (rcr.getCode() == null) || match(type, rcr.getCode());
				if (result) {
					break;
				}
			}
		} else {
			result = DEFAULT_MATCH;
		}
		return result;
	}

	
    /**
     * xmlCode is the element from the model and searchCode is the criterion. Two-byte values are
     * read unsigned by BigInteger(1, ...), so {0xFF, 0xFF} is 65535, not -1. An element shaped
     * unlike the four cases below, such as min without max, yields false.
     */
    private boolean match(ResponseCodeCode xmlCode, ResponseCodeCode searchCode) {
    	//XML has code and not mask
    	boolean result = DEFAULT_MATCH;
    	if ((xmlCode.getCode() != null) && (xmlCode.getMask() == null)) {
			int xCodeValue = new BigInteger(1, xmlCode.getCode()).intValue();
			// Exact code on both sides compares the raw bytes, so the lengths must match too.
			if (searchCode.getCode() != null) {
				result = Arrays.equals(xmlCode.getCode(), searchCode.getCode());
			} else if ((searchCode.getMin() != null) && (searchCode.getMax() != null)) {
				// Example: element 0x1234 with criterion range 0x1200 to 0x12FF matches, since
				// 4608 <= 4660 <= 4863.
				int sMin = new BigInteger(1, searchCode.getMin()).intValue();
				int sMax = new BigInteger(1, searchCode.getMax()).intValue();
				//minimum is less than value which is less than maximum
				result = (sMin <= xCodeValue && xCodeValue <= sMax);
			}
		} else if ((xmlCode.getCode() != null) && (xmlCode.getMask() != null)) {
			int xCodeValue = new BigInteger(1, xmlCode.getCode()).intValue();
			int xMask = new BigInteger(1, xmlCode.getMask()).intValue();
			if (searchCode.getCode() != null) {
				int sCodeValue = new BigInteger(1, searchCode.getCode()).intValue();
				// The mask applies to the criterion code only: element 0x1200 with mask 0xFF00
				// accepts criterion 0x12AB, because 0x12AB & 0xFF00 is 0x1200.
				result = ((sCodeValue & xMask) == xCodeValue);
			} else if ((searchCode.getMin() != null) && (searchCode.getMax() != null)) {
				int sMin = new BigInteger(1, searchCode.getMin()).intValue();
				int sMax = new BigInteger(1, searchCode.getMax()).intValue();
				// Against a criterion range the mask is ignored, and only the element code's
				// position in the range counts.
				result = (sMin <= xCodeValue && xCodeValue <= sMax);
			}
		} else if ((xmlCode.getMin() != null) && (xmlCode.getMax() != null) && (xmlCode.getMask() == null)) {
			int xMin = new BigInteger(1, xmlCode.getMin()).intValue();
			int xMax = new BigInteger(1, xmlCode.getMax()).intValue();
			if (searchCode.getCode() != null) {
				int sCodeValue = new BigInteger(1, searchCode.getCode()).intValue();
				result = (xMin <= sCodeValue && sCodeValue <= xMax);
			} else if ((searchCode.getMin() != null) && (searchCode.getMax() != null)) {
				int sMin = new BigInteger(1, searchCode.getMin()).intValue();
				int sMax = new BigInteger(1, searchCode.getMax()).intValue();
				// Ranges match when either element bound lies inside the criterion range. Element
				// 0x10 to 0x50 with criterion 0x05 to 0x20 matches through 0x10. Criterion 0x20 to
				// 0x30, which lies wholly inside the element range, does not match.
				result = (((sMin <= xMin) && (xMin <= sMax)) || ((sMin <= xMax) && (xMax <= sMax)));
			}
		} else if ((xmlCode.getMin() != null) && (xmlCode.getMax() != null) && (xmlCode.getMask() != null)) {
			int xMin = new BigInteger(1, xmlCode.getMin()).intValue();
			int xMax = new BigInteger(1, xmlCode.getMax()).intValue();
			int xMask = new BigInteger(1, xmlCode.getMask()).intValue();
			if (searchCode.getCode() != null) {
				int sCodeValue = new BigInteger(1, searchCode.getCode()).intValue();
				// The mask is applied to the criterion code before the range test: with mask
				// 0xFF00 and range 0x0100 to 0x01FF, criterion 0x01AB becomes 0x0100 and matches.
				sCodeValue &= xMask;
				result = (xMin <= sCodeValue && sCodeValue <= xMax);
			} else if ((searchCode.getMin() != null) && (searchCode.getMax() != null)) {
				int sMin = new BigInteger(1, searchCode.getMin()).intValue();
				int sMax = new BigInteger(1, searchCode.getMax()).intValue();
				// Both criterion bounds are masked while the element bounds stay unmasked, then
				// the same endpoint test as above applies.
				sMin &= xMask;
				sMax &= xMask;
				result = (((sMin <= xMin) && (xMin <= sMax)) || ((sMin <= xMax) && (xMax <= sMax)));
			}
		} 
		return result;
    }

}
