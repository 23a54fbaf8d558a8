package BelnoTix;

/**
 * A marker interface without members.
 */
interface eqd {
}
