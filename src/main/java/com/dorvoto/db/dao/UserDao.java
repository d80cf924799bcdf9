package com.dorvoto.db.dao;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.dorvoto.db.entities.User;

import java.util.List;

/**
 * DAO manages logged in user.
 */
public class UserDao extends RuntimeExceptionDao<User, String> {

	public static final Uri USER_URI = Uri.parse("marveldb://com.dorvoto/uri/user");

	private Context context;

	/**
	 * Creates a DAO for handling user actions on local database.
	 *
	 * @param userDao {@link com.j256.ormlite.dao.Dao Dao} object.
	 */
	public UserDao(Dao<User, String> userDao) {
		super(userDao);
		// The object cache is off, so every read comes from the database.
		setObjectCache(false);

	}

	/**
	 * Deletes cached user.
	 */
	public void clearUser() {
		// At most one user is kept. Clearing removes every stored row.
		delete(queryForAll());
	}

	/**
	 * Retrieves cached user.
	 *
	 * @return {@link com.dorvoto.db.entities.User User} object
	 */
	public User getUser() {
		List<User> users = queryForAll();
		User user = null;
		// Returns null when no user is stored. Otherwise it returns the first row.
		if (users != null && users.size() > 0) {
			user = users.get(0);
		}
		return user;
	}

	/**
	 * Notifies all observers about the data set change.
	 */
	public void notifyChanges() {
		// setContext must have been called first, or this throws.
		context.getContentResolver().notifyChange(USER_URI, null);
	}

	/**
	 * Replaces the cached user by user provided.
	 *
	 * @param user a new user to replace the cached one.
	 */
	public void putUser(User user) {
		// Clearing first guarantees the table holds only this user afterwards.
		clearUser();
		createOrUpdate(user);
	}

	/**
	 * <b>For internal use only</b>
	 *
	 * @param context application context.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

}
