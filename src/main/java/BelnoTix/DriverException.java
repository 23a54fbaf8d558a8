package BelnoTix;

import java.sql.SQLException;

/**
 * The driver's checked error: a category (the SQL state) and a message.
 */
public class DriverException extends SQLException {
	public DriverException(String category, String message) {
		super(message, category);
	}
}
