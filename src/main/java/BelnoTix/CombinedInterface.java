/*
 * Declares one interface that combines eqd and lqd and adds nothing.
 */
package BelnoTix;

interface CombinedInterface extends eqd, lqd {
}
