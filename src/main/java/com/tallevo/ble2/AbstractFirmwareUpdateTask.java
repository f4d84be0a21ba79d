/*
 * Keeps a single firmware install at a time across every task subclass, using one static file
 * reference locked on the class object. A subclass sets the guard with its binary before
 * installing and must clear it afterwards, because any further set throws until it is cleared.
 */
package com.tallevo.ble2;

import java.io.File;

public abstract class AbstractFirmwareUpdateTask implements IFirmwareUpdateTask {
    /**
     * Shared by every instance and read or written only inside the class-level lock.
     */
    protected static File sFirmwareBeingInstalled;

    public static boolean isUpdateInProgress() {
        synchronized (AbstractFirmwareUpdateTask.class) {
            return sFirmwareBeingInstalled != null;
        }
    }

    protected void setFirmwareUpdateGuard (File binaryFile) {
        synchronized (AbstractFirmwareUpdateTask.class) {
            if(binaryFile == null) {
                // Null is refused here so that setting the guard can never clear it by accident.
                throw new IllegalStateException("attempting to set the guard variable to null, are you trying clear the firmware update guard? call clearFirmwareUpdateGuard instead");
            }else if(sFirmwareBeingInstalled != null){
                throw new IllegalStateException(String.format("Can't install firmware from file '%s'. Another task is " +
                        "already installing firmware from file '%s'", binaryFile, sFirmwareBeingInstalled));
            }

            sFirmwareBeingInstalled = binaryFile;

        }
    }

    protected void clearFirmwareUpdateGuard(){
        synchronized (AbstractFirmwareUpdateTask.class) {
            // Clears the guard with no check, even when no install is in progress.
            sFirmwareBeingInstalled = null;
        }
    }

    protected boolean isFirmwareUpdateGuardSet(){
        synchronized (AbstractFirmwareUpdateTask.class) {
            return sFirmwareBeingInstalled != null;
        }
    }

}
