/*
 * Runs one Dropbox sign-in round trip. onResume builds an AUTHENTICATE_V2 intent holding the app
 * key, a short hash of the secret and a fresh random nonce. It starts the Dropbox app if exactly
 * one correctly signed app handles that intent, and otherwise opens the web /connect page. The
 * reply comes back through onNewIntent, either as extras or as a /connect URI, and is accepted
 * only if its state equals the stored nonce. Every path ends in finishWithResult, which clears the
 * nonce, passes a DropboxSyncStatus carrying projectClientId to EventBus.getDefault().post, and finishes the
 * activity.
 */
package com.obtato.pop.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import com.obtato.pop.event.DropboxSyncStatus;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

/**
 * Activity that runs the Dropbox user authentication flow, either through the
 * Dropbox app or through the Dropbox web page, and posts the result.
 * 
 */

public class DropboxAuthActivity extends Activity {

    /**
     * Bundle key that keeps the pending nonce across recreation, so a reply that arrives after the
     * activity is rebuilt can still be matched.
     */
    private static final String AUTH_STATE_NONCE_KEY = "authStateNonce";

    /**
     * Non-null while an authorization attempt is pending. onResume sets it after launching the
     * flow, and finishWithResult clears it.
     */
    private String authStateNonce = null;

    private String appKey;

    private String appSecret;

    private String apiType;

    /**
     * Taken from the launching intent and copied into every DropboxSyncStatus, whether the result
     * is success or failure.
     */
    private String projectClientId;

