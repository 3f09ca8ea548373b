/*
 * Matches a node only when every added filter matches it, stopping at the first that fails; with
 * none added, every node matches.
 */
package dalbevan.commons.mockldap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

class AndFilter extends Filter {
	
	private List filters = new ArrayList();
	
	public boolean match(TestDirContext ctx) throws NamingException {
		Iterator i = filters.iterator();
		while (i.hasNext()) {
			if (!((Filter)i.next()).match(ctx))
				return false;
		}
		return true;
	}

	/**
	 * A null filter is skipped.
	 */
	public void add(Filter flt) {
		if (flt != null)
			filters.add(flt);
	}
	
}
