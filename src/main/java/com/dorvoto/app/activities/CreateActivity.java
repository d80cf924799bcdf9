/*
 * Lets the user name a new project, pick a device frame from a grid and choose portrait or
 * landscape in a sliding tray, then creates the project only if no stored project already has that
 * name. The accept menu item shows a progress dialog and hands the name and frame to a retained
 * fragment, which queries the database on a background thread and reports back through
 * onNameCheckResult. On a unique name the project is inserted, a sync call is queued and the new
 * uuid is returned to the caller as the activity result. The chosen orientation lives in one
 * field, is saved in the instance state bundle and is read back in onCreate. The accept item's
 * visibility follows the name text: each edit rebuilds the options menu.
 */
package com.dorvoto.app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorvoto.R;
import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.calls.CreateProjectCall;
import com.dorvoto.toolbox.AppPreferences;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.ui.dialogs.DialogFragmentAlert;
import com.dorvoto.ui.dialogs.DialogFragmentProgress;
import com.dorvoto.ui.widgets.RotateableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the TextWatcher for the name field, to refresh the menu, and as its focus listener, to
 * show or hide the soft keyboard.
 */
public class CreateActivity extends BaseActivity implements TextWatcher, View.OnFocusChangeListener {

    /**
     * Runs the name check in an AsyncTask owned by a retained fragment, so the task outlives a
     * configuration change; onAttach points it at whichever CreateActivity is current when the
     * result is delivered.
     */
    public static class RetainedCheckForNameFragment extends Fragment {

        private CreateActivity activity;
        private AsyncTask<Void, Void, Project> checkTask;

        public RetainedCheckForNameFragment() {
            setRetainInstance(true);
        }

        /**
         * Adds this fragment under the tag "name-check" before starting the task; name and frame
         * are captured and passed back unchanged to onNameCheckResult.
         */
        public void doCheck(FragmentManager manager, final String name, final DeviceFrame frame) {
            //  do the check for the name.
            FragmentTransaction tx = manager.beginTransaction();
            tx.add(this, "name-check");
            tx.commit();
            // Runs the add at once so onAttach has set activity before doInBackground reads it for
            // DbHelper.get.
            manager.executePendingTransactions();
            checkTask = new AsyncTask<Void, Void, Project>() {
                @Override
                protected Project doInBackground(Void... params) {
                    long start = System.currentTimeMillis();
                    // Each get here is paired with releaseHelper below, so the background thread
                    // gives back the helper it took.
                    ProjectDao dao = DbHelper.get(activity).getProjectDao();
                    Project sameNamed = dao.queryForName(name);
                    DbHelper.releaseHelper();
                    long finish = System.currentTimeMillis();
                    // Keep the progress dialog visible for at least 750 ms.
                    if ((finish - start) < 750) {
                        SystemClock.sleep(750 - (finish - start));
                    }
                    return sameNamed;
                }

                @Override
                protected void onPostExecute(Project same) {
                    super.onPostExecute(same);
                    // Drops the finished task so the fragment no longer holds it.
                    checkTask = null;
                    // onPostExecute runs on the main thread, so the activity can touch views and
                    // dialogs here; a null project means no name clash.
                    activity.onNameCheckResult(same, name, frame);
                }
            };
            checkTask.execute();

        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The cast means this fragment can only be attached to a CreateActivity; any other
            // host throws ClassCastException.
            activity = (CreateActivity) context;
        }
    }

    /**
     * Shows a fixed list of six frames. The first one loaded is the default selection, and a tap
     * changes the selection and rebinds every item so that only one shows as selected.
     */
    private class DeviceFrameAdapter extends RecyclerView.Adapter<DeviceHolder> implements View.OnClickListener {

        private Context context;

        /**
         * Drawables are loaded once in the constructor and reused on every bind.
         */
        private Map<DeviceFrame, Drawable> drawables = new HashMap<DeviceFrame, Drawable>();
        private List<DeviceFrame> frames = new ArrayList<DeviceFrame>();
        private DeviceFrame selected;

