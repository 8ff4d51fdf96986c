/*
 * Serializable holder for seven int ADAS calibration values. It has getters and no setters, so
 * values arrive only through reflective deserialization such as Gson, and any key missing from the
 * JSON leaves its field at 0.
 */
package com.galravio.bysk.bean;

import java.io.Serializable;

/**
 * ADAS标定参数，由Gson填充。
 */
public class AdasParam implements Serializable {

    private int centerX;
    private int centerY;
    private int cameraInstallHeight;
    private int cameraToBumperDistance;
    private int cameraToLeftWheelDistance;
    private int cameraToRightWheelDistance;
    private int cameraToAxleDistance;

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public int getCameraInstallHeight() {
        return cameraInstallHeight;
    }

    public int getCameraToBumperDistance() {
        return cameraToBumperDistance;
    }

    public int getCameraToLeftWheelDistance() {
        return cameraToLeftWheelDistance;
    }

    public int getCameraToRightWheelDistance() {
        return cameraToRightWheelDistance;
    }

    public int getCameraToAxleDistance() {
        return cameraToAxleDistance;
    }
}
