package com.dorvoto.db.dao;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.toolbox.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO manages operations controlled by projects.
 */
public class ProjectDao extends BaseDao<Project> {

	public static final EqualsFilter MY_PROJECTS_ONLY = new EqualsFilter();

	public static final EqualsFilter SHARED_PROJECTS_ONLY = new EqualsFilter();

	static {
		// Category 0 selects the user's own projects and 1 selects shared ones.
		MY_PROJECTS_ONLY.addEq("projectCategory", 0);
		SHARED_PROJECTS_ONLY.addEq("projectCategory", 1);
	}

	public static final Uri URI = createUri("/projects");

	private AppIconHelper appIconHelper;

	private ContentHelper contentHelper;

	private PropertyHelper propertyHelper;


	/**
	 * Creates a DAO for handling project CRUD operations on local database.
	 *
	 * @param projectDao {@link com.j256.ormlite.dao.Dao Dao} object.
	 */
	public ProjectDao(Dao<Project, String> projectDao) {
		super(URI, projectDao);

	}

	/**
	 * Creates a new project and inserts it into database.
	 *
	 * @param projectName Name of a new project.
	 * @param frame       frame to use with the canvas.
	 * @param orientation Orientation of the canvas.
	 * @return created project.
	 */
	public Project createAndInsertNewProject(String projectName, DeviceFrame frame, Orientation orientation) {
		final Project project = new Project();
		project.name = projectName;
		project.dateCreated = new Date();
		project.dateModified = new Date();

		final Property frameProperty = new Property();
		frameProperty.setParent(project);
		frameProperty.name = "ui-prj-frame";
		frameProperty.value = frame.frameName();

		final Property orientationProperty = new Property();
		orientationProperty.setParent(project);
		orientationProperty.name = "ui-prj-orientation";
		orientationProperty.value = orientation == Orientation.LANDSCAPE ? "landscape" : "portrait";

		project.properties = new ArrayList<Property>();
		project.properties.add(frameProperty);
		project.properties.add(orientationProperty);

		// The project row is created before its properties in the same batch, and observers are
		// notified only after both properties exist.
		callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				createFromUser(project.uuid, project);
				propertyDao.createFromUser(project.uuid, orientationProperty);
				propertyDao.createFromUser(project.uuid, frameProperty);
				propertyDao.notifyChanges();
				return null;
			}

		});

		return project;
	}

	@Override
	public String findProjectId(Project element) {
		return element.uuid;
	}

	@Override
	public int getForeignReferenceCount() {
		// Must match the cases handled in getForeignReferenceDao and getForeignReferenceHelper.
		// Index 0 is images, 1 is properties, 2 is the app icon.
		return 3;
	}

	@Override
	public BaseDao<?> getForeignReferenceDao(int index) {
		BaseDao<?> dao = null;
		switch (index) {
		case 0:
			dao = contentDao;
			break;
		case 1:
			dao = propertyDao;
			break;
		case 2:
			dao = appIconDao;
			break;
		}

		return dao;
	}

	@Override
	public ForeignReferenceHelper<?> getForeignReferenceHelper(int index) {

		ForeignReferenceHelper<?> helper = null;
		switch (index) {
		case 0:
			helper = contentHelper;
			break;
		case 1:
			helper = propertyHelper;
			break;
		case 2:
			helper = appIconHelper;
			break;
		}

		return helper;
	}

	@Override
	public boolean isParentSynced(Project element) {
		return true;
	}

	@Override
	public boolean isUpdateRequired(Project newEntity, Project existingEntity) {
		// Any change in version or sequenceDelta forces an update. A full payload also updates
		// when the stored content is stale or hotspotsDelta differs. A metadata-only payload never
		// updates on hotspotsDelta.
		boolean required = existingEntity.version != newEntity.version
			|| !StringUtil.equals(existingEntity.sequenceDelta, newEntity.sequenceDelta);
		return required
			|| !newEntity.containsMetaDataOnly()
			&& (existingEntity.isContentStale || !StringUtil.equals(existingEntity.hotspotsDelta, newEntity.hotspotsDelta));
	}

	/**
	 * With forceUnassignment, images are renumbered in seq order to 1..n, writing only those whose
	 * seq changes. For example, seqs 1, 3, 4 become 1, 2, 3. The project is then saved and
	 * observers notified in either case.
	 */
	void notifyChildCountChange(Project project, boolean forceUnassignment) {
		if (forceUnassignment) {
			// renumber the images so that their sequence is continuous again
			List<Content> images = contentDao.queryForAll(false, project.uuid, "seq", true);
			for (int i = 0; i < images.size(); i++) {
				Content each = images.get(i);
				if (each.seq != i + 1) {
					each.seq = i + 1;
					contentDao.updateFromUser(project.uuid, each);
				}
			}
		}
		updateFromUser(project.uuid, project, false);
		notifyChanges();
	}

	/**
	 * Retrieves project corresponding to provided name, if any.
	 *
	 * @param projectName Name of a searched project.
	 * @return {@link com.dorvoto.db.entities.Project Project} holding match project name. <code>null</code> is returned
	 * when project was unable to be uniquely identified.
	 */
	public Project queryForName(String projectName) {

		Project project = null;

		QueryBuilder<Project, String> qb = queryBuilder();
		try {
			// Names are not enforced unique. The first match is returned, or null if none or on
			// error.
			qb.where().eq("name", projectName);
			project = qb.queryForFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return project;
	}

	/**
	 * Search project for provided vanity hash ID.
	 *
	 * @param hash Vanity hashId needs to be set-up for the project
	 * @return {@link com.dorvoto.db.entities.Project Project} holding match vanity hashId. <code>null</code> is
	 * returned when project was unable to be uniquely identified.
	 */
	public Project queryForVanityHash(String hash) {

		Project project = null;

		QueryBuilder<Project, String> qb = queryBuilder();
		try {
			// Vanity hashes are matched against the full stored URL, not against the bare hash.
			qb.where().eq("vanityUrl", "https://prototype.example/" + hash);
			project = qb.queryForFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return project;
	}

	/**
	 * Sets up application icon that shall identify this project.
	 *
	 * @param item A {@link com.dorvoto.db.entities.Project Project} to have the new iPhoneAppIcon assigned
	 * @param ic   {@link com.dorvoto.db.entities.AppIcon AppIcon} describing the new iPhoneAppIcon
	 */
	public void setAppIcon(Project item, AppIcon ic) {
		item.appIcon = ic;
		updateFromUser(item.uuid, item, false);
	}

	@Override
	public void setAppIconDao(AppIconDao appIconDao) {
		super.setAppIconDao(appIconDao);
		appIconHelper = new AppIconHelper(appIconDao);
	}

	@Override
	public void setContentDao(ContentDao contentDao) {
		super.setContentDao(contentDao);
		contentHelper = new ContentHelper(contentDao);
	}

	@Override
	public void setPropertyDao(PropertyDao propertyDao) {
		super.setPropertyDao(propertyDao);
		propertyHelper = new PropertyHelper(propertyDao);
	}

	@Override
	public int update(Project element) {
		Project existing = queryForSameId(element);
		// A metadata-only payload keeps the stored hotspotsDelta, totalSize and images, so a
		// partial update does not wipe them.
		if (element.containsMetaDataOnly()) {
			element.hotspotsDelta = existing.hotspotsDelta;
			element.totalSize = existing.totalSize;
			element.images = existing.images;
		}
		// A null projectImage keeps the stored one.
		if (element.projectImage == null) {
			element.projectImage = existing.projectImage;
		}
		return super.update(element);
	}

	@Override
	public int updateFromServer(Project element) {
		if (element.projectImage == null) {
			// When the server sends no project image, the locally cached file URI is kept.
			element.projectImageFileUri = queryForSameId(element).projectImageFileUri;
		}
		return super.updateFromServer(element);
	}

	@SuppressWarnings("unused")
	private class AppIconHelper extends ForeignReferenceHelper<AppIcon> {

		public AppIconHelper(AppIconDao dao) {
			super(dao);
		}

		@Override
		public Collection<AppIcon> findChildren(Entity element) {
			// Null, not an empty list, is returned when there is no icon.
			return ((Project) element).appIcon != null ? Arrays.asList(((Project) element).appIcon) : null;
		}

		@Override
		public String toString() {
			return "App Icon Helper ";
		}

	}

	@SuppressWarnings("unused")
	private class ContentHelper extends ForeignReferenceHelper<Content> {

		public ContentHelper(ContentDao dao) {
			super(dao);
		}

		@Override
		public Collection<Content> findChildren(Entity element) {
			return ((Project) element).images;
		}

		@Override
		public String toString() {
			return "Content Helper ";
		}

		@Override
		public boolean updateChildren(Entity element) {
			// Images are only written through when the project was loaded with full content.
			return !((Project) element).containsMetaDataOnly();
		}

	}

	@SuppressWarnings("unused")
	private class PropertyHelper extends ForeignReferenceHelper<Property> {

		public PropertyHelper(PropertyDao dao) {
			super(dao);
		}

		@Override
		public Collection<Property> findChildren(Entity element) {
			return ((Project) element).properties;
		}

	}

}
