/*
 * Drives the built-in printer channel with printer services that Device installs, then checks the
 * answers and the payloads each service recorded. It covers status and chunked printing on both
 * services, printing over a paired InnerPrinter, and the not-ok answers for no service, a reported
 * failure and a callback that never comes.
 */
package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.printer.status.start.Answer;
import app.printer.status.start.Device;
import com.meertek.pos.MainActivity;
import device.IPosPrinterServiceStandIn;
import device.WoyouServiceStandIn;

import java.util.Arrays;
import java.util.Map;
import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import util.PrintUtils;

@RunWith(RobolectricTestRunner.class)
public class BuiltInPrinterChannelTest {
    private Answer call(String method, Map<String, Object> arguments) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Device.call(activity, MainActivity.BUILT_IN_PRINTER_CHANNEL, method, arguments);
    }

    /**
     * Each byte is its index modulo 256, so chunks from different offsets differ; for example,
     * index 300 holds 44.
     */
    private static byte[] receipt(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    @Test
    public void iposReportsItsStatusAndPrintsInChunksInOrder() throws Exception {
        IPosPrinterServiceStandIn service = Device.installIPosService();
        // Status 0 reads as "ready", both in the message and as the version.
        assertEquals("success {ok=true, backend=ipos, message=Connected to built-in printer (ready), model=iPos / Q2, version=ready}",
            call("testConnection", Map.of()).toString());
        // Status 1 reads as "out of paper".
        service.status = 1;
        assertEquals("Connected to built-in printer (out of paper)", ((Map) call("testConnection", Map.of()).value).get("message"));

        // 30000 bytes in chunks of 12288 give 12288, 12288 and 5424 bytes, so three payloads in
        // order.
        byte[] data = receipt(30000);
        assertEquals("success {ok=true, backend=ipos, message=Sent to built-in printer}",
            call("sendRaw", Map.of("data", data)).toString());
        assertEquals(3, service.payloads.size());
        assertArrayEquals(Arrays.copyOfRange(data, 0, 12288), service.payloads.get(0));
        assertArrayEquals(Arrays.copyOfRange(data, 12288, 24576), service.payloads.get(1));
        assertArrayEquals(Arrays.copyOfRange(data, 24576, 30000), service.payloads.get(2));
    }

    @Test
    public void sunmiReportsSerialAndVersionAndPrintsThroughItsService() throws Exception {
        WoyouServiceStandIn service = Device.installSunmiService();
        service.serial = "V2-0042";
        // The padded version comes back trimmed as "3.1", and the serial serves as the model.
        service.version = " 3.1 ";
        assertEquals("success {ok=true, backend=sunmi, message=Connected to V2-0042 (3.1), model=V2-0042, version=3.1}",
            call("testConnection", Map.of()).toString());

        byte[] data = receipt(100);
        assertEquals("success {ok=true, backend=sunmi, message=Sent to built-in printer}",
            call("sendRaw", Map.of("data", data)).toString());
        // 100 bytes fit in one chunk, so one payload.
        assertEquals(1, service.payloads.size());
        assertArrayEquals(data, service.payloads.get(0));

        // 20000 bytes split into 12288 and 7712, so the list grows from one payload to three.
        byte[] longReceipt = receipt(20000);
        assertEquals("success {ok=true, backend=sunmi, message=Sent to built-in printer}",
            call("sendRaw", Map.of("data", longReceipt)).toString());
        assertEquals(3, service.payloads.size());
        assertArrayEquals(Arrays.copyOfRange(longReceipt, 0, 12288), service.payloads.get(1));
        assertArrayEquals(Arrays.copyOfRange(longReceipt, 12288, 20000), service.payloads.get(2));
    }

    @Test
    public void sunmiPrintsOnAPairedInnerPrinterOverBluetoothFirst() throws Exception {
        WoyouServiceStandIn service = Device.installSunmiService();
        // When an InnerPrinter is paired, the "sunmi" backend prints over Bluetooth, and the
        // service receives nothing.
        Device.pair("InnerPrinter", "00:11:22:33:44:55");
        Device.PrinterTap printer = new Device.PrinterTap();
        byte[] data = receipt(64);

        assertEquals("success {ok=true, backend=sunmi, message=Sent 64 bytes via InnerPrinter}",
            call("sendRaw", Map.of("data", data)).toString());
        assertArrayEquals(data, printer.received());
        assertEquals(0, service.payloads.size());
    }

    @Test
    public void noServiceAFailedPrintAndASilentServiceAreAnsweredNotOk() throws Exception {
        // With no service, both methods answer unsupportedResult, but missing data is still
        // rejected first as an argument error.
        assertEquals(PrinterManager.unsupportedResult(), call("testConnection", Map.of()).value);
        assertEquals(PrinterManager.unsupportedResult(), call("sendRaw", Map.of("data", receipt(10))).value);
        assertEquals("error invalid_argument: Missing print data", call("sendRaw", Map.of()).toString());

        // The failure text the service reports becomes the message of an ok=false answer.
        Device.installSunmiService().failure = "Out of paper";
        assertEquals("success {ok=false, message=Out of paper, backend=sunmi}",
            call("sendRaw", Map.of("data", receipt(10))).toString());

        long started = System.nanoTime();
        // The call never uses its callback, so the latch never counts down and runWithTimeout
        // returns the timeout map after the full wait.
        Map silent = PrintUtils.runWithTimeout(300, callbackThatNeverComes -> Unit.INSTANCE);
        // 300_000_000 ns is the 300 ms timeout given above.
        assertTrue(System.nanoTime() - started >= 300_000_000L);
        assertEquals("{ok=false, message=Built-in printer did not answer in time. Check that it is on and has paper, then try again.}",
            silent.toString());
    }
}
