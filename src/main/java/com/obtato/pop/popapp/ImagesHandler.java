/*
 * Keeps the content provider's image rows in step with mockup images, both from server data and
 * from local copy, clear and delete work. Server data becomes Images objects that processImage
 * turns into queued insert or update operations in a batch the caller supplies. createMockupImage
 * is the one place that builds and applies its own batch. copyImages and clearFromMockupId work
 * only on local rows. processPendingDelete is the only instance method and uses the stored context
 * and token to remove flagged images on the server and then locally.
 */
package com.obtato.pop.popapp;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.CreateServerObject;
import com.obtato.pop.api.DeleteServerObject;
import com.obtato.pop.popapp.model.Images;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.rest.PostMultipartMethod;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Lists;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;

import idv.jason.lib.imagemanager.InternetImage;
import idv.jason.lib.imagemanager.LocalImage;

import java.util.ArrayList;

import org.json.JSONObject;

public class ImagesHandler {
    private static final String TAG = ImagesHandler.class.getSimpleName();
    private Context mContext;
    /**
     * Auth token passed to the delete API calls; only processPendingDelete reads it.
     */
    private String mToken;

    public ImagesHandler(Context context, String token){
        mContext = context;
        mToken = token;
    }


    /**
     * Picks update when a row with this client_id already exists, otherwise insert into the table
     * URI; both are flagged as sync adapter calls. The check runs while the batch is being built,
     * not when it is applied, so two queued images with the same new client_id both become
     * inserts.
     */
    private static ContentProviderOperation.Builder getImagesBuilder(Context context, String client_id){
        Uri uri = PopContract.Images.buildImageUri(client_id);
        ContentProviderOperation.Builder builder;
        if(DatabaseUtils.checkTargetExist(context, uri)){
            builder = ContentProviderOperation.newUpdate(PopContract.addCallerIsSyncAdapterParameter(uri));
        }else {
            builder = ContentProviderOperation.newInsert(PopContract.addCallerIsSyncAdapterParameter(PopContract.Images.CONTENT_URI));
        }
        return builder;
    }

    public static synchronized void batchImages(Context context, ArrayList<ContentProviderOperation> batch, String mockup_id, ArrayList<Images> images){
        for(Images image:images){
            Uri uri = PopContract.Images.buildImageUri(image.client_id);
            // Images already stored are skipped, so a server listing adds only new rows and never
            // overwrites local ones; getImagesBuilder then repeats this existence query.
            if( !DatabaseUtils.checkTargetExist(context, uri))     // the image does not exist in database yet
                processImage(context, batch, mockup_id, image);
        }
    }

    public static synchronized void processImage(Context context, ArrayList<ContentProviderOperation> batch, String mockup_id, Images image){
        ContentProviderOperation.Builder builder = getImagesBuilder(context, image.client_id);
        builder.withValue("thumb_h", image.thumb_h);
        builder.withValue("thumb_w", image.thumb_w);
        builder.withValue("h", image.h);
        builder.withValue("w", image.w);
        builder.withValue("client_id", image.client_id);
        builder.withValue("server_id", image.server_id);
        builder.withValue("scrolling", image.scrolling);
        builder.withValue("created_at", image.created_at);
        // The row is tied to the mockup id given by the caller, not to any mockup field on the
        // image; createMockupImage passes the mockup's client id here.
        builder.withValue("mockup_id", mockup_id);
        if(!LocalImage.isLocalImage(image.url) && !InternetImage.isInternetPath(image.url)) // if is not a valid internet image, add http: as schema
            image.url = "http:" + image.url;
        builder.withValue("url", image.url);
        batch.add(builder.build());
    }


    @SuppressWarnings("rawtypes")
    public static synchronized void createMockupImage(Context context, String token, String mockup_id, String mockup_client_id, JSONObject object, PostMultipartMethod.Multipart multiparts){
        // Sends the JSON fields plus the multipart file data to the image endpoint built from the
        // mockup's server id.
        CreateServerObject mockupImage = new CreateServerObject(ApiConfig.MOCKUP_IMAGE_API(mockup_id), new CreateServerObject.CreateParam(object, multiparts));
        // The socket id saved in preferences goes with the token on the request.
        String socket_id = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.SOCKET_ID");
        try{
            JSONObject result = (JSONObject) mockupImage.process(token, socket_id);
            // The server's JSON reply is mapped onto Images with Gson and stored as a single-row
            // batch under the mockup's client id.
            Images image_result = new Gson().fromJson(result.toString(), Images.class);
            ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
            processImage(context, batch, mockup_client_id, image_result);
            context.getContentResolver().applyBatch("in.obtato.pop", batch);
        }catch (ApiCallException e){
            ApiCallException.handleError(context, e);
        } catch (RemoteException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        } catch (OperationApplicationException e) {
            throw new RuntimeException("Problem applying batch operation", e);
        }
    }


