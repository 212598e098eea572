package org.eclipse.jdt.internal.jarinjarloader;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

//
// Rsrc URL Stream Handler
//

public final class RsrcURLStreamHandler extends URLStreamHandler
{
  //
  // Constructor
  //

  public RsrcURLStreamHandler (ClassLoader classLoader)
  {
    // Save the Class Loader

    this.classLoader = classLoader;
  }

  //
  // Open Connection
  //

  @Override
  protected final URLConnection openConnection (URL url)
  {
    return new RsrcURLConnection (url, classLoader);
  }

  //
  // Parse URL
  //

  @Override
  protected final void parseURL (URL url, String spec, int start, int limit)
  {
    // Join parent to child

    String s;

    // An absolute spec drops its five-character "rsrc:" prefix.
    if (spec.startsWith ("rsrc:"))
    {
      s = spec.substring (5);
    }

    else if (spec.startsWith ("#"))
    {
      // A spec holding only a fragment, such as "#runtime", keeps the parent's file.
      s = url.getFile ();
    }

    else if (!url.getFile ().equals ("./") && url.getFile ().endsWith ("/"))
    {
      // A relative spec is joined to a parent ending in "/" unless the parent is "./", e.g. "lib/"
      // and "x.jar" give "lib/x.jar".
      s = url.getFile () + spec;
    }

    else
    {
      s = spec;
    }

    // Host is empty and port is -1, so the whole location is kept in the file part that
    // RsrcURLConnection reads.
    setURL (url, "rsrc", "", -1, null, null, s, null, null);
  }

  //
  // Data Members
  //

  private ClassLoader classLoader;
}
