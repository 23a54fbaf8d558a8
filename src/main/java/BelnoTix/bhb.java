package BelnoTix;

/**
 * Names of connection properties.
 */
class bhb {
	static final String PageBufferMaxPages = "PageBufferMaxPages";
}
