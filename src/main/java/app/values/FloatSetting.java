/*
 * Holds a float that can be written but has no getter.
 */
package app.values;

public class FloatSetting {
    private float value;

    public FloatSetting(float value) {
        setValue(value);
    }

    public void setValue(float value) {
        this.value = value;
    }
}
