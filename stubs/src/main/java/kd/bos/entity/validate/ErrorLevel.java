/* Stand-in for the host platform (kd.bos): how grave a validation message is. Not the platform's code. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
