/*
 * Keeps the local project table and the server in step in both directions. Server JSON is parsed
 * with Gson into Projects, ProjectsFull or ProjectOverview objects, and parseProject turns each
 * one into an insert or update ContentProviderOperation added to a batch that the caller must
 * apply. parseProjects also queues deletes for rows the server no longer lists. In the other
 * direction, processNew creates server projects for rows that have no server_id, and
 * processUpdated pushes rows flagged local_changed. Both directions compare per-field "_uat"
 * timestamps, so a field is only overwritten by a newer copy, and mockup work goes to
 * MockupHandler.
 */
package com.obtato.pop.popapp;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtato.pop.api.ApiCallException;
import com.obtato.pop.api.ApiConfig;
import com.obtato.pop.api.ApiErrorHandler;
import com.obtato.pop.api.ApiErrorStatus;
import com.obtato.pop.api.CreateServerObject;
import com.obtato.pop.api.DeleteServerObject;
import com.obtato.pop.api.UpdateServerObject;
import com.obtato.pop.popapp.model.Mockups;
import com.obtato.pop.popapp.model.Project;
import com.obtato.pop.popapp.model.ProjectOverview;
import com.obtato.pop.popapp.model.Projects;
import com.obtato.pop.popapp.model.ProjectsFull;
import com.obtato.pop.popapp.uat.ProjectUat;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.rest.PostMultipartMethod;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Lists;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;

