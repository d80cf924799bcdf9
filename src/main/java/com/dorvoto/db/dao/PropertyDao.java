/*
 * Fits project properties into the shared DAO base: a property's parent uid doubles as its project
 * id, it has no child references, it counts as synced once its parent project has a positive
 * server id, and every incoming copy replaces the stored one.
 */
package com.dorvoto.db.dao;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.dorvoto.db.entities.Property;

public class PropertyDao extends BaseDao<Property> {

	public static final Uri URI = createUri("/properties");

	/**
	 * Creates a DAO for handling project properties CRUD on local database.
	 *
	 * @param propertyDao {@link com.j256.ormlite.dao.Dao Dao} object.
	 */
	public PropertyDao(Dao<Property, String> propertyDao) {
		super(URI, propertyDao);

	}

	@Override
	public String findProjectId(Property element) {
		return element.getParentUid();
	}

	@Override
	public int getForeignReferenceCount() {
		return 0;
	}

	@Override
	public BaseDao<?> getForeignReferenceDao(int index) {
		return null;
	}

	@Override
	public boolean isParentSynced(Property element) {
		return projectDao.queryForId(element.getParentUid()).getServerId() > 0;
	}

	@Override
	public boolean isUpdateRequired(Property newEntity, Property existingEntity) {
		// No fields are compared, so each server copy overwrites the local row.
		return true;
	}

}
