/*
 * Hosts one project's mockup grid. On first creation it reads the project client id from the
 * intent and adds a MockupGridFragment under its class-name tag; on recreation it reads the id
 * and tag back from the saved state. The fragment calls back through MockupGridActions to
 * open the picker (request 1), camera (2), mockup (3), comments (4) or playback (5), and
 * onActivityResult dispatches on those codes. The onEvent handlers drive Dropbox work: they start
 * sync or token tasks, store credentials in the preferences and toggle the sync notification through a
 * Handler. DataSyncManager tracks the project only between onResume and onPause.
 */
package com.obtato.pop.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;

import de.greenrobot.event.EventBus;

import com.obtato.pop.Constants;
import com.obtato.pop.event.DropboxSyncStatus;
import com.obtato.pop.event.LogoutEvent;
import com.obtato.pop.event.StartDropboxSync;
import com.obtato.pop.tasks.DropboxTokenTask;
import com.obtato.pop.tasks.LinkDropboxTask;
import com.obtato.pop.util.CheckUtils;
import com.obtato.pop.util.DataSyncManager;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.NotificationHelper;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.SessionManager;
import com.obtato.pop.util.StringUtils;
import com.obtato.pop.ui.fragment.FragmentBase;
import com.obtato.pop.ui.fragment.MockupGridFragment;

import in.obtato.pop.R;

