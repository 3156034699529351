package jpos.custorder;

import java.io.File;

import jpos.PosUtils;
import jpos.StringUtils;

/**
 * Deletes old shipping label and label log files.
 */
public class ShippingLabelFilePurge
{
    private static final ShippingLabelFilePurge DEFAULT = new ShippingLabelFilePurge();

    public static ShippingLabelFilePurge getDefault()
    {
        return DEFAULT;
    }

    /**
     * Deletes the files (not sub folders) in the folder last changed more than purgeDays days ago.
     * A purge time of zero or less keeps everything.
     *
     * @return the number of files deleted
     */
    public synchronized int purgeFolder(String folder, int purgeDays)
    {
        if (purgeDays <= 0 || StringUtils.isNullOrEmpty(folder))
            return 0;
        File[] files = new File(folder).listFiles(File::isFile);
        if (files == null)
            return 0;
        long cutoff = System.currentTimeMillis() - purgeDays * 24L * 60 * 60 * 1000;
        int deleted = 0;
        for (File f : files)
        {
            if (f.lastModified() < cutoff)
            {
                if (f.delete())
                    deleted++;
                else
                    PosUtils.logError("Cannot delete old label file " + f);
            }
        }
        return deleted;
    }
}
