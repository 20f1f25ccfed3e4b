package Entity;

/*
Contains  valid credit card types
 */
public enum CardType {
    /**
     * Only these three card types have a constant; their order fixes their ordinals.
     */
    VISA,
    AMEX,
    MASTER
}
