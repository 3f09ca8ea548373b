/*
 * Defines the node test behind TestDirContext searches: parse builds a Filter from a filter
 * string, makeFilter builds one from an attribute set, and match tests one node.
 */
package dalbevan.commons.mockldap;

import java.io.StringReader;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public abstract class Filter {
	
	/**
	 * A ParseException is rethrown as NamingException with the expression and the parser's
	 * message.
	 */
	public static Filter parse(String expr) throws NamingException {
		FilterParser fp = new FilterParser(new StringReader(expr));
		try {
			return fp.parse();
		}
		catch (ParseException e) {
			throw new NamingException("Unable to parse expression "+expr+" :"+e.getLocalizedMessage());
		}
	}
	
	public abstract boolean match(TestDirContext ctx) throws NamingException;

	/**
	 * Builds one MatchFilter per attribute under an AndFilter; an empty set gives an empty
	 * AndFilter, which matches every node.
	 */
	public static Filter makeFilter(Attributes matchingAttributes) throws NamingException {
		AndFilter cur = new AndFilter();
		NamingEnumeration e = matchingAttributes.getAll();
		while (e.hasMore()) {
			Attribute attr = (Attribute)e.next();
			cur.add(new MatchFilter(attr));
		}
		return cur;
	}

}