    /** Signatures accepted for the Dropbox app. */
    private static final String[] DROPBOX_SIGNATURES = {
            "308202223082018b02044bd207bd300d06092a864886f70d01010405003058310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f3110300e060355040a130744726f70626f783112301006035504031309546f6d204d65796572301e170d3130303432333230343930315a170d3430303431353230343930315a3058310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f3110300e060355040a130744726f70626f783112301006035504031309546f6d204d6579657230819f300d06092a864886f70d010101050003818d0030818902818100ac1595d0ab278a9577f0ca5a14144f96eccde75f5616f36172c562fab0e98c48ad7d64f1091c6cc11ce084a4313d522f899378d312e112a748827545146a779defa7c31d8c00c2ed73135802f6952f59798579859e0214d4e9c0554b53b26032a4d2dfc2f62540d776df2ea70e2a6152945fb53fef5bac5344251595b729d4810203010001300d06092a864886f70d01010405000381810055c425d94d036153203dc0bbeb3516f94563b102fff39c3d4ed91278db24fc4424a244c2e59f03bbfea59404512b8bf74662f2a32e37eafa2ac904c31f99cfc21c9ff375c977c432d3b6ec22776f28767d0f292144884538c3d5669b568e4254e4ed75d9054f75229ac9d4ccd0b7c3c74a34f07b7657083b2aa76225c0c56ffc",
            "308201e53082014ea00302010202044e17e115300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131303730393035303331375a170d3431303730313035303331375a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d003081890281810096759fe5abea6a0757039b92adc68d672efa84732c3f959408e12efa264545c61f23141026a6d01eceeeaa13ec7087087e5894a3363da8bf5c69ed93657a6890738a80998e4ca22dc94848f30e2d0e1890000ae2cddf543b20c0c3828deca6c7944b5ecd21a9d18c988b2b3e54517dafbc34b48e801bb1321e0fa49e4d575d7f0203010001300d06092a864886f70d0101050500038181002b6d4b65bcfa6ec7bac97ae6d878064d47b3f9f8da654995b8ef4c385bc4fbfbb7a987f60783ef0348760c0708acd4b7e63f0235c35a4fbcd5ec41b3b4cb295feaa7d5c27fa562a02562b7e1f4776b85147be3e295714986c4a9a07183f48ea09ae4d3ea31b88d0016c65b93526b9c45f2967c3d28dee1aff5a5b29b9c2c8639"
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the nonce lets the recreated activity treat a return without a reply as a cancel,
        // instead of starting a second request.
        outState.putString(AUTH_STATE_NONCE_KEY, authStateNonce);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A fresh start has no pending request. A restored activity picks up the nonce that
        // onSaveInstanceState stored.
        if (savedInstanceState == null) {
            authStateNonce = null;
        }
        else {
            authStateNonce = savedInstanceState.getString(AUTH_STATE_NONCE_KEY);
        }

        Intent intent = getIntent();

        appKey = intent.getStringExtra("EXTRA_INTERNAL_APP_KEY");
        appSecret = intent.getStringExtra("EXTRA_INTERNAL_APP_SECRET");
        apiType = intent.getStringExtra("EXTRA_INTERNAL_API_TYPE");
        webHost = intent.getStringExtra("EXTRA_INTERNAL_WEB_HOST");
        projectClientId = intent.getStringExtra("EXTRA_PROJECT_CLIENT_ID");

        // Host used when the caller supplies none. Only openAuthPage reads it.
        if(webHost == null)
        {
            webHost = "www.dropbox.com";
        }

        // The theme is set before super.onCreate so that it takes effect. The activity sets no
        // content and stays translucent while the other app or browser is in front.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped once onNewIntent has already called finish. When a reply arrives, onNewIntent
        // runs before onResume.
        if (!isFinishing()) {
            // A nonce that is already set means a flow was launched and the user came back without
            // a reply, so the attempt is reported as a failure. Without an app key, no flow can be
            // started.
            if (authStateNonce != null || appKey == null) {
                finishWithResult(null);
                return;
            }

            // A local variable is used so the field stays null until the flow has actually been
            // launched.
            String authStateNonce = generateNonce();

            Intent authIntent = new Intent();
            // The package is pinned to the Dropbox app, and isDropboxAppAuthentic checks that
            // app's signature before the key and hashed secret are sent to it.
            authIntent.setPackage("com.dropbox.android");
            authIntent.setAction("com.dropbox.android.AUTHENTICATE_V2");
            authIntent.putExtra("CONSUMER_KEY", appKey);
            // Only the last eight hex digits of the secret's SHA-1 go out, never the secret
            // itself.
            authIntent.putExtra("CONSUMER_SIG", sha1Hex(appSecret));
            authIntent.putExtra("CALLING_PACKAGE", this.getPackageName());
            authIntent.putExtra("CALLING_CLASS", this.getClass().getName());
            authIntent.putExtra("AUTH_STATE",
                    authStateNonce);

            // Falls back to the browser when the app is missing, when more than one app handles
            // the intent, or when no signature matches.
            if (isDropboxAppAuthentic(authIntent)) {
                startActivity(authIntent);
            } else {
                openAuthPage(authStateNonce);
            }

            // Stored only after the launch, so that the next onResume, on return, can tell that a
            // request is outstanding.
            this.authStateNonce = authStateNonce;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A reply with no pending request behind it is turned into a failure result.
        if (authStateNonce == null) {
            finishWithResult(null);
            return;
        }

        String accessToken = null;
        String tokenSecret = null;
        String uid = null;
        String state = null;

        // Extras are checked first. Otherwise the fields are read as query parameters of a URI
        // whose path is /connect, which is the path openAuthPage uses.
        if (intent.hasExtra("ACCESS_TOKEN")) {
            accessToken = intent.getStringExtra("ACCESS_TOKEN");
            tokenSecret = intent.getStringExtra("ACCESS_SECRET");
            uid = intent.getStringExtra("UID");
            state = intent.getStringExtra("AUTH_STATE");
        }
        else {
            Uri uri = intent.getData();
            if (uri != null && "/connect".equals(uri.getPath())) {
                // getQueryParameter throws UnsupportedOperationException for non-hierarchical
                // URIs. The fields then stay null, and the check below rejects the reply.
                try {
                    accessToken = uri.getQueryParameter("oauth_token");
                    tokenSecret = uri.getQueryParameter("oauth_token_secret");
                    uid = uri.getQueryParameter("uid");
                    state = uri.getQueryParameter("state");
                }
                catch (UnsupportedOperationException ex) {
                }
            }
        }

        // Token, uid and state must all be non-empty. The secret may be null but not empty. For
        // example, a reply whose uid is "" becomes a failure result.
        if (accessToken == null ||
                accessToken.equals("") ||
                (tokenSecret != null && tokenSecret.equals("")) ||
                uid == null ||
                uid.equals("") ||
                state == null ||
                state.equals("")) {
            finishWithResult(null);
            return;
        }

        // The state must equal this activity's nonce. That ties the reply to the request launched
        // in onResume and rejects replies to any other request.
        if (!authStateNonce.equals(state)) {
            finishWithResult(null);
            return;
        }

        // Only the token, secret and uid are forwarded; the state is not needed after the check.
        Intent result = new Intent();

        result.putExtra("ACCESS_TOKEN", accessToken);
        result.putExtra("ACCESS_SECRET", tokenSecret);
        result.putExtra("UID", uid);
        finishWithResult(result);
    }

    private void finishWithResult(Intent result) {
        // Cleared first so that no later onNewIntent or onResume can match against the old nonce.
        authStateNonce = null;

        // Success sends code 3 with the result intent attached. Failure or cancel sends code 4
        // with no intent. Both carry projectClientId.
        if(result != null)
        {
            DropboxSyncStatus dropboxResultEvent = new DropboxSyncStatus(3, projectClientId);
            dropboxResultEvent.authResult = result;
            de.greenrobot.event.EventBus.getDefault().post(dropboxResultEvent);
        }
        else
        {
            DropboxSyncStatus dropboxResultEvent = new DropboxSyncStatus(4, projectClientId);
            de.greenrobot.event.EventBus.getDefault().post(dropboxResultEvent);
        }

        finish();
    }

    private void openAuthPage(String authStateNonce) {
        Locale locale = Locale.getDefault();
        // The array alternates names and values. A null appKey or apiType is dropped by
        // encodeParams, which skips null values.
        String params[] = {"locale", locale.getLanguage() + "_" + locale.getCountry(),
                "k", appKey,
                "s", sha1Hex(appSecret),
                "api", apiType,
                "state", authStateNonce};

        String connectUrl = buildUrl(webHost, 1, "/connect", params);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(connectUrl));
        startActivity(intent);
    }

