package com.telsarix.obd;

public class PidDecoder {


    public static double toHorsepower(double mass) {
        // Any nonzero mass is divided by 0.8. For example, 8.0 gives 10.0.
        if (mass == 0) return 0;
        else
            return mass / 0.800;
    }

    public static double torque(double rpm, double horsepower) {
        // A zero input returns 0, which also avoids dividing by a zero rpm.
        if (rpm == 0 || horsepower == 0) return 0;
        return (5252 * horsepower) / rpm;
    }

    public static double fuelEconomy(double mapKPa, int iatC, int speedKph, double maf, int displacement) {
        // estimated from mass air flow, vehicle speed and the air density in the intake manifold
        return 14.7 * maf * 6.17 * 454.0 * speedKph * 0.621371
                / (displacement * mapKPa / (iatC + 273.15) / 120.0 * 0.85F * 1.0 * 28.97 / 8.314 * 3600.0);
    }

    /**
     * @param displacement - engine displacement
     * @param engineLoad   - in percent
     * @param iatC         - intake air temperature in °C
     */
    public static double fuelRate(int displacement, int engineLoad, int iatC) {
        // Load is a whole percent scaled to 0 to 1. Here the kelvin offset is 273, not 273.15.
        return engineLoad / 100.0 * (displacement / 120.0) * 1 * (1.0 / (iatC + 273)) * 12.186651F * 28.75 * 0.85F;
    }

    public static float decodeRpm(int[] bytes) {
        float result = 0;

        // The word counts quarter rpm. For example, 0x0C and 0x80 give 3200 / 4 = 800.
        result = ((bytes[0] * 256) + bytes[1]) / 4f;

        return result;
    }

    /**
     * Power estimated from the fuel rate.
     */
    public static double powerFromFuel(int displacement, int engineLoad, int iatC) {
        double ml = fuelRate(displacement, engineLoad, iatC);
        double caloriesPerMl = 43.0;
        double EFFICIENCY = 0.33F;
        double horsepower = caloriesPerMl * ml * 1 * EFFICIENCY;
        return horsepower * 1.34;
    }

    public static float decodeMaf(int[] bytes) {
        float result = 0;

        result = ((bytes[0] * 256) + bytes[1]) / (100f);

        return result;
    }

    public static int readWord(int[] bytes) {
        int result = 0;

        result =
                (bytes[0] * 256) + bytes[1];

        return result;
    }


    public static double readPercentByte(int[] bytes) {
        // A byte from 0 to 255 maps to 0 to 100. For example, 128 gives about 50.2.
        return bytes[0] / 2.55;
    }
}
