// Engine stand-in: the licence check that a native engine runs in createEngine, and the
// licence-server stand-in that it asks. The server always refuses, and no certificate can be
// verified without the maker's key, so the check never lets an engine through.
package com.evtatec.iink;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

final class StandInLicence
{
  /** System property naming the licence server's URL; by default the stand-in's own server. */
  static final String SERVER_URL_PROPERTY = "iink.licence.server";

  /** Requests that the licence-server stand-in has received (and refused). */
  static final AtomicInteger requests = new AtomicInteger();

  private static HttpServer server;

  private StandInLicence() {}

  static synchronized String serverUrl() throws IOException
  {
    String url = System.getProperty(SERVER_URL_PROPERTY);
    if (url != null)
      return url;
    if (server == null)
    {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", exchange -> {
        requests.incrementAndGet();
        exchange.sendResponseHeaders(403, -1);
        exchange.close();
      });
      server.start();
    }
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/certificate";
  }

  /**
   * Runs the project's licence callback as a native engine would: init with the certificate, then a
   * request for licence data. Returns the refusal to throw.
   */
  static IllegalArgumentException refuse(byte[] certificate)
  {
    try
    {
      Class<?> type = Class.forName("com.evtatec.iink.NativeUtils$CertificateCallbackAndroid");
      Constructor<?> constructor = type.getDeclaredConstructor();
      constructor.setAccessible(true);
      Object callback = constructor.newInstance();
      Method init = type.getDeclaredMethod("init", byte[].class);
      init.setAccessible(true);
      init.invoke(callback, (Object) certificate);
      Method request = type.getDeclaredMethod("requestLicenseData", String.class);
      request.setAccessible(true);
      byte[] licence = (byte[]) request.invoke(callback, serverUrl());
      return new IllegalArgumentException(licence.length == 0
          ? "certificate refused: the licence server gave no licence"
          : "certificate refused: it cannot be verified");
    }
    catch (ReflectiveOperationException | IOException e)
    {
      return new IllegalArgumentException("certificate refused: " + e, e);
    }
  }
}
