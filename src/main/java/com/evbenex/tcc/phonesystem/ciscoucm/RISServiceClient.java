/*
 * Looks up Cisco UCM phones through the real-time information SOAP service and records each
 * phone's IPv4 addresses as a comma-joined "ipAddresses" detail on the device. initialize() must
 * run before any lookup: it installs a TLS socket factory as the JVM-wide HTTPS default, then
 * creates the SOAP port and points it at the derived endpoint with the stored credentials. The
 * single-device lookup and the batch lookup both send selectCmDevice with device class "Phone",
 * selected by name. Each walks nodes, then devices, then address arrays with null-tolerant streams
 * and keeps only non-empty IPv4 entries. Results are new devices built from the inputs, which stay
 * unchanged.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.cisco.schemas.ast.soap.ArrayOfCmDevice;
import com.cisco.schemas.ast.soap.ArrayOfCmNode;
import com.cisco.schemas.ast.soap.ArrayOfIPAddressArrayType;
import com.cisco.schemas.ast.soap.ArrayOfSelectItem;
import com.cisco.schemas.ast.soap.CmDevice;
import com.cisco.schemas.ast.soap.CmNode;
import com.cisco.schemas.ast.soap.CmSelectBy;
import com.cisco.schemas.ast.soap.CmSelectionCriteria;
import com.cisco.schemas.ast.soap.IPAddrType;
import com.cisco.schemas.ast.soap.IPAddressArrayType;
import com.cisco.schemas.ast.soap.RISService70;
import com.cisco.schemas.ast.soap.RisPortType;
import com.cisco.schemas.ast.soap.SelectCmDeviceResult;
import com.cisco.schemas.ast.soap.SelectCmDeviceReturn;
import com.cisco.schemas.ast.soap.SelectItem;
import com.evbenex.tcc.tfcloud.Ccm;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.ws.BindingProvider;

import org.apache.commons.lang3.StringUtils;

public class RISServiceClient {
    private final String host;
    private final String username;
    private final String password;

    private RisPortType risPortType;

    /**
     * The char array is copied into a String here, so clearing the caller's array afterwards does
     * not affect the stored password.
     */
    public RISServiceClient(String host, String username, char[] password) {
        this.host = host;
        this.username = username;
        this.password = new String(password);
    }

    /**
     * If a lookup is called before this, risPortType is still null and the lookup fails with a
     * NullPointerException. The socket factory set below becomes the default for every
     * HttpsURLConnection in the JVM, not only for this client.
     */
    public void initialize() throws Exception {
        X509TrustManager xtm = new MyTrustManager();
        TrustManager[] mytm = { xtm };
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the provider pick its default source.
        ctx.init(null, mytm, null);

        SSLSocketFactory sf = ctx.getSocketFactory();

        SOAPConnectionFactory scf = SOAPConnectionFactory.newInstance();
        scf.createConnection();

        HttpsURLConnection.setDefaultSSLSocketFactory(sf);

        RISService70 risService70 = new RISService70();
        risPortType = risService70.getRisPort70();

        BindingProvider bindingProvider = (BindingProvider) risPortType;
        // The endpoint keeps only the protocol, host and port of the configured host, and the
        // username and password in the request context are sent as HTTP basic authentication on
        // each call.
        bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, getEndpointUrl(host));
        bindingProvider.getRequestContext().put(BindingProvider.USERNAME_PROPERTY, username);
        bindingProvider.getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, password);
    }

    /**
     * The "ipAddresses" detail becomes the empty string when the device is not found or has no
     * IPv4 address, and any earlier value under that key is overwritten.
     */
    public Ccm.Device getIPAddressForDevice(Ccm.Device device) {
        CmSelectionCriteria cmSelectionCriteria = new CmSelectionCriteria();
        cmSelectionCriteria.setDeviceClass("Phone");
        cmSelectionCriteria.setSelectBy(CmSelectBy.NAME);

        ArrayOfSelectItem arrayOfSelectItem = new ArrayOfSelectItem();
        SelectItem selectItem = new SelectItem();
        selectItem.setItem(device.getName());

        arrayOfSelectItem.getItem().add(selectItem);
        cmSelectionCriteria.setSelectItems(arrayOfSelectItem);

        SelectCmDeviceReturn selectCmDeviceReturn = risPortType.selectCmDevice("", cmSelectionCriteria);

        // A null at any level of the reply, from the return object down to the node list,
        // collapses to an empty list, so an empty reply yields an empty string rather than an
        // exception.
        List<CmNode> nodeList = Optional.ofNullable(selectCmDeviceReturn)
                .map(SelectCmDeviceReturn::getSelectCmDeviceResult)
                .map(SelectCmDeviceResult::getCmNodes)
                .map(ArrayOfCmNode::getItem)
                .orElseGet(Collections::emptyList);

        // Addresses from every node that reports the device are joined in node order, so two nodes
        // each reporting one address A and B give "A,B".
        String ipAddresses = nodeList.stream()
                .filter(Objects::nonNull)
                .map(CmNode::getCmDevices)
                .filter(Objects::nonNull)
                .map(ArrayOfCmDevice::getItem)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(CmDevice::getIPAddress)
                .filter(Objects::nonNull)
                .map(ArrayOfIPAddressArrayType::getItem)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(ipAddressArrayType -> ipAddressArrayType.getIPAddrType() == IPAddrType.IPV_4)
                .map(IPAddressArrayType::getIP)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining(","));

        return device.toBuilder()
                .putDeviceDetailMap("ipAddresses", ipAddresses)
                .build();
    }

    /**
     * Sends one request for all named devices and returns exactly one device per input, in input
     * order. Devices with empty names are left out of the request but still returned, with
     * "ipAddresses" set to the empty string.
     */
    public Collection<Ccm.Device> fetchIPAddresses(Collection<Ccm.Device> deviceCollection) {
        List<SelectItem> selectItems = deviceCollection.stream()
                .map(Ccm.Device::getName)
                .filter(StringUtils::isNotEmpty)
                .map(name -> {
                    SelectItem selectItem = new SelectItem();
                    selectItem.setItem(name);
                    return selectItem;
                })
                .collect(Collectors.toList());

        CmSelectionCriteria cmSelectionCriteria = new CmSelectionCriteria();
        cmSelectionCriteria.setDeviceClass("Phone");
        cmSelectionCriteria.setSelectBy(CmSelectBy.NAME);

        ArrayOfSelectItem arrayOfSelectItem = new ArrayOfSelectItem();
        // An input with no usable names still sends a request, with an empty item list.
        arrayOfSelectItem.getItem().addAll(selectItems);
        cmSelectionCriteria.setSelectItems(arrayOfSelectItem);

        SelectCmDeviceReturn selectCmDeviceReturn = risPortType.selectCmDevice("", cmSelectionCriteria);

        List<CmNode> nodeList = Optional.ofNullable(selectCmDeviceReturn)
                .map(SelectCmDeviceReturn::getSelectCmDeviceResult)
                .map(SelectCmDeviceResult::getCmNodes)
                .map(ArrayOfCmNode::getItem)
                .orElseGet(Collections::emptyList);

        // Keyed by device name, so a device reported by several nodes collects the addresses from
        // each; for example, node 1 giving [A] and node 2 giving [B] leaves [A, B] under that
        // name.
        Map<String, List<String>> deviceIpMap = new HashMap<>();
        nodeList.stream()
                .filter(Objects::nonNull)
                .map(CmNode::getCmDevices)
                .filter(Objects::nonNull)
                .map(ArrayOfCmDevice::getItem)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .forEach(cmDevice -> {
                    List<String> ipAddress = deviceIpMap.get(cmDevice.getName());
                    if (ipAddress == null) {
                        deviceIpMap.put(cmDevice.getName(), getIPAddress(cmDevice));
                    } else {
                        ipAddress.addAll(getIPAddress(cmDevice));
                        deviceIpMap.put(cmDevice.getName(), ipAddress);
                    }
                });

        // Lookup is by name, so input devices that share a name receive the same addresses, and a
        // device missing from the reply gets the empty string.
        return deviceCollection.stream()
                .map(Ccm.Device::toBuilder)
                .peek(builder -> {
                    List<String> ips = Optional.ofNullable(deviceIpMap.get(builder.getName()))
                            .orElseGet(Collections::emptyList);
                    builder.putDeviceDetailMap("ipAddresses", String.join(",", ips));
                })
                .map(Ccm.Device.Builder::build)
                .collect(Collectors.toList());
    }

    /**
     * Applies the same IPv4 and non-empty filters as the single-device lookup, returning an empty
     * list when the device carries no address array.
     */
    private List<String> getIPAddress(CmDevice cmDevice) {
        List<IPAddressArrayType> ipAddressArrayTypes = Optional.ofNullable(cmDevice.getIPAddress())
                .map(ArrayOfIPAddressArrayType::getItem)
                .orElseGet(Collections::emptyList);

        return ipAddressArrayTypes.stream()
                .filter(Objects::nonNull)
                .filter(ipAddress -> ipAddress.getIPAddrType() == IPAddrType.IPV_4)
                .filter(Objects::nonNull)
                .map(IPAddressArrayType::getIP)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    private String getEndpointUrl(String host) throws MalformedURLException {
        URL url = new URL(host);
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        return String.format("%s://%s:%s/realtimeservice2/services/RISService70", url.getProtocol(), url.getHost(), port);
    }

    /**
     * Initializing the factory with a null KeyStore makes it use the JVM's default trust store.
     * The first X509 manager it offers is returned, and IllegalStateException is thrown if there
     * is none or setup fails.
     */
    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * Every check and the issuer list are passed to the platform default trust manager, so a
     * certificate chain is accepted exactly when that manager accepts it.
     */
    public class MyTrustManager implements X509TrustManager {
        private final X509TrustManager delegate;

        MyTrustManager() {
            delegate = defaultTrustManager();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }

}