        public DeviceFrameAdapter(Context context) {
            this.context = context;
            // Ids are simply positions, which stays valid because the frame list never changes
            // after construction.
            setHasStableIds(true);
            loadRes(DeviceFrame.NEXUS5, R.drawable.device_nexus);
            loadRes(DeviceFrame.HTC_ONE, R.drawable.htc);
            loadRes(DeviceFrame.IPHONE4S, R.drawable.device_iphone4s);
            loadRes(DeviceFrame.IPHONE5, R.drawable.device_iphone5);
            loadRes(DeviceFrame.IPHONE6, R.drawable.device_iphone6);
            loadRes(DeviceFrame.IPAD, R.drawable.device_ipad);
        }

        /**
         * The order of calls sets the grid order; the first call also makes that frame the default
         * selection, here NEXUS5.
         */
        private void loadRes(DeviceFrame frame, int resId) {
            if (selected == null) {
                // First call, set the current.
                selected = frame;
            }
            frames.add(frame);
            drawables.put(frame, android.support.v4.content.ContextCompat.getDrawable(context, resId));
        }

        @Override
        public int getItemCount() {
            return frames.size();
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        public DeviceFrame getSelectedFrame() {
            return selected;
        }

        @Override
        public void onBindViewHolder(DeviceHolder holder, int position) {
            DeviceFrame frame = frames.get(position);
            // The selection is compared by reference, which matches because the same constants are
            // stored in both the list and selected.
            holder.update(frame, drawables.get(frame), selected == frame);
        }

        @Override
        public void onClick(final View v) {
            // The tag is the frame stored by DeviceHolder.update, so a tap selects whatever frame
            // that view was last bound to.
            selected = (DeviceFrame) v.getTag();
            final View toBounce = v.findViewById(R.id.details_container);
            // Scales the tapped item's details from 25% back to full size over 600 ms with a
            // bounce.
            ValueAnimator animator = ValueAnimator.ofFloat(0.25f, 1f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float scale = (float) animation.getAnimatedValue();
                    toBounce.setScaleY(scale);
                    toBounce.setScaleX(scale);
                }
            });
            animator.setDuration(600);
            animator.setInterpolator(new BounceInterpolator());
            animator.start();
            // Rebinding everything clears the selected state on the previously chosen item.
            notifyDataSetChanged();
        }

