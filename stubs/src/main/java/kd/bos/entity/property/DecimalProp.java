/* Stand-in for the host platform (kd.bos): a decimal field with its scale. Not the platform's code. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    private final int scale;

    public DecimalProp(String name, int scale, boolean mustInput, String displayName) {
        super(name, "decimal", mustInput, displayName);
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }
}
