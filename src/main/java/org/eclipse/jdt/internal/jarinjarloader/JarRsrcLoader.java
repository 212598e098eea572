package org.eclipse.jdt.internal.jarinjarloader;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

//
// Jar Rsrc Loader: starts a jar that carries its library jars inside it
//

public final class JarRsrcLoader
{
  //
  // Main
  //

  public static void main (String[] args)
    throws Exception
  {
    ClassLoader cl = Thread.currentThread ().getContextClassLoader ();

    // Find this jar's manifest, the one that names the main class

    Attributes attributes = null;

    Enumeration<URL> manifests = cl.getResources ("META-INF/MANIFEST.MF");

    while (attributes == null && manifests.hasMoreElements ())
    {
      InputStream is = manifests.nextElement ().openStream ();
      Attributes a = new Manifest (is).getMainAttributes ();
      is.close ();

      if (a.getValue ("Rsrc-Main-Class") != null)
      {
        attributes = a;
      }
    }

    // Register the rsrc: protocol

    URL.setURLStreamHandlerFactory (new RsrcURLStreamHandlerFactory (cl));

    // "./" is the jar's own classes, any other entry an inner jar

    String[] entries = attributes.getValue ("Rsrc-Class-Path").trim ().split ("\\s+");
    URL[] urls = new URL[entries.length];

    for (int i = 0; i < entries.length; i++)
    {
      urls[i] = entries[i].endsWith ("/") ?
        new URL ("rsrc:" + entries[i]) :
        new URL ("jar:rsrc:" + entries[i] + "!/");
    }

    // The parent is the platform loader, so that the main class and its libraries come from
    // the same loader

    ClassLoader jarLoader = new URLClassLoader (urls, cl.getParent ());
    Thread.currentThread ().setContextClassLoader (jarLoader);

    // Call the main method

    Class<?> c = Class.forName (attributes.getValue ("Rsrc-Main-Class"), true, jarLoader);
    Method main = c.getMethod ("main", String[].class);
    main.invoke (null, new Object[] { args });
  }
}
