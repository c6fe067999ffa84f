/* Stand-in for the host platform (kd.bos): a multi-language text field. Not the platform's code. */
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {

    public MuliLangTextProp(String name, boolean mustInput, String displayName) {
        super(name, "mltext", mustInput, displayName);
    }
}
