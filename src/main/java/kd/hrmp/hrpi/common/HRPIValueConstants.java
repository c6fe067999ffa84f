package kd.hrmp.hrpi.common;

/**
 * Fixed ids of the HR base data that the module's rules compare with.
 */
public interface HRPIValueConstants {

    /** Labour-relation status period "in service" (在职). */
    Long LABRELSTATUSPRD_ING = 1010L;

    /** Labour-relation status class "left" (离职). */
    Long NUMBER_LABSTATUSCLS_LEFT_ID = 1030L;
}
