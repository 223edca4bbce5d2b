/**
 * Told when the game server sends the device id (GameConfig.deviceId). Nothing else in the client
 * reads the id, so there is nothing to bring up to date.
 */
public final class DeviceSync {
    public static void onDeviceIdReceived() {
    }
}
