package com.bravalia.juicedefender;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

    final class BrightnessSensorListener implements SensorEventListener {
        private ControllerThread service;

        BrightnessSensorListener(ControllerThread controllerThread) {
            service = controllerThread;
        }

        public final void onAccuracyChanged(Sensor sensor, int i) {
        }

        public final void onSensorChanged(SensorEvent sensorevent) {
            long currentTimeMillis = System.currentTimeMillis();
            service.lightSensorValue = sensorevent.values[0];
            long delay = 1500L - (currentTimeMillis - service.lastTickTime);
            if (service.overlaySteps == -1) {
                service.overlaySteps = 3;
                service.postMessage(6);
                return;
            }
            if (delay < 0L) {
                service.postMessage(6);
                return;
            }
            service.postMessageDelayed(6, delay);
        }
    }
