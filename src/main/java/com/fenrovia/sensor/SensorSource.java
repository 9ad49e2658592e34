package com.fenrovia.sensor;

/**
 * A source of sensor samples.
 */
public interface SensorSource {
}
