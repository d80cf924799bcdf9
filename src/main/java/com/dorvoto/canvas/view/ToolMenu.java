/*
 * Builds a two-level tool bar: a row of icons chosen for the current canvas element, and a row of
 * text buttons that opens for an icon that has sub-options. Tools are registered once with add,
 * each with its filters. setCanvasContext keeps those whose filter accepts the element as children
 * of a fresh root Item and hands that root to IconContainer. Clicking an icon with sub-options
 * opens them in ButtonContainer and shows ButtonGlassPane, whose next intercepted touch closes
 * them again. Clicking a leaf icon or a text button reports the tool to the OnToolButtonListener,
 * and Item trees are parcelable so the shown icons and open submenu survive instance-state saves.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvoto.canvas.R;
import com.dorvoto.canvas.elements.CanvasElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolMenu extends RelativeLayout {

    /**
     * Each constant carries whether it updates an element and its own icon resource. -1 means the
     * tool has no icon of its own; Item copies that -1, and invalidateText reads it as a value
     * item.
     */
    public static enum Tool {
        FILL_COLOR(true, R.drawable.icon_element_fill_color_states),
        TEXT_COLOR(true, R.drawable.icon_element_fill_color_states),
        BORDER_RADIUS(true, R.drawable.icon_element_border_radius_states),
        BORDER_OPTIONS(true, R.drawable.icon_element_stroke_states),
        BORDER_COLOR(true, -1),
        BORDER_WIDTH(true, -1),
        OPACITY(true, R.drawable.icon_element_opacity_states),
        FONT_OPTIONS(true, R.drawable.icon_element_typeface_states),
        FONT_TYPEFACE(true, -1),
        FONT_SIZE(true, -1),
        LINE_HEIGHT(true, R.drawable.icon_element_line_height_states),
        TEXT_ALIGN(true, R.drawable.icon_element_alignment_left_states),
        ZINDEX_UP(true, R.drawable.icon_element_forward_states),
        ZINDEX_DOWN(true, R.drawable.icon_element_backward_states),
        DELETE(true, R.drawable.icon_element_delete_states),
        IMG_REPLACE(true, R.drawable.icon_element_swap_image_states),

        IMG_GALLERY(false, -1),
        IMG_UNSPLASH(false, -1),
        IMG_RANDOM_USER(false, -1),
        IMG_ICON_FINDER(false, -1),

        PATH_WIDTH(true, R.drawable.icon_element_line_width_states),
        PATH_COLOR(true, R.drawable.icon_element_fill_color_states),

        NEW_TEXT(false, R.drawable.icon_newtext_default),
        NEW_OVAL(false, R.drawable.icon_new_ellipse_default),
        NEW_RECT(false, R.drawable.icon_new_rectangle_default),
        NEW_PATH(false, R.drawable.icon_new_freedraw_default),
        NEW_RASTER(false, R.drawable.icon_newimage_default),
        ;

        private boolean updatesElement;

        private int iconResId;

        Tool(boolean updatesElement, int iconResId) {
            this.updatesElement = updatesElement;
            this.iconResId = iconResId;
        }

        public boolean updatesElement() {
            return updatesElement;
        }

    }

    public static interface TextBinder {
        public void bindText(Item targetItem);
    }

    public static interface ToolFilter {
        public boolean filter(CanvasElement e);
    }

    public static interface OnToolButtonListener {
        public void onActivateTool(Tool activatedTool, Tool parentTool);
    }

    /**
     * A node in the menu tree: the root's children are the icons, and an icon's children are the
     * text buttons of its submenu.
     */
    public static class Item implements Parcelable {
        public static final Creator<Item> CREATOR = new Creator<ToolMenu.Item>() {
            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }

            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }
        };

        private Tool tool;

        private int iconId;

        private int textId;

        private int textBg;

        private String textStr;

        private List<Item> subOptions = new ArrayList<ToolMenu.Item>();

        /**
         * Key for remembered scroll positions, built from tool ordinals in depth-first order.
         * Example: a tool-less root with FILL_COLOR (ordinal 0) and OPACITY (ordinal 6), neither
         * with children, gives "-" + "0-" + "6-" = "-0-6-".
         */
        private String identifier() {
            StringBuilder id = new StringBuilder();
            if (tool != null) {
                id.append(tool.ordinal());
            }
            id.append("-");
            for (int i = 0; i < subOptions.size(); i++) {
                id.append(subOptions.get(i).identifier());
            }
            return id.toString();
        }

        /**
         * The stored icon comes from subTool and the stored label id is -1. A tool whose icon is
         * -1, such as FONT_SIZE, therefore has iconId and textId both -1 and gets its label from
         * the TextBinder; textId here becomes the button background.
         */
        public void add(Tool subTool, int textId) {
            subOptions.add(new Item(subTool, -1, textId));
        }

        /**
         * The constructor stores iconId as textId, which ButtonContainer uses as a string resource
         * when it is above zero. It stores textId as textBg.
         */
        public void add(Tool subTool, int iconId, int textId) {
            subOptions.add(new Item(subTool, iconId, textId));
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Sub-options are rebuilt
         * recursively through CREATOR, so a restored tree is made of new objects.
         */
        Item(Parcel source) {
            this.iconId = source.readInt();
            this.textId = source.readInt();
            this.textBg = source.readInt();
            this.textStr = source.readString();
            this.tool = (Tool) source.readSerializable();
            this.subOptions = source.createTypedArrayList(CREATOR);
        }

        /**
         * The icon is always taken from the tool, or -1 with no tool, never from the arguments.
         * The second argument is stored as textId and the third as textBg.
         */
        Item(Tool tool, int iconId, int textId) {
            this.tool = tool;
            this.iconId = tool == null ? -1 : tool.iconResId;
            this.textId = iconId;
            this.textBg = textId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Tool getTool() {
            return tool;
        }

        public void setText(String str) {
            this.textStr = str;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(iconId);
            dest.writeInt(textId);
            dest.writeInt(textBg);
            dest.writeString(textStr);
            // Enum constants are Serializable by the language and read back as the same constant.
            dest.writeSerializable(this.tool);
            dest.writeTypedList(subOptions);
        }

    }

    /**
     * Every tool registered through add, in registration order, which is also the order its icons
     * appear in.
     */
    private List<FilterItem> filterItems = new ArrayList<ToolMenu.FilterItem>();

    /**
     * Item whose children are the icons shown now; null until setCanvasContext or a restore sets
     * it.
     */
    private Item rootItem = null;

    /**
     * Item whose children fill the text-button row, or null while no submenu is open.
     */
    private Item btnsRoot = null;

    /**
     * Element the icons were last filtered for, compared by reference in setCanvasContext.
     */
    private CanvasElement element;

    private ButtonGlassPane btnPane;

    private ButtonContainer btnContainer;

    private IconContainer icnContainer;

    private OnToolButtonListener listener;

    private TextBinder textBinder;

    public ToolMenu(Context context) {
        this(context, null);
    }

    /**
     * The inflated layout must hold views with these ids and of these classes, or the casts fail.
     * Each child then keeps a reference back to this menu so its clicks and touches can call in.
     */
    public ToolMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_tool_bar, this);
        btnPane = (ButtonGlassPane) findViewById(R.id.btnPane);
        btnContainer = (ButtonContainer) findViewById(R.id.btnContainer);
        icnContainer = (IconContainer) findViewById(R.id.icnContainer);
        btnPane.setToolMenu(this);
        btnContainer.setToolMenu(this);
        icnContainer.setToolMenu(this);
    }

    /**
     * target is the tool pressed and menuItem is the icon tool whose submenu it came from, or null
     * for a leaf icon. With no listener set, the press is dropped.
     */
    private void fireToolPress(Tool target, Tool menuItem) {
        if (listener != null) {
            listener.onActivateTool(target, menuItem);
        }
    }

    /**
     * Walks the whole tree depth first, so every value item at any depth gets its current text
     * from the TextBinder before buttons are built.
     */
    private void invalidateText(Item menuItem) {
        if (menuItem != null) {
            if (menuItem.iconId == -1 && menuItem.textId == -1) {
                // This item represents a value for the corresponding menu item
                textBinder.bindText(menuItem);
            }
            for (Item i : menuItem.subOptions) {
                invalidateText(i);
            }
        }
    }

    /**
     * Passing null closes the submenu: the button row and glass pane are hidden and no icon stays
     * activated. The tray is only rebuilt for a non-null item.
     */
    private void showSubmenu(Item item) {
        btnsRoot = item;
        invalidateText(btnsRoot);
        if (item != null) {
            btnContainer.update(item);
        }
        icnContainer.setActivated(item);
        btnContainer.setVisibility(item != null ? VISIBLE : GONE);
        btnPane.setVisibility(item == null ? GONE : VISIBLE);
    }

    /**
     * Only the icon item is created here, with no text. Sub-options are added later on the Item
     * that getMenu returns.
     */
    public void add(Tool currentTool, ToolFilter... filters) {
        filterItems.add(new FilterItem(new Item(currentTool, -1, -1), filters));
    }

    /**
     * Returns the first registered item for t, or null if there is none; callers use it to attach
     * sub-options.
     */
    public Item getMenu(Tool t) {
        for (FilterItem i : filterItems) {
            if (i.button.tool == t) {
                return i.button;
            }
        }
        return null;
    }

    /**
     * The state must be the Bundle built by onSaveInstanceState. Icons are restored before the
     * submenu so the icon row exists when showSubmenu marks the activated one.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        rootItem = bundle.getParcelable("icons");
        btnsRoot = bundle.getParcelable("btns");
        if (rootItem != null) icnContainer.update(rootItem);
        if (btnsRoot != null) showSubmenu(btnsRoot);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
        // Nulls are stored as they are, so a menu with no context or no open submenu restores to
        // the same.
        bundle.putParcelable("icons", rootItem);
        bundle.putParcelable("btns", btnsRoot);
        return bundle;
    }

    /**
     * Rebuilds the icons only when there are none yet or the element is a different object.
     * Otherwise it keeps the open submenu and just refreshes its texts and buttons, so edits to
     * the same element update the shown values without closing the menu.
     */
    public void setCanvasContext(CanvasElement e) {
        if (rootItem == null || e != element) {
            Item item = new Item(null, -1, -1);
            for (FilterItem fi : filterItems) {
                // The break adds a tool at most once even when several filters accept the element.
                // A tool registered with no filters never appears.
                for (ToolFilter tf : fi.filters) {
                    if (tf.filter(e)) {
                        item.subOptions.add(fi.button);
                        break;
                    }
                }
            }
            icnContainer.update(item);
            rootItem = item;
            this.element = e;
            showSubmenu(null);
        } else {
            invalidateText(btnsRoot);
            if (btnsRoot != null) {
                btnContainer.update(btnsRoot);
            }
        }
    }

    public void setOnToolButtonListener(OnToolButtonListener listener) {
        this.listener = listener;
    }

    public void setTextBinder(TextBinder binder) {
        this.textBinder = binder;
    }

    /**
     * Pairs an icon item with the filters that decide whether it is shown.
     */
    private class FilterItem {
        private ToolFilter[] filters;
        private Item button;

        FilterItem(Item button, ToolFilter... filters) {
            this.filters = filters;
            this.button = button;
        }
    }

    /**
     * Scrollable row of text buttons for the open submenu.
     */
    public static class ButtonContainer extends HorizontalScrollView {

        private ToolMenu toolMenu;

        private ViewGroup tray;

        public ButtonContainer(Context context, AttributeSet attrs) {
            super(context, attrs);
            inflate(context, R.layout.widget_tool_text_bar, this);
            tray = (ViewGroup) findViewById(R.id.tray);
            setFillViewport(true);
            setHorizontalScrollBarEnabled(false);
        }

        /**
         * Clears the tray before refilling it, so repeated calls don't pile up buttons. A positive
         * textId is used as a string resource; otherwise the text set by the binder is shown. The
         * click passes the parent's tool along so the listener knows which menu the value came
         * from.
         */
        private void update(final Item root) {
            tray.removeAllViews();
            for (final Item item : root.subOptions) {
                inflate(getContext(), R.layout.widget_tool_text_button, tray);
                Button btn = (Button) tray.getChildAt(tray.getChildCount() - 1);
                btn.setBackgroundResource(item.textBg);
                if (item.textId > 0) {
                    btn.setText(item.textId);
                } else {
                    btn.setText(item.textStr);
                }
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toolMenu.fireToolPress(item.tool, root.tool);
                    }
                });
            }
        }

        public void setToolMenu(ToolMenu menu) {
            toolMenu = menu;
        }
    }

    /**
     * Scrollable row of icons that remembers one scroll position for each distinct set of icons.
     */
    public static class IconContainer extends HorizontalScrollView {

        private ToolMenu toolMenu;

        private LinearLayout tray;

        /**
         * Horizontal scroll offsets keyed by the identifier of the root Item they belong to.
         */
        private Map<String, Integer> cachedScrolls = new HashMap<String, Integer>();

        private String currentItemId;

        public IconContainer(Context context, AttributeSet attrs) {
            super(context, attrs);
            setFillViewport(true);
            inflate(context, R.layout.widget_tool_icon_bar, this);
            tray = (LinearLayout) findViewById(R.id.tray);
            setHorizontalScrollBarEnabled(false);
        }

        private int getSavedScrollPos(String id) {
            // Unknown ids, including null before the first update, start at 0.
            return !cachedScrolls.containsKey(id) ? 0 : cachedScrolls.get(id);
        }

        /**
         * Items with sub-options toggle their submenu. Leaf items close any open submenu and fire
         * their tool at once. The tag lets setActivated find the view for an item.
         */
        private void update(Item root) {
            currentItemId = root.identifier();
            tray.removeAllViews();
            for (final Item item : root.subOptions) {
                inflate(getContext(), R.layout.widget_tool_icon_button, tray);
                View view = tray.getChildAt(tray.getChildCount() - 1);
                ImageView icon = (ImageView) view.findViewById(R.id.icon_view);
                if (item.subOptions.size() > 0) {
                    view.setOnClickListener(new ShowButtonsListener(toolMenu, this, item));
                } else {
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setActivated(null);
                            toolMenu.showSubmenu(null);
                            toolMenu.fireToolPress(item.tool, null);
                        }
                    });
                }

                icon.setImageResource(item.iconId);
                view.setTag(item);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // Applied on each layout, after the new children have sizes, so returning to the same
            // set of icons restores where the row was left.
            scrollTo(getSavedScrollPos(currentItemId), 0);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            // Skips scrolls that happen before the first update, when no id exists yet.
            if (currentItemId != null) {
                cachedScrolls.put(currentItemId, l);
            }
        }

        /**
         * Compares tags by identity, so only the view holding that same Item object is activated;
         * null clears all.
         */
        public void setActivated(Item selected) {
            for (int i = 0; i < tray.getChildCount(); ++i) {
                View view = tray.getChildAt(i);
                view.setActivated(view.getTag() == selected);
            }
        }

        public void setToolMenu(ToolMenu menu) {
            this.toolMenu = menu;
        }
    }

    /**
     * Lays children out in one row, giving each at least an equal share of the inner width, so a
     * few short buttons fill the row evenly.
     */
    public static class ButtonTray extends FrameLayout {

        private int minChildWidthWithMargin;

        public ButtonTray(Context context) {
            super(context);
        }

        public ButtonTray(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int x = getPaddingLeft();
            final ViewGroup parent = this;
            for (int i = 0; i < parent.getChildCount(); i++) {
                MarginLayoutParams p = (MarginLayoutParams) parent.getChildAt(i).getLayoutParams();
                View c = parent.getChildAt(i);
                int w = c.getMeasuredWidth();
                // A child narrower than its share, margins included, is stretched to it; wider
                // children keep their measured width.
                if (p.leftMargin + w + p.rightMargin < minChildWidthWithMargin) {
                    w = minChildWidthWithMargin - (p.leftMargin + p.rightMargin);
                }
                x += p.leftMargin;
                // Each child spans the full height between the top and bottom margins and padding.
                c.layout(l + x, p.topMargin + getPaddingTop(), (l + x) + w, b - (p.bottomMargin + getPaddingBottom()));
                x += p.rightMargin + w;
            }
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            super.onMeasure(wSpec, hSpec);

            int widthSize = MeasureSpec.getSize(wSpec);
            int heightSize = MeasureSpec.getSize(hSpec);

            int maxHeight = 0;
            int maxWidth = 0;

            int ptop = getPaddingTop();
            int pbot = getPaddingBottom();

            // Example: a width of 600 px with no padding and 3 children gives 200. A child 120
            // wide with margins of 10 each counts as 200 and is laid out 180 wide.
            minChildWidthWithMargin = (widthSize - (getPaddingLeft() + getPaddingRight())) / getChildCount();

            maxWidth += getPaddingLeft() + getPaddingRight();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                MarginLayoutParams p = (MarginLayoutParams) getChildAt(i).getLayoutParams();
                measureChild(child, wSpec, hSpec);
                int cwm = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                int chm = child.getMeasuredHeight() + p.topMargin + p.bottomMargin;
                // Width sums, for each child, the larger of its width with margins and the share.
                // Height is the tallest child plus margins and padding.
                maxWidth += cwm < minChildWidthWithMargin ? minChildWidthWithMargin : cwm;
                maxHeight = Math.max(chm + ptop + pbot, maxHeight);
            }

            setMeasuredDimension(maxWidth, maxHeight);
        }
    }

    /**
     * Layer that is shown only while a submenu is open.
     */
    public static class ButtonGlassPane extends FrameLayout {

        private ToolMenu toolMenu;

        public ButtonGlassPane(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Any touch that reaches the pane closes the submenu. Returning false lets the touch
            // still go on to its children.
            toolMenu.showSubmenu(null);
            return false;
        }

        public void setToolMenu(ToolMenu menu) {
            this.toolMenu = menu;
        }
    }

    /**
     * Toggles a submenu. While the pane is visible, any icon click closes it, even a click on
     * another icon; otherwise the click opens this item's sub-options.
     */
    private static class ShowButtonsListener implements OnClickListener {

        private ToolMenu toolMenu;

        private IconContainer trigger;

        private Item parent;

        public ShowButtonsListener(ToolMenu toolMenu, IconContainer trigger, Item parent) {
            this.toolMenu = toolMenu;
            this.parent = parent;
            this.trigger = trigger;
        }

        @Override
        public void onClick(View v) {
            if (toolMenu.btnPane.getVisibility() == VISIBLE) {
                toolMenu.showSubmenu(null);
            } else {
                toolMenu.showSubmenu(parent);
            }
        }

    }

}
