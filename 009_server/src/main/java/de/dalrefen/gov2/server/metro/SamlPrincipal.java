/*
 * Principal holding a user name and named multi-valued attributes, both filled through setters
 * after the empty constructor.
 */
package de.dalrefen.gov2.server.metro;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SamlPrincipal implements Principal {

    private String userName;

    /**
     * Setting a name again replaces its earlier values, and arrays are stored and returned as the
     * same references.
     */
    private final Map<String,String[]> attributes = new HashMap<>();

    public SamlPrincipal() {

    }

    public void setUserName (String userName) {
        this.userName = userName;
    }

    @Override
    public String getName() {
        return userName;
    }

    public String[] getAttribute (String inpAttributeName) {
        return attributes.get(inpAttributeName);
    }

    public Set<String> getAttributeNames () {
        // The returned set is a live view of the attribute map.
        return attributes.keySet();
    }

    public void setAttribute (String inpAttributeName, String[] inpValues) {
        attributes.put(inpAttributeName, inpValues);
    }

    @Override
    public String toString() {
        // A user name that was never set prints as "null" here.
        return userName + attributes;
    }
}
