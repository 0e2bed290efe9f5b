/*
 * Persists a single checkpoint line in a file named after the given class plus ".checkpoint". The
 * last saved value is loaded at construction, so subclasses can compare incoming items against it.
 */
package com.aliyun.nas.base.checkpoint;

import com.aliyun.nas.base.CheckpointProcessor;
import com.aliyun.nas.utils.IOCenter;
import com.aliyun.nas.utils.Logger;

public abstract class BaseCheckpointProcessor implements CheckpointProcessor {
    protected String logFilename;
    protected String checkpointLastRun;

    public BaseCheckpointProcessor(Class c) {
        logFilename = c.getSimpleName() + ".checkpoint";
        this.checkpointLastRun = getCurrentCheckpoint();
        Logger.log(logFilename + " loaded, checkpoint: " + this.checkpointLastRun);
    }

    /**
     * Opens, writes and closes the file on every call; any failure ends the process with status
     * -1.
     */
    protected void flush(String element) {
        try {
            IOCenter.Writer br = IOCenter.getBufferedFileWriter(logFilename);
            br.writeLine(element);
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    private String getCurrentCheckpoint() {
        try (IOCenter.Reader br = IOCenter.getBufferedFileReader(logFilename)) {
            // If the read fails, including when readLine yields null, the checkpoint becomes the
            // empty string.
            return br.readLine().trim();
        } catch (Exception e) {
            Logger.log("Read checkpoint error, return empty string");
            return "";
        }
    }
}
