/*
 * Lists the storage roots that may hold a TF card, derived from the app's external files
 * directories.
 */
package com.ralvalor.multichip.process.tfcard;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TFCardUtils {

    /**
     * @return 可能插有TF卡的存储根目录: 各外部应用目录中 /Android/data/ 之前的部分
     */
    public static List<String> getSuspicionSDCardPath(Context context) {
        List<String> paths = new ArrayList<>();
        // getExternalFilesDirs may hold null for a volume that is not available.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) {
                String path = dir.getAbsolutePath();
                int index = path.indexOf("/Android/data/");
                // The root is the text before "/Android/data/", for example
                // "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0". index
                // > 0 skips paths without the marker or starting with it, and duplicates are
                // dropped, keeping first-seen order.
                if (index > 0 && !paths.contains(path.substring(0, index))) {
                    paths.add(path.substring(0, index));
                }
            }
        }
        return paths;
    }
}
