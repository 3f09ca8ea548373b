/*
 * Matches a node when any added filter matches, stopping at the first that does; with none added,
 * no node matches.
 */
package dalbevan.commons.mockldap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

class OrFilter extends Filter {

	private List filters = new ArrayList();
	
	public boolean match(TestDirContext ctx) throws NamingException {
		Iterator i = filters.iterator();
		while (i.hasNext()) {
			if (((Filter)i.next()).match(ctx))
				return true;
		}
		return false;
	}

	public void add(Filter flt) {
		filters.add(flt);
	}

}
