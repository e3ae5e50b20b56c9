package com.qualcomm.qce.allplay.controllersdk;

/**
 * Stand-in (AllPlay controller SDK): what a controller hears from the player manager. Every
 * callback arrives on the main thread.
 */
public interface IControllerEventListener {
    void onDeviceAdded(Device device);

    void onDeviceRemoved(Device device);

    void onDeviceAutoUpdateChanged(Device device, boolean automatic);

    UserPassword onDevicePasswordRequested(Device device);

    void onOnboardingStateChanged(String deviceId, OnboardingState state);

    void onDeviceBatteryStatusChanged(Device device, boolean charging, int powerSource, int level, int timeRemaining);

    void onDeviceConnectionStateChanged(Device device, ConnectionState state);

    void onDeviceDisplayNameChanged(Device device, String displayName);

    void onDeviceUpdateAvailable(Device device);

    void onDeviceUpdatePhysicalRebootRequired(Device device);

    void onDeviceUpdateProgressChanged(Device device, double progress);

    void onDeviceUpdateStarted(Device device);

    void onDeviceUpdateStatusChanged(Device device, UpdateStatus status);

    void onPlayerDisplayNameChanged(Player player, String displayName);

    void onPlayerInputSelectorChanged(Player player, String input);

    void onPlayerInterruptibleChanged(Player player, boolean interruptible);

    void onPlayerPartyModeEnabledChanged(Player player, boolean enabled);

    void onPlayerVolumeEnabledChanged(Player player, boolean enabled);

    void onPlayerVolumeStateChanged(Player player, int volume);

    void onPlaylistChanged(Playlist playlist);

    void onPlaylistLoopStateChanged(Playlist playlist, LoopMode loopMode);

    void onPlaylistShuffleStateChanged(Playlist playlist, ShuffleMode shuffleMode);

    void onZoneAdded(Zone zone);

    void onZoneRemoved(Zone zone);

    void onZoneControlsEnabledChanged(Zone zone);

    void onZoneIDChanged(Zone zone, String oldId);

    void onZonePlaybackError(Zone zone, int index, Error error, String description);

    void onZonePlayerStateChanged(Zone zone, PlayerState state);

    void onZonePlayersListChanged(Zone zone);
}
