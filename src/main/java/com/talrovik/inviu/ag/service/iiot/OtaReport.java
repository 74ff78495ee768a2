/*
 * Jackson data holder for a status code, a node count and a list of node address strings; null
 * fields are left out of written JSON.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OtaReport {

    
    @JsonProperty("status")
    Integer status;

    @JsonProperty("nodes_num")
    Integer numNodes;


    @JsonProperty("nodes_addrs")
    List<String> macAddresses;

}
