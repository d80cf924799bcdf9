/*
 * Builds one HTTP call on an OkHttp request builder, runs it asynchronously, and turns the reply
 * into a typed response or error object using Gson. Callers set the JSON filter, then a body via
 * setMethod or setMultiPartImgPost, then the parse classes, token and headers, and finally call
 * executeWithFuture or executeWithListener. GsonCallback runs on OkHttp's thread: it filters and
 * parses the body, links parsed entities to the stored parent, and posts the result to the main
 * looper. Future lets another thread block on that result, and CountingFileRequestBody reports
 * upload progress as a percentage.
 */
package com.dorvoto.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvoto.R;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.toolbox.MimeTypes;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ApiRequest<Rs, Er> {

    /**
     * Receives either the parsed body or an error, with the HTTP status; a status of -1 means no
     * HTTP response arrived.
     */
    public static interface Listener<T, Err> {
        void onResponse(T response, int statusCode);
        void onErrorResponse(Throwable t, Err err, int statusCode);
    }

    /**
     * Reads the outer request's fields (response and error classes, filter, parent, raw mode) only
     * when the reply arrives, so changing them after execute still affects how the reply is
     * parsed.
     */
    private class GsonCallback implements Callback {

        private Listener<Rs, Er> listener;

        private GsonCallback(Listener<Rs, Er> listener) {
            this.listener = listener;
        }

        /**
         * Each result, success or error, goes through this method or postResponse, so listener
         * methods run on the main thread and never on OkHttp's worker thread.
         */
        private void postErrorResponse(final Listener listener, final Throwable t, final Er err, final int code) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onErrorResponse(t, err, code);
                }
            });
        }

        private void postResponse(final Listener listener, final Rs response, final int code) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(response, code);
                }
            });
        }

        @Override
        public void onFailure(Request request, IOException e) {
            // A transport failure such as a timeout or refused connection has no body to parse, so
            // the error object is null and the status is -1.
            postErrorResponse(listener, e, null, -1);
        }

        @Override
        public void onResponse(Response response) throws IOException {
            ResponseBody body = response.body();
            // For a non-2xx reply the body is parsed as errorClass; if parsing fails the exception
            // is only printed and err stays null.
            if(!response.isSuccessful()) {
                Er err = null;
                try {
                    String errJsonString = body.string();
                    err = GsonUtil.getGson().fromJson(errJsonString, errorClass);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When logoutOn403 is on, a token was set and the status is 403, the app-wide
                // invalidation broadcast replaces the listener call. A waiting Future then ends
                // only by timeout or cancel.
                if(logoutOn403 && response.code() == 403 && hasToken) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dorvoto.invalidate.token"));
                    return;
                }
                // An IOException with no message stands in as the throwable, so a Future's get
                // reports this as an ExecutionException.
                postErrorResponse(listener, new IOException(), err, response.code());
            } else {
                // An explicitly empty body is delivered as a null success. An unknown length (-1)
                // falls through and is read normally.
                if(body.contentLength() == 0) {
                    body.close();
                    postResponse(listener, null, response.code());
                    return;
                }
                try {
                    String jsonString =  body.string();

                    try {
                        // The filter rewrites the JSON before parsing; if it throws, the
                        // unfiltered string is parsed instead.
                        jsonString = filter.filterResponse(jsonString, context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // In raw mode the filtered string is cast to Rs without parsing, so Rs has to
                    // be String.
                    if(rawStringResponse) {
                        postResponse(listener, (Rs) jsonString, response.code());
                    } else {
                        Rs rp = GsonUtil.getGson().fromJson(jsonString, responseClass);

                        // Linking the parsed entity, or each element of an entity array, to the
                        // parent given in setMethod builds the nested parent links.
                        if(rp instanceof Entity) {
                            GsonUtil.formatResponse(parent, (Entity) rp);
                        }
                        if(rp instanceof Entity[]) {
                            GsonUtil.formatResponse(parent, (Entity[]) rp);
                        }
                        postResponse(listener, rp, response.code());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    postErrorResponse(listener, e, null, response.code());
                }
            }
        }

    }

    /**
     * Request body that streams a file in reads of up to 2048 bytes, flushing and reporting
     * progress after each one. For a 5000-byte file read in full segments, the listener gets 40,
     * 81 and then 100, because 2048/5000, 4096/5000 and 5000/5000 are truncated after multiplying
     * by 100.
     */
    public static class CountingFileRequestBody extends RequestBody {

        private static final int SEGMENT_SIZE = 2048;

        private final File file;
        private final MediaType mediaType;
        private final RestApi.ProgressListener listener;

        public CountingFileRequestBody(File file, MediaType mediaType, RestApi.ProgressListener listener) {
            this.file = file;
            this.mediaType = mediaType;
            this.listener = listener;
        }

        @Override
        public long contentLength() {
            // Serves both as the Content-Length and as the progress denominator. An empty file
            // returns -1 on its first read, so no progress is reported.
            return file.length();
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            Source source = null;
            try {
                source = Okio.source(file);
                long total = 0;
                long read;

                while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                    total += read;
                    // Flushing each segment makes the percentage follow bytes pushed past the
                    // sink's buffer, not bytes just copied into it.
                    sink.flush();
                    if (listener != null) {
                        listener.onUpdate((int) ((((float) total) / contentLength()) * 100));
                    }
                }
            } finally {
                // The catch also absorbs the case where opening the file failed and source is
                // still null.
                try {
                    source.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * One-shot result holder, filled by the listener callbacks and read by threads blocking in
     * get.
     */
    public static class Future<Rs> implements java.util.concurrent.Future {

        private Call call;
        private long defaultTimeout;

        private Rs response;
        private Object error;
        private Throwable throwable;
        private int responseCode;
        private boolean cancelled, responseReceived;

        public Future(Call call, long defaultTimeout) {
            this.call = call;
            this.defaultTimeout = defaultTimeout;
        }

        /**
         * Waits on this object's monitor in slices of at most one second until the call is done or
         * the deadline passes. A 2500 ms timeout with no notify waits 1000, 1000 and then 500 ms.
         * Outcomes are checked in a fixed order: cancellation beats an error, an error beats a
         * missing response. A timeout of zero or less throws TimeoutException at once unless the
         * result is already there.
         */
        private synchronized Rs doGet(long timeout) throws InterruptedException, ExecutionException, TimeoutException {
            final long deadline = System.currentTimeMillis() + timeout;
            while (!isDone()) {
                long wait = deadline - System.currentTimeMillis();
                wait = Math.min(1000, wait);
                if (wait <= 0) break;
                wait(wait);
            }

            if (cancelled) throw new InterruptedException("Cancelled");
            if (throwable != null) throw new ExecutionException(throwable);
            if (!responseReceived) throw new TimeoutException();

            return response;
        }

        @Override
        public synchronized boolean cancel(boolean mayInterruptIfRunning) {
            // Returns false once a result or cancel is recorded. notify wakes only one waiter;
            // other waiters see the flag within a second because of the sliced wait.
            if (call == null || isDone()) return false;
            new Thread() {
                @Override
                public void run() {
                    call.cancel();
                }
            }.start();
            cancelled = true;
            notify();
            return true;
        }

        @Override
        public Rs get() throws InterruptedException, ExecutionException {
            try {
                return doGet(defaultTimeout);
            } catch (TimeoutException e) {
                throw new ExecutionException(e);
            }
        }

        @Override
        public Rs get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // Converts to milliseconds for doGet; for example 3 SECONDS becomes 3000.
            final long timeoutMS = TimeUnit.MILLISECONDS.convert(timeout, unit);
            return doGet(timeoutMS);
        }

        /**
         * Stays 0 until a callback arrives; it is -1 after a transport failure.
         */
        public int getResponseCode() {
            return responseCode;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return responseReceived || throwable != null || cancelled;
        }

        /**
         * Runs on the main thread through the bridging listener; notifyAll wakes every thread
         * blocked in get.
         */
        public synchronized void onErrorResponse(final Throwable throwable, final Object error, final int responseCode) {
            this.throwable = throwable;
            this.error = error;
            this.responseCode = responseCode;
            notifyAll();
        }

        public synchronized void onResponse(final Rs response, final int responseCode) {
            this.response = response;
            this.responseCode = responseCode;
            responseReceived = true;
            notifyAll();
        }

    }

    /**
     * Attached as the tag of every request this class builds.
     */
    public static final String TAG = "api-request";

    /**
     * Media type for every JSON body set by the setMethod overloads.
     */
    public static MediaType
            JSON = MediaType.parse("application/json"),
            IMG = MediaType.parse("image/jpg");

    private Context context;
    private Request.Builder builder;
    private OkHttpClient client;
    private Entity parent;
    private String url;
    private Class<Rs> responseClass;
    private Class<Er> errorClass;
    private boolean rawStringResponse;
    private boolean hasToken;
    private int defaultTimeOut;

    /**
     * On by default, so a 403 on a request that carries a token triggers the invalidation
     * broadcast.
     */
    private boolean logoutOn403 = true;

    /**
     * Applied to request JSON when setMethod runs and to response JSON when the reply arrives, so
     * replacing it affects only bodies set afterwards.
     */
    private JsonFilters.Filter filter = new JsonFilters.Filter();

    /**
     * Cloning the client lets setTimeout change this request's timeouts without touching the
     * shared client.
     */
    public ApiRequest(Context context, OkHttpClient client) {
        this.context = context.getApplicationContext();
        this.builder = new Request.Builder();
        this.client  = client.clone();

        TimeOuts timeOuts = TimeOuts.JSON_API_DEFAULT;
        setTimeout(timeOuts.getReadSeconds(), timeOuts.getWriteSeconds(), timeOuts.getConnSeconds());

        // Future waits are in milliseconds, so a wait of 30 seconds here gives 30000.
        defaultTimeOut = timeOuts.getFutureWait() * 1000;

        String userAgent = context.getString(R.string.user_agent);
        // A blank or whitespace-only user agent string adds no header.
        if(userAgent != null && userAgent.trim().length() > 0) {
            builder.addHeader("User-Agent", userAgent);
        }
        builder.tag(TAG);
    }

    /**
     * Returns right away. The Future fills only after the main looper runs the posted callback,
     * because the bridging listener is called from there.
     */
    public Future<Rs> executeWithFuture() {
        Request request = builder.build();
        Call call = client.newCall(request);
        final Future<Rs> future = new Future<Rs>(call, defaultTimeOut);

        Listener<Rs, Er> listener = new Listener<Rs, Er>() {
            @Override
            public void onResponse(Rs response, int statusCode) {
                future.onResponse(response, statusCode);
            }

            @Override
            public void onErrorResponse(Throwable t, Er err, int statusCode) {
                future.onErrorResponse(t, err, statusCode);
            }
        };

        GsonCallback callback = new GsonCallback(listener);
        call.enqueue(callback);

        return future;
    }

    /**
     * The ApiListener opens and releases a DbHelper around each successful response; error results
     * go straight to its onErrorResponse.
     */
    public void executeWithListener(ApiListener<Rs, Er> listener) {
        Request request = builder.build();
        GsonCallback callback = new GsonCallback(listener);
        client.newCall(request).enqueue(callback);
    }

    /**
     * addHeader appends, so calling this twice with one name sends both values.
     */
    public void setHeader(String header, String val) {
        builder.addHeader(header, val);
    }

    public void setJsonFilter(JsonFilters.Filter filter) {
        this.filter = filter;
    }

    public void setLogoutOn403(boolean logoutOn403) {
        this.logoutOn403 = logoutOn403;
    }

    /**
     * Sends no body and leaves parent as it was, so entity responses link to any earlier parent or
     * to null.
     */
    public void setMethod(String method, String url) {
        builder.url(url);
        this.url = url;
        builder.method(method, null);
    }

    /**
     * Serializes and filters the entity now, so setJsonFilter must come first; parent is kept for
     * linking the parsed reply.
     */
    public void setMethod(String method, String url, Entity parent, Entity entity) {
        this.parent = parent;
        this.url = url;
        String jsonString = GsonUtil.getGson().toJson(entity);

        try {
            jsonString = filter.filterRequest(jsonString, context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        builder.url(url);
        builder.method(method, RequestBody.create(JSON, jsonString));
    }

    public void setMethod(String method, String url, Entity parent, Entity[] entities) {
        this.parent = parent;
        this.url = url;
        String jsonString = GsonUtil.getGson().toJson(entities);
        try {
            jsonString = filter.filterRequest(jsonString, context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        builder.url(url);
        builder.method(method, RequestBody.create(JSON, jsonString));
    }

    public void setMethod(String method, String url, Object object) {
        setMethod(method, url, object, true);
    }

    /**
     * With filterJson false, the object's toString, for example a prebuilt JSON string, is sent
     * unfiltered; parent is left unchanged.
     */
    public void setMethod(String method, String url, Object object, boolean filterJson) {
        String jsonString;
        if(filterJson) {
            jsonString = GsonUtil.getGson().toJson(object);
            try {
                jsonString = filter.filterRequest(jsonString, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            jsonString = object.toString();
        }

        this.url = url;
        builder.url(url);
        builder.method(method, RequestBody.create(JSON, jsonString));
    }

    public void setMultiPartImgPost(String url, File file, RestApi.ProgressListener handler) {
        // Defaults to form field "file" with file name "blob" and no extra fields.
        setMultiPartImgPost(url, file, "file", "blob", null, handler);
    }

    /**
     * Always a multipart POST. Extra fields come before the file part, and the file's MIME type
     * falls back to image/jpg when none is found.
     */
    public void setMultiPartImgPost(String url, File file, String key, String name, Map<String, String> extraKeys, RestApi.ProgressListener handler) {
        this.url = url;
        String mimeType = MimeTypes.getMIMEType(file);
        mimeType = mimeType == null ? "image/jpg" : mimeType;

        MultipartBuilder multipartBuilder = new MultipartBuilder();
        multipartBuilder.type(MultipartBuilder.FORM);

        if(extraKeys != null) {
            for (String extraKey : extraKeys.keySet()) {
                multipartBuilder.addFormDataPart(extraKey, extraKeys.get(extraKey));
            }
        }

        multipartBuilder.addFormDataPart(key, name, new CountingFileRequestBody(file, MediaType.parse(mimeType), handler));

        builder.url(url);
        builder.post(multipartBuilder.build());
    }

    /**
     * Also sets the error class, because error bodies are still parsed; responseClass is ignored
     * in raw mode.
     */
    public void setRawStringResponse(Class<Er> errorClass) {
        this.errorClass = errorClass;
        rawStringResponse = true;
    }

    public void setResponseClasses(Class<Rs> responseClass, Class<Er> errorClass) {
        this.responseClass = responseClass;
        this.errorClass = errorClass;
    }

    /**
     * Affects only this request's cloned client.
     */
    public void setTimeout(int readSeconds, int writeSeconds, int connSeconds) {
        client.setReadTimeout(readSeconds, TimeUnit.SECONDS);
        client.setWriteTimeout(writeSeconds, TimeUnit.SECONDS);
        client.setConnectTimeout(connSeconds, TimeUnit.SECONDS);
    }

    /**
     * Sends the token in two header names and marks the request as authenticated, which enables
     * the 403 broadcast path.
     */
    public void setToken(String token) {
        hasToken = true;
        builder.addHeader("Authorization", "Token " + token);
        builder.addHeader("HTTP_AUTHORIZATION", "Token " + token);
    }

}
