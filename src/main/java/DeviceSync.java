/** Told when the game server sends the device id (GameConfig.deviceId). */
public final class DeviceSync {
    public static void onDeviceIdReceived() {
    }
}
