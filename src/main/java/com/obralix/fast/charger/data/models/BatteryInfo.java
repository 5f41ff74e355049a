package com.obralix.fast.charger.data.models;

import java.io.Serializable;

/** One battery reading, sent as the BATTERY_INFO_KEY extra; level is in percent. */
public class BatteryInfo implements Serializable {
    public int scale;
    public int level;
    public int voltage;
    public String technology;
    public int health;
    public int status;
    public int plugged;
    public int temperature;
    public int hourleft;
    public int minleft;

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }
}
