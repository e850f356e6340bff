/*
 * Base request message. It sets class id 1 and name Request, and adds an integer response timeout
 * serialized under JSON key RTO next to Message's SN, CID, SID and NM keys.
 */
package com.sollerix.iots.cloud.message.base;

import com.alibaba.fastjson.annotation.JSONField;

public class Request extends Message {

    private int responseTimeout;

    /**
     * @return the responseTimeout
     */
    @JSONField(name = "RTO")
    public int getResponseTimeout() {
        return responseTimeout;
    }

    /**
     * @param responseTimeout the responseTimeout to set
     */
    @JSONField(name = "RTO")
    public void setResponseTimeout(int responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    public Request() {
        this.setClassId(1);
        this.setName("Request");
    }

    @Override
    public String toString() {
        // Nests the full Message string inside, so every field appears once.
        return "Request [responseTimeout=" + responseTimeout + ", toString()="
                + super.toString() + "]";
    }

}
