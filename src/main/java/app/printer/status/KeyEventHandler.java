/*
 * Serves two Flutter channel roles. As a method handler, it answers "hasExternalKeyboard" by
 * scanning input devices for a non-virtual keyboard, and answers "hideOsk" with null. As a
 * BasicMessageChannel reply, it reads "handled" from a JSON message and passes it to a
 * KeyEventChannel.EventResponseHandler. The reply path reaches that handler through two hops,
 * activity and then that object's activity. So a reply instance must wrap a KeyEventHandler whose
 * activity is the response handler.
 */
package app.printer.status;

import android.util.Log;
import android.view.InputDevice;

import org.json.JSONException;
import org.json.JSONObject;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Answers keyboard method calls for the main activity and unpacks key event replies. */
public final class KeyEventHandler implements MethodChannel.MethodCallHandler, BasicMessageChannel.Reply {
    /**
     * Its runtime type depends on the role: the reply path casts it to KeyEventHandler.
     */
    public final Object activity;

    public KeyEventHandler(Object activity) {
        this.activity = activity;
    }

    /**
     * Method names other than the two handled here go to result.notImplemented().
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String str = (String) call.method;
        if ("hasExternalKeyboard".equals(str)) {
            // Every connected input device ID is checked until one qualifies.
            int[] deviceIds = InputDevice.getDeviceIds();
            boolean hasExternal = false;
            int length = deviceIds.length;
            int index = 0;
            while (true) {
                if (index < length) {
                    int id = deviceIds[index];
                    // getDevice returns null for an ID whose device has gone since getDeviceIds,
                    // so that ID is skipped.
                    InputDevice device = InputDevice.getDevice(id);
                    if (device != null) {
                        int sources = device.getSources();
                        // 257 is the keyboard input source.
                        if ((257 & sources) == 257 && !device.isVirtual()) { hasExternal = true; break; }
                    }
                    index++;
                } else {
                    break;
                }
            }
            result.success(Boolean.valueOf(hasExternal));
            return;
        }
        if ("hideOsk".equals(str)) {
            // Replies null without doing anything else.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public final void reply(Object obj) {
        KeyEventHandler outer = (KeyEventHandler) this.activity;
        boolean handled = false;
        // A null message leaves handled false.
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                // getBoolean throws JSONException when "handled" is missing or not a boolean; the
                // error is logged and handled stays false.
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventChannel.EventResponseHandler) outer.activity).onFrameworkResponse(handled);
    }
}
