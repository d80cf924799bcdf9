/*
 * Converts between JSON canvas documents and trees of drawable elements, and creates new elements
 * with default styling. Deserializing parses the JSON with a static Gson that picks each node's
 * model class from its "className" field, then walks the node tree depth-first and wraps each node
 * in a matching element subclass, linking children to parents. Serializing goes the other way: it
 * rewrites each container node's children array from the element tree, then wraps the root canvas
 * with an empty task list. The new* methods build a fresh model node, apply the default style
 * blocks, set type-specific fields, and wrap it in its element class using the stored application
 * context.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.elements.CanvasPath;
import com.dorvoto.canvas.elements.CanvasRaster;
import com.dorvoto.canvas.elements.CanvasShape;
import com.dorvoto.canvas.elements.CanvasText;
import com.dorvoto.canvas.elements.ElementFactory;
import com.dorvoto.canvas.elements.Type;
import com.dorvoto.canvas.font.TtfFont;
import com.dorvoto.canvas.plexi.model.ArtBoard;
import com.dorvoto.canvas.plexi.model.Canvas;
import com.dorvoto.canvas.plexi.model.CanvasNode;
import com.dorvoto.canvas.plexi.model.CanvasNodeBase;
import com.dorvoto.canvas.plexi.model.CanvasWithTasks;
import com.dorvoto.canvas.plexi.model.CompoundPath;
import com.dorvoto.canvas.plexi.model.DataObject;
import com.dorvoto.canvas.plexi.model.FillStyleData;
import com.dorvoto.canvas.plexi.model.Group;
import com.dorvoto.canvas.plexi.model.ItemPropsData;
import com.dorvoto.canvas.plexi.model.Path;
import com.dorvoto.canvas.plexi.model.Raster;
import com.dorvoto.canvas.plexi.model.ShadowStyleData;
import com.dorvoto.canvas.plexi.model.Shape;
import com.dorvoto.canvas.plexi.model.StrokeStyleData;
import com.dorvoto.canvas.plexi.model.Task;
import com.dorvoto.canvas.plexi.model.TaskList;
import com.dorvoto.canvas.plexi.model.Text;
import com.dorvoto.canvas.plexi.model.TextBlock;
import com.dorvoto.canvas.plexi.model.TextStyleData;
import com.dorvoto.canvas.plexi.parser.RuntimeTypeAdapterFactory;
import com.dorvoto.canvas.util.PathSegment;

import java.util.List;

public class PlexiElementFactory implements ElementFactory {

    /**
     * Shared by all instances and built once in the static block, so the subtype registrations
     * below apply to every deserialize and serialize call.
     */
    private static Gson gson;

    static {
        final GsonBuilder builder = new GsonBuilder();
        // Polymorphic nodes are resolved by the "className" JSON field; each label below must
        // match the className string the new* methods write, or round-tripped nodes would parse as
        // a different class.
        final RuntimeTypeAdapterFactory<CanvasNode> typeFactory = RuntimeTypeAdapterFactory
                .of(CanvasNode.class, "className");
        typeFactory.registerSubtype(Shape.class, "Shape");
        typeFactory.registerSubtype(Raster.class, "Raster");
        typeFactory.registerSubtype(Canvas.class, "Canvas");
        typeFactory.registerSubtype(Group.class, "Group");
        typeFactory.registerSubtype(Path.class, "Path");
        typeFactory.registerSubtype(Text.class, "Text");
        typeFactory.registerSubtype(CompoundPath.class, "CompoundPath");
        // CanvasNode itself is registered as the default subtype for this adapter factory.
        typeFactory.registerDefaultSubtype(CanvasNode.class);
        builder.registerTypeAdapterFactory(typeFactory);

        gson = builder.create();
    }

    private Context context;

    public PlexiElementFactory(Context context) {
        // Only the application context is kept, so elements built here do not hold on to a
        // shorter-lived context passed in.
        this.context = context.getApplicationContext();
    }


    /**
     * Each default-style builder returns fresh objects and arrays, so no two nodes share a mutable
     * style array.
     */
    private FillStyleData newDefaultFillStyle() {

        FillStyleData defaultFillStyle = new FillStyleData();
        defaultFillStyle.fillColor = new float[]{0, 0, 0, 0};
        defaultFillStyle.fillRule = "nonzero";
        return defaultFillStyle;

    }

    private ItemPropsData newDefaultItemProps() {

        ItemPropsData defaultItemProps = new ItemPropsData();
        defaultItemProps.data = new DataObject();
        // Identity transform, so new nodes start with no translation, rotation or scale.
        defaultItemProps.matrix = new float[]{1, 0, 0, 1, 0, 0};
        defaultItemProps.opacity = 1;
        return defaultItemProps;

    }

    private ShadowStyleData newDefaultShadowStyle() {

        ShadowStyleData defaultShadowStyle = new ShadowStyleData();
        defaultShadowStyle.shadowBlur = 0;
        defaultShadowStyle.shadowColor = new float[]{0, 0, 0, 1};
        defaultShadowStyle.shadowOffset = new float[]{0, 0};
        return defaultShadowStyle;

    }

    private StrokeStyleData newDefaultStrokeStyle() {

        StrokeStyleData defaultStrokeStyle = new StrokeStyleData();
        // Zero stroke width by default, so shapes and paths get a stroke color but a width of 0
        // until it is changed.
        defaultStrokeStyle.strokeWidth = 0;
        defaultStrokeStyle.strokeScaling = false;
        defaultStrokeStyle.strokeCap = "butt";
        defaultStrokeStyle.strokeJoin = "miter";
        defaultStrokeStyle.strokeColor = new float[]{0, 0, 0, 1};
        defaultStrokeStyle.miterLimit = 10;
        defaultStrokeStyle.dashArray = new float[]{};
        defaultStrokeStyle.dashOffset = 0;
        return defaultStrokeStyle;

    }

    /**
     * Replaces all four style blocks outright, so anything set on these fields earlier is lost;
     * callers set custom colors only after this call.
     */
    private void setDefaults(CanvasNodeBase node) {
        node.fillStyle = newDefaultFillStyle();
        node.strokeStyle = newDefaultStrokeStyle();
        node.itemProps = newDefaultItemProps();
        node.shadowStyle = newDefaultShadowStyle();
    }

    /**
     * Depth-first: the element is attached to its parent before its own children are converted,
     * and only Canvas and Group nodes contribute children.
     */
    private CanvasElement toCanvasElement(PlexiCanvasElement parent, CanvasNode node) {

        PlexiCanvasElement element = this.map(node);

        if (parent != null) {
            parent.addChild(element);
        }

        CanvasNode[] children = null;

        if (node instanceof Canvas) {
            children = ((Canvas) node).children;
        }

        if (node instanceof Group) {
            children = ((Group) node).children;
        }

        // A null children array marks a leaf and skips the loop.
        for (int i = 0; children != null && i < children.length; i++) {
            toCanvasElement(element, children[i]);
        }

        return element;
    }

    public CanvasDocument deserialize(String string) {
        CanvasWithTasks canvas = gson.fromJson(string, CanvasWithTasks.class);
        // The cast holds only when the root node maps to an element that is a CanvasDocument, as
        // the "Canvas" className does via PlexiDocument.
        CanvasDocument document = (CanvasDocument) toCanvasElement(null, canvas.canvas);
        // Invalidation runs once after the whole tree is linked, not per child during the walk.
        document.invalidateChildren();
        return document;
    }

    /**
     * Any Type value without its own case, including ones unknown here, yields a PlexiUnknown
     * wrapper so deserialization does not stop on an unrecognized node.
     */
    PlexiCanvasElement map(CanvasNode node) {
        switch (Type.find(node.className)) {
            case PATH:
                return new PlexiPathSimple(context, (Path) node);
            case COM_PATH:
                return new PlexiPathCompound(context, (CompoundPath) node);
            case CANVAS:
                return new PlexiDocument(context, (Canvas) node);
            case RASTER:
                return new PlexiRaster(context, (Raster) node);
            case TEXT:
                return new PlexiText(context, (Text) node);
            case SHAPE:
                return new PlexiShape(context, (Shape) node);
            case GROUP:
                return new PlexiGroup(context, (Group) node);

            default:
                return new PlexiUnknown(context, node);
        }
    }

    /**
     * Builds one child Path per segment, reusing each contour point array by reference rather than
     * copying it; children keep the identity matrix, so PlexiPathCompound bakes no extra transform
     * into them.
     */
    public CanvasPath newCompoundPath(List<PathSegment> segment) {

        Path[] paths = new Path[segment.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = new Path();
            paths[i].className = "Path";
            PathSegment segmentElement = segment.get(i);
            List<float[]> segmentList = segmentElement.getContourPoints();
            float[][] contourSegments = new float[segmentList.size()][];
            for (int j = 0; j < segmentList.size(); j++) {
                contourSegments[j] = segmentList.get(j);
            }
            paths[i].segments = contourSegments;
            paths[i].closed = segmentElement.isClosed();
            setDefaults(paths[i]);
        }

        CompoundPath compoundPath = new CompoundPath();
        compoundPath.className = "CompoundPath";
        compoundPath.children = paths;
        setDefaults(compoundPath);
        // Marks the result as finger-drawn, which makes PlexiPathCompound.isFillable return false
        // for it.
        compoundPath.itemProps.data.isAndroidFingerDraw = true;
        return new PlexiPathCompound(context, compoundPath);
    }

    /**
     * Creates a white artboard at the origin with the given pixel size; no children array is set,
     * so the document starts empty.
     */
    public CanvasDocument newDocument(String name, int width, int height) {

        ArtBoard artboard = new ArtBoard();
        artboard.size = new float[]{width, height};
        artboard.point = new float[]{0, 0};
        artboard.fillColor = new float[4];
        Util.setColor(artboard.fillColor, Color.WHITE);

        Canvas canvas = new Canvas();
        canvas.artboard = artboard;
        canvas.className = "Canvas";
        canvas.title = name;

        return new PlexiDocument(context, canvas);
    }


    /**
     * Same as newRectangle except for the "ellipse" type: opaque 0xffC0CCDA fill and a black
     * stroke whose width stays 0 from the defaults.
     */
    public CanvasShape newEllipse(int width, int height) {

        Shape shape = new Shape();
        shape.radius = new float[]{0, 0};
        shape.size = new float[]{width, height};
        shape.type = "ellipse";
        shape.className = "Shape";
        setDefaults(shape);
        Util.setArgbFillColor(shape.fillStyle, 0xffC0CCDA);
        Util.setArgbStrokeColor(shape.strokeStyle, 0xff000000);

        return new PlexiShape(context, shape);

    }

    public CanvasElement newGroup() {

        Group group = new Group();
        group.className = "Group";

        group.itemProps = new ItemPropsData();
        group.itemProps.matrix = new float[]{1, 0, 0, 1, 0, 0};
        setDefaults(group);
        return new PlexiGroup(context, group);
    }

    /**
     * Single-contour counterpart of newCompoundPath, with the same by-reference point arrays and
     * default styles, but no finger-draw flag.
     */
    public CanvasPath newPath(PathSegment pathSegment) {
        Path segments = new Path();
        segments.className = "Path";
        List<float[]> segmentList = pathSegment.getContourPoints();
        float[][] contourSegments = new float[segmentList.size()][];
        for (int i = 0; i < segmentList.size(); i++) {
            contourSegments[i] = segmentList.get(i);
        }
        segments.segments = contourSegments;
        segments.closed = pathSegment.isClosed();
        setDefaults(segments);
        return new PlexiPathSimple(context, segments);

    }

    public CanvasRaster newRaster(String name, int width, int height, int limitTextureSize) {

        Raster raster = new Raster();
        raster.className = "Raster";
        raster.source = name;
        raster.radius = new float[]{0, 0};
        raster.size = new float[]{width, height};
        setDefaults(raster);
        Util.setArgbStrokeColor(raster.strokeStyle, 0xff000000);
        PlexiRaster plexiRaster = new PlexiRaster(context, raster);
        Matrix matrix = new Matrix(plexiRaster.getMatrix());
        // Scales the raster so its width matches the texture limit, e.g. width 4000 and limit 2048
        // give 0.512, making it 2048 wide on screen; a smaller width is scaled up.
        float scale = (float) limitTextureSize / width;
        matrix.postScale(scale, scale);
        plexiRaster.setMatrix(matrix);
        return plexiRaster;
    }

    public CanvasShape newRectangle(int width, int height) {
        Shape shape = new Shape();
        shape.radius = new float[]{0, 0};
        shape.size = new float[]{width, height};
        shape.type = "rectangle";
        shape.className = "Shape";
        setDefaults(shape);
        Util.setArgbFillColor(shape.fillStyle, 0xffC0CCDA);
        Util.setArgbStrokeColor(shape.strokeStyle, 0xff000000);
        return new PlexiShape(context, shape);
    }

    /**
     * Uses the default TtfFont's family and weight; italic is set only when the font's style is
     * exactly "italic".
     */
    public CanvasText newText(String text, int width) {

        TtfFont font = TtfFont.getDefault();

        Text plexiText = new Text();
        plexiText.className = "Text";
        plexiText.sizing = new String[]{"absolute", "auto"};
        plexiText.size = new float[]{width, 0};
        plexiText.blocks = new TextBlock[7];

        plexiText.style = new TextStyleData();
        plexiText.style.letterSpacingUnit = "px";
        plexiText.style.fontSizeUnit = "px";
        plexiText.style.lineHeightUnit = "px";
        plexiText.style.fontSize = 25;
        plexiText.style.lineHeight = 27;
        plexiText.style.letterSpacing = 0f;
        plexiText.style.fontFamily = font.getFamily();
        plexiText.style.fontWeight = font.getWeight();
        plexiText.style.italic = "italic".equals(font.getStyle());
        plexiText.style.align = "left";
        plexiText.style.color = new float[4];
        Util.setArgbTextColor(plexiText.style, 0xffC0CCDA);

        // One TextBlock per line; String.split drops trailing empty strings, so "a\nb\n" gives two
        // blocks, while "" gives one empty block.
        final String[] lines = text.split("\n");
        plexiText.blocks = new TextBlock[lines.length];

        for (int i = 0; i < plexiText.blocks.length; i++) {
            plexiText.blocks[i] = new TextBlock();
            plexiText.blocks[i].text = lines[i];
        }

        setDefaults(plexiText);

        return new PlexiText(context, plexiText);
    }

    /**
     * The document must be a PlexiCanvasElement whose node is a Canvas, since both casts depend on
     * it; tasks are always written as an empty list.
     */
    public String serialize(CanvasDocument document) {

        PlexiCanvasElement element = (PlexiCanvasElement) document;
        CanvasNode canvasNode = toCanvasNode(element);

        CanvasWithTasks canvasWithTasks = new CanvasWithTasks();
        canvasWithTasks.canvas = (Canvas) canvasNode;
        canvasWithTasks.tasks = new TaskList();
        canvasWithTasks.tasks.className = "TaskList";
        canvasWithTasks.tasks.tasks = new Task[0];

        return gson.toJson(canvasWithTasks, CanvasWithTasks.class);
    }

    /**
     * Rebuilds children arrays so the model matches the element tree's current order, e.g. after
     * children were added or reordered.
     */
    public CanvasNode toCanvasNode(PlexiCanvasElement element) {

        CanvasNode node = element.getNode();

        CanvasNode[] nodes = new CanvasNode[element.getChildCount()];
        for (int i = 0; i < element.getChildCount(); i++) {
            PlexiCanvasElement plexiElement = (PlexiCanvasElement) element.getChild(i);
            nodes[i] = plexiElement.getNode();
            // The result is not used; the call runs for its side effect of rewriting the children
            // array on the child's node.
            toCanvasNode(plexiElement);

        }

        // Only Group and Canvas nodes store children; for other nodes the built array is
        // discarded.
        if (node instanceof Group) {
            ((Group) node).children = nodes;
        }

        if (node instanceof Canvas) {
            ((Canvas) node).children = nodes;
        }

        return node;
    }
}
