/*
 * Works out one CPU speed figure in a static initializer when the class loads and keeps it in
 * cpuSpeed. It first reads cpu0's frequency statistics and takes the highest frequency with
 * nonzero time, divided by 1000. If that gives no value, it takes the first BogoMIPS figure from
 * /proc/cpuinfo, and if that also fails the result is 0.
 */
package app.compat;

import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class CpuSpeed {

    static {
        float maxSpeed = -1F;
        RandomAccessFile reader = null;

        try {
            reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r");
            float readSpeed = -1F;
            String line;

            while ((line = reader.readLine()) != null) {

                String[] parts = line.split("\\s+");

                // Lines with fewer than two fields are skipped; a field that fails to parse throws
                // to the catch, leaving maxSpeed at -1 so the fallback runs.
                if (parts.length >= 2) {

                    int time = Integer.parseInt(parts[1]);

                    if (time > 0) {

                        int frequency = Integer.parseInt(parts[0]);

                        // E.g. the line "1800000 523" yields 1800.0; if no line has nonzero time,
                        // readSpeed stays -1 and the fallback still runs.
                        readSpeed = Math.max(readSpeed, frequency / 1000F);
                    }
                }
            }

            // only a fully read file counts
            maxSpeed = readSpeed;

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (reader != null) {

            try {
                reader.close();

            } catch (IOException e) {

                // ignore
            }
        }

        // Reached when the statistics file is missing, unreadable or held no used frequency.
        if (maxSpeed < 0F) {

            try {
                reader = new RandomAccessFile("/proc/cpuinfo", "r");
                String line;

                while ((line = reader.readLine()) != null) {

                    if (line.startsWith("BogoMIPS")) {

                        int index;
                        int length = line.length();

                        // Starts after the eight characters of "BogoMIPS" and skips to the first
                        // digit, so "BogoMIPS\t: 38.40" yields 38.40.
                        for (index = 8; index < length; index++) {

                            if (Character.isDigit(line.charAt(index))) {

                                break;
                            }
                        }

                        if (index < length) {

                            maxSpeed = Float.parseFloat(line.substring(index));
                            break;
                        }
                    }
                }

            } catch (IOException e) {

                // ignore
            }

            if (reader != null) {

                try {
                    reader.close();

                } catch (IOException e) {

                    // ignore
                }
            }
        }

        // Clamps the -1 "not found" marker to 0.
        if (maxSpeed < 0F) {

            maxSpeed = 0F;
        }

        cpuSpeed = maxSpeed;
    }

    /**
     * Assigned once at class load; 0 means neither source gave a value.
     */
    public final static float cpuSpeed;
}
