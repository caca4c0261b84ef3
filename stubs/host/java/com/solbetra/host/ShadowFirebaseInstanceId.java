package com.solbetra.host;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.iid.zzai;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.UUID;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Google's instance-ID service under Robolectric, which has no Firebase app and no
 * network to Google: getInstanceId() completes at once with an ID and a token made on this
 * machine, kept for the life of the process.
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    /**
     * Unlike the real instance ID, which is kept in the app's storage across restarts, these are
     * new in every JVM, so no two runs share a token.
     */
    private static final String ID = UUID.randomUUID().toString();
    private static final String TOKEN = "host-token-" + UUID.randomUUID();

    /** The token this device registers with, as the app's push service would hand it out. */
    public static String token() {
        return TOKEN;
    }

    /**
     * The real instance needs a Firebase app and Google's services; this one is made by the
     * constructor that takes them all, handed none, and its body does not run.
     */
    @Implementation
    protected static FirebaseInstanceId getInstance() {
        return ReflectionHelpers.callConstructor(FirebaseInstanceId.class,
                ClassParameter.from(FirebaseApp.class, null),
                ClassParameter.from(zzai.class, null),
                ClassParameter.from(Executor.class, null),
                ClassParameter.from(Executor.class, null),
                ClassParameter.from(Subscriber.class, null),
                ClassParameter.from(UserAgentPublisher.class, null),
                ClassParameter.from(HeartBeatInfo.class, null));
    }

    /** zzai is firebase-iid 20.0.1's name for the class that reads the app's IDs. */
    @Implementation
    protected void __constructor__(FirebaseApp app, zzai ids, Executor first, Executor second,
            Subscriber subscriber, UserAgentPublisher publisher, HeartBeatInfo heartBeatInfo) {
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return ID;
            }

            @Override
            public String getToken() {
                return TOKEN;
            }
        });
    }
}
