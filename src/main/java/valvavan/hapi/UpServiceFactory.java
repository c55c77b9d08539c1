package valvavan.hapi;

import com.valvavan.hapi.UpClientServiceFactoryAccessor;
import com.valvavan.util.AppLog;

import java.util.HashMap;

/**
 * Base class for factories that create services for an Valvavan client.
 * Factories are registered per service class and are used when a client
 * requests a service of that class.
 */
public abstract class UpServiceFactory<T extends UpService>
{
    /**
     * Shared by all threads and all clients, and every access synchronizes on the map itself. Keys
     * and values are paired only through registerServiceFactory, which ties Class<T> to
     * UpServiceFactory<T>.
     */
    private static final HashMap<Class<? extends UpService>, UpServiceFactory<?>> FACTORY_MAP
        = new HashMap<Class<? extends UpService>, UpServiceFactory<?>>();

    private static final class UpClientServiceFactoryAccessorImpl extends UpClientServiceFactoryAccessor
    {

        @Override
        public <T extends UpService> T createService(Class<T> serviceClass,
            Valvavan sessionOrClient)
        {
            return UpServiceFactory.createService(serviceClass, sessionOrClient);
        }
    }
    
    /**
     * Hands the accessor to com.valvavan.hapi so code in that package can reach the package-private
     * createService.
     */
    static
    {
        UpClientServiceFactoryAccessor.setInstance(new UpClientServiceFactoryAccessorImpl());
    }

    /**************************************************************************
     * 
     * Registers custom service. Client application or third party libraries
     * may use this function to register custom services. A later registration
     * for the same service class replaces the earlier one.
     * 
     * @param serviceClass
     *          class of the service, cannot be <code>null</code>
     * @param serviceFactory
     *          factory to create service with, cannot be <code>null</code>
     * 
     * @throw IllegalArgumentException if serviceClass is <code>null</code>
     * @throw IllegalArgumentException if serviceFactory is <code>null</code>
     **************************************************************************/
    public static <T extends UpService> void registerServiceFactory(Class<T> serviceClass,
        UpServiceFactory<T> serviceFactory)
    {
        if (serviceClass == null)
        {
            throw new IllegalArgumentException("clazz cannot be null");
        }
        if (serviceFactory == null)
        {
            throw new IllegalArgumentException("factory cannot be null");
        }
        // put replaces any earlier factory for the same class.
        synchronized (FACTORY_MAP)
        {
            FACTORY_MAP.put(serviceClass, serviceFactory);
        }
    }

    /**************************************************************************
     * Creates service of the specified type. During process the registered service
     * factories are used.
     * 
     * @param serviceClass
     *            class of the service to be created, cannot be <code>null</code>
     * @param sessionOrClient
     *            client on whose session service should be created, cannot be <code>null</code>
     * 
     * @throw IllegalArgumentException if serviceClass is <code>null</code>
     * @throw IllegalArgumentException if client is <code>null</code>
     * @throw IllegalStateException if requested class does not have associated registered factory
     **************************************************************************/
    static <T extends UpService> T createService(Class<T> serviceClass,
        Valvavan sessionOrClient)
    {
        if (serviceClass == null)
        {
            throw new IllegalArgumentException("clazz cannot be null");
        }
        if (sessionOrClient == null)
        {
            throw new IllegalArgumentException("client cannot be null");
        }
        try 
        {
            // loading the class runs its static initializer, which registers its factory
            Class.forName(serviceClass.getName(), true, serviceClass.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            // A class that cannot be loaded is only logged. The lookup below then throws
            // IllegalStateException unless a factory is already registered.
            AppLog.warn(UpServiceFactory.class, "Cannot load class: " + serviceClass);
        }
        UpServiceFactory<?> serviceFactory;
        // The lock covers only the lookup. The factory runs without it, so a factory may itself
        // register or create services.
        synchronized (FACTORY_MAP)
        {
            serviceFactory = FACTORY_MAP.get(serviceClass);
        }
        if (serviceFactory == null)
        {
            throw new IllegalStateException("service " + serviceClass.getSimpleName()
                + " does not have registered factory. Cannot instantiate.");
        }
        // The unchecked cast relies on the key/value pairing kept by registerServiceFactory.
        T service = (T) serviceFactory.createService(sessionOrClient);
        // A factory returning null is reported as IllegalStateException rather than passed on to
        // the caller.
        if (service == null)
        {
            throw new IllegalStateException("cannot create service " + serviceClass.getSimpleName()
                + " does not have registered factory. The factory " + serviceFactory
                + " returned null.");
        }
        return (T) service;
    }

    /**************************************************************************
     * Creates instance of the Valvavan service. Method is invoked when the
     * service is requested by the Valvavan client.
     * 
     * @param client
     *            client on whose behalf service is created
     *            
     * @return created service
     **************************************************************************/
    protected abstract T createService(Valvavan client);
}
