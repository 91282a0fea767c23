// Stand-in for the UPnP device stack: one argument of a SOAP action, as declared in the service
// description (name, direction, related state variable), with this request's value.
package com.zaltatro.cast.linkcommon.cybergarage.upnp;

public class Argument {
    private final String name;
    private final boolean out;
    private final StateVariable relatedStateVariable;
    private String value = "";

    Argument(String name, boolean out, StateVariable relatedStateVariable) {
        this.name = name;
        this.out = out;
        this.relatedStateVariable = relatedStateVariable;
    }

    /**
     * A fresh copy of this declaration with no value, for one request.
     */
    Argument copy() {
        return new Argument(name, out, relatedStateVariable);
    }

    String getName() {
        return name;
    }

    boolean isOut() {
        return out;
    }

    /**
     * "" until a value is set.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    public void setValue(int value) {
        this.value = String.valueOf(value);
    }

    public StateVariable getRelatedStateVariable() {
        return relatedStateVariable;
    }
}
