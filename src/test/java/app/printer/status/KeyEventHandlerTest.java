/*
 * Checks the keyboard channel's answers against input devices attached to the activity's
 * InputManager, and checks how KeyEventHandler passes the framework's JSON reply to a response
 * handler.
 */
package app.printer.status;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import app.printer.status.start.Device;
import com.meertek.pos.MainActivity;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyEventHandlerTest {
    // A keyboard input device; a negative id makes it virtual, as the on-screen keyboard is.
    private static void attachKeyboard(MainActivity activity, int id) {
        // The named device gets its id and sources set by reflection, which makes it a keyboard
        // with the given id.
        InputDevice keyboard = ShadowInputDevice.makeInputDeviceNamed("keyboard " + id);
        ReflectionHelpers.setField(keyboard, "mId", id);
        ReflectionHelpers.setField(keyboard, "mSources", InputDevice.SOURCE_KEYBOARD);
        shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).addInputDevice(keyboard);
    }

    @Test
    public void answersTheKeyboardMethods() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With only the virtual keyboard, id -1, there is no external keyboard; adding id 3 makes
        // the answer true.
        attachKeyboard(activity, -1);
        assertEquals("success false", Device.call(activity, MainActivity.KEYBOARD_CHANNEL, "hasExternalKeyboard", Map.of()).toString());
        attachKeyboard(activity, 3);
        assertEquals("success true", Device.call(activity, MainActivity.KEYBOARD_CHANNEL, "hasExternalKeyboard", Map.of()).toString());

        // hideOsk succeeds with no value, so the text is "success" alone; showOsk is not
        // implemented.
        assertEquals("success", Device.call(activity, MainActivity.KEYBOARD_CHANNEL, "hideOsk", Map.of()).toString());
        assertEquals("notImplemented", Device.call(activity, MainActivity.KEYBOARD_CHANNEL, "showOsk", Map.of()).toString());
    }

    @Test
    public void passesWhetherTheFrameworkHandledAKeyEventToTheResponder() throws Exception {
        List<Boolean> told = new ArrayList<>();
        // The handler under test wraps one built from a response handler whose every answer is
        // appended to told.
        KeyEventHandler handler = new KeyEventHandler(new KeyEventHandler((KeyEventChannel.EventResponseHandler) told::add));

        // Only a reply whose "handled" is true passes true; a null reply and a reply without the
        // key both pass false.
        handler.reply(new JSONObject("{\"handled\": true}"));
        handler.reply(null);
        handler.reply(new JSONObject("{}"));

        assertEquals(List.of(true, false, false), told);
    }
}
