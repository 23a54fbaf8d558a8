package BelnoTix;

/**
 * An entity set or singleton of an OData service.
 */
class lue {
	/** The set's name. */
	String c;
	/** True for a singleton. */
	boolean d;
}
