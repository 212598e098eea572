package org.eclipse.jdt.internal.jarinjarloader;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

//
// Rsrc URL Stream Handler Factory
//

public final class RsrcURLStreamHandlerFactory
    implements URLStreamHandlerFactory
{
  //
  // Constructor
  //

  public RsrcURLStreamHandlerFactory (ClassLoader classLoader)
  {
    // Save the Class Loader

    this.classLoader = classLoader;
  }

  //
  // Create URL Stream Handler
  //

  @Override
  public final URLStreamHandler createURLStreamHandler (String protocol)
  {
    // Return the Rsrc Stream Handler

    return "rsrc".equals (protocol) ?
      new RsrcURLStreamHandler (classLoader) :
      null;
  }

  //
  // Data Members
  //

  private ClassLoader classLoader;
}
