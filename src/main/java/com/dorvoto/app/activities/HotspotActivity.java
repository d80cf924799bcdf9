/*
 * Pages through a project's content items, one HotspotEditorFragment per item in a ViewPager, and
 * opens the canvas editor for the current item when it has a canvas. onCreate reads the project
 * and the starting content uuid from the Intent, restores the page and pending uuids after
 * recreation, and starts a loader over the project's content. Every load result goes through
 * setContentList into the Adapter. The first result picks the starting page; later ones either
 * refresh the pager when the count changes or push new content into the existing fragments. A
 * canvas edit stores the content uuid in pendingCanvasUuid, and onActivityResult uses it to update
 * that content, record imported images and start a full sync.
 */
package com.dorvoto.app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dorvoto.R;
import com.dorvoto.canvas.CanvasActivity;
import com.dorvoto.db.dao.CanvasImageDao;
import com.dorvoto.db.dao.ContentDao;
import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.entities.CanvasImage;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.db.utils.OrmLiteListLoader;
import com.dorvoto.sync.calls.SyncCall;
import com.dorvoto.toolbox.CanvasUri;
import com.dorvoto.toolbox.ContentName;
import com.dorvoto.toolbox.MimeTypes;
import com.dorvoto.ui.widgets.CustomFragmentStatePagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HotspotActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener,
        HotspotEditorFragment.HotSpotEditorListener {

    private Adapter adapter;
    private ContentDao contentDao;
    private ValueAnimator buttonAnim;
    private ViewPager pager;
    private View leftNavArrow;
    private View rightNavArrow;
    private View buttonLayer;
    private ProjectDao projectDao;
    private Project project;

    /**
     * The page to show; -1 means it is not chosen yet, in which case the first load result looks
     * the page up by contentUuid.
     */
    private int currentIndex = -1;

    /**
     * contentUuid picks the starting item. pendingCanvasUuid remembers which content the canvas
     * editor was opened for and is kept across recreation, so onActivityResult can find that
     * content. pendingCropUuid is only saved and restored here.
     */
    private String contentUuid;
    private String pendingCanvasUuid;
    private String pendingCropUuid;

    /**
     * A static loader callback holding the activity and the project id; each finished load goes to
     * setContentList, and a reset passes null.
     */
    private static class ContentLoaderCallback implements
            LoaderManager.LoaderCallbacks<List<Content>> {

        private HotspotActivity activity;
        private String parentId;

        public ContentLoaderCallback(
                HotspotActivity activity, String parentId) {
            this.activity = activity;
            this.parentId = parentId;
        }

        @Override
        public Loader<List<Content>> onCreateLoader(int i, Bundle bundle) {
            return new OrmLiteListLoader<Content>(this.activity, ContentDao.URI) {
                protected List<Content> queryForAll(DbHelper dbHelper) {
                    // Queries content whose parent is parentId, passing "seq" as the ordering
                    // column argument.
                    return dbHelper.getContentDao().queryForAll(false, parentId, "seq", true, false);
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<List<Content>> loader, List<Content> list) {
            this.activity.setContentList(list);
        }

        @Override
        public void onLoaderReset(Loader<List<Content>> loader) {
            this.activity.setContentList(null);
        }
    }

    /**
     * Pager adapter over the loaded content. contents stays null until the first setItems, so
     * until then getCount returns 0 and getContent returns null.
     */
    private class Adapter extends CustomFragmentStatePagerAdapter {

        private FragmentManager fm;
        private List<Content> contents;
        private boolean hasInitialized;

        public Adapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;
        }

        public Content getContent(int index) {
            return this.contents == null ? null : this.contents.get(index);
        }

        @Override
        public int getCount() {
            return this.contents != null ? this.contents.size() : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            return -2;
        }

        /**
         * Creates each page fresh, passing only the project uuid and the content uuid as fragment
         * arguments.
         */
        @Override
        public Fragment getItem(int position) {
            Content c = this.contents.get(position);

            Bundle b = new Bundle();
            b.putString("project-uid", HotspotActivity.this.project.uuid);
            b.putString("image-data-uid", c.uuid);

            return Fragment.instantiate(HotspotActivity.this,
                    HotspotEditorFragment.class.getName(), b);
        }

        public boolean hasInitialized() {
            return this.hasInitialized;
        }

        /**
         * Pushes updated content, with the flag true, into every live editor fragment that shows
         * the same uuid. TextUtils.equals also lets null uuids compare without throwing.
         */
        public void invalidate(Content content) {
            Map<Integer, Fragment> known = getKnown();
            for (Integer key : known.keySet()) {
                HotspotEditorFragment editorFragment = (HotspotEditorFragment) known.get(key);
                if (TextUtils.equals(content.uuid,editorFragment.getContent().uuid)) {
                    editorFragment.setContent(content, true);
                }
            }
        }

        /**
         * When the item count changes, the pager is notified to refresh, unless the fragment
         * manager is already destroyed. With the same count, each known fragment instead receives
         * the item at its key's index. For example, after an edit to item 2 of 5, the fragment at
         * key 2 gets the new Content. Equal counts with different items take this same path.
         */
        public void setItems(List<Content> contents) {
            this.hasInitialized = true;

            int oldCount = this.contents == null ? 0 : this.contents.size();
            int newCount = contents == null ? 0 : contents.size();
            boolean modified = (oldCount != newCount);

            this.contents = contents;

            if (modified) {
                if(!fm.isDestroyed()) {
                    notifyDataSetChanged();
                }
            } else {
                Map<Integer, Fragment> known = getKnown();
                for (Integer key : known.keySet()) {
                    HotspotEditorFragment editorFragment = (HotspotEditorFragment) known.get(key);
                    if (editorFragment != null) {
                        editorFragment.setContent(contents.get(key));
                    }
                }
            }
        }
    }

    private void setContentList(List<Content> contents) {
        // An empty list finishes the activity because there is nothing to page through; a null
        // list from a loader reset goes on to the adapter.
        if (contents != null) {
            if (contents.size() == 0) {
                finish();
                return;
            }
        }

        // Only the first delivery chooses the start page. If no index was restored, it uses the
        // position of contentUuid in the list; for example, a match on the third item sets
        // currentIndex to 2. Later deliveries leave the page alone.
        if (!this.adapter.hasInitialized()) {
            this.adapter.setItems(contents);

            if (currentIndex == -1 && contents != null) {
                for (int i = 0; i < contents.size(); i++) {
                    if (contents.get(i).uuid.equals(contentUuid)) {
                        currentIndex = i;
                        break;
                    }
                }
            }

            this.pager.setCurrentItem(currentIndex, false);
            showNavArrows(this.currentIndex, true);

        } else {
            this.adapter.setItems(contents);
        }

        // The menu is rebuilt after every delivery because the edit item's visibility depends on
        // the current content.
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar ab = getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        Intent intent = getIntent();
        this.projectDao = getProjectDao();
        this.contentDao = getContentDao();
        this.contentUuid = intent.getStringExtra("image-data-uid");
        String projectId = intent.getStringExtra("project-uid");
        this.project = this.projectDao.queryForId(projectId);

        // After recreation the saved page takes priority over contentUuid, because currentIndex is
        // no longer -1.
        if (savedInstanceState != null) {
            this.currentIndex = savedInstanceState.getInt("current_item");
            this.pendingCanvasUuid = savedInstanceState.getString("pending_canvas_uuid");
            this.pendingCropUuid = savedInstanceState.getString("pending_crop_uuid");
        }

        this.buttonLayer = findViewById(R.id.button_layer);
        this.leftNavArrow = findViewById(R.id.prev_button);
        this.rightNavArrow = findViewById(R.id.next_button);

        this.leftNavArrow.setOnClickListener(this);
        this.rightNavArrow.setOnClickListener(this);

        this.adapter = new Adapter(getSupportFragmentManager());

        this.pager = (ViewPager) findViewById(R.id.view_pager);
        this.pager.setOffscreenPageLimit(0);
        this.pager.setAdapter(this.adapter);
        this.pager.addOnPageChangeListener(this);
        // The restored page is applied before the loader delivers, and setContentList applies it
        // again on the first load.
        if (this.currentIndex != -1) {
            this.pager.setCurrentItem(this.currentIndex, false);
        }

        // initLoader reuses an existing loader with id 1 if one is running, so its results reach
        // setContentList through the new callback.
        getSupportLoaderManager().initLoader(
            1, null, new ContentLoaderCallback(this, projectId));
    }

    /**
     * The edit action is visible only when the current page's content has a canvas id or a canvas
     * file Uri.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hotspot, menu);

        Content content = this.adapter.getContent(
                  this.pager.getCurrentItem());

        MenuItem editItem = menu.findItem(R.id.action_edit);
        editItem.setVisible(hasCanvas(content));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Up finishes the activity and is the only item reported as handled. Edit opens
        // CanvasActivity for the current content, using a canvas Uri built from the project and
        // content, with request code 5010.
        if (item.getItemId() == android.R.id.home) {
            handled = true;
            finish();
        } else if (item.getItemId() == R.id.action_edit) {
            Content content = this.adapter.getContent(
                    this.pager.getCurrentItem());

            if (hasCanvas(content)) {
                // Stored before launching, so the result is matched to this content even if the
                // page changes or the activity is recreated in the meantime.
                this.pendingCanvasUuid = content.uuid;
                Uri uri = CanvasUri.create(this.project, content);
                Intent intent = new Intent(this, CanvasActivity.class);
                intent.putExtra("uri", uri);
                intent.putExtra("project-uid", this.project.uuid);
                startActivityForResult(intent, 5010);
            }
        }

        return handled;
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // On a successful canvas result, the three saved file Uris are written into the pending
        // content. Its MIME type is taken from the thumbnail file and its size from the image
        // file. The content is then saved, changes are notified, each imported image is stored,
        // open editors are refreshed and a full sync starts.
        if (resultCode == RESULT_OK) {
            if (requestCode == 5010) {
                Uri imageUri = data.getParcelableExtra("com.dorvoto.IMAGE_SAVE_LOCATION");
                Uri thumbUri = data.getParcelableExtra("com.dorvoto.THUMB_SAVE_LOCATION");
                Uri svgUri = data.getParcelableExtra("com.dorvoto.JSON_SAVE_LOCATION");

                File thumb = new File(thumbUri.getPath());
                Content content = this.contentDao.queryForId(
                        this.pendingCanvasUuid);

                content.setParent(this.project);
                content.contentType = MimeTypes.getMIMEType(thumb);
                content.imageFileUri = imageUri.toString();
                content.thumbFileUri = thumbUri.toString();
                content.esCanvasFileUri = svgUri.toString();
                content.size = new File(imageUri.getPath()).length();
                // ORs two flag bits into uploadState and keeps any bits already set.
                content.uploadState |= 4;
                content.uploadState |= 2;

                // Unnamed content gets a name built from the project's next content index and the
                // thumbnail file.
                if (content.name == null) {
                    int index = ContentName.nextIndex(this.project);
                    content.name = ContentName.toName(index, thumb);
                }

                this.contentDao.updateFromUser(this.project.uuid, content);
                this.contentDao.notifyChanges();

                CanvasImageDao canvasImgDao = getDbHelper().getCanvasImgDao();

                ArrayList<CanvasActivity.ImportedImage> importList =
                        data.getParcelableArrayListExtra("com.dorvoto.IMAGES_IMPORTED");

                for (CanvasActivity.ImportedImage image : importList) {
                    CanvasImage canvasImage = new CanvasImage();
                    canvasImage.uuid = image.uuid;
                    canvasImage.destination = image.destination;
                    canvasImage.original = image.original;
                    canvasImage.uploadAttempts = 2;

                    // createOrUpdate keeps a repeated image uuid to one row instead of inserting a
                    // duplicate.
                    canvasImgDao.createOrUpdate(canvasImage);
                }

                // Editors already showing this content get it directly, and then the pager is
                // notified as well.
                this.adapter.invalidate(content);
                this.adapter.notifyDataSetChanged();

                triggerFullSync();
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Each page change fades the arrows in and rebuilds the menu, so the edit item follows the
        // newly selected content.
        showNavArrows(position,true);
        invalidateOptionsMenu();
    }

    @Override
    public void onPageScrolled(
            int pos, float posOffset, int posOffsetPix) { }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onClick(View view) {
        // The previous and next buttons move one page with animation, and ViewPager clamps
        // positions past either end.
        if (view.getId() == R.id.prev_button) {
            this.pager.setCurrentItem(
                    this.pager.getCurrentItem() - 1, true);
        }

        if (view.getId() == R.id.next_button) {
            this.pager.setCurrentItem(
                    this.pager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Fades the arrow layer's alpha from its current value to 1 or 0 over 150 ms. Hiding sets the
     * layer to GONE only when the fade ends.
     */
    private void showNavArrows(int position, final boolean show) {
        float start = this.buttonLayer.getAlpha();
        final float end = show ? 1f : 0f;

        // The cancel must come before setting VISIBLE: cancelling a hide fade runs its end
        // listener, which sets GONE, and the VISIBLE that follows undoes it.
        if (this.buttonAnim != null) {
            this.buttonAnim.cancel();
        }

        if (show) {
            this.buttonLayer.setVisibility(View.VISIBLE);
        }

        this.buttonAnim = ValueAnimator.ofFloat(start,end);

        this.buttonAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                HotspotActivity.this.buttonLayer.setAlpha(
                        (Float) valueAnimator.getAnimatedValue());
            }
        });

        this.buttonAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (!show) {
                    HotspotActivity.this.buttonLayer.setVisibility(View.GONE);
                } else {
                    HotspotActivity.this.buttonLayer.setVisibility(
                            HotspotActivity.this.buttonLayer.getVisibility());
                }
            }
        });

        this.buttonAnim.setDuration(150);
        this.buttonAnim.start();

        // An arrow at either end of the list is dimmed to 0.2. For example, with 5 items, position
        // 0 dims the left arrow and position 4 dims the right.
        this.leftNavArrow.setAlpha(position == 0 ? 0.2f : 1f);
        this.rightNavArrow.setAlpha(position ==
                this.adapter.getCount() - 1 ? 0.2f : 1f);
    }

    /**
     * The arrows fade out while the editor captures a drag and fade back in when it releases.
     */
    @Override
    public void onEditorCapturesDrag(boolean s) {
        showNavArrows(this.pager.getCurrentItem(),!s);
    }

    /**
     * Saves the page and both pending uuids so that onCreate can restore them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("current_item", this.pager.getCurrentItem());
        outState.putString("pending_crop_uuid", this.pendingCropUuid);
        outState.putString("pending_canvas_uuid", this.pendingCanvasUuid);
        super.onSaveInstanceState(outState);
    }

    private boolean hasCanvas(Content content) {
        return (content != null && (content.esCanvasId != null
                || content.esCanvasFileUri != null));
    }

    @Override
    public void triggerSync(SyncCall syncCall) {
        super.triggerSync(syncCall);
    }
}
