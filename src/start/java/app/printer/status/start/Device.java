package app.printer.status.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import app.printer.status.PrinterConnector;
import com.meertek.pos.MainActivity;
import device.IPosPrinterServiceStandIn;
import device.WoyouServiceStandIn;
import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The phone the app runs on, set as its user would set it, and the Dart side's calls to the app. */
public final class Device {
    private static final String[] BLUETOOTH_PERMISSIONS = {
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
    };

    /** Bluetooth on, the app allowed to use it, and these devices paired: name, address, name, … */
    public static void pair(String... namesAndAddresses) {
        shadowOf(application()).grantPermissions(BLUETOOTH_PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (int i = 0; i < namesAndAddresses.length; i += 2) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(namesAndAddresses[i + 1]);
            shadowOf(device).setName(namesAndAddresses[i]);
            devices.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    public static void turnBluetoothOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    }

    public static void denyBluetoothPermission() {
        shadowOf(application()).denyPermissions(BLUETOOTH_PERMISSIONS);
    }

    public static IPosPrinterServiceStandIn installIPosService() {
        IPosPrinterServiceStandIn service = new IPosPrinterServiceStandIn();
        install("com.iposprinter.iposprinterservice", service);
        return service;
    }

    public static WoyouServiceStandIn installSunmiService() {
        WoyouServiceStandIn service = new WoyouServiceStandIn();
        install("woyou.aidlservice.jiuiv5", service);
        return service;
    }

    // The package makes the service installed; bindService then hands out its binder.
    private static void install(String packageName, IBinder service) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(application().getPackageManager()).installPackage(info);
        shadowOf(application()).setComponentNameAndServiceForBindService(
            new ComponentName(packageName, packageName + ".PrinterService"), service);
    }

    /** Sends one method call to a channel of the app, as the Dart side does, and waits for the answer. */
    public static Answer call(MainActivity activity, String channel, String method, Map<String, Object> arguments)
            throws InterruptedException {
        Answer answer = new Answer();
        activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, new MethodCall(method, arguments), answer);
        answer.await();
        return answer;
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reads what the app writes to a Bluetooth printer. Robolectric gives every device the same
     * socket, whose pipe holds little, so a thread reads it while the app writes. Needs the
     * Bluetooth permission when it starts.
     */
    public static final class PrinterTap {
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final Thread reader;

        public PrinterTap() throws IOException {
            BluetoothDevice any = ShadowBluetoothDevice.newInstance("00:00:00:00:00:00");
            InputStream sink = shadowOf(any.createRfcommSocketToServiceRecord(PrinterConnector.Companion.getSERIAL_PORT_UUID()))
                .getOutputStreamSink();
            reader = new Thread(() -> {
                try {
                    for (int b; (b = sink.read()) >= 0; ) {
                        received.write(b);
                    }
                } catch (IOException writerGone) {
                    // The pipe breaks once the thread that wrote to it has ended.
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Everything written. A flushed write is read at once; the reader then ends a few seconds
         * after the thread that wrote has ended. With nothing written it gives up after a second.
         */
        public byte[] received() throws InterruptedException {
            reader.join(1_000);
            if (received.size() > 0) {
                reader.join(10_000);
            }
            return received.toByteArray();
        }
    }
}
