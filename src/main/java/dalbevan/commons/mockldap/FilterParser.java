package dalbevan.commons.mockldap;

import java.io.IOException;
import java.io.Reader;

import javax.naming.directory.BasicAttribute;

/**
 * Reads an LDAP search filter (RFC 2254 form) into filters: "(&F1F2...)", "(|F1F2...)", "(!F)"
 * and "(attr=value)". A value of a lone '*' tests presence, and a '*' inside a value stands for
 * any run of characters.
 */
class FilterParser {

	private Reader in;
	/**
	 * The character not yet consumed, or -1 at the end of the input.
	 */
	private int next;

	FilterParser(Reader in) {
		this.in = in;
	}

	/**
	 * Reads one filter, which must be the whole input.
	 */
	Filter parse() throws ParseException {
		read();
		Filter flt = filter();
		if (next != -1)
			throw new ParseException("Unexpected text after the last ')'");
		return flt;
	}

	private Filter filter() throws ParseException {
		expect('(');
		Filter flt;
		switch (next) {
		case '&':
			read();
			AndFilter and = new AndFilter();
			while (next == '(')
				and.add(filter());
			flt = and;
			break;
		case '|':
			read();
			OrFilter or = new OrFilter();
			while (next == '(')
				or.add(filter());
			flt = or;
			break;
		case '!':
			read();
			flt = new NotFilter(filter());
			break;
		default:
			BasicAttribute attr = new BasicAttribute(readUntil('='));
			expect('=');
			String value = readUntil(')');
			if (!"*".equals(value))
				attr.add(value);
			flt = new MatchFilter(attr);
		}
		expect(')');
		return flt;
	}

	/**
	 * Reads up to the stop character, which is left unconsumed. A parenthesis or the end of the
	 * input before it is an error.
	 */
	private String readUntil(char stop) throws ParseException {
		StringBuffer sb = new StringBuffer();
		while (next != stop) {
			if (next == -1 || next == '(' || next == ')')
				throw new ParseException("Expected '"+stop+"'");
			sb.append((char)next);
			read();
		}
		return sb.toString();
	}

	private void expect(char c) throws ParseException {
		if (next != c)
			throw new ParseException("Expected '"+c+"'");
		read();
	}

	private void read() throws ParseException {
		try {
			next = in.read();
		}
		catch (IOException e) {
			throw new ParseException(e.getLocalizedMessage());
		}
	}

}
