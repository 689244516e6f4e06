/*
 * Mutable float holder; the constructor stores through setValue like any later write.
 */
package app.values;

public class FloatValue {
    private float value;

    public FloatValue(float value) {
        setValue(value);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
