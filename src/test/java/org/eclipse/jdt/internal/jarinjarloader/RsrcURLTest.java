/*
 * Checks that RsrcURLStreamHandlerFactory handles only the rsrc protocol, that rsrc URLs resolve
 * relative references like hierarchical URLs, and that resources open through the class loader.
 */
package org.eclipse.jdt.internal.jarinjarloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;

import org.junit.Test;

public class RsrcURLTest
{
  @Test
  public void rsrcUrlsResolveAgainstTheClassLoader ()
    throws Exception
  {
    RsrcURLStreamHandlerFactory factory = new RsrcURLStreamHandlerFactory (getClass ().getClassLoader ());
    // Returning null for other protocols leaves them to the JVM's default handlers.
    assertNull (factory.createURLStreamHandler ("http"));
    URLStreamHandler handler = factory.createURLStreamHandler ("rsrc");

    URL self = new URL (null, "rsrc:./", handler);
    URL folder = new URL (null, "rsrc:lib/", handler);
    URL jar = new URL (null, "rsrc:vecmath.jar", handler);

    assertEquals ("./", self.getFile ());
    assertEquals ("lib/x.jar", new URL (folder, "x.jar").getFile ());
    assertEquals ("hp.txt", new URL (self, "hp.txt").getFile ());
    // A reference holding only a fragment keeps the base file.
    assertEquals ("vecmath.jar", new URL (jar, "#runtime").getFile ());

    InputStream is = new URL (self, "hp.txt").openStream ();
    assertEquals ('h', is.read ());
    is.close ();

    try
    {
      // A resource the class loader cannot find fails with MalformedURLException when opened.
      new URL (self, "missing.txt").openStream ();
      fail ("a missing resource opened");
    }
    catch (MalformedURLException e)
    {
      // expected
    }
  }
}
