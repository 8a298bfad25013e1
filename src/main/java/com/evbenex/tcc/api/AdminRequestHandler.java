/*
 * Serves administrative HTTP requests for the phone system configuration, each instance answering
 * the one Vert.x routing context it was built with. Reads go through PropertiesLoader: the
 * editable keys come from config-ro.properties and the current values from config.properties.
 * Writes are checked against those keys before ConfigurationWriter persists them. Lists are built
 * by stepping a WizardManager over the loaded properties until it reports setup complete, and
 * every reply is JSON or an empty 404.
 */
package com.evbenex.tcc.api;

import com.evbenex.tcc.config.ConfigurationKeysReader;
import com.evbenex.tcc.config.ConfigurationWriter;
import com.evbenex.tcc.config.PropertiesLoader;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.setup.TfConfigProperty;
import com.evbenex.tcc.setup.WizardManager;

import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminRequestHandler {
  private static final Logger logger = LoggerFactory.getLogger(AdminRequestHandler.class);

  private PhoneSystem phoneSystem;
  /**
   * Bound to a single request by the constructor, so a handler instance answers exactly one HTTP
   * exchange.
   */
  private RoutingContext rc;

  public AdminRequestHandler(RoutingContext rc, PhoneSystem phoneSystem) {
    this.rc = rc;
    this.phoneSystem = phoneSystem;
  }


  public void editPhoneSystemConfiguration() throws IOException {
    // The key names in config-ro.properties are the allow-list; a body whose key is not among them
    // is answered with 404 and nothing is written.
    Properties config_ro = PropertiesLoader.getProperties("config-ro.properties");
    Set<String> propertiesNames = config_ro.stringPropertyNames();

    logger.info("Received updating phone system config request.");
    // The request body is bound to a TfConfigProperty through Vert.x Json, which throws when the
    // body is not valid JSON for that type.
    TfConfigProperty property = Json.decodeValue(rc.getBodyAsString(), TfConfigProperty.class);

    for (String key : propertiesNames) {
      if (property.getKey().equals(key)) {
        // The write happens before the 200 is sent, and the return stops the loop after the first
        // matching key.
        ConfigurationWriter.writeToFile(property);
        rc.response()
            .setStatusCode(200)
            .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
            .end();
        return;
      }
    }
    logger.error("Key not found. ");
    rc.response().setStatusCode(404).end();

  }

  public void getPhoneSystemConfiguration() throws IOException {
    String searchKey = rc.request().getParam("key");
    Properties properties = PropertiesLoader.getProperties("config.properties");
    JsonObject json = new JsonObject();
    JsonArray propertyArray = new JsonArray();
    String response = "";
    WizardManager wizardManager = new WizardManager(properties);
    // Without a key query parameter every property the wizard yields is returned as an array of
    // key/value objects; with one, only that single entry is returned.
    if (searchKey == null) {
      // The loop ends only when isTccSetupComplete becomes true, so it relies on
      // getNextPropertyToConfigure moving the wizard toward that state.
      while (!wizardManager.isTccSetupComplete()) {
        ConfigProperty configProperty = wizardManager.getNextPropertyToConfigure();
        JsonObject jsonProperty = new JsonObject();
        jsonProperty.put("key", configProperty.getKey());
        jsonProperty.put("value", configProperty.getValue());
        propertyArray.add(jsonProperty);
      }
      response = propertyArray.toString();
    } else {
      Object property = properties.get(searchKey);
      if (property == null) {
        rc.response().setStatusCode(404).end();
        return;
      } else {
        json.put("key", searchKey);
        json.put("value", property);
        response = json.toString();
      }
    }
    rc.response()
        .setStatusCode(200)
        .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
        .end(response);
  }

  public void getPhoneSystems() {
    ConfigurationKeysReader configurationKeysReader = new ConfigurationKeysReader();
    JsonArray phoneSystemArray = new JsonArray();
    configurationKeysReader.getPhoneSystems().forEach(
        phoneSystem -> {
          // Phone systems with an empty configuration prefix are left out of the list.
          if (!"".equals(phoneSystem.configurationPrefix)) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.put("name", phoneSystem.configurationPrefix);
            phoneSystemArray.add(jsonObject);
          }
        }
    );
    rc.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json").end(String.valueOf(phoneSystemArray));

  }

  public void getPhoneSystemSetup() throws IOException {
    Properties properties = PropertiesLoader.getProperties("config.properties");
    JsonObject json = new JsonObject();
    WizardManager wizardManager = new WizardManager(properties);
    // The loop stops at the first property whose value is empty and reports it. For example, with
    // values "a", "" the first pass sets key "complete" and the second overwrites it with the
    // empty property's key and display key. If every value is non-empty the reply is
    // {"key":"complete"}, and if the wizard is already complete it is {}.
    while (!wizardManager.isTccSetupComplete()) {
      ConfigProperty configProperty = wizardManager.getNextPropertyToConfigure();
      if (configProperty.getValue().equals("")) {
        json.put("key", configProperty.getKey());
        json.put("value", configProperty.getValue());
        json.put("displayKey", configProperty.getDisplayKey());
        break;
      }
      json.put("key", "complete");
    }
    rc.response()
        .setStatusCode(200)
        .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
        .end(json.toString());
  }

  public void getPropertiesToConfig() throws IOException {
    String phoneSystem = rc.request().getParam("phoneSystem");
    Properties properties = PropertiesLoader.getProperties("config-ro.properties");
    // The read-only properties are passed through ConfigurationKeysReader.checkProperties together
    // with the phone system parsed from the phoneSystem query parameter, and the wizard then walks
    // the result.
    properties = ConfigurationKeysReader.checkProperties(properties, PhoneSystem.PHONE_SYSTEM.fromString(phoneSystem));
    JsonArray propertyArray = new JsonArray();
    String response = "";
    WizardManager wizardManager = new WizardManager(properties);
    while (!wizardManager.isTccSetupComplete()) {
      ConfigProperty configProperty = wizardManager.getNextPropertyToConfigure();
      JsonObject jsonProperty = new JsonObject();
      jsonProperty.put("key", configProperty.getKey());
      jsonProperty.put("value", configProperty.getValue());
      jsonProperty.put("displayKey", configProperty.getDisplayKey());
      propertyArray.add(jsonProperty);
    }
    response = propertyArray.toString();
    rc.response()
        .setStatusCode(200)
        .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
        .end(response);

  }
}
