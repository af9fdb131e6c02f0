package com.elromex.live255.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

/**
 * While a voice message plays, watches whether the phone is held to the ear and then routes the
 * sound to the earpiece; away from the ear it goes back to the speaker. The proximity sensor
 * decides; without one, a phone held upright (gravity along its long axis) counts as at the ear.
 */
public class MotionMonitorUtils {

    public interface MotionMonitorUtilsDelegate {
        boolean audioIsPlaying();
        Activity getMotionMonitorUtilsActivity();
    }

    /**
     * Share of gravity along the long axis above which an upright phone counts as at the ear.
     */
    private static final float UPRIGHT_GRAVITY_SHARE = 0.8f;

    private final MotionMonitorUtilsDelegate mDelegate;
    private SensorManager mSensorManager;
    private AudioManager mAudioManager;
    private AccelerometerFilter mFilter;
    private boolean mAtEar;

    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            boolean atEar;
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // Near means any reading below the sensor's maximum range, capped at 5 cm. A
                // sensor that reports only 0 or its maximum still works.
                atEar = event.values[0] < Math.min(event.sensor.getMaximumRange(), 5f);
            } else {
                mFilter.addAcceleration(event.values[0], event.values[1], event.values[2]);
                // 0.8 × 9.81 = 7.85 m/s²; a filtered y above that, either sign, counts as upright.
                atEar = Math.abs(mFilter.getY()) > UPRIGHT_GRAVITY_SHARE * SensorManager.GRAVITY_EARTH;
            }
            // When nothing is playing, the sound stays on the speaker even at the ear.
            setAtEar(atEar && mDelegate.audioIsPlaying());
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public MotionMonitorUtils(MotionMonitorUtilsDelegate delegate) {
        mDelegate = delegate;
    }

    public void startMotionMonitor() {
        // A second start while running does not register the listener twice.
        if (mSensorManager != null) {
            return;
        }
        Activity activity = mDelegate.getMotionMonitorUtilsActivity();
        if (activity == null) {
            return;
        }
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Only the accelerometer path uses the filter; proximity events never touch mFilter.
            mFilter = new AccelerometerFilter();
        }
        if (sensor == null) {
            return;
        }
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = sensorManager;
        mSensorManager.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopMotionMonitor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mListener);
            mSensorManager = null;
        }
        // Puts the audio back to normal mode and the speaker. This does nothing if start never got
        // an AudioManager.
        setAtEar(false);
    }

    private void setAtEar(boolean atEar) {
        // The audio mode is touched only on a real change.
        if (mAtEar == atEar || mAudioManager == null) {
            return;
        }
        mAtEar = atEar;
        mAudioManager.setMode(atEar ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        mAudioManager.setSpeakerphoneOn(!atEar);
    }
}
