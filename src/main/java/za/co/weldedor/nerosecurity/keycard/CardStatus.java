package za.co.weldedor.nerosecurity.keycard;

/**
 * Outcome of validating a presented keycard.
 */
public enum CardStatus {
    /**
     * Only VALID describes an acceptable card; each other constant names one reason for refusal.
     */
    VALID,                // good card
    BLANK,                // unencoded card
    WRONG_INSTALLATION,   // card belongs to another installation
    BAD_SIGNATURE,        // signature does not verify
    BELOW_FLOOR,          // serial is below the installation's minimum valid serial (revoked)
    UNKNOWN_SERIAL,       // installation has no record of this serial
    RECORD_MISMATCH,      // card does not match the issuance record
    REVOKED_BINDING,      // bound card whose binding has been revoked
    NOT_BOUND_HOLDER      // bound card presented by a non-holder
}
