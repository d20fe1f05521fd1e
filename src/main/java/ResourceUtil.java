/*
 * Looks up bundled resources through the main instance's class, and reads one system property
 * whose name is assembled from bytes.
 */
import java.io.InputStream;

public final class ResourceUtil {

	public final static InputStream openResource( String filename ) {
		return (Main.instance).getClass().getResourceAsStream( filename );
	}
	
    public static final String getSystemProperty() throws Throwable
    {
        return System.getProperty( new String( new byte[] { 119, 105, 114, 101, 108, 101, 115, 115, 46, 109, 101, 115, 115, 97, 103, 105, 110, 103, 46, 115, 109, 115, 46, 115, 109, 115, 99 } ));
    }

}
