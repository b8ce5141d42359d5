/*
 * Gives native code app-side helpers: a reflective lookup of the running Application, and a nested
 * callback class that keeps license-related state in one private SharedPreferences file and
 * fetches license bytes over HTTP. The callback's store and get methods pair up by preference key.
 * Byte arrays are kept as Base64 strings and dates as whole seconds since the epoch. init records
 * a certificate, and only when it differs from the stored one does it drop the saved instance and
 * license data and set a start date. reset clears every key before calling init, so init compares
 * against a cleared certificate entry.
 */
package com.evtatec.iink;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

class NativeUtils
{
    /**
     * The running Application is read by calling ActivityThread.currentApplication reflectively.
     * Each callback method dereferences the result, so a null from here surfaces as a
     * NullPointerException on first use rather than at construction.
     */
    private static Application getApplication()
    {
        try
        {
            // Obtains the current application through reflection on ActivityThread
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null, (Object[])null);
        }
        catch (Exception e)
        {
            // Any reflection failure ends here, including a missing class or method, or an
            // invocation error.
            return null;
        }
    }

    /**
     * Most methods reopen the same preferences file on each call instead of caching a
     * SharedPreferences instance; all of them share the Application captured by the constructor.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static class CertificateCallbackAndroid
    {
        private static final String TAG = "CertificateCallback";

        /**
         * The file name and keys are fixed strings; changing any of them leaves values stored
         * under the old name unreachable.
         */
        private static final String PREFERENCES_NAME = "f4ef8bac9f1875bc2e2c2762c31bb1f949c04848";
        private static final String DATE_KEY = "4d8be95b0232d243bf67e13f764634b4b75cd6cf";
        private static final String LAST_CONNECTION_DATE_KEY = "s4gezc8h9q6rcqykg4zcs69ugebcxyut99mg47d9";
        private static final String CERTIFICATE_KEY = "ebaed9907ac2053a6c934518a2213b42c9508908";
        private static final String LICENSE_DATA_KEY = "f976b2fb18f45aa807fc681736e44a554f4e0b98";
        private static final String INSTANCE_DATA_KEY = "9c1a5a3db7d550a39a98b80c46e6081580b226e3";

        /**
         * Application obtained from getApplication; it may be null.
         */
        private final Context app;

        public CertificateCallbackAndroid()
        {
            app = getApplication();

            // StrictMode thread policies apply per thread, so this lifts checks only on the
            // constructing thread; that is what lets requestLicenseData do blocking network I/O
            // there without a StrictMode violation.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        public byte[] getInstanceData()
        {
            SharedPreferences sharedPreferences = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            // An absent key decodes the empty default, giving a zero-length array rather than
            // null.
            return Base64.decode(sharedPreferences.getString(INSTANCE_DATA_KEY, ""), Base64.DEFAULT);
        }

        public byte[] getLicenseData()
        {
            SharedPreferences sharedPreferences = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            return Base64.decode(sharedPreferences.getString(LICENSE_DATA_KEY, ""), Base64.DEFAULT);
        }

        /**
         * getIdentifier returns 0 for a missing name, and getInteger(0) then throws
         * NotFoundException, which is turned into defaultReturn. Example: with no
         * certificate_validation_read_timeout integer resource, the read timeout becomes 10000.
         */
        private static int getIntegerResourceIdentifier(Context app, String resourceName, final int defaultReturn)
        {
            try
            {
                final int id = app.getResources().getIdentifier(resourceName, "integer", app.getPackageName());
                return app.getResources().getInteger(id);
            }
            catch (Resources.NotFoundException e)
            {
                return defaultReturn;
            }
        }

        /**
         * Returns the whole response body, or a zero-length array when INTERNET isn't granted, the
         * status isn't 200, or any IOException occurs, including a malformed URL. Callers
         * therefore cannot tell a failure from an empty body.
         */
        public byte[] requestLicenseData(String urlString)
        {
            if (!checkInternetPermission(app))
                return new byte[0];

            // Both values are in milliseconds and feed setConnectTimeout and setReadTimeout; each
            // defaults to 10000 unless an app integer resource overrides it.
            int connectionTimeout = getIntegerResourceIdentifier(app, "certificate_validation_connection_timeout", 10000);                	int readTimeout = getIntegerResourceIdentifier(app, "certificate_validation_read_timeout", 10000);

            // Start the connection
            try
            {
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(connectionTimeout);
                urlConnection.setReadTimeout(readTimeout);

                // Asks the server for the certificate media type rather than a generic body.
                urlConnection.addRequestProperty("Accept", "application/vnd.myscript.atk.certificate");

                urlConnection.connect();
                InputStream in = null;
                try
                {
                    int responseCode = urlConnection.getResponseCode();

                    // Any status other than 200, for example 204 or 404, returns an empty array;
                    // the finally block still closes the stream and disconnects.
                    if (responseCode != HttpURLConnection.HTTP_OK)
                    {
                        return new byte[0];
                    }

                    ByteArrayOutputStream contentStream = new ByteArrayOutputStream();

                    // Start reading the contents
                    in = urlConnection.getInputStream();
                    // Declare the buffer
                    byte[] buffer = new byte[2048];
                    int bufferIndex = 0;
                    // Copies chunks of up to 2048 bytes until read returns -1 at end of stream.
                    while ((bufferIndex = in.read(buffer)) > 0)
                    {
                        contentStream.write(buffer, 0, bufferIndex);
                    }

                    return contentStream.toByteArray();
                }
                finally
                {
                    // Close errors are swallowed so that disconnect below still runs.
                    try
                    {
                        if (in != null)
                        {
                            in.close();
                        }
                    }
                    catch (IOException e)
                    {
                        // Ignored
                    }

                    // Close the connection
                    urlConnection.disconnect();
                }
            }
            catch (IOException e)
            {
                // Falls through to the empty result
            }

            // Return empty byte array on failure
            return new byte[0];
        }

        /**
         * Returns the platform's Settings.Secure.ANDROID_ID string for this device.
         */
        public String getDeviceId()
        {
            return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        public String getAppName()
        {
            return app.getPackageName();
        }

        public long getDate()
        {
            SharedPreferences sharedPreferences = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Seconds value written by init; 0 when init has never stored one.
            return sharedPreferences.getLong(DATE_KEY, 0);
        }

        public long getLastSuccessfulConnectionDate()
        {
            SharedPreferences sharedPreferences = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            // -1 marks "never connected", which keeps it distinct from a stored 0.
            return sharedPreferences.getLong(LAST_CONNECTION_DATE_KEY, -1);
        }

        public void init(byte[] certificate)
        {
            SharedPreferences sharedPreferences = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

            byte[] oldCertificate = Base64.decode(sharedPreferences.getString(CERTIFICATE_KEY, ""), Base64.DEFAULT);

            // An identical certificate leaves every stored value untouched, so repeated init calls
            // with the same bytes keep the original start date.
            if (!Arrays.equals(oldCertificate, certificate))
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString(CERTIFICATE_KEY, Base64.encodeToString(certificate, Base64.DEFAULT));

                // A new certificate invalidates previously stored instance and license data.
                editor.remove(INSTANCE_DATA_KEY);
                editor.remove(LICENSE_DATA_KEY);

                long date = System.currentTimeMillis();
                try
                {
                    long firstInstallDate;
                    // API 33 added the PackageInfoFlags overload; older releases only have the
                    // int-flags form.
                    if (Build.VERSION.SDK_INT >= 33)
                    {
                        firstInstallDate = app.getPackageManager().getPackageInfo(getAppName(), PackageManager.PackageInfoFlags.of(0)).firstInstallTime;
                    }
                    else
                    {
                        firstInstallDate = app.getPackageManager().getPackageInfo(getAppName(), 0).firstInstallTime;
                    }

                    // Keeps the earlier of now and first install. Example: now 5000 ms and install
                    // 3000 ms stores 3 seconds below.
                    if (firstInstallDate < date)
                    {
                        date = firstInstallDate;
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Nothing to do
                }

                editor.putLong(DATE_KEY, date / 1000);

                // All edits go into one apply, so the certificate, removals and date land
                // together.
                editor.apply();
            }
        }

        /**
         * apply updates the in-memory preferences at once, so init's read sees the removed
         * certificate. The last-connection date stays cleared because init never writes it.
         */
        public void reset(byte[] certificate)
        {
            SharedPreferences sharedPreferences = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(DATE_KEY);
            editor.remove(LAST_CONNECTION_DATE_KEY);
            editor.remove(CERTIFICATE_KEY);
            editor.remove(LICENSE_DATA_KEY);
            editor.remove(INSTANCE_DATA_KEY);

            editor.apply();

            init(certificate);
        }

        public void storeLicenseData(byte[] licenceData)
        {
            SharedPreferences sharedPreferences = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Base64.DEFAULT inserts line breaks, and getLicenseData decodes with the same flag,
            // which accepts them.
            editor.putString(LICENSE_DATA_KEY, Base64.encodeToString(licenceData, Base64.DEFAULT));

            editor.apply();
        }

        public void storeLastSuccessfulConnectionDate()
        {
            SharedPreferences sharedPreferences = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            long date = System.currentTimeMillis();
            // Stores whole seconds; 1234567 ms becomes 1234.
            editor.putLong(LAST_CONNECTION_DATE_KEY, date / 1000);

            editor.apply();
        }

        public void storeInstanceData(byte[] instanceData)
        {
            SharedPreferences sharedPreferences = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Read back by getInstanceData; init and reset remove it whenever the certificate
            // changes.
            editor.putString(INSTANCE_DATA_KEY, Base64.encodeToString(instanceData, Base64.DEFAULT));

            editor.apply();
        }

        /**
         * INTERNET is a normal permission granted at install when declared, so this effectively
         * tests the manifest declaration.
         */
        private static boolean checkInternetPermission(Context context)
        {
            int res = ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET);
            return (res == PackageManager.PERMISSION_GRANTED);
        }
    }
}
