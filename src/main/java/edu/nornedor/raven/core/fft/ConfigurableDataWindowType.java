package edu.nornedor.raven.core.fft;

/**
 * For window types that take a configuration. The size-only createWindow passes the default, which
 * stays null until setDefaultConfiguration is called. Subclasses implement createWindow(int,
 * Object).
 */
public abstract class ConfigurableDataWindowType

        implements DataWindowType {

    protected String mName;

    protected Object mDefaultConfiguration;



    /**

     * Constructor.

     * @param name The name for the window type.

     */

    public ConfigurableDataWindowType(String name) {

        mName = name;

    }



    /**

     * {@inheritDoc}

     */

    @Override

    public String getName() {

        return mName;

    }



    /**

     * Sets the default configuration.

     * @param defaultConfiguration The default configuration object.

     */

    public void setDefaultConfiguration(Object defaultConfiguration) {

        mDefaultConfiguration = defaultConfiguration;

    }



    /**

     * {@inheritDoc}

     */

    @Override

    public Object getDefaultConfiguration() {

        return mDefaultConfiguration;

    }



    /**

     * {@inheritDoc}

     */

    @Override

    public DataWindow createWindow(int size) {

        return createWindow(size, mDefaultConfiguration);

    }

}
