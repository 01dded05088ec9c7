/*
 * Reads a region's capacity from the server response data, giving 0 when that region key is
 * absent.
 */
package com.belriza.api.model;

public class CheckCapacityResponse {

    private ServerResponse response;

    public int getCapacity(String region) {
        return response.getData().getInt(region, 0);
    }

    public CheckCapacityResponse(ServerResponse response) {
        this.response = response;
    }
}
