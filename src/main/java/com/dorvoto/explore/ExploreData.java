/*
 * Describes one explore entry with its owner, properties and counts, and passes itself through a
 * Parcel as a single JSON string. Writing serializes the whole object with the shared Gson;
 * reading goes through CREATOR, which parses that string back into a new instance.
 */
package com.dorvoto.explore;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.dorvoto.api.GsonUtil;
import com.dorvoto.db.entities.Property;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.CachedProps;

import java.util.Collection;
import java.util.Date;

public class ExploreData implements Parcelable {

    public long id = -1;
    public String uuid;

    public User user;
    public int version;

    public String initialImageUrl;

    private CachedProps cachedProps;
    public Collection<Property> properties;

    public String vanityId;

    public String name;
    public String description;
    public Date dateCreated;

    public int likeCount;
    /**
     * Rewritten by ExploreCache when a comment is added locally; at zero, CommentNetworkLoader
     * skips the network request and serves only cached comments.
     */
    public int commentCount;

    public int index;

    @Override
    public int describeContents() {
        return 0;
    }

    protected ExploreData(Parcel in) {
        index = in.readInt();
        initialImageUrl = in.readString();
        likeCount = in.readInt();
        commentCount = in.readInt();
    }

    public static final Creator<ExploreData> CREATOR = new Creator<ExploreData>() {
        @Override
        public ExploreData createFromParcel(Parcel in) {
            Gson gson = GsonUtil.getGson();
            return gson.fromJson(in.readString(), ExploreData.class);
        }

        @Override
        public ExploreData[] newArray(int size) {
            return new ExploreData[size];
        }
    };

    // The whole object is written to the parcel as JSON
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = GsonUtil.getGson();
        String serializedValue = gson.toJson(this);
        dest.writeString(serializedValue);
    }

    /**
     * Builds the CachedProps wrapper from properties on the first call and returns that same
     * wrapper on every later call.
     */
    public CachedProps getProps(){
        if(cachedProps == null)
            cachedProps = new CachedProps(properties);
        return cachedProps;
    }
}
