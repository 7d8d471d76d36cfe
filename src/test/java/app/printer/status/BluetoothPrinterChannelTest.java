/*
 * Drives the Bluetooth printer channel through a freshly built activity and checks each answer by
 * its toString form, "kind value: message". The paired devices, Bluetooth state and permission are
 * set through Device before the call, and for sendRaw a PrinterTap collects the bytes written to
 * the socket.
 */
package app.printer.status;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.printer.status.start.Answer;
import app.printer.status.start.Device;
import com.meertek.pos.MainActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterChannelTest {
    private static final String INNER_PRINTER = "00:11:22:33:44:55";
    private static final String KITCHEN = "AA:BB:CC:DD:EE:01";

    /**
     * A new activity per call, so each call reaches handlers made under the current Device
     * settings.
     */
    private Answer call(String method, Map<String, Object> arguments) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Device.call(activity, MainActivity.BLUETOOTH_PRINTER_CHANNEL, method, arguments);
    }

    @Test
    public void listPairedPutsTheInnerPrinterFirstThenSortsByNameWithTheAddressForABlankName() throws Exception {
        // Paired in an unsorted order, and the third device has a blank name. The expected list
        // starts with the device flagged as the inner printer, then the rest by name, with the
        // blank name replaced by its address: "AA:BB:CC:DD:EE:03" before "Bar" before "kitchen".
        Device.pair("kitchen", KITCHEN, "InnerPrinter", INNER_PRINTER, "  ", "AA:BB:CC:DD:EE:03", "Bar", "AA:BB:CC:DD:EE:04");

        Map result = (Map) call("listPaired", Map.of()).value;

        assertEquals(true, result.get("ok"));
        assertEquals("[{name=InnerPrinter, address=00:11:22:33:44:55, isSunmiInnerPrinter=true}, "
            + "{name=AA:BB:CC:DD:EE:03, address=AA:BB:CC:DD:EE:03, isSunmiInnerPrinter=false}, "
            + "{name=Bar, address=AA:BB:CC:DD:EE:04, isSunmiInnerPrinter=false}, "
            + "{name=kitchen, address=AA:BB:CC:DD:EE:01, isSunmiInnerPrinter=false}]", result.get("devices").toString());
    }

    @Test
    public void testConnectionOpensASocketToAPairedPrinterButNotToTheInnerPrinter() throws Exception {
        Device.pair("Kitchen", KITCHEN, "InnerPrinter", INNER_PRINTER);

        // The address is sent lower-case and still matches the upper-case paired address; the
        // message gives the paired name and address.
        assertEquals("success {ok=true, message=Connected to Kitchen (AA:BB:CC:DD:EE:01)}",
            call("testConnection", Map.of("address", KITCHEN.toLowerCase())).toString());
        // The inner printer gets its own ready message, which points the user to the Built-in
        // connection type.
        assertEquals("success {ok=true, message=InnerPrinter ready (InnerPrinter). Use Built-in connection type on Sunmi for best results.}",
            call("testConnection", Map.of("address", INNER_PRINTER)).toString());
    }

    @Test
    public void testConnectionRejectsAnUnpairedOrEmptyAddress() throws Exception {
        Device.pair("Kitchen", KITCHEN);

        // An unknown address is a success with ok=false, while a blank address is an
        // invalid_argument error instead.
        assertEquals("success {ok=false, message=Printer not found in paired devices. Pair it in Android Settings → Bluetooth, then tap Refresh.}",
            call("testConnection", Map.of("address", "AA:BB:CC:DD:EE:99")).toString());
        assertEquals("error invalid_argument: Bluetooth address is required", call("testConnection", Map.of("address", " ")).toString());
    }

    @Test
    public void sendRawWritesTheDataThenTheFeedAndCutToAPairedPrinter() throws Exception {
        Device.pair("Kitchen", KITCHEN);
        // Made after pair, while the Bluetooth permission is granted, which PrinterTap needs when
        // it starts.
        Device.PrinterTap printer = new Device.PrinterTap();
        byte[] data = "Receipt 42\n".getBytes(StandardCharsets.US_ASCII);

        Answer answer = call("sendRaw", Map.of("address", KITCHEN, "data", data));

        // "Receipt 42\n" is 11 bytes; the count covers the data alone, not the trailer written
        // after it.
        assertEquals("success {ok=true, message=Sent 11 bytes}", answer.toString());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(data);
        // The printer receives the data followed by PrinterConnector.TRAILER_BYTES.
        expected.write(PrinterConnector.TRAILER_BYTES);
        assertArrayEquals(expected.toByteArray(), printer.received());
    }

    @Test
    public void sendRawWritesTheDataAloneToTheInnerPrinter() throws Exception {
        Device.pair("InnerPrinter", INNER_PRINTER);
        Device.PrinterTap printer = new Device.PrinterTap();
        byte[] data = {0x1B, 0x40, 'H', 'i', '\n'};

        Answer answer = call("sendRaw", Map.of("address", INNER_PRINTER, "data", data));

        assertEquals("success {ok=true, message=Sent 5 bytes to InnerPrinter}", answer.toString());
        // The inner printer receives exactly the five bytes with no trailer, and the message names
        // InnerPrinter.
        assertArrayEquals(data, printer.received());
    }

    @Test
    public void bluetoothOffPermissionDeniedAndASlowTaskAreAnsweredWithAMessage() throws Exception {
        Device.pair("Kitchen", KITCHEN);
        Device.turnBluetoothOff();
        // With Bluetooth off, listPaired still answers success, with ok=false and an empty device
        // list.
        assertEquals("success {ok=false, message=Bluetooth is not enabled., devices=[]}", call("listPaired", Map.of()).toString());
        assertEquals("success {ok=false, message=Bluetooth is not enabled.}",
            call("testConnection", Map.of("address", KITCHEN)).toString());

        // Pairing again turns Bluetooth back on and grants permission, so only the denial below
        // differs.
        Device.pair("Kitchen", KITCHEN);
        Device.denyBluetoothPermission();
        assertEquals("success {ok=false, message=Bluetooth permission denied. Allow Bluetooth access in app settings.}",
            call("testConnection", Map.of("address", KITCHEN)).toString());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Answer answer = new Answer();
        // A 50 ms budget against a task that sleeps 5 s; the answer is the timeout message as a
        // success with ok=false, not an error, and "late" never reaches it.
        new PrinterConnector(activity).runWithTimeout(answer, 50, () -> {
            Thread.sleep(5_000);
            return "late";
        });
        answer.await();
        assertEquals("success {ok=false, message=Bluetooth connection timed out. Turn the printer on and stay within range.}",
            answer.toString());
    }
}
