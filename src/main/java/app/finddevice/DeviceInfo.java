/*
 * Holds a device's name, image path and uuid; name and image path can be replaced later, but the
 * uuid is set only by the constructor.
 */
package app.finddevice;

public final class DeviceInfo {
    private String name;
    private String imagePath;
    private String uuid;

    public DeviceInfo(String name, String imagePath, String uuid) {
        super();
        this.name = name;
        this.imagePath = imagePath;
        this.uuid = uuid;
    }

    public final String getImagePath() {
        return this.imagePath;
    }
    public final String getName() {
        return this.name;
    }

    public final String getUuid() {
        return this.uuid;
    }
    public final void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
    public final void setName(String name) {
        this.name = name;
    }
}
