/*
 * Builds the list of writable storage roots. It takes the primary external storage when it is
 * mounted, then scans the kernel mount table for vold block devices, so the order is primary
 * first, then mount-table order. A separate helper turns a byte count into a short string with a
 * unit prefix. Neither method keeps any state.
 */
package com.jalnebex.app.qasidah.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Lists the mounted storage volumes the recordings can be kept on, and formats byte counts.
 */
public class StorageUtils {

    public static class StorageInfo {
        public final String path;

        StorageInfo(String path) {
            this.path = path;
        }
    }

    /**
     * The primary external storage first, when it is mounted, then every other volume mounted by
     * vold (secondary SD cards) that can be written to.
     */
    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        // Read even when the primary storage is unmounted, so the scan below can still skip a vold
        // entry that is the primary path and never list it twice.
        String primary = Environment.getExternalStorageDirectory().getPath();

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            list.add(new StorageInfo(primary));
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("/dev/block/vold/")) {
                    continue;
                }
                // A /proc/mounts line reads "device mountpoint fstype options ...", so the first
                // token is skipped and the second space-separated token is the mount point.
                StringTokenizer tokens = new StringTokenizer(line, " ");
                tokens.nextToken();
                String mountPoint = tokens.nextToken();
                if (!mountPoint.equals(primary) && new File(mountPoint).canWrite()) {
                    list.add(new StorageInfo(mountPoint));
                }
            }
        } catch (IOException e) {
            // No mount table: only the primary storage is listed
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return list;
    }

    /**
     * For example 1536 gives "1.5 kB" with si (units of 1000) and "1.5 KiB" without (units of
     * 1024); below one unit the count is given in bytes, "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the whole power of the unit that fits. For 1536 without si, ln 1536 / ln 1024 ≈
        // 1.06, so exp is 1, the prefix is "Ki" and 1536/1024 gives "1.5 KiB". For 1500000 with si
        // the ratio is ≈ 2.06, so exp is 2 and the result is "1.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
