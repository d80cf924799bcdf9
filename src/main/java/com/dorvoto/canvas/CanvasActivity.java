/*
 * Runs a canvas editor screen: it loads a document, lets the user select elements and change them
 * through a tool menu and sub-tool panels, and imports pictures. On confirm it writes a PNG, a
 * copy of it and the serialized JSON, then returns their locations. onCreate builds the menu and a
 * retained fragment. That fragment's load either hands a document straight to onLoad or runs a
 * background LoaderTask that calls onLoad or onFail. onActivateTool opens a sub-tool or starts
 * another activity; the sub-tool listeners and onActivityResult write results into the activated
 * element and return to the menu. The static configuration must be set before onCreate, which
 * dereferences it.
 */
package com.dorvoto.canvas;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorvoto.canvas.elements.CanvasBorderElement;
import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.elements.CanvasPath;
import com.dorvoto.canvas.elements.CanvasRaster;
import com.dorvoto.canvas.elements.CanvasShape;
import com.dorvoto.canvas.elements.CanvasText;
import com.dorvoto.canvas.elements.ElementFactory;
import com.dorvoto.canvas.font.TtfFont;
import com.dorvoto.canvas.plexi.elements.PlexiElementFactory;
import com.dorvoto.canvas.util.Bounds;
import com.dorvoto.canvas.util.DocumentUtil;
import com.dorvoto.canvas.util.PathSegment;
import com.dorvoto.canvas.view.CanvasView;
import com.dorvoto.canvas.view.RelativeTouchInterceptor;
import com.dorvoto.canvas.view.SubToolAlign;
import com.dorvoto.canvas.view.SubToolColor;
import com.dorvoto.canvas.view.SubToolDraw;
import com.dorvoto.canvas.view.SubToolSlider;
import com.dorvoto.canvas.view.ToolListener;
import com.dorvoto.canvas.view.ToolMenu;
import com.dorvoto.canvas.view.ToolMenu.ToolFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

/**
 * Serves as the listener for clicks, canvas selection, preview touch interception, colour picker
 * requests, menu buttons and menu text binding, so all of these callbacks route back into this one
 * instance.
 */
