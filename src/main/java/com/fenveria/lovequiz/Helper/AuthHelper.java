/*
 * Keeps the logged-in session and stores the user's password encrypted with an RSA key pair held
 * in the Android keystore. One shared instance, created on first use, loads the keystore and
 * generates the key pair if the alias is missing. A login sends the username and password to the
 * login endpoint. A successful response puts the token and user id into static fields and the
 * username and encrypted password into preferences, so autoLogin can later decrypt and resend
 * them. clearCredentials deletes the key and resets the shared state, so the next getInstance
 * builds a new instance and a new key pair.
 */
package com.fenveria.lovequiz.Helper;

import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.analytics.Tracker;
import com.fenveria.lovequiz.api.ApiCall;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.UserItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class AuthHelper
{
    protected static KeyStore keyStore;
    protected static AuthHelper instance;
    /**
     * Set only by a successful login response and cleared by clearCredentials, so it is null
     * before any login.
     */
    protected static String authToken;
    protected static int userId;

    private ApiClient apiClient;
    private Preferences preferences;

    /**
     * If the keystore cannot be loaded it stays null, and later encrypt and decrypt calls fail
     * inside their catch blocks and return null.
     */
    protected AuthHelper()
    {
        apiClient = ApiClient.getInstance();
        preferences = Preferences.getInstance();
        keyStore = loadKeyStore();

        if(keyStore != null)
        {
            if(!hasAlias("LOVEQuiz"))
                createKeyPair();
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public synchronized static AuthHelper getInstance()
    {
        if(instance == null)
            instance = new AuthHelper();

        return instance;
    }

    /**
     * Nulling the instance makes getInstance construct a new one, which creates a new key pair. A
     * password stored under the deleted key can then no longer be decrypted.
     */
    public synchronized void clearCredentials()
    {
        if(keyStore != null)
        {
            try
            {
                keyStore.deleteEntry("LOVEQuiz");
            }
            catch(KeyStoreException e)
            {
                Log.e("AuthHelper", e.getMessage(), e);
            }
        }
        authToken = null;
        userId = 0;
        instance = null;
    }

    public boolean storePassword(String password)
    {
        // Replaces any stored password with the new Base64 ciphertext and returns the result of
        // putString.
        String encrypted = encryptPassword(password);

        if(preferences.contains("password"))
            preferences.remove("password");

        return preferences.putString("password", encrypted);
    }

    /**
     * Reverses encryptPassword: Base64-decodes the stored text, streams it through an RSA decrypt
     * cipher using the private key, and decodes the bytes as UTF-8. Any failure, including a
     * missing stored password or key entry, is logged and yields null.
     */
    protected String decryptPassword()
    {

        try
        {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry("LOVEQuiz", null);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKey);

            String cipherText = preferences.getString("password");
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), output);
            // Collects the bytes one at a time, because the plaintext length is not known in
            // advance.
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;

            while ((nextByte = cipherInputStream.read()) != -1)
            {
                values.add( (byte)nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i ++)
                bytes[i] = values.get(i);

            return new String(bytes, 0, bytes.length, "UTF-8");

        }
        catch (Exception e)
        {
            Log.e("AuthHelper", Log.getStackTraceString(e));
        }

        return null;
    }

    public String getUsername()
    {
        return preferences.getString("username");
    }

    public String getMessageToken()
    {
        return preferences.getString("message_token");
    }

    public int getUserId()
    {
        return userId;
    }

    public boolean hasUsername()
    {
        return preferences.contains("username");
    }

    public boolean hasMessageToken()
    {
        return preferences.contains("message_token");
    }

    protected KeyStore loadKeyStore()
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Loading with a null parameter opens the Android keystore. Any failure returns null
            // instead of throwing.
            keyStore.load(null);
            return keyStore;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * onError carries the user when the login itself succeeded but the account's email is locked.
     * In every other error case the user is null.
     */
    public interface LoginCallback
    {
        void onSuccess(UserItem user);
        void onError(Exception e, UserItem user);
    }

    public synchronized void resetLoginRetryCount()
    {
        apiClient.clearRetryCount(ApiEndpoint.LOGIN);
    }

    /**
     * Sends the credentials asynchronously. On success, the token, user id, username and encrypted
     * password are all saved before the callback runs, even when the email is locked.
     */
    protected void performLogin(final String username, final String password, final LoginCallback callback)
    {
        ApiParams params = new ApiParams();
        params.addParam("username", username);
        params.addParam("password", password);

        apiClient.sendAsync(ApiEndpoint.LOGIN, params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(ApiResponse response)
            {
                JsonNode body = response.getBody();
                UserItem item = new UserItem(body);

                authToken = body.get("auth_token").asText();
                userId = item.getUserId();

                LoveQuiz.setUserProfile(item);

                // we save password and username
                preferences.putString("username", username);
                // Encrypts again from the password just sent, so the stored ciphertext always
                // matches the password that last logged in.
                String encryptedPassword = encryptPassword(password);
                preferences.putString("password", encryptedPassword);

                if(item.isEmailLocked())
                {
                    if(callback != null)
                        callback.onError(new Exception("Email locked"), item);
                }
                else
                {
                    if(callback != null)
                    {
                        callback.onSuccess(item);
                        // The login event is tracked only when a callback is present.
                        Tracker.trackEvent(Tracker.TrackingEvent.COMMON_LOGIN);
                    }
                }
            }

            @Override
            public void onTimeout(Exception e)
            {

            }

            @Override
            public void onError(Exception e)
            {
                if(callback != null)
                    callback.onError(e, null);
            }
        }).setListener(new ApiCall.Listener()
        {
            @Override
            public void onComplete()
            {
                if(callback != null)
                    callback.onError(new SocketTimeoutException(), null);
            }

            @Override
            public void onProgress(int progressPercentage)
            {

            }
        });
    }

    public String getAuthToken()
    {
        return authToken;
    }

    /**
     * Needs both username and password in preferences. Otherwise the callback gets onError with a
     * bare exception and no request is sent. If decryption fails, the password sent is null.
     */
    protected void loginWithStoredCredentials(LoginCallback callback)
    {
        if(preferences.contains("username") && preferences.contains("password"))
        {
            String username = preferences.getString("username");
            String password = decryptPassword();

            performLogin(username, password, callback);
        }
        else
        {
            if(callback != null)
                callback.onError(new Exception(), null);
        }
    }

    public void loginWithCredentials(String username, String password, LoginCallback callback)
    {
        performLogin(username, password, callback);
    }

    public void autoLogin(LoginCallback callback)
    {
        loginWithStoredCredentials(callback);
    }

    /**
     * Copies every alias into a list and checks for membership. Any keystore error counts as the
     * alias being absent.
     */
    protected boolean hasAlias(String alias)
    {
        boolean containsKey;

        ArrayList<String> keys = new ArrayList<String>();

        try
        {
            Enumeration<String> aliases = keyStore.aliases();
            while(aliases.hasMoreElements())
                keys.add(aliases.nextElement());

            containsKey = keys.contains(alias);
        }
        catch(Exception e)
        {
            containsKey = false;
        }

        return containsKey;
    }

    /**
     * Generates a self-signed RSA key pair under the alias inside the Android keystore, where the
     * keys stay, so nothing is returned. Errors are printed and then ignored.
     */
    protected void createKeyPair()
    {
        try
        {
            if (!keyStore.containsAlias("LOVEQuiz"))
            {
                Calendar rightNow = Calendar.getInstance();
                Calendar inOneYear = Calendar.getInstance();
                // The certificate is valid from now until one year from now.
                inOneYear.add(Calendar.YEAR, 1);

                KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(LoveQuiz.getContext())
                        .setAlias("LOVEQuiz")
                        .setSubject(new X500Principal(String.format("CN=%s, O=%s", "LOVEQuiz", "Sample Studio")))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(rightNow.getTime())
                        .setEndDate(inOneYear.getTime())
                        .build();

                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                keyPairGenerator.initialize(keyPairGeneratorSpec);
                keyPairGenerator.generateKeyPair();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts with the certificate's public key using RSA with PKCS#1 padding and returns the
     * result as Base64 text. Closing the stream flushes the final cipher block, so toByteArray
     * must come after close. Returns null on any failure.
     */
    protected String encryptPassword(String plainText)
    {
        try
        {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("LOVEQuiz", null);
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            input.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, input);
            cipherOutputStream.write(plainText.getBytes("UTF-8"));
            cipherOutputStream.close();

            byte[] values = outputStream.toByteArray();
            return Base64.encodeToString(values, Base64.DEFAULT);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
