package com.ralvalor.multichip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.ralvalor.multichip.process.tfcard.TFCardUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Test helpers: a simulated TF card on the storage root, the app's service bound through its
 * manifest, and the app's singletons reset between tests (Robolectric keeps static state).
 */
public class TestChips {
    /**
     * Each class named here needs a static field called "instance". Renaming that field makes
     * reset throw NoSuchFieldException.
     */
    private static final String[] SINGLETONS = {
            "com.ralvalor.multichip.GetMultiJniApiBinder",
            "com.ralvalor.multichip.MultiChipUnitePinBinder",
            "com.ralvalor.multichip.AccessControlManager",
            "com.ralvalor.datapersistence.DataPersistence",
            "com.ralvalor.multichip.process.tfcard.TFHandle",
            "com.ralvalor.multichip.process.coveredcard.CCHandleInit",
            "com.ralvalor.multichip.process.coveredcard.CCJniApiBinder",
            "com.ralvalor.multichip.process.coveredcard.CCCacheManager"};
    /**
     * Only the most recently inserted card is remembered. reset and removeTfCard delete that file.
     */
    private static File card;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Resets the app's singletons and takes out the card of an earlier test. */
    public static void reset() throws Exception {
        // Null until the first insertTfCard of the run.
        if (card != null) {
            card.delete();
        }
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Lets the clock pass the one second within which getMultiJniApi repeats its last list. */
    public static void afterOneSecond() {
        // 1001 ms rather than 1000, so the time passed is strictly more than one second.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
    }

    public static File storageRoot() {
        // The first suspected path is taken as the root. An empty list throws here.
        return new File(TFCardUtils.getSuspicionSDCardPath(app()).get(0));
    }

    /** Puts a new simulated TF card on the storage root; returns its id. */
    public static String insertTfCard() throws IOException {
        // A random UUID without its hyphens gives 32 hex characters.
        return insertTfCard(UUID.randomUUID().toString().replace("-", ""));
    }

    public static String insertTfCard(String id) throws IOException {
        storageRoot().mkdirs();
        // The card is this one file with its id on the first line. A second insert overwrites it.
        card = new File(storageRoot(), "safekey-card.txt");
        try (FileWriter writer = new FileWriter(card)) {
            writer.write(id + "\n");
        }
        return id;
    }

    public static void removeTfCard() {
        // Throws NullPointerException if no card has been inserted since the class loaded.
        card.delete();
    }

    /** Builds and creates the service that the manifest declares for the intent, as the host would. */
    public static ServiceController<? extends Service> service(Intent intent) throws Exception {
        // Limits resolution to the app's own package. If nothing resolves, the next line throws
        // NullPointerException.
        intent.setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create();
    }

    /** Binds the service that the manifest declares for the action, as a client would. */
    public static IBinder bind(String action) throws Exception {
        Intent intent = new Intent(action);
        // Every bind builds and creates a new service instance.
        return service(intent).get().onBind(intent);
    }

    /**
     * Runs a call that waits on the app's services as Android would run it: meanwhile starts the
     * services that the app starts and runs the main looper.
     */
    public static <T> T asHost(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // The call blocks until the services it waits on start, and they start only when this loop
        // drives them, so the call runs on another thread.
        new Thread(task).start();
        while (!task.isDone()) {
            Intent started = shadowOf(app()).getNextStartedService();
            if (started != null) {
                // Starts each service that the app asked for, with flags 0 and startId 1.
                service(started).startCommand(0, 1);
            }
            // Runs work queued on the main looper so that callbacks posted there reach the waiting
            // call.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A last idle delivers messages posted just before the call finished.
        shadowOf(Looper.getMainLooper()).idle();
        // If the call threw, its exception comes back wrapped in an ExecutionException.
        return task.get();
    }

    /** What the TF service calls back. */
    public static class ChipInfo extends CallBackInfo.Stub {
        public String latchTag;
        public String name;
        public List<Bundle> bundles;

        @Override
        public void callBack(String latchTag, String name, List<Bundle> bundles) {
            this.latchTag = latchTag;
            this.name = name;
            this.bundles = bundles;
        }
    }

    /** Starts the TF service with action getChipInfo, as a client app would. */
    public static ChipInfo chipInfo() throws Exception {
        ChipInfo chipInfo = new ChipInfo();
        Bundle bundle = new Bundle();
        bundle.putBinder("binder", chipInfo);
        Intent intent = new Intent("getChipInfo").putExtra("latchTag", "latch").putExtra("bundle", bundle);
        // Callers read the fields right after this returns, so they rely on the callback running
        // during startCommand.
        service(intent).startCommand(0, 1);
        return chipInfo;
    }

    /** The ISkfChip binder of the TF card that the TF service hands out. */
    public static ISkfChip tfChip() throws Exception {
        // Takes the first bundle, so it throws IndexOutOfBoundsException when no TF card is
        // present.
        return ISkfChip.Stub.asInterface(chipInfo().bundles.get(0).getBinder("Binder"));
    }

    /** Connects to the chip's card and opens its application; returns the application handle. */
    public static long openApplication(ISkfChip chip) throws Exception {
        long[] handle = new long[1];
        // One array holds both handles: ConnectDev writes the device handle and OpenApplication
        // overwrites it with the application handle. If connecting fails, OpenApplication is
        // skipped.
        if (chip.ConnectDev("".getBytes(), handle) != 0 || chip.OpenApplication(handle[0], "SAFEKEY".getBytes(), handle) != 0) {
            throw new AssertionError("the card's application does not open");
        }
        return handle[0];
    }
}
