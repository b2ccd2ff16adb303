/*
 * Keys of the settings store; AppSettings stores each under name(), so renaming a constant loses
 * what was stored under the old name and breaks the link to a same-named default resource in
 * settings.xml.
 */
package com.peltadex.android.horizoncalllibrary;

/**
 * Keys of the settings store. The name of each constant is the key written to the store.
 */
public enum SettingKey {
    // push
    ChosenCustomProgressMedia,
    UsingPushNotifications,
    PushNotificationTokenSent,
    PushNotificationToken,
    RegisterRefreshCompleted,
    // account and servers
    UserExt,
    MessagingServerHost,
    MessagingServerPort,
    VoipServerHost,
    VoipServerPort,
    // calls
    AllowAutomaticQualitySwitching,
    AllowCallRejoining,
    AllowSecureCalls,
    AllowVideoCalls,
    CallQuality,
    DropNPacket,
    DtxSkip,
    EchoCancel,
    EchoDelayBufferSize,
    EchoTailLength,
    EnableAutomaticQualitySwitching,
    IsRecording,
    Quality_Switch_Threshold,
    RecordingEnabled
}
