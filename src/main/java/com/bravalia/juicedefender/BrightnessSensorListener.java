/*
 * Feeds ambient light readings to a ControllerThread and schedules its message 6 for 1500 ms after
 * the controller's last tick, or at once when that moment has passed.
 */
package com.bravalia.juicedefender;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

    final class BrightnessSensorListener implements SensorEventListener {
        private ControllerThread controller;

        BrightnessSensorListener(ControllerThread controller) {
            this.controller = controller;
        }

        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public final void onSensorChanged(SensorEvent event) {
            long now = System.currentTimeMillis();
            controller.lightSensorValue = event.values[0];
            // Example: a tick 400 ms ago gives a delay of 1100 ms, and a tick 2000 ms ago gives
            // -500, so the message is posted at once.
            long delay = 1500L - (now - controller.lastTickTime);
            // When overlaySteps is -1 it is set to 3 and the message is posted with no delay.
            if (controller.overlaySteps == -1) {
                controller.overlaySteps = 3;
                controller.postMessage(6);
                return;
            }
            if (delay < 0L) {
                controller.postMessage(6);
                return;
            }
            controller.postMessageDelayed(6, delay);
        }
    }
