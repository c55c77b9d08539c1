package valvavan.hapi;

/**
 * Base implementation of a service. Custom services that implement service interface must
 * extend this class.
 */
public abstract class UpService
{
    /**
     * Set once in the constructor and never null afterwards.
     */
    private Valvavan client;

    protected static final int QUEUE_PRIORITY_LOW = 0;
    protected static final int QUEUE_PRIORITY_HIGH = 100;

    /**************************************************************************
     * Registers custom service. Client application or third party libraries
     * may use this function to register custom services.
     *
     * @param serviceClass
     *          class of the service, cannot be <code>null</code>
     * @param serviceFactory
     *          factory to create service with, cannot be <code>null</code>
     *
     * @throw IllegalArgumentException if serviceClass is <code>null</code>
     * @throw IllegalArgumentException if serviceFactory is <code>null</code>
     **************************************************************************/
    protected static <T extends UpService> void registerServiceFactory(Class<T> serviceClass,
        UpServiceFactory<T> serviceFactory)
    {
        if (serviceClass == null)
        {
            throw new IllegalArgumentException("serviceClass cannot be null");
        }
        if (serviceFactory == null)
        {
            throw new IllegalArgumentException("serviceFactory cannot be null");
        }
        // Delegates to the shared static registry, so a later registration for the same class
        // replaces the earlier one for every client.
        UpServiceFactory.registerServiceFactory(serviceClass, serviceFactory);
    }

    /**************************************************************************
     * Initializes service.
     *
     * @param client
     *            Current client
     *
     * @throw IllegalArgumentException if client is <code>null</code>
     **************************************************************************/
    protected UpService(Valvavan client)
    {
        // Rejecting null here means getClient() never returns null in any subclass.
        if (client == null)
        {
            throw new IllegalArgumentException("session cannot be null");
        }
        this.client = client;
    }

    protected final Valvavan getClient()
    {
        return client;
    }
}
