// Stand-in for the UPnP device stack: one SOAP action request, with its own copy of the
// arguments the service declares for it and the requester's socket address.
package com.zaltatro.cast.linkcommon.cybergarage.upnp;

import java.util.List;

public class Action {
    private final String name;
    private final List<Argument> arguments;
    private final String requestHostAddress;

    Action(String name, List<Argument> arguments, String requestHostAddress) {
        this.name = name;
        this.arguments = arguments;
        this.requestHostAddress = requestHostAddress;
    }

    public String getName() {
        return name;
    }

    List<Argument> getArguments() {
        return arguments;
    }

    /**
     * null when the service does not declare this argument for the action.
     */
    public Argument getArgument(String name) {
        for (Argument argument : arguments) {
            if (argument.getName().equals(name)) {
                return argument;
            }
        }
        return null;
    }

    /**
     * "" when the argument is undeclared or was not sent.
     */
    public String getArgumentValue(String name) {
        Argument argument = getArgument(name);
        return argument == null ? "" : argument.getValue();
    }

    /**
     * 0 when the value is not a number.
     */
    public int getArgumentIntegerValue(String name) {
        try {
            return Integer.parseInt(getArgumentValue(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A name the service does not declare for this action is ignored.
     */
    public void setArgumentValue(String name, String value) {
        Argument argument = getArgument(name);
        if (argument != null) {
            argument.setValue(value);
        }
    }

    public void setArgumentValue(String name, int value) {
        setArgumentValue(name, String.valueOf(value));
    }

    /**
     * The requester's socket address as InetSocketAddress prints it, e.g. "/127.0.0.1:51234".
     */
    public String getRequestHostAddress() {
        return requestHostAddress;
    }
}
