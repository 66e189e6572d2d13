/*
 * Holds the names of available services in a list that starts empty. The job flag adds or removes
 * the name "JOBS", lookups test membership, and the getter hands out a copy that callers cannot
 * use to change this list.
 */
package de.garrinor.core.available;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides global information which services are available.
 */
public class AvailableService {

    private List<String> availableServices = new ArrayList<>();

    /**
     * Each true call appends another "JOBS" entry, and each false call removes only one, so the
     * flag must be set as often false as true before the service stops being reported.
     */
    public void setIsJobServiceEnabled(boolean isJobServiceEnabled) {
        if (isJobServiceEnabled) {
            availableServices.add("JOBS");
        } else {
            availableServices.remove("JOBS");
        }
    }

    public boolean isServiceAvailable(String serviceName) {
        return availableServices.contains(serviceName);
    }

    public List<String> getAvailableServices() {
        return new ArrayList<>(availableServices);
    }
}