    //copy image from old mockup to new mockup
    public static ArrayList<Images> copyImages(Context context, String mockup_id){
        ContentResolver resolver = context.getContentResolver();
        ArrayList<Images> result = null;
        // Rows are read in created_at order so the copies keep the source mockup's image order.
        Cursor c = resolver.query(PopContract.Images.CONTENT_URI, null, "mockup_id=?", new String[]{mockup_id}, "created_at");
        // With no rows the method returns null, not an empty list.
        if(c.moveToFirst()){
            int total = c.getCount();
            result = new ArrayList<Images>(total);
            for(int i=0; i<total; i++){
                c.moveToPosition(i);
                Images image = new Images();
                image.thumb_w = c.getString(c.getColumnIndex("thumb_w"));
                image.thumb_h = c.getString(c.getColumnIndex("thumb_h"));
                image.w = c.getString(c.getColumnIndex("w"));
                image.h = c.getString(c.getColumnIndex("h"));
                // Each copy gets a fresh UUID client_id and no server_id, so it is stored as a new
                // local image. mockup_id is left unset; the caller supplies it through
                // processImage.
                image.client_id = StringUtils.genUUID();
                image.scrolling = c.getString(c.getColumnIndex("scrolling"));
                // All copies get the current time, so images copied in one call can share the same
                // created_at.
                image.created_at = Long.toString(System.currentTimeMillis());
                image.url = c.getString(c.getColumnIndex("url"));
                result.add(image);
            }
        }
        c.close();
        return result;
    }

    public static void clearFromMockupId(Context context, String mockupClientId){
        // Only client_id is fetched because each row is deleted through its own item URI, flagged
        // as a sync adapter call.
        Cursor c = context.getContentResolver().query(PopContract.Images.CONTENT_URI, new String[]{"client_id"}, "mockup_id=?", new String[]{mockupClientId}, null);
        if(c.moveToFirst()){
            int total = c.getCount();
            for(int i = 0; i< total; i++){
                c.moveToPosition(i);
                String clientId = c.getString(0);
                // A row with an empty client_id cannot be addressed by item URI, so it is logged
                // and left in place.
                if( !TextUtils.isEmpty(clientId))
                    context.getContentResolver().delete(PopContract.addCallerIsSyncAdapterParameter(PopContract.Images.buildImageUri(clientId)), null, null);
                else
                    Log.e(TAG, "can not find image from mockupId:"+mockupClientId);
            }
        }
        c.close();
    }

    //delete image which is pending delete
    public void processPendingDelete(){
        // Selects rows flagged for deletion with image_need_destroy = "1".
        Cursor c = mContext.getContentResolver().query(PopContract.Images.CONTENT_URI,
                new String[]{"server_id", "client_id", "mockup_id"}, "image_need_destroy=?",
                new String[]{"1"}, null);
        String socketId = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.SOCKET_ID");
        if(c.moveToFirst()){
            int total = c.getCount();
            for (int i = 0; i< total; i++){
                c.moveToPosition(i);
                String server_id = c.getString(0);
                // Only images that have a server id are deleted on the server; images never
                // uploaded are just removed locally.
                if( !TextUtils.isEmpty(server_id)){
                    // The stored mockup_id is a client id, so it is mapped to the server id needed
                    // by the delete URL.
                    String mockup_id = DatabaseUtils.getMockupServerIdFromClientId(mContext, c.getString(2));
                    DeleteServerObject deleteObject = new DeleteServerObject(ApiConfig.MOCKUP_IMAGE_DELETE_API(mockup_id, server_id));
                    try{
                        deleteObject.process(mToken, socketId);
                    }catch (ApiCallException e){
                        ApiCallException.handleError(mContext, e);
                    }
                }
                // The local row is deleted whether or not the server call succeeded, because an
                // API error is only passed to the handler.
                mContext.getContentResolver().delete(PopContract.Images.buildImageUri(c.getString(1)), null, null);
            }
        }
        c.close();
    }
}
