package za.co.weldedor.nerosecurity.sensor;

/**
 * The storage-agnostic contract a sensor's owner (a placed block or a piece of handheld
 * gear) offers to the sensor logic, so that logic never needs to name a form factor.
 */
public interface SensorHost {

    /** The host's persisted sensor settings (minimum permitted level / entity mode / FOV). */
    SensorSettings sensorSettings();

    /** Replace (and persist) the host's sensor settings. */
    void setSensorSettings(SensorSettings settings);

    /** Whether the host is currently armed (ON). */
    boolean armed();

    /** Current stored energy. */
    long energyAmount();

    /** Total energy capacity. */
    long energyCapacity();

    /**
     * {@code true} for the plain Security Laser; {@code false} for the Advanced Security
     * Sensor (the cone of vision).
     */
    boolean isLaser();
}
