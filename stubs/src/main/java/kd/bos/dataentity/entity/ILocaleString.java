/* Stand-in for the host platform (kd.bos): a multi-language text value. Not the platform's code. */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    void setLocaleValue(String value);
}
