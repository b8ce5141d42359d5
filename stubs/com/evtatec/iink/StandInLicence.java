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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

final class StandInLicence
{
  /** System property naming the licence server's URL; by default the stand-in's own server. */
  static final String SERVER_URL_PROPERTY = "iink.licence.server";

  /** Requests that the licence-server stand-in has received (and refused). */
  static final AtomicInteger requests = new AtomicInteger();
  /** The query of the last request that it received: the app and the device that asked. */
  static volatile String lastQuery;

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
        lastQuery = exchange.getRequestURI().getRawQuery();
        exchange.sendResponseHeaders(403, -1);
        exchange.close();
      });
      server.start();
    }
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/certificate";
  }

  /**
   * Runs the project's licence callback as a native engine would: init with the certificate, then
   * what the callback keeps; without a stored licence, a request for one that names the app and the
   * device. No licence can be verified, so it returns the refusal to throw, and stores nothing.
   */
  static IllegalArgumentException refuse(byte[] certificate)
  {
    try
    {
      Class<?> type = Class.forName("com.evtatec.iink.NativeUtils$CertificateCallbackAndroid");
      Constructor<?> constructor = type.getDeclaredConstructor();
      constructor.setAccessible(true);
      Object callback = constructor.newInstance();
      call(callback, "init", certificate);
      byte[] licence = (byte[]) call(callback, "getLicenseData");
      call(callback, "getInstanceData");
      long last = (Long) call(callback, "getLastSuccessfulConnectionDate");
      String since = " (certificate in use since " + call(callback, "getDate") + " s, last licence server connection: "
          + (last < 0 ? "never" : last + " s") + ")";
      if (licence.length > 0)
        return new IllegalArgumentException("certificate refused: the stored licence cannot be verified" + since);
      String url = serverUrl() + "?app=" + encode(call(callback, "getAppName")) + "&device=" + encode(call(callback, "getDeviceId"));
      int asked = requests.get();
      licence = (byte[]) call(callback, "requestLicenseData", url);
      return new IllegalArgumentException("certificate refused: " + (licence.length > 0 ? "the licence from the licence server cannot be verified"
          : requests.get() > asked ? "the licence server refused to give a licence" : "no licence from the licence server") + since);
    }
    catch (ReflectiveOperationException | IOException e)
    {
      return new IllegalArgumentException("certificate refused: " + e, e);
    }
  }

  /** Calls a member of the callback with no argument or one. */
  private static Object call(Object callback, String name, Object... argument) throws ReflectiveOperationException
  {
    Method method = argument.length == 0 ? callback.getClass().getDeclaredMethod(name)
        : callback.getClass().getDeclaredMethod(name, argument[0].getClass());
    method.setAccessible(true);
    return method.invoke(callback, argument);
  }

  private static String encode(Object value)
  {
    return URLEncoder.encode(value == null ? "" : value.toString(), StandardCharsets.UTF_8);
  }
}
