package dalbevan.commons.mockldap;

/**
 * Thrown by FilterParser for a malformed filter expression.
 */
class ParseException extends Exception {

	ParseException(String message) {
		super(message);
	}

}
