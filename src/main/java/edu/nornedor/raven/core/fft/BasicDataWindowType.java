/*
 * Base for window types that take no configuration: it stores a display name, reports a null
 * default configuration and rejects explicit configurations, leaving subclasses to implement
 * createWindow(int).
 */
package edu.nornedor.raven.core.fft;

public abstract class BasicDataWindowType implements DataWindowType {

    protected String mName;



    /**

     * Constructor.

     * @param name The name for the window type.

     */

    public BasicDataWindowType(String name) {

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

     * {@inheritDoc}

     */

    @Override

    public Object getDefaultConfiguration() {

        return null;

    }



    /**

     * {@inheritDoc}

     */

    @Override

    public DataWindow createWindow(int size,

            Object configuration) {

        // Thrown on every call, whatever configuration is passed, including null.
        throw new UnsupportedOperationException(

                "The " + getName() + " window type does not support "

                + "configuration beyond the window size.");

    }

}