public class ProjectContentActivity extends PopActivityBase implements MockupGridFragment.MockupGridActions,
    FragmentBase.FragmentActions {

  private static final String TAG = ProjectContentActivity.class.getSimpleName();

  /**
   * Tag of the fragment that receives back presses, saved and restored across recreation so that
   * onBackPressed can find the same fragment again.
   */
  private String currentFragmentTag;
  private String projectClientId;
  /**
   * Set only on first creation; after a restore it keeps its default of 0.
   */
  private int projectIndex;
  private SessionManager sessionManager;
  NotificationHelper notificationSync;
  private DataSyncManager syncManager;
  private ProjectSyncThread syncThread = null;
  /**
   * Message codes understood by syncProjectHandler, sent for DropboxSyncStatus types 11 and 12.
   */
  int msgShowSync = 1;
  int msgHideSync = 2;

  // shows or hides the sync notification while the project is syncing
  private Handler syncProjectHandler = new Handler() {
    // Routing through a Handler created during construction runs show and cancel on the main
    // thread, whatever thread delivered the event.
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (msg.what == msgShowSync) {
        notificationSync.showNotification();
      } else if (msg.what == msgHideSync) {
        notificationSync.hideNotification();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState == null) {
      // read data from intent
      projectClientId = getIntent().getStringExtra("com.obtato.pop.data.PROJECT_CLIENT_ID");
      syncThread = new ProjectSyncThread(this, this, projectClientId);
      // save project state (own, expired or visitor) for the grid
      projectIndex = CheckUtils.getState(ProjectContentActivity.this, projectClientId);

      // load project content fragment
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();
      // The tag is the fragment's simple class name, the same key that getSelectedMockupId and
      // onActivityResult use to look it up.
      currentFragmentTag = MockupGridFragment.class.getSimpleName();
      MockupGridFragment projectContent =
          MockupGridFragment.newFromProjectId(projectClientId, projectIndex);
      transaction.add(android.R.id.content, projectContent, currentFragmentTag);
      transaction.commit();
    } else {
      // The fragment manager restores the fragment itself, so only the id and tag are read back;
      // syncThread stays null and projectIndex keeps its default.
      projectClientId = savedInstanceState.getString("com.obtato.pop.data.PROJECT_CLIENT_ID");
      currentFragmentTag = savedInstanceState.getString("data_current_fragment");
    }

    EventBus.getDefault().register(this);

    // set up action bar
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // The notification is built on every creation because onDestroy and the handler call cancel
    // and show on it without a null check.
    notificationSync = new NotificationHelper(this);
    notificationSync.buildNotification(getString(R.string.app_name), getString(R.string.SYNCING_DROPBOX),
        R.drawable.ic_dropbox, 1);

    sessionManager = SessionManager.getInstance();
    syncManager = DataSyncManager.getInstance(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home (up) button is treated as a back press, so it goes through the fragment's
    // onBackPressed instead of finishing directly; other items go to the superclass.
    boolean result = true;
    switch(item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    
    return result;
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy");
    EventBus.getDefault().unregister(this);
    if (syncThread != null && !syncThread.isAlive()) {
      syncThread.cancel();
      syncThread.interrupt();
    }

    // The session is closed and the field cleared, so nothing may use sessionManager after this
    // point.
    sessionManager.close();
    sessionManager = null;
    notificationSync.hideNotification();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Removal comes before stop, mirroring onResume where start precedes addProject, so the
    // project is registered only while the manager runs and the screen is in front.
    syncManager.removeProject(projectClientId);
    syncManager.stop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    syncManager.start();
    syncManager.addProject(projectClientId);
  }

  /**
   * Any LogoutEvent finishes this screen, whatever it carries.
   */
  public void onEvent(LogoutEvent event) {
    finish();
  }

  public void onEvent(StartDropboxSync event) {
    // Action 1 syncs with the stored credentials when token, secret and uid are all non-empty. If
    // any of them is missing, it opens DropboxAuthActivity with the project id instead. Action 2
    // runs the sync task with argument 3 and skips the credential check.
    if (event.action == 1) {
      String dTokenKey = PreferenceUtils.getStringSharePreference(this, "com.obtato.pop.pref.DROPBOX_TOKEN");
      String dTokenSecret = PreferenceUtils.getStringSharePreference(this, "com.obtato.pop.pref.DROPBOX_SECRET");
      String uid = PreferenceUtils.getStringSharePreference(this, "com.obtato.pop.pref.DROPBOX_UID");

      if (!TextUtils.isEmpty(dTokenKey) && !TextUtils.isEmpty(dTokenSecret)
          && !TextUtils.isEmpty(uid)) {
        LinkDropboxTask syncTask =
            new LinkDropboxTask(this, projectClientId);
        syncTask.execute(2);
      } else {
        Intent intent = new Intent(ProjectContentActivity.this, DropboxAuthActivity.class);
        intent.putExtra("EXTRA_INTERNAL_APP_KEY", "YOUR_DROPBOX_APP_KEY");
        intent.putExtra("EXTRA_INTERNAL_APP_SECRET", "YOUR_DROPBOX_APP_SECRET");
        intent.putExtra("EXTRA_INTERNAL_API_TYPE", "DROPBOX");
        intent.putExtra("EXTRA_PROJECT_CLIENT_ID", projectClientId);
        startActivity(intent);
      }
    } else if (event.action == 2) {
      LinkDropboxTask syncTask =
          new LinkDropboxTask(this, projectClientId);
      syncTask.execute(3);
    }
  }

  public void onEvent(DropboxSyncStatus event) {
    // Type 1 reruns the sync with argument 2. Type 3 stores the returned credentials and uploads
    // them, types 7 and 9 set or clear the project's link, and types 11 and 12 show or hide the
    // notification. Types 2, 4, 8 and 10 only log, and other types are ignored.
    switch (event.status) {
      case 1:
        LinkDropboxTask syncTask =
            new LinkDropboxTask(this, projectClientId);
        syncTask.execute(2);
        break;
      case 2:
        Log.e(TAG, "upload token fail");
        break;
      case 3:
        // Credentials are saved before the token task starts, so a later DropboxEvent with action
        // 1 finds all three values and goes straight to sync.
        String accessToken = event.authResult.getStringExtra("ACCESS_TOKEN");
        String accessSecret = event.authResult.getStringExtra("ACCESS_SECRET");
        String uid = event.authResult.getStringExtra("UID");

        // save access token
        PreferenceUtils.setStringSharePreference(ProjectContentActivity.this, "com.obtato.pop.pref.DROPBOX_TOKEN",
            accessToken);
        PreferenceUtils
            .setStringSharePreference(ProjectContentActivity.this, "com.obtato.pop.pref.DROPBOX_SECRET", accessSecret);
        PreferenceUtils.setStringSharePreference(ProjectContentActivity.this, "com.obtato.pop.pref.DROPBOX_UID", uid);

        // The task gets the app's own stored token and the project id, with the three Dropbox
        // values as its execute arguments.
        DropboxTokenTask tokenTask =
            new DropboxTokenTask(ProjectContentActivity.this, PreferenceUtils.getStringSharePreference(
                ProjectContentActivity.this, "com.obtato.pop.pref.TOKEN"), projectClientId);
        tokenTask.execute(new String[] {
            accessToken, accessSecret, uid
        });
        break;
      case 4:
        Log.e(TAG, "get dropbox token fail");
        break;
      case 7:
        DatabaseUtils.setupDropboxDir(this, projectClientId, event.extra);
        break;
      case 8:
        Log.e(TAG, "link fail");
        break;
      case 9:
        // clear the project's dropbox link
        DatabaseUtils.setupDropboxDir(this, projectClientId, "");
        break;
      case 10:
        Log.e(TAG, "unlink dropbox fail");
        break;
      case 11:
        syncProjectHandler.sendEmptyMessage(msgShowSync);
        break;
      case 12:
        syncProjectHandler.sendEmptyMessage(msgHideSync);
        break;
      default:
        break;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("com.obtato.pop.data.PROJECT_CLIENT_ID", projectClientId);
    outState.putString("data_current_fragment", currentFragmentTag);
  }

  @Override
  public void onBackPressed() {
    FragmentManager fm = getSupportFragmentManager();
    // The cast assumes the fragment under currentFragmentTag is a FragmentBase. The back
    // key is handed entirely to it, and the superclass back behaviour is never invoked.
    FragmentBase pressHandler = (FragmentBase) fm.findFragmentByTag(currentFragmentTag);
    pressHandler.onBackPressed();
  }

  @Override
  public void onCloseFragment(String what) {
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Codes 1 and 2 come from importFromAlbum and importFromCamera, and both add the returned paths as
    // new mockups only when the result is OK.
    switch (requestCode) {
      case 1:
        if (resultCode == RESULT_OK) {
          // Importing list of images
          String[] selectedImagePaths = data.getStringArrayExtra("selected");
          addSelectedItems(selectedImagePaths);
        }
        break;

      case 2:
        if (resultCode == RESULT_OK) {
          String[] selectedItems = data.getStringArrayExtra("selected");
          addSelectedItems(selectedItems);
        }
        break;
      case 3:
      case 4:
        MockupGridFragment fragment =
            (MockupGridFragment) getSupportFragmentManager().findFragmentByTag(
                MockupGridFragment.class.getSimpleName());
        // The mockup screens report the mockup last shown in current_mockup; -1, which is also the
        // value when the extra is absent, leaves the selection unchanged.
        int mockupIndex = data.getIntExtra("current_mockup", -1);
        if (mockupIndex != -1) {
        fragment.setSelectItem(mockupIndex);
        }
        break;
      case 5:
        // Leaving playback with Back returns no intent.
        if (data == null) break;
        fragment =
            (MockupGridFragment) getSupportFragmentManager().findFragmentByTag(
                MockupGridFragment.class.getSimpleName());
        // Playback returns a mockup id instead of an index, so the fragment translates it with
        // getMockupIndex, where -1 means not found. With no break, this case also reaches the default
        // branch and the superclass handler.
        String mockupId = data.getStringExtra("com.obtato.pop.data.MOCKUP_CLIENT_ID");
        mockupIndex = fragment.getMockupIndex(mockupId);
        if (mockupIndex != -1) {
          fragment.setSelectItem(mockupIndex);
        }
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  // Listen to MockupGridFragment's request
  @Override
  public void importFromCamera() {
    // The project's size pair is passed to the camera together with the camera cache folder; the
    // result comes back under request code 2.
    Pair<Integer, Integer> projectSize =
        DatabaseUtils.loadProjectDimension(this, projectClientId);
    Intent intent =
        CameraActivity.newIntent(this, projectSize.first, projectSize.second, false, Constants.getCameraCacheDir(this));
    startActivityForResult(intent, 2);
  }

  @Override
  public void importFromAlbum() {
    // retrieve project size in order to transfer them to IMAGE picker Activity
    Pair<Integer, Integer> projectSize =
        DatabaseUtils.loadProjectDimension(this, projectClientId);

    // open image picker Activity
    Intent intent =
        ImagePickerActivity.newIntent(this, projectSize.first, projectSize.second, false);

    startActivityForResult(intent, 1);
  }

  @Override
  public void openMockup(int mockupIndex) {
    Intent intent = MockupContentActivity.createIntent(this, projectClientId, mockupIndex);
    // The same request code is stored in the extras, so the started screen can read whether
    // openMockup (3) or openComment (4) launched it.
    intent.putExtra("data_request_code", 3);
    startActivityForResult(intent, 3);
  }

  @Override
  public void openComment(int mockupIndex) {
    Intent intent = MockupContentActivity.createIntent(this, projectClientId, mockupIndex);
    intent.putExtra("data_request_code", 4);
    startActivityForResult(intent, 4);
  }

  @Override
  public void previewProject() {
    // Playback needs a selected mockup; with a null or empty id nothing is started and no result
    // arrives.
    String mockupId = getSelectedMockupId();
    if (!TextUtils.isEmpty(mockupId)) {
      Intent intent = new Intent(this, PlaybackActivity.class);
      Bundle data = new Bundle();
      data.putString("com.obtato.pop.data.PROJECT_CLIENT_ID", projectClientId);
      data.putString("com.obtato.pop.data.MOCKUP_CLIENT_ID", mockupId);
      intent.putExtras(data);
      startActivityForResult(intent, 5);
    }
  }

  private String getSelectedMockupId() {
    MockupGridFragment pcFragment =
        (MockupGridFragment) getSupportFragmentManager().findFragmentByTag(
            MockupGridFragment.class.getSimpleName());

    return pcFragment.getFirstMockupClientId();
  }

  private void addSelectedItems(String[] selectedItems) {
    // A null or empty selection adds nothing and leaves the order id untouched.
    if (selectedItems == null || selectedItems.length == 0)
      return;

    // create mockup client ids
    String[] mockupClientIds = new String[selectedItems.length];
    String[] mockupNames = new String[selectedItems.length];

    // current order of the project's mockups
    String orderId = DatabaseUtils.getProjectMockupOrderWithClientIds(this, projectClientId);

    // Each selection gets a fresh client id appended to the order id. For example, an existing
    // order id plus two selections yields the old value with both new ids joined after it using a
    // comma. An empty order id starts from the first new id alone.
    for (int i = 0; i < selectedItems.length; i++) {
      mockupClientIds[i] = StringUtils.genUUID();
      // nextMockupName receives the names array filled so far, with entries from i onward still
      // null, so names picked earlier in this batch are passed along.
      mockupNames[i] =
          DatabaseUtils.getProperMockupName(this, projectClientId,
              "Mockup", mockupNames);

      // append current mockup client id to the tail of the order path
      if (!TextUtils.isEmpty(orderId)) {
        orderId =
            TextUtils.join(",", new String[] {orderId, mockupClientIds[i]});
      } else {
        orderId = mockupClientIds[i];
      }
    }

    // All mockups are written in one call with parallel arrays: selectedItems[i] pairs with
    // mockupClientIds[i] and mockupNames[i], plus the fixed type and the extended order id.
    DatabaseUtils.addMockups(this,
        selectedItems, mockupClientIds, projectClientId, mockupNames, "fixed", orderId);
  }

  @Override
  public String getActivityName() {
    return TAG;
  }

}
