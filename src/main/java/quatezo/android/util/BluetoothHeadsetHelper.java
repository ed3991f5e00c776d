/*
 * Reads data from one paired Bluetooth audio device and hands it to a listener as text. Setting a
 * listener picks the first bonded device that offers the rendering service or is a wearable or
 * hands-free headset. It opens an RFCOMM socket to that device on a background thread, then polls
 * the input stream once a second and forwards each chunk to onButtonPress. The helper and the
 * latest connection thread live in static fields, and removing the listener closes only that
 * thread's socket.
 */
package quatezo.android.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothHeadsetHelper {

    /**
     * Created lazily by getInstance; the Context from the first call is kept and later contexts
     * are ignored.
     */
    public static BluetoothHeadsetHelper sBluetoothhelper;
    /**
     * Most recently started connection; a later setBtheadsetListener call replaces it without
     * cancelling the earlier one.
     */
    public static ConnectThread sConnectThread;

    //Instance variables
    public BluetoothAdapter mBluetoothAdapter = null;
    public Context mContext = null;
    /**
     * Called from ConnectThread's worker thread, not the UI thread; cleared when the connection
     * fails or the listener is removed.
     */
    public BluetoothListener mbtlistener;

    private BluetoothHeadsetHelper() {
    }


    //Singleton
    public static BluetoothHeadsetHelper getInstance(Context context) {
        if (sBluetoothhelper == null) {
            sBluetoothhelper = new BluetoothHeadsetHelper();
            sBluetoothhelper.mContext = context;
        }
        return sBluetoothhelper;
    }

    public void setBtheadsetListener(BluetoothListener listener) {
        mbtlistener = listener;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }
        // getBondedDevices needs Bluetooth enabled; devices without Bluetooth have no default
        // adapter and are skipped above.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            // Stops at the first matching device, so the iteration order of the bonded set decides
            // which one is used.
            for (BluetoothDevice bt : pairedDevices) {
                BluetoothClass btclass = bt.getBluetoothClass();
                if (btclass != null) {
                    int btclasstype = btclass.getDeviceClass();
                    // A device matches if it has the RENDER service bit or its device class is a
                    // wearable headset or hands-free unit; devices with no class are skipped.
                    if (btclass.hasService(BluetoothClass.Service.RENDER) ||
                            btclasstype == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET || btclasstype == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                        Log.i("BLUETOOTH_READER", "Device name :" + bt.getName());
                        sConnectThread = new ConnectThread(bt);
                        sConnectThread.start();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Closing the socket makes the worker's next stream call throw, which ends its polling loop.
     */
    public void removeBtheadsetListener() {
        if (sConnectThread != null) {
            sConnectThread.cancel();
        }
        mbtlistener = null;
    }

    private class ConnectThread extends Thread {
        BluetoothSocket mClientSocket = null;
        BluetoothDevice mDevice;

        /**
         * Service record UUID passed to createRfcommSocketToServiceRecord; connect() looks up the
         * device's service by it.
         */
        String uuid = "00001108-0000-1000-8000-00805F9B34FB";

        public ConnectThread(BluetoothDevice device) {
            mDevice = device;
            // If socket creation throws, mClientSocket stays null, which is why cancel checks for
            // null.
            BluetoothSocket tempsock = null;
            try {
                tempsock = device.createRfcommSocketToServiceRecord(
                        UUID.fromString(uuid));
            } catch (IOException ex) {
                Log.e("BlueToothReader::ctr()",
                        "Error while creating Socket");
                ex.printStackTrace();
            }
            mClientSocket = tempsock;
        }

        public void cancel() {
            try {
                if (mClientSocket != null) {
                    mClientSocket.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        public void run() {
            InputStream is = null;
            try {
                // If connect fails, the listener is cleared and the thread ends.
                mClientSocket.connect();
                is = mClientSocket.getInputStream();
            } catch (IOException ce) {
                ce.printStackTrace();
                mbtlistener = null;
                return;
            }
            //Read from the device and calls listener
            byte[] rxbuffer = new byte[1024];
            int returnval = 0;
            while (true) {
                // Polling ends when the stream fails; breaking the inner loop after a read error
                // leads there on the next poll of the closed stream.
                while (true) {
                    try {
                        if (is.available() > 0) {
                            try {
                                returnval = is.read(rxbuffer);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                try {
                                    is.close();
                                } catch (IOException ioex) {
                                    ioex.printStackTrace();
                                }
                                break;
                            }

                            //As of now, i will just convert the received data to String.
                            String data = new String(rxbuffer, 0, returnval - 1);
                            Log.i("BLUETOOTH_READER", "data :" + data);
                            // Runs on this worker thread, so a listener that touches views must
                            // post to the UI thread itself.
                            mbtlistener.onButtonPress(data);
                        } else {
                            // Poll once per second instead of blocking on is.read();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }
                    } catch (IOException ce) {
                        ce.printStackTrace();
                        return;
                    }
                }
            }
        }
    }

    public interface BluetoothListener {
        public void onButtonPress(String ascii_data);
    }
}
