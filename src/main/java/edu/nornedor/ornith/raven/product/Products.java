/*
 * Keeps one shared Product for each of six Program constants and maps a Program to its Product
 * through a switch. Every lookup for the same Program returns the same instance.
 */
package edu.nornedor.ornith.raven.product;

/**
 * Constants of Product.
 *
 */
public final class Products {
    /**
     * These instances are private, so getProduct is the only way to reach them.
     */
    private static final Product RavenAnnotate
            = new Product("Raven Annotate", Program.ANNOTATE);
    
    private static final Product RavenExplore
            = new Product("Raven Explore", Program.EXPLORE);

    private static final Product RavenIntelligence
            = new Product("Raven Intelligence", Program.INTELLIGENCE);
    
    private static final Product RavenData
            = new Product("Raven Data", Program.RAVENDATA);

    private static final Product RavenLTSA
            = new Product("Raven LTSA", Program.RAVENLTSA);
    
    private static final Product RavenTest 
            = new Product("Raven Test", Program.RAVENTEST);

    /**
     * Returns the Product associated with the given program, or null if there is none.
     *
     * @param program the program
     * @return the resulting product
     */
    public static Product getProduct( Program program ) {
        Product result = null;
        // Switching on a null program throws NullPointerException. A Program constant with no case
        // here leaves result null, which is returned as is.
        switch (program) {           
            case EXPLORE:
                result = RavenExplore;
                break;
            case INTELLIGENCE:
                result = RavenIntelligence;
                break;
            case RAVENDATA:
                result = RavenData;
                break;
            // For example, RAVENLTSA gives the Product named "Raven LTSA", whose property name is
            // "raven_ltsa".
            case RAVENLTSA:
                result = RavenLTSA;
                break;
            case RAVENTEST:
                result = RavenTest;
                break;
            case ANNOTATE:
                result = RavenAnnotate;
                break;
        }
        return result;
    }
}
