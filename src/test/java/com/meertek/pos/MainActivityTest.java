/*
 * Builds the activity and sends one call on each of its three channels to check that every channel
 * has a handler that answers.
 */
package com.meertek.pos;

import static org.junit.Assert.assertEquals;

import app.printer.status.start.Answer;
import app.printer.status.start.Device;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void registersTheThreeChannelsThatEachAnswer() throws Exception {
        // No devices, but Bluetooth is on and permitted, so listPaired answers ok with an empty
        // list.
        Device.pair();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Answer paired = Device.call(activity, MainActivity.BLUETOOTH_PRINTER_CHANNEL, "listPaired", Map.of());
        assertEquals("success {ok=true, devices=[]}", paired.toString());
        Answer builtIn = Device.call(activity, MainActivity.BUILT_IN_PRINTER_CHANNEL, "testConnection", Map.of());
        // With no printer service installed, the built-in channel answers with backend "none".
        assertEquals("none", ((Map) builtIn.value).get("backend"));
        Answer keyboard = Device.call(activity, MainActivity.KEYBOARD_CHANNEL, "hideOsk", Map.of());
        assertEquals("success", keyboard.toString());
    }
}
