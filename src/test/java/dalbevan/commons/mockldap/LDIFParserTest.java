package dalbevan.commons.mockldap;

import static org.junit.Assert.assertEquals;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.junit.Test;

public class LDIFParserTest {

	/**
	 * acme.ldif starts with a version line and ends without a blank line after its last attribute.
	 */
	@Test
	public void readsEachFormOfAttributeLine() throws NamingException {
		Attributes bob = InitialDirContextTest.open("acme.ldif").getAttributes("uid=bob,dc=example");
		assertEquals("http://acme.example/bob", bob.get("labeledURI").get());
		assertEquals("A long description", bob.get("description").get());
		assertEquals(2, bob.get("cn").size());
		assertEquals("person", bob.get("objectclass").get());
		assertEquals("bob@acme.example", bob.get("mail").get());
	}

}
