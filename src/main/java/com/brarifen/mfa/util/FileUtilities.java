package com.brarifen.mfa.util;

import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;

import java.io.IOException;
import java.util.Locale;

/** File system helpers. */
public class FileUtilities {

    /** Owner, group and mode of a file, as read by stat. */
    public static class StatStruct {
        public final int uid;
        public final int gid;
        public final int mode;

        public StatStruct(int uid, int gid, int mode) {
            this.uid = uid;
            this.gid = gid;
            this.mode = mode;
        }

        /** Example: "StatStruct{uid=10123, gid=10123, mode=40771}", the mode in octal. */
        @Override
        public String toString() {
            return String.format(Locale.US, "StatStruct{uid=%d, gid=%d, mode=%o}", uid, gid, mode);
        }
    }

    private FileUtilities() {
    }

    /**
     * Reads the owner, group and mode of a file or directory.
     *
     * @param path the path to stat
     * @return the stat fields
     * @throws IOException if stat fails, for example because the path does not exist or cannot
     *     be reached; the cause holds the underlying error
     */
    public static StatStruct getStat(String path) throws IOException {
        try {
            StructStat stat = Os.stat(path);
            return new StatStruct(stat.st_uid, stat.st_gid, stat.st_mode);
        } catch (ErrnoException | RuntimeException | LinkageError e) {
            // This feeds an error report, so a platform without a working stat (a missing native
            // library gives LinkageError) is reported like a failed stat instead of escaping.
            throw new IOException("stat failed for " + path + ": " + e, e);
        }
    }
}
