/*
 * Matches a node exactly when the wrapped filter does not.
 */
package dalbevan.commons.mockldap;

import javax.naming.NamingException;

class NotFilter extends Filter {
	private Filter flt;
	
	NotFilter(Filter flt) {
		this.flt = flt;
	}

	public boolean match(TestDirContext ctx) throws NamingException {
		return !flt.match(ctx);
	}

}
