// Stand-in for the Batch SDK's PushNotificationType (com.batch.android, not served).
package com.batch.android;

public enum PushNotificationType {
    NONE, ALERT, LIGHTS, SOUND, VIBRATE
}
