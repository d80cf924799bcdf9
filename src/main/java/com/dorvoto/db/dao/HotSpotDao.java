package com.dorvoto.db.dao;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.toolbox.Transition;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class HotSpotDao extends BaseDao<HotSpot> {

	public static final Uri URI = createUri("/hotspots");

	/**
	 * Creates a DAO for handling hot-spots CRUD on local database.
	 *
	 * @param hotspotDao {@link com.j256.ormlite.dao.Dao Dao} object.
	 */
	public HotSpotDao(Dao<HotSpot, String> hotspotDao) {
		super(URI, hotspotDao);

	}

	/**
	 * Retrieves all clones of the specified hot-spot. If the specified hot-spot
	 * is an original, only single item is contained in returned list.
	 *
	 * @param hotspot a hot-spot whose clones is searched for.
	 * @return list of hot-spots that are clones of provided one.
	 */
	private List<HotSpot> findClones(HotSpot hotspot) {

		// A hot-spot without a clonedUuid is treated as standing alone, so no query is made and
		// the list holds only the hot-spot itself. Otherwise every non-deleted hot-spot sharing
		// that clonedUuid is returned.
		if (hotspot.clonedUuid != null) {
			QueryBuilder<HotSpot, String> qb = queryBuilder();
			try {
				qb.where().eq("clonedUuid", hotspot.clonedUuid).and().eq("isDeleted", false);
				return qb.query();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only when the query throws. Callers iterate the result directly.
			return Collections.emptyList();
		}
		return Arrays.asList(hotspot);
	}


	/**
	 * Creates a hot-spot on source image with required linking.
	 *
	 * @param source  | The image where the hot-spot will be placed
	 * @param hotspot | A hot-spot to be created
	 * @param trans   | The type of transition to be performed
	 * @param dest    | The image to transition to
	 * @return The created hot-spot.
	 */
	public HotSpot createLinkedHotSpot(Content source, HotSpot hotspot, Transition trans, Content dest) {
		// Links are copied from both images before saving, so the stored row carries the
		// destination's uuid and its server id.
		hotspot.setParent(source);
		hotspot.imgOwnerFk = source.getServerId();
		hotspot.transition = trans.getServerKey();
		hotspot.destImgUuid = dest.uuid;
		hotspot.destImgFk = dest.getServerId();

		// The source image's parent uid is passed as the project id under which the change is
		// recorded.
		createFromUser(source.getParentUid(), hotspot);
		return hotspot;
	}

	/**
	 * Deletes the provided hot-spot and all its clones.
	 *
	 * @param hotspot | A hot-spot to be removed
	 */
	public void deleteHotspot(final String projectId, final HotSpot hotspot) {

		// Runs as one batch, so the loop's deletions go to the database together.
		callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() {
				for (HotSpot each : findClones(hotspot)) {
					// Originals are soft-deleted under the project id. Clones are removed outright
					// with a plain delete.
					if (each.isOriginal()) {
						HotSpotDao.this.deleteSoftly(projectId, each.uuid);
					} else {
						HotSpotDao.this.delete(each);
					}
				}

				return null;
			}
		});
	}

	/**
	 * Deletes all hot-spots referencing this image as destination.
	 *
	 * @param destImgUuid the image referenced
	 */
	public void deleteHotspotsReferencingImage(Project project, String destImgUuid, long destImgFk) {
		QueryBuilder<HotSpot, String> qb = queryBuilder();
		try {
			// -1 means the image has no server id yet
			if (destImgFk != -1L) {
				qb.where().eq("destImgUuid", destImgUuid).or().eq("destImgFk", destImgFk);
			} else {
				qb.where().eq("destImgUuid", destImgUuid);
			}
			for (HotSpot each : query(qb.prepare())) {
				deleteSoftly(project.uuid, each.uuid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public HotSpot findOriginal(HotSpot item) {
		// A clone resolves through its clonedUuid. An original is re-read by its own id.
		return item.isOriginal() ? queryForSameId(item) : queryForId(item.clonedUuid);
	}

	@Override
	public String findProjectId(HotSpot element) {
		// A hot-spot's parent is an image, and the image's parent is the project, so two hops are
		// needed.
		return contentDao.queryForId(element.getParentUid()).getParentUid();
	}

	@Override
	public int getForeignReferenceCount() {
		return 0;
	}

	@Override
	public BaseDao<?> getForeignReferenceDao(int index) {
		return null;
	}

	/**
	 * Retrieves list of destination images from all clones of provided hot-spot
	 * as server IDs.
	 *
	 * @param hotspotUuid identifier of a reference hot-spot.
	 * @return list of remote identifiers of destination images.
	 */
	public long[] getLinkedImages(String hotspotUuid) {
		// Gives one entry per clone, in query order, holding the server id of the image that clone
		// sits on.
		List<HotSpot> list = findClones(queryForId(hotspotUuid));
		long[] fks = new long[list.size()];
		for (int i = 0; i < list.size(); i++) {
			Content it = (Content) list.get(i).getParent();
			fks[i] = contentDao.queryForSameId(it).getServerId();
		}
		return fks;
	}

	@Override
	public boolean isParentSynced(HotSpot element) {
		// The parent counts as synced only once its image has a positive server id.
		return contentDao.queryForId(element.getParentUid()).getServerId() > 0;
	}

	@Override
	public boolean isUpdateRequired(HotSpot newEntity, HotSpot existingEntity) {
		return true;
	}

	/**
	 * Links provided hot-spot to destination content.
	 * Hot-spot is scheduled for update.
	 * Note that hotspot may only have destination link of its clone
	 * container-image.
	 *
	 * @param ct         | An image where the hotspot is placed
	 * @param trans      | Type of transition to be performed
	 * @param hotspotUid |
	 * @param c          | Destination content to be linked
	 * @return {@link com.dorvoto.db.entities.HotSpot HotSpot} that holds the destination link.
	 */
	public HotSpot linkHotSpot(final Content ct, final Transition trans, String hotspotUid, final Content c) {

		// The hot-spot is loaded before the batch so its clonedUuid drives findClones.
		final HotSpot hotspot = queryForId(hotspotUid);
		callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() {
				for (HotSpot each : findClones(hotspot)) {
					each.transition = trans.getServerKey();
					each.destImgUuid = c.uuid;
					each.destImgFk = c.getServerId();
					// Only the original is passed with the third argument true. Clones pass false.
					updateFromUser(ct.getParentUid(), each, each.isOriginal());
				}

				return null;
			}
		});

		// Re-read after the batch so the returned object reflects the stored link.
		return queryForSameId(hotspot);
	}

	/**
	 * Updates all hot-spots clones with bounds of provided one.
	 *
	 * @param project | Project
	 * @param hs      | Source hot-spot to take the new transformation from
	 */
	public void updateHotspotBounds(final Project project, final HotSpot hs) {

		callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() {
				for (HotSpot each : findClones(hs)) {
					each.x = hs.x;
					each.y = hs.y;
					each.x2 = hs.x2;
					each.y2 = hs.y2;
					// An unlinked original is passed false here, unlike linkHotSpot where every
					// original passes true.
					boolean original = each.isHotspotLinked() && each.isOriginal();
					updateFromUser(project.uuid, each, original);
				}

				return null;
			}
		});
	}
}
