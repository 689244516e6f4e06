/*
 * Holds one immutable name and value for the NameValue interface; both are stored exactly as
 * passed, without null checks.
 */
package message;

import params.NameValue;

public class BasicNameValue implements NameValue {
    private final String name;
    private final String value;

    public BasicNameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
