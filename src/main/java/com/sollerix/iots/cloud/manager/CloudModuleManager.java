/*
 * Module operations as thin wrappers over postRequest, which posts each request to the configured
 * URL and accepts only return code 1. setModule and getModule share ModuleInfoResponse as their
 * reply class, and getAllModule has its own.
 */
package com.sollerix.iots.cloud.manager;

import com.sollerix.iots.cloud.config.CloudConfig;
import com.sollerix.iots.cloud.exception.HFCloudException;
import com.sollerix.iots.cloud.message.base.Response;
import com.sollerix.iots.cloud.message.module.ModuleDeleteRequest;
import com.sollerix.iots.cloud.message.module.ModuleGetAllRequest;
import com.sollerix.iots.cloud.message.module.ModuleGetAllResponse;
import com.sollerix.iots.cloud.message.module.ModuleGetRequest;
import com.sollerix.iots.cloud.message.module.ModuleInfoResponse;
import com.sollerix.iots.cloud.message.module.ModuleSetRequest;

public class CloudModuleManager extends BaseCloudManager implements ICloudModuleManager {


    public CloudModuleManager(CloudConfig cloudConfig) {
        super(cloudConfig);
    }


    @Override
    public ModuleInfoResponse setModule(ModuleSetRequest request) throws HFCloudException {
        return postRequest(request, ModuleInfoResponse.class);
    }

    @Override
    public Response deleteModule(ModuleDeleteRequest request) throws HFCloudException {
        // Parsed into the base Response, so only the return code and reason are read from the
        // reply, and fields the base class lacks are not kept.
        return postRequest(request, Response.class);
    }

    @Override
    public ModuleInfoResponse getModule(ModuleGetRequest request) throws HFCloudException {
        return postRequest(request, ModuleInfoResponse.class);
    }

    @Override
    public ModuleGetAllResponse getAllModule(ModuleGetAllRequest request) throws HFCloudException {
        return postRequest(request, ModuleGetAllResponse.class);
    }
}
