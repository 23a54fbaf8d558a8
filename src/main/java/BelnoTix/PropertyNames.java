package BelnoTix;

/**
 * Names of connection properties.
 */
class PropertyNames {
	static final String PageBufferMaxPages = "PageBufferMaxPages";
}