    /**
     * Checks that exactly one app handles the intent and that it is signed
     * with one of the accepted Dropbox signatures.
     */
    private boolean isDropboxAppAuthentic(Intent intent) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

        // No handler means the app is absent, and more than one handler makes the target
        // ambiguous. Either case falls back to the web page.
        if (list == null || 1 != list.size()) {
            return false;
        }
        // resolveActivity supplies the package whose signatures are checked next.
        ResolveInfo info = pm.resolveActivity(intent, 0);
        if (info == null) {
            return false;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(info.activityInfo.packageName, PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // Returns true as soon as any one of the package's signatures, in toCharsString form,
        // equals any accepted string.
        for (Signature signature : packageInfo.signatures) {
            for (String s : DROPBOX_SIGNATURES) {
                if (s.equals(signature.toCharsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calculates SHA1 hash of the data and returns a String containing the
     * last eight digits of its hexadecimal representation, or an empty String
     * for null data.
     */
    private String sha1Hex(String data) {
        String hexDigest = "";
        if (null != data) {
            MessageDigest messageDigest;
            try {
                messageDigest = MessageDigest.getInstance("SHA-1");
            }
            catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
            messageDigest.update(data.getBytes(), 0, data.length());
            // The sign argument 1 makes the digest a non-negative number, so no minus sign shows
            // up in the hex output.
            BigInteger sha1Int = new BigInteger(1, messageDigest.digest());
            // %040X pads the 160-bit value to 40 uppercase hex digits, and substring(32) keeps the
            // last eight. For example, a digest ending in ...1A2B3C4D yields "1A2B3C4D".
            hexDigest = String.format("%1$040X", sha1Int)
                    .substring(32);
        }
        return hexDigest;
    }

    /**
     * Generates a random string to disambiguate successive authorization
     * attempts.
     */
    private String generateNonce() {
        // Sixteen random bytes become 32 lowercase hex characters. Masking with 0xFF prints a byte
        // of -1 as "ff" instead of a sign-extended value.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", (int) b & 0xFF));
        }
        return sb.toString();
    }

    private String webHost;

    /**
     * Builds a Dropbox URL.
     *
     *
     * @param api The host to connect to.
     * @param restVersion The API version, put in front of the path.
     * @param apiPath The path after the version, eg, "/connect".
     * @param parameters Names and values of the query parameters, in turn.
     *            They will automatically be URL-encoded, so do not URL-encode
     *            them yourself.
     * @return URL string, or null if the encoding is unsupported.
     */
    public String buildUrl(final String api, final int restVersion, String apiPath,
                           final String[] parameters) {
        String requestUrl;
        // A leading slash is added if missing, so "connect" and "/connect" produce the same URL.
        if (!apiPath.startsWith("/")) {
            apiPath = "/" + apiPath;
        }
        try {
            // For example, version 1 and "/connect" give "/1/connect". Encoding it and then
            // turning %2F back into "/" keeps the slashes as separators while escaping other
            // characters.
            String trailingPath = "/" + restVersion + apiPath;
            trailingPath = URLEncoder.encode(trailingPath, "UTF-8").replace("%2F", "/");
            String parameterString;
            // With no parameters, the URL ends at the path with no "?".
            if (parameters != null && parameters.length > 0) {
                parameterString = encodeParams(parameters);
                parameterString = trailingPath + "?" + parameterString;
            }
            else {
                parameterString = trailingPath;
            }
            // URLEncoder writes spaces as "+" and leaves "*" as is, so both are rewritten to
            // percent form across the whole path and query. For example, a value "a b" ends up as
            // "a%20b".
            parameterString = parameterString.replace("+", "%20");
            parameterString = parameterString.replace("*", "%2A");
            // Port 443 is always written out explicitly after the host.
            requestUrl = "https://" + api + ":" + 443 + parameterString;
        }
        catch (UnsupportedEncodingException e) {
            requestUrl = null;
        }
        return requestUrl;
    }

    /**
     * Encode parameters as a query string that can be used with a GET request.
     * Parameter names/values are URL-encoded as UTF-8
     *
     * @param parameters Must contain an even number of Strings, otherwise
     *            IllegalArgumentException is raised.
     * @return Query string (without the '?'). Returns null if the encoding is
     *         unsupported on this device.
     */
    private static String encodeParams(final String[] parameters) {
        // Parameters come in name, value order, so an odd count would leave a name with no value.
        if (parameters.length % 2 != 0) {
            throw new IllegalArgumentException(
                    "Params must have an even " + "number of elements.");
        }
        String queryString = "";
        try {
            boolean first = true;
            for (int i = 0; i < parameters.length; i += 2) {
                final String name = parameters[i];
                final String value = parameters[i + 1];
                // Pairs whose value is null are dropped completely, and first decides whether a
                // "&" goes before the next pair that is kept. For example,
                // {"a","1","b",null,"c","2"} gives "a=1&c=2".
                if (value != null) {
                    if (first) {
                        first = false;
                    }
                    else {
                        queryString += "&";
                    }
                    queryString += URLEncoder.encode(name, "UTF-8") + "=" +
                            URLEncoder.encode(value, "UTF-8");
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            queryString = null;
        }
        return queryString;
    }
}
