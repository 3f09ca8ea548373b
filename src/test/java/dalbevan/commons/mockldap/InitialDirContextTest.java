/*
 * Drives the mock directory only through the standard JNDI InitialDirContext, covering lookup,
 * attribute reads, searches by filter and by attributes in each scope, limits, and changes to
 * entries. Each test opens test.ldif afresh via open, which names TestDirContextFactory as the
 * initial factory. The helpers name, search and names turn strings into Names and search results
 * into sets of names, so assertions ignore result order.
 */
package dalbevan.commons.mockldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.Before;
import org.junit.Test;

/**
 * Each job as a user's test calls it, through InitialDirContext and TestDirContextFactory. Tests
 * that change the tree undo their changes, since the factory keeps the tree for the thread.
 */
public class InitialDirContextTest {

	static final String PEOPLE = "ou=people,dc=example,dc=com";
	static final String JDOE = "uid=jdoe," + PEOPLE;

	private DirContext ctx;

	/**
	 * Puts the test source in the environment only when one is given, so open(null) reaches the
	 * factory without it, which the first test expects to fail with no test file given.
	 */
	static DirContext open(String source) throws NamingException {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, TestDirContextFactory.class.getName());
		if (source != null)
			env.put(TestDirContextFactory.TESTSOURCE, source);
		return new InitialDirContext(env);
	}

	@Before
	public void setUp() throws NamingException {
		ctx = open("test.ldif");
	}

	/**
	 * Uses the context's own parser; the test below shows index 0 holds the top component, dc=com.
	 */
	private Name name(String n) throws NamingException {
		return ctx.getNameParser("").parse(n);
	}

	private Set search(String base, String filter, int scope, long countLimit) throws NamingException {
		SearchControls sc = new SearchControls();
		sc.setSearchScope(scope);
		sc.setCountLimit(countLimit);
		return names(ctx.search(name(base), filter, sc));
	}

	private static Set names(NamingEnumeration e) throws NamingException {
		Set s = new HashSet();
		while (e.hasMore())
			s.add(((SearchResult)e.next()).getName());
		return s;
	}

	@Test
	public void opensTheLdifResourceAndKeepsItsTreeForTheThread() throws NamingException {
		assertEquals("dc=com", ctx.getNameInNamespace());
		try {
			open(null);
			fail();
		}
		catch (NamingException e) {
			assertEquals("no test file given", e.getMessage());
		}
		// Made through one context and then looked up through a newly opened one, which shows both
		// see the same tree; finally removes it so later tests start from the file's contents.
		ctx.createSubcontext("ou=temp,dc=com");
		try {
			assertTrue(open("test.ldif").lookup("ou=temp,dc=com") instanceof DirContext);
		}
		finally {
			ctx.destroySubcontext(name("ou=temp,dc=com"));
		}
	}

	@Test
	public void readsAnEntry() throws NamingException {
		Attributes attrs = ctx.getAttributes(JDOE);
		assertEquals("John Doe", attrs.get("cn").get());
		assertEquals(2, attrs.get("objectclass").size());

		// Asking for mail alone returns just that attribute.
		attrs = ctx.getAttributes(JDOE, new String[] {"mail"});
		assertEquals(1, attrs.size());
		assertEquals("jdoe@example.com", attrs.get("mail").get());

		DirContext entry = (DirContext)ctx.lookup(JDOE);
		assertEquals("jdoe", entry.getAttributes("").get("uid").get());

		Name n = name(JDOE);
		assertEquals(4, n.size());
		assertEquals("dc=com", n.get(0));
		assertEquals("uid=jdoe", n.get(3));

		try {
			ctx.getAttributes("uid=nobody," + PEOPLE);
			fail();
		}
		catch (NamingException e) {
			assertTrue(e.getMessage().startsWith("Cannot resolve name"));
		}
	}

	@Test
	public void searchesByFilterInEachScope() throws NamingException {
		// Object scope tests only the base entry; subtree scope, below, also includes the base.
		assertEquals(set(new String[] {JDOE}), search(JDOE, "(uid=jdoe)", SearchControls.OBJECT_SCOPE, 0));
		assertEquals(set(new String[] {JDOE, "uid=asmith," + PEOPLE}),
				search(PEOPLE, "(objectclass=person)", SearchControls.ONELEVEL_SCOPE, 0));
		// FilterParser ends the attribute ID at the first '=', so the ID is member and the value
		// uid=asmith,* matches any member DN that starts with asmith's uid.
		assertEquals(set(new String[] {"cn=staff,ou=groups,dc=example,dc=com", "cn=editors,ou=groups,dc=example,dc=com"}),
				search("dc=com", "(member=uid=asmith,*)", SearchControls.SUBTREE_SCOPE, 0));
		assertEquals(set(new String[] {JDOE}), search(JDOE, "(uid=jdoe)", SearchControls.SUBTREE_SCOPE, 0));

		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(new String[] {"cn"});
		// cn=*doe becomes .*doe, ignoring case, so only John Doe qualifies; the returning
		// attributes limit each result to cn.
		NamingEnumeration e = ctx.search("dc=example,dc=com", "(&(objectclass=person)(cn=*doe))", sc);
		SearchResult r = (SearchResult)e.next();
		assertFalse(e.hasMore());
		assertEquals(JDOE, r.getName());
		assertEquals(1, r.getAttributes().size());
		assertEquals("John Doe", r.getAttributes().get("cn").get());

		try {
			// The missing ')' surfaces as a NamingException whose message starts with the
			// expression.
			ctx.search(name(PEOPLE), "(uid=jdoe", sc);
			fail();
		}
		catch (NamingException ex) {
			assertTrue(ex.getMessage().startsWith("Unable to parse expression (uid=jdoe"));
		}
	}

	@Test
	public void searchesByFilterWithinCountAndTimeLimits() throws NamingException {
		// Entries that do not match must not use the limit up, at any depth.
		assertEquals(2, search("ou=groups,dc=example,dc=com", "(member=uid=asmith,*)", SearchControls.ONELEVEL_SCOPE, 2).size());
		assertEquals(5, search("dc=com", "(|(objectclass=domain)(objectclass=organizationalUnit)(objectclass=person))",
				SearchControls.SUBTREE_SCOPE, 5).size());

		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		sc.setTimeLimit(200);
		// A time limit of 200 still returns both people under PEOPLE.
		assertEquals(2, names(ctx.search(name(PEOPLE), "(uid=*)", sc)).size());
	}

	@Test
	public void searchesByAttributes() throws NamingException {
		NamingEnumeration e = ctx.search(PEOPLE, new BasicAttributes("uid", "asmith"));
		assertEquals("uid=asmith," + PEOPLE, ((SearchResult)e.next()).getName());
		assertFalse(e.hasMore());

		e = ctx.search(PEOPLE, new BasicAttributes("objectclass", "person"), new String[] {"sn"});
		// Both person entries come back, each with only sn.
		for (int n = 0; n < 2; n++)
			assertEquals(1, ((SearchResult)e.next()).getAttributes().size());
		assertFalse(e.hasMore());
	}

	@Test
	public void changesEntries() throws NamingException {
		String tmp = "uid=tmp," + PEOPLE;
		ctx.createSubcontext(tmp, new BasicAttributes("cn", "Temp"));
		// ADD_ATTRIBUTE on an existing ID appends a value, so cn ends up with two.
		ctx.modifyAttributes(name(tmp), new ModificationItem[] {
				new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("mail", "tmp@example.com")),
				new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("cn", "Second")) });
		Attributes attrs = ctx.getAttributes(tmp);
		assertEquals("tmp@example.com", attrs.get("mail").get());
		assertEquals(2, attrs.get("cn").size());

		ctx.modifyAttributes(tmp, new ModificationItem[] {
				new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("cn", "Changed")) });
		// attrs was read before the replace, so these checks expect it to reflect the change
		// rather than hold a snapshot.
		assertEquals(1, attrs.get("cn").size());
		assertEquals("Changed", attrs.get("cn").get());
		try {
			// Removal is expected to be refused with this exact message.
			ctx.modifyAttributes(name(tmp), new ModificationItem[] {
					new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("mail")) });
			fail();
		}
		catch (NamingException e) {
			assertEquals("Unsuported operation", e.getMessage());
		}

		ctx.destroySubcontext(tmp);
		try {
			ctx.lookup(tmp);
			fail();
		}
		catch (NamingException e) {
			assertTrue(e.getMessage().startsWith("Cannot resolve name"));
		}

		// A subcontext created without attributes has none, and it is then removed to leave the
		// tree as loaded.
		assertEquals(0, ((DirContext)ctx.createSubcontext("ou=empty,dc=com")).getAttributes("").size());
		ctx.destroySubcontext(name("ou=empty,dc=com"));
	}

	private static Set set(String[] names) {
		return new HashSet(Arrays.asList(names));
	}

}
