/*
 * Keeps an in-memory directory tree in which each node holds its own attributes and a map of child
 * nodes, and answers the JNDI calls that read, add, change, remove and search nodes. A name given
 * to a node is parsed with SYNTAX, and its first component is taken to be that node. A longer name
 * picks the child keyed by component 1 and passes the rest, starting with that child's component,
 * down one level at a time. Searches test nodes with a Filter and report each match under the full
 * name built from parent links; most other methods throw NamingException.
 */
package dalbevan.commons.mockldap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestDirContext implements DirContext, NameParser {
	
	private static final Log log = LogFactory.getLog(TestDirContext.class);
	
	/**
	 * Used for every name parsed here and by LDIFParser for dn lines. With right_to_left,
	 * component 0 is the rightmost part: "uid=a,ou=people,dc=com" parses to dc=com, ou=people,
	 * uid=a, the order the tree is walked from the root down.
	 */
	public static final Properties SYNTAX = new Properties();
	
	static {
		SYNTAX.put("jndi.syntax.direction"      , "right_to_left");
        SYNTAX.put("jndi.syntax.separator"      , ",");
        SYNTAX.put("jndi.syntax.ignorecase"     , "true");
        SYNTAX.put("jndi.syntax.trimblanks"     , "true");
        SYNTAX.put("jndi.syntax.separator.ava"  , ",");
        SYNTAX.put("jndi.syntax.separator.typeval", "=");
	}
	
	/**
	 * A node made by appendContext gets one component; the root keeps whatever name it was built
	 * with. It is never compared with the first component of an incoming name.
	 */
	private Name name;
	/**
	 * Live set: getAttributes with an empty or one-component name returns this object itself, so
	 * changes to it change the node.
	 */
	private BasicAttributes attributes = new BasicAttributes();
	private TestDirContext parent;
	/**
	 * Keyed by each child's one-component Name using CompoundName equality; a put with an existing
	 * key replaces that child and drops its subtree.
	 */
	private Map children = new HashMap();
	
	/**
	 * The node is not added to parent's children here; only appendContext does that, so a node
	 * built here alone is not reachable by name.
	 */
	public TestDirContext(Name nam, TestDirContext parent) {
		this.name = nam;
		this.parent = parent;
	}

	/**
	 * For example, the root given dc=com, ou=people, uid=a passes ou=people, uid=a to child
	 * ou=people, which passes uid=a to its child and gets that node's set. A missing child throws
	 * NamingException.
	 */
	public Attributes getAttributes(Name name) throws NamingException {
		if (name.size() <= 1)
			return attributes;

		Name child = name.getPrefix(2).getSuffix(1);
		Name descendant = name.getSuffix(1);
		
		DirContext ctx = (DirContext)children.get(child);
		if (ctx == null) {
			throw new NamingException("Cannot resolve name "+name);
		}
		return ctx.getAttributes(descendant); 
	}

	/**
	 * An empty string parses to zero components, so getAttributes("") returns this node's own set;
	 * the searches and LDIFParser rely on this.
	 */
	public Attributes getAttributes(String name) throws NamingException {
		return getAttributes(makeName(name));
	}

	private Name makeName(String n) throws InvalidNameException {
		return new CompoundName(n,SYNTAX);
	}

	/**
	 * Null attrIds gives the full live set. Otherwise a new set gets the attributes whose IDs are
	 * in attrIds, matched by exact string: {"cn"} on a node with cn and sn yields only cn, and an
	 * empty array yields an empty set.
	 */
	public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
		Attributes attrs;
		if (attrIds == null) {
			attrs = getAttributes(name);
		}
		else {
			attrs = new BasicAttributes();
			Set atns = new HashSet(Arrays.asList(attrIds));
			NamingEnumeration e = getAttributes(name).getAll();
			while (e.hasMore()) {
				Attribute attr = (Attribute)e.next();
				if (atns.contains(attr.getID()))
					attrs.put(attr);
			}
		}
		return attrs;
	}

	public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
		return getAttributes(makeName(name),attrIds);
	}

	/**
	 * Only the ModificationItem forms of modifyAttributes do any work.
	 */
	public void modifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException {
		throw new NamingException("Unsuported operation");
		
	}

	public void modifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	
	/**
	 * Walks down like getAttributes, but an empty name throws here, so the target must be named
	 * with at least its own component.
	 */
	public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
		if (name.size() == 1) {
			modify(mods);
		}
		else if (name.size() > 1) {
			Name child = name.getPrefix(2).getSuffix(1);
			Name descendant = name.getSuffix(1);
			DirContext ctx = (DirContext)children.get(child);
			if (ctx == null) {
				throw new NamingException("Cannot resolve name "+name);
			}
			ctx.modifyAttributes(descendant,mods); 
		}
		else {
			throw new NamingException("Invalid empty name for creating subcontext");
		}
		
	}

	/**
	 * Items apply in array order, so when a REMOVE_ATTRIBUTE item throws, the items before it stay
	 * applied; unknown operation codes are skipped.
	 */
	private void modify(ModificationItem[] mods) throws NamingException {
		for (int i = 0; i < mods.length; i++) {
			ModificationItem item = mods[i];
			switch (item.getModificationOp()) {
			// Adds the item's values to an existing attribute with the same ID, or stores a new
			// attribute holding those values when none exists.
			case DirContext.ADD_ATTRIBUTE:
					Attribute attr2modify = attributes.get(item.getAttribute().getID());
					if (attr2modify == null) {
						// A single value is copied with get(), which for a BasicAttribute with no
						// values throws NoSuchElementException.
						if (item.getAttribute().size() > 1) {
							attr2modify = new BasicAttribute(item.getAttribute().getID());
							for (int j = 0; j < item.getAttribute().size(); j++) {
								attr2modify.add(item.getAttribute().get(j));
							}
						} else {
							attr2modify = new BasicAttribute(item.getAttribute().getID(),
																							 item.getAttribute().get());
						}
						attributes.put(attr2modify);
					}
					else {
							for (int j = 0; j < item.getAttribute().size(); j++) {
								attr2modify.add(item.getAttribute().get(j));
							}
						
					}
				break;
			// A missing attribute is created as for ADD_ATTRIBUTE; an existing one is emptied with
			// clear() and refilled, so the node keeps the same Attribute object.
			case DirContext.REPLACE_ATTRIBUTE:
				attr2modify = attributes.get(item.getAttribute().getID());
				if (attr2modify == null) {
					if (item.getAttribute().size() > 1) {
						attr2modify = new BasicAttribute(item.getAttribute().getID());
						for (int j = 0; j < item.getAttribute().size(); j++) {
							attr2modify.add(item.getAttribute().get(j));
						}
					} else {
						attr2modify = new BasicAttribute(item.getAttribute().getID(),
																						 item.getAttribute().get());
					}
					attributes.put(attr2modify);
				}
				else {
						attr2modify.clear();
						if (item.getAttribute().size() > 1) {
							for (int j = 0; j < item.getAttribute().size(); j++) {
									attr2modify.add(item.getAttribute().get(j));
							}
						}
						else {
							attr2modify.add(item.getAttribute().get());
						}
					
				}
				break;
			case DirContext.REMOVE_ATTRIBUTE:
				throw new NamingException("Unsuported operation");
				
			default:
				break;
			}

		}

	}

	public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
		modifyAttributes(makeName(name),mods);
	}

	public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public void bind(String name, Object obj, Attributes attrs) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	/**
	 * A two-component name adds a child named by component 1; longer names are walked down until
	 * two remain. At root dc=com, "uid=a,ou=people,dc=com" reaches ou=people, which creates uid=a.
	 * Shorter names throw, since the parent's own component must be given.
	 */
	public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {

		if (name.size() == 2) {
			return appendContext(name.getSuffix(1),attrs);
		}
		else if (name.size() > 2) {
			Name child = name.getPrefix(2).getSuffix(1);
			Name descendant = name.getSuffix(1);
			DirContext ctx = (DirContext)children.get(child);
			if (ctx == null) {
				throw new NamingException("Cannot resolve name "+name);
			}
			return ctx.createSubcontext(descendant,attrs); 
		}
		else {
			throw new NamingException("Invalid empty name for creating subcontext");
		}
		
	}

	/**
	 * The given attributes are put into the new node's own set after it is stored under name.
	 */
	private DirContext appendContext(Name name, Attributes attrs) throws NamingException {
		TestDirContext tcd = new TestDirContext(name,this);
		children.put(name, tcd);
		NamingEnumeration e = attrs.getAll();
		while (e.hasMore()) {
			tcd.attributes.put((Attribute)e.next());
		}
		return tcd;
	}

	public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
		return createSubcontext(makeName(name),attrs);
	}

	public DirContext getSchema(Name name) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public DirContext getSchema(String name) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public DirContext getSchemaClassDefinition(Name name) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public DirContext getSchemaClassDefinition(String name) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	/**
	 * Tests only the direct children of the node the name resolves to, so lookup's rule that the
	 * name not be empty applies. An empty matchingAttributes keeps every child, and results follow
	 * HashMap order, which is not fixed.
	 */
	public NamingEnumeration search(Name name, Attributes matchingAttributes, String[] attributesToReturn)
			throws NamingException {
		TestDirContext dc = (TestDirContext)lookup(name);
		Filter flt = Filter.makeFilter(matchingAttributes);
		// The scope is always one level, so only the named node's direct children are tested.
		int scope = SearchControls.ONELEVEL_SCOPE;
		List l = new ArrayList();
		switch (scope) {
		case SearchControls.OBJECT_SCOPE:
			if (flt.match(this)) {
				l.add(getAttributes("",attributesToReturn));
			}
			break;
		case SearchControls.ONELEVEL_SCOPE:
			Iterator i = dc.children.values().iterator();
			while (i.hasNext()) {
				TestDirContext tcd = (TestDirContext)i.next();
				if (flt.match(tcd)) {
					// Each result holds the child's full name, the child as its object, its
					// attributes cut to attributesToReturn (null meaning all) and isRelative
					// false.
					l.add(new SearchResult(tcd.getAbsoluteName(),tcd,tcd.getAttributes("",attributesToReturn),false));
				}
			}
			break;
		case SearchControls.SUBTREE_SCOPE:
			throw new NamingException("Does not handle tree scope");
		default:
			break;
		}
		return new ListEnum(l);
	}

	public NamingEnumeration search(String name, Attributes matchingAttributes, String[] attributesToReturn)
			throws NamingException {
		return search(new CompoundName(name,SYNTAX),matchingAttributes,attributesToReturn);
	}

	public NamingEnumeration search(Name name, Attributes matchingAttributes) throws NamingException {
		return search(name,matchingAttributes,null);
	}

	public NamingEnumeration search(String name, Attributes matchingAttributes) throws NamingException {
		return search(new CompoundName(name,SYNTAX),matchingAttributes,null);
	}

	/**
	 * Longer names are walked down as in getAttributes, so the search runs with the named node as
	 * its base.
	 */
	public NamingEnumeration search(Name name, String filter, SearchControls cons) throws NamingException {

		if (name.size() > 1) {
			Name child = name.getPrefix(2).getSuffix(1);
			Name descendant = name.getSuffix(1);
			DirContext ctx = (DirContext)children.get(child);
			if (ctx == null) {
				throw new NamingException("Cannot resolve name "+name);
			}
			return ctx.search(descendant,filter,cons); 
		}

		// Null controls mean the defaults. A count limit of 0 means no limit.
		if (cons == null)
			cons = new SearchControls();
		// A count limit of 5 gives lim 5.
		final long lim = cons.getCountLimit() == 0 ? Long.MAX_VALUE : cons.getCountLimit();
		final String[] fa = cons.getReturningAttributes();
		// SearchControls defaults to one-level scope; doSearch returns nothing for an unknown
		// scope.
		final int scope = cons.getSearchScope();
		long timeout = cons.getTimeLimit();
		
		// Parsing comes first, so a bad expression throws before any search or thread starts.
		Filter flt = Filter.parse(filter);
		
		// Synchronized, as a time-limited search may still be adding while the caller reads.
		List l = Collections.synchronizedList(new ArrayList());
		
		// The caller sleeps the full timeout in milliseconds even if the search ends sooner: with
		// timeout 200 it waits about 200 ms, then returns the list as it stands while the thread
		// may keep adding. Errors on that thread are only logged, so the caller sees a partial or
		// empty result, not an exception.
		if (timeout > 0) {
			// search in background and return whatever was collected within the time limit
			Thread th = new Thread("search") {
				public void run() {
					try {
						doSearch(lim, fa, scope, flt, l);
					} catch (NamingException e) {
						log.error("Error while waiting for search completion",e);
					}
				}
			};
			try {
				th.start();
				Thread.sleep(timeout);
			} catch (InterruptedException ie) {
				log.warn("Search thread interrupted while waiting for search completion");
			}
		}
		else {
			// Here the search runs on the caller's thread, so any NamingException reaches the
			// caller.
			doSearch(lim, fa, scope, flt, l);
		}
	
		return new ListEnum(l);
	}

	/**
	 * Appends results to l and returns it. In one-level scope at most lim are appended; in subtree
	 * scope the search stops once l holds lim.
	 */
	private List doSearch(long lim,final String[] fa,final int scope, Filter flt, List l) throws NamingException {
		switch (scope) {
		case SearchControls.OBJECT_SCOPE:
			if (flt.match(this)) {
				l.add(new SearchResult(getAbsoluteName(),this,getAttributes("",fa),false));
			}
			break;
		case SearchControls.ONELEVEL_SCOPE:
			Iterator i = children.values().iterator();
			while (i.hasNext()) {
				TestDirContext tcd = (TestDirContext)i.next();
				if (flt.match(tcd)) {
					l.add(new SearchResult(tcd.getAbsoluteName(),tcd,tcd.getAttributes("",fa),false));
					// lim is a local copy; with lim 2 the second match brings it to 0 and ends the
					// loop.
					if (--lim == 0)
						break;
				}
			}
			break;
		case SearchControls.SUBTREE_SCOPE:
			// This node is tested first, then each child's subtree, while l holds fewer than lim.
			l = doSearch(lim, fa, SearchControls.OBJECT_SCOPE, flt, l);
			i = children.values().iterator();
			// The size counts every result in the shared list, from all levels: with lim 1 and a
			// matching base, no child is visited. Nodes are visited in pre-order.
			while (i.hasNext() && l.size()<lim) {
				TestDirContext tcd = (TestDirContext)i.next();
				tcd.doSearch(lim, fa, SearchControls.SUBTREE_SCOPE, flt, l);
			}
			break;
		default:
			break;
		}
		return l;
	}

	public NamingEnumeration search(String name, String filter, SearchControls cons) throws NamingException {
		return search(makeName(name),filter,cons);
	}

	public NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons)
			throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public NamingEnumeration search(String name, String filterExpr, Object[] filterArgs, SearchControls cons)
			throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	/**
	 * An empty name throws, so lookup("") fails where getAttributes("") succeeds.
	 */
	public Object lookup(Name name) throws NamingException {
		if (name.size() == 1)
			return this;

		if (name.size() > 1) {
			Name child = name.getPrefix(2).getSuffix(1);
			Name descendant = name.getSuffix(1);
			DirContext ctx = (DirContext)children.get(child);
			if (ctx == null) {
				throw new NamingException("Cannot resolve name "+name);
			}
			return ctx.lookup(descendant); 
		}
		else {
			throw new NamingException("Number of components in name is negative ?????");
		}
	}

	public Object lookup(String name) throws NamingException {
		return lookup(new CompoundName(name,SYNTAX));
	}

	public void bind(Name name, Object obj) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public void bind(String name, Object obj) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public void rebind(Name name, Object obj) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public void rebind(String name, Object obj) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public void unbind(Name name) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public void unbind(String name) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public void rename(String oldName, String newName) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public NamingEnumeration list(Name name) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public NamingEnumeration list(String name) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public NamingEnumeration listBindings(Name name) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public NamingEnumeration listBindings(String name) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	/**
	 * A two-component name removes the child named by component 1 and its whole subtree; an absent
	 * key is ignored. Longer names are walked down, and shorter names throw, so a node cannot
	 * remove itself.
	 */
	public void destroySubcontext(Name name) throws NamingException {

		if (name.size() == 2) {
			children.remove(name.getSuffix(1));
		}
		else if (name.size() > 2) {
			Name child = name.getPrefix(2).getSuffix(1);
			Name descendant = name.getSuffix(1);
			DirContext ctx = (DirContext)children.get(child);
			if (ctx == null) {
				throw new NamingException("Cannot resolve name "+name);
			}
			ctx.destroySubcontext(descendant); 
		}
		else {
			throw new NamingException("Invalid empty name for destoying subcontext");
		}

	}

	public void destroySubcontext(String name) throws NamingException {
		destroySubcontext(makeName(name));
	}

	public Context createSubcontext(Name name) throws NamingException {
		return createSubcontext(name,new BasicAttributes());
	}

	public Context createSubcontext(String name) throws NamingException {
		return createSubcontext(name,new BasicAttributes());
	}

	public Object lookupLink(Name name) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public Object lookupLink(String name) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	/**
	 * This node serves as the parser for any name; parse applies SYNTAX.
	 */
	public NameParser getNameParser(Name name) throws NamingException {
		return this;
	}

	public NameParser getNameParser(String name) throws NamingException {
		return this;
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public String composeName(String name, String prefix) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public Hashtable getEnvironment() throws NamingException {
		throw new NamingException("Unsuported operation");
	}

	public void close() throws NamingException {
	}

	/**
	 * Gives only this node's own name: for uid=a under ou=people under root dc=com it returns
	 * "uid=a".
	 */
	public String getNameInNamespace() throws NamingException {
		return name.toString();
	}

	public Name parse(String name) throws NamingException {
		return new CompoundName(name,SYNTAX);
	}

	/**
	 * For that node this gives "uid=a,ou=people,dc=com", joining names from this node up to the
	 * root.
	 */
	private String getAbsoluteName() {
		if (parent != null) {
			return name.toString()+ "," + parent.getAbsoluteName();
		}
		else
			return name.toString();
	}
	

}
