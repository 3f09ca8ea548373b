/*
 * Checks filter parsing and matching against one entry, jdoe, read from test.ldif: each case
 * builds a Filter from a string or from attributes and calls match on that context. setUp reopens
 * the directory before every test, and the helper matches joins parse and match so each assertion
 * is one filter string.
 */
package dalbevan.commons.mockldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.junit.Before;
import org.junit.Test;

public class FilterTest {

	private TestDirContext jdoe;

	@Before
	public void setUp() throws NamingException {
		jdoe = (TestDirContext)InitialDirContextTest.open("test.ldif").lookup(InitialDirContextTest.JDOE);
	}

	private boolean matches(String expr) throws NamingException {
		return Filter.parse(expr).match(jdoe);
	}

	@Test
	public void parsesEachFilterForm() throws NamingException {
		assertEquals(true, matches("(&(uid=jdoe)(sn=doe))"));
		assertEquals(false, matches("(&(uid=jdoe)(sn=smith))"));
		assertEquals(true, matches("(|(uid=asmith)(uid=jdoe))"));
		assertEquals(false, matches("(|(uid=asmith)(uid=bob))"));
		assertEquals(true, matches("(!(uid=asmith))"));
		assertEquals(false, matches("(!(uid=jdoe))"));
		assertEquals(true, matches("(mail=*)"));
		assertEquals(false, matches("(fax=*)"));
		// cn=J* becomes the case-insensitive pattern J.*, which matches John Doe, so the inner or
		// is true without the not.
		assertEquals(true, matches("(&(objectclass=person)(|(cn=J*)(!(sn=*))))"));
	}

	@Test
	public void matchesValuesIgnoringCaseWithWildcards() throws NamingException {
		assertEquals(true, matches("(cn=JOHN DOE)"));
		// False because the pattern must match the whole value, not a part of it.
		assertEquals(false, matches("(cn=John)"));
		assertEquals(true, matches("(mail=j*@*.com)"));
		// The dots are quoted literally, so c.m does not match com.
		assertEquals(false, matches("(mail=jdoe@example.c.m)"));
		assertEquals(false, matches("(fax=123)"));

		BasicAttributes attrs = new BasicAttributes();
		assertEquals(true, Filter.makeFilter(attrs).match(jdoe));
		BasicAttribute both = new BasicAttribute("objectclass", "person");
		both.add("inetorgperson");
		attrs.put(both);
		assertEquals(true, Filter.makeFilter(attrs).match(jdoe));
		both.add("device");
		assertEquals(false, Filter.makeFilter(attrs).match(jdoe));
	}

	@Test
	public void refusesMalformedFilters() {
		// Each fails a different check: an empty string or a missing '(' fails expect, (uid) meets
		// ')' before '=', a trailing ')' is extra text, and ! takes only one filter.
		String[] bad = {"", "uid=jdoe", "(uid=jdoe", "(uid)", "(uid=jdoe))", "(&(uid=jdoe)", "(!(uid=a)(uid=b))", "(uid=(x))"};
		for (int i = 0; i < bad.length; i++) {
			try {
				Filter.parse(bad[i]);
				fail(bad[i]);
			}
			catch (NamingException e) {
				assertTrue(e.getMessage().startsWith("Unable to parse expression " + bad[i] + " :"));
			}
		}
	}

}
