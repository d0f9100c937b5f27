package edu.nornedor.raven.core.fft;

/**
 * Factory for windows of one kind. Size-only types (BasicDataWindowType) support createWindow(int)
 * and reject the configured form. Configurable types (ConfigurableDataWindowType) take a
 * configuration, and their createWindow(int) uses the default.
 */
public interface DataWindowType {

    /**
     * Gets the window name.
     * @return A user-readable string describing the window.
     */
    String getName();

    /**
     * Gets the window configuration used by {@link #createWindow(int)} if
     * none is provided.
     * @return The default configuration object.  This could be {@code null} if
     *         no configuration is available.
     */
    Object getDefaultConfiguration();

    /**
     * Creates an instance of this window type with a specified size and the
     * default configuration of this window type.
     * @param size The window size.
     * @return A generated window whose size is {@code size}, and whose
     *         coefficients were constructed according to its type and
     *         configuration.
     */
    DataWindow createWindow(int size);

    /**
     * Creates an instance of this window type with a specified size and
     * configuration.
     * @param size The window size.
     * @param configuration Configuration information specific to the window
     *        type.  For most window types, this would be a vector of
     *        coefficients.  For an ellipsoidal window, it might be a
     *        dB attenuation threshold.
     * @return A generated window whose size is {@code size}, and whose
     *         coefficients were constructed according to its type and
     *         configuration.
     */
    DataWindow createWindow(int size, Object configuration);
}
