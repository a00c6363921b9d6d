/*
 * Exposes the AndroidX core accessibility-heading tag id as a static constant.
 */
package app.resources;

public abstract class ResourceIds {
	public static final int resId = androidx.core.R.id.tag_accessibility_heading;
}
