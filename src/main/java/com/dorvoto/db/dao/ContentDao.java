package com.dorvoto.db.dao;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.toolbox.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for the screens (images) of a project, ordered by seq; each screen holds its hotspots.
 */
public class ContentDao extends ContentBaseDao<Content> {

	public static final Uri URI = createUri("/content");

	private HotSpotHelper hotSpotHelper;

	/**
	 * Creates a DAO for handling screen CRUD operations on local database.
	 *
	 * @param contentDao {@link com.j256.ormlite.dao.Dao Dao} object.
	 */
	public ContentDao(Dao<Content, String> contentDao) {
		super(URI, contentDao);
	}

	/**
	 * Appends the given screens to the project, in the given order, after its last screen.
	 */
	public void createContent(final Content[] contents, final Project project) {
		callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				List<Content> existing = queryForAll(false, project.uuid, "seq", true);
				int seq = existing.isEmpty() ? 0 : existing.get(existing.size() - 1).seq;
				for (Content content : contents) {
					content.setParent(project);
					content.seq = ++seq;
					createFromUser(project.uuid, content);
				}
				notifyChanges();
				project.numImages = existing.size() + contents.length;
				projectDao.notifyChildCountChange(project, false);
				return null;
			}
		});
	}

	/**
	 * Deletes the given screens softly with the hotspots linking to them, and renumbers the rest.
	 */
	public void deleteImagesById(final Project project, final HashSet<String> uuids) {
		callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				for (String uuid : uuids) {
					Content content = queryForId(uuid);
					if (content != null) {
						hotSpotDao.deleteHotspotsReferencingImage(project, uuid, content.getServerId());
						deleteSoftly(project.uuid, uuid);
					}
				}
				project.numImages = queryForAll(false, project.uuid).size();
				projectDao.notifyChildCountChange(project, true);
				hotSpotDao.notifyChanges();
				return null;
			}
		});
	}

	@Override
	public String findProjectId(Content element) {
		return element.getParentUid();
	}

	@Override
	public int getForeignReferenceCount() {
		// Index 0 is the hotspots.
		return 1;
	}

	@Override
	public BaseDao<?> getForeignReferenceDao(int index) {
		return index == 0 ? hotSpotDao : null;
	}

	@Override
	public ForeignReferenceHelper<?> getForeignReferenceHelper(int index) {
		return index == 0 ? hotSpotHelper : null;
	}

	/**
	 * Whether a screen of the project is still being processed by the server (status 2, 3, 4 or
	 * 7); with syncedOnly, only screens the server knows are taken into account.
	 */
	public boolean hasUnprocessedImages(Project project, boolean syncedOnly) {
		for (Content content : queryForAll(false, project.uuid)) {
			boolean processing = content.status == ContentBase.QUEUE_IMG_STATUS_UPLOAD_PROCESSING
				|| content.status == ContentBase.QUEUE_IMG_STATUS_UPLOAD_EXT_PROCESSING
				|| content.status == ContentBase.QUEUE_IMG_STATUS_UPLOAD_PROCESSING_PSD
				|| content.status == ContentBase.QUEUE_IMG_STATUS_UPLOAD_PROCESSING_NEW;
			if (processing && (!syncedOnly || content.getServerId() > 0)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isParentSynced(Content element) {
		return projectDao.queryForId(element.getParentUid()).getServerId() > 0;
	}

	@Override
	public boolean isUpdateRequired(Content newEntity, Content existingEntity) {
		return (newEntity.version != existingEntity.version)
			|| !StringUtil.equals(newEntity.hotspotsDelta, existingEntity.hotspotsDelta);
	}

	/**
	 * The screen a hotspot links to, by uuid or else by server id; null when it links nowhere.
	 */
	public Content queryForHotspotDest(HotSpot hotspot) {
		Content result = null;
		if (hotspot.destImgUuid != null) {
			result = queryForId(hotspot.destImgUuid);
		}
		if (result == null && hotspot.destImgFk != -1L) {
			QueryBuilder<Content, String> qb = queryBuilder();
			try {
				qb.where().eq(Entity.SERVER_ID_COLUMN, hotspot.destImgFk);
				result = qb.queryForFirst();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Screens whose canvas document is still to be uploaded (upload flag 2 with a local file).
	 */
	public List<Content> queryForPendingCanvasUploads() {
		List<Content> pending;
		QueryBuilder<Content, String> builder = queryBuilder();
		try {
			builder.where().isNotNull("esCanvasFileUri");
			builder.orderBy("parent", true);
			pending = builder.query();

			for (int i = pending.size() - 1; i >= 0; i--) {
				if ((pending.get(i).uploadState & ContentBase.UPLOAD_CANVAS) == 0) {
					pending.remove(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			pending = new ArrayList<Content>();
		}
		return pending;
	}

	@Override
	public void setHotSpotDao(HotSpotDao hotSpotDao) {
		super.setHotSpotDao(hotSpotDao);
		hotSpotHelper = new HotSpotHelper(hotSpotDao);
	}

	/**
	 * Writes the new seq of each given screen.
	 */
	public void updatePositions(final Project project, final List<Content> contents) {
		callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				for (Content content : contents) {
					updateFromUser(project.uuid, content);
				}
				return null;
			}
		});
	}

	@Override
	public int updateFromServer(Content item) {
		Content existingItem = queryForSameId(item);
		// Server records carry no local files or upload flags; the local ones are kept.
		if (existingItem != null) {
			if (item.imageFileUri == null) {
				item.imageFileUri = existingItem.imageFileUri;
				item.thumbFileUri = existingItem.thumbFileUri;
			}
			if (item.esCanvasFileUri == null) {
				item.esCanvasFileUri = existingItem.esCanvasFileUri;
			}
			item.uploadState |= existingItem.uploadState;
		}
		return super.updateFromServer(item);
	}

	private class HotSpotHelper extends ForeignReferenceHelper<HotSpot> {

		public HotSpotHelper(HotSpotDao dao) {
			super(dao);
		}

		@Override
		public Collection<HotSpot> findChildren(Entity element) {
			return ((Content) element).hotspots;
		}
	}
}
