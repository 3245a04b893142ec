// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm): the token scope for push.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
