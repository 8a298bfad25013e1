package com.evbenex.tcc.tfcloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of a command posted to TCC's REST API (POST /api/command). The endpoint only checks that the body decodes
 * as a JSON object; none of its properties are read, so unknown ones are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TccCommand {
}