public class CanvasActivity
        extends AppCompatActivity
        implements View.OnClickListener, CanvasView.CanvasListener, RelativeTouchInterceptor.OnTouchInterceptListener, SubToolColor.OnShowPickerListener, ToolMenu.OnToolButtonListener, ToolMenu.TextBinder {

    /**
     * Intent extra keys for the result set by a successful save: three of them hold Uris, and
     * IMPORTED_IMAGES holds the ArrayList of ImportedImage.
     */
    public static final String JSON_SAVE_LOCATION = "com.dorvoto.JSON_SAVE_LOCATION";
    public static final String IMAGE_SAVE_LOCATION = "com.dorvoto.IMAGE_SAVE_LOCATION";
    public static final String THUMB_SAVE_LOCATION = "com.dorvoto.THUMB_SAVE_LOCATION";
    public static final String IMPORTED_IMAGES = "com.dorvoto.IMAGES_IMPORTED";
    /**
     * Shared by every instance and by the nested tasks; onCreate and the loader use it without a
     * null check, while onStart and onStop check for null.
     */
    public static Configuration configuration;
    /**
     * Only index 0 is checked in launchGalleryPicker, while the whole array is passed when
     * requesting.
     */
    public String[] STORAGE_PERMISSION = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private ElementFactory factory;
    private FragmentManager fragMan;
    private CanvasView canvasView;
    private View navBar;
    private ToolMenu toolMenu;
    private String placeHolderText;
    private RelativeTouchInterceptor touchInterceptor;
    private RelativeLayout toolPane;
    private SubToolColor colorTool;
    private SubToolSlider sliderTool;
    private SubToolAlign alignTool;
    private SubToolDraw subToolDraw;
    /**
     * Every image imported this session, in import order, with duplicates kept; it is carried
     * across recreation by onSaveInstanceState and sent back with the save result.
     */
    private ArrayList<ImportedImage> imported = new ArrayList<>();
    /**
     * Survives configuration changes, so it owns the loaded document and any running load.
     */
    private RetainedFragment dataFragment;
    /**
     * Set only by onLoad; insertNewElement dereferences it, so elements can only be created after
     * a load has completed.
     */
    private CanvasDocument document;

    public static void setConfiguration(Configuration configuration) {
        CanvasActivity.configuration = configuration;
    }

    /**
     * Moves an element one step in its parent's order. When the direct parent is itself nested and
     * is a ghost group, the loop climbs so that the group, not the element inside it, is
     * reordered. Example: text inside ghost group G inside the document. Parent G has a parent and
     * is a ghost group, so element becomes G and parent becomes the document. The document has no
     * parent, so the loop stops and G moves. A false from moveOrder means the end was already
     * reached, and a toast names top or bottom.
     */
    private void changeZIndex(CanvasElement element, boolean up) {
        CanvasElement parent = element.getParent();
        //Ensure moving ooGroup.parent and not ooGroup.ghostGroup.parent
        if (parent.getParent() != null) {
            while (parent.getParent() != null && DocumentUtil.isGhostGroup(parent)) {
                element = parent;
                parent = parent.getParent();
            }
        }
        boolean success = parent.moveOrder(element, up);
        if (!success) {
            showToast(up ? R.string.toast_zindex_at_top : R.string.toast_zindex_at_bottom);
        }
    }

    /**
     * Clears the selection first when the removed element is the selected one, so the view is not
     * left holding a detached element; the parent then refreshes its children. The element must
     * have a parent.
     */
    private void deleteElement(CanvasElement element) {
        if (canvasView.getActivated() == element) {
            canvasView.setActivated(null);
        }
        CanvasElement parent = element.getParent();
        parent.removeChild(element);
        parent.invalidateChildren();
    }

    /**
     * Hides the tool menu along with every sub-tool; showSubTool calls it first so that at most
     * one panel ends up visible.
     */
    private void hideAllTools() {
        subToolDraw.setVisibility(View.INVISIBLE);
        colorTool.setVisibility(View.INVISIBLE);
        alignTool.setVisibility(View.INVISIBLE);
        sliderTool.setVisibility(View.INVISIBLE);
        toolMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * Removes the dialog found by tag unless the activity is finishing. commitAllowingStateLoss
     * lets the removal go through even when it runs after state has been saved, which can happen
     * when the save task completes.
     */
    private void hideDialog(String tag) {
        Fragment dialog = fragMan.findFragmentByTag(tag);
        if (!isFinishing()) {
            fragMan.beginTransaction().remove(dialog).commitAllowingStateLoss();
        }
    }

    /**
     * Gives each imported picture a fresh random id and lets the configuration choose a
     * destination Uri. It records the original-to-destination pair both in imported and in
     * MappedImageStore, then either creates a new raster or retargets the selected one. The
     * new-raster branch posts insertNewElement to the UI thread. In the replace branch nothing
     * visible changes when no raster is selected, but the import is still recorded.
     */
    private void imageImported(String fileLocation, String fileType, int width, int height, final boolean fromDrawer) {
        String uuid = UUID.randomUUID().toString();
        Uri toUri = configuration.onResolveImportedImage(uuid, Uri.parse(fileLocation), fileType);
        imported.add(new ImportedImage(uuid, fileLocation, toUri.toString()));
        MappedImageStore.getInstance().add(toUri.toString(), fileLocation);
        if (fromDrawer) {
            final CanvasElement picture = factory.newRaster(toUri.toString(), width, height, 200);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    insertNewElement(picture, true);
                }
            });
        } else {
            CanvasRaster raster = safeCast(canvasView.getActivated(), CanvasRaster.class);
            if (raster != null) {
                raster.setSource(toUri.toString(), width, height);
            }
        }
    }

    /**
     * Appends the element to the top-level document and selects it. With moveToCenter, the offset
     * that centres the element's minimal bounds is added after its existing matrix: for an 800 by
     * 1200 document and 200 by 200 bounds the shift is (300, 500). The free-draw path passes false
     * because its matrix already maps drawn coordinates onto the document.
     */
    private void insertNewElement(CanvasElement element, boolean moveToCenter) {
        document.addChild(element);
        document.invalidateChildren();
        if (moveToCenter) {
            Bounds bounds = element.getOoMinimalBounds();
            Matrix matrix = new Matrix(element.getMatrix());
            matrix.postTranslate(
                    document.width() / 2f - bounds.width() / 2f,
                    document.height() / 2f - bounds.height() / 2f
            );
            element.setMatrix(matrix);
        }
        canvasView.setActivated(element);
    }

    /**
     * Opens the system content picker for any image type when storage read permission is held.
     * Without permission, a call with promptRuntimePermission set asks for it using the same
     * request code, so onRequestPermissionsResult can retry. The retry passes false, so a second
     * denial ends silently rather than prompting in a loop.
     */
    private void launchGalleryPicker(boolean promptRuntimePermission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, STORAGE_PERMISSION[0]) != PackageManager.PERMISSION_GRANTED) {
            if (promptRuntimePermission) {
                ActivityCompat.requestPermissions(this, STORAGE_PERMISSION, requestCode);
            }
        } else {
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(i, requestCode);
        }
    }

    /**
     * Stock pictures come from StockImagePicker. Request code 10005 means a new raster will be
     * created and 10006 means the selected raster is replaced, matching the branches in
     * onActivityResult.
     */
    private void launchImagePicker(ToolMenu.Tool tool, boolean fromDrawer) {
        Intent intent = new Intent(this, StockImagePicker.class);
        intent.putExtra("tool", tool);
        intent.putExtra("create-new", fromDrawer);
        startActivityForResult(intent, fromDrawer ? 10005 : 10006);
    }

    /**
     * Called from SaveTask after the result Intent was set on success; success closes the editor,
     * while failure keeps it open with a toast so the user can try again.
     */
    private void onSaveComplete(boolean success) {
        hideDialog("save-dialog");
        if (success) {
            finish();
        } else {
            Toast.makeText(this, "Canvas could not be saved", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null both when element is null, since Class.cast passes null through, and when it is
     * of another type. Callers therefore need one null check for both nothing selected and the
     * wrong kind of element.
     */
    private <T extends CanvasElement> T safeCast(CanvasElement element, Class<T> clazz) {
        T result = null;
        try {
            result = clazz.cast(element);
        } catch (ClassCastException ignore) {

        }
        return result;
    }

    /**
     * Skips silently for elements that are not a CanvasBorderElement. The slider starts at the
     * smaller of the two radii because OnSliderResult writes its one value to both: radii 12 and
     * 20 open at 12, and any move makes them equal.
     */
    private void showBorderRadiusSlider(CanvasElement element) {
        CanvasBorderElement border = safeCast(element, CanvasBorderElement.class);
        if (border != null) {
            float borderRadius = Math.min(border.getBorderRadiusX(), border.getBorderRadiusY());
            sliderTool.setTool(ToolMenu.Tool.BORDER_RADIUS);
            sliderTool.setTitle(R.string.slider_title_borderradius);
            sliderTool.setValues(0, 100, borderRadius, R.string.slider_label_borderradius);
            showSubTool(sliderTool);
        }
    }

    /**
     * Every sub-tool opener follows the same order: set the tool id so the listener knows what to
     * change, then the title and the range with the current value, then show the panel. Border
     * width edits the same stroke width that paths use, in the range 0 to 100.
     */
    private void showBorderWidthSlider(CanvasElement element) {
        float strokeWidth = element.getStrokeWidth();
        sliderTool.setTool(ToolMenu.Tool.BORDER_WIDTH);
        sliderTool.setTitle(R.string.slider_title_borderwidth);
        sliderTool.setValues(0, 100, strokeWidth, R.string.slider_label_borderwidth);
        showSubTool(sliderTool);
    }

    private void showDialog(DialogFragment dialog, String tag) {
        dialog.show(getSupportFragmentManager(), tag);
    }

    /**
     * Opens the text editor with the current text. The reply arrives as request code 10004 and is
     * applied to whatever text element is selected at that time.
     */
    private void showEditText(String text) {
        Intent intent = new Intent(this, EditTextActivity.class);
        intent.putExtra("text", text);
        startActivityForResult(intent, 10004);
    }

    /**
     * The colour panel is a single view shared by fill, stroke, path and text colours; the tool id
     * set here is what OnColorResult uses to pick the property.
     */
    private void showFillColor(CanvasElement element) {
        colorTool.setTool(ToolMenu.Tool.FILL_COLOR);
        colorTool.setTitle(R.string.color_fill_label);
        colorTool.setValues(element.getArgbFillColor());
        showSubTool(colorTool);
    }

    /**
     * The lower bound of 1 keeps the font size positive; a selection that is not text opens
     * nothing.
     */
    private void showFontSizeSlider(CanvasElement element) {
        CanvasText text = safeCast(element, CanvasText.class);
        if (text != null) {
            float fontSize = text.getFontSize();
            sliderTool.setTool(ToolMenu.Tool.FONT_SIZE);
            sliderTool.setTitle(R.string.slider_title_fontsize);
            sliderTool.setValues(1, 100, fontSize, R.string.slider_label_fontsize);
            showSubTool(sliderTool);
        }
    }

    /**
     * Free drawing reuses the BORDER_COLOR tool id; OnPathDataResult ignores the id and builds a
     * path from the returned segments.
     */
    private void showFreeDrawTool(float defaultWidth, int defaultColor, ArrayList<PathSegment> segments) {
        subToolDraw.setTool(ToolMenu.Tool.BORDER_COLOR);
        subToolDraw.setTitle(R.string.title_free_draw);
        subToolDraw.init(defaultWidth, defaultColor, segments);
        showSubTool(subToolDraw);
    }

    /**
     * Line spacing is read through getLineHeight and written back through setLineHeight, in the
     * range 0 to 100.
     */
    private void showLineSpacingSlider(CanvasElement element) {
        CanvasText text = safeCast(element, CanvasText.class);
        if (text != null) {
            float lineSpacing = text.getLineHeight();
            sliderTool.setTool(ToolMenu.Tool.LINE_HEIGHT);
            sliderTool.setTitle(R.string.slider_title_linespacing);
            sliderTool.setValues(0, 100, lineSpacing, R.string.slider_label_linespacing);
            showSubTool(sliderTool);
        }
    }

    /**
     * Opacity is an integer from 0 to 255. The slider works in floats, and OnSliderResult
     * truncates its value with intValue, so 127.9 becomes 127.
     */
    private void showOpacitySlider(CanvasElement element) {
        int opacity = element.getOpacity();
        sliderTool.setTool(ToolMenu.Tool.OPACITY);
        sliderTool.setTitle(R.string.slider_title_opacity);
        sliderTool.setValues(0, 255, opacity, -1);
        showSubTool(sliderTool);
    }

    /**
     * Path colour and border colour both edit the stroke colour; only the tool id and the title
     * differ.
     */
    private void showPathColor(CanvasElement element) {
        colorTool.setTool(ToolMenu.Tool.PATH_COLOR);
        colorTool.setTitle(R.string.color_path_label);
        colorTool.setValues(element.getArgbStrokeColor());
        showSubTool(colorTool);
    }

    private void showPathWidthSlider(CanvasElement element) {
        float strokeWidth = element.getStrokeWidth();
        sliderTool.setTool(ToolMenu.Tool.PATH_WIDTH);
        sliderTool.setTitle(R.string.slider_title_pathwidth);
        sliderTool.setValues(0, 100, strokeWidth, R.string.slider_label_pathwidth);
        showSubTool(sliderTool);
    }

    /**
     * Preview true hides the tool pane and the nav bar, turns off selection controls and
     * off-document elements, and drops the selection. It also registers this activity as the
     * touch-intercept listener, so the next intercepted touch calls onTouchIntercepted, which
     * switches back. Passing false clears the listener so touches reach the canvas again.
     */
    private void showPreviewMode(boolean show) {
        toolPane.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        canvasView.setShowControls(!show);
        canvasView.setShowOffDocumentElements(!show);
        canvasView.setActivated(null);
        navBar.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        touchInterceptor.setOnTouchInterceptListener(show ? this : null);
    }

    private void showStrokeColor(CanvasElement element) {
        colorTool.setTool(ToolMenu.Tool.BORDER_COLOR);
        colorTool.setTitle(R.string.color_stroke_label);
        colorTool.setValues(element.getArgbStrokeColor());
        showSubTool(colorTool);
    }

    /**
     * A null view means return to the main menu, refreshed for the current selection; any other
     * view is shown alone after everything else is hidden.
     */
    private void showSubTool(View view) {
        hideAllTools();
        if (view != null) {
            toolMenu.setVisibility(View.INVISIBLE);
            view.setVisibility(View.VISIBLE);
        } else {
            toolMenu.setVisibility(View.VISIBLE);
            toolMenu.setCanvasContext(canvasView.getActivated());
        }
    }

    /**
     * Opens the alignment choices with the text's current alignment preselected; a selection that
     * is not text opens nothing.
     */
    private void showTextAlign(CanvasElement element) {
        CanvasText text = safeCast(element, CanvasText.class);
        if (text != null) {
            alignTool.setTool(ToolMenu.Tool.TEXT_ALIGN);
            alignTool.setInitialValue(text.getTextAlign());
            alignTool.setTitle(R.string.align_title_text);
            showSubTool(alignTool);
        }
    }

    /**
     * Text colour is a property separate from the element's fill colour, although the panel reuses
     * the fill label.
     */
    private void showTextColor(CanvasElement element) {
        CanvasText text = safeCast(element, CanvasText.class);
        if (text != null) {
            colorTool.setTool(ToolMenu.Tool.TEXT_COLOR);
            colorTool.setTitle(R.string.color_fill_label);
            colorTool.setValues(text.getArgbTextColor());
            showSubTool(colorTool);
        }
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The chosen font id comes back under request code 10003.
     */
    private void showTypefacePicker() {
        Intent intent = new Intent(this, TypefaceActivity.class);
        startActivityForResult(intent, 10003);
    }

    /**
     * Supplies the labels of the font size and typeface buttons for the current selection. Whole
     * sizes drop the decimal: 24.0 shows as 24px and 24.5 as 24.5px. A null text is set when no
     * text element is selected, and other tools are left unchanged.
     */
    @Override
    public void bindText(ToolMenu.Item item) {
        CanvasElement activated = canvasView.getActivated();
        if (item.getTool() == ToolMenu.Tool.FONT_SIZE) {
            CanvasText text = safeCast(activated, CanvasText.class);
            if (text != null) {
                float value = text.getFontSize();
                item.setText(value == (int) value ? (int) value + "px" : value + "px");
            } else {
                item.setText(null);
            }
        }
        if (item.getTool() == ToolMenu.Tool.FONT_TYPEFACE) {
            CanvasText text = safeCast(activated, CanvasText.class);
            item.setText(text != null ? text.getTtfFont().getName() : null);
        }
    }

    /**
     * Hides the failure panel and asks the retained fragment to load; it runs on creation and
     * again from the retry button after onFail.
     */
    public void initLoad() {
        findViewById(R.id.failed).setVisibility(View.GONE);
        dataFragment.load(this);
    }

    /**
     * Central dispatch for menu buttons. Tools that report updatesElement return early when
     * nothing is selected; the others run with element possibly null, which the creation and
     * picker cases do not use. Most cases open a sub-tool, DELETE and the z-index cases act at
     * once, and the creation cases insert and select a new element.
     */
    @Override
    public void onActivateTool(ToolMenu.Tool tool, ToolMenu.Tool previousTool) {
        CanvasElement element = canvasView.getActivated();
        if (tool.updatesElement() && element == null) {
            //No element to update
            return;
        }
        CanvasElement parent = element != null ? element.getParent() : null;
        switch (tool) {
            case DELETE:
                deleteElement(element);
                break;
            case BORDER_COLOR:
                showStrokeColor(element);
                break;
            case FILL_COLOR:
                showFillColor(element);
                break;
            case TEXT_COLOR:
                showTextColor(element);
                break;
            case BORDER_WIDTH:
                showBorderWidthSlider(element);
                break;
            case BORDER_RADIUS:
                showBorderRadiusSlider(element);
                break;
            case FONT_SIZE:
                showFontSizeSlider(element);
                break;
            case FONT_TYPEFACE:
                showTypefacePicker();
                break;
            case LINE_HEIGHT:
                showLineSpacingSlider(element);
                break;
            case TEXT_ALIGN:
                showTextAlign(element);
                break;
            case OPACITY:
                showOpacitySlider(element);
                break;
            case PATH_WIDTH:
                showPathWidthSlider(element);
                break;
            case PATH_COLOR:
                showPathColor(element);
                break;
            case ZINDEX_UP:
                changeZIndex(element, true);
                break;
            case ZINDEX_DOWN:
                changeZIndex(element, false);
                break;
            // previousTool shows where the button was pressed. Under NEW_RASTER the picked image
            // creates a new raster (10007); anywhere else it replaces the selected one (10008).
            case IMG_GALLERY:
                launchGalleryPicker(true,
                        previousTool != ToolMenu.Tool.NEW_RASTER
                                ? 10008
                                : 10007
                );
                break;
            case IMG_UNSPLASH:
            case IMG_ICON_FINDER:
            case IMG_RANDOM_USER:
                boolean fromDrawer = previousTool == ToolMenu.Tool.NEW_RASTER;
                launchImagePicker(tool, fromDrawer);
                break;
            // New elements are created by the factory at fixed sizes and centred on the document.
            case NEW_TEXT:
                CanvasText txt = factory.newText(placeHolderText, 260);
                insertNewElement(txt, true);
                break;
            case NEW_RECT:
                CanvasShape rect = factory.newRectangle(200, 200);
                insertNewElement(rect, true);
                break;
            case NEW_OVAL:
                CanvasShape oval = factory.newEllipse(200, 200);
                insertNewElement(oval, true);
                break;
            // Last case, so no break is needed; the panel starts with the draw tool's own default
            // width and no segments.
            case NEW_PATH:
                showFreeDrawTool(subToolDraw.getDefaultStrokeWidth(), 0, null);

        }
    }

    /**
     * Only RESULT_OK replies are handled, so a cancelled picker leaves the current panel as it
     * was. After any RESULT_OK reply the main menu is shown again for the current selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10008:
                case 10007:
                    // Copies the picked content into a local file; a null result means the import
                    // failed and nothing is added.
                    ImageUtil.FileImageData imageData = ImageUtil.importPickedImg(this, data.getData());
                    if (imageData != null) {
                        boolean createNew = requestCode == 10007;
                        imageImported(imageData.getUri(), imageData.getExtension(), imageData.getWidth(), imageData.getHeight(), createNew);
                    }
                    break;
                case 10006:
                case 10005:
                    // Stock pickers return their data as extras; width and height fall back to -1
                    // when absent.
                    String location = data.getStringExtra("stock-large");
                    String ext = data.getStringExtra("stock-ext");
                    int w = data.getIntExtra("stock-width", -1);
                    int h = data.getIntExtra("stock-height", -1);
                    boolean createNew = requestCode == 10005;
                    imageImported(location, ext, w, h, createNew);
                    break;
                case 10004:
                    // Applied only if a text element is still selected and the editor returned
                    // text.
                    String text = data.getStringExtra("text");
                    CanvasText element = safeCast(canvasView.getActivated(), CanvasText.class);
                    if (element != null && text != null) {
                        element.setText(text);
                    }
                    break;
                case 10003:
                    // A missing id arrives as -1 and is passed to TtfFont.getById unchanged.
                    int fontId = data.getIntExtra("font-id", -1);
                    CanvasText textElement = safeCast(canvasView.getActivated(), CanvasText.class);
                    if (textElement != null) {
                        textElement.setTtfFont(TtfFont.getById(fontId));
                    }
                    break;
            }
            showSubTool(null);
        }
    }

    /**
     * Each branch tests a different view id, so at most one of them acts per click.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retryLoad) {
            initLoad();
        }
        if (v.getId() == R.id.navBarTick) {
            // The dialog is not cancelable and is dismissed by onSaveComplete, which then
            // finishes the activity when the save succeeded.
            showDialog(new ProgressDialogFragment(), "save-dialog");
            dataFragment.saveAndExit(canvasView);
        }
        // Closing cancels without saving; the retained fragment's onStop then sees the activity
        // finishing and deletes its temp file.
        if (v.getId() == R.id.navBarClose) {
            setResult(RESULT_CANCELED);
            finish();
        }
        if (v.getId() == R.id.navBarPreview) {
            showPreviewMode(true);
        }
    }

    /**
     * Builds the views and the tool menu before loading, because onLoad and the tool callbacks use
     * these fields. Each menu entry is paired with one or more predicates from Filters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_canvas);
        TtfFont.initAll(this);
        fragMan = getSupportFragmentManager();
        factory = new PlexiElementFactory(this);
        // Nav bar
        View close = findViewById(R.id.navBarClose);
        View tick = findViewById(R.id.navBarTick);
        View preview = findViewById(R.id.navBarPreview);
        View retry = findViewById(R.id.retryLoad);
        close.setOnClickListener(this);
        tick.setOnClickListener(this);
        preview.setOnClickListener(this);
        retry.setOnClickListener(this);
        navBar = findViewById(R.id.navBar);
        touchInterceptor = (RelativeTouchInterceptor) findViewById(R.id.touch_interceptor);
        toolPane = (RelativeLayout) findViewById(R.id.toolPane);

        // Canvas
        canvasView = (CanvasView) findViewById(R.id.canvasView);
        canvasView.setRotationEnabled(configuration.allowRotation());

        // Menu
        toolMenu = (ToolMenu) findViewById(R.id.toolmenu);
        sliderTool = (SubToolSlider) findViewById(R.id.sliderTool);
        sliderTool.setToolListener(new OnSliderResult());
        colorTool = (SubToolColor) findViewById(R.id.colorTool);
        colorTool.setToolListener(new OnColorResult());
        colorTool.setOnShowPickerListener(this);
        alignTool = (SubToolAlign) findViewById(R.id.alignTool);
        alignTool.setToolListener(new OnAlignResult());
        subToolDraw = (SubToolDraw) findViewById(R.id.freeDrawOverlay);
        subToolDraw.setToolListener(new OnPathDataResult());
        toolMenu.setOnToolButtonListener(this);
        toolMenu.setTextBinder(this);
        toolMenu.add(ToolMenu.Tool.NEW_TEXT, Filters.NULL_ELEMENT);
        toolMenu.add(ToolMenu.Tool.NEW_RECT, Filters.NULL_ELEMENT);
        toolMenu.add(ToolMenu.Tool.NEW_OVAL, Filters.NULL_ELEMENT);
        toolMenu.add(ToolMenu.Tool.NEW_RASTER, Filters.NULL_ELEMENT);
        toolMenu.add(ToolMenu.Tool.NEW_PATH, Filters.NULL_ELEMENT);
        toolMenu.add(ToolMenu.Tool.DELETE, Filters.ALL_ELEMENTS);
        toolMenu.add(ToolMenu.Tool.IMG_REPLACE, Filters.IMAGE);
        toolMenu.add(ToolMenu.Tool.PATH_WIDTH, Filters.LINED_PATHS);
        toolMenu.add(ToolMenu.Tool.PATH_COLOR, Filters.LINED_PATHS);
        toolMenu.add(ToolMenu.Tool.FILL_COLOR, Filters.SHAPES, Filters.FILLED_PATHS);
        toolMenu.add(ToolMenu.Tool.TEXT_COLOR, Filters.TEXT);
        toolMenu.add(ToolMenu.Tool.BORDER_RADIUS, Filters.RECTANGLE, Filters.IMAGE);
        toolMenu.add(ToolMenu.Tool.OPACITY, Filters.LEAVES);
        toolMenu.add(ToolMenu.Tool.FONT_OPTIONS, Filters.TEXT);
        toolMenu.add(ToolMenu.Tool.TEXT_ALIGN, Filters.TEXT);
        toolMenu.add(ToolMenu.Tool.LINE_HEIGHT, Filters.TEXT);
        toolMenu.add(ToolMenu.Tool.BORDER_OPTIONS, Filters.IMAGE, Filters.SHAPES, Filters.FILLED_PATHS);
        toolMenu.add(ToolMenu.Tool.ZINDEX_UP, Filters.ALL_ELEMENTS);
        toolMenu.add(ToolMenu.Tool.ZINDEX_DOWN, Filters.ALL_ELEMENTS);

        // Sub-menus are fetched after their parent tools were added. The same four image sources
        // appear under both NEW_RASTER and IMG_REPLACE, and the previousTool passed to
        // onActivateTool tells them apart.
        ToolMenu.Item borderMenu = toolMenu.getMenu(ToolMenu.Tool.BORDER_OPTIONS);
        ToolMenu.Item imgSubmenu = toolMenu.getMenu(ToolMenu.Tool.NEW_RASTER);
        ToolMenu.Item replaceSubMenu = toolMenu.getMenu(ToolMenu.Tool.IMG_REPLACE);
        ToolMenu.Item fontMenu = toolMenu.getMenu(ToolMenu.Tool.FONT_OPTIONS);

        imgSubmenu.add(ToolMenu.Tool.IMG_GALLERY, R.string.add_image_gallery, R.drawable.bg_roundrect_blue_states);
        imgSubmenu.add(ToolMenu.Tool.IMG_UNSPLASH, R.string.add_image_unsplash, R.drawable.bg_roundrect_purple_states);
        imgSubmenu.add(ToolMenu.Tool.IMG_ICON_FINDER, R.string.add_image_iconfinder, R.drawable.bg_roundrect_orange_states);
        imgSubmenu.add(ToolMenu.Tool.IMG_RANDOM_USER, R.string.add_image_randomuser, R.drawable.bg_roundrect_green_states);
        replaceSubMenu.add(ToolMenu.Tool.IMG_GALLERY, R.string.add_image_gallery, R.drawable.bg_roundrect_blue_states);
        replaceSubMenu.add(ToolMenu.Tool.IMG_UNSPLASH, R.string.add_image_unsplash, R.drawable.bg_roundrect_purple_states);
        replaceSubMenu.add(ToolMenu.Tool.IMG_ICON_FINDER, R.string.add_image_iconfinder, R.drawable.bg_roundrect_orange_states);
        replaceSubMenu.add(ToolMenu.Tool.IMG_RANDOM_USER, R.string.add_image_randomuser, R.drawable.bg_roundrect_green_states);
        fontMenu.add(ToolMenu.Tool.FONT_TYPEFACE, R.drawable.bg_roundrect_blue_states);
        fontMenu.add(ToolMenu.Tool.FONT_SIZE, R.drawable.bg_roundrect_blue_states);
        borderMenu.add(ToolMenu.Tool.BORDER_COLOR, R.string.button_border_colour, R.drawable.bg_roundrect_blue_states);
        borderMenu.add(ToolMenu.Tool.BORDER_WIDTH, R.string.button_border_width, R.drawable.bg_roundrect_blue_states);
        // Starts with no selection context and in edit mode.
        toolMenu.setCanvasContext(null);
        placeHolderText = getString(R.string.place_holder_text_long);
        showPreviewMode(false);

        // Restores the import list after recreation, replacing the empty list the field was
        // created with.
        if (savedInstanceState != null) {
            ArrayList<ImportedImage> imported = savedInstanceState.getParcelableArrayList("imported-images");
            this.imported = imported;
        }

        // A fragment found by tag means the activity was recreated, so the fragment is reused with
        // its document or running load. Otherwise its arguments fix the source Uri, a temp JSON
        // file and the three output Uris once, so every later save writes to the same places. With
        // no uri extra, a newdoc Uri is built carrying w and h query parameters, 800 and 1200 by
        // default.
        dataFragment = (RetainedFragment) fragMan.findFragmentByTag("data");
        if (dataFragment == null) {
            Uri loadFrom = getIntent().getParcelableExtra("uri");
            if (loadFrom == null) {
                int width = getIntent().getIntExtra("width", 800);
                int height = getIntent().getIntExtra("height", 1200);
                loadFrom = Uri.parse("newdoc://new?w=" + width + "&h=" + height);
            }
            Uri tempLoad = Uri.fromFile(FileUtil.newTempFile(this, "json"));
            Bundle arguments = new Bundle();
            arguments.putParcelable("uri", loadFrom);
            arguments.putParcelable("temp", tempLoad);
            arguments.putParcelable("save-json-uri", Uri.fromFile(configuration.onCreateNewJsonFile()));
            arguments.putParcelable("save-image-uri", Uri.fromFile(configuration.onCreateNewImageFile()));
            // The thumbnail gets its own file from onCreateNewImageFile; SaveTask fills it by
            // copying the PNG.
            arguments.putParcelable("save-thumb-uri", Uri.fromFile(configuration.onCreateNewImageFile()));
            dataFragment = (RetainedFragment) Fragment.instantiate(this, RetainedFragment.class.getName(), arguments);
            fragMan.beginTransaction().add(dataFragment, "data").commit();
        }
        initLoad();

    }

    /**
     * Each selection change, including a change to none, refreshes the menu context and closes any
     * open sub-tool.
     */
    @Override
    public void onElementActivated(CanvasElement element) {
        toolMenu.setCanvasContext(element);
        showSubTool(null);
    }

    /**
     * Double-tapping text opens the editor; other element types ignore double taps.
     */
    @Override
    public void onElementDoubleTap(CanvasElement element) {
        CanvasText text = safeCast(element, CanvasText.class);
        if (text != null) {
            showEditText(text.getText());
        }
    }

    /**
     * Shows the failure panel; the throwable is not used, and LoaderTask passes null.
     */
    public void onFail(Throwable e) {
        findViewById(R.id.failed).setVisibility(View.VISIBLE);
    }

    /**
     * fromTemp is not read here. Until this runs, the document field stays null.
     */
    public void onLoad(CanvasDocument document, boolean fromTemp) {
        this.document = document;
        canvasView.init(document, this);
        findViewById(R.id.loading).setVisibility(View.GONE);
        findViewById(R.id.navBarTick).setVisibility(View.VISIBLE);
        findViewById(R.id.navBarPreview).setVisibility(View.VISIBLE);
    }

    /**
     * Retries the gallery launch for either gallery request code without prompting again. It opens
     * the picker only if the permission is now held, because grantResults is not consulted and the
     * permission is checked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10007) {
            launchGalleryPicker(false, requestCode);
        }
        if (requestCode == 10008) {
            launchGalleryPicker(false, requestCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        canvasView.onResume();
    }

    /**
     * Stores the import list so it survives recreation; onCreate reads it back under the same key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("imported-images", imported);
    }

    /**
     * The picked colour goes back through colorTool rather than straight to the element, so the
     * colour panel's listener still decides how it is applied.
     */
    @Override
    public void onShowPicker(ToolMenu.Tool tool, int defaultColor) {
        ColorPickerDialog d = new ColorPickerDialog(this, defaultColor);
        d.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                colorTool.onPickerResult(color);
            }
        });
        d.show();
    }

    /**
     * Lifecycle events are forwarded to the configuration only when one is set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (configuration != null) {
            configuration.onActivityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (configuration != null) {
            configuration.onActivityStop(this);
        }
    }

    @Override
    public void onTouchIntercepted() {
        showPreviewMode(false);
    }

    /**
     * Built from a ProgressDialog with an indeterminate spinner; setCancelable is applied in
     * onCreate so that back presses and outside taps do not dismiss it.
     */
    public static class ProgressDialogFragment
            extends DialogFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
            dialog.setMessage("Saving Canvas");
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return dialog;
        }
    }

    /**
     * Records one import: the random id, the source location and the destination Uri chosen by the
     * configuration. The parcel constructor reads the fields in the same order writeToParcel
     * writes them, which is original, destination, uuid. That differs from the order of the public
     * constructor's parameters.
     */
    public static class ImportedImage
            implements Parcelable {
        public static final Creator<ImportedImage> CREATOR = new Creator<ImportedImage>() {
            @Override
            public ImportedImage createFromParcel(Parcel in) {
                return new ImportedImage(in);
            }

            @Override
            public ImportedImage[] newArray(int size) {
                return new ImportedImage[size];
            }
        };
        public String original;
        public String destination;
        public String uuid;

        public ImportedImage(String uuid, String original, String destination) {
            this.uuid = uuid;
            this.original = original;
            this.destination = destination;
        }

        protected ImportedImage(Parcel in) {
            original = in.readString();
            destination = in.readString();
            uuid = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(original);
            dest.writeString(destination);
            dest.writeString(uuid);
        }
    }

    /**
     * Kept across configuration changes by setRetainInstance, so the document and any LoaderTask
     * outlive the activity. It writes the document to a temp file on every stop that is not a
     * finish, and reads it back on its first load, so a fresh fragment picks up the last stopped
     * state.
     */
    public static class RetainedFragment
            extends Fragment {

        private CanvasActivity activity;
        private CanvasDocument document;
        /**
         * True only until the first load call; later loads use the in-memory document.
         */
        private boolean restoreFromFile;
        private LoaderTask loaderTask;

        public RetainedFragment() {
            setRetainInstance(true);
            restoreFromFile = true;
        }

        public void cleanUp() {

        }

        /**
         * Chooses a document source in this order: the temp file on the first call, the document
         * already held, a newdoc Uri built in memory, and otherwise a background LoaderTask. A
         * running task is not restarted; only its callback moves to the new activity, so a
         * rotation during loading delivers to the live screen. After a failed load the document
         * stays null, so a retry starts a fresh task.
         */
        public void load(CanvasActivity canvasActivity) {
            Bundle arguments = getArguments();
            Uri uri = arguments.getParcelable("uri");
            Uri temp = arguments.getParcelable("temp");
            ElementFactory factory = new PlexiElementFactory(canvasActivity);
            if (restoreFromFile) {
                File file = new File(temp.getPath());
                if (file.exists()) {
                    document = factory.deserialize(FileUtil.readFileToString(file));
                }
            }
            restoreFromFile = false;
            if (document != null) {
                canvasActivity.onLoad(document, true);
            } else if (uri.getScheme().equals("newdoc")) {
                int w = Integer.parseInt(uri.getQueryParameter("w"));
                int h = Integer.parseInt(uri.getQueryParameter("h"));
                document = factory.newDocument("title", w, h);
                canvasActivity.onLoad(document, true);
            } else {
                if (loaderTask == null || loaderTask.hasFinished) {
                    loaderTask = new LoaderTask(canvasActivity, uri);
                    loaderTask.setCallback(canvasActivity);
                    loaderTask.startLoading();
                } else {
                    loaderTask.setCallback(canvasActivity);
                }
            }
        }

        /**
         * Keeps the newest activity, since a retained fragment is reattached after each
         * recreation; onStop and SaveTask use this reference.
         */
        @Override
        public void onAttach(Context activity) {
            super.onAttach(activity);
            this.activity = (CanvasActivity) activity;
        }

        /**
         * When the activity is finishing, the temp file is removed. Otherwise the document is
         * serialized here on the calling thread, so the string is a snapshot taken before editing
         * resumes, and only the file write moves to a new thread.
         */
        @Override
        public void onStop() {
            super.onStop();
            final Uri temp = getArguments().getParcelable("temp");
            if (activity.isFinishing()) {
                FileUtil.delete(new File(temp.getPath()));
            } else {
                if (document != null) {
                    final String serialised = new PlexiElementFactory(getContext()).serialize(document);
                    new Thread() {
                        @Override
                        public void run() {
                            FileUtil.writeFile(new File(temp.getPath()), serialised);
                        }
                    }.start();
                }
            }
        }

        /**
         * The task reads the output Uris from the fragment arguments and renders through the given
         * view.
         */
        public void saveAndExit(CanvasView canvasView) {
            new SaveTask(getContext(), canvasView).execute();
        }

        /**
         * Fetches the serialized document off the main thread through
         * configuration.onLoadCanvasUri, then parses it in onPostExecute.
         */
        private class LoaderTask
                extends AsyncTask<Uri, Void, String> {

            private Uri uri;
            private CanvasActivity callback;
            /**
             * Set on completion, whether it succeeded or failed; load checks it to decide between
             * starting a new task and rebinding the callback.
             */
            private boolean hasFinished;
            private ElementFactory factory;

            public LoaderTask(CanvasActivity canvasActivity, Uri uri) {
                this.uri = uri;
                factory = new PlexiElementFactory(canvasActivity);
            }

            /**
             * The load is padded to at least 750 ms: a fetch taking 200 ms sleeps 550 ms more, and
             * one taking 900 ms does not sleep. Any exception yields null, which onPostExecute
             * reports as a failure.
             */
            @Override
            protected String doInBackground(Uri... params) {
                String serialised = null;
                try {
                    long start = System.currentTimeMillis();
                    Uri fromLocation = params[0];
                    serialised = configuration.onLoadCanvasUri(fromLocation);
                    long end = System.currentTimeMillis();
                    long time = end - start;
                    long idle = 750 - time;
                    if (idle > 0) {
                        SystemClock.sleep(idle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    serialised = null;
                }
                return serialised;
            }

            @Override
            protected void onPostExecute(String jsonDocument) {
                hasFinished = true;
                if (callback != null) {
                    CanvasDocument canvasDocument = null;
                    if (jsonDocument != null) {
                        try {
                            canvasDocument = factory.deserialize(jsonDocument);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (canvasDocument != null) {
                        callback.onLoad(canvasDocument, false);
                    } else {
                        callback.onFail(null);
                    }
                    document = canvasDocument;
                }
            }

            public void setCallback(CanvasActivity canvasActivity) {
                callback = canvasActivity;
            }

            public void startLoading() {
                execute(uri);
            }
        }

        /**
         * Writes the document bitmap as a PNG, copies it to the thumbnail location, serializes the
         * document to JSON, and pads the run to 750 ms as the loader does.
         */
        private class SaveTask
                extends AsyncTask<Void, Void, Boolean> {

            private Uri jsonLocation;
            private Uri imageLocation;
            private Uri thumbLocation;
            private CanvasView view;
            private ElementFactory factory;

            public SaveTask(Context context, CanvasView canvasView) {
                this.view = canvasView;
                Bundle arguments = getArguments();
                this.jsonLocation = arguments.getParcelable("save-json-uri");
                this.imageLocation = arguments.getParcelable("save-image-uri");
                this.thumbLocation = arguments.getParcelable("save-thumb-uri");
                this.factory = new PlexiElementFactory(context);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean success = true;
                try {
                    long start = System.currentTimeMillis();
                    File image = new File(imageLocation.getPath());
                    File thumb = new File(thumbLocation.getPath());
                    FileUtil.writePng(image, view.createDocumentBitmap());
                    success = FileUtil.copy(image, thumb);
                    CanvasDocument canvasDocument = view.getDocument();
                    String serialise = factory.serialize(canvasDocument);
                    FileUtil.writeFile(new File(jsonLocation.getPath()), serialise);
                    long end = System.currentTimeMillis();
                    long time = end - start;
                    long idle = 750 - time;
                    if (idle > 0) {
                        SystemClock.sleep(idle);
                    }
                } catch (Exception e) {
                    success = false;
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    Intent intent = new Intent();
                    intent.putExtra(IMAGE_SAVE_LOCATION, imageLocation);
                    intent.putExtra(THUMB_SAVE_LOCATION, thumbLocation);
                    intent.putExtra(JSON_SAVE_LOCATION, jsonLocation);
                    // The imported list goes back with the save result whatever its contents; on
                    // failure no result is set and the activity stays open.
                    intent.putExtra(IMPORTED_IMAGES, activity.imported);
                    activity.setResult(RESULT_OK, intent);
                }
                activity.onSaveComplete(success);
            }
        }
    }

    /**
     * Predicates over the selected element, referenced by the menu entries in onCreate; each is a
     * single static instance.
     */
    private static final class Filters {

        public static ToolFilter SHAPES = new InstanceOfFilter(CanvasShape.class);

        public static ToolFilter TEXT = new InstanceOfFilter(CanvasText.class);

        public static ToolFilter IMAGE = new InstanceOfFilter(CanvasRaster.class);

        /**
         * Paths are split by isFillable: fillable paths are paired with the fill and border
         * entries, the others with path width and colour.
         */
        public static ToolFilter FILLED_PATHS = new PathFilter(true);

        public static ToolFilter LINED_PATHS = new PathFilter(false);

        /**
         * NULL_ELEMENT matches only when nothing is selected, and ALL_ELEMENTS only when something
         * is.
         */
        public static ToolFilter NULL_ELEMENT = new NullNotNullFilter(true);

        public static ToolFilter ALL_ELEMENTS = new NullNotNullFilter(false);

        /**
         * Matches non-null elements that are not containers; the short-circuit keeps isContainer
         * from being called on null.
         */
        public static ToolFilter LEAVES = new NullNotNullFilter(false) {
            @Override
            public boolean filter(CanvasElement element) {
                boolean result = super.filter(element);
                result = result && !element.isContainer();
                return result;
            }
        };

        /**
         * For shapes, only the exact type string rectangle passes. Any other element falls through
         * to the class check, which fails because it is not a CanvasShape.
         */
        public static ToolFilter RECTANGLE = new InstanceOfFilter(CanvasShape.class) {
            @Override
            public boolean filter(CanvasElement element) {
                if (element instanceof CanvasShape) {
                    String shapeType = ((CanvasShape) element).getShapeType();
                    return shapeType.equals("rectangle");
                } else {
                    return super.filter(element);
                }
            }
        };

        public static class PathFilter
                implements ToolFilter {

            private boolean pathsWithFill;

            public PathFilter(boolean pathsWithFill) {
                this.pathsWithFill = pathsWithFill;
            }

            @Override
            public boolean filter(CanvasElement element) {
                return element instanceof CanvasPath && ((CanvasPath) element).isFillable() == pathsWithFill;
            }
        }

        public static class NullNotNullFilter
                implements ToolFilter {

            private boolean checkNull;

            public NullNotNullFilter(boolean checkNull) {
                this.checkNull = checkNull;
            }

            @Override
            public boolean filter(CanvasElement element) {
                if (checkNull) {
                    return element == null;
                } else {
                    return element != null;
                }
            }
        }

        /**
         * Matches when the element is an instance of any listed class; null never matches, since
         * isInstance is false for null.
         */
        public static class InstanceOfFilter
                implements ToolFilter {

            private Class[] classes;

            InstanceOfFilter(Class... classes) {
                this.classes = classes;
            }

            @Override
            public boolean filter(CanvasElement element) {
                boolean matches = false;
                for (Class clazz : classes) {
                    if (clazz.isInstance(element)) {
                        matches = true;
                        break;
                    }
                }
                return matches;
            }
        }
    }

    /**
     * Applies the alignment to the selected text every time a value is reported; only a success
     * result closes the panel.
     */
    private class OnAlignResult
            implements ToolListener<Paint.Align> {

        @Override
        public void onToolResult(ToolMenu.Tool tool, Paint.Align result, boolean success) {
            CanvasText text = safeCast(canvasView.getActivated(), CanvasText.class);
            if (text != null) {
                text.setTextAlign(result);
            }
            if (success) {
                showSubTool(null);
            }
        }
    }

    /**
     * Values are written to the element on every report, successful or not. The tool id picks the
     * property, with PATH_COLOR and BORDER_COLOR both setting the stroke colour. Only a success
     * result returns to the menu.
     */
    private class OnColorResult
            implements ToolListener<Integer> {

        @Override
        public void onToolResult(ToolMenu.Tool tool, Integer result, boolean success) {
            if (canvasView.getActivated() != null && tool == ToolMenu.Tool.PATH_COLOR) {
                canvasView.getActivated().setArgbStrokeColor(result);
            }
            if (canvasView.getActivated() != null && tool == ToolMenu.Tool.FILL_COLOR) {
                canvasView.getActivated().setArgbFillColor(result);
            }
            if (canvasView.getActivated() != null && tool == ToolMenu.Tool.TEXT_COLOR) {
                CanvasText text = safeCast(canvasView.getActivated(), CanvasText.class);
                if (text != null) {
                    text.setArgbTextColor(result);
                }
            }
            if (canvasView.getActivated() != null && tool == ToolMenu.Tool.BORDER_COLOR) {
                canvasView.getActivated().setArgbStrokeColor(result);
            }
            if (success) {
                showSubTool(null);
            }
        }
    }

    /**
     * Each branch needs both the matching tool id and the right element type, so a value reported
     * after the selection changed to another kind of element is ignored. BORDER_RADIUS writes one
     * value to both radii, and OPACITY truncates to an int.
     */
    private class OnSliderResult
            implements ToolListener<Float> {

        @Override
        public void onToolResult(ToolMenu.Tool tool, Float result, boolean success) {
            CanvasText text = safeCast(canvasView.getActivated(), CanvasText.class);
            if (text != null && tool == ToolMenu.Tool.FONT_SIZE) {
                text.setFontSize(result);
            }
            if (text != null && tool == ToolMenu.Tool.LINE_HEIGHT) {
                text.setLineHeight(result);
            }
            CanvasPath path = safeCast(canvasView.getActivated(), CanvasPath.class);
            if (path != null && tool == ToolMenu.Tool.PATH_WIDTH) {
                path.setStrokeWidth(result);
            }
            CanvasBorderElement borderElement = safeCast(canvasView.getActivated(), CanvasBorderElement.class);
            if (borderElement != null && tool == ToolMenu.Tool.BORDER_RADIUS) {
                borderElement.setBorderRadius(result, result);
            }
            CanvasElement element = canvasView.getActivated();
            if (element != null && tool == ToolMenu.Tool.BORDER_WIDTH) {
                element.setStrokeWidth(result);
            }
            if (element != null && tool == ToolMenu.Tool.OPACITY) {
                element.setOpacity(result.intValue());
            }
            if (success) {
                showSubTool(null);
            }
        }
    }

    /**
     * Turns the segments drawn on the overlay into a compound path in document coordinates. A null
     * or empty list adds nothing but still returns to the menu on success; a report without
     * success leaves the panel open.
     */
    private class OnPathDataResult
            implements ToolListener<ArrayList<PathSegment>> {

        @Override
        @SuppressWarnings("SuspiciousNameCombination")
        public void onToolResult(ToolMenu.Tool tool, ArrayList<PathSegment> result, boolean success) {
            if (success && result != null && !result.isEmpty()) {
                // x is currently window coords, we want to subtract it to get canvas local coords.
                float xOffset = canvasView.getX() - subToolDraw.getX();
                float yOffset = canvasView.getY() - subToolDraw.getY();
                // The view matrix maps document coordinates to the view. Adding the offset between
                // the canvas and the overlay and then inverting gives a matrix from overlay
                // coordinates back to document coordinates, which becomes the path's own matrix.
                Matrix canvasLocal = canvasView.getViewMatrix();
                Matrix matrix = new Matrix(canvasLocal);
                matrix.postTranslate(xOffset, yOffset); // add the translation
                float[] mvf = new float[9];
                matrix.invert(matrix);// invert because we want to convert from window coordinates
                matrix.getValues(mvf);
                CanvasPath path = factory.newCompoundPath(result);
                float defaultWidth = subToolDraw.getDefaultStrokeWidth();
                // Entry 0 of the inverted matrix is its x scale when the view is not rotated, so
                // the on-screen width is converted to document units. With the view zoomed 2x the
                // entry is 0.5, and a default width of 10 becomes 5.
                path.setStrokeWidth(mvf[0] * defaultWidth);
                path.setStrokeCap(subToolDraw.getDefaultCap());
                path.setStrokeJoin(subToolDraw.getDefaultJoin());
                path.setMatrix(matrix);
                // Passes false because the matrix already places the path where it was drawn.
                insertNewElement(path, false);
            }
            if (success) {
                showSubTool(null);
            }
        }
    }
}
