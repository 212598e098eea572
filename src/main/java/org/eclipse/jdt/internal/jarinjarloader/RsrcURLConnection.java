package org.eclipse.jdt.internal.jarinjarloader;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

//
// Rsrc URL Connection
//

public final class RsrcURLConnection extends URLConnection
{
  //
  // Constructor
  //

  public RsrcURLConnection (URL url, ClassLoader classLoader)
  {
    super (url);

    // Save the Class Loader

    this.classLoader = classLoader;
  }

  //
  // Connect
  //

  @Override
  public final void connect ()
  {
    // Connection already established
  }

  //
  // Get Input Stream
  //

  @Override
  public final InputStream getInputStream ()
    throws UnsupportedEncodingException, MalformedURLException
  {
    // The file part is percent-decoded as UTF-8 before the lookup, so "a%20b.txt" names the
    // resource "a b.txt".
    String s = URLDecoder.decode (url.getFile (), "UTF-8");

    // Find the resource

    InputStream is = classLoader.getResourceAsStream (s);

    // Check if resource not found

    if (is == null)
    {
      // A missing resource is reported as MalformedURLException, not FileNotFoundException.
      throw new MalformedURLException ("Could not open InputStream for URL '" +
        url + "'");
    }

    // Return the InputStream

    return is;
  }

  //
  // Data Members
  //

  private ClassLoader classLoader;
}
