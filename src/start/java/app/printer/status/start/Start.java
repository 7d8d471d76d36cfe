/*
 * Reads the argument file, sets the simulated phone up from its flags, builds the activity, sends
 * the one call and prints the answer. For sendRaw it then prints what reached the Bluetooth socket
 * and what reached the installed printer service. The order matters: pairing comes first because
 * it turns Bluetooth on and grants permission, the tap comes next while permission is still
 * granted, and only then are Bluetooth switched off, permission denied or a service installed.
 */
package app.printer.status.start;

import com.meertek.pos.MainActivity;
import device.IPosPrinterServiceStandIn;
import device.WoyouServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and, in the Dart side's place, sends it the one method call given
 * on the command line; ./start passes the command line in a file named by start.args.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    @Test
    public void start() throws Exception {
        // The file holds the arguments separated by NUL characters, and the first one is the
        // working directory.
        List<String> args = new ArrayList<>(Arrays.asList(
            new String(Files.readAllBytes(Path.of(System.getProperty("start.args"))), StandardCharsets.UTF_8).split("\0")));
        Path workingDirectory = Path.of(args.remove(0));
        List<String> paired = new ArrayList<>();
        List<String> positional = new ArrayList<>();
        Map<String, Object> arguments = new HashMap<>();
        boolean bluetoothOff = false;
        boolean permissionDenied = false;
        String printerService = "none";
        for (int i = 0; i < args.size(); i++) {
            switch (args.get(i)) {
                case "--paired":
                    // With limit 2 the name ends at the first "=" and the rest is the address:
                    // "Kitchen=AA:BB:CC:DD:EE:01" adds "Kitchen", then the address.
                    String[] nameAndAddress = args.get(++i).split("=", 2);
                    paired.addAll(Arrays.asList(nameAndAddress));
                    break;
                case "--bluetooth-off":
                    bluetoothOff = true;
                    break;
                case "--permission-denied":
                    permissionDenied = true;
                    break;
                case "--printer-service":
                    printerService = args.get(++i);
                    break;
                case "--address":
                    arguments.put("address", args.get(++i));
                    break;
                case "--data-file":
                    // The path is resolved against the working directory given first in the file.
                    arguments.put("data", Files.readAllBytes(workingDirectory.resolve(args.get(++i))));
                    break;
                default:
                    // Anything that is not a flag counts as positional: the channel, then the
                    // method.
                    positional.add(args.get(i));
            }
        }
        if (positional.size() != 2) {
            throw new IllegalArgumentException("Give a channel and a method, for example: printer/bluetooth listPaired");
        }

        // Called even when no --paired flag was given, so Bluetooth is on and permitted unless the
        // flags below undo it.
        Device.pair(paired.toArray(new String[0]));
        // PrinterTap needs the Bluetooth permission when it starts, so it is made before any
        // --permission-denied takes effect.
        Device.PrinterTap tap = new Device.PrinterTap();
        if (bluetoothOff) {
            Device.turnBluetoothOff();
        }
        if (permissionDenied) {
            Device.denyBluetoothPermission();
        }
        IPosPrinterServiceStandIn ipos = printerService.equals("ipos") ? Device.installIPosService() : null;
        WoyouServiceStandIn sunmi = printerService.equals("sunmi") ? Device.installSunmiService() : null;
        // Gives the service a serial and a version to report, which a testConnection answer
        // includes.
        if (sunmi != null) {
            sunmi.serial = "SUNMI-0001";
            sunmi.version = "1.0";
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("answer: " + Device.call(activity, positional.get(0), positional.get(1), arguments));
        // Only sendRaw writes to a printer, so other methods stop after the answer.
        if (!positional.get(1).equals("sendRaw")) {
            return;
        }
        // When nothing was written over Bluetooth, this waits about a second and returns no bytes,
        // so nothing is printed.
        byte[] overBluetooth = tap.received();
        if (overBluetooth.length > 0) {
            System.out.println("reached the Bluetooth printer: " + show(overBluetooth));
        }
        // Each payload is one chunk the installed service received, in order; with no service the
        // list is empty.
        List<byte[]> payloads = ipos != null ? ipos.payloads : sunmi != null ? sunmi.payloads : List.of();
        for (byte[] payload : payloads) {
            System.out.println("reached the " + printerService + " printer service: " + show(payload));
        }
    }

    // The byte count and the bytes as text, with anything but printable ASCII as \xNN.
    private static String show(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length + " bytes: ");
        for (byte b : bytes) {
            // For example, 'H' prints as H and 0x1B as \x1b; the mask turns a negative byte such
            // as -1 into ff instead of ffffffff.
            text.append(b >= 0x20 && b < 0x7f ? String.valueOf((char) b) : String.format("\\x%02x", b & 0xff));
        }
        return text.toString();
    }
}
