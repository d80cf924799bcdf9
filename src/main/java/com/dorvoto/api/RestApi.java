/*
 * Builds the app's HTTP calls to two servers, the main API under marvelRoot and the canvas service
 * under easelRoot, through one shared OkHttpClient held by a process-wide singleton from get. Each
 * public method fills a URL template with format, creates a fresh ApiRequest, then sets the
 * method, body, JSON filter, response and error classes, and any timeouts and headers. It runs the
 * request either with an ApiListener callback or as a Future that the serial* callers wait on. The
 * account token lives in marvelToken and in the "token" preferences file, and setMarvelToken and
 * onSignOut change both; a request that sends the token copies the value current when it is built.
 */
package com.dorvoto.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.dorvoto.api.gson.AppLogin;
import com.dorvoto.api.gson.Error;
import com.dorvoto.api.gson.ErrorSignIn;
import com.dorvoto.api.gson.EsSetCanvasId;
import com.dorvoto.api.gson.EsTokenResponse;
import com.dorvoto.api.gson.EsUploadRequest;
import com.dorvoto.api.gson.FacebookLogin;
import com.dorvoto.api.gson.ImgUploadResponse;
import com.dorvoto.api.gson.PollResponse;
import com.dorvoto.api.gson.TokenResponse;
import com.dorvoto.api.gson.UserTokenResponse;
import com.dorvoto.build.BuildProps;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.explore.Comment;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.explore.ExploreResults;
import com.dorvoto.toolbox.ExploreList;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RestApi {

    /**
     * Created lazily by get and then kept for the life of the process, so every caller shares one
     * client, one pair of roots and one token.
     */
    private static RestApi instance;

    /**
     * Read from resources in the constructor and replaced by enableTestingProxy when both proxy
     * flags are on; every main-API URL is built from whatever value it holds at call time.
     */
    public String marvelRoot;
    private SharedPreferences prefs;
    private Context         context;
    /**
     * A single client is shared by all requests so that cancelAllRequests can reach them by tag.
     */
    private OkHttpClient    client;
    /**
     * Null when no token has been stored or after sign-out; requests that call setToken pass this
     * value as it stands when they are built.
     */
    private String          marvelToken;
    public String           easelRoot;

    /**
     * Passed through to ApiRequest.setMultiPartImgPost by the image upload methods to report bytes
     * written.
     */
    public interface ProgressListener {
        public void onUpdate(long bytesWritten);
    }

    private RestApi(Context ctx) {
        this.context = ctx;
        // The roots must be read before the proxy step below, which overwrites both of them.
        this.marvelRoot = ctx.getResources().getString(BuildProps.SERVER_ADDRESS);
        this.easelRoot = ctx.getResources().getString(BuildProps.EASEL_ADDRESS);
        this.prefs = ctx.getSharedPreferences("token", Context.MODE_PRIVATE);
        // A missing key yields null, so a fresh install starts signed out.
        this.marvelToken = prefs.getString("token", null);
        client = new OkHttpClient();
        // In OkHttp a timeout of 0 means no limit, so reads and writes on this client never time
        // out unless a request sets its own with setTimeout; only connecting is capped, at 36
        // seconds.
        client.setReadTimeout(0, TimeUnit.SECONDS);
        client.setWriteTimeout(0, TimeUnit.SECONDS);
        client.setConnectTimeout(36, TimeUnit.SECONDS);
        // Both flags must be true; with either one false the client connects directly to the
        // resource addresses.
        if (BuildProps.PROXY && BuildProps.DEBUG) {
            enableTestingProxy(client);
        }
    }

    private void enableTestingProxy(OkHttpClient client) {
        // Repeats the constructor's check, so calling this on its own still changes nothing unless
        // both flags are set.
        if (BuildProps.PROXY && BuildProps.DEBUG) {
            Log.i("RestApi", "Proxy has been enabled");
            int port = 8888;
            // Both roots are pointed at relay hosts on port 8888, and all traffic goes through an
            // HTTP proxy at BuildProps.PROXY_IP on that same port.
            marvelRoot = "http://relay-one.example" + ':' + port;
            easelRoot = "http://relay-two.example"   + ':' + port;
            client.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(BuildProps.PROXY_IP, port)));
        }
    }

    // Replaces each {placeholder} in location, in order, with the given arguments and prefixes the base URL.
    private String format(String base, String location, Object... args) {
        // Each argument fills the first remaining brace pair, left to right. Extra arguments match
        // nothing and are dropped, and too few leave the later placeholders in the URL as literal
        // text. A null argument throws at toString.
        for (Object arg : args) {
            // The lazy pattern stops at the first closing brace, so adjacent placeholders are
            // replaced one at a time. For example, "/api/content/{content_id}/{project_id}/" with
            // 7 and 3 becomes "/api/content/7/3/". The argument is a regex replacement string, so
            // a value containing $ or \ is read as a group reference or escape.
            location = location.replaceFirst("\\{.*?\\}", arg.toString());
        }
        return base + location;
    }

    /**
     * Stores the application context rather than the caller's, so the singleton does not hold an
     * activity; the context passed on later calls is ignored.
     */
    public static RestApi get(Context ctx) {
        if (instance == null)
            instance = new RestApi(ctx.getApplicationContext());
        return instance;
    }

    /**
     * Sends no account token; the body carries the Facebook token and email, and the reply is a
     * TokenResponse.
     */
    public final void addFacebookToken(String realtimeToken, String userToken, String userEmail, ApiListener<TokenResponse, Error> listener) {
        String url = format(marvelRoot, "/api/fb-connect/validate/token/");
        ApiRequest<TokenResponse, Error> req = new ApiRequest<TokenResponse, Error>(context, client);
        req.setMethod("POST", url, new FacebookLogin(realtimeToken, userEmail, userToken));
        req.setResponseClasses(TokenResponse.class, Error.class);
        req.executeWithListener(listener);
    }

    public final void addDropboxToken(String realtimeToken, ApiListener<TokenResponse, Error> listener) {
        // Places the given token in the URL path of a GET and sends no account token.
        String url = format(marvelRoot, "/api/oauth2/addtoken/{some-access-token}/", realtimeToken);
        ApiRequest<TokenResponse, Error> req = new ApiRequest<TokenResponse, com.dorvoto.api.gson.Error>(context, client);
        req.setMethod("GET", url);
        req.setResponseClasses(TokenResponse.class, com.dorvoto.api.gson.Error.class);
        req.executeWithListener(listener);
    }

    /**
     * Sends the whole local project array as the POST body with no parent object. It uses the
     * JSON_API_SYNC timeouts, because the client itself sets no read or write limit.
     */
    public final ApiRequest.Future<Project[]> syncMergeProjects(Project[] projects) throws ExecutionException, InterruptedException, TimeoutException {
        String url = format(marvelRoot, "/api/project/offline/");
        TimeOuts to = TimeOuts.JSON_API_SYNC;
        ApiRequest<Project[], Error> req = new ApiRequest<>(context, client);
        req.setJsonFilter(new JsonFilters.ProjectListFilter());
        req.setMethod("POST", url, null, projects);
        req.setResponseClasses(Project[].class, Error.class);
        req.setTimeout(to.getReadSeconds(), to.getWriteSeconds(), to.getConnSeconds());
        req.setToken(marvelToken);
        return req.executeWithFuture();
    }

    /**
     * Looks a project up by its vanity hash and sends no account token, unlike the overload below
     * that uses the remote project id.
     */
    public final void getProjectDetail(String secretPin, ApiListener<Project, com.dorvoto.api.gson.Error> listener) {
        String url = format(marvelRoot, "/api/prototype/{vanityHash}/", secretPin);
        ApiRequest<Project, com.dorvoto.api.gson.Error> req = new ApiRequest<Project, com.dorvoto.api.gson.Error>(context, client);
        req.setJsonFilter(new JsonFilters.ProjectFilter());
        req.setMethod("GET", url);
        req.setResponseClasses(Project.class, com.dorvoto.api.gson.Error.class);
        req.executeWithListener(listener);;
    }

    public final void getProjectDetail(long remoteId, ApiListener<Project, com.dorvoto.api.gson.Error> listener) {
        String url = format(marvelRoot, "/api/project/{projectId}/", remoteId);
        ApiRequest<Project, com.dorvoto.api.gson.Error> req = new ApiRequest<>(context, client);
        req.setJsonFilter(new JsonFilters.ProjectFilter());
        req.setMethod("GET", url);
        req.setResponseClasses(Project.class, com.dorvoto.api.gson.Error.class);
        req.setToken(marvelToken);
        req.executeWithListener(listener);
    }

    public final void getUser(ApiListener<User, Error> listener) {
        String url = format(marvelRoot, "/api/user/");
        ApiRequest<User, Error> req = new ApiRequest<User, com.dorvoto.api.gson.Error>(context, client);
        req.setMethod("GET", url);
        req.setResponseClasses(User.class, com.dorvoto.api.gson.Error.class);
        req.setToken(marvelToken);
        req.executeWithListener(listener);
    }

    /**
     * Returns a Future for the project's poll data, keyed by the project's server id.
     */
    public final ApiRequest.Future<PollResponse> serialGetProjectDeltas(Project project) throws ExecutionException, InterruptedException, TimeoutException {
        String url = format(marvelRoot, "/api/content/poll/{projectId}/", project.getServerId());
        ApiRequest<PollResponse, Error> req = new ApiRequest<>(context, client);
        req.setMethod("GET", url);
        req.setResponseClasses(PollResponse.class, com.dorvoto.api.gson.Error.class);
        req.setToken(marvelToken);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<HotSpot> serialPostHotspot(Project project, Content content, HotSpot hotspot) throws ExecutionException, InterruptedException, TimeoutException {
        String url;
        // Cloned hotspots use the duplicate endpoint; all others use the plain hotspot path, both
        // under the project's server id.
        if (hotspot.isClone()) {
            url = format(marvelRoot, "/api/hotspot/duplicate/{project_id}/", project.getServerId());
        } else {
            url = format(marvelRoot, "/api/hotspot/{project_id}/", project.getServerId());
        }
        // Sets this before the request is built, so the local content id is already on the hotspot
        // when it is serialized. The filter below gets the content's server id instead.
        hotspot.imgOwnerFk = content.id;
        ApiRequest<HotSpot, Error> req = new ApiRequest<>(context, client);
        req.setJsonFilter(new JsonFilters.HotspotFilter(content.getServerId()));
        // The hotspot's parent is passed along with the hotspot as the request body.
        req.setMethod("POST", url, hotspot.getParent(), hotspot);
        req.setResponseClasses(HotSpot.class, Error.class);
        req.setToken(marvelToken);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<Void> serialDeleteHotspot(Project project, HotSpot hotspot) throws ExecutionException, InterruptedException, TimeoutException {
        String url;
        if (hotspot.isClone()) {
            // The delete path needs both server ids and follows the same clone rule as
            // serialPostHotspot, and DELETE is still given the parent and hotspot as a body.
            url = format(marvelRoot, "/api/hotspot/duplicate/{project_id}/{hotspot_id}/", project.getServerId(), hotspot.getServerId());
        } else {
            url = format(marvelRoot, "/api/hotspot/{project_id}/{hotspot_id}/", project.getServerId(), hotspot.getServerId());
        }
        ApiRequest<Void, Error> req = new ApiRequest<>(context, client);
        req.setMethod("DELETE", url, hotspot.getParent(), hotspot);
        // Void.class as the response class marks a call whose success body is not mapped to an
        // object.
        req.setResponseClasses(Void.class, Error.class);
        req.setToken(marvelToken);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<Project[]> serialGetAllProjects() throws ExecutionException, InterruptedException, TimeoutException {
        String url = format(marvelRoot, "/api/project/all/");
        ApiRequest<Project[], com.dorvoto.api.gson.Error> req = new ApiRequest<>(context, client);
        req.setJsonFilter(new JsonFilters.ProjectListFilter());
        req.setResponseClasses(Project[].class, Error.class);
        req.setMethod("GET",  url);
        req.setToken(marvelToken);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<Project> serialGetProjectDetail(long projectId) throws ExecutionException, InterruptedException, TimeoutException {
        String url = format(marvelRoot, "/api/project/{projectId}/", projectId);
        ApiRequest<Project, com.dorvoto.api.gson.Error> req = new ApiRequest<>(context, client);
        req.setJsonFilter(new JsonFilters.ProjectFilter());
        req.setMethod("GET", url);
        req.setResponseClasses(Project.class, Error.class);
        req.setToken(marvelToken);
        return req.executeWithFuture();
    }

    public final void cancelAllRequests() {
        // Cancels only the calls carrying the "api-request" tag on the shared client.
        client.cancel("api-request");
    }

    public final ApiRequest.Future<Void> serialPostCanvasJson(EsTokenResponse tokenResponse, Content content, File json) throws ExecutionException, InterruptedException, TimeoutException, IOException {
        // This template has no placeholder, so format drops the canvas id and the URL is the fixed
        // path "/v1/canvas/"; the PUT and HEAD variants put the id into the path.
        String url = format(easelRoot, "/v1/canvas/", content.esCanvasId);
        ApiRequest<Void, Error> req = new ApiRequest<>(context, client);
        req.setJsonFilter(new JsonFilters.ContentFilter());
        // The file's text is sent as the body, read in full by fileToString before the request is
        // built.
        req.setMethod("POST", url, fileToString(json), false);
        // Canvas calls carry two credentials: the per-canvas token from getEaselToken in
        // X-Canvas-Auth and, for POST and PUT, the account token as well.
        req.setHeader("X-Canvas-Auth", tokenResponse.token);
        req.setResponseClasses(Void.class, Error.class);
        req.setToken(marvelToken);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<Void> serialPutCanvasJson(EsTokenResponse tokenResponse, Content content, File json) throws ExecutionException, InterruptedException, TimeoutException, IOException {
        String url = format(easelRoot, "/v1/canvas/{canvas_id}/", content.esCanvasId);
        ApiRequest<Void, Error> req = new ApiRequest<>(context, client);
        req.setJsonFilter(new JsonFilters.ContentFilter());
        req.setMethod("PUT", url, fileToString(json), false);
        req.setHeader("X-Canvas-Auth", tokenResponse.token);
        req.setResponseClasses(Void.class, Error.class);
        req.setToken(marvelToken);
        return req.executeWithFuture();
    }

    /**
     * Sends only the canvas token, not the account token, and passes false to setLogoutOn403.
     */
    public final ApiRequest.Future<Void> serialHeadCanvasJson(EsTokenResponse tokenResponse, Content content) {
        String url = format(easelRoot, "/v1/canvas/{canvas_id}/", content.esCanvasId);
        TimeOuts to = TimeOuts.JSON_API_SYNC;
        ApiRequest<Void, Error> req = new ApiRequest<>(context, client);
        req.setMethod("HEAD", url);
        req.setRawStringResponse(Error.class);
        req.setTimeout(to.getReadSeconds(), to.getWriteSeconds(), to.getConnSeconds());
        req.setHeader("X-Canvas-Auth", tokenResponse.token);
        req.setLogoutOn403(false);
        return req.executeWithFuture();
    }

    public String fileToString(File json) throws IOException {
        // Lines are appended without their line terminators, so the returned string is the file's
        // content joined onto one line. A read failure prints the stack trace and reaches the
        // caller, so no partial text is sent. Only the reader wrapper is closed, and only on
        // success.
        StringBuffer fileData = new StringBuffer("");
        try {
            // InputStreamReader is built without a charset, so the file is decoded with the
            // platform default.
            FileInputStream fis = new FileInputStream(json);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader reader = new BufferedReader(isr);
            String fileLine = reader.readLine();
            while (fileLine != null) {
                fileData.append(fileLine);
                fileLine = reader.readLine();
            }
            isr.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return fileData.toString();
    }

    /**
     * Fetches the canvas JSON as a raw string rather than a mapped object, with only the canvas
     * token and the JSON_API_SYNC timeouts.
     */
    public final ApiRequest.Future<String> serialGetCanvasJson(EsTokenResponse tokenResponse, Content content) {
        String url = format(easelRoot, "/v1/canvas/{canvas_id}/", content.esCanvasId);
        TimeOuts to = TimeOuts.JSON_API_SYNC;
        ApiRequest<String, Error> req = new ApiRequest<>(context, client);
        req.setMethod("GET", url);
        req.setRawStringResponse(Error.class);
        req.setTimeout(to.getReadSeconds(), to.getWriteSeconds(), to.getConnSeconds());
        req.setHeader("X-Canvas-Auth", tokenResponse.token);
        req.setLogoutOn403(false);
        return req.executeWithFuture();
    }


    public final ApiRequest.Future<Content> uploadContentImg(File bitmap, Project project, Content c, ProgressListener listener) {
        // Extra multipart fields: the content's uuid and its sequence number as a decimal string,
        // for example seq 4 becomes "4".
        HashMap<String,String> postParams = new HashMap<>();
        postParams.put("uuid", c.uuid);
        postParams.put("seq", String.valueOf(c.seq));
        // Uses project.id, not getServerId() as the hotspot and meta calls do.
        String url = format(marvelRoot, "/api/content/upload/desktop/{id}/", project.id);
        ApiRequest<Content, Error> req = new ApiRequest<>(context, client);
        req.setResponseClasses(Content.class, com.dorvoto.api.gson.Error.class);
        TimeOuts to = TimeOuts.IMAGE_UPLOAD;
        // The image goes in the multipart field "file" under the content's name as filename, and
        // the listener receives write progress.
        req.setMultiPartImgPost(url, bitmap, "file", c.name, postParams, listener);
        req.setToken(marvelToken);
        // The IMAGE_UPLOAD timeouts replace the client's unlimited read and write settings for
        // this request only.
        req.setTimeout(to.getReadSeconds(), to.getWriteSeconds(), to.getConnSeconds());
        req.setLogoutOn403(false);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<AppIcon> uploadAppIconImg(File bitmap, Project project, AppIcon icon, final ProgressListener listener) {
        Map<String,String> postParams = new HashMap<>();
        postParams.put("uuid", icon.uuid);
        // Same upload shape as uploadContentImg, but only the uuid is sent, to the icon path.
        String url = format(marvelRoot, "/api/content/upload/desktop/icon/{id}/", project.id);
        ApiRequest<AppIcon, Error> req = new ApiRequest<>(context, client);
        req.setResponseClasses(AppIcon.class, com.dorvoto.api.gson.Error.class);
        TimeOuts to = TimeOuts.IMAGE_UPLOAD;
        req.setMultiPartImgPost(url, bitmap, "file", icon.name, postParams, listener);
        req.setToken(marvelToken);
        req.setTimeout(to.getReadSeconds(), to.getWriteSeconds(), to.getConnSeconds());
        req.setLogoutOn403(false);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<ImgUploadResponse> uploadLocalEaselImage(File imageFile, String canvasUuid, final ProgressListener listener) {
        // The canvas uuid selects the target through the URL, and the single-file multipart
        // overload is used with no extra fields.
        String url = format(marvelRoot, "/api/content/canvas/upload/{uuid}/", canvasUuid);
        TimeOuts to = TimeOuts.IMAGE_UPLOAD;
        ApiRequest<ImgUploadResponse, Error> req = new ApiRequest<>(context, client);
        req.setMultiPartImgPost(url, imageFile, listener);
        req.setToken(marvelToken);
        req.setRawStringResponse(Error.class);
        req.setTimeout(to.getReadSeconds(), to.getWriteSeconds(), to.getConnSeconds());
        req.setLogoutOn403(false);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<ImgUploadResponse> uploadRemoteEaselImage(Uri imageUri, String canvasUuid) {
        String url = format(marvelRoot, "/api/content/canvas/upload-from-url/");
        TimeOuts to = TimeOuts.JSON_API_SYNC;
        ApiRequest<ImgUploadResponse, Error> req = new ApiRequest<>(context, client);
        // No file is sent; the server is given the image's URI string and the canvas uuid in a
        // JSON body.
        req.setMethod("POST", url, new EsUploadRequest(imageUri.toString(), canvasUuid));
        req.setToken(marvelToken);
        req.setRawStringResponse(Error.class);
        req.setTimeout(to.getReadSeconds(), to.getWriteSeconds(), to.getConnSeconds());
        req.setLogoutOn403(false);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<EsTokenResponse> getEaselToken(Project project, Content content) {
        // Both the local project id and content.esCanvasId go into the path, so the content's
        // canvas id must be set first, for example through serialInitEsCanvasId. The returned
        // token is what the canvas methods put in X-Canvas-Auth.
        String url = format(marvelRoot, "/api/token/canvas/{project_id}/{es_canvas_id}/", project.id, content.esCanvasId);
        TimeOuts to = TimeOuts.JSON_API_SYNC;
        ApiRequest<EsTokenResponse, Error> req = new ApiRequest<>(context, client);
        // Posts an empty string as the body.
        req.setMethod("POST", url, "");
        req.setResponseClasses(EsTokenResponse.class, Error.class);
        req.setTimeout(to.getReadSeconds(), to.getWriteSeconds(), to.getConnSeconds());
        req.setToken(marvelToken);
        req.setLogoutOn403(false);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<ExploreResults> serialLoadExploreList(ExploreList exploreList, int pageNow) throws ExecutionException, InterruptedException, TimeoutException {
        String listName = null;
        // Only these three constants set listName; any other constant leaves it null, and format
        // then throws when it calls toString on it.
        switch (exploreList) {
            case POPULAR:
                listName = "popular";
                break;
            case STAFF_PICKS:
                listName = "staff_picks";
                break;
            case RECENT:
                listName = "recent";
                break;
        }
        // The page index is zero-based here and one-based on the wire, so POPULAR with pageNow 2
        // gives "/api/explore/?filter=popular&page=3". No account token is sent.
        String url = format(marvelRoot, "/api/explore/?filter={list_type}&page={page_num}", listName, pageNow + 1);
        ApiRequest<ExploreResults, com.dorvoto.api.gson.Error> req = new ApiRequest<>(context, client);
        req.setJsonFilter(new JsonFilters.ExploreResultFilter());
        req.setMethod("GET", url);
        req.setResponseClasses(ExploreResults.class, com.dorvoto.api.gson.Error.class);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<Content> serialGetContent(Project project, long remoteId) {
        // The content id comes before the project id in this path; serialGetAppIcon uses the same
        // URL and differs only in mapping the reply to AppIcon.
        String url = format(marvelRoot, "/api/content/{content_id}/{project_id}/", remoteId, project.id);
        TimeOuts to = TimeOuts.JSON_API_SYNC;
        ApiRequest<Content, Error> req = new ApiRequest<Content, Error>(context, client);
        req.setJsonFilter(new JsonFilters.ContentFilter());
        req.setMethod("GET", url);
        req.setResponseClasses(Content.class, com.dorvoto.api.gson.Error.class);
        req.setTimeout(to.getReadSeconds(), to.getWriteSeconds(), to.getConnSeconds());
        req.setToken(marvelToken);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<AppIcon> serialGetAppIcon(Project project, long remoteId) {
        String url = format(marvelRoot, "/api/content/{content_id}/{project_id}/", remoteId, project.id);
        TimeOuts to = TimeOuts.JSON_API_SYNC;
        ApiRequest<AppIcon, Error> req = new ApiRequest<>(context, client);
        req.setJsonFilter(new JsonFilters.ContentFilter());
        req.setMethod("GET", url);
        req.setResponseClasses(AppIcon.class, com.dorvoto.api.gson.Error.class);
        req.setTimeout(to.getReadSeconds(), to.getWriteSeconds(), to.getConnSeconds());
        req.setToken(marvelToken);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<Content> serialInitEsCanvasId(Content content, Project project) {
        String url = format(marvelRoot, "/api/canvas/set-canvas-id/");
        TimeOuts to = TimeOuts.JSON_API_SYNC;
        ApiRequest<Content, Error> req = new ApiRequest<>(context, client);
        req.setJsonFilter(new JsonFilters.ContentFilter());
        // The body carries the local content and project ids, and the reply is mapped back to a
        // Content.
        req.setMethod("POST", url, new EsSetCanvasId(content.id, project.id));
        req.setResponseClasses(Content.class, com.dorvoto.api.gson.Error.class);
        req.setTimeout(to.getReadSeconds(), to.getWriteSeconds(), to.getConnSeconds());
        req.setToken(marvelToken);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<Comment[]> serialLoadComments(ExploreData exploreData) throws ExecutionException, InterruptedException, TimeoutException {
        // Comments are read without an account token; posting one through serialPostComment sends
        // it.
        String url = format(marvelRoot, "/api/project/{project-id}/comments/", exploreData.id);
        ApiRequest<Comment[], com.dorvoto.api.gson.Error> req = new ApiRequest<>(context, client);
        req.setMethod("GET", url);
        req.setResponseClasses(Comment[].class, com.dorvoto.api.gson.Error.class);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<AppIcon> serialPostAppIconMeta(Project project, AppIcon content) throws ExecutionException, InterruptedException, TimeoutException {
        String url = format(marvelRoot, "/api/content/create/meta/{project_id}/", project.getServerId());
        ApiRequest<AppIcon, Error> req = new ApiRequest<>(context, client);
        req.setJsonFilter(new JsonFilters.ContentFilter());
        // The project and icon are both passed as the body, to the same meta endpoint that
        // serialPostContentMeta uses for Content.
        req.setMethod("POST", url, project, content);
        req.setResponseClasses(AppIcon.class, com.dorvoto.api.gson.Error.class);
        req.setToken(marvelToken);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<Content> serialPostContentMeta(Project project, Content content) throws ExecutionException, InterruptedException, TimeoutException {
        String url = format(marvelRoot, "/api/content/create/meta/{project_id}/", project.getServerId());
        ApiRequest<Content, Error> req = new ApiRequest<>(context, client);
        req.setJsonFilter(new JsonFilters.ContentFilter());
        req.setMethod("POST", url, project, content);
        req.setResponseClasses(Content.class, com.dorvoto.api.gson.Error.class);
        req.setToken(marvelToken);
        return req.executeWithFuture();
    }

    /**
     * Builds the same request as serialPostContentMeta: same URL, filter, body and response class.
     */
    public final ApiRequest.Future<Content> serialPostContentRemote(Project project, Content content) throws ExecutionException, InterruptedException, TimeoutException {
        String url = format(marvelRoot, "/api/content/create/meta/{project_id}/", project.getServerId());
        ApiRequest<Content, Error> req = new ApiRequest<>(context, client);
        req.setJsonFilter(new JsonFilters.ContentFilter());
        req.setMethod("POST", url, project, content);
        req.setResponseClasses(Content.class, com.dorvoto.api.gson.Error.class);
        req.setToken(marvelToken);
        return req.executeWithFuture();
    }

    public final ApiRequest.Future<Comment> serialPostComment(ExploreData exploreData, Comment comment) {
        String url = format(marvelRoot, "/api/project/{project-id}/comments/", exploreData.id);
        ApiRequest<Comment, com.dorvoto.api.gson.Error> req = new ApiRequest<>(context, client);
        req.setMethod("POST", url, comment);
        req.setToken(marvelToken);
        req.setResponseClasses(Comment.class, com.dorvoto.api.gson.Error.class);
        return req.executeWithFuture();
    }

    /**
     * Sign-in sends no account token and maps failures to ErrorSignIn; the name slot of AppLogin
     * is left null.
     */
    public final void doAppLogin(String email, String pass, ApiListener<TokenResponse, ErrorSignIn> listener) {
        String url = format(marvelRoot, "/api/loginApp/");
        ApiRequest<TokenResponse, ErrorSignIn> req = new ApiRequest<>(context, client);
        req.setMethod("POST", url, new AppLogin(email, pass, null));
        req.setResponseClasses(TokenResponse.class, ErrorSignIn.class);
        req.executeWithListener(listener);;
    }

    public final void doAppCreate(String email, String pass, String name, ApiListener<UserTokenResponse, ErrorSignIn> listener) {
        String url = format(marvelRoot, "/api/account/appCreate/");
        ApiRequest<UserTokenResponse, ErrorSignIn> req = new ApiRequest<>(context, client);
        // Account creation reuses AppLogin with all three fields filled and expects the user and
        // token together.
        req.setMethod("POST", url, new AppLogin(email, pass, name));
        req.setResponseClasses(UserTokenResponse.class, ErrorSignIn.class);
        req.executeWithListener(listener);;
    }

    public final void doForgotPass(String email, ApiListener<Void, ErrorSignIn> volErrorSignInApiListener) {
        String url = format(marvelRoot, "/api/account/password/forgot/");
        ApiRequest<Void, ErrorSignIn> req = new ApiRequest<>(context, client);
        // Only the email is set; the password and name are null.
        req.setMethod("POST", url, new AppLogin(email, null, null));
        req.setResponseClasses(Void.class, ErrorSignIn.class);
        req.executeWithListener(volErrorSignInApiListener);;
    }

    public void onSignOut() {
        // The token is cleared before cancelling, so nothing built after sign-out can pick up the
        // old value.
        setMarvelToken(null);
        cancelAllRequests();
    }

    public void setMarvelToken(String marvelToken) {
        // Requests already built keep the token they copied; only later requests see the new
        // value.
        this.marvelToken = marvelToken;
        SharedPreferences.Editor editor = prefs.edit();
        // In SharedPreferences a null value removes the key, so after sign-out the next start
        // reads null. commit writes synchronously, so the call returns only after the write
        // finishes.
        editor.putString("token", marvelToken);
        editor.commit();
    }
}
