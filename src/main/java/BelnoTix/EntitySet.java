package BelnoTix;

/**
 * An entity set or singleton of an OData service.
 */
class EntitySet {
	/** The set's name. */
	String name;
	/** True for a singleton. */
	boolean singleton;
}
