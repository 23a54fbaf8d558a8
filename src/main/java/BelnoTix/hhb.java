package BelnoTix;

/**
 * Base of the expression nodes.
 */
abstract class hhb implements shb {
}
