package dalbevan.commons.mockldap;

import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * Tests one attribute of a context. An attribute with no values only asks that the context has an
 * attribute with that ID. Otherwise each of its values must equal some value of the context's
 * attribute, ignoring case, where a '*' stands for any run of characters.
 */
class MatchFilter extends Filter {

	private Attribute attr;

	MatchFilter(Attribute attr) {
		this.attr = attr;
	}

	public boolean match(TestDirContext ctx) throws NamingException {
		Attribute own = ctx.getAttributes("").get(attr.getID());
		if (own == null)
			return false;
		NamingEnumeration e = attr.getAll();
		while (e.hasMore()) {
			if (!matchesSome(String.valueOf(e.next()), own))
				return false;
		}
		return true;
	}

	private boolean matchesSome(String value, Attribute own) throws NamingException {
		String[] parts = value.split("\\*", -1);
		StringBuffer regex = new StringBuffer(Pattern.quote(parts[0]));
		for (int i = 1; i < parts.length; i++) {
			regex.append(".*").append(Pattern.quote(parts[i]));
		}
		Pattern p = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		NamingEnumeration e = own.getAll();
		while (e.hasMore()) {
			if (p.matcher(String.valueOf(e.next())).matches())
				return true;
		}
		return false;
	}

}