import idv.jason.lib.imagemanager.ImageManager;
import idv.jason.lib.imagemanager.InternetImage;
import idv.jason.lib.imagemanager.LocalImage;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectsHandler {
	private static final String TAG = ProjectsHandler.class.getSimpleName();

	/**
	 * Used for every content resolver query and preference read. createProject casts it to
	 * ContextWrapper on its error path, so it must be one.
	 */
	private Context mContext;
	/**
	 * Passed to every server request and to MockupHandler.processUpdated.
	 */
	private String mToken;

	public ProjectsHandler(Context context, String token) {
		mContext = context;
		mToken = token;
	}

	/**
	 * Expects a JSON array of containers, each holding a projects list. The result is only a
	 * batch; nothing is written until the caller applies it. If Gson yields null (for example on
	 * an empty response), the batch comes back empty and no deletes are queued.
	 */
	public ArrayList<ContentProviderOperation> parseProjects(
			String response) throws IOException {

		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		final Type listType = new TypeToken<Collection<Projects>>() {
		}.getType();
		final Gson gson = new Gson();
		final ArrayList<Projects> list = gson.fromJson(response, listType);

		if (list != null) {
			// clear database for delete project.
			Cursor c = mContext.getContentResolver()
					.query(PopContract.Projects.CONTENT_URI,
							new String[] { "client_id" },
							"server_id IS NOT NULL", null, null);
			int count = c.getCount();
			// Every local row that already has a server id starts as a deletion candidate.
			ArrayList<String> needDeleteList = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				c.moveToPosition(i);
				String clientId = c.getString(0);
				needDeleteList.add(clientId);
			}
			c.close();

			for (Projects projectsContainer : list) {
				ArrayList<ProjectOverview> projectList = projectsContainer.projects;
				for (ProjectOverview project : projectList) {
					parseProject(mContext, project, batch);
					// Rows present in the response are struck off the candidate list, and whatever
					// remains is deleted. Example: local rows A, B and C with server ids and a
					// response listing A and C leaves B, so one delete is queued for B.
					needDeleteList.remove(project.client_id);
				}
			}

			// delete non-exist project
			if (needDeleteList.size() > 0) {
				for (String clientId : needDeleteList) {
					// Built with addCallerIsSyncAdapterParameter, like the other sync-side writes
					// in this class.
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newDelete(PopContract.addCallerIsSyncAdapterParameter(PopContract.Projects
									.buildProjectUri(clientId)));
					batch.add(builder.build());

				}
			}
		}
		return batch;
	}

	/**
	 * Parses one full project object, including its mockups. A null or empty response returns an
	 * empty batch.
	 */
	public ArrayList<ContentProviderOperation> parseProjectFull(
			String response) throws IOException {

		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		if (!TextUtils.isEmpty(response)) {
			final Gson gson = new Gson();
			ProjectsFull project = gson.fromJson(response,
					ProjectsFull.class);
			parseProject(mContext, project, batch);
		}
		return batch;
	}

	/**
	 * Parses one overview object, whose mockups are a list of server ids rather than mockup
	 * objects. A null or empty response returns an empty batch.
	 */
	public ArrayList<ContentProviderOperation> parseProjectOverview(
			String response) throws IOException {

		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		if (!TextUtils.isEmpty(response)) {
			final Gson gson = new Gson();
			ProjectOverview project = gson.fromJson(response,
					ProjectOverview.class);
			parseProject(mContext, project, batch);
		}
		return batch;
	}

	/**
	 * Returns null when no local row has this client id, which parseProject treats as "insert".
	 * The projection order must match the ProjectUat constructor arguments: updated_at first, then
	 * the six per-field timestamps.
	 */
	private static ProjectUat getLocalProjectUat(Context context, String projectClientId) {
		Cursor localCursor = context
				.getContentResolver()
				.query(PopContract.Projects
						.buildProjectUri(projectClientId),
						new String[] {
								"updated_at",
								"title_uat",
								"description_uat",
								"cover_uat",
								"dropbox_dir_uat",
								"mockups_client_id_uat",
								"is_public_uat",
						}, null, null, null);
		ProjectUat projectUat = null;
		if (localCursor.moveToFirst()) {
			projectUat = new ProjectUat(localCursor.getLong(0),
					localCursor.getLong(1), localCursor.getLong(2), localCursor.getLong(3),
					localCursor.getLong(4), localCursor.getLong(5), localCursor.getLong(6));
		}
		localCursor.close();
		return projectUat;
	}

	/**
	 * Synchronized on the class, so concurrent callers do not interleave their lookup-then-build
	 * steps. opCreated records whether the builder received any value, and only then is the
	 * operation added to the batch.
	 */
	public synchronized static void parseProject(Context context,
			Project project, ArrayList<ContentProviderOperation> batchOperation) {
		boolean opCreated = false;

		ProjectUat projectUat = getLocalProjectUat(context, project.client_id);
		// Check whether the project already exists locally.
		ContentProviderOperation.Builder builder;
		if (projectUat != null) {
			// update row
			builder = ContentProviderOperation
					.newUpdate(PopContract.addCallerIsSyncAdapterParameter(PopContract.Projects
							.buildProjectUri(project.client_id)));
			// When isUpdated rejects the server's updated_at, no field is copied. The mockup
			// handling below still runs and can still cause the update to be queued.
			if (!projectUat.isUpdated(project.updated_at)) {
				Log.d(TAG, "project " + project.client_id + " on server is not updated, ignore");
			} else {
				// Each value is copied together with its timestamp, only when ProjectUat reports
				// the server's timestamp as an update, so the next comparison sees the stored
				// timestamp.
				if (projectUat.isTitleUpdate(project.title_uat)) {
					builder.withValue("title", project.title);
					builder.withValue("title_uat", project.title_uat);
					opCreated = true;
				}

				if (projectUat.isDescriptionUpdate(project.description_uat)) {
					builder.withValue("description", project.description);
					builder.withValue("description_uat", project.description_uat);
					opCreated = true;
				}

				if (projectUat.isCoverUpdate(project.cover_uat)) {
					builder.withValue("cover", project.cover);
					builder.withValue("cover_uat", project.cover_uat);
					opCreated = true;
				}

				if (projectUat.isDropboxDirUpdate(project.dropbox_dir_uat)) {
					builder.withValue("dropbox_dir", project.dropbox_dir);
					builder.withValue("dropbox_dir_uat", project.dropbox_dir_uat);
					opCreated = true;
				}

				if (projectUat.isPrivacyUpdate(project.is_public_uat)) {
					builder.withValue("is_public", project.is_public);
					builder.withValue("is_public_uat", project.is_public_uat);
					opCreated = true;
				}
			}
		} else {
			// Add a new row
			builder = ContentProviderOperation
					.newInsert(PopContract.addCallerIsSyncAdapterParameter(PopContract.Projects.CONTENT_URI));
			// A new row receives every column, including server_id taken from project.id. The
			// insert is always queued.
			builder.withValue("client_id", project.client_id);
			builder.withValue("user_id", project.user_id);
			builder.withValue("server_id", project.id);
			builder.withValue("type", project.type);
			builder.withValue("thumb_h", project.thumb_h);
			builder.withValue("thumb_w", project.thumb_w);
			builder.withValue("h", project.h);
			builder.withValue("w", project.w);
			builder.withValue("is_editable", project.is_editable);
			builder.withValue("orientation", project.orientation);
			builder.withValue("created_at", project.created_at);
			builder.withValue("title", project.title);
			builder.withValue("title_uat", project.title_uat);
			builder.withValue("description", project.description);
			builder.withValue("description_uat", project.description_uat);
			builder.withValue("cover", project.cover);
			builder.withValue("cover_uat", project.cover_uat);
			builder.withValue("dropbox_dir", project.dropbox_dir);
			builder.withValue("dropbox_dir_uat", project.dropbox_dir_uat);
			builder.withValue("is_public", project.is_public);
			builder.withValue("is_public_uat", project.is_public_uat);
			opCreated = true;
		}

		if (project instanceof ProjectsFull) {
			ProjectsFull projectsFull = (ProjectsFull) project;
			// Passes the same batch to MockupHandler.batchMockupsFull. Any operations it adds come
			// before this project's own operation, which is appended at the end of this method.
			if (projectsFull.mockups != null) {
				MockupHandler.batchMockupsFull(context, projectsFull.mockups, batchOperation,
						project.client_id);
			}
			// New rows always get the order. Existing rows get it only when the order timestamp
			// reports an update. Client ids are joined with commas and the trailing comma is cut,
			// so mockups m1 and m2 give "m1,m2". A null mockups list stores an empty string.
			if (projectUat == null || projectUat.isOrderUpdate(projectsFull.mockups_uat)) {
				StringBuilder mockupsClientIdBuilder = new StringBuilder();
				if (projectsFull.mockups != null) {
					for (Mockups mockups : projectsFull.mockups) {
						mockupsClientIdBuilder.append(mockups.client_id).append(",");
					}
					if (mockupsClientIdBuilder.length() > 0) {
						mockupsClientIdBuilder.delete(mockupsClientIdBuilder.length() - 1,
								mockupsClientIdBuilder.length());
					}
				}
				builder.withValue("mockups_client_id",
						mockupsClientIdBuilder.toString());
				opCreated = true;
			}
		} else if (project instanceof ProjectOverview) {
			// For overviews the order is rewritten every time with no timestamp check. Each server
			// id is translated to the local mockup client id before being joined.
			ProjectOverview projectsOverview = (ProjectOverview) project;

			StringBuilder mockupsClientIdBuilder = new StringBuilder();
			for (String mockupServerId : projectsOverview.mockups) {
				String mockupClientId = DatabaseUtils.getMockupClientIdFromServerId(
						context, mockupServerId);
				mockupsClientIdBuilder.append(mockupClientId).append(",");
			}
			if (mockupsClientIdBuilder.length() > 0) {
				mockupsClientIdBuilder.delete(mockupsClientIdBuilder.length() - 1,
						mockupsClientIdBuilder.length());
			}
			builder.withValue("mockups_client_id",
					mockupsClientIdBuilder.toString());
			opCreated = true;
		}
		if (opCreated) {
			// Runs only when some column was set. synced_at is the device's current time, while
			// updated_at is the server's value.
			builder.withValue("updated_at", project.updated_at);
			builder.withValue("synced_at", System.currentTimeMillis());
			batchOperation.add(builder.build());
		}
	}

	/**
	 * Joins tags with commas and removes the final comma only when there was at least one tag. For
	 * example, ["a","b"] gives "a,b" and an empty list gives "".
	 */
	private static String getTags(ArrayList<String> tags) {
		StringBuilder stringBuilder = new StringBuilder();
		for (String tag : tags) {
			stringBuilder.append(tag).append(",");
		}
		if (tags.size() > 0) {
			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		}
		return stringBuilder.toString();
	}

	/**
	 * Same as processNew(userId, false), so the cover upload is not asked to merge.
	 */
	public void processNew(String userId) {
		processNew(userId, false);
	}

	/**
	 * Visits rows that have never reached the server. A row flagged for destruction is only
	 * cleared locally. Any other row is created on the server, and its cover is then uploaded
	 * under the new server id.
	 */
	public void processNew(String userId, boolean merge) {
		ContentResolver contentResolver = mContext.getContentResolver();
		Cursor cursor = contentResolver.query(PopContract.Projects.CONTENT_URI, null,
				"server_id IS NULL", null, null);
		int coverIndex = cursor.getColumnIndex("cover");
		int is_public = cursor.getColumnIndex("is_public");
		int wIndex = cursor.getColumnIndex("w");
		int hIndex = cursor.getColumnIndex("h");
		int thumb_h = cursor.getColumnIndex("thumb_h");
		int thumb_w = cursor.getColumnIndex("thumb_w");
		int projectClientIndex = cursor
				.getColumnIndex("client_id");
		int titleIndex = cursor.getColumnIndex("title");
		int descIndex = cursor.getColumnIndex("description");
		int orientationIndex = cursor.getColumnIndex("orientation");
		int is_editable = cursor.getColumnIndex("is_editable");
		int type = cursor.getColumnIndex("type");
		int needDestroyIndex = cursor
				.getColumnIndex("project_need_destroy");

		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			int w = cursor.getInt(wIndex);
			int h = cursor.getInt(hIndex);
			int t_h = cursor.getInt(thumb_h);
			int t_w = cursor.getInt(thumb_w);
			String projectClientId = cursor.getString(projectClientIndex);
			String title = cursor.getString(titleIndex);
			String cover = cursor.getString(coverIndex);
			String description = cursor.getString(descIndex);
			String orientation = cursor.getString(orientationIndex);
			String isEditable = cursor.getString(is_editable);
			String isPublic = cursor.getString(is_public);
			String t = cursor.getString(type);
			// The destroy flag counts as set only when the stored text is exactly "1".
			boolean needDestroy = "1".equals(cursor
					.getString(needDestroyIndex));

			if (needDestroy) {
				deleteProject(null, null, projectClientId, false);
			} else {
				try {
					JSONObject param = new JSONObject();
					param.put("client_id", projectClientId);
					param.put("h", h);
					param.put("w", w);
					param.put("thumb_h", t_h);
					param.put("thumb_w", t_w);
					param.put("title", title);
					param.put("cover", cover);
					param.put("description", description);
					param.put("orientation", orientation);
					param.put("is_editable", isEditable);
					param.put("is_public", isPublic);
					param.put("type", t);
					// On success createProject also writes server_id back to the row, so this row
					// no longer matches "server_id IS NULL" on a later run. A null result skips
					// the cover upload.
					String newProjectId = createProject(userId, projectClientId, param);
					if (newProjectId != null && !TextUtils.isEmpty(cover)) {
						// A cover that holds neither "http" nor a local-image prefix, such as a
						// protocol-relative reference, gets "http:" prepended.
						if (!cover.contains("http") && !LocalImage.isLocalImage(cover)) {
							cover = "http:" + cover;
						}
						if (LocalImage.isLocalImage(cover)) {
							// strip the local image prefix to get the file path
							cover = cover.substring(7);
						} else if (InternetImage.isInternetPath(cover)) {
							// An internet cover is fetched through ImageManager and replaced by
							// ImageManager's local path for it, because updateProjectCover reads
							// the cover as a file.
							ImageManager imageManager = ImageManager.getInstance(mContext);
							imageManager.getImageWithoutThread(cover, null, false);
							cover = imageManager.getImagePath(cover, null);
						}
						// merge is forwarded into the cover URL built by ApiConfig.PROJECT_COVER.
						updateProjectCover(merge, newProjectId, cover);
					}
				} catch (JSONException e) {
					// A JSON failure skips only this row, and the loop continues with the next
					// one.
					Log.e(TAG, "syncUpdate: exception:" + e);
				}
			}
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * A value without commas becomes a one-element array. Each server id is followed by a comma,
	 * so "a,b" maps to something like "S1,S2," with a trailing comma.
	 */
	private String getMockupSortWithServerId(String mockupsSort) {
		String[] mockupArray;
		if (mockupsSort.contains(",")) {
			mockupArray = mockupsSort.split(",");
		} else {
			mockupArray = new String[] { mockupsSort };
		}
		String[] mockupServerIds = DatabaseUtils.getMockupServerIdsFromClientIds(mContext,
                mockupArray);
		String mockupsSortWithServerId = "";
		for (String mockupsServerId : mockupServerIds) {
			mockupsSortWithServerId = mockupsSortWithServerId + mockupsServerId + ",";
		}
		return mockupsSortWithServerId;
	}

	/**
	 * Does nothing when userId is empty. It visits rows whose local_changed is the text "true",
	 * oldest synced_at first. For each row, the row's mockups are pushed through MockupHandler
	 * before the project fields are considered.
	 */
	public void processUpdated(String userId, String syncTime) {
		ContentResolver contentResolver = mContext.getContentResolver();
		if (!TextUtils.isEmpty(userId)) {
			// cursor to read database
			Cursor cursor = contentResolver
					.query(PopContract.Projects.CONTENT_URI,
							null,
							"local_changed=?",
							new String[] {"true"}, "synced_at ASC");
			if (cursor != null) {
				int descIndex = cursor.getColumnIndex("description");
				int titleIndex = cursor.getColumnIndex("title");
				int is_public = cursor.getColumnIndex("is_public");
				int projectClientIndex = cursor.getColumnIndex("client_id");
				int projectServerIndex = cursor.getColumnIndex("server_id");
				int projectUserIdIndex = cursor.getColumnIndex("user_id");
				int titleUatIndex = cursor.getColumnIndex("title_uat");
				int descUatIndex = cursor.getColumnIndex("description_uat");
				int coverUatIndex = cursor.getColumnIndex("cover_uat");
				int mockupsSortUatIndex = cursor.getColumnIndex("mockups_client_id_uat");
				int privateUatIndex = cursor.getColumnIndex("is_public_uat");
				int needDestroyIndex = cursor.getColumnIndex("project_need_destroy");
				int updateIndex = cursor.getColumnIndex("updated_at");
				int syncIndex = cursor.getColumnIndex("synced_at");

				int count = cursor.getCount();

				for (int i = 0; i < count; i++) {
					cursor.moveToPosition(i);
					Long updated = cursor.getLong(updateIndex);
					Long synced = cursor.getLong(syncIndex);
					String psClientId = cursor.getString(projectClientIndex);
					String projectServerId = cursor.getString(projectServerIndex);
					// update to server
					MockupHandler.processUpdated(mContext, mToken, psClientId, projectServerId, syncTime);

					//remove flag for no change
					if (synced >= updated) {
						// When synced_at is at least updated_at, no field changed since the last
						// sync. For example, synced 100 and updated 90 only clears the flag and
						// moves on.
						clearUpdateFlag(mContext, psClientId, syncTime);
						continue;
					}

					String user_id = cursor.getString(projectUserIdIndex);
					boolean needDestroy = "1".equals(cursor
							.getString(needDestroyIndex));

					if (TextUtils.isEmpty(projectServerId)) {
						// not on the server yet; only remove it locally if it needs destroying
						Log.d(TAG, "project server id is null. client id = " + psClientId);
						if (needDestroy) {
							clearLocalDatabase(mContext, psClientId, true);
						}
					} else {
						// The owner (the row's user_id equals userId) deletes the project on the
						// server. Anyone else is removed from it through the project-user
						// endpoint. Both paths then clear the local rows.
						if (needDestroy) {
							if (userId.equals(user_id)) {
								deleteProject(userId, projectServerId, psClientId, true);
							} else {
								leaveProject(userId, projectServerId, psClientId);
							}
						} else {
							Long titleUat = cursor.getLong(titleUatIndex);
							Long coverUat = cursor.getLong(coverUatIndex);
							Long descUat = cursor.getLong(descUatIndex);
							Long privateUat = cursor.getLong(privateUatIndex);
							Long mockupsSortUat = cursor.getLong(mockupsSortUatIndex);

							JSONObject param = new JSONObject();
							try {
								// A field is sent only when its timestamp is newer than synced_at,
								// and always with that timestamp. For example, with synced 100,
								// title_uat 120 sends the title, while description_uat 80 does
								// not.
								if (synced < titleUat) {
									String value = cursor.getString(titleIndex);
									param.put("title", value);
									param.put("title_uat", titleUat);
								}
								if (synced < descUat) {
									String value = cursor.getString(descIndex);
									param.put("description", value);
									param.put("description_uat", descUat);
								}
								if (synced < privateUat) {
									String value = cursor.getString(is_public);
									param.put("is_public", value);
									param.put("is_public_uat", privateUat);
								}
								int mockupsSortIndex = cursor.getColumnIndex("mockups_client_id");
								String mockupsSort = cursor.getString(mockupsSortIndex);
								// an empty mockup order is not sent
								if (synced < mockupsSortUat && !TextUtils.isEmpty(mockupsSort)) {

                                    JSONArray mockupsArray = new JSONArray();
									// A trailing comma is trimmed before splitting, so "m1,m2,"
									// becomes two client ids. Those are then mapped to server ids.
									if (mockupsSort.substring(mockupsSort.length() - 1, mockupsSort.length()).equals(",")) {
										mockupsSort = mockupsSort.substring(0, mockupsSort.length() - 1);
									}
									String[] mockupArray;
									if (mockupsSort.contains(",")) {
										mockupArray = DatabaseUtils.getMockupServerIdsFromClientIds(
                                                mContext, mockupsSort.split(",")
                                        );
									} else {
										mockupArray = DatabaseUtils.getMockupServerIdsFromClientIds(
                                                mContext, new String[] { mockupsSort }
                                        );
									}

									for (String mockupServerId : mockupArray) {
										// Only ids that are non-null and longer than one character
										// go into the array.
										if (mockupServerId != null && mockupServerId.length() > 1) {
                                            mockupsArray.put(mockupServerId);
                                        }
									}

									param.put("mockups", mockupsArray);
									param.put("mockups_uat", mockupsSortUat);
								}

								// updated_at is always included, so an update request is made even
								// when no field qualified. updateProject handles API errors
								// itself, and execution then continues to clearUpdateFlag.
								param.put("updated_at", updated);
								updateProject(userId, projectServerId, param);

								// The cover goes in a separate multipart upload, and only when it
								// is a local image. The local-image prefix is stripped to leave
								// the file path.
								if (synced < coverUat) {
									int coverIndex = cursor.getColumnIndex("cover");
									String cover = cursor.getString(coverIndex);
									if (LocalImage.isLocalImage(cover)) {
                                        updateProjectCover(false, projectServerId, cover.substring(7));
									}
								}
								clearUpdateFlag(mContext, psClientId, syncTime);
							} catch (JSONException e) {
								// A JSON failure skips clearUpdateFlag, so the row stays flagged
								// and is picked up on the next pass.
								Log.e(TAG, "syncUpdate: exception:" + e);
							}
						}
					}
				}
				cursor.close();
			}
		}
	}

	/**
	 * Stores local_changed as the text "false", matching the text "true" selection in
	 * processUpdated. synced_at is set to the caller's sync time.
	 */
	private static void clearUpdateFlag(Context context, String psClientId, String syncTime) {
		ContentValues cv = new ContentValues();
		cv.put("synced_at", syncTime);
		cv.put("local_changed", "false");
		context.getContentResolver().update(
				PopContract.addCallerIsSyncAdapterParameter(
                        PopContract.Projects.buildProjectUri(psClientId)),
				cv, null, null);
	}

	/**
	 * Returns the new server id, or null on any API error. On success it reads _id, created_at and
	 * updated_at and writes them into the local row. Error code "48" is only logged, as the
	 * out-of-date case. Other errors are logged in full and passed to ApiErrorHandler when they
	 * can be parsed.
	 */
	private String createProject(String userId, String projectClientId, JSONObject param) {
		Log.d(TAG, "create project with clientId=" + projectClientId);
		// create
		CreateServerObject newProject = new CreateServerObject(ApiConfig.ALL_PROJECT_API(userId),
				new CreateServerObject.CreateParam(param));

		JSONObject response;
		String projectServerId = null;
		String createAt = null;
		String updatedAt = null;
		String socketId = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.SOCKET_ID");
		try {
			response = (JSONObject) newProject.process(mToken, socketId);
			projectServerId = response.getString("_id");
			createAt = response.getString("created_at");
			updatedAt = response.getString("updated_at");
		} catch (ApiCallException e) {
			ApiErrorStatus errorStatus = ApiErrorStatus.parse(e.getServerResponse());
			if (errorStatus != null && !TextUtils.isEmpty(errorStatus.simpleError) && errorStatus.simpleError.equals("48")) {
				// project is out of date
				Log.d(TAG, "project out of dated. project. project client id = " + projectClientId);
				return null;
			} else {
				Log.e(TAG, "syncUpdate exception:" + e);
				Log.e(TAG, "url:" + e.getUrl());
				Log.e(TAG, "server response:" + e.getServerResponse());
				if (errorStatus != null) {
					new ApiErrorHandler((ContextWrapper) mContext).handle(errorStatus);
				}
				return null;
			}
		} catch (JSONException e) {
			// If _id was read before the failure, the id is still recorded below, together with
			// whatever timestamps were parsed.
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(projectServerId)) {
			updateProjectInfo(projectServerId, projectClientId, createAt, updatedAt);
		}

		return projectServerId;
	}

	/**
	 * Does nothing but log when there is no server id yet. Otherwise it uploads the file at cover
	 * as a multipart part named img_data, with a fresh UUID client_id and the image's size and
	 * format.
	 */
	private void updateProjectCover(boolean merge, String projectId, String cover) {
		if (TextUtils.isEmpty(projectId)) {
			Log.d(TAG, "project server id is null. ");
		} else {
			JSONObject param = new JSONObject();
			String socketId = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.SOCKET_ID");
			String mime = StringUtils.partImageMimeType(cover);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes only the bounds to get the width and height without loading pixels. If the
			// file cannot be decoded, BitmapFactory reports -1 for both.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(cover, options);
			try {
				param.put("client_id", StringUtils.genUUID());
				param.put("w", options.outWidth);
				param.put("h", options.outHeight);
				if (mime != null && mime.lastIndexOf('/') != -1) {
					// The format is the MIME subtype, so "image/png" gives "png". When there is no
					// slash, format is left out and the problem is logged.
					param.put("format", mime.substring(mime.lastIndexOf('/') + 1));
				} else {
					Log.e(TAG, "parseImageInfo invalid mime value:"
							+ mime + " for image:" + cover);
				}

			} catch (JSONException e) {
				Log.e(TAG, "MockupHandler: exception:" + e);
			}

			PostMultipartMethod.Multipart multipart = new PostMultipartMethod.Multipart("img_data", cover, mime);
			CreateServerObject newCoverImage = new CreateServerObject(ApiConfig.PROJECT_COVER(projectId, merge),
					new CreateServerObject.CreateParam(param, multipart));
			try {

				newCoverImage.process(mToken, socketId);
			} catch (ApiCallException e) {
				// Upload errors are handled here and not rethrown, so callers carry on.
				ApiCallException.handleError(mContext, e);
			}
		}
	}

	/**
	 * Deletes through the non-sync-adapter URI.
	 */
	public static void clearLocalDatabase(Context context, String projectClientId) {
		clearLocalDatabase(context, projectClientId, false);
	}

	/**
	 * Removes the project row, then hands each of its mockups to MockupHandler.clearLocalDatabase
	 * with the same fromSyncAdapter choice.
	 */
	public static void clearLocalDatabase(Context context, String psClientId, boolean fromSyncAdapter) {
		// delete project itself
		if (fromSyncAdapter) {
			context.getContentResolver().delete(PopContract.addCallerIsSyncAdapterParameter(
					PopContract.Projects.buildProjectUri(psClientId)), null, null);
		} else {
			context.getContentResolver().delete(PopContract.Projects.buildProjectUri(psClientId),
					null, null);
		}

		Cursor cursor = context.getContentResolver().query(
				PopContract.buildMockupsUri(psClientId),
				new String[] { "client_id", }, null, null, null);

		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			String mockupClientId = cursor.getString(0);
			MockupHandler.clearLocalDatabase(context, psClientId, mockupClientId, fromSyncAdapter);
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * The local data is cleared even when the server call fails, because the error is handled and
	 * not rethrown.
	 */
	private void leaveProject(String userId, String psServerId, String psClientId) {
		String socketId = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.SOCKET_ID");
		// delete user
		try {
			DeleteServerObject delete = new DeleteServerObject(ApiConfig.PROJECT_USER_API(psServerId, userId));
			delete.process(mToken, socketId);
		} catch (ApiCallException e) {
			ApiCallException.handleError(mContext, e);
		}

		clearLocalDatabase(mContext, psClientId, true);
	}

	/**
	 * With syncServer false (the processNew path), no server call is made, and userId and
	 * psServerId may be null. Local clearing always uses the sync-adapter URI.
	 */
	private void deleteProject(String userId, String psServerId, String psClientId, boolean syncServer) {
		Log.d(TAG, "delete project with clientId=" + psClientId);
		String socketId = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.SOCKET_ID");
		if (syncServer) {
			// delete
			try {
				DeleteServerObject delete = new DeleteServerObject(ApiConfig.USER_PROJECT_API(userId, psServerId));
				delete.process(mToken, socketId);
			} catch (ApiCallException e) {
				ApiCallException.handleError(mContext, e);
			}
		}

		clearLocalDatabase(mContext, psClientId, true);
	}

	/**
	 * The request targets the same user-project endpoint that deleteProject uses, and it carries
	 * the current time. Errors are handled, not thrown.
	 */
	private void updateProject(String userId, String psId, JSONObject param) {
		UpdateServerObject update = new UpdateServerObject(ApiConfig.USER_PROJECT_API(userId, psId), param, System.currentTimeMillis());
		String socketId = PreferenceUtils.getStringSharePreference(mContext, "com.obtato.pop.pref.SOCKET_ID");
		try {
			update.process(mToken, socketId);
		} catch (ApiCallException e) {
			ApiCallException.handleError(mContext, e);
		}
	}

	/**
	 * Records the server id and the server's created_at and updated_at on the local row. synced_at
	 * is set to now.
	 */
	private void updateProjectInfo(String id, String clientId, String createAt, String updateAt) {
		ContentValues cv = new ContentValues();
		long syncTime = System.currentTimeMillis();
		cv.put("server_id", id);
		cv.put("created_at", createAt);
		cv.put("updated_at", updateAt);
		cv.put("synced_at", syncTime);

		mContext.getContentResolver().update(PopContract.addCallerIsSyncAdapterParameter(
				PopContract.Projects.buildProjectUri(clientId)), cv, null, null);
	}
}
