package dalbevan.commons.mockldap;

import java.util.List;

import javax.naming.NamingEnumeration;

/**
 * Hands out the items of a list in order. Items are read by index, so ones appended after it was
 * made are handed out too.
 */
class ListEnum implements NamingEnumeration {

	private List list;
	private int pos;

	ListEnum(List list) {
		this.list = list;
	}

	public boolean hasMore() {
		return pos < list.size();
	}

	public Object next() {
		return list.get(pos++);
	}

	public boolean hasMoreElements() {
		return hasMore();
	}

	public Object nextElement() {
		return next();
	}

	public void close() {
	}

}
