package com.obralix.fast.charger.utils;

import java.util.Locale;

public class TemperatureFormatter {
    /** Android gives the battery temperature in tenths of a degree Celsius: 305 gives 30.5 °C. */
    public static String format(int temperature) {
        return String.format(Locale.getDefault(), "%.1f °C", temperature / 10f);
    }
}
