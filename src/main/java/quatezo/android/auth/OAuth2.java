/*
 * Runs the client side of an OAuth2 authorization-code login against one fixed SSO server and
 * keeps the result in a single Android AccountManager account named examplecorp. setToken must run
 * first: it trades the redirect's code for access and refresh tokens, stores them on that account,
 * then asks the introspection endpoint for the username. getToken and removeToken later find the
 * account by name and send its stored refreshToken user data to the token or logout endpoint.
 * Every request is a blocking form POST, and any failure is printed and returned as null or false.
 */
package quatezo.android.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2 {

    /**
     * Takes the full redirect URL the login page returned and returns the username, or null if any
     * request or parse fails; it does blocking network I/O, so Android requires it to run off the
     * main thread.
     */
    public static String setToken(Context context, String url){
        Uri code = Uri.parse(url);

        // Reads only the "code" query parameter, e.g. a redirect ending in ?code=abc123 gives
        // "abc123".
        String authCodeStr = code.getQueryParameter("code");

        StringBuilder stringBuilder = new StringBuilder();
        String username;
        try {
            URL authUrl = new URL("https://sso.examplecorp.example/c5oidc/oauth/token");
            HttpURLConnection tokenConnection = (HttpURLConnection) authUrl.openConnection();
            tokenConnection.setDoOutput(true);
            tokenConnection.setRequestMethod("POST");
            tokenConnection.setRequestProperty("Accept-Charset", "UTF-8");
            // Timeouts are in milliseconds: a 15 s limit to connect and a 10 s limit on each read;
            // running out throws an IOException, which ends up as a null result.
            tokenConnection.setReadTimeout(10000);
            tokenConnection.setConnectTimeout(15000);
            tokenConnection.connect();

            String body = "grant_type=authorization_code&code=" + authCodeStr;

            body += "&client_id=YOUR_CLIENT_ID";

            body += "&code_verifier=YOUR_CODE_VERIFIER";

            // The body is sent as the raw POST payload, and getInputStream below throws an
            // IOException on a 4xx or 5xx reply, so a rejected code also yields null.
            DataOutputStream bodyStream = new DataOutputStream(tokenConnection.getOutputStream());
            bodyStream.writeBytes(body);
            bodyStream.flush();
            bodyStream.close();

            InputStream inputStream;
            inputStream = new BufferedInputStream(tokenConnection.getInputStream());

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            // readLine drops line breaks, so the lines are joined directly; JSON does not need
            // them.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }


            // getString throws JSONException if access_token or refresh_token is missing, so both
            // must be present.
            JSONObject jObject  = new JSONObject(stringBuilder.toString());
            String token  = jObject.getString("access_token");
            String refreshToken  = jObject.getString("refresh_token");

            AccountManager accountManager = AccountManager.get(context);
            accountManager.getAccounts();

            // getToken and removeToken find this account by the name "examplecorp" alone.
            Account account2 = new Account("examplecorp", "quatezo.android.auth");

            Bundle bundle = new Bundle();

            // The access token is stored as the account password; addAccountExplicitly returns
            // false and adds nothing when the account already exists, and that result is ignored.
            accountManager.addAccountExplicitly(account2, token, bundle);

            accountManager.setAuthToken(account2, "quatezo.android.auth", token);
            // The refresh token is kept as user data under "refreshToken"; getToken and
            // removeToken read it back under that exact key.
            accountManager.setUserData(account2, "refreshToken", refreshToken);

            // The tokens are already saved at this point, so a failure in the introspection
            // request still returns null while the account stays stored.
            authUrl = new URL("https://sso.examplecorp.example/c5oidc/oauth/introspect");
            HttpURLConnection introConnection = (HttpURLConnection) authUrl.openConnection();
            introConnection.setDoOutput(true);
            introConnection.setRequestMethod("POST");
            introConnection.setRequestProperty("Accept-Charset", "UTF-8");
            introConnection.setReadTimeout(10000);
            introConnection.setConnectTimeout(15000);
            introConnection.connect();

            body = "client_secret=YOUR_CLIENT_SECRET&client_id=YOUR_INTERNAL_CLIENT_ID&token=" + token;

            DataOutputStream introBodyStream = new DataOutputStream(introConnection.getOutputStream());
            introBodyStream.writeBytes(body);
            introBodyStream.flush();
            introBodyStream.close();

            inputStream = new BufferedInputStream(introConnection.getInputStream());

            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            stringBuilder = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            jObject  = new JSONObject(stringBuilder.toString());
            // The return value is the introspected username, not the token.
            username  = jObject.getString("username");

        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }

        return username;
    }

    /**
     * Returns a fresh access token obtained from the stored refresh token, or null when no
     * examplecorp account exists or the exchange fails.
     */
    public static String getToken(Context context){
        StringBuilder stringBuilder = new StringBuilder();

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();

        Account account2 = null;
        // The loop has no break, so if several accounts share the name, the last one wins.
        for (int i = 0; i < accounts.length; i++){
            if (accounts[i].name.equals("examplecorp")) {
                account2 = accounts[i];
            }
        }

        if (account2 == null) {
            return null;
        }

        try {
            URL authUrl = new URL("https://sso.examplecorp.example/c5oidc/oauth/token");
            HttpURLConnection tokenConnection = (HttpURLConnection) authUrl.openConnection();
            tokenConnection.setDoOutput(true);
            tokenConnection.setRequestMethod("POST");
            tokenConnection.setRequestProperty("Accept-Charset", "UTF-8");
            tokenConnection.setReadTimeout(10000);
            tokenConnection.setConnectTimeout(15000);
            tokenConnection.connect();

            // Uses the refresh token saved by setToken. The new access token is returned but not
            // saved, and any new refresh token in the reply is ignored.
            String body = "grant_type=refresh_token&client_id=YOUR_CLIENT_ID&refresh_token=" + accountManager.getUserData(account2, "refreshToken");

            DataOutputStream bodyStream = new DataOutputStream(tokenConnection.getOutputStream());
            bodyStream.writeBytes(body);
            bodyStream.flush();
            bodyStream.close();

            InputStream inputStream;
            inputStream = new BufferedInputStream(tokenConnection.getInputStream());

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            JSONObject jObject  = new JSONObject(stringBuilder.toString());
            String token  = jObject.getString("access_token");
            return token;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Sends the stored refresh token to the logout endpoint and returns true only if the reply is
     * a valid JSON object. It leaves the local account and its data in place.
     */
    public static boolean removeToken(Context context){
        StringBuilder stringBuilder = new StringBuilder();

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();

        Account account2 = null;
        for (int i = 0; i < accounts.length; i++){
            if (accounts[i].name.equals("examplecorp")) {
                account2 = accounts[i];
            }
        }

        // With no examplecorp account, no request is made.
        if (account2 == null) {
            return false;
        }

        try {
            URL authUrl = new URL("https://sso.examplecorp.example/c5oidc/oauth/logout");
            HttpURLConnection connection = (HttpURLConnection) authUrl.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.connect();

            // The logout request sends the refresh token, not the access token.
            String body = "client_secret=YOUR_CLIENT_SECRET&client_id=YOUR_INTERNAL_CLIENT_ID&refresh_token=" + accountManager.getUserData(account2, "refreshToken");

            DataOutputStream bodyStream = new DataOutputStream(connection.getOutputStream());
            bodyStream.writeBytes(body);
            bodyStream.flush();
            bodyStream.close();

            InputStream inputStream;
            inputStream = new BufferedInputStream(connection.getInputStream());

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            // Fails with JSONException if the response is not valid JSON
            new JSONObject(stringBuilder.toString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }
}
