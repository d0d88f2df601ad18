// Stand-in for Minecraft's Options: the camera type and mouse sensitivity the mod reads.
package net.minecraft.client;

public class Options {
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
    /** The use key (right mouse button); a test holds it with {@code keyUse.setDown(true)}. */
    public final KeyMapping keyUse = new KeyMapping("key.use", 1);

    public CameraType getCameraType() {
        return cameraType;
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }
}
