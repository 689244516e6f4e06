/*
 * Mutable string holder; the constructor stores through setText like any later write.
 */
package app.values;

public class TextValue {
    private String text;

    public TextValue(String text) {
        setText(text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
