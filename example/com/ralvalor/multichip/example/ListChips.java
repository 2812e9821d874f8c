package com.ralvalor.multichip.example;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.ralvalor.multichip.IGetMultiJniApi;
import com.ralvalor.multichip.param.JniApiParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/**
 * The start under Robolectric: puts a simulated TF card on the storage root, binds the app's
 * service through its manifest as a client would, lists the chips and prints each one.
 * Run: mvn -q test -Dtest=ListChips -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ListChips {

    @Test
    public void listChips() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The storage root is the part of the first external files dir before /Android/data/.
        // TFCardUtils cuts paths the same way, so the card file lands where the TF provider looks.
        // If the marker is missing, indexOf gives -1 and substring throws.
        String files = app.getExternalFilesDirs(null)[0].getAbsolutePath();
        File root = new File(files.substring(0, files.indexOf("/Android/data/")));
        try (FileWriter writer = new FileWriter(new File(root, "safekey-card.txt"))) {
            writer.write("0123456789abcdef0123456789abcdef\n");
        }

        // Resolving by the IGetMultiJniApi action finds the service the manifest declares for it,
        // the same way a client binding by action would.
        Intent intent = new Intent(IGetMultiJniApi.class.getName()).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        // Robolectric only creates the service. Nothing binds here, so onBind is called by hand
        // with the same intent.
        Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent)
                .create().get();
        IGetMultiJniApi api = IGetMultiJniApi.Stub.asInterface(service.onBind(intent));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // the phone is up for more than the 1 s list cache
        for (Bundle chip : api.getMultiJniApi()) {
            JniApiParam param = chip.getParcelable("JniApiParam");
            System.out.println("card id: " + param.cardId + "  chip type: " + param.chipType);
        }
    }
}