        @Override
        public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater
                    .from(context)
                    .inflate(R.layout.listitem_device_frame, parent, false);
            // The adapter itself handles clicks for every item view.
            inflate.setOnClickListener(this);
            return new DeviceHolder(inflate);
        }
    }

    private class DeviceHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView deviceName;
        private TextView deviceSize;

        public DeviceHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            deviceName = (TextView) itemView.findViewById(R.id.device_name);
            deviceSize = (TextView) itemView.findViewById(R.id.device_size);
        }

        public void bounce() {

        }

        /**
         * The tag set here is what onClick reads back. The size label joins width and height with
         * an x; for example, 1080 and 1920 give "1080x1920".
         */
        public void update(DeviceFrame deviceFrame, Drawable drawable, boolean selected) {
            itemView.setSelected(selected);
            itemView.setTag(deviceFrame);
            imageView.setImageDrawable(drawable);
            deviceName.setText(deviceFrame.getFriendlyNameResId());
            deviceSize.setText(deviceFrame.getWidth() +"x"+deviceFrame.getHeight());
        }

    }

    // View Collection
    private TextView nameEdit;
    private RecyclerView recyclerView;
    private DeviceFrameAdapter adapter;
    private View createInputsContainer;
    private View trayVisibleItems;
    private View orientationView;
    private RotateableImageView trayButton;
    private View trayHiddenItems;

    private TextView currOrientationText;
    private TextView nextOrientationText;

    /**
     * Slide distance in pixels for the tray animation, read from a dimension resource in onCreate.
     */
    private float inputViewHeight;

    // State types
    private boolean showingTray;
    private Orientation orientation = Orientation.PORTRAIT;

    // Orientation animation
    private ValueAnimator current;

    /**
     * Does nothing if the tray is already in the requested state. Opening animates a fraction from
     * 0 to 1 and closing from 1 to 0. With inputViewHeight 100, at a fraction of 0.5 the inputs
     * sit at -50, the visible items at -50 and the button is turned 90 degrees. When fully open
     * the inputs are at 0, the visible items at -100 and the button at 180.
     */
    private void activateTray(boolean activate, final boolean swapHappened) {
        if (activate != showingTray) {
            showingTray = !showingTray;
            // Cancelling fires the old animator's cancel and end callbacks, which reset the labels
            // before the new animation begins.
            if (current != null) {
                current.cancel();
            }

            //If we come after orientation change - immediately change texts displayed.
            if(swapHappened){
                // Flips the orientation; this call and the restore in onCreate are the only places
                // it changes.
                orientation = getNextOrientation();
                setOrientationTextValues(orientation, orientation);
            }

            // Animate the current slide with offset.
            current = ValueAnimator.ofFloat(activate ? 0f:1f, !activate ? 0f:1f);
            current.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (float) animation.getAnimatedValue();
                    float dy = inputViewHeight * fraction;
                    createInputsContainer.setTranslationY(-inputViewHeight + dy);
                    trayVisibleItems.setTranslationY(-dy);
                    trayButton.setImageRotation(fraction * 180);

                    if(swapHappened){
                        // Only when swapping, slides the current-orientation label down along with
                        // the tray so the new value moves into place.
                        currOrientationText.setTranslationY(dy);
                    }
                }
            });
            current.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    // Both cancel and end restore the labels to current and next, so an
                    // interrupted slide still leaves them correct.
                    setOrientationTextValues(orientation, getNextOrientation());
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setOrientationTextValues(orientation, getNextOrientation());
                }
            });
            current.setDuration(200);
            current.start();
        }
    }

    /**
     * Only two values exist, so the next orientation is always the opposite one.
     */
    private Orientation getNextOrientation() {
        return orientation == Orientation.PORTRAIT ?Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * Any orientation other than LANDSCAPE is shown with the portrait string.
     */
    private void setOrientationTextValues(Orientation currentOrientation, Orientation nextOrientation) {

        int curr = currentOrientation == Orientation.LANDSCAPE ?R.string.select_orientation_landscape
                : R.string.select_orientation_portrait;
        currOrientationText.setText(curr);
        int text = nextOrientation == Orientation.LANDSCAPE ?R.string.select_orientation_landscape
                : R.string.select_orientation_portrait;
        nextOrientationText.setText(text);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    public Orientation getOrientation() {
        return orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key reads as false, so a fresh start stays in portrait.
        if (savedInstanceState != null && savedInstanceState.getBoolean("orientation-landscape")) {
            orientation = Orientation.LANDSCAPE;
        }
        setContentView(R.layout.activity_create);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        adapter = new DeviceFrameAdapter(this);
        recyclerView = (RecyclerView) findViewById(R.id.frame_grid);
        inputViewHeight = getResources().getDimension(R.dimen.create_activity_input_height);
        int columns = getResources().getInteger(R.integer.device_grid_columns);
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        nameEdit = (TextView) findViewById(R.id.project_name_input);
        nameEdit.addTextChangedListener(this);
        nameEdit.setOnFocusChangeListener(this);

        currOrientationText = (TextView) findViewById(R.id.curr_orientation_text);
        nextOrientationText = (TextView) findViewById(R.id.next_orientation_text);

        int curr = orientation == Orientation.LANDSCAPE ?R.string.select_orientation_landscape
                : R.string.select_orientation_portrait;
        currOrientationText.setText(curr);

        createInputsContainer = findViewById(R.id.create_inputs);
        trayVisibleItems = findViewById(R.id.visibile_items);
        findViewById(R.id.input_text_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.requestFocus();
            }
        });
        orientationView = findViewById(R.id.orientation_input);
        orientationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the orientation field opens or closes the tray without changing the
                // orientation.
                activateTray(!showingTray, false);
            }
        });
        trayButton = (RotateableImageView) findViewById(R.id.orientation_button);
        trayHiddenItems = findViewById(R.id.hidden_items);
        trayHiddenItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the hidden option picks the other orientation: it closes the tray and
                // swaps the orientation.
                activateTray(false, true);
            }
        });

        // Matches the orientation field, so the labels read current and next before any tray
        // use.
        setOrientationTextValues(orientation, getNextOrientation());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the orientation is written here, as a boolean that onCreate reads back.
        outState.putBoolean("orientation-landscape", orientation == Orientation.LANDSCAPE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create, menu);
        // With an empty or blank name the accept action is hidden and disabled. onTextChanged
        // rebuilds the menu, so it shows up again after the first non-space character.
        if (nameEdit.getText().toString().trim().length() == 0) {
            menu.findItem(R.id.action_accept).setVisible(false);
            menu.findItem(R.id.action_accept).setEnabled(false);
        }
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Shows the keyboard when the name field gains focus and hides it when focus leaves.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!hasFocus) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } else {
            imm.showSoftInput(v, 0);
        }
    }

    /**
     * The progress dialog is dismissed by the tag used in onOptionsItemSelected. A clash shows an
     * alert and keeps the activity open so the user can change the name.
     */
    public void onNameCheckResult(Project same, String name, DeviceFrame frame) {
        dismissDialog(getSupportFragmentManager(), "name-check-progress");
        if (same != null) {
            // another project exists with same name.
            DialogFragmentAlert alert = new DialogFragmentAlert();
            alert.setTitle(R.string.dialog_project_name_exists_title);
            alert.setMessage(R.string.dialog_project_name_exists_msg);
            alert.show(getSupportFragmentManager(), "dialog-exists");
        } else {

            // log the chosen device
            FlurryAgent.logEvent("Project created for " + frame.frameName());

            ProjectDao dao = getProjectDao();
            // The project takes the orientation current when the result arrives and the frame
            // captured when accept was tapped.
            Project project = dao.createAndInsertNewProject(name, frame, orientation);
            AppPreferences.setShowCreateHints(this, project, true);
            dao.notifyChanges();
            // Fire the async call.
            triggerSync(new CreateProjectCall(this, project));

            // Return the new project's uid to the caller.
            Intent result = new Intent();
            // The caller reads the new project's uuid under the key "project-uid".
            result.putExtra("project-uid", project.uuid);
            setResult(RESULT_OK, result);

            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.action_accept) {
            // Trimmed the same way as in onCreateOptionsMenu, which shows this item only when the
            // text is not blank.
            String projectName = nameEdit.getText().toString().trim();
            DeviceFrame frame = adapter.getSelectedFrame();

            // We check for the name to be a unique one or else bail out with a prompt.
            DialogFragmentProgress dialog = new DialogFragmentProgress();
            dialog.setMessage(R.string.dialog_project_check_name_message);
            dialog.show(getSupportFragmentManager(), "name-check-progress");

            // Each tap on accept uses a new checker fragment; returning true marks the item as
            // handled.
            RetainedCheckForNameFragment checker = new RetainedCheckForNameFragment();
            checker.doCheck(getSupportFragmentManager(), projectName, frame);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation finishes without calling setResult, so the caller gets the default
        // cancelled result.
        finish();
        return true;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Rebuilds the menu on every edit so onCreateOptionsMenu can show or hide the accept item.
        invalidateOptionsMenu();
    }

}
