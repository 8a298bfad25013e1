package com.evbenex.tcc.phonesystem.ciscofinesse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.phonesystem.ciscofinesse.ucce.CiscoUcceAdapter;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

/**
 * The tests of CiscoFinesseAdapterTest on the UCCE variant: ciscofinesse.server.deploymenttype selects
 * CiscoUcceAdapter, and the stand-in's UCCE data file knows the agents by numeric agent IDs.
 */
class CiscoUcceAdapterTest extends CiscoFinesseAdapterTest {

  @Override
  String dataFile() {
    return "finesse-ucce-data.json";
  }

  @Override
  String id(int agent) {
    // Agent n is known by the numeric ID "500" followed by n, so agent 1 becomes "5001" to match
    // the UCCE data file.
    return "500" + agent;
  }

  @Override
  JsonObject config(JsonObject config) {
    return config.put("ciscofinesse.server.deploymenttype", "UCCE");
  }

  @Test
  void deploymentTypeSelectsTheUcceAdapter() {
    // The class of the configured phone system shows that the deployment type key alone switched
    // the adapter.
    assertEquals(CiscoUcceAdapter.class, PhoneSystemManager.getInstance().getConfiguredPhoneSystems().getClass());
  }
}
