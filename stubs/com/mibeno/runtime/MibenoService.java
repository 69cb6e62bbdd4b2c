package com.mibeno.runtime;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.mibeno.transport.ITransport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the runtime app's service, a device service that can't be had here. Its trackers
 * are the files in the folder "trackers" under the service's files dir, each named by its serial
 * number, and it hands out real descriptors of those files.
 */
public class MibenoService extends Service {

    private final Map<String, ParcelFileDescriptor> openFds = new HashMap<>();

    private File trackerDir() {
        return new File(getFilesDir(), "trackers");
    }

    private String[] serials() {
        String[] serials = trackerDir().list();
        if (serials == null) {
            return new String[0];
        }
        Arrays.sort(serials);
        return serials;
    }

    private final ITransport.Stub transport = new ITransport.Stub() {
        @Override
        public boolean isRuntimeReadyForClientConnections() {
            return serials().length > 0;
        }

        @Override
        public String getTrackerURL() {
            String[] serials = serials();
            return serials.length == 0 ? "" : "usb://" + serials[0];
        }

        @Override
        public ParcelFileDescriptor getParcelFdFromName(String name) {
            File tracker = new File(trackerDir(), name);
            if (!tracker.isFile()) {
                return null;
            }
            try {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tracker, ParcelFileDescriptor.MODE_READ_WRITE);
                synchronized (openFds) {
                    openFds.put(name, pfd);
                }
                return pfd;
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        @Override
        public void releaseParcelFdWithName(String name) {
            ParcelFileDescriptor pfd;
            synchronized (openFds) {
                pfd = openFds.remove(name);
            }
            try {
                if (pfd != null) {
                    pfd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return transport;
    }
}
