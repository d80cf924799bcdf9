/*
 * A Glide model loader that first passes each image Uri through MappedImageStore and then hands
 * the result to Glide's StreamUriLoader. A registered mapping therefore changes which address is
 * actually fetched.
 */
package com.dorvoto.canvas;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.load.model.stream.StreamUriLoader;

import java.io.InputStream;

public class GlideCustomLoader implements ModelLoader<Uri, InputStream>,
    StreamModelLoader<Uri> {

	private StreamUriLoader streamLoader;
	
    public GlideCustomLoader(final Context context) {
    	streamLoader = new StreamUriLoader(context);
    }

    @Override
    public final DataFetcher<InputStream> getResourceFetcher(final Uri model, final int width, final int height) {
        final String token = model.toString();

        // replace token if it is mapped
        String newUrl = MappedImageStore.getInstance().get(token);
        Uri uri = Uri.parse(newUrl);
        return streamLoader.getResourceFetcher(uri, width, height);
    }
}
