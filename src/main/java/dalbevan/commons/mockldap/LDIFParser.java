package dalbevan.commons.mockldap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

/**
 * Reads LDIF into a tree of TestDirContext nodes. The first dn becomes the root, and each later dn
 * is created below it.
 */
public class LDIFParser {

	private Properties nameSyntax = TestDirContext.SYNTAX;
	private int entryCount;
	
	public TestDirContext parse(InputStream is) throws IOException, NamingException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line = null;
		TestDirContext entry = null;
		TestDirContext root = null;
		Attribute cur = null;
		// The end of the input is read as one more blank line, so the last attribute is stored.
		boolean eof = false;
		while (!eof) {
			eof = (line = rd.readLine()) == null;
			line = eof ? "" : line.trim();
			// A blank line ends the pending attribute. It is stored in the entry, or its value is
			// added to an existing attribute with the same ID. Before the first dn, as after a
			// version line, there is no entry yet and it is dropped.
			if ("".equals(line)) {
				if (cur != null && entry != null) {
					Attributes attrs = entry.getAttributes("");
					Attribute attr = attrs.get(cur.getID());
					if (attr == null) {
						attr = cur;
						attrs.put(attr);
					}
					else {
						attr.add(cur.get());
					} 
				}
			}
			else {
				String[] kv = line.split(":", 2);
				if (kv.length == 1) {
					// continuation line: append to the current value
					if (cur == null)
						continue;
					// Here cur holds a single value, so the continuation text is joined onto it.
					String s = (String)cur.remove(0);
					cur.add(s+kv[0].trim());
				}
				else if ("dn".equals(kv[0])) {
					Name nam = new CompoundName(kv[1].trim(),nameSyntax);
					
					// Only the first dn builds the root. Every later dn must resolve through
					// existing nodes under that root via createSubcontext.
					if (root == null) {
						entry = root = new TestDirContext(nam,null);
					}
					else {
						entry = (TestDirContext)root.createSubcontext(nam);
					}
					// Only dn lines are counted. cur is reset so the previous entry's pending
					// attribute is not added to the new entry.
					entryCount++;
					cur = null;
				}
				else if ("ACL".equals(kv[0])) {
					continue;
				} else {
					if (cur != null) {
						Attributes attrs = entry.getAttributes("");
						Attribute attr = attrs.get(cur.getID());
						if (attr == null) {
							attr = cur;
							attrs.put(attr);
						}
						else {
							attr.add(cur.get());
						} 
					}
					String attName = kv[0].trim();
					// Only the exact spelling objectClass is lowercased, so lookups must use
					// objectclass.
					if ("objectClass".equals(attName))
						attName = attName.toLowerCase();
					cur = new BasicAttribute(attName);
					cur.add(kv[1].trim());
				}
			}
		}
		return root;
	}

	public int getEntryCount() {
		return entryCount;
	}

	public void setEntryCount(int entryCount) {
		this.entryCount = entryCount;
	}

}
