package com.ralvalor.multichip;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.ralvalor.multichip.process.tfcard.TFCardUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;

/**
 * Test helpers: a simulated TF card on the storage root, the app's service bound through its
 * manifest, and the app's singletons reset between tests (Robolectric keeps static state).
 */
public class TestChips {
    private static final String[] SINGLETONS = {
            "com.ralvalor.multichip.GetMultiJniApiBinder",
            "com.ralvalor.multichip.MultiChipUnitePinBinder",
            "com.ralvalor.multichip.AccessControlManager",
            "com.ralvalor.datapersistence.DataPersistence",
            "com.ralvalor.multichip.process.tfcard.TFHandle",
            "com.ralvalor.multichip.process.coveredcard.CCHandleInit",
            "com.ralvalor.multichip.process.coveredcard.CCJniApiBinder",
            "com.ralvalor.multichip.process.coveredcard.CCCacheManager"};

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void resetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Lets the clock pass the one second within which getMultiJniApi repeats its last list. */
    public static void afterOneSecond() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
    }

    public static File storageRoot() {
        return new File(TFCardUtils.getSuspicionSDCardPath(app()).get(0));
    }

    /** Puts a new simulated TF card on the storage root; returns its id. */
    public static String insertTfCard() throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        File root = storageRoot();
        root.mkdirs();
        try (FileWriter writer = new FileWriter(new File(root, "safekey-card.txt"))) {
            writer.write(id + "\n");
        }
        return id;
    }

    public static void removeTfCard() {
        new File(storageRoot(), "safekey-card.txt").delete();
    }

    /** Binds the service that the manifest declares for the action, as a client would. */
    public static IBinder bind(String action) throws Exception {
        Intent intent = new Intent(action).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create().get().onBind(intent);
    }
}
