package app.compat;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the per-core entries cpu0, cpu1, ... of /sys/devices/system/cpu, so their count is the
 * number of cores.
 */
public final class CpuDirFilter implements FileFilter {

    @Override
    public final boolean accept(File file) {
        // The whole name must match, so entries such as cpufreq or cpuidle are refused.
        return Pattern.matches("cpu[0-9]+", file.getName());
    }
}
