/*
 * Map-backed service locator whose lookup table, built by createMap, holds a single entry: the key
 * apiClient mapped to a new ApiClientImpl.
 */
package calrorel.spt.fm995.service;

import com.fenronia.framework.ioc.AbstractMapServiceLocator;
import com.fenronia.framework.ioc.BaseServiceLocator;

import java.util.HashMap;
import java.util.Map;

import calrorel.spt.fm995.client.ApiClient;
import calrorel.spt.fm995.client.ApiClientImpl;

/**
 * Map Service Locator
 */
public class ServiceLocatorImpl extends AbstractMapServiceLocator implements BaseServiceLocator {

    private Map<String, Object> map;

    @Override
    protected Map<String, Object> createMap() {
        // Each call builds a fresh map and a fresh client, replacing the map kept in the field.
        this.map = new HashMap<String, Object>();
        this.map.put("apiClient", this.createApiClient());
        return this.map;
    }

    private ApiClient createApiClient() {
        return new ApiClientImpl();
    }

}
