package os;

public class OperatingSystem {

    /**
     * Never returns null: a system that is neither Windows nor Linux is OTHER.
     */
    public static OperatingSystemNames getSystemOS() {
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.startsWith("windows")) {
            return OperatingSystemNames.WINDOWS;
        }
        if (name.startsWith("linux")) {
            return OperatingSystemNames.LINUX;
        }
        return OperatingSystemNames.OTHER;
    }
}
