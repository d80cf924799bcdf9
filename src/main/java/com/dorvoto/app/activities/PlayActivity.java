/*
 * Plays a project's pages in a PlayViewStack, follows hotspot taps between pages and preloads the
 * images of pages reachable from the current one. onCreate resolves the project from the intent
 * through IntentProject and may lock orientation. When a refresh is needed, a retained
 * RefreshFragment fetches the project and its response calls init; otherwise init runs at once on
 * the local copy. init indexes every page by uuid and server id, which find uses to resolve
 * hotspot targets, then calls show, which preloads linked images before the first page appears.
 * ProgressIncrementor blends a refresh share and an image share into one bar and pads it with fake
 * ticks from its own thread.
 */
package com.dorvoto.app.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.dorvoto.R;
import com.dorvoto.api.ApiListener;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.CachedProps;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.toolbox.AppPreferences;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.ImageUrlUtil;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.toolbox.StringUtil;
import com.dorvoto.toolbox.ViewFader;
import com.dorvoto.ui.widgets.PlayViewStack;
import com.dorvoto.ui.widgets.PlayViewStack.StackProps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayActivity extends BaseActivity implements PlayViewStack.OnHotspotClickListener
{
    /**
     * Page index by uuid, filled in init; find tries it first when resolving a hotspot's
     * destination.
     */
    private Map<String, Content>     allPagesUuid    = new HashMap<String, Content>();
    /**
     * Fallback index by server id, used when a hotspot's destination uuid matches no page.
     */
    private Map<Long, Content>       allPagesId      = new HashMap<Long, Content>();
    /**
     * Per-page hotspot lists sorted by y, keyed by page uuid and built lazily by
     * getSortedHotspots; entries are never removed, so each page's list is built once per activity
     * instance.
     */
    private Map<String, List<HotSpot>> hotspotCache  = new HashMap<String, List<HotSpot>>();
    private PlayViewStack            playViewStack;
    private PlayViewStack.StackProps currentProps;
    private Project                  project;
    private View                     loading;
    private View                     failed;
    private ProgressIncrementor      progress;
    private DeviceFrame              frame;
    private HotspotComparator        comparator;
    private View                     helpOverlay;
    private View                     menuOverlay;
    private ViewFader                menuFader;
    /**
     * False until the first preload completes; while false, show does not push pages, leaving
     * onPreloadFinish to push the first page once its images have reported back.
     */
    private boolean                  hasPreloadedFirstImages;
    private IntentProject            intentProj;

    /**
     * Makes the app show the sharing tab.
     * Used when the project was opened from a shared deep link.
     */
    private void activateSharedTabIfRequired(IntentProject intentProj)
    {
        if (intentProj.isFromDeepLink && intentProj.type == 1) AppPreferences.activateShareTab(this);
    }

    /**
     * Acts only when the user enabled immersive playback and the device runs KitKat or later. The
     * flags are OR-ed onto the current ones, so flags already set on the decor view stay;
     * onWindowFocusChanged calls this again each time focus returns.
     */
    private void enableImmersiveMode()
    {
        final boolean on = AppPreferences.immersivePlayback(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (on)
        {
            View dv = getWindow().getDecorView();
            dv.setSystemUiVisibility(dv.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Matches destImgUuid first and destImgFk against server ids second; returns null when neither
     * matches, and callers then do nothing for that hotspot.
     */
    private Content find(HotSpot spot)
    {
        Content child = allPagesUuid.get(spot.destImgUuid);
        if (child == null)
        {
            child = allPagesId.get(spot.destImgFk);
        }
        return child;
    }

    private String getContentUri(Content c)
    {
        String uri = ImageUrlUtil.getImageUrl(this, c);
        return uri;
    }

    /**
     * Returns the page's hotspots in ascending y order, top of the page first, so preloading walks
     * linked pages in on-screen order. The list handed out is the cached one shared by later
     * calls.
     */
    private List<HotSpot> getSortedHotspots(Content c)
    {
        List<HotSpot> sorted = hotspotCache.get(c.uuid);
        if (sorted == null)
        {
            sorted = new ArrayList<HotSpot>();
            for (HotSpot spot : c.hotspots)
            {
                sorted.add(spot);
            }
            Collections.sort(sorted, comparator);
            hotspotCache.put(c.uuid, sorted);
        }
        return sorted;
    }

    /**
     * Runs once a project is available, either from onCreate or from RefreshFragment after a
     * network refresh; it first marks the refresh share of the bar complete. An unplayable project
     * switches to the failure view. Otherwise, unless the orientation must change, it indexes all
     * pages and shows the first one, and lastWasNotFound adds a dialog saying the shared project
     * is no longer available.
     */
    private void init(Project project, boolean lastWasNotFound)
    {
        progress.onRefreshUpdate(100);
        if (!isPlayableProject(project))
        {
            progress.stopAutoTicking();
            failed.setVisibility(View.VISIBLE);
            loading.setVisibility(View.INVISIBLE);
            playViewStack.setVisibility(View.INVISIBLE);
        }
        else
        {
            CachedProps props = project.getProps();
            boolean hints = props.showHotspotHints();

            Orientation orientation = props.getOrientation();

            this.frame = props.getDeviceFrame();

            // When the project forces an orientation the activity is not locked to, the rest of
            // setup is skipped here.
            boolean restartForOrientation = setProjectOrientation(props);
            if (!restartForOrientation)
            {
                playViewStack.setShowHotspotHints(hints);
                playViewStack.setDeviceFrame(frame);
                this.project = project;

                // The first page is whichever entry project.images yields first, so the start page
                // follows that collection's iteration order.
                Content first = null;
                for (Content c : project.images)
                {
                    if (first == null)
                    {
                        first = c;
                    }
                    // Both maps are filled for every page before anything is shown, because
                    // preloading from the first page can follow hotspots into any page.
                    allPagesUuid.put(c.uuid, c);
                    allPagesId.put(c.getServerId(), c);
                }
                StackProps sp = new StackProps();
                String uri = getContentUri(first);
                sp.setContent(first, uri);
                sp.setHotspots(getSortedHotspots(first));
                show(sp);

                if (lastWasNotFound)
                {
                    android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
                    adb.setMessage(R.string.player_shared_no_longer_msg);
                    adb.setTitle(R.string.player_shared_no_longer_title);
                    adb.setPositiveButton(R.string.dialog_button_ok, null);
                    adb.show();
                }
            }
        }
    }

    private boolean isPlayableProject(Project project)
    {
        // Both the stored count and the loaded collection must be non-empty; a project with a
        // positive numImages but no local pages is rejected here, which IntentProject marks for
        // refresh.
        boolean ok = project != null && project.numImages > 0 && project.images != null && project.images.size() > 0;
        return ok;
    }

    /**
     * Called by PreloadListener once every queued image has reported back, or directly when
     * nothing was queued. Only the first call pushes the page and may show the help overlay,
     * because show held back showNext until then. Every call fills the image share of the bar and
     * hides the loading and failure views.
     */
    private void onPreloadFinish(StackProps props)
    {
        if (!hasPreloadedFirstImages)
        {
            playViewStack.showNext(props);
            // Help appears only after the first finished preload and only when AppPreferences
            // returns true for this project.
            boolean show = AppPreferences.showPlayerHelpAndFlag(this, project, intentProj.type == 0);
            if (show)
            {
                helpOverlay.setVisibility(View.VISIBLE);
            }
        }
        hasPreloadedFirstImages = true;
        progress.onImageUpdate(100);
        loading.setVisibility(View.INVISIBLE);
        failed.setVisibility(View.INVISIBLE);
        playViewStack.setVisibility(View.VISIBLE);
    }

    /**
     * Forwards the share of queued images already reported, from 0 to 100, to the image part of
     * the bar.
     */
    private void onPreloadProgress(int max)
    {
        progress.onImageUpdate(max);
    }

    /**
     * Preload the images of the pages reachable from the given page, finishing at once if there is nothing to load
     *
     * @param props
     *            page to show.
     */
    private void preloadImages(final StackProps props, final int maxPages, final int quickCachePages)
    {
        // Insertion-ordered, so the priority pick below follows discovery order: the URL now on
        // the stack first, then pages in depth-first hotspot order.
        Set<String> filter = new LinkedHashSet<String>();
        Set<String> seen = new HashSet<String>();
        String donePic = playViewStack.getLastContentUrl();
        if (donePic != null) filter.add(donePic);
        preloadImagesAux(props.getContent(), maxPages, seen, filter);
        final List<String> regular = new ArrayList<String>();
        final List<String> priority = new ArrayList<String>();

        // Local file URLs are kept out of the regular queue, though they can still enter through
        // the priority pick below.
        for (String key : filter)
        {
            if (!key.startsWith("file")) regular.add(key);
        }
        int quick = 0;
        // The first quickCachePages URLs in discovery order become priority. Example: filter [A,
        // B, file:C, D, E, F] with 4 gives priority [A, B, file:C, D]; regular starts as [A, B, D,
        // E, F] and becomes [E, F] after removeAll, so the listener expects 6 callbacks.
        for (String key : filter)
        {
            if (quick < quickCachePages)
            {
                quick++;
                priority.add(key);
            }
        }
        if (priority.size() + regular.size() > 0)
        {
            regular.removeAll(priority);
            // One listener counts callbacks for both queues, and both success and failure count,
            // so an image that fails to cache does not hold up onPreloadFinish.
            ImageService.CacheListener listener = new PreloadListener(priority.size() + regular.size(), props);
            for (String key : regular)
            {
                ImageService.cacheImage(this, key, listener, false);
            }
            for (String key : priority)
            {
                ImageService.cacheImage(this, key, listener, true);
            }
        }
        else
        {
            onPreloadFinish(props);
        }
    }

    /**
     * Depth-first walk over hotspot links. seen holds page uuids, so each page is visited once and
     * loops between pages end. A page's hotspots are followed only while filter holds at most
     * maxPages URLs. The check runs per page, so pages reached from a loop already in progress
     * still add their own URL. Example: with maxPages 12, a page reached when filter has 12 URLs
     * makes it 13 and its hotspots are not followed.
     */
    private void preloadImagesAux(Content current, int maxPages, Set<String> seen, Set<String> filter)
    {
        if (!seen.contains(current.uuid))
        {
            seen.add(current.uuid);
            String donePic = getContentUri(current);
            if (donePic != null) filter.add(donePic);
            if (filter.size() <= maxPages)
            {
                for (HotSpot spot : getSortedHotspots(current))
                {
                    Content next = find(spot);
                    if (next != null)
                    {
                        preloadImagesAux(next, maxPages, seen, filter);
                    }
                }
            }
        }
    }

    /**
     * Determine if the orientation is locked to a particular setting
     *
     * @param orientation
     *            a required {@link Orientation} setting
     * @return true if orientation had to be changed, false if it doesn't matter or was ok
     */
    private boolean requiresOrientationChange(Orientation orientation)
    {
        // Reports a change only when the activity is locked to landscape or portrait and
        // orientation differs from that lock; an unspecified or any other requested value gives
        // false. Example: locked to landscape with PORTRAIT gives true, and locked to portrait
        // with PORTRAIT gives false.
        boolean change = true;
        final int request = getRequestedOrientation();
        if (request == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        {
            if (orientation == Orientation.LANDSCAPE) change = false;
        }
        else if (request == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            if (orientation == Orientation.PORTRAIT) change = false;
        }
        else change = false;
        return change;
    }

    /**
     * Enforce the required orientation requested by the user via the project cache value
     *
     * @param props
     *            project properties
     * @return true if the activity needs to be recreated, false to continue
     */
    private boolean setProjectOrientation(CachedProps props)
    {
        boolean restartForOrientation;
        boolean useForce = useFixedOrientation(props);
        if (useForce)
        {
            Orientation orientation = props.getOrientation();
            // The check runs before setRequestedOrientation, so it compares against the lock in
            // place before this call.
            restartForOrientation = requiresOrientationChange(orientation);
            if (orientation == Orientation.LANDSCAPE)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else
        {
            // Frames that do not fix orientation release any earlier lock and never ask for a
            // restart.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            restartForOrientation = false;
        }
        return restartForOrientation;
    }

    /**
     * Records the page as current and pushes it at once if the first preload already finished. It
     * then preloads pages linked from it, following hotspots until more than 12 URLs are
     * collected, with 4 queued as priority.
     */
    private void show(StackProps props)
    {
        this.currentProps = props;
        if (hasPreloadedFirstImages) playViewStack.showNext(props);
        preloadImages(props, 12, 4);
    }

    /**
     * Determine application behavior based on the currently set device frame. Device frames fix portrait/landscape, but desktop/webframe do not,
     * thus it is safe to follow any.
     *
     * @param props
     *            {@link CachedProps} screen cached properties
     * @return true if the orientation is fixed by the frame, false if it is not and the orientation is managed by the device
     */
    private boolean useFixedOrientation(CachedProps props)
    {
        final DeviceFrame frame = props.getDeviceFrame();
        return frame != DeviceFrame.WEBFRAME && frame != DeviceFrame.DESKTOP;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // A touch with exactly three pointers closes the player and is consumed; every other touch
        // goes through normal dispatch.
        boolean stop = false;
        if (event.getPointerCount() == 3)
        {
            finish();
            stop = true;
        }
        else
        {
            stop = super.dispatchTouchEvent(event);
        }
        return stop;
    }

    /**
     * Also reached from onTimer. A hotspot of type 1, or one whose action is "timer", opens its
     * destination page and is recorded as that page's trigger. Type 4 steps back, 6 scrolls the
     * current page to the anchor, 5 opens externalUrl and 7 opens the src parsed from it. Unknown
     * types and unresolved destinations do nothing.
     */
    @Override
    public void onClick(Content content, HotSpot spot)
    {
        if (spot.type == 1 || "timer".equals(spot.action))
        {
            Content child = find(spot);
            if (child != null)
            {
                StackProps props = new StackProps();
                String uri = getContentUri(child);
                props.setContent(child, uri);
                props.setHotspots(getSortedHotspots(child));

                props.setTrigger(spot);

                show(props);
            }
        }
        else if (spot.type == 4)
        {
            playViewStack.showPreviousScreen();
        }
        else if (spot.type == 6)
        {
            playViewStack.setCurrentContentScrollPos(spot.anchorYPos, spot.smoothScroll);
        }
        else if (spot.type == 5 && spot.externalUrl != null)
        {
            String url = spot.externalUrl;
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try
            {
                // When no installed app can handle the URL, the tap is ignored.
                startActivity(webIntent);
            }
            catch (ActivityNotFoundException e)
            {
            }
        }
        else if (spot.type == 7 && spot.externalUrl != null)
        {
            // externalUrl holds iframe markup for this type; when no src can be parsed from it,
            // nothing is opened.
            String url = StringUtil.parseIFrameSrc(spot.externalUrl);
            if (url != null)
            {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try
                {
                    startActivity(webIntent);
                }
                catch (ActivityNotFoundException e)
                {
                }
            }
        }
    }

    /**
     * Resolves the project from the intent first. If its frame forces an orientation the activity
     * is not locked to, setContentView and all wiring are skipped, so every view field and
     * progress stay null. Otherwise views and listeners are wired, then either a RefreshFragment
     * fetches fresh data or init runs on the local project.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ProjectDao dao = getProjectDao();
        intentProj = new IntentProject(dao, getIntent());
        project = intentProj.project;
        boolean handledOrientation;
        if (project == null)
        {
            handledOrientation = false;
        }
        else
        {
            handledOrientation = setProjectOrientation(project.getProps());
        }
        if (!handledOrientation)
        {
            setContentView(R.layout.activity_play);
            comparator = new HotspotComparator();
            loading = findViewById(R.id.view_loading);
            failed = findViewById(R.id.failed_view);
            playViewStack = (PlayViewStack) findViewById(R.id.view_flipper);
            playViewStack.setOnHotspotClickListener(this);
            playViewStack.setLongClickable(true);
            playViewStack.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    menuFader.showWithFade(true);
                    return true;
                }
            });

            helpOverlay = findViewById(R.id.help_overlay);
            menuOverlay = findViewById(R.id.menu_overlay);
            menuFader = new ViewFader(menuOverlay, View.INVISIBLE, View.INVISIBLE);
            ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);

            // When a refresh will run, 15 points of the bar go to it and 85 to images; without a
            // refresh, images own the whole bar.
            int autoProgress = intentProj.requiresRefresh ? 15 : 0;
            progress = new ProgressIncrementor(autoProgress, pb);
            // Starts the fake-tick thread; it ends by itself near 90% or after stopAutoTicking.
            progress.start();

            findViewById(R.id.help_dismiss_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    helpOverlay.setVisibility(View.INVISIBLE);
                }
            });

            findViewById(R.id.player_exit).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });

            // Goes back to the bottom stack entry and runs show on it again, which pushes it and
            // preloads from there.
            findViewById(R.id.player_home).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    menuOverlay.setVisibility(View.INVISIBLE);
                    StackProps first = playViewStack.getStack(0);
                    if (first != null) show(first);
                }
            });

            findViewById(R.id.close_menu_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    menuFader.showWithFade(false);
                }
            });

            activateSharedTabIfRequired(intentProj);

            if (intentProj.requiresRefresh)
            {
                RefreshFragment.refresh(this, intentProj);
            }
            else
            {
                // The null branch still calls init so that the failure view appears, since
                // isPlayableProject rejects null.
                if (project != null)
                {
                    init(project, false);
                }
                else
                {
                    init(null, false);
                }
            }
            enableImmersiveMode();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // playViewStack is null when onCreate stopped for an orientation change.
        if (playViewStack != null) playViewStack.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean called = false;
        // With history on the stack, back is only tracked here, so a long press can reach
        // onKeyLongPress and a short press is handled in onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_BACK && playViewStack.hasHistory())
        {
            // *** We need to track it to consume it later ***
            event.startTracking();
            called = true;
        }
        else
        {
            called = super.onKeyDown(keyCode, event);
        }
        return called;
    }

    /**
     * A long back press leaves the player whatever the history.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        boolean called = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            called = true;
        }
        else
        {
            called = super.onKeyLongPress(keyCode, event);
        }
        return called;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean consume = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (menuOverlay.getVisibility() == View.VISIBLE)
            {
                consume = true;
                menuFader.showWithFade(false);
            }
            else
            {
                boolean atStackEnd = !playViewStack.showPreviousScreen();
                consume = !atStackEnd;
            }
        }
        if (!consume)
        {
            consume = super.onKeyUp(keyCode, event);
        }
        return consume;
    }

    @Override
    public void onOverlayClick(Content content)
    {
        // An overlay click steps back one screen, the same as a type 4 hotspot.
        playViewStack.showPreviousScreen();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // progress is null when onCreate skipped setup for an orientation change.
        if (progress != null) progress.stopAutoTicking();
    }

    @Override
    public void onTimer(Content content, HotSpot hs)
    {
        // Timer hotspots take the same path as taps; the "timer" action check in onClick lets them
        // open their destination.
        onClick(content, hs);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            enableImmersiveMode();
        }
    }

    /**
     * Works out which project to play from the launching intent and loads any local copy. The uuid
     * comes from the "project-uid" extra, and the key from a deep link's "key" query parameter or
     * the "project_vanity_id" extra; whichever is missing is filled from the loaded project. type
     * comes from the "project_type" extra, then the project's category, then 1 for deep links and
     * 2 otherwise, and decides whether a refresh is needed.
     */
    private static class IntentProject
    {
        private String  uuid;
        private String  key;
        private boolean isFromDeepLink;
        private Project project;
        private boolean requiresRefresh;
        private int     type = -1;

        public IntentProject(ProjectDao dao, Intent intent)
        {
            Uri data = intent.getData();
            String deepLink = data == null ? null : data.getQueryParameter("key");
            uuid = intent.getStringExtra("project-uid");
            isFromDeepLink = deepLink != null;
            key = deepLink;
            if (key == null)
            {
                key = intent.getStringExtra("project_vanity_id");
            }
            // A uuid lookup takes precedence over the key when both are present.
            if (uuid != null)
            {
                project = dao.queryForId(uuid);
            }
            else if (key != null)
            {
                project = dao.queryForVanityHash(key);
            }
            if (project != null && uuid == null)
            {
                uuid = project.uuid;
            }
            // Recovers the key as the first capture group of the pattern applied to vanityUrl. A
            // null vanityUrl or a failed match throws, and the catch leaves key null, which makes
            // RefreshFragment skip the network call.
            if (project != null && key == null)
            {
                try
                {
                    Pattern p = Pattern.compile(".*prototype\\.example/([a-j0-9]+)");
                    Matcher m = p.matcher(project.vanityUrl);
                    m.find();
                    key = m.group(1);
                }
                catch (Exception e)
                {
                    // key stays unset
                }
            }
            type = intent.getIntExtra("project_type", -1);
            if (type == -1)
            {
                if (project != null)
                {
                    type = project.projectCategory;
                }
                else if (isFromDeepLink)
                {
                    type = 1;
                }
                else
                {
                    type = 2;
                }
            }
            // Only type 0 can skip the refresh.
            requiresRefresh = type != 0;

            // also refresh when the project has pages but none are stored locally
            if (!requiresRefresh && project != null)
            {
                Collection<Content> content = project.images;
                requiresRefresh = project.numImages > 0 && (content == null || content.size() == 0);
            }
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("====== REFRESH== : " + requiresRefresh + "\n");
            sb.append("Proj: " + project + "\n");
            sb.append("Deep: " + isFromDeepLink + "\n");
            sb.append("UUID: " + uuid + "\n");
            sb.append("KEY : " + key + "\n");
            sb.append("TYPR: " + type + "\n");
            sb.append(project != null ? "VNTY: " + project.vanityUrl + "\n" : "");
            return sb.toString();
        }
    }

    /**
     * Drives the loading bar from two real sources, refresh and images, each weighted by its
     * share, and pads it with fake ticks from its own thread while waiting. The bar only moves
     * forward; a real update resets the tick backoff and wakes the waiting thread early.
     */
    private static class ProgressIncrementor extends Thread
    {
        private ProgressBar bar;
        private int         fakeTickCycle;
        private int         percentImages;
        private int         percentRefresh;
        private int         imagesComplete;
        private int         refreshComplete;
        private boolean     abort = false;

        public ProgressIncrementor(int percentRefresh, ProgressBar bar)
        {
            this.percentRefresh = percentRefresh;
            // The shares add up to 100: a refresh share of 15 leaves 85 for images.
            this.percentImages = 100 - percentRefresh;
            this.bar = bar;
        }

        public void onImageUpdate(int complete)
        {
            this.imagesComplete = complete;
            update();
        }

        public void onRefreshUpdate(int complete)
        {
            this.refreshComplete = complete;
            update();
        }

        /**
         * Ticks while the bar is below 90. Each round waits 200 + 150 × cycle ms, from 200 ms up
         * to 1250 ms at cycle 7, then posts a small rise to the main thread. Each fake tick raises
         * the cycle, so after eight in a row with no real update no more are posted until update
         * resets it.
         */
        @Override
        public void run()
        {
            Handler handler = new Handler(Looper.getMainLooper());
            while (!abort && bar.getProgress() < 90)
            {
                if (fakeTickCycle < 8)
                {
                    try
                    {
                        synchronized (this)
                        {
                            // A real update calls notify and cuts this wait short.
                            this.wait(200 + 150 * fakeTickCycle);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    // (int)(Math.random() * 2.0) is 0 or 1, so each fake step adds 1 or 2 points;
                    // a step that would pass 90 ends the thread instead.
                    final int fakedUpdate = 1 + bar.getProgress() + (int) (Math.random() * 2.0);
                    if (fakedUpdate > 90) break;
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            setPercent(fakedUpdate, true);
                        }
                    });
                }
            }
        }

        /**
         * Synchronized so that notify holds the monitor the worker waits on. Values not above the
         * current progress are ignored, so neither fake nor real updates pull the bar back.
         */
        public synchronized void setPercent(int percent, boolean fake)
        {
            if (percent > bar.getProgress()) bar.setProgress(percent);
            if (fake)
            {
                fakeTickCycle++;
            }
            else
            {
                fakeTickCycle = 0;
                this.notify();
            }
        }

        /**
         * Stops the fake progress ticks.
         */
        public void stopAutoTicking()
        {
            abort = true;
        }

        /**
         * Example: a refresh share of 15 with refreshComplete 100 gives 15, and an image share of
         * 85 at imagesComplete 50 gives 42.5; the sum 57.5 is truncated to 57.
         */
        public void update()
        {
            float totalRefresh = percentRefresh / 100f * refreshComplete;
            float totalImages = percentImages / 100f * imagesComplete;
            float total = totalRefresh + totalImages;
            setPercent((int) total, false);
        }
    }

    /**
     * Counts one callback per queued image, cached or not, reports the finished fraction as a
     * percentage and calls onPreloadFinish when the count reaches zero. Example: with total 6,
     * three callbacks report 50.
     */
    private class PreloadListener implements ImageService.CacheListener
    {
        private int        count;
        private int        total;
        private StackProps props;

        public PreloadListener(int count, StackProps props)
        {
            this.count = count;
            this.total = count;
            this.props = props;
        }

        private void decrement()
        {
            count--;
            // total is at least 1 here, because preloadImages creates a listener only when
            // something is queued.
            int incrementalProgress = (int) ((float) 100 * (total - count) / total);
            onPreloadProgress(incrementalProgress);
            if (count == 0) onPreloadFinish(props);
        }

        @Override
        public void onCached()
        {
            decrement();
        }

        @Override
        public void onNotCached()
        {
            decrement();
        }
    }

    /**
     * Headless fragment that keeps a project refresh alive across activity recreation. It is
     * retained, found again by TAG, and has its activity field rebound to the current
     * PlayActivity, so results reach the live instance.
     */
    public static class RefreshFragment extends Fragment
    {
        private static final String TAG = "RefreshFragment";
        private PlayActivity        activity;
        private Project             refreshed;
        private boolean             hasRun;
        private boolean             lastWasNotFound = false;

        /**
         * A new fragment starts the request and is added. An existing one is rebound, then starts
         * the request if it never ran, or else re-delivers the stored result. While a request is
         * still in flight refreshed is null, so publishLastRefresh does nothing and the listener
         * later delivers to the rebound activity.
         */
        public static RefreshFragment refresh(PlayActivity activity, IntentProject project)
        {
            FragmentManager fm = activity.getSupportFragmentManager();
            RefreshFragment rf = (RefreshFragment) fm.findFragmentByTag(TAG);
            if (rf == null)
            {
                rf = new RefreshFragment();
                rf.activity = activity;
                rf.setRetainInstance(true);
                rf.runRefresh(activity, project);
                fm.beginTransaction().add(rf, TAG).commit();
            }
            else
            {
                rf.activity = activity;
                if (!rf.hasRun) rf.runRefresh(activity, project);
                else rf.publishLastRefresh();
            }
            return rf;
        }

        @Override
        public void onDetach()
        {
            super.onDetach();
            // Cleared so that a response arriving while no activity is attached is stored in
            // refreshed but not delivered.
            this.activity = null;
        }

        public void publishLastRefresh()
        {
            if (refreshed != null && activity != null)
                activity.init(refreshed, lastWasNotFound);
        }

        /**
         * Without a key there is nothing to fetch; refreshed is still null on this path, so init
         * shows the failure view.
         */
        public void runRefresh(PlayActivity activity, IntentProject project)
        {
            this.hasRun = true;
            lastWasNotFound = false;
            if (project.key != null)
            {
                RestApi.get(activity).getProjectDetail(project.key, new Listener(activity, project.project, project.type));
            }
            else if (activity != null)
            {
                activity.init(refreshed, false);
            }
        }

        /**
         * As an inner class it reads the fragment's activity field at callback time, not the
         * activity that started the request.
         */
        private class Listener extends ApiListener<Project, com.dorvoto.api.gson.Error>
        {
            private Project project;
            private int     type;

            public Listener(Context context, Project refresh, int type)
            {
                super(context);
                this.project = refresh;
                this.type = type;
            }

            @Override
            public void onErrorResponse(Throwable t, com.dorvoto.api.gson.Error err, int statusCode)
            {
                // Falls back to the locally loaded project, which may be null; a 404 status makes
                // init show the dialog about the project no longer being available.
                refreshed = project;
                if (activity != null) activity.init(refreshed, statusCode == 404);
            }

            @Override
            public void onResponse(Context context, DbHelper helper, Project p)
            {
                super.onResponse(context, helper, p);
                p.projectCategory = type;
                if (type != 2)
                {
                    ProjectDao dao = helper.getProjectDao();
                    dao.findItemDiffs(false, true, null, p).commitDifferencesBatch();
                    refreshed = dao.queryForSameId(p);
                }
                else
                {
                    refreshed = p;
                }
                if (activity != null) activity.init(refreshed, false);
            }
        }
    }

    private class HotspotComparator implements Comparator<HotSpot>
    {
        @Override
        public int compare(HotSpot lhs, HotSpot rhs)
        {
            // Orders hotspots by ascending y, top of the page first.
            return lhs.y - rhs.y;
        }
    }
}
