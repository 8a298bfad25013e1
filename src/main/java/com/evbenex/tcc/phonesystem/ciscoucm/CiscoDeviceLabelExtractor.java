/*
 * Builds a display label for a device from its moniker, product name and IP addresses, and writes
 * the label onto a device builder. updateDisplayName reads the "ipAddresses", "moniker" and
 * "productName" entries from the builder's detail map. It splits the comma-separated addresses
 * into a list and passes all three values to getDeviceLabel. Known mobile and desktop client
 * monikers map straight to their configured labels. Otherwise the product name gets the remote or
 * the local label, depending on whether any address matches the compiled pattern.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoDeviceLabelExtractor {

    private static final Logger logger = LoggerFactory.getLogger(CiscoDeviceLabelExtractor.class);

    private final String jabberMobileLabel;
    private final String jabberDesktopLabel;
    private final String remotePhoneLabel;
    private final String localPhoneLabel;
    private final Pattern remoteDevicePattern;

    public CiscoDeviceLabelExtractor(String jabberMobileLabel, String jabberDesktopLabel, String remotePhoneLabel, String localPhoneLabel, String remoteDevicePattern) {
        this.jabberMobileLabel = jabberMobileLabel;
        this.jabberDesktopLabel = jabberDesktopLabel;
        this.remotePhoneLabel = remotePhoneLabel;
        this.localPhoneLabel = localPhoneLabel;
        // The pattern is compiled once here, so an invalid regex fails construction with
        // PatternSyntaxException rather than failing later, during labelling.
        this.remoteDevicePattern = Pattern.compile(remoteDevicePattern);
    }

    public Ccm.Device.Builder updateDisplayName(Ccm.Device.Builder deviceBuilder) {
        logger.debug("Update displayName property for device {}", deviceBuilder);
        final String ipAddresses = deviceBuilder.getDeviceDetailMapMap().get("ipAddresses");
        final Collection<String> ipAddressCollection = ipAddressesToCollections(ipAddresses);

        final String moniker = deviceBuilder.getDeviceDetailMapMap().get("moniker");
        final String productName = deviceBuilder.getDeviceDetailMapMap().get("productName");
        String displayName = getDeviceLabel(moniker, productName, ipAddressCollection);

        // A null or empty label leaves the builder's existing display name unchanged; that happens
        // when no moniker matches, there are no addresses and productName is absent or empty.
        if (!StringUtils.isEmpty(displayName)) {
            deviceBuilder.setDisplayName(displayName);
        }

        return deviceBuilder;
    }

    public String getDeviceLabel(String moniker, String productName, Collection<String> ip){
        logger.debug("Get device label for moniker: {}, productName: {}, ip addresses: {}", moniker, productName, String.join(",", ip));
        String label;

        List<String> jabberMobileKeys = Arrays.asList("PRODUCT_TIN_CAN_TOUCH", "PRODUCT_CISCO_DUAL_MODE_FOR_ANDROID", "PRODUCT_CISCO_JABBER_FOR_TABLET");
        List<String> jabberWindowKeys = Arrays.asList("PRODUCT_CLIENT_SERVICES_FRAMEWORK");


        if (jabberMobileKeys.contains(moniker)) {
            label = jabberMobileLabel;
            logger.debug("Device with data: moniker: {}, productName: {}, ip address: {} label as {}", moniker, productName, ip, label);
            return label;
        }
        if (jabberWindowKeys.contains(moniker)) {
            label = jabberDesktopLabel;
            logger.debug("Device with data: moniker: {}, productName: {}, ip address: {} label as {}", moniker, productName, ip, label);
            return label;
        }
        if (!ip.isEmpty()) {
            // asPredicate uses find, so the pattern may match any part of an address rather than
            // the whole string.
            boolean matchIPAddress = ip.stream().anyMatch(ipAddress -> remoteDevicePattern.asPredicate().test(ipAddress));
            if (matchIPAddress) {
                logger.debug("Matched pattern {} to ip addresses {}", remoteDevicePattern.pattern(), String.join(",", ip));
                label = String.format("%s (%s)", productName, remotePhoneLabel);
            } else {
                logger.debug("Not matched pattern {} to ip addresses {}", remoteDevicePattern.pattern(), String.join(",", ip));
                label = String.format("%s (%s)", productName, localPhoneLabel);
            }
            logger.debug("Device with data: moniker: {}, productName: {}, ip address: {} label as {}", moniker, productName, String.join(",", ip), label);
            return label;
        }

        return productName;
    }


    private Collection<String> ipAddressesToCollections(String ipAddress) {
        return Arrays.stream(Optional.ofNullable(ipAddress).orElse("").split(","))
                .filter(StringUtils::isNotEmpty)
                .map(String::trim)
                .collect(Collectors.toList());
    }
}
