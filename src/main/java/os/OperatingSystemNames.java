/*
 * The system kinds that OperatingSystem.getSystemOS tells apart.
 */
package os;

public enum OperatingSystemNames {
    WINDOWS, LINUX, OTHER
}
