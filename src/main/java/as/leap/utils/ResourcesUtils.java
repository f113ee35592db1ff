/*
 * Looks up Android resources by name at run time instead of through generated R constants. Every
 * lookup goes through getResourceId, which asks Resources.getIdentifier for a name of a given type
 * in the application's own package. Each accessor comes in two forms: one takes a Context and the
 * other uses LeapCloud.getApplicationContext(). Most return only the numeric id (id, layout,
 * color, attr, anim, array, menu, strId), while str, drawable and dimen go on to load the resource
 * itself.
 */
package as.leap.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import as.leap.LeapCloud;

public class ResourcesUtils {
    /**
     * getIdentifier returns 0 when no resource with that name and type exists, so the id-returning
     * methods hand 0 to their callers rather than throwing.
     */
    private static int getResourceId(Context context, String pType, String pName) {
        return context.getResources().getIdentifier(pName, pType, context.getPackageName());
    }

    /**
     * The id is resolved through the application context, but the search covers only the given
     * view's subtree.
     */
    public static View find(View parent, String id) {
        return parent.findViewById(id(id));
    }

    public static View find(Dialog parent, String id) {
        return parent.findViewById(id(id));
    }

    public static int id(Context context, String id) {
        return getResourceId(context, "id", id);
    }

    public static int id(String id) {
        return id(LeapCloud.getApplicationContext(), id);
    }

    /**
     * A name that resolves to 0 makes getString throw Resources.NotFoundException.
     */
    public static String str(Context context, String string) {
        return context.getString(getResourceId(context, "string", string));
    }

    public static int strId(String string) {
        return getResourceId(LeapCloud.getApplicationContext(), "string", string);
    }


    public static String str(String string) {
        return str(LeapCloud.getApplicationContext(), string);
    }

    public static int layout(Context context, String id) {
        return getResourceId(context, "layout", id);
    }

    public static int layout(String id) {
        return layout(LeapCloud.getApplicationContext(), id);
    }

    public static Drawable drawable(Context context, String id) {
        return context.getResources().getDrawable(getResourceId(context, "drawable", id));
    }

    public static Drawable drawable(String id) {
        return drawable(LeapCloud.getApplicationContext(), id);
    }

    public static int dimen(String id) {
        return dimen(LeapCloud.getApplicationContext(), id);
    }

    /**
     * getDimensionPixelSize converts the dimension to whole pixels for the current display.
     */
    public static int dimen(Context context, String id) {
        return context.getResources().getDimensionPixelSize(getResourceId(context, "dimen", id));
    }

    /**
     * Returns the resource id, not the color value, so it must still be resolved through Resources
     * before use.
     */
    public static int color(Context context, String id) {
        return getResourceId(context, "color", id);
    }

    public static int color(String id) {
        return color(LeapCloud.getApplicationContext(), id);
    }

    public static int attr(Context context, String id) {
        return getResourceId(context, "attr", id);
    }

    public static int attr(String id) {
        return attr(LeapCloud.getApplicationContext(), id);
    }

    public static int anim(Context context, String id) {
        return getResourceId(context, "anim", id);
    }

    public static int anim(String id) {
        return getResourceId(LeapCloud.getApplicationContext(), "anim", id);
    }

    public static int array(Context context, String id) {
        return getResourceId(context, "array", id);
    }

    public static int array(String id) {
        return getResourceId(LeapCloud.getApplicationContext(), "array", id);
    }

    public static int menu(Context context, String id) {
        return getResourceId(context, "menu", id);
    }

    public static int menu(String id) {
        return getResourceId(LeapCloud.getApplicationContext(), "menu", id);
    }
}
