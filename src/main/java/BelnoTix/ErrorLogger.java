package BelnoTix;

/**
 * The error logger that readers are handed.
 */
class ErrorLogger {
}
