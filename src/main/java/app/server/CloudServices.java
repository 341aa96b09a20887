/*
 * Holds one client per remote API (ad hash, ad submit, mobile definitions, requests, device), each
 * built on its own ServiceClient from a base URL and a shared HttpClientConfig. A single instance
 * lives in a static field: getInstance builds it lazily from fixed production URLs, while init
 * replaces it with one built from caller-supplied locations. ServiceLocations carries the five
 * URLs into the private constructor. submitAdRequest reads identity and session values from an
 * AuthClient, so that client should be configured and authenticated before the call.
 */
package app.server;

import app.push.api.AdHashApi;
import app.push.api.AdSubmitApi;
import app.push.api.MobileDefApi;
import app.push.api.PushTokenApi;
import app.push.api.RequestApi;
import app.server.auth.AuthClient;

import com.obdator.engine.httplib.HttpClientConfig;
import com.obdator.engine.httplib.HttpStatusException;
import com.obdator.engine.httplib.ServiceClient;
import com.obdator.generated.ar20.models.SubmitRequestModel;

import java.net.MalformedURLException;
import java.net.URL;

public class CloudServices {
    /**
     * Set by getInstance on first use or by init; a later init replaces the instance that earlier
     * callers already received.
     */
    private static CloudServices instance;
    private AdHashApi adHashClient;
    private AdSubmitApi adSubmitClient;
    private MobileDefApi mobileDefClient;
    private RequestApi requestClient;
    private PushTokenApi deviceClient;

    private CloudServices() {
    }

    public static CloudServices getInstance() {
        if (instance == null) {
            try {
                instance = new CloudServices(createServiceLocations(new URL("https://ar20-prod-adhashout.service.example/v1"), new URL("https://ar20-prod-adsubmit.service.example/v1"), new URL("https://ar20-prod-mobiledefservice.service.example/v1"), new URL("https://ar20-prod-reqs.service.example/v1"), new URL("https://ar20-prod-device.service.example/v1")), new HttpClientConfig());
            } catch (MalformedURLException e1) {
                // Reached only if a URL literal fails to parse; the no-argument constructor leaves
                // every API client null, so later calls such as submitAdRequest would throw
                // NullPointerException.
                instance = new CloudServices();
            }
        }
        return instance;
    }

    /**
     * Non-static inner class, so each instance needs an enclosing CloudServices;
     * createServiceLocations supplies a throwaway one for that purpose.
     */
    public class ServiceLocations {
        private URL adHashUrl;
        private URL adSubmitUrl;
        private URL deviceUrl;
        private URL mobileDefUrl;
        private URL requestUrl;

        /**
         * Parameter order is adHash, adSubmit, mobileDef, request, device, which differs from the
         * field order, so positional callers must follow this signature.
         */
        public ServiceLocations(URL adHashUrl, URL adSubmitUrl, URL mobileDefUrl, URL requestUrl, URL deviceUrl) {
            this.adHashUrl = adHashUrl;
            this.adSubmitUrl = adSubmitUrl;
            this.mobileDefUrl = mobileDefUrl;
            this.requestUrl = requestUrl;
            this.deviceUrl = deviceUrl;
        }

        public URL getAdHashUrl() {
            return this.adHashUrl;
        }

        public URL getAdSubmitUrl() {
            return this.adSubmitUrl;
        }

        public URL getDeviceUrl() {
            return this.deviceUrl;
        }

        public URL getMobileDefUrl() {
            return this.mobileDefUrl;
        }

        public URL getRequestUrl() {
            return this.requestUrl;
        }
    }

    /**
     * Wraps the already encoded request text and the first machine id in a SubmitRequestModel,
     * then sends it through the device client's putPushToken call along with the session token,
     * all three machine ids, protocol version, client host and OS taken from auth. An
     * HttpStatusException from that call propagates to the caller.
     */
    public void submitAdRequest(AuthClient auth, String encodedGzipRequest) throws HttpStatusException {
        SubmitRequestModel body = new SubmitRequestModel();
        body.setRequestData(encodedGzipRequest);
        body.setMachineId(auth.getMachineId1());
        this.deviceClient.putPushToken(auth.getSessionToken(), auth.getMachineId1(), auth.getMachineId2(), auth.getMachineId3(), body, auth.getProtocolVersion(), auth.getClientHost(), auth.getOs());
    }

    /**
     * Both arguments are checked before anything is built, so a null argument leaves the current
     * instance in place.
     */
    public static void init(ServiceLocations servicelocations, HttpClientConfig clientConfig) {
        if (servicelocations == null) {
            throw new IllegalArgumentException("servicelocations cannot be null");
        } else if (clientConfig == null) {
            throw new IllegalArgumentException("clientConfig cannot be null");
        } else {
            instance = new CloudServices(servicelocations, clientConfig);
        }
    }

    public static ServiceLocations createServiceLocations(URL adHashUrl, URL adSubmitUrl, URL mobileDefUrl, URL requestUrl, URL deviceUrl) {
        return new CloudServices().new ServiceLocations(adHashUrl, adSubmitUrl, mobileDefUrl, requestUrl, deviceUrl);
    }

    /**
     * Each base URL becomes a string for its own ServiceClient; a null URL makes toString throw
     * here, before init has replaced the instance.
     */
    private CloudServices(final ServiceLocations servicelocations, final HttpClientConfig clientConfig) {
        this.adHashClient = new AdHashApi(new ServiceClient(servicelocations.getAdHashUrl().toString(), clientConfig));
        this.adSubmitClient = new AdSubmitApi(new ServiceClient(servicelocations.getAdSubmitUrl().toString(), clientConfig));
        this.mobileDefClient = new MobileDefApi(new ServiceClient(servicelocations.getMobileDefUrl().toString(), clientConfig));
        this.requestClient = new RequestApi(new ServiceClient(servicelocations.getRequestUrl().toString(), clientConfig));
        this.deviceClient = new PushTokenApi(new ServiceClient(servicelocations.getDeviceUrl().toString(), clientConfig));
    }
}
