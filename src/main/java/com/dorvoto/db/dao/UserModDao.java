package com.dorvoto.db.dao;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;
import com.dorvoto.db.entities.UserMod;

public class UserModDao extends RuntimeExceptionDao<UserMod, String> {

	public static final Uri UNSYNCED_URI = Uri.parse("marveldb://com.dorvoto/uri/unsynced");

	/**
	 * Creates a DAO for handling user modifications CRUD on local database.
	 *
	 * @param userModDao {@link com.j256.ormlite.dao.Dao Dao} object.
	 */
	public UserModDao(Dao<UserMod, String> userModDao) {
		super(userModDao);

	}

	private void flagAsModified(String projectUid, Entity entity, String type) {
		UserMod mod = new UserMod();
		mod.entityUid = entity.uuid;
		mod.projectUid = projectUid;
		mod.type = type;
		// createOrUpdate keyed on the entity uid keeps one pending record per entity. A repeated
		// change only overwrites the type and project.
		createOrUpdate(mod);
	}

	/**
	 * Schedules provided entity for update on server by user action.
	 *
	 * @param entity entity that shall be updated on server.
	 */
	public void flagAsModified(String projectUid, Entity entity) {
		// Content is checked last, so any type matched earlier in the chain takes precedence.
		// Entities of other types are not recorded.
		if (entity instanceof Project) {
			flagAsModified(projectUid, entity, "prj");
		} else if (entity instanceof Property) {
			flagAsModified(projectUid, entity, "prp");
		} else if (entity instanceof HotSpot) {
			flagAsModified(projectUid, entity, "hs");
		} else if (entity instanceof AppIcon) {
			flagAsModified(projectUid, entity, "aic");
		} else if (entity instanceof Content) {
			flagAsModified(projectUid, entity, "con");
		}
	}

	/**
	 * Flags provided entity as synced.
	 *
	 * @param entity provided entity
	 */
	public void flagAsSynced(Entity entity) {
		UserMod mod = new UserMod();
		mod.entityUid = entity.uuid;
		// The record is deleted by its id, the entity uid, so only that field needs setting.
		this.delete(mod);
	}

	/**
	 * Flags this modification as synced.
	 *
	 * @param entityUid a provided entity
	 */
	public void flagAsSynced(String entityUid) {
		this.deleteById(entityUid);
	}

	/**
	 * Checks if project contains unsynced changes.
	 *
	 * @param projectUid provided project
	 * @return <code>true</code> if there exists at least one modification of a
	 * project entity.
	 */
	public boolean hasUnsyncedModifications(Project projectUid) {
		QueryBuilder<UserMod, String> qb = queryBuilder();
		try {
			qb.where().eq("projectUid", projectUid.uuid);
			// Any query error is reported as having no unsynced changes.
			return qb.countOf() > 0;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Checks if project contains unsynced changes.
	 *
	 * @param projectUid provided project
	 * @return <code>true</code> if there exists at least one modification of a
	 * project entity.
	 */
	public boolean hasUnsyncedModifications(String projectUid) {
		QueryBuilder<UserMod, String> qb = queryBuilder();
		try {
			qb.where().eq("projectUid", projectUid);
			return qb.countOf() > 0;
		} catch (Exception e) {
		}
		return false;
	}

}
