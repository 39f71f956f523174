/*
 * Process-wide singleton that forwards service lookups to a replaceable delegate locator; until
 * one is registered, the default delegate answers every lookup with null.
 */
package calrorel.spt.fm995.service;

import com.fenronia.framework.ioc.BaseServiceLocator;

public class ServiceLocator implements BaseServiceLocator {

    private static ServiceLocator instance = new ServiceLocator();

    private BaseServiceLocator locator = new DefaultLocator();

    public static ServiceLocator getInstance() {
        return instance;
    }

    @Override
    public <S> S getService(String name, Class<S> clz) {
        return locator.getService(name, clz);
    }

    public void registerLocator(BaseServiceLocator locator) {
        // Passing null restores the null-returning default instead of storing null, so getService
        // never dereferences a null delegate.
        if (locator == null) {
            this.locator = new DefaultLocator();
        } else {
            this.locator = locator;
        }
    }

    private static class DefaultLocator implements BaseServiceLocator {
        @Override
        public <S> S getService(String name, Class<S> clz) {
            return null;
        }
    }
}
