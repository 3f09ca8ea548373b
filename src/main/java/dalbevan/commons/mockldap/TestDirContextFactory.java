package dalbevan.commons.mockldap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fake readymade context factory (used in tests to emulate a ldap connection).
 *
 */
public class TestDirContextFactory implements InitialContextFactory {



	/**
	 * The intial ctx env variable given which points to source file.
	 */
	public static final String TESTSOURCE = "dalbevan.commons.mockldap.testsource";
	
	//store on thread as we don't want to mix directories if using different threads
	private static ThreadLocal instance = new ThreadLocal();
	/**
	 * Path of the context held in instance; a different path causes a re-parse.
	 */
	private static ThreadLocal instanceSrc = new ThreadLocal();
	private final Log log = LogFactory.getLog(TestDirContextFactory.class);


	/* (non-Javadoc)
	 * @see javax.naming.spi.InitialContextFactory#getInitialContext(java.util.Hashtable)
	 */
	public Context getInitialContext(Hashtable env) throws NamingException {
		String src = (String)env.get(TESTSOURCE);
		if(src == null){
			throw new NamingException("no test file given") ;
		}
		else if (instanceSrc.get() != null && instanceSrc.get().equals(src)){
			// Same thread and same source path return the already parsed context, so changes made
			// through it persist across lookups.
			return (Context) instance.get();
		}
		LDIFParser p = new LDIFParser();
		try {
			log.info("Parsing LDIF file "+src);
			// Resolved as a classpath resource, not a file path.
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(src) ;
			Context ctx = p.parse(is);
			// Cache is replaced only after a successful parse; an IOException leaves this thread's
			// previous context and path in place.
			instance.set(ctx);
			instanceSrc.set(src);
			log.info("Done parsing LDIF file :" 
                    + p.getEntryCount()+" entries in root node "+ctx.getNameInNamespace());
			return ctx ;
		} catch (IOException e) {
			throw new NamingException("I/O error :" + e.getLocalizedMessage());
		}
	}

}
